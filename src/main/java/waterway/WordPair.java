/*
 * Splits bits 0–15 and 16–31 of a long into low and high SplitInt values.
 */
package waterway;

public class WordPair {
    public WordPair(long wordPair) {
        low = new SplitInt((int)(wordPair >> 0 & 0xffff));
        high = new SplitInt((int)(wordPair >> 16 & 0xffff));
    }

    public SplitInt low;
    public SplitInt high;
}
