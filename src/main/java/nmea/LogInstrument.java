package nmea;

/**
 * A log, speed through water (VHW): NMEA type 16. The icon id is not kept.
 */
public class LogInstrument extends Instrument {
	public LogInstrument(String name, int iconId) {
		// The bit 16 is the one connections test to pass log sentences.
		super(name, 16);
	}
}
