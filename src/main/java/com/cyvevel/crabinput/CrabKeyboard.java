/*
 * Shows an in-app keyboard in a bottom dialog over an activity for one EditText, with the system
 * soft keyboard kept hidden. attach builds a Binding on the UI thread, which stops the field
 * opening the system keyboard on focus, installs focus and click listeners and watches the
 * activity's lifecycle. show() creates the dialog and an input session wired through a
 * BindingInputConnection, dismiss() hides it, and close() removes the listeners and restores the
 * field's setting. Stopping the activity dismisses the dialog, and destroying it closes the
 * binding.
 */
package com.cyvevel.crabinput;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import unnamed.ActionRunnable;
import unnamed.ClickAction;
import unnamed.DismissCleanup;
import unnamed.FocusShowListener;
import unnamed.ImeSession;
import unnamed.KeyboardView;

/** Attaches the bundled in-app keyboard to an {@link EditText}. */
public final class CrabKeyboard {

    /** Starts managing an {@link EditText} on the calling activity. */
    public static Binding attach(Activity activity, EditText editText) {
        // Each call makes an independent Binding, which stays registered until close() runs,
        // either called by the owner or triggered by the activity's destruction.
        return new Binding(activity, editText);
    }

    /** Binds the keyboard to one field of an activity until closed. */
    public static final class Binding
            implements AutoCloseable, Application.ActivityLifecycleCallbacks {
        public final Activity activity;
        public final EditText editText;
        /**
         * The field's showSoftInputOnFocus value from before attach, written back by close().
         */
        public final boolean restoreSoftInputOnFocus;
        /**
         * Set as soon as show() builds a keyboard dialog, and show() builds no second one while
         * this is non-null.
         */
        public Dialog dialog;
        public boolean closed;

        public Binding(Activity activity, EditText editText) {
            // The listener and view calls below must run on the main thread, so attaching from any
            // other thread throws IllegalStateException.
            if (Looper.myLooper() != Looper.getMainLooper())
                throw new IllegalStateException("Attach on the UI thread");
            this.activity = activity;
            this.editText = editText;
            restoreSoftInputOnFocus = editText.getShowSoftInputOnFocus();
            // Stops the system soft keyboard appearing when the field gains focus.
            editText.setShowSoftInputOnFocus(false);
            editText.setOnFocusChangeListener(new FocusShowListener(this));
            editText.setOnClickListener(new ClickAction(this, 0));
            // Application-level callbacks receive events for every activity, which is why each
            // callback compares its argument with this binding's activity.
            activity.getApplication().registerActivityLifecycleCallbacks(this);
        }

        public void show() {
            // Returns without effect once closed, while a dialog already exists, or when the
            // activity is finishing or destroyed and has no usable window for a dialog.
            if (closed || dialog != null || activity.isFinishing() || activity.isDestroyed()) return;
            // With no selection the start is -1, and moving the cursor to the end gives the input
            // connection a position to insert at.
            if (editText.getSelectionStart() < 0)
                editText.setSelection(editText.length());
            // Mirrors the field's input type and IME options, such as IME_ACTION_DONE on the demo
            // fields, so the session sees the field's own settings.
            EditorInfo attribute = new EditorInfo();
            attribute.inputType = editText.getInputType();
            attribute.imeOptions = editText.getImeOptions();
            BindingInputConnection connection = new BindingInputConnection(this, editText);
            Dialog keyboardDialog = new Dialog(activity, android.R.style.Theme_Material_Light_NoActionBar);
            // Stored before the session is built, so the guard at the top already sees this
            // dialog.
            dialog = keyboardDialog;
            ActionRunnable dismiss = new ActionRunnable(keyboardDialog, 0);
            ImeSession session = new ImeSession(activity, connection, attribute, dismiss);
            keyboardDialog.setOwnerActivity(activity);
            KeyboardView content = session.keyboardView;
            // The width spans the screen, and the height comes from the keyboard view's own
            // computed size.
            keyboardDialog.setContentView(content, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, content.computeKeyboardHeight()));
            Window window = keyboardDialog.getWindow();
            if (window != null) {
                // Transparent background and bottom gravity give a panel look, while ALWAYS_HIDDEN
                // plus FLAG_ALT_FOCUSABLE_IM keep the system input method from appearing for this
                // focusable dialog window.
                window.setBackgroundDrawableResource(android.R.color.transparent);
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                window.setGravity(Gravity.BOTTOM);
                // Round screens get the same fullscreen immersive flags as the demo activity,
                // hiding the status and navigation bars.
                if (activity.getResources().getConfiguration().isScreenRound()) {
                    window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    window.getDecorView().setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                }
            }
            // Dismissal by any path, including dismiss() and onActivityStopped, reaches this
            // listener along with the binding, session, connection and dialog.
            keyboardDialog.setOnDismissListener(
                    new DismissCleanup(this, session, connection, keyboardDialog));
            keyboardDialog.show();
            // The layout is set after show(), giving a full-height window on round screens and a
            // keyboard-height window elsewhere.
            if (window != null)
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                        activity.getResources().getConfiguration().isScreenRound()
                                ? ViewGroup.LayoutParams.MATCH_PARENT
                                : ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        public void dismiss() {
            // Does nothing when no dialog has been created.
            if (dialog != null) dialog.dismiss();
        }

        @Override
        public void close() {
            // The closed flag makes repeat calls, such as from both MainActivity.onDestroy and
            // onActivityDestroyed, return at once.
            if (closed) return;
            closed = true;
            dismiss();
            // The listeners are cleared to null, not restored to earlier ones, and closed also
            // blocks any later show().
            editText.setOnFocusChangeListener(null);
            editText.setOnClickListener(null);
            editText.setShowSoftInputOnFocus(restoreSoftInputOnFocus);
            activity.getApplication().unregisterActivityLifecycleCallbacks(this);
        }

        @Override
        public void onActivityCreated(Activity other, Bundle saved) {}

        @Override
        public void onActivityStarted(Activity other) {}

        @Override
        public void onActivityResumed(Activity other) {}

        @Override
        public void onActivityPaused(Activity other) {}

        @Override
        public void onActivityStopped(Activity other) {
            // Only this binding's activity matters here, so the keyboard is hidden whenever that
            // activity is stopped.
            if (other == activity) dismiss();
        }

        @Override
        public void onActivitySaveInstanceState(Activity other, Bundle outState) {}

        @Override
        public void onActivityDestroyed(Activity other) {
            // Destruction of the activity ends the binding even if the owner never called close().
            if (other == activity) close();
        }
    }

}
