/*
 * Shows a start screen that moves on to SplashActivity after one second, or at once when either
 * image is tapped. The delayed runnable and both click handlers share handler, and each removes
 * the pending runnable first so that one action launches the splash once. Only the timed path
 * finishes this screen; the tap paths leave it on the back stack.
 */
package com.alnerel.tattoodesigns;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public class StartActivity extends AdActivity {
    Runnable startSplashRunnable = new Runnable() {
        @Override
        public void run() {
            // Removing itself drops any second copy still queued.
            handler.removeCallbacks(startSplashRunnable);
            Intent intent = new Intent(getActivity(), SplashActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivityForResult(intent, 9824);
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);
        handler.removeCallbacks(startSplashRunnable);
        handler.postDelayed(startSplashRunnable, 1000);
        findViewById(R.id.cross_iv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handler.removeCallbacks(startSplashRunnable);
                Intent intent = new Intent(getActivity(), SplashActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivityForResult(intent, 9824);
            }
        });
        findViewById(R.id.start_iv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handler.removeCallbacks(startSplashRunnable);
                Intent intent = new Intent(getActivity(), SplashActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivityForResult(intent, 9824);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Leaving by back, or when the screen is destroyed, cancels the timer so the splash does
        // not open after this screen is gone.
        handler.removeCallbacks(startSplashRunnable);
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(startSplashRunnable);
        super.onDestroy();
    }
}
