/*
 * Checks that InstrumentStore keeps instruments with their connections and enabled flags across
 * new stores built on the same context. It also checks that a UDP connection keeps its bound
 * instrument while a TCP connection is dropped without a matching activation code. Connections
 * come from the ConnectionManager singleton and are looked up by name when instruments are made.
 */
package app.instrument;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import chart.label.ConnectionManager;
import nmea.AisInstrument;
import nmea.GpsInstrument;
import nmea.Instrument;
import nmea.WindInstrument;

@RunWith(RobolectricTestRunner.class)
public class InstrumentStoreTest {
    /**
     * Robolectric's application context, shared by the store, the connection manager and the
     * preferences.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** The device id that the product check reads is built from ANDROID_ID, which a phone always has. */
    @Before
    public void setAndroidId() {
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "1234567890abcdef");
    }

    /**
     * Binds the instrument to the named connection from ConnectionManager and sets its enabled
     * flag before it is stored.
     */
    private static Instrument instrument(Instrument instrument, String connection, boolean enabled, Context context) {
        instrument.setConnection(ConnectionManager.getInstance(context).getConnection(connection));
        instrument.setEnabled(enabled);
        return instrument;
    }

    /** Instruments are added, changed, enabled or disabled and removed, and the store reads them back so. */
    @Test
    public void addsEditsAndRemovesInstruments() {
        InstrumentStore store = InstrumentStore.create(context);
        store.addOrReplace(instrument(new GpsInstrument("GPS", 0), "Internal GPS", true, context));
        store.addOrReplace(instrument(new AisInstrument("AIS", 0), "No connection", false, context));
        store.addOrReplace(instrument(new WindInstrument("WINDMETER", 0), "No connection", false, context));
        // A second AIS with the same name replaces the first, now enabled, so after WINDMETER is
        // removed two instruments remain.
        store.addOrReplace(instrument(new AisInstrument("AIS", 0), "No connection", true, context));
        store.removeByName("WINDMETER");

        // A new store on the same context reads back what was saved, so the checks do not see the
        // objects added above.
        InstrumentStore reloaded = InstrumentStore.create(context);
        assertEquals(2, reloaded.getInstruments().size());
        Instrument gps = (Instrument) reloaded.findByName("GPS");
        assertTrue(gps instanceof GpsInstrument);
        assertTrue(gps.isEnabled());
        // The description shows the name of the bound connection.
        assertEquals("Internal GPS", gps.getDescription());
        Instrument ais = (Instrument) reloaded.findByName("AIS");
        assertEquals(2, ais.getNmeaType());
        assertTrue(ais.isEnabled());
        assertEquals("No connection", ais.getConnection().getName());
        assertNull(reloaded.findByName("WINDMETER"));
    }

    /** An instrument bound to a UDP connection stays bound, and the connection carries the instrument's NMEA type. */
    @Test
    public void bindsInstrumentToUdpConnection() {
        // The UDP connection is registered first so the instrument can find it by name.
        ConnectionManager.getInstance(context).addUdpConnection("Wind UDP", 2000);
        InstrumentStore.create(context).addOrReplace(instrument(new WindInstrument("WINDMETER", 0), "Wind UDP", true, context));

        Instrument wind = (Instrument) InstrumentStore.create(context).findByName("WINDMETER");
        assertEquals("Wind UDP", wind.getConnection().getName());
        // Details show only the port, after a colon.
        assertEquals(":2000", wind.getDetails());
        // The connection's instrument list holds exactly one entry, the wind instrument's type.
        assertEquals(Arrays.asList(8), ConnectionManager.getInstance(context).getConnection("Wind UDP").getInstruments());
    }

    /** Without an activation code that allows TCP, a saved TCP connection is refused: removed, and its instrument unbound. */
    @Test
    public void refusesTcpConnectionWithoutActivation() {
        // A TCP connection to the local host on port 10110, bound to AIS below.
        ConnectionManager.getInstance(context).addTcpConnection("Boat TCP", "127.0.0.1", 10110);
        InstrumentStore.create(context).addOrReplace(instrument(new AisInstrument("AIS", 0), "Boat TCP", true, context));

        Instrument ais = (Instrument) InstrumentStore.create(context).findByName("AIS");
        // After reloading, the AIS falls back to the "No connection" entry, and the manager no
        // longer has the TCP connection.
        assertEquals("No connection", ais.getConnection().getName());
        assertNull(ConnectionManager.getInstance(context).getConnection("Boat TCP"));
    }
}
