/*
 * A custom ViewGroup that draws an on-screen input keyboard in a 410-unit logical square and
 * scales every position to the real pixel size. rebuildLayout creates or reuses child views by
 * string key and records a pixel rectangle for each one. onMeasure measures each child to exactly
 * that rectangle, and onLayout places it there. onMeasure rebuilds the layout only when the size
 * or the layout key changes, and otherwise just refreshes texts in place. Button taps are
 * forwarded as action strings or candidates through runnables built with this view. On round
 * screens, rows are pulled inward to fit the circle.
 */
package unnamed;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.cyvevel.crabinput.Candidate;
import com.cyvevel.crabinput.Lexicon;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Children are kept in viewsByKey across layout passes, so rebuilding reuses existing views
 * instead of creating new ones each time.
 */
public final class KeyboardView extends ViewGroup {
  public static final int textColor = Color.rgb(32, 35, 43);
  public static final int accentColor = Color.rgb(40, 103, 217);
  public static final int backgroundColor = Color.rgb(236, 238, 242);
  public static final int hintColor = Color.rgb(132, 139, 151);
  // Layout is computed in a 410 x 410 logical space and scaled to the view size.
  private static final int LOGICAL_WIDTH = 410;
  /**
   * Shared input state; every label, mode choice and candidate list shown here is read from it.
   */
  public final ImeState state;
  public final ImeSession listener;
  public final boolean isRoundScreen;
  /**
   * Pixel rectangles from the last layout pass, in placement order; onMeasure and onLayout apply
   * them.
   */
  public final ArrayList<TextBounds> placements = new ArrayList<>();
  public final LinkedHashMap<String, View> viewsByKey = new LinkedHashMap<>();
  /**
   * Keys requested during the current pass; any view whose key is missing at the end of the pass
   * is removed.
   */
  public final HashSet<String> usedKeys = new HashSet<>();
  public int width;
  public int height;
  /**
   * Pixels per logical unit. For example, a width of 820 gives scaleX 2, so logical x 10 lands at
   * pixel 20.
   */
  public float scaleX = 1f;
  public float scaleY = 1f;
  public boolean relayoutPosted;
  /**
   * Snapshot of buildLayoutKey from the last rebuild, which onMeasure compares against to decide
   * whether a full relayout is needed.
   */
  public String layoutKey = "";
  /**
   * Candidate list seen by the last rebuild or refresh; it is compared by reference, not by
   * contents.
   */
  public List<Candidate> lastCandidates;
  public final ActionRunnable relayoutTask = new ActionRunnable(this, 3);
  public KeyboardView(Context context, ImeState state, ImeSession listener) {
    super(context);
    this.state = state;
    this.listener = listener;
    isRoundScreen = getResources().getConfiguration().isScreenRound();
    setBackgroundColor(backgroundColor);
    setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
    setContentDescription("蟹蟹输入键盘");
  }

