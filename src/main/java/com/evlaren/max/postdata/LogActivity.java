/*
 * Displays the app-private file "Log" in a scrollable TextView. readFile loads the whole file into
 * memory in 1024-byte chunks and decodes it as one string.
 */
package com.evlaren.max.postdata;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.method.ScrollingMovementMethod;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;

public class LogActivity extends AppCompatActivity {

    /**
     * openFileInput opens the name inside the app's internal files directory and throws if the
     * file is absent. Reads loop until read returns -1, so chunks shorter than 1024 are copied by
     * their actual length.
     */
    public String readFile(String file) throws IOException {
        //获取输入流
        FileInputStream input = openFileInput(file);
        //定义一个缓冲区
        byte[] temp = new byte[1024];
        //定义内容缓冲区
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        //定义读取的长度
        int len = 0;
        //循环读取
        while ((len = input.read(temp)) != -1)
            baos.write(temp, 0, len);
        byte[] array = baos.toByteArray();
        baos.close();
        input.close();
        // Decodes with the platform default charset, which is UTF-8 on Android.
        return new String(array);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log);
        TextView view = (TextView) findViewById(R.id.textView_log);
        // A missing or unreadable file only prints a stack trace, so the view keeps its layout
        // text and scrolling is still set.
        try {
            view.setText(readFile("Log"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        view.setMovementMethod(ScrollingMovementMethod.getInstance());
    }
}
