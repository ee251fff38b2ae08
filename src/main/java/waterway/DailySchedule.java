/*
 * A named schedule valid over a date range. It maps weekdays to the day pattern of opening slots
 * that applies on them, and OpeningSchedule uses it to pick a day's slots.
 */
package waterway;

import app.core.DateUtil;
import java.util.ArrayList;

public class DailySchedule {
	/**
	 * Year bounds that covers uses to split a range running past the year end.
	 */
	private static final MonthDay startOfYear = new MonthDay(1, 1);
	private static final MonthDay endOfYear = new MonthDay(31, 12);

	private String name;
	private DateRange period;
	/**
	 * Indexed by Weekday ordinal; a day without a rule stays null, and tryDate treats that as no
	 * opening.
	 */
	private DayPattern[] rulesByDay = new DayPattern[7];
	private ArrayList<DayPattern> rules = new ArrayList<DayPattern>();

	DailySchedule(DateRange period, String name) {
		this.name = name;
		this.period = period;
	}

	DayPattern addRule(byte days, ArrayList<TimeSlot> scl) {
		DayPattern r = new DayPattern(days, scl);
		this.rules.add(r);

		byte day = 1;

		// Bit n of the mask selects weekday ordinal n, so mask 5 fills entries 0 and 2. A later
		// rule overwrites an earlier one on any day they share.
		for (int dayIndex = 0; dayIndex < 7; dayIndex++) {
			if ((days & day) == day)
				rulesByDay[dayIndex] = r;

			day <<= 1;
		}
		return r;
	}

	public DayPattern getRule(int ruleIndex) {
		return this.rules.get(ruleIndex);
	}

	public int getRuleCount() {
		return this.rules.size();
	}

	DayPattern getRuleFor(DateUtil.Weekday weekday) {
		return this.rulesByDay[weekday.ordinal()];
	}

	public String getName() {
		return name;
	}

	public DateRange getPeriod() {
		return period;
	}

	/**
	 * Decided on packed month-day values, start and end included; a range whose end lies before
	 * its start runs across the year end.
	 */
	boolean covers(MonthDay date) {
		if (this.period.getStart().packed <= this.period.getEnd().packed) {
			return date.packed >= this.period.start.packed && date.packed <= this.period.end.packed;
		} else {
			return (date.packed >= this.period.start.packed && date.packed <= endOfYear.packed) ||
					(date.packed >= startOfYear.packed && date.packed <= this.period.end.packed);
		}
	}

}
