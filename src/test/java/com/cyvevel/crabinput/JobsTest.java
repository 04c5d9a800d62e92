/*
 * End-to-end tests of the demo app. Each one opens the keyboard on a page field through AppTest's
 * helpers and presses keys by description. It then checks the field's text, the keyboard's
 * ImeState, the labels shown or the latest toast. Some tests also go past the keys: they call the
 * listener's handleCommand, dispatch raw touch events, or drive the activity lifecycle through the
 * controller.
 */
package com.cyvevel.crabinput;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.text.method.PasswordTransformationMethod;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import unnamed.KeyboardView;

/** One test a job of JOBS.md, run through MainActivity as a person would. */
public class JobsTest extends AppTest {
    @Test
    public void startsOnItsPageWithNoFieldFocused() {
        ArrayList<View> found = new ArrayList<>();
        View page = activity.findViewById(android.R.id.content);
        // findViewsWithText appends to found, so the three headings and then the four content
        // descriptions add up to seven.
        for (String text : new String[] {"蟹蟹输入", "应用内键盘组件", "开源与接入说明"})
            page.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        assertEquals(3, found.size());
        for (String description : new String[] {"demo_text", "demo_password", "demo_number", "demo_url"})
            page.findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertEquals(7, found.size());
        assertFalse(activity.getCurrentFocus() instanceof EditText);
    }

    @Test
    public void fieldOpensOneKeyboardWhoseLayoutFollowsTheField() {
        // Focus first and then click, to check that both together still show exactly one dialog.
        field(0x1).requestFocus();
        settle();
        field(0x1).performClick();
        settle();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        // Soft input on focus is turned off, so the system keyboard does not open over this one.
        assertFalse(field(0x1).getShowSoftInputOnFocus());
        assertEquals(android.view.Gravity.BOTTOM,
                ShadowDialog.getLatestDialog().getWindow().getAttributes().gravity);
        assertNotNull(find("MNO"));
        press("收起键盘");
        open(0x3);
        assertNotNull(find("7"));
        press("收起键盘");
        open(0x4);
        press("w");
        assertEquals("w", text(0x4));
        press("收起键盘");
        // The cursor sits after existing text, so the committed letter must land after it.
        field(0x2).setText("你");
        field(0x2).setSelection(1);
        open(0x2);
        press("q");
        assertEquals("你q", text(0x2));
        assertTrue(shows("私密输入"));
        assertTrue(field(0x2).getTransformationMethod() instanceof PasswordTransformationMethod);
        assertNull(find("更多候选"));
    }

    @Test
    @Config(qualifiers = "w360dp-h800dp-xxhdpi")
    public void nineKeyOffersWordsForEachPrefixAndKeepsWhatIsLeft() {
        open(0x1);
        // These keys give the code 64426, which RulesTest shows is the nine-key code of "nihao".
        press("MNO", "GHI", "GHI", "ABC", "MNO");
        KeyboardView keyboard = keyboard();
        assertTrue(((TextView) find("你好")).getAutoSizeMaxTextSize() > 22);
        assertEquals("你好", keyboard.state.candidates.get(0).word);
        // Picking 你 commits it and leaves 426 as the shown code; space then commits the first
        // candidate for that rest.
        press("你");
        assertEquals("你", text(0x1));
        assertTrue(shows("426"));
        press("空格");
        assertEquals("你好", text(0x1));
        // Checks that this five-key code does not offer that one long word among its candidates.
        press("WXYZ", "GHI", "MNO", "MNO", "GHI");
        for (Candidate candidate : keyboard.state.candidates)
            assertFalse(candidate.word, candidate.word.equals("中华人民共和国"));
    }

    @Test
    public void fullPinyinOffersWordsAndCommitsItsLetters() {
        open(0x1);
        press("26键");
        type("nihao");
        assertEquals("你好", keyboard().state.candidates.get(0).word);
        press("你好");
        type("nv");
        assertNotNull(find("女"));
        // The edit tool commits the pending letters as they are, after the word already picked.
        press("编辑", "拼音上屏");
        assertEquals("你好nv", text(0x1));
    }

    @Test
    public void fourteenKeyShowsItsCodeAsLetterPairs() {
        open(0x1);
        press("14键", "BN", "UI");
        // The fourteen-key code is shown as letter pairs, each followed by a space.
        assertTrue(shows("BN UI "));
        press("你");
        assertEquals("你", text(0x1));
    }

    @Test
    public void associationFollowsCommittedChinese() {
        open(0x1);
        press("MNO", "GHI", "你");
        // After 你 is committed, the layout label is still shown and 们 is offered as a follow-up
        // word.
        assertTrue(shows("九宫拼音"));
        press("们");
        assertEquals("你们", text(0x1));
    }

    @Test
    public void fullGridPagesThroughCandidates() {
        open(0x1);
        press("MNO", "GHI", "更多候选");
        assertTrue(shows("完整候选"));
        // The first word of the first line of page one; it must disappear on the next page and
        // return on the previous one.
        String first = keyboard().state.pages.get(0).get(0).segments.get(0).candidate.word;
        assertNotNull(find(first));
        press("下一页");
        assertNull(find(first));
        press("上一页", first);
        assertEquals(first, text(0x1));
        // A new code, the full grid again, then back: the normal keyboard with its title is shown.
        press("MNO", "更多候选", "返回键盘");
        assertTrue(shows("蟹蟹输入"));
    }

    @Test
    public void englishCommitsLettersAndTogglesUpperCase() {
        open(0x1);
        press("abc", "h", "大写", "I");
        assertEquals("hI", text(0x1));
        assertNotNull(find("小写"));
    }

