/*
 * Robolectric tests of ConnectionManager. The first checks that added and edited TCP and UDP
 * connections, with their bound instrument types, are still there when getInstance is called
 * again, and that a removal sticks. The second reads NMEA sentences from an NmeaDevice that plays
 * a file over TCP and UDP. Both go through the same application context.
 */
package chart.label;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.DatagramSocket;
import java.util.Arrays;

import nmea.NmeaSentence;
import nmeadevice.NmeaDevice;

@RunWith(RobolectricTestRunner.class)
public class ConnectionManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** TCP and UDP connections and their bound instrument types are kept, after the phone's GPS and the placeholder. */
    @Test
    public void keepsTcpAndUdpConnectionsWithTheirInstruments() {
        ConnectionManager manager = ConnectionManager.getInstance(context);
        // Connections are looked up by name afterwards, so the names must differ.
        manager.addTcpConnection("Multiplexer", "127.0.0.1", 10110);
        manager.addUdpConnection("Wind", 2000);
        BaseLabel wind = manager.getConnection("Wind");
        // The binding only lasts once saveConnection is called.
        wind.addInstrumentType(8);
        manager.saveConnection(wind);
        // Editing the TCP connection keeps what is bound to it.
        BaseLabel tcp = manager.getConnection("Multiplexer");
        tcp.addInstrumentType(2);
        manager.saveConnection(tcp);
        // Adding again under an existing name changes the port but keeps the instrument types
        // bound at 583.
        manager.addTcpConnection("Multiplexer", "127.0.0.1", 10111);

        ConnectionManager reloaded = ConnectionManager.getInstance(context);
        // The two built-in entries come first, then the user's entries in the order they were
        // added; re-adding Multiplexer leaves it in place.
        assertEquals(Arrays.asList("Internal GPS", "No connection", "Multiplexer", "Wind"),
                Arrays.asList(reloaded.getConnections().stream().map(BaseLabel::getName).toArray()));
        assertEquals(0, reloaded.getConnections().get(0).getType());
        ReferencedSymbol multiplexer = reloaded.getConnection("Multiplexer");
        // The code of a TCP connection is host:port, here after the edit to 10111.
        assertEquals("127.0.0.1:10111", multiplexer.getCode());
        assertEquals(Arrays.asList(2), multiplexer.getInstruments());
        RangedSymbol udp = reloaded.getConnection("Wind");
        assertEquals(4, udp.getType());
        assertEquals(2000, udp.getPort());
        assertEquals(Arrays.asList(8), udp.getInstruments());

        // A fresh getInstance returning null shows that the removal is stored.
        reloaded.removeConnection(udp);
        assertNull(ConnectionManager.getInstance(context).getConnection("Wind"));
    }

    /** Sentences that the NMEA device plays reach the app over a TCP and over a UDP connection. */
    @Test
    public void readsSentencesOverTcpAndUdp() throws Exception {
        File file = new File(getClass().getResource("/nmea/boat.nmea").toURI());
        int udpPort;
        // Binding to port 0 lets the system pick a free port, which is read and released for the
        // device and the connection to use.
        try (DatagramSocket free = new DatagramSocket(0)) {
            udpPort = free.getLocalPort();
        }
        // The device is closed by try-with-resources after both connections are checked; its TCP
        // port is read back with getTcpPort.
        try (NmeaDevice device = new NmeaDevice(file, 0, udpPort, 20)) {
            ConnectionManager manager = ConnectionManager.getInstance(context);
            manager.addTcpConnection("Boat TCP", "127.0.0.1", device.getTcpPort());
            manager.addUdpConnection("Boat UDP", udpPort);
            for (String name : new String[] {"Boat TCP", "Boat UDP"}) {
                BaseSymbol connection = ConnectionManager.getInstance(context).getConnection(name);
                // The timeout is set before open().
                connection.setTimeout(5000);
                BaseSymbol.Reader reader = connection.open(context);
                String type = "";
                // Up to ten lines are read, since sentences of other types may come before GPRMC.
                for (int i = 0; i < 10 && !type.equals("GPRMC"); i++) {
                    type = new NmeaSentence(0, reader.readLine()).getSentenceType();
                }
                reader.close();
                connection.close();
                // The connection name is the message, so a failure shows which connection broke.
                assertEquals(name, "GPRMC", type);
            }
        }
    }
}
