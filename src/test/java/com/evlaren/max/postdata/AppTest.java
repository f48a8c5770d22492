/*
 * Boots MainActivity and checks that it fills the static colours and the connectivity manager. It
 * then clicks each of the five buttons in turn and asserts that the started intent targets the
 * expected screen. Each screen is built from that intent and must contain a view from its layout.
 * FileManager is also built on its own and must show its file list.
 */
package com.evlaren.max.postdata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.ContextCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    @Test
    public void launcherStartsTheAppAndLeadsToEachScreen() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(RunJs.manager);
        assertEquals(ContextCompat.getColor(main, R.color.color1), MainActivity.color1);
        assertNotEquals(0, MainActivity.color3);
        int[] buttons = {R.id.button_runjs, R.id.button_network, R.id.button_scripthelp, R.id.button_help, R.id.button_log};
        Class<?>[] screens = {RunJsActivity.class, networkActivity.class, ScriptHelpActivity.class, HelpActivity.class, LogActivity.class};
        // Each id is a view expected in the layout of the screen at the same index; finding it
        // shows the right content view was set.
        int[] layoutViews = {R.id.editText_js, R.id.editText_nw_js, R.id.message, R.id.helpmessage, R.id.textView_log};
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            // Takes the latest started intent, so each click is checked before the next one.
            Intent started = shadowOf(main).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
            Activity screen = Robolectric.buildActivity(screens[i].asSubclass(Activity.class), started).setup().get();
            assertNotNull(screen.findViewById(layoutViews[i]));
        }
        assertNotNull(Robolectric.buildActivity(FileManager.class).setup().get().findViewById(R.id.file_list));
    }
}