  /**
   * Recomputes every child's bounds for the given pixel size, top to bottom. The header comes
   * first, then the preview line, then one of three bodies: the expanded candidate grid, the edit
   * tools, or the normal keyboard.
   */
  public final void rebuildLayout(int width, int height) {
    this.width = width;
    this.height = height;
    layoutKey = buildLayoutKey();
    // Stored before layout so onMeasure and refreshCandidates can detect a later swap of the
    // candidate list.
    lastCandidates = state.candidates;
    scaleX = width / (float) LOGICAL_WIDTH;
    scaleY = height / (float) LOGICAL_WIDTH;
    // Both collections are emptied first, so only views requested in this pass survive the cleanup
    // in the finally block.
    placements.clear();
    usedKeys.clear();
    // Round screens start lower so the header clears the curved top edge.
    float edge = isRoundScreen ? 20f : 7f;
    float y = edge;
    // The cleanup runs in finally, so stale views are removed even if layout stops partway
    // through.
    try {
      float headerInset = computeRoundInset(y, 23f);
      addActionButton(
          "⌄",
          "hide",
          headerInset,
          y,
          32f,
          23f,
          23f,
          false
      );
      TextView title = getOrCreateTextView(
          "title",
          state.expanded ? "完整候选" : state.tools ? "编辑工具" : "蟹蟹输入",
          14f,
          hintColor
      );
      placeView(
          title,
          headerInset + 34f,
          y,
          LOGICAL_WIDTH - headerInset * 2 - 68f,
          23f
      );
      addActionButton(
          "编辑",
          "tools",
          LOGICAL_WIDTH - headerInset - 32f,
          y,
          32f,
          23f,
          10f,
          false
      );
      y += 29f;
      TextView preview = getOrCreateTextView(
          "preview",
          state.directInput
              ? "私密输入"
              : state.contextText.isEmpty() ? "开始输入…" : state.contextText,
          21f,
          textColor
      );
      preview.setMaxLines(1);
      preview.setEllipsize(TextUtils.TruncateAt.START);
      preview.setLetterSpacing(0f);
      preview.setOnClickListener(new ClickAction(this, 1));
      preview.setContentDescription("编辑光标");
      float previewInset = computeRoundInset(y, 30f);
      placeView(preview, previewInset, y, LOGICAL_WIDTH - previewInset * 2, 30f);
      if (state.expanded) {
        layoutGridPage(y + 38f);
      } else if (state.tools) {
        layoutNavigationRow(y + 40f);
      } else {
        y += 32f;
        TextView composition = getOrCreateTextView(
            "composition",
            getCompositionText(),
            15f,
            accentColor
        );
        composition.setMaxLines(1);
        float compositionInset = computeRoundInset(y, 23f);
        placeView(
            composition,
            compositionInset,
            y,
            LOGICAL_WIDTH - compositionInset * 2,
            23f
        );
        // The y offset depends on whether the mode shows a candidate row at all.
        y += hasCandidates() ? 26f : 25f;
        if (hasCandidates()) {
          float candidateEdge = computeRoundInset(y, 32f);
          float candidateWidth = LOGICAL_WIDTH - candidateEdge * 2;
          // At most three candidates fit inline; 37 units are kept for the expand button. With a
          // non-round inset of 8, each of three buttons gets (394 - 37) / 3 = 119 units.
          int visibleCandidateCount = Math.min(3, state.candidates.size());
          float candidateButtonWidth = (candidateWidth - 37f)
              / Math.max(1, visibleCandidateCount);
          for (int i = 0; i < visibleCandidateCount; i++) {
            Candidate candidate = state.candidates.get(i);
            Button word = getOrCreateButton(
                "candidate:" + i,
                candidate.word,
                candidate.word,
                22f,
                false,
                new DispatchRunnable(this, candidate, 0)
            );
            // Candidate buttons are disabled while a lookup is pending.
            word.setEnabled(!state.lookupPending);
            word.setMaxLines(1);
            // Autosize bounds are in pixels, scaled like the text size set when the button is
            // obtained.
            word.setAutoSizeTextTypeUniformWithConfiguration(
                Math.round(Math.min(scaleX, scaleY) * 10f),
                Math.round(Math.min(scaleX, scaleY) * 22f), 1, TypedValue.COMPLEX_UNIT_PX);
            placeView(
                word,
                candidateEdge + i * candidateButtonWidth + 2f,
                y,
                candidateButtonWidth - 4f,
                32f
            );
          }
          // When there are no candidates, a status text takes the row instead of the expand
          // button.
          if (visibleCandidateCount > 0) {
            addActionButton(
                "⌄",
                "expand",
                LOGICAL_WIDTH - candidateEdge - 35f,
                y,
                33f,
                32f,
                24f,
                false
            );
          } else {
            placeView(
                getOrCreateTextView(
                    "candidate-status",
                    state.lookupPending ? "正在查词…" : state.statusMessage,
                    12f,
                    hintColor
                ),
                candidateEdge,
                y,
                candidateWidth,
                32f
            );
          }
        }
        // Only candidate modes reserve the candidate row's height.
        y += hasCandidates() ? 38f : 0f;
        String[][] rows;
        String[][] codes;
        // Default covers "py", "en" and any other mode with the QWERTY rows.
        switch (state.mode) {
          default:
            rows = new String[][]{
                splitChars("qwertyuiop"),
                splitChars("asdfghjkl"),
                splitChars("zxcvbnm")
            };
            // Uppercasing happens before toKeyIds, so shifted English keys get ids such as key:Q.
            if (state.shifted && state.mode.equals("en")) {
              for (String[] row : rows) {
                for (int j = 0; j < row.length; j++) {
                  row[j] = row[j].toUpperCase(Locale.ROOT);
                }
              }
            }
            codes = toKeyIds(rows);
            break;
          case "t9":
            rows = new String[][]{
                {"标点", "ABC", "DEF"},
                {"GHI", "JKL", "MNO"},
                {"PQRS", "TUV", "WXYZ"}
            };
            codes = new String[][]{
                {"mode:sym", "key:2", "key:3"},
                {"key:4", "key:5", "key:6"},
                {"key:7", "key:8", "key:9"}
            };
            break;
          case "14":
            rows = new String[][]{
                {"QW", "ER", "TY", "UI", "OP"},
                {"AS", "DF", "GH", "JK", "L"},
                {"ZX", "CV", "BN", "M"}
            };
            codes = new String[][]{
                {"key:0", "key:1", "key:2", "key:3", "key:4"},
                {"key:5", "key:6", "key:7", "key:8", "key:9"},
                {"key:a", "key:b", "key:c", "key:d"}
            };
            break;
          case "num":
            rows = new String[][]{
                {"1", "2", "3"},
                {"4", "5", "6"},
                {"7", "8", "9"},
                {".", "0", "-"}
            };
            codes = toKeyIds(rows);
            break;
          case "sym":
            // Three rows per symbol page.
            String[] symbolRows = new String[]{"，。？！：；", "（）【】《》", "、…·“”「", "!\"#$%&", "'()*+,", "-./:;<", "=>?@[\\", "]^_`{|", "}~€£¥°"};
            // symbolPage selects a block of three consecutive strings, so page 1 uses the strings
            // at indices 3 to 5.
            rows = new String[][]{
                splitChars(symbolRows[state.symbolPage * 3]),
                splitChars(symbolRows[state.symbolPage * 3 + 1]),
                splitChars(symbolRows[state.symbolPage * 3 + 2])
            };
            codes = toKeyIds(rows);
            break;
        }
        // The number pad has four rows, so it gets shorter keys. Modes without candidates get
        // taller keys, and pinyin QWERTY gets its own height.
        float keyHeight = rows.length == 4 ? 36f : 49f;
        float keyRowGap = 4f;
        // Modes without candidates use the freed candidate-row space for taller keys. t9 and 14
        // keep 49, while pinyin QWERTY gets 61, or 56 on round screens.
        if (!hasCandidates()) {
          if (rows.length == 4) {
            keyHeight = 43f;
          } else if (!isRoundScreen) {
            keyHeight = 77f;
          } else {
            keyHeight = 68f;
          }
        } else if (state.mode.equals("py")) {
          keyHeight = isRoundScreen ? 56f : 61f;
        }
        boolean equalWidthQwerty = state.mode.equals("py") || state.mode.equals("en");
        // For QWERTY, every row uses the narrowest per-key width any row allows. With an inset of
        // 8, that is 394 / 10 = 39.4 from the top row, which is less than the 43.8 and 56.3
        // allowed by the shorter rows.
        float commonKeyWidth = Float.MAX_VALUE;
        if (equalWidthQwerty) {
          for (int i = 0; i < rows.length; i++) {
            float rowInset = computeRoundInset(
                y + i * (keyHeight + keyRowGap),
                keyHeight
            );
            commonKeyWidth = Math.min(
                commonKeyWidth,
                (LOGICAL_WIDTH - rowInset * 2) / rows[i].length
            );
          }
        }
        for (int i = 0; i < rows.length; i++) {
          float rowY = y + i * (keyHeight + keyRowGap);
          if (equalWidthQwerty) {
            // Rows are centred at the common width. A 9-key row starts at (410 - 9 * 39.4) / 2 =
            // 27.7.
            float rowEdge = (LOGICAL_WIDTH - rows[i].length * commonKeyWidth)
                / 2f;
            for (int j = 0; j < rows[i].length; j++) {
              addActionButton(
                  rows[i][j],
                  codes[i][j],
                  rowEdge + j * commonKeyWidth + 1f,
                  rowY,
                  commonKeyWidth - 2f,
                  keyHeight,
                  21f,
                  false
              );
            }
          } else {
            // Other layouts stretch their keys to fill the row. Rows of seven or more keys get a
            // smaller font.
            addButtonRow(
                rows[i],
                codes[i],
                rowY,
                keyHeight,
                rows[i].length >= 7 ? 21f : 24f
            );
          }
        }
        // Advances past all key rows, each followed by the 4-unit gap.
        y += rows.length * (keyHeight + keyRowGap);
        y += 3f;
        // Mode switch row. Its fourth label shows the case toggle in English mode and abc in the
        // other modes.
        addButtonRow(
            new String[]{"九宫", "26键", "14键", state.mode.equals("en") ? state.shifted ? "小写" : "大写" : "abc", "123", "符号"},
            new String[]{"mode:t9", "mode:py", "mode:14", "mode:en", "mode:num", "mode:sym"},
            y,
            27f,
            13f
        );
        addBottomRow(y  + 34f, false);
      }
    } finally {
      // Drop views that were not used by this layout pass.
      for (Iterator<Map.Entry<String, View>> iterator = viewsByKey.entrySet().iterator(); iterator.hasNext();) {
        Map.Entry<String, View> staleEntry = iterator.next();
        // Removal goes through the iterator so the map can be modified safely during iteration.
        if (!usedKeys.contains(staleEntry.getKey())) {
          removeView(staleEntry.getValue());
          iterator.remove();
        }
      }
    }
  }

