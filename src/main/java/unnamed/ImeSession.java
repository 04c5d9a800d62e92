/*
 * Holds one keyboard session's state and turns commands from the keyboard view into edits on the
 * bound input connection. In phonetic modes key presses grow the composition, and every change
 * goes through requestLookup, which cancels the earlier query, waits 40 ms on the main handler,
 * then runs LookupTask on a single worker thread. ShowResults or ShowUnavailable come back through
 * the handler and apply only if requestId still matches. Changes end in updateView, which posts at
 * most one relayout per frame. After close sets active to false, the public entry points return
 * early.
 */
package unnamed;

import android.content.Context;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.Toast;

import com.cyvevel.crabinput.BindingInputConnection;
import com.cyvevel.crabinput.Candidate;
import com.cyvevel.crabinput.Lexicon;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public final class ImeSession implements AutoCloseable {
    public final ImeState state;
    public final Context context;
    public final BindingInputConnection connection;
    public final EditorInfo editorInfo;
    public final ActionRunnable hideAction;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Lexicon lexicon;
    public boolean active;
    public boolean closed;
    /**
     * A single worker thread makes lookups run one at a time, and the lexicon close queued in
     * close runs after any lookup already queued.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * The same instance is reused so that handler.removeCallbacks can drop a lookup that has been
     * posted but not yet started.
     */
    public final ActionRunnable delayedLookup = new ActionRunnable(this, 2);
    public final AutoRepeat repeatTask = new AutoRepeat(this);
    /**
     * Each cancelPendingLookup increments this value; a posted result is applied only if it
     * carries the current value, so results of superseded queries are dropped.
     */
    public int requestId;
    public boolean repeatingDelete;
    public CancellationSignal lookupSignal;
    public Future<?> lookupFuture;
    public final KeyboardView keyboardView;
    public ImeSession(Context context, BindingInputConnection connection, EditorInfo editorInfo, ActionRunnable hideAction) {
        this.state = new ImeState();
        state.mode = "t9";
        state.composition = "";
        state.contextText = "";
        state.statusMessage = "离线输入";
        state.candidates = new ArrayList<>();
        state.pages = new ArrayList<>();
        this.active = true;
        this.context = context;
        this.connection = connection;
        this.editorInfo = editorInfo;
        this.hideAction = hideAction;
        lexicon = new Lexicon(context);
        int inputClass = editorInfo.inputType & InputType.TYPE_MASK_CLASS;
        int inputVariation = editorInfo.inputType & InputType.TYPE_MASK_VARIATION;
        // Password fields, text or numeric, are direct input: the text before the cursor is never
        // read and association is never offered.
        state.directInput = inputClass == InputType.TYPE_CLASS_TEXT && (inputVariation == InputType.TYPE_TEXT_VARIATION_PASSWORD
                || inputVariation == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                || inputVariation == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD)
                || inputClass == InputType.TYPE_CLASS_NUMBER && inputVariation == InputType.TYPE_NUMBER_VARIATION_PASSWORD;
        // Phone and number fields start in num mode; direct-input, email and URI fields start in
        // en; all other fields start in t9.
        state.mode = inputClass == InputType.TYPE_CLASS_PHONE || inputClass == InputType.TYPE_CLASS_NUMBER
            ? "num" : state.directInput
            || inputVariation == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            || inputVariation == InputType.TYPE_TEXT_VARIATION_URI ? "en" : "t9";
        this.keyboardView = new KeyboardView(context, state, this);
        updateView();
	    }
	
	    public void handleCommand(String command) {
	        if (!active){
	            return;
	        }
	        // The key follows the prefix; phonetic modes append it to the composition, up to 32
	        // chars, while other modes commit it at once.
	        if (command.startsWith("key:")) {
	            String key = command.substring(4);
	            if (isPhoneticMode()) {
	                if (state.composition.length() < 32) {
	                    state.composition += key;
	                    requestLookup();
	                } else {
	                    showMessage("每段最多32位");
	                }
	            } else {
	                commitText(key);
	            }
	            return;
	        }
	        if (command.startsWith("mode:")) {
	            String newMode = command.substring(5);
	            // Switching to another mode is refused while a composition is unfinished; choosing
	            // the current mode again is allowed.
	            if (!state.composition.isEmpty() && !newMode.equals(state.mode)) {
	                showMessage("请先选择候选词");
	                return;
	            }
	            if (newMode.equals("en") && state.mode.equals("en")) {
	                state.shifted = !state.shifted;
	            }
	            if (newMode.equals("sym")) {
	                // Repeated symbol presses cycle pages 0, 1, 2, 0; entering symbols from
	                // another mode resets to page 0.
	                state.symbolPage = state.mode.equals("sym") ? (state.symbolPage + 1) % 3 : 0;
	            }
	            state.mode = newMode;
	            state.expanded = false;
	            state.tools = false;
	            requestLookup();
	            return;
	        }
	        switch (command) {
	            case "raw" -> {
	                if (state.mode.equals("py") && !state.composition.isEmpty()) {
	                    String raw = state.composition;
	                    // The composition is cleared before commitText so that the lookup it
	                    // triggers sees an empty composition and switches to association.
	                    state.composition = "";
	                    commitText(raw);
	                }
	            }
	            case "clear-composition" -> {
	                state.composition = "";
	                requestLookup();
	            }
	            case "tools" -> {
	                state.expanded = false;
	                state.tools = true;
	                updateView();
	            }
	            case "hide" -> {
	                hideAction.run();
	            }
	            case "left","right" -> {
	                // Arrow keys move the cursor only when nothing is being composed, and the
	                // lookup reruns because the text before the cursor changed.
	                if (state.composition.isEmpty()) {
	                    int keyCode = command.equals("left") ? KeyEvent.KEYCODE_DPAD_LEFT
	                        : KeyEvent.KEYCODE_DPAD_RIGHT;
	                    connection.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
	                    connection.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
	                    requestLookup();
	                } else {
	                    updateView();
	                }
	            }
	            case "expand" -> {
	                if (!state.candidates.isEmpty()) {
	                    state.expanded = true;
	                    state.tools = false;
	                    state.selected = 0;
	                }
	                updateView();
	            }
	            case "next" -> {
	                // Clamped to the last page index; with no pages the outer max keeps it at 0.
	                state.selected = Math.min(Math.max(0, state.pages.size() - 1), state.selected + 1);
	                updateView();
	            }
	            case "previous" -> {
	                state.selected = Math.max(0, state.selected - 1);
	                updateView();
	            }
	            case "back" -> {
	                state.expanded = false;
	                state.tools = false;
	                updateView();
	            }
	            case "delete" -> deleteBackward();
	            case "space" -> {
	                if (!state.composition.isEmpty()) {
	                    // Space commits the top candidate only once results for the current
	                    // composition are shown; while a lookup is pending it does nothing.
	                    if (!state.lookupPending && !state.candidates.isEmpty()) {
	                        commitCandidate(state.candidates.get(0));
	                    }
	                } else {
	                    commitText(" ");
	                }
	            }
	            case "newline" -> {
	                if (!state.directInput && (editorInfo.inputType & InputType.TYPE_TEXT_FLAG_MULTI_LINE) != 0) {
	                    commitText("\n");
	                }
	                updateView();
	            }
	            case "done" -> {
	                if (!state.composition.isEmpty()) {
	                    showMessage("请先选择候选词");
	                    state.expanded = false;
	                    updateView();
	                    return;
	                }
	                // The field's declared editor action is forwarded unless it is NONE or
	                // UNSPECIFIED, and the keyboard hides either way.
	                int action = editorInfo.imeOptions & EditorInfo.IME_MASK_ACTION;
	                if (action != EditorInfo.IME_ACTION_NONE && action != EditorInfo.IME_ACTION_UNSPECIFIED) {
	                    connection.performEditorAction(action);
	                }
	                hideAction.run();
	            }
	            default -> updateView();
	        }
	    }
	
	    public boolean isPhoneticMode() { return state.mode.equals("py") || state.mode.equals("t9") || state.mode.equals("14"); }
	
	    public void commitCandidate(Candidate candidate) {
	        if (!active){
	            return;
	        }
	        // Rejects commits while a lookup is pending, candidates no longer in the current list,
	        // and, when nothing is composed, anything but an association candidate that consumes
	        // nothing.
	        if (state.lookupPending
	            || (state.composition.isEmpty() && (!state.associating || candidate.consume != 0))
	            || !state.candidates.contains(candidate)) {
	            return;
	        }
	        // consume counts the composition chars the candidate covers; e.g. length 5 with
	        // consume 3 leaves the last 2 chars for the next lookup, and Math.min guards a consume
	        // longer than the composition.
	        String remaining = state.composition.substring(Math.min(candidate.consume, state.composition.length()));
	        // 提交前撤销待发查询，使旧查询的结果作废。
	        cancelPendingLookup();
	        // The commit and state changes sit in one batch edit, and finally makes sure
	        // endBatchEdit runs even if the commit throws.
	        connection.beginBatchEdit();
	        try {
	            connection.commitText(candidate.word, 1);
	            state.composition = remaining;
	            state.expanded = false;
	        } finally {
	            connection.endBatchEdit();
	        }
	        requestLookup();
	    }
	
	    public void commitText(String text) {
	        if (!active) {
	            return;
	        }
	        connection.commitText(text, 1);
	        if (isPhoneticMode()) {
	            requestLookup();
	            return;
	        }
	        updateView();
	    }
	
	    public void deleteBackward() {
	        if (!active){
	            return;
	        }
	        if (!state.composition.isEmpty()) {
	            state.composition = state.composition.substring(0, state.composition.length() - 1);
	            requestLookup();
	            return;
	        }
	        // A selection is replaced with empty text so it is deleted whole; otherwise one code
	        // point before the cursor is removed, so a surrogate pair goes at once.
	        CharSequence selection = connection.getSelectedText(0);
	        if (selection != null && selection.length() > 0) {
	            connection.commitText("", 1);
	        } else {
	            connection.deleteSurroundingTextInCodePoints(1, 0);
	        }
	        requestLookup();
	    }
	
	    public void setDeleteRepeat(boolean pressed) {
	        boolean wasRepeating = repeatingDelete;
	        // Any pending repeat is removed first, so a press followed by a release never leaves
	        // two repeat chains running.
	        handler.removeCallbacks(repeatTask);
	        repeatingDelete = pressed && active;
	        // A press deletes once at once and starts repeating after 450 ms; a release after
	        // repeating calls updateView, because relayouts were skipped during the repeat.
	        if (repeatingDelete) {
	            deleteBackward();
	            handler.postDelayed(repeatTask, 450L);
	        } else if (wasRepeating) {
	            updateView();
	        }
	    }
	
	    public void requestLookup() {
	        cancelPendingLookup();
	        state.selected = 0;
	        // An empty composition means association, which predicts from the text before the
	        // cursor.
	        boolean associate = state.composition.isEmpty();
	        if (!active || !isPhoneticMode()) {
	            clearCandidates();
	            state.associating = false;
	            updateView();
	            return;
	        }
	        if (associate) {
	            CharSequence textBeforeCursor = state.directInput ? null : connection.getTextBeforeCursor(12, 0);
	            String contextText = textBeforeCursor == null ? "" : textBeforeCursor.toString();
	            // Association runs only when the preceding text ends with an ideograph in
	            // U+3400..U+9FFF; (?s) lets the dot match newlines so earlier line breaks do not
	            // block the match.
	            if (state.directInput || !contextText.matches("(?s).*[\\u3400-\\u9fff]$")) {
	                clearCandidates();
	                state.associating = false;
	                updateView();
	                return;
	            }
	        }
	        // Switching between association and normal lookup drops the old candidates; within one
	        // kind they stay shown until replaced.
	        if (associate != state.associating) {
	            clearCandidates();
	        }
	        state.associating = associate;
	        state.lookupPending = true;
	        // Each new key cancels this posted lookup, so in a burst of fast typing only the last
	        // key reaches the lexicon.
	        handler.postDelayed(delayedLookup, 40L);
	        updateView();
	    }
	
	    public void updateView() {
	        String contextText = "";
	        if (active && !state.directInput) {
	            CharSequence textBeforeCursor = connection.getTextBeforeCursor(24, 0);
	            if (textBeforeCursor != null) {
	                contextText = textBeforeCursor.toString();
	            }
	        }
	        state.contextText = contextText;
	        // Relayout is skipped during a delete repeat. Calls made while relayoutPosted is true post
	        // nothing, so one relayout covers the frame.
	        if (!repeatingDelete) {
			KeyboardView view = keyboardView;
		        if (!view.relayoutPosted) {
		            view.relayoutPosted = true;
		            view.postOnAnimation(view.relayoutTask); // 合批同帧多次重排
		        }
		    }
		}
		
		public void clearCandidates() {
        state.candidates = new ArrayList<>();
        state.pages = new ArrayList<>();
    }
    
    public void cancelPendingLookup() {
        // Incrementing invalidates results already posted to the handler, which cancelling the
        // worker cannot recall.
        requestId++;
        handler.removeCallbacks(delayedLookup);
        if (lookupSignal != null) {
            lookupSignal.cancel(); // 取消进行中的词库查询
            lookupSignal = null;
        }
        if (lookupFuture != null) {
            // cancel(true) interrupts a running worker task or drops a queued one; the signal
            // above reaches lexicon code that checks it.
            lookupFuture.cancel(true);
            lookupFuture = null;
        }
        state.lookupPending = false;
    }
    
    public void showMessage(String message) {
        state.statusMessage = message;
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        updateView();
    }
    
    @Override
    public void close() {
        // Makes close idempotent; a second call would submit to an executor that is already shut
        // down, which rejects new tasks.
        if (closed) {
            return;
        }
        closed = true;
        active = false;
        cancelPendingLookup();
        // active is already false here, so this only clears the repeat flag, and it calls
        // updateView only if a repeat was running.
        setDeleteRepeat(false);
        // Drops every remaining post on this handler, including results posted by the worker.
        handler.removeCallbacksAndMessages(null);
        state.composition = "";
        state.contextText = "";
        state.candidates = new ArrayList<>();
        state.pages = new ArrayList<>();
        // The lexicon is closed on the worker, after any lookup still queued or running; shutdown
        // lets that task finish and refuses new ones.
        executor.execute(new ActionRunnable(lexicon, 1));
        executor.shutdown();
		}
}
