/*
 * Computes holiday dates, weekday lookups and localized names, and turns a seven-bit weekday mask
 * into short text. Holiday methods return month and day by calling set() on two Cursor2 arguments,
 * with months counted from 1 unlike Calendar's zero-based months; the Easter and King's Day
 * methods return false for years outside their range. describeDays counts the set bits, walks them
 * from a start weekday using a Cursor2 as a moving position, and joins short names, merging one
 * run of three or more neighbouring days by checking daysBetween.
 */
package app.core;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import app.util.Cursor2;

public class DateUtil {
    /**
     * Ordinals 0 to 6 match the bit positions in the daysActivated masks below, with Sunday as bit
     * 0.
     */
    public enum Weekday {SUNDAY, MONDAY, TUESDAY, WEDNESDAY, THURSDAY, FRIDAY, SATURDAY};
    
    
    public static boolean setKingsDayDates(Cursor2 month, Cursor2 day, int year) {
        // King's (before 2014 Queen's) Day. Returns false before 1949, leaving both cursors unchanged.
        if ( year < 1949 ) return false;
        // Before 2014: if April 30 is a Sunday, (5, 1) before 1980 and (4, 29) from 1980;
        // otherwise (4, 30).
        if ( year < 2014) {
            Calendar cal =  new GregorianCalendar();
            // Calendar months are zero-based, so 3 is April.
            cal.set(year, 3, 30);
            if (dayOfWeek(cal.getTime()) == Weekday.SUNDAY) {
                if (year < 1980) {
                    month.set(5);
                    day.set(1);
                } else {
                    month.set(4);
                    day.set(29);
                }
            } else {
                month.set(4);
                day.set(30);
            }
            return true;
        }

        Calendar cal =  new GregorianCalendar();
        // From 2014: April 27 on a Sunday gives (4, 26), otherwise (4, 27).
        cal.set(year, 3, 27);
        if (dayOfWeek(cal.getTime()) == Weekday.SUNDAY) {
            month.set(4);
            day.set(26);
        } else {
            month.set(4);
            day.set(27);
        }
        return true;
    }

    /**
     *
     * @param month receives the month
     * @param day receives the day of month
     * @param year the year (1583...4099)
     * @return true if set, false if year not in range
     */
    public static boolean setEasterDates(Cursor2 month, Cursor2 day, int year) {
        // Within this range every integer step below stays nonnegative, so each % gives a plain
        // remainder.
        if ( year < 1583 || year > 4099 ) return false;
            
        
        // Worked example for 2024: century 20, epact 10, paschal 2 + 202 - 110 = 94, then 94 % 30
        // = 4 and 4 + 21 = 25.
        int century = year / 100;
        int epact = (year % 19);
        int paschal = (( century - 15 )/2) + 202 - 11*epact;
        // Centuries listed here lose one or two before the mod 30; the rest of 15 to 40 (15 to 20,
        // 22, 23, 26) keep the value.
        switch( century ) {
            case 21:    case 24:    case 25:    case 27:
            case 28:    case 29:    case 30:    case 31:
            case 32:    case 34:    case 35:    case 38:
                paschal--;
                break;
            case 33:    case 36:    case 37:    case 39:
            case 40:
                paschal -= 2;
                break;
            default:
                break;
        }    
        paschal %= 30;
        
        // Moves the 0..29 value to 21..50, then takes one off for 29, and for 28 when epact
        // exceeds 10, so paschal ends between 21 and 49.
        int tmp = paschal;
        tmp += 21;
        if ( paschal == 29 ) tmp --;
        if ( paschal == 28 && epact > 10) tmp--;
        paschal = tmp;
        
        // 2024 continued: offset (25 - 19) % 7 = 6, difference 0, num 24 + 6 = 30 then 2, then (20
        // - 6 - 0 - 2) % 7 = 5, plus 1 is 6, plus 25 is 31.
        int offset = ( paschal - 19 ) %  7;
        int difference = (40 -century) % 4;
        // These two steps map (40 - century) % 4 values of 0, 1, 2, 3 to 0, 1, 3, 5.
        if ( difference == 3 ) difference++;
        if ( difference > 1 )  difference++;
        int num = year % 100;
        num += num / 4;
        num = (num % 7);
        num = (20 - offset - difference - num ) % 7;
        num++;
        num += paschal;
        // Totals above 31 roll into April; 2024's 31 stays in March, giving March 31.
        if ( num > 31 ) {
            num -= 31; month.set(4);
        }
        else        {   month.set(3); }
        day.set(num);
        return true;
    }
    
