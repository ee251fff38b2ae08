/*
 * Finds the next time a structure can be passed, stepping forward day by day from a reference
 * time. For each day, tryDate first looks for a holiday-bound operation period, which can close
 * the day, borrow another weekday's rules or supply its own slots. Otherwise it uses the weekday's
 * pattern from the last daily schedule that covers the date. The chosen slot goes into a shared
 * TimeMatch, and the wait in seconds goes into an Accumulator.
 */
package waterway;

import app.util.Accumulator;
import app.util.Cursor2;
import app.core.DateUtil;
import app.core.Vec3;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.UUID;

public class OpeningSchedule extends ManagedArea {
	int cachedIndex = -1;

	protected final String label;
	protected final ArrayList<DailySchedule> dailySchedules;
	protected final ArrayList<OperationPeriod> periods;

	TimeMatch.OperationType operation;

	public OpeningSchedule(WaterwayNetwork registry, UUID lockContainerKey, int loadCanal,
			StructureInfo.StructureKind structureKind, String connector, String internal, Vec3 internal0,
			Fairway tube, double tubeDist, boolean fairwayAdjacent, AreaInfo areaInfo, String km,
			String vaId, int priority, String areaCode, String areaFax, String areaHomepage, String remarks,
			String label, TimeMatch.OperationType useType, ArrayList<DailySchedule> dailySchedules,
			ArrayList<OperationPeriod> operationPeriods) {
		// The base's flag is true only when daily schedules exist, the operation is not remote
		// control, and the owner is NL_MUNICIPALITY.
		super(registry, lockContainerKey, loadCanal, structureKind, connector, internal, internal0, tube, tubeDist,
				fairwayAdjacent, areaInfo, km, vaId, priority, areaCode, areaFax, areaHomepage,
				dailySchedules.size() > 0 && useType != TimeMatch.OperationType.wotRemoteControl
						&& areaInfo.owner == ManagedAreaOwner.NL_MUNICIPALITY,
				remarks);
		this.label = label;
		// New lists are built here, so later changes to the caller's lists do not alter this
		// schedule.
		this.dailySchedules = new ArrayList<>(dailySchedules);
		this.periods = new ArrayList<>(operationPeriods);
		this.operation = useType;
	}

	private DailySchedule findDailySchedule(MonthDay date) {
		// Scanning from last to first means the schedule added last wins where schedules overlap;
		// the result is null when none covers the date.
		for (int dayScheduleIndex = dailySchedules.size() - 1; dayScheduleIndex >= 0; dayScheduleIndex--) {
			DailySchedule schedule = dailySchedules.get(dayScheduleIndex);
			if (schedule.covers(date)) {
				return schedule;
			}
		}
		return null;
	}

	/**
	 * Returns the first period in list order that applies to the same or next day and has a
	 * holiday rule whose date in that year equals the date. Rules that compute no date are
	 * skipped.
	 */
	private OperationPeriod findPeriod(MonthDay date, int year, boolean nextDay) {
		final int numOperationPeriods = periods.size();
		for (int operationPeriodIndex = 0; operationPeriodIndex < numOperationPeriods; operationPeriodIndex++) {
			OperationPeriod period = periods.get(operationPeriodIndex);
			if (period.appliesTo(nextDay)) {
				for (int holidayIndex = period.getDateRuleCount() - 1; holidayIndex >= 0; holidayIndex--) {
					Holiday hol = period.getDateRule(holidayIndex);
					MonthDay holidayDate = new MonthDay();
					if (hol.computeDate(holidayDate, year)) {
						if (holidayDate.packed == date.packed)
							return period;
					}

				}
			}
		}
		return null;
	}

