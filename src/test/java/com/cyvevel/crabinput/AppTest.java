/*
 * Base class for the Robolectric tests. Each test starts MainActivity fresh and finds the keyboard
 * as the first child of the content frame of the latest shown dialog. It drives the keyboard by
 * clicking that view's children, picked by content description. Every press ends with settle, so
 * each assertion sees the state after the lookup has answered.
 */
package com.cyvevel.crabinput;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import unnamed.KeyboardView;

/** Starts MainActivity and presses the keyboard's keys as a person would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Kept so tests can pause, stop, restart and destroy the activity.
     */
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    EditText field(int id) {
        return activity.findViewById(id);
    }

    KeyboardView keyboard() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null when no dialog exists or it has been hidden, so tests can assert that the keyboard
        // closed.
        View content = dialog == null || !dialog.isShowing() ? null
                : ((android.view.ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        return content instanceof KeyboardView ? (KeyboardView) content : null;
    }

    /** Runs the main looper until the lookup thread has answered and the keyboard is laid out. */
    void settle() {
        // At most 400 rounds of 50 ms looper time; the 5 ms real sleep lets the lookup thread run
        // between rounds.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            KeyboardView keyboard = keyboard();
            if (keyboard == null || !keyboard.state.lookupPending) break;
            try { Thread.sleep(5); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        // One more idle after the loop, so work posted with the answer, such as layout, also runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    KeyboardView open(int id) {
        field(id).performClick();
        settle();
        return keyboard();
    }

    View find(String description) {
        KeyboardView keyboard = keyboard();
        // Searches only the keyboard's direct children; String.valueOf turns a missing description
        // into "null".
        for (int i = 0; keyboard != null && i < keyboard.getChildCount(); i++)
            if (description.contentEquals(String.valueOf(keyboard.getChildAt(i).getContentDescription())))
                return keyboard.getChildAt(i);
        return null;
    }

    void press(String... descriptions) {
        for (String description : descriptions) {
            View key = find(description);
            assertNotNull(description, key);
            key.performClick();
            settle();
        }
    }

    boolean shows(String text) {
        KeyboardView keyboard = keyboard();
        // Casts every child to TextView, so this expects an open keyboard whose children are all
        // text views.
        for (int i = 0; i < keyboard.getChildCount(); i++)
            if (text.contentEquals(((TextView) keyboard.getChildAt(i)).getText())) return true;
        return false;
    }

    String text(int id) {
        return field(id).getText().toString();
    }

    void type(String keys) {
        // Each character is one key description, e.g. "nihao" presses n, i, h, a, o.
        for (char key : keys.toCharArray()) press(String.valueOf(key));
    }
}