    /**
     * Sets the month to 11 (November) and the day from the weekday of November 23
     * of the given year.
     */
    public static void setThanksgivingDates(Cursor2 month, Cursor2 day, int year) {
        // The cursor gets 11, while the Calendar call below uses the zero-based 10 for the same
        // month.
        month.set(11);
        Calendar cal =  new GregorianCalendar();
        cal.set(year, 10, 23);
        
        // Each case steps back 1 to 7 days from the 23rd to the Wednesday before it, so the day
        // lands in 16..22; a Sunday 23rd gives 19.
        switch (dayOfWeek(cal.getTime())) {
            case SUNDAY:    day.set(19);	break;
            case MONDAY:    day.set(18);	break;
            case TUESDAY:   day.set(17);	break;
            case WEDNESDAY: day.set(16);	break;
            case THURSDAY:  day.set(22);	break;
            case FRIDAY:    day.set(21);	break;
            case SATURDAY:  day.set(20);	break;
        }
    }
    
    
    /**
     * Forward distance in days from n2 to n1, in 0..6: (THURSDAY, TUESDAY) gives 4 - 2 = 2, and
     * (MONDAY, SATURDAY) wraps to 1 + 7 - 6 = 2.
     */
    private static int daysBetween(final Weekday n1, final Weekday n2) {
        int nn1 = n1.ordinal();
        int nn2 = n2.ordinal();
        int days = nn1;
        if ( nn1 < nn2 ) {
            days += 7;
        }
        days -= nn2;
        return days;
    }
    
    public static Weekday dayOfWeek(long timeInMillis) {
        Calendar cal = new GregorianCalendar();
        cal.setTimeInMillis(timeInMillis);
        // Calendar numbers days from 1 (Sunday) to 7 (Saturday) in the default time zone; the
        // default branch covers 7.
        switch ( cal.get(Calendar.DAY_OF_WEEK) ) {
            case 1:    return Weekday.SUNDAY;
            case 2:    return Weekday.MONDAY;
            case 3:    return Weekday.TUESDAY;
            case 4:    return Weekday.WEDNESDAY;
            case 5:    return Weekday.THURSDAY;
            case 6:    return Weekday.FRIDAY;
            default:   return Weekday.SATURDAY;
        }
    }
    
    public static Weekday dayOfWeek(Date time) {
        return dayOfWeek(time.getTime());
    }
    
    public static Weekday dayOfWeek(GregorianCalendar cal) {
        return dayOfWeek(cal.getTime().getTime());
    }
    
    /**
     * Simple routine to get the short name from the weekday
     *
     * @param day Weekday (e.g. MONDAY)
     * @return local name (e.g. Mon)
     */
    public static String shortName(Weekday day) {
        // getShortWeekdays is indexed by the Calendar constants 1..7 and leaves slot 0 empty,
        // hence ordinal + 1; names follow the default locale.
        return DateFormatSymbols.getInstance().getShortWeekdays()[day.ordinal() + 1];
    }
    
    
    /**
     * Scans forward from the cursor, wrapping 6 to 0, for the next set bit, then moves the cursor
     * one past it so repeated calls list set days in weekly order. At least one of bits 0..6 must
     * be set; describeDays calls this only when one to five are.
     */
    private static Weekday nextSelectedDay(final byte daysActivated,
                                           final Cursor2 selectedDay) {
        int e = selectedDay.get();
        while ( true ) {
            if ( (daysActivated & (1 << e)) != 0 ) break;
            e++;
            if ( e > 6 ) e = 0;
        }

        Weekday wd = Weekday.values()[e];

        e++;
        e = (e <= 6) ? e : 0;
        selectedDay.set(e);

        return wd;
    }
    
    
    /**
     * Same walk as nextSelectedDay but for a clear bit; describeDays calls it only when exactly
     * six bits are set, so it finds the single missing day.
     */
    private static Weekday nextClearDay(final byte daysActivated,
                                        final Cursor2 selectedDay) {
        int e = selectedDay.get();
        while ( true ) {
            if ( (daysActivated & (1 << e)) == 0 ) break;
            e++;
            if ( e > 6 ) e = 0;
        }
        
        Weekday wd = Weekday.values()[e];
        
        e++;
        e = (e <= 6) ? e : 0;
        selectedDay.set(e);
        
        return wd;
    }
    
