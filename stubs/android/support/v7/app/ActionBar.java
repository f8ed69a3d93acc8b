// Stand-in for the support library class android.support.v7.app.ActionBar:
// hide()/show() act on the activity's framework action bar when there is one.
package android.support.v7.app;

import android.app.Activity;

public class ActionBar {

    private final Activity activity;

    ActionBar(Activity activity) {
        this.activity = activity;
    }

    public void hide() {
        android.app.ActionBar bar = activity.getActionBar();
        if (bar != null) {
            bar.hide();
        }
    }

    public void show() {
        android.app.ActionBar bar = activity.getActionBar();
        if (bar != null) {
            bar.show();
        }
    }
}
