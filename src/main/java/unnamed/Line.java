/*
 * A row of candidate cells; capacity is its height in units, and used counts the filled slots out
 * of four.
 */
package unnamed;

import java.util.ArrayList;

public final class Line {
    public final ArrayList<Segment> segments = new ArrayList<>();
    public final int capacity;
    public int used;

    public Line(int capacity) {
        this.capacity = capacity;
    }
}