    /**
     * Gregorian rule: 2024 and 2000 are leap years, 1900 is not.
     */
    public static boolean isLeapYear(final int year) {
        return ((year % 4) == 0  &&  ((year%400) == 0 || (year%100) != 0));
    }
    
    
    /**
     * Index is zero-based, so 0 gives January, in the default locale.
     */
    public static String monthName(final int month) {
        return DateFormatSymbols.getInstance().getMonths()[month];
    }
    
    
    public static String describeDays(final byte daysActivated,
                                       final Weekday firstDayOfWeek,
                                       final String everyDay,
                                       final String everyDayBut) {
        /*
         * figure out how many days are activated (set)
         */
        int g = 0;
        // Only bits 0..6 are counted; bit 7 of the byte is ignored.
        for (int d=0; d<7 ; d++ ) {
            if ( (daysActivated & (1 << d )) != 0 ) g++;
        }
        
        // The start day fixes the listing order and whether a run wraps: Sat, Sun, Mon becomes
        // Sat-Mon with a Saturday start but Mon, Sat, Sun with a Monday start.
        Cursor2 selectedDay = new Cursor2(firstDayOfWeek.ordinal());
        
        switch ( g ) {
            case 0:
                return "";
            case 1:
                return shortName(nextSelectedDay(daysActivated, selectedDay));
            case 2:
                g = 0;
                Weekday firstDay = null, lastDay = null;
                // Two days are always joined with a comma, even when adjacent.
                while ( g++ < 2 ) {
                    if (   ( g == 1 ) ) firstDay = nextSelectedDay(daysActivated, selectedDay);
                    else                 lastDay = nextSelectedDay(daysActivated, selectedDay);
                }
                
                return shortName(firstDay) + ", " + shortName(lastDay);
                
                // consecutive days are shortened to a range, e.g. Tue-Thu, Mon-Fri
            case 3: {
                Weekday [] d = new Weekday[3];
                for (g=0; g<3; g++ ) d[g] = nextSelectedDay(daysActivated, selectedDay);
                // A distance of 2 from the first day to the third means the three are consecutive.
                if ( daysBetween(d[2], d[0]) == 2 ) {
                    return shortName(d[0]) + "-" + shortName(d[2]);
                }
                else {
                    return shortName(d[0]) + ", " + shortName(d[1]) + ", " + shortName(d[2]);
                }
            }
            case 4: {
                Weekday [] d = new Weekday[4];
                for (g=0; g<4; g++ ) d[g] = nextSelectedDay(daysActivated, selectedDay);
                // Tries the whole run of four, then the first three, then the last three; only one
                // range is ever formed.
                if ( daysBetween(d[3], d[0]) == 3 ) {
                    return shortName(d[0]) + "-" + shortName(d[3]);
                }
                else if ( daysBetween( d[2], d[0] ) == 2 ) {
                    return shortName(d[0]) + "-" + shortName(d[2]) + ", " + shortName(d[3]);
                }
                
                else if ( daysBetween(d[3], d[1]) == 2 ) {
                    return shortName(d[0]) + ", " + shortName(d[1]) + "-" + shortName(d[3]);
                }
                else {
                    return shortName(d[0]) + ", " + shortName(d[1]) + ", " + shortName(d[2])
                            + ", " + shortName(d[3]);
                }
            }
            case 5: {
                Weekday [] d = new Weekday[5];
                for (g=0; g<5; g++ ) d[g] = nextSelectedDay(daysActivated, selectedDay);
                // Tests all five, then the first four, the last four, and runs of three at the
                // start, middle and end; pairs stay separate, so with a Sunday start Mon, Tue,
                // Wed, Fri, Sat gives Mon-Wed, Fri, Sat.
                if ( daysBetween(d[4], d[0]) == 4 ) {
                    return shortName(d[0]) + "-" + shortName(d[4]);
                }
                else if ( daysBetween(d[3], d[0]) == 3 ) {
                    return shortName(d[0]) + "-" + shortName(d[3]) + ", " + shortName(d[4]);
                }
                else if ( daysBetween(d[4],d[1]) == 3 ) {
                    return shortName(d[0]) + ", " + shortName(d[1]) + "-" + shortName(d[4]);
                }
                else if ( daysBetween( d[2], d[0] ) == 2 ) {
                    return shortName(d[0]) + "-" + shortName(d[2]) + ", " + shortName(d[3])
                            + ", " + shortName(d[4]);
                }
                else if ( daysBetween(d[3], d[1]) == 2 ) {
                    return shortName(d[0]) + ", " + shortName(d[1]) + "-" + shortName(d[3])
                            + ", " + shortName(d[4]);
                }
                
                else if ( daysBetween(d[4], d[2]) == 2 ) {
                    return shortName(d[0]) + ", " + shortName(d[1]) + ", " + shortName(d[2])
                            + "-" + shortName(d[4]);
                }
                else {
                    return shortName(d[0]) + ", " + shortName(d[1]) + ", " + shortName(d[2])
                            + ", " + shortName(d[3]) + ", " + shortName(d[4]);
                }
            }
            case 6:
                // With six bits set, the text names the one clear day after everyDayBut.
                return everyDayBut + " " + shortName(nextClearDay(daysActivated, selectedDay));
            default:
                // Reached when all seven bits are set.
                return everyDay;
        }
    }
}
