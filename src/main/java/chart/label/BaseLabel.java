package chart.label;

import java.util.ArrayList;

/**
 * An NMEA data source that instruments are bound to: the phone's own GPS (type 0), Bluetooth (1),
 * TCP (2), UDP (4), an extended network source (5) or the "No connection" placeholder (9). It holds
 * the NMEA types of the instruments bound to it (1 GPS, 2 AIS, 4 heading, 8 wind, 16 log, 32 depth,
 * 64 BWC), which decide the sentences that are taken from it.
 */
public class BaseLabel {
	/** The connection's name. */
	protected String code;
	private final int type;
	private final int iconResource;
	private boolean enabled = true;
	private final ArrayList<Integer> instruments = new ArrayList<>();

	public BaseLabel(int type, int iconResource) {
		this.type = type;
		this.iconResource = iconResource;
	}

	public String getName() {
		return code;
	}

	/** The text that identifies the source; network and Bluetooth sources give their address. */
	public String getCode() {
		return code;
	}

	public String getStatus() {
		return enabled ? "on" : "off";
	}

	public int getType() {
		return type;
	}

	public int getIconResource() {
		return iconResource;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * The live list, not a copy: callers that change it change the connection.
	 */
	public ArrayList<Integer> getInstruments() {
		return instruments;
	}

	/** Each type is held once. */
	public void addInstrumentType(int nmeaType) {
		// Integer.equals compares values, so a type already held is ignored.
		if (!instruments.contains(nmeaType)) {
			instruments.add(nmeaType);
		}
	}

	public void removeInstrumentType(int nmeaType) {
		// valueOf makes this remove(Object); with a plain int it would remove by index, so 8 would
		// take the ninth entry.
		instruments.remove(Integer.valueOf(nmeaType));
	}

	/** Spinners and lists show the name. */
	@Override
	public String toString() {
		return code;
	}
}
