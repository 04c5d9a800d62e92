package unnamed;

import com.cyvevel.crabinput.Candidate;

import java.util.List;

/**
 * The mutable state of one editing session, written by ImeSession and its lookup callbacks and
 * read by KeyboardView.
 */
public final class ImeState {
    /** "t9", "py", "14", "en", "num" or "sym". */
    public String mode;
    public String composition;
    public List<Candidate> candidates;
    public List<List<Line>> pages;
    /** The page of the full candidate grid that is shown. */
    public int selected;
    public int symbolPage;
    public boolean shifted;
    public boolean expanded;
    public boolean tools;
    public boolean associating;
    public boolean lookupPending;
    public boolean directInput;
    public String statusMessage;
    /** Text before the cursor, shown in the preview line. */
    public String contextText;
}
