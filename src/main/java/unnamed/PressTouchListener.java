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

        KeyboardView val = this.keyboardView;
        ImeSession listener = val.listener;

        // 0 = ACTION_DOWN
        if (event.getActionMasked() == 0) {

            listener.setDeleteRepeat(true);
        }

        // 1 = ACTION_UP, 3 = ACTION_CANCEL
        if (event.getActionMasked() == 1 || event.getActionMasked() == 3) {

            listener.setDeleteRepeat(false);
            return true;
        }

        // Consuming every action, including down, keeps the gesture's later events coming here so
        // the release is seen.
        return true;
    }
}
