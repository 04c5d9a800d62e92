/*
 * Defers a call into the keyboard view's session listener. When run, it either commits a candidate
 * or forwards a command string, chosen by the type code fixed at construction.
 */
package unnamed;

import com.cyvevel.crabinput.Candidate;

public final class DispatchRunnable implements Runnable {

    public final int type;
    public final KeyboardView keyboardView;
    public final Object value;

    public DispatchRunnable(KeyboardView view, Object object, int type) {
        this.type = type;
        this.keyboardView = view;
        this.value = object;
    }

    @Override
    public final void run() {
        // Types 0 and 1 carry a candidate; any other type carries a command string.
        switch (type) {
            case 0:
            case 1:
                // The cast throws ClassCastException if value is not a Candidate.
                keyboardView.listener.commitCandidate((Candidate) value);
                break;
            default:
                keyboardView.listener.handleCommand((String) value);
        }
    }

}
