// Stand-in for the support library class android.support.v7.app.AppCompatActivity:
// a FragmentActivity whose support action bar drives the framework action bar, if the theme has one.
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;

public class AppCompatActivity extends FragmentActivity {

    private ActionBar supportActionBar;

    /**
     * Never null, unlike the library's.
     */
    public ActionBar getSupportActionBar() {
        if (supportActionBar == null) {
            supportActionBar = new ActionBar(this);
        }
        return supportActionBar;
    }
}
