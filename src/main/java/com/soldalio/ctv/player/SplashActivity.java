/*
 * Shows the splash layout full screen with no title bar, then finishes itself two seconds after
 * creation.
 */
package com.soldalio.ctv.player;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;

import com.soldalio.ctv.mtkst2player.R;

/**
 * Shows the app's name over the main screen for a moment, then closes.
 */
public class SplashActivity extends Activity {
    private static final long SHOW_MS = 2000;

    /**
     * A Handler made without a looper binds to the thread that builds the activity, which is the
     * main thread, so finish runs there.
     */
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.splash);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, SHOW_MS);
    }
}
