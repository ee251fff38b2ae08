/*
 * One opening slot with a vessel type, a label, day flags and a time range. DayPattern matches on
 * its low end, and OpeningSchedule waits until its high end.
 */
package waterway;

public class TimeSlot {
	private RegionMasks.WwdMode vesselType;
	private String defaultLabel;
	private byte flags;
	private WordPair timeRange;

	/**
	 * The mask argument becomes the day flags that appliesTo reads.
	 */
	TimeSlot(RegionMasks.WwdMode vot, String defaultLabel, byte amputationMask, WordPair timeRange) {
		this.vesselType = vot;
		this.defaultLabel = defaultLabel;
		this.flags = amputationMask;
		this.timeRange = timeRange;
	}

	boolean appliesTo(boolean nextDay) {
		// bit 1: next day, bit 0: same day
		if (nextDay)
			return (this.flags & 2) != 0;
		else
			return (this.flags & 1) != 0;
	}

	public byte getFlags() {
		return flags;
	}

	public WordPair getTimeRange() {
		return timeRange;
	}

}
