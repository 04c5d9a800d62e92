/*
 * Shows the bound keyboard whenever the host view gains focus; losing focus does nothing here.
 */
package unnamed;

import android.view.View;

import com.cyvevel.crabinput.CrabKeyboard;

public final class FocusShowListener implements View.OnFocusChangeListener {
    public final CrabKeyboard.Binding binding;
    public FocusShowListener(CrabKeyboard.Binding binding) { this.binding = binding; }
    @Override public void onFocusChange(View hostView, boolean hasFocus) { if (hasFocus) binding.show(); }
}
