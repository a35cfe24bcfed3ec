// Stand-in for the Android support library (support-v4): FragmentTransaction, a thin wrapper
// that runs on top of the platform android.app.FragmentTransaction.
package android.support.v4.app;

/** A series of fragment operations, applied when committed. */
@SuppressWarnings("deprecation")
public class FragmentTransaction {

    final FragmentManager mManager;
    final android.app.FragmentTransaction mPlatform;

    FragmentTransaction(FragmentManager manager, android.app.FragmentTransaction platform) {
        mManager = manager;
        mPlatform = platform;
    }

    /** Adds a fragment without a view container (its onCreateView result is not shown). */
    public FragmentTransaction add(Fragment fragment, String tag) {
        // Set when the operation is queued, before commit; the support library sets it only when
        // the transaction runs.
        fragment.mFragmentManager = mManager;
        mPlatform.add(fragment.host(), tag);
        return this;
    }

    /** Adds a fragment whose view goes into the container with the given id. */
    public FragmentTransaction add(int containerViewId, Fragment fragment) {
        fragment.mFragmentManager = mManager;
        mPlatform.add(containerViewId, fragment.host());
        return this;
    }

    /** Replaces every fragment in the container with the given one. */
    public FragmentTransaction replace(int containerViewId, Fragment fragment) {
        fragment.mFragmentManager = mManager;
        mPlatform.replace(containerViewId, fragment.host());
        return this;
    }

    /** Removes a fragment; its view is taken out of its container. */
    public FragmentTransaction remove(Fragment fragment) {
        mPlatform.remove(fragment.host());
        return this;
    }

    /** Schedules the transaction to run on the main looper. */
    public int commit() {
        return mPlatform.commit();
    }

    /** Like commit(), but allowed after the activity state has been saved. */
    public int commitAllowingStateLoss() {
        return mPlatform.commitAllowingStateLoss();
    }
}
