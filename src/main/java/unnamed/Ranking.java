/*
 * Scores a candidate by the position of the first prediction with the same word, matched by text
 * rather than by identity.
 */
package unnamed;

import com.cyvevel.crabinput.Candidate;

import java.util.List;

public abstract class Ranking {
    // 在列表中越靠前得分越高：8/7/6…，第八位及以后为1；不在列表中返回0
    public static int rankOf(Candidate candidate, List<Candidate> predictions) {
        for (int i = 0; i < predictions.size(); i++) if (predictions.get(i).word.equals(candidate.word)) return Math.max(1, 8 - i);
        return 0;
    }
}
