/*
 * Orders lookup candidates so the best matches come first; inputLength is the composition length
 * that counts as a full match, and predictions supply the position score from Ranking.
 */
package unnamed;

import com.cyvevel.crabinput.Candidate;

import java.util.Comparator;
import java.util.List;

// 候选排序：完整命中 > 部分命中 > 其余；同层依次按消耗长度、在列表中的位置、频率降序。
public final class CandidateOrder implements Comparator<Candidate> {
    public final int inputLength;
    public final List<Candidate> predictions;

    public CandidateOrder(int inputLength, List<Candidate> predictions) {
        this.inputLength = inputLength;
        this.predictions = predictions;
    }

    @Override
    public int compare(Candidate left, Candidate right) {
        // The partial check comes before the consume check, so a partial candidate ranks 1 even
        // when it consumes the whole input; e.g. with inputLength 3, consume 3 gives 0, partial
        // gives 1 and consume 2 gives 2.
        int leftRank = left.partial ? 1 : left.consume == inputLength ? 0 : 2;
        int rightRank = right.partial ? 1 : right.consume == inputLength ? 0 : 2;
        int rank = Integer.compare(leftRank, rightRank);
        if (rank == 0) {
            rank = Integer.compare(right.consume, left.consume);
        }
        if (rank == 0) {
            rank = Integer.compare(Ranking.rankOf(right, predictions), Ranking.rankOf(left, predictions));
        }
        return rank == 0 ? Integer.compare(right.frequency, left.frequency) : rank;
    }
}
