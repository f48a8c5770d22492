/*
 * Tests each screen's behaviour: the script editor's loading, saving, colouring, toolbars, focus
 * stages, running and stopping; the network screen; the file picker; the help and log screens; the
 * DropEditText widget; and AlipayLauncher. setUp builds MainActivity before every test because it
 * fills the static colours and RunJs.manager that the editor and scripts read. The helpers read
 * assets, search a view tree for text and fetch the colour applied to a word.
 */
package com.evlaren.max.postdata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.text.Editable;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evlaren.max.postdata.DropEditText.DropEditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * Shared by the tests for assets, granting permissions, finding popups and faking the package
     * manager.
     */
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Runs MainActivity.onCreate so color1, color3, primaryDarkColor and RunJs.manager are set
        // before any screen under test reads them.
        Robolectric.buildActivity(MainActivity.class).setup();
    }

    /**
     * Reads a whole asset as UTF-8: the \A delimiter matches only at the start of input, so next()
     * returns everything. An empty asset would make next() throw NoSuchElementException.
     */
    private String asset(String name) throws Exception {
        try (InputStream in = app.getAssets().open(name)) {
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    /**
     * Depth-first search for a TextView whose full text equals text exactly; partial matches do
     * not count, and hidden views are searched too.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /**
     * Returns the colour of the last ForegroundColorSpan in the array that getSpans gives for the
     * first occurrence of word. If no span covers the word, the index is -1 and the test fails
     * with an exception.
     */
    private static int colorAt(Editable text, String word) {
        int at = text.toString().indexOf(word);
        ForegroundColorSpan[] spans = text.getSpans(at, at + word.length(), ForegroundColorSpan.class);
        return spans[spans.length - 1].getForegroundColor();
    }

    @Test
    public void editorShowsDemoThenTheSavedScriptAndReloadsDemo() throws Exception {
        ActivityController<RunJsActivity> first = Robolectric.buildActivity(RunJsActivity.class).setup();
        assertEquals(asset("demo.js"), first.get().editText.getText().toString());
        first.get().editText.setText("function Main() {return 1;}");
        // Driving pause, stop and destroy gives the activity its chance to save the edited script
        // before the second instance is built.
        first.pause().stop().destroy();
        RunJsActivity second = Robolectric.buildActivity(RunJsActivity.class).setup().get();
        assertEquals("function Main() {return 1;}", second.editText.getText().toString());
        shadowOf(second).clickMenuItem(R.id.read_demojs);
        assertEquals(asset("demo.js"), second.editText.getText().toString());
    }

    @Test
    public void editorColoursTokensAndRecoloursAfterEdits() {
        RunJsActivity activity = Robolectric.buildActivity(RunJsActivity.class).setup().get();
        activity.editText.setText("var s = \"x\"; Post.Url = true; show(s);\n// note\n");
        Editable text = activity.editText.getText();
        assertEquals(MainActivity.primaryDarkColor, colorAt(text, "var "));
        assertEquals(MainActivity.color1, colorAt(text, "Post"));
        assertEquals(MainActivity.color3, colorAt(text, "show"));
        assertEquals(Color.BLUE, colorAt(text, "\"x\""));
        assertEquals(Color.BLUE, colorAt(text, "true"));
        assertEquals(Color.GRAY, colorAt(text, "// note"));
        // Replacing var in place with wait must recolour it as a function and leave exactly one
        // span on those four characters, so old spans have to be removed, not stacked.
        text.replace(0, 4, "wait");
        assertEquals(MainActivity.color3, colorAt(text, "wait"));
        assertEquals(1, text.getSpans(0, 4, ForegroundColorSpan.class).length);
    }

    @Test
    public void checkBoxesShowBarsWhoseButtonsInsertTheirWord() {
        RunJsActivity activity = Robolectric.buildActivity(RunJsActivity.class).setup().get();
        for (LinearLayout bar : new LinearLayout[]{activity.attributeBar, activity.functionBar, activity.symbolBar}) {
            assertEquals(View.GONE, bar.getVisibility());
        }
        activity.functionCheckBox.performClick();
        assertEquals(View.VISIBLE, activity.functionBar.getVisibility());
        activity.symbolCheckBox.performClick();
        assertEquals(View.VISIBLE, activity.symbolBar.getVisibility());
        activity.functionCheckBox.performClick();
        assertEquals(View.GONE, activity.functionBar.getVisibility());
        activity.editText.setText("()");
        activity.editText.setSelection(1);
        activity.functionBar.getChildAt(0).performClick();
        activity.editText.setSelection(activity.editText.length());
        activity.symbolBar.getChildAt(0).performClick();
        assertEquals("(Main)function ", activity.editText.getText().toString());
    }

    @Test
    public void leavingTheInputShowsRunButtonAndResultAndBackKeyStages() {
        RunJsActivity activity = Robolectric.buildActivity(RunJsActivity.class).setup().get();
        View fab = activity.findViewById(R.id.fab_runjs);
        shadowOf(activity).setCurrentFocus(activity.editText);
        activity.outEditButton.performClick();
        assertEquals(View.GONE, activity.inputBar.getVisibility());
        assertEquals(View.VISIBLE, fab.getVisibility());
        assertEquals(View.VISIBLE, activity.resultView.getVisibility());
        activity.editText.performClick();
        assertEquals(View.VISIBLE, activity.inputBar.getVisibility());
        assertEquals(View.GONE, fab.getVisibility());
        // Back key stages: the first press leaves the input bar shown, the second hides it and
        // shows the run button, and only the third finishes the activity.
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        activity.editText.dispatchKeyEventPreIme(back);
        assertEquals(View.VISIBLE, activity.inputBar.getVisibility());
        activity.editText.dispatchKeyEventPreIme(back);
        assertEquals(View.GONE, activity.inputBar.getVisibility());
        assertEquals(View.VISIBLE, fab.getVisibility());
        assertFalse(activity.isFinishing());
        activity.editText.dispatchKeyEventPreIme(back);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void runButtonShowsTheResultAndATapDuringARunStopsIt() throws Exception {
        RunJsActivity activity = Robolectric.buildActivity(RunJsActivity.class).setup().get();
        View fab = activity.findViewById(R.id.fab_runjs);
        shadowOf(activity).setCurrentFocus(activity.editText);
        activity.outEditButton.performClick();
        activity.editText.setText("function Main() {return 'done';}");
        fab.performClick();
        activity.runThread.join(5000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("done", activity.resultView.getText().toString());
        assertTrue(shows(activity.getWindow().getDecorView(), "脚本已执行完毕"));
        activity.editText.setText("function Main() {while (true) {}}");
        // The endless loop keeps the run busy; the 300 ms sleep lets it start, and the second tap
        // must stop it, giving the stop text instead of a result.
        fab.performClick();
        Thread.sleep(300);
        fab.performClick();
        activity.runThread.join(5000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("err:脚本已停止", activity.resultView.getText().toString());
    }

    @Test
    public void menuReadsAPickedFileAndCopiesResultAndScript() throws Exception {
        RunJsActivity activity = Robolectric.buildActivity(RunJsActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(R.id.read_js);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(FileManager.class.getName(), picker.getComponent().getClassName());
        File file = File.createTempFile("script", ".js");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("function Main() {return 2;}".getBytes());
        }
        // Code 2 is the code FileManager returns when a file is picked, as the file-picker test
        // asserts.
        shadowOf(activity).receiveResult(picker, 2, new Intent().putExtra("FilePath", file.getPath()));
        assertEquals("function Main() {return 2;}\n", activity.editText.getText().toString());
        activity.resultView.setText("result");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // copy_return puts the result text on the clipboard, and copy_js the script text.
        shadowOf(activity).clickMenuItem(R.id.copy_return);
        assertEquals("result", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        shadowOf(activity).clickMenuItem(R.id.copy_js);
        assertEquals("function Main() {return 2;}\n", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void networkScreenShowsItsScriptLoadsTheIpPageAndRuns() throws Exception {
        ActivityController<networkActivity> controller = Robolectric.buildActivity(networkActivity.class).setup();
        networkActivity activity = controller.get();
        assertEquals(asset("network.js"), activity.editor.getText().toString());
        WebView webView = activity.findViewById(R.id.webview_ip);
        assertEquals("http://1212.ip138.com/ic.asp", shadowOf(webView).getLastLoadedUrl());
        activity.reloadButton.performClick();
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        activity.editor.setText("function Main() {return 'net ok';}");
        activity.findViewById(R.id.fab_nw_test).performClick();
        for (int i = 0; i < 50 && !shows(activity.getWindow().getDecorView(), "net ok"); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(shows(activity.getWindow().getDecorView(), "net ok"));
        controller.pause().stop().destroy();
        assertEquals("function Main() {return 'net ok';}",
                Robolectric.buildActivity(networkActivity.class).setup().get().editor.getText().toString());
    }

    @Test
    public void filePickerAsksForPermissionListsSortedEntriesAndPicks() throws Exception {
        FileManager denied = Robolectric.buildActivity(FileManager.class).setup().get();
        assertEquals("android.permission.WRITE_EXTERNAL_STORAGE", shadowOf(denied).getLastRequestedPermission().requestedPermissions[1]);
        assertNull(((ListView) denied.findViewById(R.id.file_list)).getAdapter());

        File root = Environment.getExternalStorageDirectory();
        new File(root, "dir").mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(root, "a.txt"))) {
            out.write(new byte[1536]);
        }
        try (FileOutputStream out = new FileOutputStream(new File(root, "big"))) {
            out.write(new byte[2621440]);
        }
        try (FileOutputStream out = new FileOutputStream(new File(root, "B."))) {
            out.write(new byte[5]);
        }
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        ActivityController<FileManager> controller = Robolectric.buildActivity(FileManager.class).setup();
        FileManager picker = controller.get();
        ListView list = picker.findViewById(R.id.file_list);
        assertEquals(root.getAbsolutePath(), ((TextView) picker.findViewById(R.id.path)).getText().toString());
        assertEquals(root.list().length + "项", ((TextView) picker.findViewById(R.id.item_count)).getText().toString());
        // Row 0 is the parent row, then folders, then files in plain string order, where capital B
        // sorts before lower case. Sizes scale by 1024: 1536 B shows as 1.50KB, 2621440 B as
        // 2.50MB, and 5 stays 5B.
        String[][] rows = {{"返回上一级", null}, {"dir", "文件夹"}, {"B.", "5B"}, {"a.txt", "1.50KB"}, {"big", "2.50MB"}};
        // The type label follows the extension: txt gives the txt label, while no extension or an
        // empty one gives the unknown-type label. The parent row and folder are not checked.
        String[] types = {null, null, "未知类型文件", "txt文件", "未知类型文件"};
        for (int i = 0; i < rows.length; i++) {
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(rows[i][0], ((TextView) row.findViewById(R.id.file_title)).getText().toString());
            if (rows[i][1] != null) {
                assertEquals(rows[i][1], ((TextView) row.findViewById(R.id.file_size)).getText().toString());
            }
            if (types[i] != null) {
                assertEquals(types[i], ((TextView) row.findViewById(R.id.file_type)).getText().toString());
                assertTrue(((TextView) row.findViewById(R.id.file_date)).getText().toString().matches("\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d"));
            }
        }
        // B. is deleted after listing, so clicking its stale row at position 2 must show an alert
        // with the asserted message instead of returning the file.
        new File(root, "B.").delete();
        list.performItemClick(null, 2, 2);
        assertEquals("权限不足", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Position 1 enters dir and updates the path label, and position 0 there goes back up.
        // With B. gone, position 2 is now a.txt, and picking it returns code 2 with its path and
        // finishes the picker.
        list.performItemClick(null, 1, 1);
        assertEquals(new File(root, "dir").getAbsolutePath(), ((TextView) picker.findViewById(R.id.path)).getText().toString());
        list.performItemClick(null, 0, 0);
        list.performItemClick(null, 2, 2);
        assertEquals(2, shadowOf(picker).getResultCode());
        assertEquals(new File(root, "a.txt").getPath(), shadowOf(picker).getResultIntent().getStringExtra("FilePath"));
        assertTrue(picker.isFinishing());
    }

    @Test
    public void helpScreensOpenOnTheirFirstTextAndSwitch() {
        Activity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        Activity scriptHelp = Robolectric.buildActivity(ScriptHelpActivity.class).setup().get();
        Object[][] screens = {{help, R.id.helpmessage, R.id.app_help, R.id.navigation_apphelp, R.string.apphelp, R.id.navigation_otherhelp, R.string.otherhelp},
                {scriptHelp, R.id.message, R.id.navigation, R.id.navigation_functionhelp, R.string.functionhelp, R.id.navigation_postapi, R.string.posthelp}};
        for (Object[] s : screens) {
            Activity activity = (Activity) s[0];
            TextView text = activity.findViewById((Integer) s[1]);
            BottomNavigationView navigation = activity.findViewById((Integer) s[2]);
            assertEquals(activity.getString((Integer) s[4]), text.getText().toString());
            navigation.setSelectedItemId((Integer) s[5]);
            assertEquals(activity.getString((Integer) s[6]), text.getText().toString());
            navigation.setSelectedItemId((Integer) s[3]);
            assertEquals(activity.getString((Integer) s[4]), text.getText().toString());
        }
    }

    @Test
    public void logShowsThePrivateLogFileOrStaysEmpty() throws Exception {
        TextView empty = Robolectric.buildActivity(LogActivity.class).setup().get().findViewById(R.id.textView_log);
        assertEquals("", empty.getText().toString());
        try (FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), "Log"))) {
            out.write("first line\n".getBytes());
        }
        TextView log = Robolectric.buildActivity(LogActivity.class).setup().get().findViewById(R.id.textView_log);
        assertEquals("first line\n", log.getText().toString());
    }

    @Test
    public void dropEditTextOpensItsListFromTheArrowAndTakesThePickedItem() {
        Activity host = Robolectric.buildActivity(MainActivity.class).setup().get();
        DropEditText drop = new DropEditText(host);
        host.setContentView(drop);
        drop.setAdapter(new ArrayAdapter<>(host, android.R.layout.simple_list_item_1, new String[]{"one", "two"}));
        // Lets pending layout run so getWidth gives a real width for the touch at width - 1.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.mipmap.drop, shadowOf(drop.getCompoundDrawables()[2]).getCreatedFromResId());
        drop.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, drop.getWidth() - 1, 5, 0));
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        assertEquals(R.mipmap.rise, shadowOf(drop.getCompoundDrawables()[2]).getCreatedFromResId());
        ListView list = (ListView) popup.getContentView();
        list.performItemClick(null, 1, 1);
        assertEquals("two", drop.getText().toString());
        assertFalse(popup.isShowing());
        assertEquals(R.mipmap.drop, shadowOf(drop.getCompoundDrawables()[2]).getCreatedFromResId());
    }

    @Test
    public void alipayLauncherStartsTheQrIntentOnlyWhenSomethingHandlesIt() throws Exception {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(app).checkActivities(true);
        assertFalse(AlipayLauncher.openAlipayQrCode(activity, "CODE1"));
        assertFalse(AlipayLauncher.isAlipayInstalled(activity));
        // Builds the same intent the launcher is expected to build, with {urlCode} filled in, so
        // addResolveInfoForIntent matches it.
        Intent qr = Intent.parseUri(AlipayLauncher.DEFAULT_INTENT_URI.replace("{urlCode}", "CODE1"), Intent.URI_INTENT_SCHEME);
        ResolveInfo alipay = new ResolveInfo();
        alipay.activityInfo = new ActivityInfo();
        alipay.activityInfo.packageName = "com.eg.android.AlipayGphone";
        alipay.activityInfo.name = "Scan";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(qr, alipay);
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.eg.android.AlipayGphone";
        shadowOf(app.getPackageManager()).installPackage(installed);
        assertTrue(AlipayLauncher.openAlipayQrCode(activity, "CODE1"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("alipayqr", started.getScheme());
        assertTrue(started.getDataString().contains("qr.alipay.com%2FCODE1%3F"));
        assertTrue(AlipayLauncher.isAlipayInstalled(activity));
    }
}
