/*
 * Routes an input session's edits, editor actions and key events straight into the bound field's
 * EditText, so the keyboard changes that field's own text.
 */
package com.cyvevel.crabinput;

import android.text.Editable;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;

public final class BindingInputConnection extends BaseInputConnection {
    public final CrabKeyboard.Binding binding;

    public BindingInputConnection(CrabKeyboard.Binding binding, View target) {
        // Passing true makes the base class treat getEditable() as a full editor, so its text
        // operations act on the EditText's buffer.
        super(target, true);
        this.binding = binding;
    }

    @Override
    public final Editable getEditable() {
        return binding.editText.getText();
    }

    @Override
    public final boolean performEditorAction(int action) {
        binding.editText.onEditorAction(action);
        return true;
    }

    @Override
    public final boolean sendKeyEvent(KeyEvent event) {
        return binding.editText.dispatchKeyEvent(event);
    }
}
