/*
 * Shows script help in a scrolling TextView. It starts with the function help and swaps between
 * that text and the post API help as the bottom navigation items are chosen.
 */
package com.evlaren.max.postdata;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.app.AppCompatActivity;
import android.text.method.ScrollingMovementMethod;
import android.view.MenuItem;
import android.widget.TextView;

public class ScriptHelpActivity extends AppCompatActivity {

    private TextView messageView;

    /**
     * Returning false for an unknown item tells BottomNavigationView not to mark it as selected.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener navListener = new BottomNavigationView.OnNavigationItemSelectedListener() {
        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            boolean result = true;
            switch (item.getItemId()) {
                case R.id.navigation_functionhelp:
                    messageView.setText(R.string.functionhelp);
                    break;
                case R.id.navigation_postapi:
                    messageView.setText(R.string.posthelp);
                    break;
                default:
                    result = false;
            }
            return result;
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scripthelp);
        messageView = (TextView) findViewById(R.id.message);
        // Set at startup so the first tab's text shows before any item is chosen.
        messageView.setText(R.string.functionhelp);
        messageView.setMovementMethod(ScrollingMovementMethod.getInstance());
        BottomNavigationView navigation = (BottomNavigationView) findViewById(R.id.navigation);
        navigation.setOnNavigationItemSelectedListener(navListener);
    }


}
