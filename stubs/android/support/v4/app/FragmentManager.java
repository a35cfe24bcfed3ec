// Stand-in for the Android support library (support-v4): FragmentManager, a thin wrapper that
// runs on top of the platform android.app.FragmentManager.
package android.support.v4.app;

/**
 * Adds, removes and finds support fragments. Each support fragment is carried by a platform
 * fragment, so the platform manager does the real work: transactions are committed
 * asynchronously on the main looper, exactly as platform fragment transactions are.
 */
@SuppressWarnings("deprecation")
public class FragmentManager {

    final android.app.FragmentManager mPlatform;

    FragmentManager(android.app.FragmentManager platform) {
        mPlatform = platform;
    }

    /** Starts a series of edit operations on the fragments of this manager. */
    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(this, mPlatform.beginTransaction());
    }

    /** Finds a support fragment added with the given tag, or returns null. */
    public Fragment findFragmentByTag(String tag) {
        return Fragment.ownerOf(mPlatform.findFragmentByTag(tag));
    }
}
