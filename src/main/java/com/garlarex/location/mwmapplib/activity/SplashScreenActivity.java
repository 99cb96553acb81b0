package com.garlarex.location.mwmapplib.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Splash shown while MainActivity loads its page. It closes itself once shown briefly.
 */
public class SplashScreenActivity extends Activity {

    private static final long SPLASH_DISPLAY_MS = 2000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView title = new TextView(this);
        title.setGravity(Gravity.CENTER);
        title.setText(getApplicationInfo().loadLabel(getPackageManager()));
        setContentView(title);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, SPLASH_DISPLAY_MS);
    }
}
