/*
 * Builds the start screen. It caches three theme colours in static fields and hands the system
 * connectivity service to RunJs.manager. It then wires five buttons so that each one launches the
 * screen at the same index. These statics are shared with other code, which sees real values only
 * after this onCreate has run once.
 */
package com.evlaren.max.postdata;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

/**
 * The app's start: sets the highlighter colours and RunJs.manager, and leads to the other screens.
 */
public class MainActivity extends AppCompatActivity {
    public static int color1, color3, primaryDarkColor;

    /**
     * Parallel to SCREENS: the button at index i opens the screen at index i, so both arrays must
     * keep the same length and order.
     */
    private static final int[] BUTTONS = {R.id.button_runjs, R.id.button_network,
            R.id.button_scripthelp, R.id.button_help, R.id.button_log};
    private static final Class<?>[] SCREENS = {RunJsActivity.class, networkActivity.class,
            ScriptHelpActivity.class, HelpActivity.class, LogActivity.class};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        color1 = ContextCompat.getColor(this, R.color.color1);
        color3 = ContextCompat.getColor(this, R.color.color3);
        primaryDarkColor = ContextCompat.getColor(this, R.color.colorPrimaryDark);
        RunJs.manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        for (int i = 0; i < BUTTONS.length; i++) {
            // Copied into a final local so the anonymous listener captures this iteration's class
            // rather than the loop counter.
            final Class<?> screen = SCREENS[i];
            findViewById(BUTTONS[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(new Intent(MainActivity.this, screen));
                }
            });
        }
    }
}
