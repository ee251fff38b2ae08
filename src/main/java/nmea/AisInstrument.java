package nmea;

/**
 * An AIS receiver (VDM): NMEA type 2. The icon id is not kept.
 */
public class AisInstrument extends Instrument {
	public AisInstrument(String name, int iconId) {
		// The bit 2 is the one connections test to pass AIS sentences.
		super(name, 2);
	}
}
