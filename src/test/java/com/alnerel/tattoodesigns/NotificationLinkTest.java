/*
 * Drives MyAlertDialogActivity under Robolectric with different extras and checks which intent it
 * starts and what it writes to the "notification_open" preference. Every launch goes through open,
 * which also requires the screen to be finishing after setup, so each case checks that the screen
 * closes itself. Store links are checked against a package registered in the shadow package
 * manager, so an installed package and an absent one can be compared.
 */
package com.alnerel.tattoodesigns;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** MyAlertDialogActivity opens a notification's link and closes. */
@RunWith(RobolectricTestRunner.class)
public class NotificationLinkTest {
    private static final String STORE = "https://play.google.com/store/apps/details?id=";

    /** Opens the screen with these extras; returns what it started (null if nothing). */
    private static Intent open(Intent extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyAlertDialogActivity.class);
        if (extras != null) intent.putExtras(extras);
        MyAlertDialogActivity screen = Robolectric.buildActivity(MyAlertDialogActivity.class, intent).setup().get();
        // Holds for every case, including no extras, so the screen closes right after setup
        // whatever it starts.
        assertTrue(screen.isFinishing());
        return shadowOf(screen).getNextStartedActivity();
    }

    private static int notificationOpen() {
        // -1 marks a key that was never written, so the tests can tell "not written" apart from 0.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getInt("notification_open", -1);
    }

    @Test
    public void storeLinkOpensInstalledAppElseItsStorePage() {
        // Registering an activity with a MAIN/LAUNCHER filter makes com.example.ink look installed
        // and launchable; com.example.other is never registered.
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName main = new ComponentName("com.example.ink", "com.example.ink.Main");
        pm.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, launcher);

        Intent started = open(new Intent().putExtra("app_url", STORE + "com.example.ink").putExtra("notify_open", true));
        assertEquals(main, started.getComponent());
        assertEquals(1, notificationOpen());

        started = open(new Intent().putExtra("app_url", STORE + "com.example.other").putExtra("title", "New"));
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("market://details?id=com.example.other", started.getDataString());
        assertEquals(0, notificationOpen());
    }

    @Test
    public void otherLinkOpensInAViewerAndNoLinkJustCloses() {
        Intent started = open(new Intent().putExtra("app_url", "https://example.com/tattoos").putExtra("notify_open", true));
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://example.com/tattoos", started.getDataString());
        assertEquals(1, notificationOpen());

        // With no extras nothing is started and the preference keeps the 1 written above, while
        // extras without notify_open (below) overwrite it with 0.
        assertNull(open(null));
        assertEquals(1, notificationOpen());
        assertNull(open(new Intent().putExtra("message", "Hello")));
        assertEquals(0, notificationOpen());
    }
}
