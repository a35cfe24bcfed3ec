// Stand-in for the Android support library (support-v4): FragmentActivity, running on top of
// the platform android.app.Activity and its platform FragmentManager.
package android.support.v4.app;

import android.app.Activity;

/** An activity that can host support fragments (the platform saves and restores them). */
public class FragmentActivity extends Activity {

    private FragmentManager mSupportFragmentManager;

    /** Returns the manager for the support fragments of this activity; always the same object. */
    @SuppressWarnings("deprecation")
    public FragmentManager getSupportFragmentManager() {
        if (mSupportFragmentManager == null) {
            // Unlike support-v4, these fragments sit in getFragmentManager().
            mSupportFragmentManager = new FragmentManager(getFragmentManager());
        }
        return mSupportFragmentManager;
    }
}