  /**
   * Shows one page of the paged candidate grid: a count and page line, then each Line of the
   * selected page with its segments placed across four columns, then paging buttons and the bottom
   * row.
   */
  public final void layoutGridPage(float y) {
    int pageCount = state.pages.size();
    TextView info = getOrCreateTextView(
        "page-info", state.candidates.size() + " 项" + "  ·  " + (state.selected + 1) + " / " + Math.max(1, pageCount),
        12f,
        hintColor
    );
    float infoEdge = computeRoundInset(y, 18f);
    placeView(info, infoEdge, y, LOGICAL_WIDTH - infoEdge * 2, 18f);
    y += 25f;
    if (pageCount > 0) {
      float lineY = y;
      int row = 0;
      for (Line line : state.pages.get(state.selected)) {
        // A line with capacity 1 is 39 units tall, and one with capacity 2 is 82 units tall. The
        // next line starts 43 units per capacity further down, which leaves a 4-unit gap.
        float rowHeight = line.capacity * 43 - 4;
        float edge = computeRoundInset(lineY, rowHeight);
        // Each segment's width counts quarter columns, so a segment of width 2 spans half the row.
        float segmentWidth = (LOGICAL_WIDTH - edge * 2) / 4f;
        int column = 0;
        for (Segment segment : line.segments) {
          Candidate candidate = segment.candidate;
          int width = segment.width;
          Button word = getOrCreateButton(
              "grid:" + row + ":" + column,
              candidate.word,
              candidate.word,
              width == 1 ? 25f : width == 2 ? 23f : 20f,
              false,
              new DispatchRunnable(this, candidate, 1)
          );
          word.setEnabled(!state.lookupPending);
          // Taller lines allow more wrapped text lines, and ellipsizing is cleared so that
          // wrapping is used instead.
          word.setMaxLines(line.capacity * 2);
          word.setEllipsize(null);
          placeView(
              word,
              edge + column * segmentWidth + 2f,
              lineY,
              width * segmentWidth - 4f,
              rowHeight
          );
          column += width;
        }
        lineY += line.capacity * 43;
        row++;
      }
    }
    // Paging buttons sit at a fixed 172 units below the grid start, whatever number of lines the
    // page holds.
    y += 172f;
    y += 3f;
    addButtonRow(new String[]{"‹", "›"}, new String[]{"previous", "next"}, y, 29f, 27f);
    addBottomRow(y + 36f, true);
  }

