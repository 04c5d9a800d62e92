package com.cyvevel.crabinput;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Starts the demo app as the launcher would and opens the keyboard on the first field. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startsWithNineKeyKeyboardOnFirstField() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        EditText text = activity.findViewById(0x1);
        text.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        ArrayList<View> found = new ArrayList<>();
        dialog.getWindow().getDecorView().findViewsWithText(found, "MNO",
                View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertTrue(!found.isEmpty());
    }
}
