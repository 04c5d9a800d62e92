package unnamed;

import com.cyvevel.crabinput.Candidate;

public final class DispatchRunnable implements Runnable {

    public final int type;
    public final KeyboardView keyboardView;
    public final Object value;

    /**
     * The value must match the type: a Candidate for types 0 and 1, a String otherwise, or run()
     * throws ClassCastException.
     */
    public DispatchRunnable(KeyboardView view, Object object, int type) {
        this.type = type;
        this.keyboardView = view;
        this.value = object;
    }

    @Override
    public final void run() {

        int i = this.type;
        Object object = value;
        KeyboardView val = this.keyboardView;

        // Types 0 and 1 carry a candidate; any other type carries a command string.
        switch (i){

            case 0:

                Candidate candidate = (Candidate) object;
                val.listener.commitCandidate(candidate);
                break;

            case 1:

                // Type 1 commits exactly as type 0 does.
                Candidate candidate1 = (Candidate) object;
                val.listener.commitCandidate(candidate1);
                break;
            default:

                String name = (String) object;
                val.listener.handleCommand(name);

        }

    }

}