  /**
   * Edit tools body: three two-button rows 46 units apart, a privacy note that depends on
   * directInput, and a bottom row whose first key returns to the keyboard.
   */
  public final void layoutNavigationRow(float y) {
    addButtonRow(
        new String[]{"← 光标", "光标 →"},
        new String[]{"left", "right"},
        y + 7f,
        37f,
        18f
    );
    addButtonRow(
        new String[]{"换行", "拼音上屏"},
        new String[]{"newline", "raw"},
        y + 53f,
        37f,
        18f
    );
    addButtonRow(
        new String[]{"清除拼音", "空格"},
        new String[]{"clear-composition", "space"},
        y + 99f,
        37f,
        18f
    );
    placeView(
        getOrCreateTextView(
            "privacy",
            state.directInput
                ? "私密输入 · 不学习、不保存"
                : "完全离线 · 不采集输入内容",
            12f,
            hintColor
        ),
        45f,
        y + 150f,
        320f,
        26f
    );
    addBottomRow(y + 190f, true);
  }

  /**
   * Three equal keys: space, or back when replace is true, then delete, then an accent-coloured
   * done key.
   */
  public final void addBottomRow(float y, boolean replace) {
    float edge = computeRoundInset(y, 34f);
    float width = (LOGICAL_WIDTH - edge * 2) / 3f;
    addActionButton(
        replace ? "键盘" : "空格",
        replace ? "back" : "space",
        edge + 2f,
        y,
        width - 4f,
        34f,
        17f,
        false
    );
    addActionButton(
        "⌫",
        "delete",
        edge + width + 2f,
        y,
        width - 4f,
        34f,
        25f,
        false
    );
    addActionButton(
        "✓",
        "done",
        edge + width * 2 + 2f,
        y,
        width - 4f,
        34f,
        23f,
        true
    );
  }

