/*
 * Maps typed key codes to Chinese word candidates from a bundled SQLite dictionary and predicts
 * follow-on words from the text before the cursor. encode turns pinyin letters into per-letter
 * codes for a 14-key or 9-key layout. lookup validates a code, installs and opens the dictionary
 * on demand, collects exact matches on every prefix of the code plus a few longer prefix-range
 * matches, then sorts them using predictions from predict. The shared database handle is opened
 * once by openDictionary and released by close, after which the next valid query reopens it.
 */
package com.cyvevel.crabinput;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.CancellationSignal;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unnamed.CandidateOrder;

public final class Lexicon implements AutoCloseable {
    /**
     * Letter groups for the 14-key layout, where a letter's group index selects its code
     * character, and l and m each stand alone.
     */
    public static final String[] GROUP14 = {
        "qw", "er", "ty", "ui", "op", "as", "df", "gh", "jk", "l", "zx", "cv", "bn", "m"
    };
    public static final String[] GROUP9 = {
        "abc", "def", "ghi", "jkl", "mno", "pqrs", "tuv", "wxyz"
    };
    /**
     * Captures one to four ideographs in the U+3400 to U+9FFF range at the very end of the text,
     * which serve as the prediction context.
     */
    public static final Pattern chineseSuffixPattern = Pattern.compile("[\\u3400-\\u9fff]{1,4}$");

    public final Context context;
    public SQLiteDatabase database;

