/*
 * Holds the period, schedule, day pattern and slot behind an opening found by nextOpening, which
 * clears them first.
 */
package waterway;

public class TimeMatch {
	public enum OperationType {
		wotUnknown,
		wotSelfService,
		wotRemoteControl,
		wotSelfRemote,
		wotDetection,
		wotButton,
		wotMobileCrew,
		wotKeeper,
		wotKey,
		wotReadError
	}

	public OperationPeriod operationPeriod= null;
	public DailySchedule dailySchedule= null;
	public DayPattern dayPattern= null;
	public TimeSlot timeSlot= null;
}
