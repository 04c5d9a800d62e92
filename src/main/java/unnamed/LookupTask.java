/*
 * Runs one lexicon query on the session's worker thread and posts the outcome to the main handler,
 * tagged with the requestId it was created with. An empty query asks for predictions from the
 * preceding text; otherwise the composition is looked up in the given mode. Pagination is also
 * computed here, off the main thread. Any Exception from the query or the paging posts
 * ShowUnavailable instead, and both posts are ignored if the request has been superseded.
 */
package unnamed;

import android.os.CancellationSignal;
import android.os.Handler;

import com.cyvevel.crabinput.Candidate;
import com.cyvevel.crabinput.Lexicon;

import java.util.List;

public final class LookupTask implements Runnable {
    public final CancellationSignal signal;
    public final String query;
    public final int requestId;
    public final String mode;
    public final ImeSession session;
    public final String precedingText;
    
    public LookupTask(ImeSession session, String query, String precedingText, CancellationSignal signal, String mode,
            int requestId) {
        this.session = session;
        this.query = query;
        this.precedingText = precedingText;
        this.signal = signal;
        this.mode = mode;
        this.requestId = requestId;
    }
    
    @Override
    public void run() {
        Handler mainHandler = session.handler;
        try {
            Lexicon lexicon = session.lexicon;
            List<Candidate> results = query.isEmpty()
                ? lexicon.predict(precedingText, signal)
                : lexicon.lookup(query, mode, precedingText, signal);
            CandidatePages pages = new CandidatePages(results);
            mainHandler.post(new ShowResults(session, requestId, results, pages, query));
        } catch (Exception failure) {
            mainHandler.post(new ShowUnavailable(session, requestId));
        }
    }
}
