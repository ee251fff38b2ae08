/*
 * Checks the DateUtil holiday rules, which write a month and a day into the two Cursor2 fields
 * that date() joins for comparison. It also checks weekday lookup, descriptions of weekday bit
 * masks and month names.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.util.Cursor2;

@RunWith(RobolectricTestRunner.class)
public class DateUtilTest {
	private final Cursor2 month = new Cursor2();
	private final Cursor2 day = new Cursor2();

	private String date() {
		return month.get() + "-" + day.get();
	}

	@Test
	public void holidayDates() {
		DateUtil.setEasterDates(month, day, 2024);
		// The month written by these setters counts from 1, as the asserted strings show.
		assertEquals("3-31", date());
		DateUtil.setEasterDates(month, day, 2025);
		assertEquals("4-20", date());
		// For this early year setEasterDates returns false instead of setting a date.
		assertFalse(DateUtil.setEasterDates(month, day, 1500));

		// King's Day moves to Saturday 26 April when the 27th is a Sunday; Queen's Day was 30 April.
		DateUtil.setKingsDayDates(month, day, 2025);
		assertEquals("4-26", date());
		DateUtil.setKingsDayDates(month, day, 2024);
		assertEquals("4-27", date());
		DateUtil.setKingsDayDates(month, day, 2008);
		assertEquals("4-30", date());

		// Buss- und Bettag: the Wednesday before 23 November.
		DateUtil.setThanksgivingDates(month, day, 2024);
		assertEquals("11-20", date());
		DateUtil.setThanksgivingDates(month, day, 2023);
		assertEquals("11-22", date());
	}

	@Test
	public void weekdaysAndDayLists() {
		// GregorianCalendar takes a zero-based month, so 2 is March, the same index monthName
		// accepts below.
		assertEquals(DateUtil.Weekday.FRIDAY, DateUtil.dayOfWeek(new java.util.GregorianCalendar(2024, 2, 15)));
		// In these masks bit 0 is Sunday and bits 1 to 6 are Monday to Saturday, as the three
		// asserted texts show; 0x3E sets bits 1 to 5, which is described as one range.
		byte workdays = 0x3E;
		assertEquals("Mon-Fri", DateUtil.describeDays(workdays, DateUtil.Weekday.MONDAY, "daily", "except"));
		assertEquals("Sat, Sun", DateUtil.describeDays((byte) 0x41, DateUtil.Weekday.MONDAY, "daily", "except"));
		// 0x2E sets Monday to Wednesday and Friday: the consecutive days become a range, and the
		// lone day follows after a comma.
		assertEquals("Mon-Wed, Fri", DateUtil.describeDays((byte) 0x2E, DateUtil.Weekday.MONDAY, "daily", "except"));
		assertEquals("March", DateUtil.monthName(2));
	}
}
