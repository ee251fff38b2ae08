package chart.label;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

import app.core.DrawableResources;
import app.core.StringDefaults;

/**
 * Keeps the NMEA connections in SharedPreferences under per-index keys, for example "conn3name",
 * "conn3type", "conn3enabled", "conn3host", "conn3port" and "conn3instruments" (the bound NMEA
 * types, comma separated). The first two connections are always the phone's own GPS and the
 * "No connection" placeholder. Each change rewrites the whole file.
 */
public class ConnectionManager {
	private final SharedPreferences prefs;
	private final ArrayList<BaseLabel> connections = new ArrayList<>();

	public ConnectionManager(Context context) {
		prefs = context.getSharedPreferences("Seltefen.DKW1800.Settings.Connections", Context.MODE_PRIVATE);
		// The two fixed entries always come first; save() writes them too, so they are stored at
		// indexes 0 and 1.
		connections.add(new DefaultLabel(0, DrawableResources.typeOneDeviceIcon));
		connections.add(new PlaceholderLabel(context.getString(StringDefaults.placeholderName), DrawableResources.defaultIcon));
		for (int i = 0; i < prefs.getInt("connectionCount", 0); i++) {
			String key = "conn" + i;
			String name = prefs.getString(key + "name", "");
			int type = prefs.getInt(key + "type", -1);
			String host = prefs.getString(key + "host", "");
			// A stored name already in the list updates that entry instead of adding one; this is
			// how the fixed entries get their saved state.
			BaseLabel connection = getConnection(name);
			if (connection == null) {
				// The Bluetooth address is stored under "host".
				if (type == 1) {
					connection = new BluetoothConnection(name, host);
				} else if (type == 2) {
					connection = new ReferencedSymbol(name, type, host, prefs.getInt(key + "port", 0));
				} else if (type == 4) {
					connection = new RangedSymbol(name, type, prefs.getInt(key + "port", 0));
				} else if (type == 5) {
					connection = new BaseSymbol(name, type, host, prefs.getInt(key + "port", 0));
				} else {
					// Unknown or missing types (-1) are skipped, and the next save() loses them
					// for good.
					continue;
				}
				connections.add(connection);
			}
			connection.setEnabled(prefs.getBoolean(key + "enabled", true));
			// The stored string ends in a comma, such as "1,8,"; split drops the trailing empty
			// part, and the check skips the single "" of an empty string. A non-number throws
			// NumberFormatException out of the constructor.
			for (String nmeaType : prefs.getString(key + "instruments", "").split(",")) {
				if (!nmeaType.isEmpty()) {
					connection.addInstrumentType(Integer.parseInt(nmeaType));
				}
			}
		}
	}

	/** Same as the constructor; it reloads from preferences on every call. */
	public static ConnectionManager getInstance(Context context) {
		// Instances share no state: a save() from one overwrites whatever another saved.
		return new ConnectionManager(context);
	}

	/** The connection with this name, or null; typed as the caller needs it. */
	@SuppressWarnings("unchecked")
	public <T extends BaseLabel> T getConnection(String name) {
		for (BaseLabel connection : connections) {
			if (connection.getName().equals(name)) {
				// Unchecked: asking for the wrong subtype throws ClassCastException at the caller.
				return (T) connection;
			}
		}
		return null;
	}

	public ArrayList<BaseLabel> getConnections() {
		return connections;
	}

	/**
	 * The name is the key: a connection with an equal name is replaced, and the new one keeps the
	 * instruments bound to the old one; otherwise it is appended.
	 */
	public void saveConnection(BaseLabel connection) {
		BaseLabel old = getConnection(connection.getName());
		if (old == null) {
			connections.add(connection);
		} else {
			// Re-saving the same object has nothing to copy.
			if (old != connection) {
				for (int nmeaType : old.getInstruments()) {
					// The result holds both the new connection's types and the old ones.
					connection.addInstrumentType(nmeaType);
				}
			}
			connections.set(connections.indexOf(old), connection);
		}
		save();
	}

	public void removeConnection(BaseLabel connection) {
		// Removes by name, so an equal-named copy removes the stored entry; an unknown name
		// removes nothing but still saves.
		connections.remove(getConnection(connection.getName()));
		save();
	}

	public void addTcpConnection(String name, String host, int port) {
		saveConnection(new ReferencedSymbol(name, 2, host, port));
	}

	public void addUdpConnection(String name, int port) {
		saveConnection(new RangedSymbol(name, 4, port));
	}

	/** The two texts are not used; the only caller passes them empty. */
	public void addExtendedConnection(String name, String host, String extra1, int port, String extra2, int type) {
		saveConnection(new BaseSymbol(name, type, host, port));
	}

	public void addBluetoothConnection(String name, String address) {
		saveConnection(new BluetoothConnection(name, address));
	}

	private void save() {
		// Cleared first so keys of entries past the new count, as after a removal, do not linger.
		SharedPreferences.Editor editor = prefs.edit().clear().putInt("connectionCount", connections.size());
		for (int i = 0; i < connections.size(); i++) {
			BaseLabel connection = connections.get(i);
			String key = "conn" + i;
			StringBuilder instruments = new StringBuilder();
			for (int nmeaType : connection.getInstruments()) {
				instruments.append(nmeaType).append(',');
			}
			editor.putString(key + "name", connection.getName())
					.putInt(key + "type", connection.getType())
					.putBoolean(key + "enabled", connection.isEnabled())
					.putString(key + "instruments", instruments.toString());
			if (connection instanceof BaseSymbol) {
				editor.putString(key + "host", ((BaseSymbol) connection).getHost())
						.putInt(key + "port", ((BaseSymbol) connection).getPort());
			} else if (connection instanceof BluetoothConnection) {
				editor.putString(key + "host", ((BluetoothConnection) connection).getAddress());
			}
		}
		// Writes to disk before returning.
		editor.commit();
	}
}
