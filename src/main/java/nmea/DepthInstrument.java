package nmea;

/**
 * A depth sounder (DBT, DPT): NMEA type 32. The icon id is not kept.
 */
public class DepthInstrument extends Instrument {
	public DepthInstrument(String name, int iconId) {
		// The bit 32 is the one connections test to pass depth sentences.
		super(name, 32);
	}
}
