/*
 * A holiday-bound override of the normal schedule, matched by findPeriod and applied by tryDate.
 * Its kind keeps the structure shut, runs it as normal, runs it as a fixed weekday, or uses its
 * own slots. Flag bits choose same or next day, a limited period adds an earliest time (to), and a
 * flagged period adds a cut-off (from).
 */
package waterway;

import app.core.DateUtil;
import java.util.ArrayList;

public class OperationPeriod {
	public enum OperationKind {
		NOOPERATION,
		ASNORMAL,
		ASWEEKDAY,
		ASSPECIFIED
	}

	final OperationKind kind;
	final byte flags;
	final DateUtil.Weekday mode;
	ArrayList<Holiday> dateRules;

	final DayPattern dayPattern;
	final boolean flagged;
	final SplitInt from;
	final boolean limited;
	final SplitInt to;

	OperationPeriod(ArrayList<Holiday> dates, OperationKind kind, DateUtil.Weekday mode, RegionMasks.WwdMode wwdMode, ArrayList<TimeSlot> scl, boolean flagged, SplitInt from, boolean limited, SplitInt to, byte flags) {

		this.mode = mode;
		this.dateRules = new ArrayList<Holiday>();
		dateRules.addAll(dates);
		// The slots are wrapped in a pattern with no weekday bits; tryDate reads it only for
		// ASSPECIFIED.
		this.dayPattern = new DayPattern((byte) 0, scl);
		this.flagged = flagged;
		this.from = from;
		this.limited = limited;
		this.to = to;
		this.kind = kind;
		this.flags = flags;
	}

	public boolean appliesTo(boolean nextDay) {
		// bit 1: next day, bit 0: same day
		if (nextDay)
			return (this.flags & 2) != 0;
		else
			return (this.flags & 1) != 0;
	}

	public Holiday getDateRule(int dateRangeIndex) {
		return dateRules.get(dateRangeIndex);
	}

	public int getDateRuleCount() {
		return this.dateRules.size();
	}

	public DateUtil.Weekday getMode() {
		return mode;
	}

	public DayPattern getDayPattern() {
		return dayPattern;
	}

	public boolean isFlagged() {
		return flagged;
	}

	public SplitInt getFrom() {
		return from;
	}

	public boolean isLimited() {
		return limited;
	}

	public SplitInt getTo() {
		return to;
	}

	public OperationKind getKind() {
		return this.kind;
	}
}