  /**
   * Splits the width left after the round-screen inset evenly among the labels, leaving a 2-unit
   * margin on each side of every key.
   */
  public final void addButtonRow(
      String[] labels,
      String[] actions,
      float y,
      float height,
      float textSize
  ) {
    float edge = computeRoundInset(y, height);
    float width = (LOGICAL_WIDTH - edge * 2) / labels.length;
    for (int i = 0; i < labels.length; i++) {
      addActionButton(
          labels[i],
          actions[i],
          edge + i * width + 2f,
          y,
          width - 4f,
          height,
          textSize,
          false
      );
    }
  }

  public final void addActionButton(
      String label,
      String action,
      float x,
      float y,
      float width,
      float height,
      float textSize,
      boolean isAccent
  ) {
    // Known actions get a spoken description; any other action is described by its visible label.
    String description = action.equals("delete")
        ? "删除"
        : action.equals("done")
        ? "完成"
        : action.equals("hide")
        ? "收起键盘"
        : action.equals("expand")
        ? "更多候选"
        : action.equals("back")
        ? "返回键盘"
        : action.equals("previous") ? "上一页" : action.equals("next") ? "下一页" : label;
    // The view is keyed by action and label, so keys that share an action, such as 标点 and 符号,
    // each get their own button.
    Button button = getOrCreateButton(
        "action:" + action + ":" + label,
        label,
        description,
        textSize,
        isAccent,
        new DispatchRunnable(this, action, 2)
    );
    // The delete key also gets a touch listener. The auto-repeat it drives is stopped in
    // dispatchTouchEvent and onDetachedFromWindow.
    if (action.equals("delete")) {
      button.setOnTouchListener(new PressTouchListener(this));
    }
    placeView(button, x, y, width, height);
  }

