/*
 * Tests the rules the jobs rest on, mostly away from the screen: Lexicon's encode, lookup and
 * predict against the bundled dictionary, the packing done by CandidatePages and the sort done by
 * CandidateOrder. Two tests go through the demo activity: one checks that a stale candidate is
 * refused, the other which layout each input type chooses.
 */
package com.cyvevel.crabinput;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.text.InputType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import unnamed.CandidateOrder;
import unnamed.CandidatePages;
import unnamed.ImeState;
import unnamed.Line;

/** The rules the jobs rest on: codes, lookup order, associations, paging, ordering, refusals. */
public class RulesTest extends AppTest {

    @Test
    public void encodeGivesOneKeyPerLetterOrNothing() {
        // Case does not matter, and any non-letter makes the whole code empty.
        assertEquals("64426", Lexicon.encode("NiHao", "t9"));
        assertEquals("c3754", Lexicon.encode("nihao", "14"));
        assertEquals("", Lexicon.encode("ni1", "t9"));
    }

    @Test
    public void lookupChecksTheCodeAndPutsWholeMatchesFirstThenCompletionsThenShorterOnes()
            throws Exception {
        try (Lexicon lexicon = new Lexicon(RuntimeEnvironment.getApplication())) {
            // Malformed codes return empty, and the database has still not been opened afterwards.
            assertTrue(lexicon.lookup("e", "14").isEmpty());
            assertTrue(lexicon.lookup("641", "t9").isEmpty());
            assertTrue(lexicon.lookup("Ni", "py").isEmpty());
            assertNull(lexicon.database);
            List<Candidate> found = lexicon.lookup("644", "t9");
            int group = 0;
            int consume = 3;
            for (Candidate candidate : found) {
                // Rank 0 is a whole match using all three digits, 1 is a partial candidate, 2 uses
                // fewer digits; ranks must not fall.
                int rank = candidate.partial ? 1 : candidate.consume == 3 ? 0 : 2;
                assertTrue(candidate.word, rank >= group);
                // Within one rank, consume must not rise; it starts again at 3 when the rank goes
                // up.
                if (rank > group) consume = 3;
                group = rank;
                assertTrue(candidate.word, candidate.consume <= consume);
                consume = candidate.consume;
            }
            // The list must reach the shorter group and end with a candidate that uses one digit.
            assertEquals(2, group);
            assertEquals(1, found.get(found.size() - 1).consume);
        }
    }

    @Test
    public void predictTriesTheLongestChineseSuffixFirst() throws Exception {
        try (Lexicon lexicon = new Lexicon(RuntimeEnvironment.getApplication())) {
            // A trailing non-Chinese character gives no predictions, without opening the database.
            assertTrue(lexicon.predict("我们a").isEmpty());
            assertNull(lexicon.database);
            assertEquals("仨", lexicon.predict("他说我们").get(0).word);
            // From "ok你" only the Chinese suffix 你 is looked up.
            assertEquals("们", lexicon.predict("ok你").get(0).word);
        }
    }

    static List<Candidate> words(String... words) {
        List<Candidate> candidates = new ArrayList<>();
        for (String word : words) candidates.add(new Candidate(word, 1));
        return candidates;
    }

    /**
     * Each line is written as its capacity, a colon, its words each followed by a comma, and a
     * space.
     */
    static String layout(List<Line> page) {
        StringBuilder text = new StringBuilder();
        for (Line line : page) {
            text.append(line.capacity).append(':');
            line.segments.forEach(segment -> text.append(segment.candidate.word).append(','));
            text.append(' ');
        }
        return text.toString();
    }

    @Test
    public void pagesPackWordsIntoFourSlotLinesOfFourUnits() {
        String tall = "一二三四五六七八九十一二三";
        CandidatePages pages = new CandidatePages(words("甲", "乙乙", "丙", "丁丁", "戊", "己",
                "庚庚庚庚庚", tall, "辛", "壬", "癸"));
        assertEquals(2, pages.size());
        // 甲乙乙丙 and 丁丁戊己 each fill a line of four characters; the five-character word sits alone on
        // a line.
        assertEquals("1:甲,乙乙,丙, 1:丁丁,戊,己, 1:庚庚庚庚庚, ", layout(pages.get(0)));
        // The thirteen-character word alone gets capacity 2 and moves to page two, ahead of the
        // last three characters.
        assertEquals("2:" + tall + ", 1:辛,壬,癸, ", layout(pages.get(1)));
    }

    @Test
    public void orderPutsWholeMatchesThenPartialThenLongerThenPredictedThenFrequent() {
        Candidate whole = new Candidate("全", 2, 1, false);
        Candidate partial = new Candidate("部", 2, 900, true);
        Candidate shortPredicted = new Candidate("预", 1, 1, false);
        Candidate shortFrequent = new Candidate("频", 1, 800, false);
        Candidate shortRare = new Candidate("稀", 1, 5, false);
        List<Candidate> order = new ArrayList<>(
                Arrays.asList(shortRare, shortFrequent, partial, shortPredicted, whole));
        order.sort(new CandidateOrder(2, words("预")));
        // 全 leads despite its lower number, then 部; 预 comes before 频 and 稀 because it is in the
        // predicted list.
        assertEquals(Arrays.asList(whole, partial, shortPredicted, shortFrequent, shortRare), order);
    }

    @Test
    public void aCandidateIsRefusedWhileItsLookupIsPending() {
        open(0x1);
        press("MNO", "GHI");
        android.view.View old = find("你");
        // Clicked without settle, so the lookup for the new digit is still pending when the old
        // candidate and space are clicked.
        find("ABC").performClick();
        old.performClick();
        find("空格").performClick();
        assertEquals("", text(0x1));
    }

    @Test
    public void fieldTypesChooseTheLayoutAndPrivacy() {
        int[] types = {InputType.TYPE_CLASS_PHONE,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
                InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD};
        String[] chosen = new String[4];
        for (int i = 0; i < types.length; i++) {
            field(0x1).setInputType(types[i]);
            ImeState state = open(0x1).state;
            chosen[i] = state.mode + ":" + state.directInput;
            press("收起键盘");
        }
        // Phone and number-password fields get numbers, email and web-password fields get English,
        // and only the password types set directInput.
        assertEquals(Arrays.asList("num:false", "en:false", "num:true", "en:true"), Arrays.asList(chosen));
    }
}
