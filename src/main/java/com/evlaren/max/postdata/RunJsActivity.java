/*
 * Hosts a script editor. It restores the last script from the "list" preferences, or the bundled
 * demo.js when none is saved, and saves it again in onPause. Scripts run on a background thread
 * through RunJs.Run, and the returned text appears in resultView. The screen switches between an
 * edit mode, where the insert bar shows and the run button and result are hidden, and a result
 * mode. backPressState counts back presses from the editor, stepping from hiding the keyboard to
 * result mode to finishing. The floating button either starts a run or, while runThread is alive,
 * sets RunJs.needstop to halt it.
 */
package com.evlaren.max.postdata;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.method.ScrollingMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

public class RunJsActivity extends AppCompatActivity {
    EditTextEx editText;
    LinearLayout inputBar;
    TextView resultView;
    Thread runThread;
    LinearLayout attributeBar, functionBar, symbolBar;
    CheckBox attributeCheckBox, functionCheckBox, symbolCheckBox;
    ImageButton outEditButton;
    /**
     * Written by the script thread and read in the Runnable it posts to the UI thread.
     */
    String lastResult = "";
    /**
     * 0 while editing, 1 after back hides the keyboard, 2 once result mode is shown. The next back
     * from the editor reaches 3 and finishes the activity.
     */
    int backPressState = 0;

    /**
     * Reads the asset line by line and adds a newline after each line, so the loaded text always
     * ends with one. On failure the editor shows an error message instead.
     */
    private void loadDemoScript() {
        try {
            InputStream is = getAssets().open("demo.js");
            if (is != null) {
                InputStreamReader isr = new InputStreamReader(is);
                BufferedReader br = new BufferedReader(isr);
                String line = "";
                String inputString = "";
                while ((line = br.readLine()) != null) {
                    inputString = inputString + line + "\n";
                }
                is.close();
                editText.setText(inputString);
            }
        } catch (Exception e) {
            editText.setText("读取文件内容出错");
            e.printStackTrace();
        }
    }

