/*
 * Commits the bound candidate through the keyboard view's listener when its cell is tapped; the
 * clicked View argument is not used.
 */
package unnamed;

import android.view.View;

import com.cyvevel.crabinput.Candidate;

public final class CandidateClickListener implements View.OnClickListener {
    public final KeyboardView view;
    public final Candidate candidate;

    public CandidateClickListener(KeyboardView view, Candidate candidate) {
        this.view = view;
        this.candidate = candidate;
    }

    @Override
    public void onClick(View ignored) {
        view.listener.commitCandidate(candidate);
    }
}