  /**
   * Only the pinyin modes, QWERTY, t9 and 14-key, show composition candidates.
   */
  public final boolean hasCandidates() {
    return state.mode.equals("py")
        || state.mode.equals("t9")
        || state.mode.equals("14");
  }

  /**
   * Includes every state field that changes which views exist or where they go. The candidate
   * count is capped at 3, so going from 5 to 6 candidates does not force a rebuild, but going from
   * 2 to 3 does.
   */
  public final String buildLayoutKey() {
    return state.mode + ":" + state.shifted + ":" + state.symbolPage + ":" + state.tools + ":"
        + state.expanded + ":" + state.selected + ":" + Math.min(3, state.candidates.size());
  }

  /**
   * Attaches the view on first use and records its logical rectangle converted to rounded pixels.
   * Nothing moves until onLayout runs.
   */
  public final void placeView(
      TextView view,
      float x,
      float y,
      float width,
      float height
  ) {
    if (view.getParent() == null) {
      addView(view);
    }
    Rect bounds = new Rect(
        Math.round(x * scaleX),
        Math.round(y * scaleY),
        Math.round((x + width) * scaleX),
        Math.round((y + height) * scaleY)
    );
    placements.add(new TextBounds(view, bounds));
  }

  /**
   * Marks the key as used and returns its cached view or a new one. Style is reapplied on each
   * call so that size changes take effect.
   */
  public final TextView getOrCreateTextView(
      String key,
      String text,
      float textSize,
      int color
  ) {
    usedKeys.add(key);
    TextView view = (TextView) viewsByKey.get(key);
    if (view == null) {
      view = new TextView(getContext());
      viewsByKey.put(key, view);
    }
    // Text is set only when it differs, so unchanged labels skip a text update.
    if (!view.getText().toString().equals(text)) {
      view.setText(text);
    }
    view.setTextColor(color);
    view.setGravity(Gravity.CENTER);
    // The smaller of the two scales is used so text does not outgrow a key on a screen that is not
    // square.
    view.setTextSize(
        TypedValue.COMPLEX_UNIT_PX,
        Math.min(scaleX, scaleY) * textSize
    );
    view.setIncludeFontPadding(false);
    return view;
  }

  /**
   * Like getOrCreateTextView, but for buttons. The minimum sizes are zeroed so a button can shrink
   * to its placed rectangle.
   */
  public final Button getOrCreateButton(
      String key,
      String text,
      String description,
      float textSize,
      boolean isAccent,
      Runnable action
  ) {
    usedKeys.add(key);
    Button button = (Button) viewsByKey.get(key);
    boolean created = button == null;
    if (created) {
      button = new Button(getContext());
      viewsByKey.put(key, button);
    }
    if (!button.getText().toString().equals(text)) {
      button.setText(text);
    }
    button.setContentDescription(description);
    button.setAllCaps(false);
    button.setGravity(Gravity.CENTER);
    button.setIncludeFontPadding(false);
    button.setMinHeight(0);
    button.setMinimumHeight(0);
    button.setMinWidth(0);
    button.setMinimumWidth(0);
    button.setPadding(Math.round(scaleX * 3f), 0, Math.round(scaleX * 3f), 0);
    button.setTextSize(
        TypedValue.COMPLEX_UNIT_PX,
        Math.min(scaleX, scaleY) * textSize
    );
    button.setTextColor(isAccent ? Color.WHITE : textColor);
    button.setStateListAnimator(null);
    // The background is built only at creation, so a key's accent fill is fixed by its first call.
    // Later calls change only the text colour.
    if (created) {
      GradientDrawable base = new GradientDrawable();
      base.setColor(isAccent ? accentColor : Color.WHITE);
      base.setCornerRadius(Math.min(scaleX, scaleY) * 10f);
      button.setBackground(new RippleDrawable(
          ColorStateList.valueOf(Color.argb(51, 40, 103, 217)),
          base,
          null
      ));
    }
    // The click listener is replaced on every call, so the most recent action runnable is the one
    // that fires.
    button.setOnClickListener(new ClickAction(action, 2));
    return button;
  }

