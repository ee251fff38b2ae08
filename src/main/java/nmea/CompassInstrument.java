package nmea;

/**
 * A compass (HDG, HDT): NMEA type 4. The icon id is not kept.
 */
public class CompassInstrument extends Instrument {
	public CompassInstrument(String name, int iconId) {
		// The bit 4 is the one connections test to pass compass sentences.
		super(name, 4);
	}
}
