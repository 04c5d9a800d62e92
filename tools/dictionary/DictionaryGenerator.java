/*
 * Builds an SQLite dictionary from a dict.txt resource of word-and-frequency lines. It keeps each
 * word under up to four toneless readings: single characters always, longer words only at or above
 * MIN_FREQUENCY. For every kept word used as a one- to four-character prefix, it collects the rest
 * of longer words as associations. It writes readings with their nine-key and fourteen-key codes,
 * the words under each reading by frequency, and the top eight associations per prefix. All rows
 * go in one transaction, indexes are built after the rows, and a VACUUM runs last.
 */
import com.cyvevel.crabinput.Lexicon;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Writes the bundled dictionary (src/main/assets/dictionary.db) from jieba's dict.txt, with
 * readings from pinyin4j and the key codes from Lexicon.encode. Run as README says.
 */
public final class DictionaryGenerator {
    /** Words of two or more characters below this jieba frequency are left out. */
    static final int MIN_FREQUENCY = 200;
    /** At most this many readings of one word get an entry. */
    static final int MAX_READINGS = 4;

    public static void main(String[] args) throws Exception {
        // Toneless, ü written as v and lower case, so readings are plain letters for
        // Lexicon.encode.
        HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        format.setVCharType(HanyuPinyinVCharType.WITH_V);
        format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        // Every word of jieba's list that has readings, with its frequency.
        Map<String, Integer> frequencies = new HashMap<>();
        // pinyin -> word -> frequency, for the words that are kept.
        TreeMap<String, Map<String, Integer>> entries = new TreeMap<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                DictionaryGenerator.class.getClassLoader().getResourceAsStream("dict.txt"),
                StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Fields are split on single spaces; a second field that is not a number makes
                // parseInt throw and ends the run.
                String[] fields = line.trim().split(" ");
                if (fields.length < 2) continue;
                String word = fields[0];
                int frequency = Integer.parseInt(fields[1]);
                List<String> readings = readings(word, format);
                if (readings.isEmpty()) continue;
                // Recorded even for words dropped below, so associations can still offer them; a
                // repeated word keeps its larger frequency.
                frequencies.merge(word, frequency, Math::max);
                // Single characters are kept at any frequency; a two-character word at 150 is
                // dropped.
                if (word.length() > 1 && frequency < MIN_FREQUENCY) continue;
                // The TreeMap sorts readings, so entry ids follow alphabetical order of the
                // pinyin.
                for (String pinyin : readings)
                    entries.computeIfAbsent(pinyin, key -> new HashMap<>()).merge(word, frequency, Math::max);
            }
        }
        Set<String> kept = new HashSet<>();
        for (Map<String, Integer> words : entries.values()) kept.addAll(words.keySet());
        // A word whose first 1 to 4 characters are a kept word offers the rest of it after that
        // prefix; predict() reads at most 8 a prefix, so only the 8 most frequent are written.
        Map<String, Map<String, Integer>> associations = new HashMap<>();
        for (Map.Entry<String, Integer> item : frequencies.entrySet()) {
            String word = item.getKey();
            // The prefix is at most four characters and always leaves a non-empty rest; e.g. a
            // three-character word ABC gives A→BC and AB→C when those prefixes are kept.
            for (int length = 1; length <= Math.min(4, word.length() - 1); length++)
                if (kept.contains(word.substring(0, length)))
                    associations.computeIfAbsent(word.substring(0, length), key -> new HashMap<>())
                            .merge(word.substring(length), item.getValue(), Math::max);
        }
        File output = new File(args[0]);
        // The old file is removed because the CREATE TABLE statements would fail on existing
        // tables.
        output.delete();
        try (Connection database = DriverManager.getConnection("jdbc:sqlite:" + output.getPath())) {
            // All inserts share one transaction, which is committed only after the indexes are
            // built.
            database.setAutoCommit(false);
            try (Statement statement = database.createStatement()) {
                statement.execute("CREATE TABLE entries(id INTEGER PRIMARY KEY, pinyin TEXT NOT NULL, "
                        + "code9 TEXT NOT NULL, code14 TEXT NOT NULL)");
                statement.execute("CREATE TABLE words(entry INTEGER NOT NULL, word TEXT NOT NULL, "
                        + "frequency INTEGER NOT NULL, ordinal INTEGER NOT NULL)");
                statement.execute("CREATE TABLE associations(prefix TEXT NOT NULL, word TEXT NOT NULL, "
                        + "frequency INTEGER NOT NULL)");
            }
            try (PreparedStatement entry = database.prepareStatement("INSERT INTO entries VALUES(?,?,?,?)");
                    PreparedStatement words = database.prepareStatement("INSERT INTO words VALUES(?,?,?,?)")) {
                int id = 0;
                for (Map.Entry<String, Map<String, Integer>> item : entries.entrySet()) {
                    id++;
                    entry.setInt(1, id);
                    entry.setString(2, item.getKey());
                    entry.setString(3, Lexicon.encode(item.getKey(), "t9"));
                    entry.setString(4, Lexicon.encode(item.getKey(), "14"));
                    entry.executeUpdate();
                    // Ordinal 0 is the most frequent word of the entry, with ties broken by the
                    // word.
                    int ordinal = 0;
                    for (Map.Entry<String, Integer> word : byFrequency(item.getValue())) {
                        words.setInt(1, id);
                        words.setString(2, word.getKey());
                        words.setInt(3, word.getValue());
                        words.setInt(4, ordinal++);
                        words.executeUpdate();
                    }
                }
            }
            try (PreparedStatement association =
                    database.prepareStatement("INSERT INTO associations VALUES(?,?,?)")) {
                for (Map.Entry<String, Map<String, Integer>> item : associations.entrySet())
                    for (Map.Entry<String, Integer> word : byFrequency(item.getValue()).subList(
                            0, Math.min(8, item.getValue().size()))) {
                        association.setString(1, item.getKey());
                        association.setString(2, word.getKey());
                        association.setInt(3, word.getValue());
                        association.executeUpdate();
                    }
            }
            // Indexes are created after the bulk inserts rather than updated on each row.
            try (Statement statement = database.createStatement()) {
                statement.execute("CREATE INDEX entries_pinyin ON entries(pinyin)");
                statement.execute("CREATE INDEX entries_code9 ON entries(code9)");
                statement.execute("CREATE INDEX entries_code14 ON entries(code14)");
                statement.execute("CREATE INDEX words_entry ON words(entry)");
                statement.execute("CREATE INDEX associations_prefix ON associations(prefix)");
                database.commit();
                // SQLite cannot VACUUM inside a transaction, so autocommit is restored first.
                database.setAutoCommit(true);
                statement.execute("VACUUM");
            }
        }
    }

    /** Every toneless reading of the word, one syllable per character, up to MAX_READINGS. */
    static List<String> readings(String word, HanyuPinyinOutputFormat format)
            throws BadHanyuPinyinOutputFormatCombination {
        List<String> readings = new ArrayList<>();
        // Starts with one empty reading, which each character then extends by its syllables.
        readings.add("");
        for (char character : word.toCharArray()) {
            String[] syllables = PinyinHelper.toHanyuPinyinStringArray(character, format);
            LinkedHashSet<String> distinct = new LinkedHashSet<>();
            if (syllables != null)
                for (String syllable : syllables)
                    if (syllable.matches("[a-z]+")) distinct.add(syllable);
            // A character without such a syllable, e.g. a digit, leaves the whole word with no
            // readings, and the word is skipped.
            if (distinct.isEmpty()) return new ArrayList<>();
            List<String> longer = new ArrayList<>();
            for (String start : readings)
                for (String syllable : distinct)
                    if (longer.size() < MAX_READINGS) longer.add(start + syllable);
            readings = longer;
        }
        return readings;
    }

    static List<Map.Entry<String, Integer>> byFrequency(Map<String, Integer> words) {
        List<Map.Entry<String, Integer>> sorted = new ArrayList<>(words.entrySet());
        // Higher frequency comes first; equal frequencies fall back to word order, so the output
        // is the same on every run.
        sorted.sort((left, right) -> left.getValue().equals(right.getValue())
                ? left.getKey().compareTo(right.getKey())
                : Integer.compare(right.getValue(), left.getValue()));
        return sorted;
    }
}
