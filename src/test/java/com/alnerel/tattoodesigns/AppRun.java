/*
 * Saves a screenshot of each screen the app opens on its own, starting from its launcher activity.
 * run() starts the backend on port 0, which gets a free port, and writes its address as base_url
 * with commit(), so the value is stored before the first activity starts. It then settles, saves
 * and follows the next started intent, one screen after another, for at most 10 screens. The walk
 * stops when a screen starts nothing. settle() moves looper time forward and sleeps in real time,
 * so posted tasks and work on other threads can both finish.
 */
package com.alnerel.tattoodesigns;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import server.BackendServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: starts the backend stand-in on a free port and points the app's
 * base_url setting at it, starts the app under Robolectric from its launcher, StartActivity,
 * follows each screen the app opens by itself, and saves a PNG of each under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRun {

    @Test
    public void run() throws Exception {
        int port = BackendServer.start(0);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("base_url", "http://127.0.0.1:" + port + "/").commit();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.alnerel.tattoodesigns", StartActivity.class.getName());
        Activity activity = Robolectric.buildActivity(StartActivity.class, launch).setup().get();
        // The cap of 10 stops two screens that open each other from looping forever.
        for (int screens = 0; activity != null && screens < 10; screens++) {
            settle();
            save(activity);
            Intent next = shadowOf(activity).getNextStartedActivity();
            // An intent with no component names no class to build, so the walk ends there.
            if (next == null || next.getComponent() == null) {
                break;
            }
            System.out.println(activity.getClass().getSimpleName() + " opened " + next.getComponent().getClassName());
            // asSubclass throws ClassCastException if the started class is not an Activity.
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(type, next).setup().get();
        }
    }

    /** Lets timers, loaders and network callbacks of the screen run for a while. */
    static void settle() throws InterruptedException {
        // 20 rounds add up to 2 s of looper time and about 1 s of real sleep.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
    }

    /** Draws the activity's window into target/screens/NAME.png. */
    static File save(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        int width = 720, height = 1280;
        // EXACTLY specs force a 720x1280 layout whatever the emulated display is.
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The project.dir system property chooses the base directory, and the working directory is
        // used when it is absent. A later save of the same activity class overwrites the file.
        File dir = new File(System.getProperty("project.dir", "."), "target/screens");
        dir.mkdirs();
        File file = new File(dir, activity.getClass().getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + file);
        return file;
    }
}
