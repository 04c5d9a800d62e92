/*
 * One candidate placed in a row, with the number of slots out of four it occupies.
 */
package unnamed;

import com.cyvevel.crabinput.Candidate;

public final class Segment {
    public final Candidate candidate;
    public final int width;

    public Segment(Candidate candidate, int width) {
        this.candidate = candidate;
        this.width = width;
    }
}
