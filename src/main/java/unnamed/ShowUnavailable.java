/*
 * Reports a failed lookup on the main thread: if the request is still current, candidates are
 * cleared, the pending flag drops and the status says the lexicon is unavailable and suggests
 * switching to English.
 */
package unnamed;

public final class ShowUnavailable implements Runnable {
    public final ImeSession session;
    public final int requestId;
    
    public ShowUnavailable(ImeSession session, int requestId) {
        this.session = session;
        this.requestId = requestId;
    }
    
    @Override
    public void run() {
        if (!session.active || session.requestId != requestId) {
            return;
        }
        session.clearCandidates();
        session.state.lookupPending = false;
        session.state.statusMessage = "词库暂不可用，可切换英文";
        session.updateView();
    }
}
