/*
 * Runs one of four deferred jobs picked by an integer code: dismiss a dialog, close a lexicon,
 * start a delayed lookup, or apply a batched keyboard relayout. The target's type depends on the
 * code, and a mismatched pair fails with a ClassCastException when run.
 */
package unnamed;

import android.app.Dialog;
import android.os.CancellationSignal;

import com.cyvevel.crabinput.Lexicon;

public final class ActionRunnable implements Runnable {
	public final Object target;
	public final int action;
	public ActionRunnable(Object target, int action) { this.action = action; this.target = target; }
    @Override public void run() {
		switch(action){
			case 0: ((Dialog) target).dismiss(); break;
			case 1: ((Lexicon) target).close(); break;
			case 2: {
				// 带上光标前文本，在后台线程发起词库查询
				ImeSession session = (ImeSession) target;
				// Results are checked against the id passed here. Direct-input fields send no
				// preceding text.
				ImeState state = session.state;
				CharSequence textBeforeCursor = state.directInput ? null : session.connection.getTextBeforeCursor(12, 0);
				String precedingText = textBeforeCursor == null ? "" : textBeforeCursor.toString();
				// The signal is stored on the session before submitting so that a later
				// cancelPendingLookup can reach the running query as well as its Future.
				CancellationSignal signal = session.lookupSignal = new CancellationSignal();
				session.lookupFuture = session.executor.submit(new LookupTask(session, state.composition, precedingText, signal, state.mode,
						session.requestId));
				break;
			}
			default: {
				// 合批后的重排：内容未变且未展开时只刷新，否则按尺寸重建布局
				KeyboardView view = (KeyboardView) target;
				// The flag is cleared first so that any updateView call made during this pass
				// posts a fresh relayout instead of being skipped.
				view.relayoutPosted = false;
				// With no width there is nothing to size a layout against, so only a layout pass
				// is requested.
				if (view.width > 0) {
					ImeState state = view.state;
					if (!state.expanded && !state.tools && view.buildLayoutKey().equals(view.layoutKey)) {
						view.refreshCandidates();
					} else {
						view.rebuildLayout(view.width, view.height);
						view.requestLayout();
					}
				} else {
					view.requestLayout();
				}
				view.invalidate();
			}
		}
	}
}
