package nmea;

/**
 * A GPS receiver (RMC, GSV, GSA): NMEA type 1. The icon id is not kept.
 */
public class GpsInstrument extends Instrument {
	public GpsInstrument(String name, int iconId) {
		// The bit 1 is the one connections test to pass GPS sentences.
		super(name, 1);
	}
}
