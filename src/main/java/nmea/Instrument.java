package nmea;

import app.instrument.Device;
import chart.label.BaseLabel;

/**
 * An NMEA instrument (a device of type 0) that takes one kind of data from the connection it is
 * bound to. Its NMEA type is one bit: 1 GPS, 2 AIS, 4 compass, 8 wind, 16 log, 32 depth, 64 BWC,
 * 128; a connection passes a sentence on only for the types bound to it.
 */
public abstract class Instrument extends Device {
	private final int nmeaType;
	private BaseLabel connection;

	protected Instrument(String name, int nmeaType) {
		super(0, nmeaType);
		this.name = name;
		this.nmeaType = nmeaType;
	}

	public int getNmeaType() {
		return nmeaType;
	}

	public BaseLabel getConnection() {
		return connection;
	}

	/**
	 * The connection is stored as given, with no check against the NMEA type.
	 */
	public void setConnection(BaseLabel connection) {
		this.connection = connection;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/** -1 when the instrument is bound to no connection, else the connection's type. */
	public int getConnectionIndex() {
		return connection == null ? -1 : connection.getType();
	}

	/** The name of the connection. */
	public String getDescription() {
		// When unbound this gives an empty string, not null, and so does getDetails.
		return connection == null ? "" : connection.getName();
	}

	/** The address of the connection. */
	public String getDetails() {
		return connection == null ? "" : connection.getCode();
	}
}
