/*
 * Turns a holiday rule into a month and day for one given year. Each Holiday holds a type, a base
 * date and a signed day offset. computeDate picks a start date by type: the base date, Easter
 * Sunday, or a DateUtil helper. It shifts that date by the type's own distance plus the offset
 * through GregorianCalendar, then writes month, day and packed value into the caller's MonthDay.
 * On false the date argument is left untouched, since every failing branch returns before writing
 * it.
 */
package waterway;

import app.core.DateUtil;
import java.util.Calendar;
import java.util.GregorianCalendar;
import app.util.Cursor2;

public class Holiday {
    private HolidayType type;
    /**
     * Days added on top of each type's own shift; as a byte it stays within -128 to 127.
     */
    byte offset;
    /**
     * Read only for FIXEDDATE holidays.
     */
    MonthDay base;

    Holiday(HolidayType holidayType, MonthDay base, byte offset) {
        this.type = holidayType;
        this.base = base;
        this.offset = offset;
    }

    // Fills date with this holiday's date in the given year; false when it does not occur that year.
    public boolean computeDate(MonthDay date, int year) {
        // EASTER and the types that are not based on Easter keep the stored offset unchanged.
        int theOffset = offset;
        if (type == HolidayType.FIXEDDATE) {
            // A 29 February holiday is skipped in other years, not moved to 28 February.
            if (base.month == 2 && base.day == 29 && !DateUtil.isLeapYear(year))
                return false;
            date.month = base.month;
            date.day = base.day;
        } else if (isEasterBased()) {
            Cursor2 eMonth = new Cursor2();
            Cursor2 eDay = new Cursor2();
            if (!DateUtil.setEasterDates(eMonth,eDay,year)) return false;
            date.month = (byte)eMonth.getValue();
            date.day = (byte)eDay.getValue();
            switch (type) {
                // These additions move from the Easter Sunday date; Good Friday is two days before it.
                case GOODFRIDAY: theOffset = offset - 2; break;
                case EASTERMONDAY: theOffset = offset + 1; break;				// From the Easter Sunday, add one day to get to easter Monday
                case ASCENSIONDAY: theOffset = offset + 39; break;				// Add 39 days to the Easter Sunday
                case PENTECOST: theOffset = offset + 49; break;
                case PENTECOSTMONDAY: theOffset = offset + 50; break;			// Pentecost Monday, is Sunday + 50 days
                case CORPUSCHRISTI: theOffset = offset + 60; break;
                default: break;
            }
        } else if (type == HolidayType.NLKONINGINNEDAG) {
            Cursor2 eMonth = new Cursor2();
            Cursor2 eDay = new Cursor2();
            if (!DateUtil.setKingsDayDates(eMonth,eDay,year)) return false;
            date.month = (byte)eMonth.getValue();
            date.day = (byte)eDay.getValue();
        } else if (type == HolidayType.NLBEVRIJDINGSDAG5) {
            // Only every fifth year after 1945 qualifies, so 1950 and 1955 give 5 May while 1945
            // and 1951 return false.
            if (year <= 1945) return false;
            if ((year % 5) != 0) return false;
            date.month = 5;
            date.day = 5;
        } else if (type == HolidayType.DEBUSSUNDBETTAG) {
            Cursor2 eMonth = new Cursor2();
            Cursor2 eDay = new Cursor2();
            DateUtil.setThanksgivingDates(eMonth,eDay,year);
            date.month = (byte)eMonth.getValue();
            date.day = (byte)eDay.getValue();
        } else {
            return false;
        }

        // Example: EASTERMONDAY with offset 0 and Easter Sunday on 31 March gives theOffset 1, so
        // the calendar rolls over to 1 April. A total of zero skips the calendar.
        if (theOffset != 0) {
            GregorianCalendar calendar = new GregorianCalendar();
            // date.month is 1-based, GregorianCalendar months are 0-based.
            calendar.set(year, date.month - 1, date.day);
            // The addition carries across month and year ends, but only month and day are written
            // back, so a shift past 31 December yields a January date with no year change
            // reported.
            calendar.add( Calendar.DAY_OF_YEAR, theOffset );
            date.month = (byte)(calendar.get(Calendar.MONTH) + 1);
            date.day = (byte)calendar.get(Calendar.DAY_OF_MONTH);
        }
        // Callers compare the packed value.
        date.packed = new MonthDay(date.day, date.month).packed;
        return true;
    }

    /**
     * EASTER is included although computeDate adds no shift for it, so it lands on Easter Sunday
     * plus offset.
     */
    public boolean isEasterBased() {
        return type == HolidayType.GOODFRIDAY || type == HolidayType.EASTER ||
                type == HolidayType.EASTERMONDAY || type == HolidayType.ASCENSIONDAY ||
                type == HolidayType.PENTECOST || type == HolidayType.PENTECOSTMONDAY ||
                type == HolidayType.CORPUSCHRISTI;
    }

    public enum HolidayType {
        FIXEDDATE, GOODFRIDAY, EASTER, EASTERMONDAY, ASCENSIONDAY,
        PENTECOST, PENTECOSTMONDAY, CORPUSCHRISTI,
        NLKONINGINNEDAG, NLBEVRIJDINGSDAG5, DEBUSSUNDBETTAG
    }

}
