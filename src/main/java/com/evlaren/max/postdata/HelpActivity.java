/*
 * Shows help text in one scrollable TextView and switches it between two string resources from a
 * bottom navigation bar, starting with the app help text.
 */
package com.evlaren.max.postdata;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.app.AppCompatActivity;
import android.text.method.ScrollingMovementMethod;
import android.view.MenuItem;
import android.widget.TextView;

public class HelpActivity extends AppCompatActivity {

    private TextView helpText;
    /**
     * Returning true lets the bar mark the tapped item as selected. Unknown ids return false, and
     * the text stays unchanged.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener navListener = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            boolean res = true;
            switch (item.getItemId()) {
                case R.id.navigation_apphelp:
                    HelpActivity.this.helpText.setText(R.string.apphelp);
                    break;
                case R.id.navigation_otherhelp:
                    HelpActivity.this.helpText.setText(R.string.otherhelp);
                    break;
                default:
                    res = false;
            }
            return res;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        helpText = (TextView) findViewById(R.id.helpmessage);
        helpText.setText(R.string.apphelp);
        //滚动
        helpText.setMovementMethod(ScrollingMovementMethod.getInstance());
        BottomNavigationView navigation = (BottomNavigationView) findViewById(R.id.app_help);
        // Until a tab is tapped, the text set above stays, whichever item the bar shows as
        // selected.
        navigation.setOnNavigationItemSelectedListener(navListener);
    }
}
