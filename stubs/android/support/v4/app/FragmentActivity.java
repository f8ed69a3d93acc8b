// Stand-in for the support library class android.support.v4.app.FragmentActivity:
// the app uses it only as an Activity, so it is the framework Activity.
package android.support.v4.app;

import android.app.Activity;

public class FragmentActivity extends Activity {
}