    public Lexicon(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Each letter becomes the code character of the first group holding it. For example, hao gives
     * 426 in 9-key mode (h 4, a 2, o 6) and 754 in mode 14 (gh 7, as 5, op 4). Any mode but 14
     * uses the 9-key groups, and a character found in no group makes the whole result empty.
     */
    public static String encode(String pinyin, String mode) {
        String[] groups = mode.equals("14") ? GROUP14 : GROUP9;
        String digits = mode.equals("14") ? "0123456789abcd" : "23456789";
        StringBuilder code = new StringBuilder();
        for (char letter : pinyin.toLowerCase(Locale.ROOT).toCharArray()) {
            int key = -1;
            for (int i = 0; i < groups.length; i++)
                if (groups[i].indexOf(letter) >= 0) {
                    key = i;
                    break;
                }
            if (key < 0) return "";
            code.append(digits.charAt(key));
        }
        return code.toString();
    }

    public final void openDictionary() throws IOException {
        // An already open handle is reused, so repeated calls do no work.
        if (database != null) return;
        File directory = context.getNoBackupFilesDir();
        // The installed copy lives in no-backup storage and is built only when absent, while an
        // existing file is opened as is.
        File dictionary = new File(directory, "crab-v5-2.db");
        if (!dictionary.isFile()) {
            // Copying under a temporary name and renaming afterwards means the final name appears
            // only for a complete, synced file, and an interrupted copy leaves just the temporary
            // file, which the next attempt overwrites.
            File temporary = new File(directory, "crab-v5-2.tmp");
            try (InputStream input = context.getAssets().open("dictionary.db");
                    FileOutputStream output = new FileOutputStream(temporary)) {
                byte[] buffer = new byte[32768];
                int count;
                while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count);
                // Forces the bytes to storage before the rename publishes the file.
                output.getFD().sync();
            }
            if (!temporary.renameTo(dictionary))
                throw new IOException("Dictionary installation failed");
        }
        // The handle is read-only, so the dictionary is never written through it.
        database = SQLiteDatabase.openDatabase(dictionary.getPath(), null,
                SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
    }

    public List<Candidate> lookup(String code, String mode) throws IOException {
        return lookup(code, mode, "");
    }

    public List<Candidate> lookup(String code, String mode, String before) throws IOException {
        return lookup(code, mode, before, null);
    }

    public List<Candidate> lookup(String code, String mode, String before,
            CancellationSignal cancellation) throws IOException {
        // A cancelled signal throws OperationCanceledException before any work, and the same
        // signal is passed to every query below.
        if (cancellation != null) cancellation.throwIfCanceled();
        List<Candidate> output = new ArrayList<>();
        // Mode 14 codes use 0-9 and a-d, t9 codes use 2-9, and any other mode uses lowercase
        // letters, all 1 to 32 characters long; anything else, including an empty code, returns an
        // empty list without opening the dictionary.
        String expression = mode.equals("14") ? "[0-9a-d]{1,32}"
                : mode.equals("t9") ? "[2-9]{1,32}" : "[a-z]{1,32}";
        if (!code.matches(expression)) return output;
        openDictionary();
        String column = mode.equals("14") ? "code14" : mode.equals("t9") ? "code9" : "pinyin";
        StringBuilder placeholders = new StringBuilder();
        // Binds one argument per prefix of the code, so 426 gives ?,?,? with 4, 42 and 426 and
        // finds entries matching any leading part.
        String[] arguments = new String[code.length()];
        for (int i = 0; i < arguments.length; i++) {
            if (i > 0) placeholders.append(',');
            placeholders.append('?');
            arguments[i] = code.substring(0, i + 1);
        }
        // Both orderings put the longest pinyin first, and the key modes also rank by frequency
        // within each length.
        String ordering = mode.equals("py")
                ? "length(e.pinyin) DESC,e.pinyin,w.ordinal"
                : "length(e.pinyin) DESC,w.frequency DESC,e.pinyin,w.ordinal";
        // Keys of the form word@consume let the same word appear once per covered length.
        Set<String> seen = new HashSet<>();
        try (Cursor cursor = database.rawQuery(
                "SELECT w.word,length(e.pinyin),w.frequency " +
                        "FROM entries e " +
                        "JOIN words w ON w.entry=e.id " +
                        "WHERE e." + column + " IN (" + placeholders + ") " +
                        "ORDER BY " + ordering, arguments, cancellation)) {
            while (cursor.moveToNext()) {
                // An interrupted thread gets an empty list rather than partial results.
                if (Thread.currentThread().isInterrupted()) return new ArrayList<>();
                String word = cursor.getString(0);
                // consume is the matched entry's pinyin length, recording how much of the input
                // this word covers.
                int consume = cursor.getInt(1);
                if (seen.add(word + "@" + consume))
                    output.add(new Candidate(word, consume, cursor.getInt(2), false));
            }
        }
        // Codes strictly above code and below code plus U+FFFF start with code but exclude exact
        // matches, and their pinyin may be at most four letters longer (code 426 allows up to 7).
        // Of the top 128 rows, at most 12 new words are added, marked partial and consuming the
        // whole code.
        if (code.length() >= 2) {
            int added = 0;
            try (Cursor cursor = database.rawQuery(
                    "SELECT w.word,w.frequency " +
                            "FROM entries e " +
                            "JOIN words w ON w.entry=e.id " +
                            "WHERE e." + column + ">? AND e." + column + "<? " +
                            "AND length(e.pinyin)<=CAST(? AS INTEGER) " +
                            "ORDER BY w.frequency DESC,length(e.pinyin),e.pinyin,w.ordinal LIMIT 128",
                    new String[] {code, code + '\uffff', Integer.toString(code.length() + 4)},
                    cancellation)) {
                while (cursor.moveToNext() && added < 12) {
                    if (Thread.currentThread().isInterrupted()) return new ArrayList<>();
                    String word = cursor.getString(0);
                    // Duplicates of earlier candidates with the same covered length are skipped
                    // and do not count toward the 12.
                    if (!seen.add(word + "@" + code.length())) continue;
                    output.add(new Candidate(word, code.length(), cursor.getInt(1), true));
                    added++;
                }
            }
        }
        // Sorting happens after both queries, so exact and partial candidates are ranked together
        // using the code length and these predictions.
        List<Candidate> predictions = predict(before, cancellation);
        output.sort(new CandidateOrder(code.length(), predictions));
        return output;
    }

    public List<Candidate> predict(String before) throws IOException {
        return predict(before, null);
    }

    public List<Candidate> predict(String before, CancellationSignal cancellation)
            throws IOException {
        if (cancellation != null) cancellation.throwIfCanceled();
        List<Candidate> predictions = new ArrayList<>();
        // A null context is treated as empty, and text not ending in an ideograph yields no
        // predictions without opening the dictionary.
        Matcher match = chineseSuffixPattern.matcher(before == null ? "" : before);
        if (!match.find()) return predictions;
        openDictionary();
        String context = match.group();
        Set<String> seen = new HashSet<>();
        // Tries suffixes from longest to shortest, so a context ABC queries ABC, then BC, then C,
        // stopping once 8 distinct words are collected; words tied to longer context therefore
        // come first.
        for (int length = context.length(); length > 0 && predictions.size() < 8; length--) {
            String prefix = context.substring(context.length() - length);
            try (Cursor cursor = database.rawQuery(
                    "SELECT word,frequency FROM associations WHERE prefix=? " +
                            "ORDER BY frequency DESC,word LIMIT 8",
                    new String[] {prefix}, cancellation)) {
                while (cursor.moveToNext() && predictions.size() < 8) {
                    String word = cursor.getString(0);
                    // A word already predicted from a longer suffix is not added again, and
                    // predictions consume no input characters.
                    if (seen.add(word))
                        predictions.add(new Candidate(word, 0, cursor.getInt(1), false));
                }
            }
        }
        return predictions;
    }

    @Override
    public void close() {
        // Clearing the field lets openDictionary reopen the database on the next query.
        if (database != null) {
            database.close();
            database = null;
        }
    }
}
