package nmea;

/**
 * An instrument of NMEA type 128: NMEA type 128. The icon id is not kept.
 */
public class Nmea128Instrument extends Instrument {
	public Nmea128Instrument(String name, int iconId) {
		// The bit 128 is the one connections test to pass these sentences.
		super(name, 128);
	}
}
