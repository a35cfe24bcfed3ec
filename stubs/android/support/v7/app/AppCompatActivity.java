// Stand-in for the Android support library (appcompat-v7): AppCompatActivity, running on top of
// the platform Activity and its window-decor android.app.ActionBar.
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;
import android.view.View;

/** An activity with a support action bar; the action bar comes from the platform theme. */
public class AppCompatActivity extends FragmentActivity {

    private android.app.ActionBar mPlatformActionBar;
    private ActionBar mSupportActionBar;

    /**
     * The action bar, or null when the window has none. Calling it before setContentView is fine:
     * the platform getActionBar() installs the window decor then.
     */
    public ActionBar getSupportActionBar() {
        android.app.ActionBar platform = getActionBar();
        if (platform == null) {
            return null;
        }
        if (platform != mPlatformActionBar) {
            mPlatformActionBar = platform;
            mSupportActionBar = new PlatformActionBar(platform);
        }
        return mSupportActionBar;
    }

    /** Forwards to the platform action bar. */
    private static final class PlatformActionBar extends ActionBar {
        private final android.app.ActionBar mBar;

        PlatformActionBar(android.app.ActionBar bar) {
            mBar = bar;
        }

        @Override
        public void setCustomView(View view) {
            mBar.setCustomView(view);
        }

        @Override
        public void setDisplayShowHomeEnabled(boolean showHome) {
            mBar.setDisplayShowHomeEnabled(showHome);
        }

        @Override
        public void setDisplayShowTitleEnabled(boolean showTitle) {
            mBar.setDisplayShowTitleEnabled(showTitle);
        }

        @Override
        public void setDisplayShowCustomEnabled(boolean showCustom) {
            mBar.setDisplayShowCustomEnabled(showCustom);
        }

        @Override
        public void hide() {
            mBar.hide();
        }
    }
}
