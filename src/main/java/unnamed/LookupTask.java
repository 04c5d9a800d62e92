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
    public final String scheme;
    public final ImeSession session;
    public final String precedingText;
    
    public LookupTask(ImeSession session, String query, String precedingText, CancellationSignal signal, String scheme,
            int requestId) {
        this.session = session;
        this.query = query;
        this.precedingText = precedingText;
        this.signal = signal;
        this.scheme = scheme;
        this.requestId = requestId;
    }
    
    @Override
    public void run() {
        String localQuery = query;
        String localScheme = scheme;
        int localRequestId = requestId;
        ImeSession controller = session;
        Handler mainHandler = controller.handler;
        List<Candidate> results;
        try {
            Lexicon lexicon = controller.lexicon;
            results = localQuery.isEmpty()
                ? lexicon.predict(precedingText, signal)
                : lexicon.lookup(localQuery, localScheme, precedingText, signal);
            CandidatePages pages = new CandidatePages(results);
            mainHandler.post(new ShowResults(controller, localRequestId, results, pages, localQuery));
        } catch (Exception failure) {
            mainHandler.post(new ShowUnavailable(controller, localRequestId));
        }
    }
}
