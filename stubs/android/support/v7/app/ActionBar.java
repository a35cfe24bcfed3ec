// Stand-in for the Android support library (appcompat-v7): ActionBar. The instance handed out by
// AppCompatActivity.getSupportActionBar() runs on top of the platform android.app.ActionBar.
package android.support.v7.app;

import android.view.View;

/** The action bar of an activity. */
public abstract class ActionBar {

    /** Sets a custom view; it is shown when display of the custom view is enabled. */
    public abstract void setCustomView(View view);

    public abstract void setDisplayShowHomeEnabled(boolean showHome);

    public abstract void setDisplayShowTitleEnabled(boolean showTitle);

    public abstract void setDisplayShowCustomEnabled(boolean showCustom);

    public abstract void hide();
}
