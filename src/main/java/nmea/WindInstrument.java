package nmea;

/**
 * A wind meter (MWV): NMEA type 8. The icon id is not kept.
 */
public class WindInstrument extends Instrument {
	public WindInstrument(String name, int iconId) {
		// The bit 8 is the one connections test to pass wind sentences.
		super(name, 8);
	}
}