  /**
   * Updates text only for views that already exist, and never creates one.
   */
  public final void setViewText(String key, String value) {
    TextView view = (TextView) viewsByKey.get(key);
    if (view != null && !view.getText().toString().equals(value)) {
      view.setText(value);
    }
  }

  /**
   * Cheap update path used when the layout key is unchanged. It rewrites texts and enabled states
   * in place without moving any views.
   */
  public final void refreshCandidates() {
    setViewText(
        "preview",
        state.directInput
            ? "私密输入"
            : state.contextText.isEmpty() ? "开始输入…" : state.contextText
    );
    setViewText("composition", getCompositionText());
    setViewText(
        "candidate-status",
        state.lookupPending ? "正在查词…" : state.statusMessage
    );
    for (int i = 0; i < Math.min(3, state.candidates.size()); i++) {
      Candidate candidate = state.candidates.get(i);
      Button button = (Button) viewsByKey.get("candidate:" + i);
      if (button != null) {
        if (!button.getText().toString().equals(candidate.word)) {
          button.setText(candidate.word);
        }
        button.setContentDescription(candidate.word);
        button.setEnabled(!state.lookupPending);
        // Click listeners are rebuilt only when the candidate list has been replaced by a new list
        // object.
        if (lastCandidates != state.candidates) {
          button.setOnClickListener(new CandidateClickListener(this, candidate));
        }
      }
    }
    lastCandidates = state.candidates;
  }

  @Override
  public final void onLayout(
      boolean changed,
      int previousLeft,
      int previousTop,
      int previousRight,
      int previousBottom
  ) {
    // Applies the rectangles computed in rebuildLayout; the arguments passed in are not used.
    for (TextBounds placement : placements) {
      placement.view.layout(
          placement.bounds.left,
          placement.bounds.top,
          placement.bounds.right,
          placement.bounds.bottom
      );
    }
  }

  /**
   * Width comes from the parent. Height is the computed keyboard height, resolved against the
   * parent's constraint.
   */
  @Override
  public final void onMeasure(int widthSpec, int heightSpec) {
    int width = MeasureSpec.getSize(widthSpec);
    int requestedHeight = computeKeyboardHeight();
    int height = View.resolveSize(requestedHeight, heightSpec);
    // A full rebuild happens on a size change or when any field in the layout key changes.
    if (width != this.width
        || height != this.height
        || !buildLayoutKey().equals(layoutKey)) {
      rebuildLayout(width, height);
    } else if (state.expanded && lastCandidates != state.candidates) {
      rebuildLayout(width, height);
    } else if (!state.expanded && !state.tools) {
      refreshCandidates();
    }
    // Each child is measured to exactly its recorded rectangle.
    for (TextBounds placement : placements) {
      placement.view.measure(
          MeasureSpec.makeMeasureSpec(
              placement.bounds.width(),
              MeasureSpec.EXACTLY
          ),
          MeasureSpec.makeMeasureSpec(
              placement.bounds.height(),
              MeasureSpec.EXACTLY
          )
      );
    }
    setMeasuredDimension(width, height);
  }

  @Override
  public final void onDetachedFromWindow() {
    // Drops any pending relayout task and stops delete repeat so nothing keeps running after the
    // view leaves the window.
    removeCallbacks(relayoutTask);
    relayoutPosted = false;
    listener.setDeleteRepeat(false);
    super.onDetachedFromWindow();
  }

