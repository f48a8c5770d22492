/*
 * A screen for editing and test-running a network script. On create, the editor text is restored
 * from the preferences file "list" under the key networkScript, falling back to the bundled asset
 * network.js, and it is saved back on every pause. A WebView shows a fixed page that a button
 * reloads. The floating button runs the editor's script through RunJs.Run on a background thread
 * and shows the returned string in a Snackbar on the UI thread.
 */
package com.evlaren.max.postdata;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class networkActivity extends AppCompatActivity {

    EditTextEx editor;

    WebView webView;
    ImageButton reloadButton;

    String lastResult = "";



    /**
     * Rejoins the asset's lines with "\n", so the loaded text always ends with a newline. On any
     * exception the editor shows an error message instead.
     */
    private void loadDefaultScript() {
        InputStream fin = null;
        try {
            fin = getAssets().open("network.js");
            if (fin != null) {
                InputStreamReader input = new InputStreamReader(fin);
                BufferedReader buffreader = new BufferedReader(input);
                String line;
                String re = "";
                while ((line = buffreader.readLine()) != null) {
                    re = re + line + "\n";
                }
                fin.close();
                editor.setText(re);
            }
        } catch (Exception e) {
            editor.setText("读取文件内容出错");
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_network);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_network);
        toolbar.setTitle("网络脚本测试");
        setSupportActionBar(toolbar);

        editor = (EditTextEx) findViewById(R.id.editText_nw_js);
        webView = (WebView) findViewById(R.id.webview_ip);

        reloadButton = (ImageButton) findViewById(R.id.imageButton_reload);
        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.reload();
            }
        });

        webView.loadUrl("http://1212.ip138.com/ic.asp");

        final FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab_nw_test);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new Thread() {
                    @Override
                    public void run() {
                        // These are shared static fields set just before Run, so when runs
                        // overlap, the last one to start decides their values.
                        RunJs.activity = networkActivity.this;
                        RunJs.fab = fab;
                        // Each run keeps its own result for its UI runnable; lastResult only holds
                        // the latest one.
                        final String result = RunJs.Run(editor.getText().toString());
                        lastResult = result;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Snackbar.make(fab, result, Snackbar.LENGTH_LONG).setAction("Action", null).show();
                            }
                        });

                    }
                }.start();
            }
        });
        // An empty saved script counts as missing, so clearing the editor brings back the default
        // script on the next create.
        SharedPreferences preferences = getSharedPreferences("list", MODE_PRIVATE);
        String val = preferences.getString("networkScript", "");
        if (!val.equals("")) {
            editor.setText(val);
        } else loadDefaultScript();
    }

    @Override
    protected void onPause() {
        // commit writes synchronously, so the script is stored before the activity goes to the
        // background.
        getSharedPreferences("list", MODE_PRIVATE).edit().putString("networkScript", editor.getText().toString()).commit();
        super.onPause();
    }
}
