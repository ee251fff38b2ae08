/*
 * Splits bits 0–15 and 16–31 of a long into start and end MonthDay values; higher bits are
 * ignored.
 */
package waterway;

public class DateRange {
    public DateRange(long fletcherNum) {
        this.start = new MonthDay((int)(fletcherNum >> 0 & 0xffff));
        this.end = new MonthDay((int)(fletcherNum >> 16 & 0xffff));
    }

    public MonthDay getStart() { return start; }
    public MonthDay getEnd() { return end; }

    public MonthDay start;
    public MonthDay end;
}
