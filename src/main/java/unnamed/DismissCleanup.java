/*
 * Tears down an input session when its keyboard dialog is dismissed: the session is closed, then
 * the connection, and the binding drops its dialog reference.
 */
package unnamed;

import android.app.Dialog;
import android.content.DialogInterface;

import com.cyvevel.crabinput.BindingInputConnection;
import com.cyvevel.crabinput.CrabKeyboard;

public final class DismissCleanup implements DialogInterface.OnDismissListener {
    public final CrabKeyboard.Binding binding;
    public final ImeSession session;
    public final BindingInputConnection connection;
    public final Dialog dialog;

    public DismissCleanup(CrabKeyboard.Binding binding, ImeSession session, BindingInputConnection connection, Dialog dialog) {
        this.binding = binding;
        this.session = session;
        this.connection = connection;
        this.dialog = dialog;
    }

    @Override
    public void onDismiss(DialogInterface ignored) {
        session.close();
        connection.closeConnection();
        // The identity check keeps a newer dialog already held by the binding from being cleared
        // when this old one is dismissed.
        if (binding.dialog == dialog) binding.dialog = null;
    }
}
