/*
 * Turns touches on a view into delete-repeat toggling on the keyboard's session: a press turns
 * repeat on, and a release or cancel turns it off.
 */
package unnamed;

import android.view.MotionEvent;
import android.view.View;

public final class PressTouchListener implements View.OnTouchListener {

    public final KeyboardView keyboardView;

    public PressTouchListener(KeyboardView view) {
        this.keyboardView = view;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        ImeSession listener = keyboardView.listener;
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            listener.setDeleteRepeat(true);
        }
        if (event.getActionMasked() == MotionEvent.ACTION_UP
                || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            listener.setDeleteRepeat(false);
            return true;
        }

        // Every event is consumed, including moves, so the view's own click handling never
        // receives these touches.
        return true;
    }
}
