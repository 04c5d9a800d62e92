/*
 * Applies a finished lookup on the main thread, but only if the session is still active and no
 * newer request has bumped requestId since. It replaces candidates and pages, resets page
 * selection, clears the pending flag and picks the status text.
 */
package unnamed;

import com.cyvevel.crabinput.Candidate;

import java.util.List;

public final class ShowResults implements Runnable {
    public final ImeSession session;
    public final int requestId;
    public final List<Candidate> candidates;
    public final CandidatePages pages;
    public final String query;
    
    public ShowResults(ImeSession session, int requestId, List<Candidate> candidates, CandidatePages pages, String query) {
        this.session = session;
        this.requestId = requestId;
        this.candidates = candidates;
        this.pages = pages;
        this.query = query;
    }
    
    @Override
    public void run() {
        ImeState state = session.state;
        if (!session.active || session.requestId != requestId) {
            return;
        }
        state.candidates = candidates;
        state.pages = pages;
        state.selected = 0;
        state.lookupPending = false;
        // The no-match text appears only for a non-empty query; an empty association result shows
        // the association status instead.
        state.statusMessage = candidates.isEmpty() && !query.isEmpty()
            ? "暂无匹配，请退格修改"
            : state.associating ? "联想" : "离线输入";
        session.updateView();
    }
}
