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
        ImeSession current = session;
        // Same staleness check as ShowResults. Candidates are cleared so none from an earlier
        // query stay selectable.
        if (!current.active || current.requestId != requestId) {
            return;
        }
        current.clearCandidates();
        current.state.lookupPending = false;
        current.state.statusMessage = "词库暂不可用，可切换英文";
        current.updateView();
    }
}
