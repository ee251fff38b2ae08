/*
 * Loads instruments from a private SharedPreferences file whose keys are built from an entry
 * index, links each one to a connection label, and rewrites the whole file after every change. The
 * constructor reads instrumentCount entries. Only type 0 entries whose nmeaType is one of eight
 * single-bit values become Instrument objects. Each loaded instrument gets the label named in
 * connName, or else a default or placeholder label. Its NMEA type is cleared from all labels and
 * added to its own, and each touched label is saved through ConnectionManager. addOrReplace and
 * removeByName match by name and then call save.
 */
package app.instrument;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

import app.actcode.ActCodeStore;
import app.actcode.DeviceId;
import app.core.Dimens;
import app.core.DrawableResources;
import app.core.StringDefaults;

import chart.label.BaseLabel;
import chart.label.ConnectionManager;
import chart.label.DefaultLabel;
import chart.label.PlaceholderLabel;

import nmea.Instrument;
import nmea.GpsInstrument;
import nmea.AisInstrument;
import nmea.CompassInstrument;
import nmea.WindInstrument;
import nmea.LogInstrument;
import nmea.DepthInstrument;
import nmea.Nmea64Instrument;
import nmea.Nmea128Instrument;

public class InstrumentStore {
    private SharedPreferences prefs;

    /**
     * Devices in load order. Index i in this list matches the "instr" + i key prefix written by
     * save.
     */
    private ArrayList<Device> instruments;

    public InstrumentStore(Context context) {
        prefs = context.getSharedPreferences("Seltefen.DKW1800.Settings.Instruments", Context.MODE_PRIVATE);
        instruments = new ArrayList<>();

        // The four actCode values tested below are the only ones for which a connection of type 2
        // keeps its icon and its label.
        int actCode = ActCodeStore.getInstance().getActCodeNumber(context.getPackageName(), DeviceId.getDeviceId2(context), context.getResources().getInteger(Dimens.productId));

        ConnectionManager cm = new ConnectionManager(context);

        // A missing count yields zero entries. Keys join the prefix, the index and a field, for
        // example "instr3name" holds the name of entry 3.
        for (int i = 0;i < prefs.getInt("instrumentCount", 0);i++) {
            int type = prefs.getInt("instr" + String.valueOf(i) + "type", -1);
            // A missing enabled key defaults to true. A missing type gives -1, which falls to the
            // default branch, so the entry is skipped.
            boolean enabled = prefs.getBoolean("instr" + String.valueOf(i) + "enabled", true);
            String name = prefs.getString("instr" + String.valueOf(i) + "name", "");

            switch(type) {
                case 0:
                    int nmeaType = prefs.getInt("instr" + String.valueOf(i) + "nmeaType", -1);
                    int connType = prefs.getInt("instr" + String.valueOf(i) + "connType", -1);
                    String connName = prefs.getString("instr" + String.valueOf(i) + "connName", "");

                    int imageId = DrawableResources.defaultIcon;

                    // connType 1 always gets its own icon. connType 2 gets its icon only with an
                    // allowed actCode, and everything else uses the default icon.
                    if (connType == 1) {
                        imageId = DrawableResources.connTypeOneIcon;
                    } else if (connType == 2 && (actCode == 69632 || actCode == 102402 || actCode == 69633 || actCode == 102403)) {
                        imageId = DrawableResources.connTypeTwoIcon;
                    }

                    Instrument instrument = null;
                    // Each accepted value is a single bit from 1 to 128. Any other value, such as
                    // -1 for a missing key or 3 for combined bits, leaves instrument null.
                    switch(nmeaType) {
                        case 1:
                            instrument = new GpsInstrument(name, imageId);
                            break;
                        case 2:
                            instrument = new AisInstrument(name, imageId);
                            break;
                        case 4:
                            instrument = new CompassInstrument(name, imageId);
                            break;
                        case 8:
                            instrument = new WindInstrument(name, imageId);
                            break;
                        case 16:
                            instrument = new LogInstrument(name, imageId);
                            break;
                        case 32:
                            instrument = new DepthInstrument(name, imageId);
                            break;
                        case 64:
                            instrument = new Nmea64Instrument(name, imageId);
                            break;
                        case 128:
                            instrument = new Nmea128Instrument(name, imageId);
                            break;
                        default:
                    }

                    // This break leaves the outer switch, so the entry is neither added nor linked
                    // to any label.
                    if (instrument == null) {
                        break;
                    }

                    BaseLabel label = cm.getConnection(connName);

                    // A saved type 2 connection under an actCode that is not allowed is deleted
                    // from ConnectionManager, and the instrument falls back to a default label
                    // below.
                    if (label != null && connType == 2 && (actCode != 69632 && actCode != 102402 && actCode != 69633 && actCode != 102403)) {
                        cm.removeConnection(label);
                        label = null;
                    }

                    if (label != null) {
                        instrument.setConnection(label);
                    } else {
                        // NMEA type 1 falls back to a DefaultLabel. Every other type gets a
                        // placeholder whose name comes from string resources.
                        if (instrument.getNmeaType() == 1) {
                            instrument.setConnection(new DefaultLabel(0, DrawableResources.typeOneDeviceIcon));
                        } else {
                            instrument.setConnection(new PlaceholderLabel(context.getResources().getString(StringDefaults.placeholderName), DrawableResources.defaultIcon));
                        }
                    }

                    // Clears this instrument's type from every label, so after the next lines it
                    // is linked to exactly one, and that link is saved.
                    for (BaseLabel l : cm.getConnections()) {
                        l.removeInstrumentType(instrument.getNmeaType());
                        cm.saveConnection(l);
                    }

                    instrument.getConnection().addInstrumentType(instrument.getNmeaType());
                    cm.saveConnection(instrument.getConnection());
                    // The enabled flag read earlier is applied only after the connection has been
                    // linked and saved.
                    instrument.setEnabled(enabled);
                    this.instruments.add(instrument);
                // Case 0 falls through to here, which only breaks.
                default:
                    break;
            }
        }
    }

