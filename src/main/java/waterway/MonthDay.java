/*
 * Stores a day and month as bytes plus a packed int, with day in bits 0–7 and month in bits 8–15;
 * day 5, month 5 packs to 1285.
 */
package waterway;

public class MonthDay {

    public MonthDay() { this.day = 0; this.month = 0; this.packed = 0; }
    public MonthDay(int packed) { this.packed = packed; day = (byte)(packed >> 0); month = (byte)(packed >> 8); }
    public MonthDay(int day, int month ) { this.month = (byte)month; this.day = (byte)day; this.packed = this.day | this.month << 8;  }
    public byte month;
    public byte day;
    public int packed;

}
