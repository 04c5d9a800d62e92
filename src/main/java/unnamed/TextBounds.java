package unnamed;

import android.graphics.Rect;
import android.widget.TextView;

/**
 * Pairs a TextView with a Rect, keeping both references as passed.
 */
public final class TextBounds {
    public final TextView localView;
    public final Rect bounds;

    public TextBounds(TextView view, Rect bound) {
        this.localView = view;
        this.bounds = bound;
    }
}