    public static InstrumentStore create(Context context) {
        return new InstrumentStore(context);
    }

    private void save() {
        // Clearing first means that when the list has shrunk, no instr keys from higher indexes
        // survive to be loaded later.
        prefs.edit().clear().commit();
        prefs.edit().putInt("instrumentCount", instruments.size()).commit();

        // Each value is written in its own synchronous commit, one disk write per key.
        for(int i = 0;i < this.instruments.size();i++) {
            prefs.edit().putString("instr" + String.valueOf(i) + "name", this.instruments.get(i).getName()).commit();
            int type = this.instruments.get(i).getType();
            prefs.edit().putInt("instr" + String.valueOf(i) + "type", type).commit();
            prefs.edit().putBoolean("instr" + String.valueOf(i) + "enabled", this.instruments.get(i).isEnabled()).commit();

            switch (type) {
                case 0: {
                    Instrument inst = (Instrument)(this.instruments.get(i));
                    prefs.edit().putInt("instr" + String.valueOf(i) + "nmeaType", inst.getNmeaType()).commit();

                    // A connection index above -1 stores the connection's type and name. Exactly
                    // -1 stores -1 and "Not connected". An index below -1 writes neither key, so
                    // loading later sees the defaults -1 and "".
                    if (inst.getConnectionIndex() > -1) {
                        prefs.edit().putInt("instr" + String.valueOf(i) + "connType", inst.getConnection().getType()).commit();
                        prefs.edit().putString("instr" + String.valueOf(i) + "connName", inst.getConnection().getName()).commit();
                    } else if (inst.getConnectionIndex() == -1) {
                        prefs.edit().putInt("instr" + String.valueOf(i) + "connType", -1).commit();
                        prefs.edit().putString("instr" + String.valueOf(i) + "connName", "Not connected").commit();
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * The first device with an equal name is replaced in place and keeps its index; otherwise the
     * device is appended. Both paths persist the whole list.
     */
    public void addOrReplace(Device instr) {
        for(int i = 0;i < this.instruments.size();i++) {
            if (this.instruments.get(i).getName().equals(instr.getName())) {
                this.instruments.set(i, instr);
                save();
                return;
            }
        }

        this.instruments.add(instr);
        save();
    }

    /**
     * Returns the first device whose name equals the argument, or null if none matches.
     */
    public Device findByName(String name) {
        for(Device d : this.instruments) {
            if (d.getName().equals(name)) {
                return d;
            }
        }

        return null;
    }

    /**
     * Returns the live list. Changes made through it are not persisted until the next addOrReplace
     * or removeByName.
     */
    public ArrayList<Device> getInstruments() {
        return instruments;
    }

    /**
     * Removes only the first match. When nothing matches, the list is unchanged and save is not
     * called.
     */
    public void removeByName(String name) {
        for(int i = 0;i < this.instruments.size();i++) {
            if (this.instruments.get(i).getName().equals(name)) {
                this.instruments.remove(i);
                save();
                return;
            }
        }
    }
}
