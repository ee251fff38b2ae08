package nmea;

/**
 * An instrument of NMEA type 64 (BWC, bearing and distance to a waypoint): NMEA type 64. The icon id is not kept.
 */
public class Nmea64Instrument extends Instrument {
	public Nmea64Instrument(String name, int iconId) {
		// The bit 64 is the one connections test to pass BWC sentences.
		super(name, 64);
	}
}
