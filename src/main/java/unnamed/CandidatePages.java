/*
 * Splits an ordered candidate list into pages on a grid four slots wide, and lays a page out into
 * Lines of Segments only when that page is requested. The constructor and get apply the same slot
 * and height rules, so a start index found at build time gives the same run of candidates when
 * laid out later. Single characters take one slot, two to four code points take two, and longer
 * words fill a whole row that gains one height unit per twelve code points.
 */
package unnamed;

import com.cyvevel.crabinput.Candidate;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.RandomAccess;

// 将候选分页：每行4格，每页最多4个行高单位；构造时只记录每页起始下标，取页时再排版。
public final class CandidatePages extends AbstractList<List<Line>> implements RandomAccess {
    public final List<Candidate> candidates;
    public final ArrayList<Integer> pageStarts = new ArrayList<>();

    public CandidatePages(List<Candidate> candidates) {
        this.candidates = candidates;

        int cursor = 0;
        int lineWidth = 0;
        int pageUsed = 0; // 当前页已用字宽（= 已完成行的容量之和）
        for (int i = 0; i < candidates.size(); i++) {
            Candidate candidate = candidates.get(i);
            // Length is counted in code points, so a supplementary-plane character counts as one
            // character.
            int textLength = candidate.word.codePointCount(0, candidate.word.length());
            int slotWidth = textLength == 1 ? 1 : (textLength <= 4 ? 2 : 4);
            // Only full-row words can be taller than one unit: 13 code points give (13+11)/12 = 2,
            // and 25 give 3.
            int capacity = slotWidth == 4 ? Math.max(1, (textLength + 11) / 12) : 1;

            // An open row is closed when the next cell would overflow it or has a different
            // height, so each row holds cells of one height; e.g. cursor 3 plus a width-2 cell
            // starts a new row.
            if (cursor > 0 && (cursor + slotWidth > 4 || lineWidth != capacity)) {
                pageUsed += lineWidth;
                cursor = 0;
            }
            // A new page begins for the first candidate, or when this cell's row height would push
            // the page past four units.
            if (pageStarts.isEmpty() || pageUsed + capacity > 4) {
                pageStarts.add(i);
                cursor = 0;
                pageUsed = 0;
            }
            if (cursor == 0) {
                lineWidth = capacity;
            }
            cursor += slotWidth;
            if (cursor == 4) {
                pageUsed += lineWidth;
                cursor = 0;
            }
        }
    }

    @Override
    public int size() {
        return pageStarts.size();
    }

    @Override
    public List<Line> get(int index) {
        if (index < 0 || index >= pageStarts.size()) {
            throw new IndexOutOfBoundsException();
        }
        int start = pageStarts.get(index);
        // The last page runs to the end of the list.
        int pageEnd = index + 1 < pageStarts.size() ? pageStarts.get(index + 1) : candidates.size();
        List<Candidate> pageCandidates = candidates.subList(start, pageEnd);

        List<List<Line>> pages = new ArrayList<>();
        List<Line> page = new ArrayList<>();
        int pageUsed = 0;
        Line line = null;
        for (Candidate candidate : pageCandidates) {
            int textLength = candidate.word.codePointCount(0, candidate.word.length());
            int slotWidth = textLength == 1 ? 1 : (textLength <= 4 ? 2 : 4);
            int capacity = slotWidth == 4 ? Math.max(1, (textLength + 11) / 12) : 1;
            if (line != null && (line.used + slotWidth > 4 || line.capacity != capacity)) {
                page.add(line);
                pageUsed += line.capacity;
                line = null;
            }
            if (pageUsed + capacity > 4) {
                if (!page.isEmpty()) {
                    pages.add(page);
                }
                page = new ArrayList<>();
                pageUsed = 0;
            }
            if (line == null) {
                line = new Line(capacity);
            }
            line.segments.add(new Segment(candidate, slotWidth));
            line.used += slotWidth;
            if (line.used == 4) {
                page.add(line);
                pageUsed += line.capacity;
                line = null;
            }
        }
        if (line != null) {
            page.add(line);
        }
        if (!page.isEmpty()) {
            pages.add(page);
        }
        // The layout is rebuilt from this page's slice alone using the constructor's rules, and
        // the first assembled page is returned.
        return pages.get(0);
    }
}
