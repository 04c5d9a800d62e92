/*
 * Pairs a text view with a rectangle; both references are fixed after construction.
 */
package unnamed;

import android.graphics.Rect;
import android.widget.TextView;

public final class TextBounds {
    public final TextView view;
    public final Rect bounds;

    public TextBounds(TextView view, Rect bound) {
        this.view = view;
        this.bounds = bound;
    }
}
