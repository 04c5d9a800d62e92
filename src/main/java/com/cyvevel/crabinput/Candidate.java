/*
 * Immutable lookup result holding a word, how many input characters it covers, its frequency and
 * whether it came from a prefix-range match.
 */
package com.cyvevel.crabinput;

public final class Candidate {
    public final String word;
    public final int consume;
    public final int frequency;
    public final boolean partial;

    public Candidate(String word, int consume, int frequency, boolean partial) {
        this.word = word;
        this.consume = consume;
        this.frequency = frequency;
        this.partial = partial;
    }

    public Candidate(String word, int consume) {
        this(word, consume, 0, false);
    }
}