    /**
     * Every TextView child of the bar, including Buttons since they extend TextView, inserts its
     * own label at the cursor.
     */
    private void bindInsertClicks(LinearLayout container) {
        int childCount = container.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = container.getChildAt(i);
            if (child instanceof TextView) {
                child.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        insertText(((TextView) view).getText().toString());
                    }
                });
            }
        }
    }

    private void insertText(String text) {
        int start = editText.getSelectionStart();
        Editable edit = editText.getEditableText();
        // With no cursor (-1) or a cursor at the very end (start == length), the text is appended,
        // which for the end position matches an insert.
        if (start >= 0 && start < edit.length()) {
            edit.insert(start, text);
        } else {
            edit.append(text);
        }
    }

    /**
     * On failure, returns the error text itself, so onActivityResult puts that message into the
     * editor.
     */
    private String readFileText(String filePath) {
        String ret = "读取文件内容出错";
        try {
            InputStream is = new FileInputStream(filePath);
            if (is != null) {
                InputStreamReader isr = new InputStreamReader(is);
                BufferedReader br = new BufferedReader(isr);
                String line = "";
                String inputString = "";
                while ((line = br.readLine()) != null) {
                    inputString = inputString + line + "\n";
                }
                is.close();
                ret = inputString;
            }
        } catch (Exception e) {
            System.out.println("读取文件内容出错");
            e.printStackTrace();
        }
        return ret;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Request code 2 matches the file picker started from the read_js menu item. The
            // chosen path arrives as the FilePath extra.
            case 2:
                if (data != null) {
                    Bundle bundle = data.getExtras();
                    String filePath = bundle.getString("FilePath");
                    Toast.makeText(this, "文件路径：" + filePath,
                            Toast.LENGTH_SHORT).show();
                    editText.setText(readFileText(filePath));
                } else {
                    Toast.makeText(this, "没有获取到文件路径",
                            Toast.LENGTH_SHORT).show();
                }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ru_js);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_runjs);
        toolbar.setTitle("脚本组件");
        setSupportActionBar(toolbar);

        editText = (EditTextEx) findViewById(R.id.editText_js);
        inputBar = (LinearLayout) findViewById(R.id.input_bar);
        resultView = (TextView) findViewById(R.id.textView_showjsret);
        attributeCheckBox = (CheckBox) findViewById(R.id.checkBox_attribute);
        functionCheckBox = (CheckBox) findViewById(R.id.checkBox_function);
        symbolCheckBox = (CheckBox) findViewById(R.id.checkBox_Symbol);
        symbolBar = (LinearLayout) findViewById(R.id.bar_Symbol);
        attributeBar = (LinearLayout) findViewById(R.id.bar_attribute);
        functionBar = (LinearLayout) findViewById(R.id.bar_function);
        outEditButton = (ImageButton) findViewById(R.id.imageButton_outedit);
        resultView.setMovementMethod(ScrollingMovementMethod.getInstance());

        // Leaves edit mode and sets backPressState to 2, so the next back press from the editor
        // makes it 3 and finishes the activity.
        outEditButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                inputBar.setVisibility(View.GONE);
                FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab_runjs);
                fab.setVisibility(View.VISIBLE);
                resultView.setVisibility(View.VISIBLE);
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                backPressState = 2;
            }
        });

        attributeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    attributeBar.setVisibility(View.VISIBLE);
                } else {
                    attributeBar.setVisibility(View.GONE);
                }
            }
        });

        functionCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    functionBar.setVisibility(View.VISIBLE);
                } else {
                    functionBar.setVisibility(View.GONE);
                }
            }
        });

        symbolCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    symbolBar.setVisibility(View.VISIBLE);
                } else {
                    symbolBar.setVisibility(View.GONE);
                }
            }
        });

        // Tapping the editor returns to edit mode and resets the back-press count.
        editText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (inputBar.getVisibility() == View.GONE) {
                    inputBar.setVisibility(View.VISIBLE);
                    FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab_runjs);
                    fab.setVisibility(View.GONE);
                    resultView.setVisibility(View.GONE);
                }
                backPressState = 0;
            }
        });

        editText.setBackListener(new EditTextEx.BackListener() {
            @Override
            public void onBackPressed(TextView view) {
                // The first back press hides the keyboard, the second switches to result mode, and
                // the third finishes. Any higher count resets to 0.
                backPressState++;
                if (backPressState == 1) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                } else {
                    if (backPressState == 2) {
                        inputBar.setVisibility(View.GONE);
                        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab_runjs);
                        fab.setVisibility(View.VISIBLE);
                        resultView.setVisibility(View.VISIBLE);
                    } else {
                        if (backPressState == 3) {
                            finish();
                        } else {
                            backPressState = 0;
                        }
                    }
                }
            }
        });

        final FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab_runjs);
        // The screen opens in edit mode, with the run button and result hidden.
        fab.setVisibility(View.GONE);
        resultView.setVisibility(View.GONE);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // While a run is alive, the same button requests a stop instead of starting a
                // second thread. The script ends at its next instruction check, and the thread
                // still posts its err: result.
                if (runThread != null && runThread.isAlive()) {
                    RunJs.needstop = true;
                } else {
                    runThread = new Thread() {
                        @Override
                        public void run() {
                            // These fields are static on RunJs, so they are set at the start of
                            // each run, before any script can call show.
                            RunJs.activity = RunJsActivity.this;
                            RunJs.fab = fab;
                            lastResult = RunJs.Run(editText.getText().toString());
                            // Views may only be changed on the UI thread, so the result is posted
                            // back.
                            RunJsActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    resultView.setText(lastResult);
                                    Snackbar.make(fab, "脚本已执行完毕", Snackbar.LENGTH_LONG)
                                            .setAction("Action", null).show();
                                }
                            });
                        }
                    };
                    runThread.start();
                }
            }
        });

        // Reads the same key that onPause writes, so the last edited script survives a restart. An
        // empty saved script falls back to demo.js.
        SharedPreferences iniSettings = getSharedPreferences("list", Activity.MODE_PRIVATE);
        String scripts = iniSettings.getString("Script", "");
        if (!scripts.equals("")) {
            editText.setText(scripts);
        } else {
            loadDemoScript();
        }

        bindInsertClicks((LinearLayout) findViewById(R.id.bar_Symbol));
        bindInsertClicks((LinearLayout) findViewById(R.id.bar_attribute));
        bindInsertClicks((LinearLayout) findViewById(R.id.bar_function));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.runjs, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // read_js returns true once the picker starts and false if it cannot start. The other
        // items are handled and then return the superclass result.
        int i = item.getItemId();
        if (i == R.id.read_js) {
            Intent intent = new Intent(this, FileManager.class);
            try {
                startActivityForResult(intent, 2);
                return true;
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, "启动文件选择发生错误", Toast.LENGTH_SHORT).show();
            }
        } else {
            if (i == R.id.copy_return) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("返回数据", resultView.getText());
                clipboard.setPrimaryClip(clip);
                Toast.makeText(this, "复制成功", Toast.LENGTH_LONG).show();
            } else if (i == R.id.copy_js) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("脚本", editText.getText());
                clipboard.setPrimaryClip(clip);
                Toast.makeText(this, "复制成功", Toast.LENGTH_LONG).show();
            } else if (i == R.id.read_demojs) {
                loadDemoScript();
            }
            return super.onOptionsItemSelected(item);

        }

        return false;
    }

    @Override
    protected void onPause() {
        // commit writes synchronously before the activity is paused, so the script is already
        // stored if the process is later killed.
        String jsscript = editText.getText().toString();
        SharedPreferences iniSettings = getSharedPreferences("list", Activity.MODE_PRIVATE);
        iniSettings.edit().putString("Script", jsscript).commit();
        super.onPause();
    }
}
