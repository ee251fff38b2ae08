package chart.label;

import app.core.DrawableResources;

/**
 * A Bluetooth NMEA device (type 1), known by its hardware address.
 */
public class BluetoothConnection extends BaseLabel {
	private final String address;

	public BluetoothConnection(String name, String address) {
		super(1, DrawableResources.connTypeOneIcon);
		this.code = name;
		this.address = address;
	}

	public String getAddress() {
		return address;
	}

	@Override
	public String getCode() {
		// Lists show the hardware address; ConnectionManager stores it under the "host" key.
		return address;
	}
}
