/*
 * Checks under Robolectric that the launch activity, after a second of main-looper time, starts
 * SplashActivity and finishes itself, and that the activity it started shows its three buttons
 * with text.
 */
package com.alnerel.tattoodesigns;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    @Test
    public void startOpensHomeWithItsPhotoButtons() {
        // Fails at once if Robolectric did not build the app's own application class, so the
        // activities below run with MyApplication.
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApplication);
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        // The main looper is paused, so delayed posts run only when the clock is advanced; the
        // hand-off must be scheduled within 1000 ms to be seen below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));

        Intent next = shadowOf(start).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(start.isFinishing());

        // The captured intent is reused so SplashActivity gets exactly what StartActivity sent.
        SplashActivity home = Robolectric.buildActivity(SplashActivity.class, next).setup().get();
        for (int id : new int[]{R.id.camera_button, R.id.body_parts_button, R.id.album_button}) {
            TextView button = home.findViewById(id);
            assertEquals(View.VISIBLE, button.getVisibility());
            assertTrue(button.getText().length() > 0);
        }
    }
}