  @Override
  public final boolean dispatchTouchEvent(MotionEvent event) {
    // Any finger lift or cancel anywhere on the keyboard ends delete repeat, even if it happens
    // off the delete key.
    if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
      listener.setDeleteRepeat(false);
    }
    return super.dispatchTouchEvent(event);
  }

  /**
   * Returns the left inset in logical units. It is 8 on non-round screens; on round screens it is
   * the circle's edge at the row's farther edge from the centre, plus 2, and never less than 8.
   */
  public final float computeRoundInset(float y, float height) {
    if (!isRoundScreen) {
      return 8f;
    }
    float cx = width / 2f;
    float cy = this.height / 2f;
    // The usable circle is 7 logical units inside the view edge.
    float radius = width / 2f - 7f * scaleX;
    float sampleY = Math.max(
        Math.abs(y * scaleY - cy),
        Math.abs((y + height) * scaleY - cy)
    );
    // Worked case at 410 by 410 with y 20 and height 23: sampleY is 185 and the radius is 198. The
    // half chord is sqrt(4979), about 70.6, giving an inset of about 136.4.
    float halfChord = (float) Math.sqrt(Math.max(
        0f,
        radius * radius - sampleY * sampleY
    ));
    float logicalEdge = (cx - halfChord) / scaleX + 2f;
    return Math.max(8f, logicalEdge);
  }

  /**
   * Shows a mode hint while nothing is composed. In 14-key mode it shows the last six key groups,
   * and otherwise the raw composition.
   */
  public final String getCompositionText() {
    if (state.composition.isEmpty()) {
      return state.mode.equals("py")
          ? "26键全拼 · v 代表 ü"
          : state.mode.equals("t9")
              ? "九宫拼音"
              : state.mode.equals("14")
                  ? "14键拼音"
                  : state.mode.equals("en")
                      ? "英文"
                      : state.mode.equals("sym")
                          ? "符号 · " + (state.symbolPage + 1)
                              + "/3 · 再点符号翻页"
                          : "数字";
    }
    if (state.mode.equals("14")) {
      StringBuilder groups = new StringBuilder();
      // Only the last six codes are shown. Each character is looked up in 0123456789abcd, and its
      // index picks a group label from Lexicon.GROUP14.
      String lastSequence = state.composition.substring(
          Math.max(0, state.composition.length() - 6)
      );
      for (char code : lastSequence.toCharArray()) {
        groups.append(
            Lexicon.GROUP14[
                    "0123456789abcd".indexOf(code)
                ]
                .toUpperCase(Locale.ROOT)
        ).append(' ');
      }
      return groups.toString();
    }
    return state.composition;
  }

  /**
   * Round screens and screens whose height is less than 1.35 times their width use the full screen
   * height. Taller screens use 46 percent of the height, capped at the width: a 1080 by 2400
   * screen gives min(1080, 1104) = 1080.
   */
  public final int computeKeyboardHeight() {
    DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
    if (isRoundScreen || (float) displayMetrics.heightPixels / displayMetrics.widthPixels < 1.35f) {
      return displayMetrics.heightPixels;
    }
    return Math.min(
        displayMetrics.widthPixels,
        Math.round(displayMetrics.heightPixels * 0.46f)
    );
  }

  /**
   * Splits a string into one-char strings, one per char. An empty string gives an empty array.
   */
  public static String[] splitChars(String value) {
    String[] chars = new String[value.length()];
    for (int i = 0; i < value.length(); i++) {
      chars[i] = value.substring(i, i + 1);
    }
    return chars;
  }

  /**
   * Builds ids of the form key: plus the label, with the same shape as the rows.
   */
  public static String[][] toKeyIds(String[][] rows) {
    String[][] keyIds = new String[rows.length][];
    for (int row = 0; row < rows.length; row++) {
      keyIds[row] = new String[rows[row].length];
      for (int col = 0; col < keyIds[row].length; col++) {
        keyIds[row][col] = "key:" + rows[row][col];
      }
    }
    return keyIds;
  }
}