    @Test
    public void numbersAndSymbolsCommitDirectlyAndSymbolsTurnPages() {
        open(0x1);
        press("标点", "，");
        assertTrue(shows("符号 · 1/3 · 再点符号翻页"));
        // Each further 符号 press turns the symbol page, and each symbol commits at once, with no
        // code pending.
        press("123", "4", "符号", "符号", "#", "符号", "~", "符号", "。");
        assertEquals("，4#~。", text(0x1));
    }

    @Test
    public void deleteRemovesCodeThenTextAndRepeatsWhileHeld() {
        field(0x1).setText("一二三四五六");
        field(0x1).setSelection(6);
        open(0x1);
        // The first delete takes the last digit off 64, so 6 is shown.
        press("MNO", "GHI", "删除");
        assertTrue(shows("6"));
        // One delete clears the remaining code and the next removes 六 from the text.
        press("删除", "删除");
        assertEquals("一二三四五", text(0x1));
        View delete = find("删除");
        // A 600 ms hold takes three more characters, from 一二三四五 to 一二; the idle after release
        // shows that nothing more is deleted.
        delete.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        delete.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals("一二", text(0x1));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void editToolsMoveTheCursorAndAddNewlinesInMultiLineFields() {
        field(0x1).setText("ab");
        field(0x1).setSelection(2);
        open(0x1);
        // Trace: cursor moves from the end of ab to between a and b, newline and space go in there
        // to give "a\n b", and the code MNO is then cleared without committing.
        press("编辑", "← 光标", "换行", "空格", "光标 →", "返回键盘", "MNO", "编辑", "清除拼音", "返回键盘");
        assertEquals("a\n b", text(0x1));
        assertTrue(shows("九宫拼音"));
        press("收起键盘");
        open(0x4);
        press("编辑", "换行");
        // On field 0x4 the newline tool leaves the text empty.
        assertEquals("", text(0x4));
    }

    @Test
    public void doneRunsTheEditorActionUnlessACodeIsPending() {
        // A one-element array so the lambda can record the action it received.
        int[] actions = {-1};
        field(0x1).setOnEditorActionListener((view, action, event) -> {
            actions[0] = action;
            return true;
        });
        open(0x1);
        // Done with a code pending is refused with a toast, and the editor action never fires.
        press("MNO", "完成");
        assertEquals("请先选择候选词", ShadowToast.getTextOfLatestToast());
        assertEquals(-1, actions[0]);
        // With the code deleted, done fires IME_ACTION_DONE and the keyboard closes.
        press("删除", "完成");
        assertEquals(EditorInfo.IME_ACTION_DONE, actions[0]);
        assertNull(keyboard());
    }

    @Test
    public void guardsRefuseAndExplain() throws Exception {
        open(0x1);
        // Switching to 26 keys is refused while a code is pending, and the nine-key layout stays.
        press("MNO", "26键");
        assertEquals("请先选择候选词", ShadowToast.getTextOfLatestToast());
        assertNotNull(find("MNO"));
        // The code 99 has no candidates, so the keyboard asks for a backspace.
        press("删除", "WXYZ", "WXYZ");
        assertTrue(shows("暂无匹配，请退格修改"));
        // Direct commands skip settle; with the two pressed digits they take the code to the
        // 32-digit cap.
        for (int i = 0; i < 31; i++) keyboard().listener.handleCommand("key:9");
        press("WXYZ");
        assertEquals("每段最多32位", ShadowToast.getTextOfLatestToast());
        assertEquals(32, keyboard().state.composition.length());
        press("收起键盘");
        open(0x1);
        press("MNO");
        KeyboardView keyboard = keyboard();
        assertFalse(keyboard.state.candidates.isEmpty());
        // Closes the lexicon and overwrites that file name in the no-backup directory with 4096
        // zero bytes; the next lookup then fails, shows a message and leaves no candidates.
        keyboard.listener.lexicon.close();
        Files.write(new File(activity.getNoBackupFilesDir(), "crab-v5-2.db").toPath(), new byte[4096]);
        press("GHI");
        assertTrue(shows("词库暂不可用，可切换英文"));
        assertTrue(keyboard.state.candidates.isEmpty());
    }

    @Test
    public void stoppingHidesAndDestroyingClosesTheBindings() {
        open(0x1);
        // Stopping hides the keyboard; after a restart, the field opens it again.
        controller.pause().stop();
        settle();
        assertNull(keyboard());
        controller.restart().start().resume();
        assertNotNull(open(0x1));
        // Destroying the activity undoes the binding: soft input on focus is back, and the click
        // and focus listeners are gone.
        controller.pause().stop().destroy();
        assertTrue(field(0x1).getShowSoftInputOnFocus());
        assertFalse(field(0x1).hasOnClickListeners());
        assertNull(field(0x1).getOnFocusChangeListener());
    }

    @Test
    public void creditsOpenTheAboutDialog() {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, "开源与接入说明", View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        settle();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void attachesToAnyActivityAndLooksUpTheBundledDictionary() throws Exception {
        // A plain Activity with one EditText, to check that CrabKeyboard.attach works outside
        // MainActivity.
        android.app.Activity other = Robolectric.setupActivity(android.app.Activity.class);
        EditText editor = new EditText(other);
        other.setContentView(editor);
        CrabKeyboard.Binding binding = CrabKeyboard.attach(other, editor);
        editor.performClick();
        settle();
        press("MNO", "GHI", "你");
        assertEquals("你", editor.getText().toString());
        binding.close();
        assertNull(keyboard());
        // The lexicon is used directly and is closed by try-with-resources.
        try (Lexicon lexicon = new Lexicon(other)) {
            assertEquals("你", lexicon.lookup(Lexicon.encode("ni", "t9"), "t9").get(0).word);
            assertFalse(lexicon.predict("我们").isEmpty());
        }
    }
}