	private boolean tryDate(TimeMatch tm, SplitInt time, GregorianCalendar transitTime, boolean nextDay) {
		DailySchedule dailySchedule = null;
		OperationPeriod period = null;
		DayPattern rules = null;
		int year = transitTime.get(Calendar.YEAR);
		// Calendar months count from 0, hence the +1; MonthDay takes the day first and then the
		// month.
		MonthDay monthDay = new MonthDay(transitTime.get(Calendar.DAY_OF_MONTH),
				transitTime.get(Calendar.MONTH) + 1);

		period = this.findPeriod(monthDay, year, nextDay);
		if (period != null) {
			switch (period.getKind()) {
			case NOOPERATION:
				return false;

			case ASNORMAL:
			case ASWEEKDAY:
				dailySchedule = findDailySchedule(monthDay);
				if (dailySchedule == null)
					return false;
				// ASNORMAL uses the date's real weekday, while ASWEEKDAY uses the period's
				// configured weekday. ASSPECIFIED instead takes the period's own pattern and
				// leaves dailySchedule null.
				DateUtil.Weekday day = period.getKind() == OperationPeriod.OperationKind.ASNORMAL
						? DateUtil.dayOfWeek(transitTime)
						: period.getMode();
				rules = dailySchedule.getRuleFor(day);

				if (rules == null)
					return false;
				break;

			case ASSPECIFIED:
				rules = period.getDayPattern();
				break;
			}

			// A limited period moves the earliest time up to at least its to time.
			if (period.isLimited()) {
				time.setValue(Math.max(time.value, period.getTo().value));
			}
		} else {
			dailySchedule = findDailySchedule(monthDay);
			if (dailySchedule == null)
				return false;

			rules = dailySchedule.getRuleFor(DateUtil.dayOfWeek(transitTime));
			if (rules == null)
				return false;
		}

		Cursor2 s = new Cursor2();
		if (!rules.selectRule(s, time, nextDay))
			return false;

		TimeSlot r = rules.getRule(s.index());
		// The time becomes at least the end of the chosen slot, and nextOpening turns that into
		// the opening moment.
		time.setValue(Math.max(time.value, r.getTimeRange().high.value));

		// A flagged period rejects the day once that time reaches its from time.
		if (period != null && period.isFlagged() && time.value >= period.getFrom().value) {
			return false;
		}
		tm.operationPeriod = period;
		tm.dailySchedule = dailySchedule;
		tm.dayPattern = rules;
		tm.timeSlot = r;
		return true;
	}

	public DailySchedule getDailySchedule(int dailyScheduleIndex) {
		return dailySchedules.get(dailyScheduleIndex);
	}

	public int getDailyScheduleCount() {
		return dailySchedules.size();
	}

	public boolean nextOpening(TimeMatch tm, Accumulator result, long referenceDate, int maxHorizon, boolean nextDay) {
		tm.operationPeriod = null;
		tm.dailySchedule = null;
		tm.dayPattern = null;
		tm.timeSlot = null;
		result.set(0.0);

		if (dailySchedules.size() == 0 && periods.size() == 0)
			return false;

		GregorianCalendar transitDate = new GregorianCalendar();

		transitDate.setTimeInMillis(referenceDate);
		SplitInt time = new SplitInt(transitDate.get(Calendar.HOUR_OF_DAY), transitDate.get(Calendar.MINUTE));

		GregorianCalendar deadline = (GregorianCalendar) transitDate.clone();
		// look ahead at most 366 days (in seconds), plus two hours
		deadline.add(Calendar.SECOND, Math.min(31622400, maxHorizon)
				+ 2 * 3600);
		// A partial day counts as a whole day: a 1-day horizon plus the two hours gives 93600 seconds, two days.
		int numDays = (int) ((deadline.getTimeInMillis() - transitDate.getTimeInMillis() + (1000 * 24 * 3600) - 1)
				/ (1000 * 24 * 3600));

		// After a failed day the date advances one day and the time resets to 0, so only the first
		// day searches from the reference time.
		for (int day = 0; day < numDays; day++) {
			if (tryDate(tm, time, transitDate, nextDay)) {
				transitDate.set(Calendar.HOUR_OF_DAY, time.highByte);
				transitDate.set(Calendar.MINUTE, time.lowByte);

				// The wait is in whole seconds from the reference. A match beyond maxHorizon still
				// fills tm and result but returns false.
				result.set((transitDate.getTime().getTime() - referenceDate) / 1000);

				return result.get() <= maxHorizon;
			}

			transitDate.add(Calendar.DAY_OF_YEAR, 1);
			time.setValue(0);
		}

		return false;
	}
}
