/*
 * Builds a demo page in code with three centred labels, four EditText fields of different input
 * types each attached to the in-app keyboard, and a text button. Every size goes through dp(),
 * which scales design units from a 410-pixel-wide reference to the real screen width. Each Binding
 * created in addInput is kept in bindings and closed in onDestroy. Round screens get fullscreen
 * immersive mode and wider padding, and the system soft keyboard stays hidden for the window.
 */
package com.cyvevel.crabinput;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

import unnamed.ClickAction;

public final class MainActivity extends Activity {
    /**
     * Holds the bindings for the demo fields in creation order, and onDestroy closes and clears
     * them.
     */
    public final ArrayList<CrabKeyboard.Binding> bindings = new ArrayList<>();
    public float scale;

    @Override
    public final void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        // Pixels per design unit, so a 1080-pixel-wide screen gives about 2.63 and dp(22) returns
        // 58; this must be set before any dp() call.
        scale = getResources().getDisplayMetrics().widthPixels / 410f;
        boolean round = getResources().getConfiguration().isScreenRound();
        if (round) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
        // Keeps the system input method hidden for the activity window, leaving the fields to the
        // in-app keyboard.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        ScrollView page = new ScrollView(this);
        page.setFillViewport(true);
        page.setBackgroundColor(0xfff2f3f6);
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        // Round screens get 49 units of side padding instead of 22, and 35 and 38 units top and
        // bottom instead of 26 and 24.
        int side = dp(round ? 49 : 22);
        content.setPadding(side, dp(round ? 35 : 26), side, dp(round ? 38 : 24));
        page.addView(content);

        addLabel(content, "\u87f9\u87f9\u8f93\u5165", 27, 0xff20232b);
        addLabel(content, "\u5e94\u7528\u5185\u952e\u76d8\u7ec4\u4ef6", 13, 0xff8b919d);
        addLabel(content,
                "\u8f7b\u70b9\u8f93\u5165\uff0c\u81ea\u52a8\u5c55\u5f00\n"
                        + "\u65e0\u9700\u66f4\u6362\u7cfb\u7edf\u8f93\u5165\u6cd5", 14,
                0xff2867d9).setPadding(0, dp(12), 0, dp(10));

        // IDs 1 to 4 keep the fields distinct, and their input types cover the multi-line text,
        // password, decimal number and URI cases for the keyboard.
        addInput(content, "\u70b9\u51fb\u8fd9\u91cc\u8bd5\u5199",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE,
                "demo_text", 0x1);
        addInput(content, "\u79c1\u5bc6\u8f93\u5165",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD,
                "demo_password", 0x2);
        addInput(content, "\u6570\u5b57\u8f93\u5165",
                InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL,
                "demo_number", 0x3);
        addInput(content, "\u7f51\u5740\u8f93\u5165",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI,
                "demo_url", 0x4);

        Button credits = new Button(this);
        credits.setAllCaps(false);
        credits.setText("\u5f00\u6e90\u4e0e\u63a5\u5165\u8bf4\u660e");
        // Sizes are set in raw pixels from dp(), so system font scaling does not apply.
        credits.setTextSize(TypedValue.COMPLEX_UNIT_PX, dp(14));
        credits.setTextColor(0xff727987);
        credits.setBackgroundColor(Color.TRANSPARENT);
        credits.setOnClickListener(new ClickAction(this, 3));
        content.addView(credits);

        // Making the container focusable in touch mode and requesting focus gives it the initial
        // focus, so no field starts focused.
        content.setFocusableInTouchMode(true);
        content.requestFocus();
        setContentView(page);
    }

    @Override
    public final void onDestroy() {
        // Closing here unregisters each binding's lifecycle callbacks and clears the field
        // listeners before super.onDestroy runs, and close() ignores repeat calls.
        for (CrabKeyboard.Binding binding : bindings) binding.close();
        bindings.clear();
        super.onDestroy();
    }

    public final TextView addLabel(LinearLayout parent, String text, int size, int color) {
        TextView label = new TextView(this);
        label.setText(text);
        // The size argument is in design units, so a size of 27 becomes dp(27) pixels.
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, dp(size));
        label.setTextColor(color);
        label.setGravity(Gravity.CENTER);
        parent.addView(label);
        return label;
    }

    public final void addInput(LinearLayout parent, String hint, int type, String description, int id) {
        EditText editor = new EditText(this);
        editor.setId(id);
        // Turns off saving and restoring of the field's view state when the activity is recreated.
        editor.setSaveEnabled(false);
        editor.setHint(hint);
        editor.setContentDescription(description);
        editor.setInputType(type);
        editor.setTextSize(TypedValue.COMPLEX_UNIT_PX, dp(19));
        editor.setTextColor(0xff20232b);
        // Every field reports IME_ACTION_DONE, which show() copies into the EditorInfo it passes
        // to the session.
        editor.setImeOptions(EditorInfo.IME_ACTION_DONE);
        editor.setMinHeight(dp(44));
        editor.setPadding(dp(12), 0, dp(12), 0);
        editor.setGravity(Gravity.CENTER_VERTICAL);
        editor.setIncludeFontPadding(false);
        editor.setLetterSpacing(0);
        GradientDrawable field = new GradientDrawable();
        field.setColor(0xffffffff);
        field.setCornerRadius(dp(12));
        editor.setBackground(field);
        // The field has a fixed height of 47 units, above its 44-unit minimum, with a 7-unit gap
        // above it.
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(47));
        layout.topMargin = dp(7);
        parent.addView(editor, layout);
        // Attaching after the field is in the layout installs its focus and click handling and
        // keeps the binding for onDestroy.
        bindings.add(CrabKeyboard.attach(this, editor));
    }

    public final int dp(int size) {
        // Rounds to the nearest pixel, so scale 0.878 from a 360-pixel screen turns 47 into 41.
        return Math.round(size * scale);
    }
}
