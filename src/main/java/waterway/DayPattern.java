/*
 * The weekdays a pattern is meant for, together with its ordered opening slots.
 */
package waterway;

import app.util.Cursor2;
import java.util.ArrayList;

public class DayPattern {
	private byte weekdays;
	private ArrayList<TimeSlot> rules;

	DayPattern(byte flags, ArrayList<TimeSlot> scl) {
		this.weekdays = flags;
		this.rules = new ArrayList<TimeSlot>();
		rules.addAll(scl);
	}

	/**
	 * Picks the first slot in list order that starts strictly after the given time and applies to
	 * the requested same or next day. The cursor gets its index, or -1 when nothing matches.
	 */
	boolean selectRule(Cursor2 rc, SplitInt time, boolean nextDay) {
		int ruleCount = rules.size();

		for (int ruleIndex = 0; ruleIndex < ruleCount; ruleIndex++) {
			TimeSlot r = rules.get(ruleIndex);

			if (time.value < r.getTimeRange().low.value && r.appliesTo(nextDay)) {
				rc.setIndex(ruleIndex);
				return true;
			}
		}
		rc.setIndex(-1);
		return false;
	}

	public byte getWeekdays() {
		return weekdays;
	}

	public TimeSlot getRule(int slotIndex) {
		return rules.get(slotIndex);
	}

	public int getRuleCount() {
		return rules.size();
	}

}
