/*
 * Loads the network that TestNetworkFile writes and checks what its bridge, lock and first fairway
 * report: owner and contact data, clearances, map labels with a relevance flag for a given ship,
 * and the time to the bridge's next opening. Each test writes and loads its own copy in a
 * temporary folder, so tests share no state. Each describe call sets the CancelFlag it is given to
 * say whether the structure or section is relevant to the ship.
 */
package waterway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.core.UnitConverter;
import app.routing.DisplaySettings;
import app.util.Accumulator;
import app.util.Bearing;
import app.util.CancelFlag;

@RunWith(RobolectricTestRunner.class)
public class StructureInfoTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Writes the default test network into a new temporary file and loads it.
     */
    private WaterwayNetwork network() throws Exception {
        return WaterwayNetworkTest.load(TestNetworkFile.write(tmp.newFile()), new ArrayList<>());
    }

    /**
     * Enabled ship settings with the given dimensions, in the order draft, height, length, width.
     * The label checks compare these against the structure limits.
     */
    private static DisplaySettings ship(float draft, float height, float length, float width) {
        DisplaySettings ship = new DisplaySettings();
        ship.setEnabled(true);
        ship.setDraft(draft);
        ship.setHeight(height);
        ship.setLength(length);
        ship.setWidth(width);
        return ship;
    }

    /** Kind, manager, contact, clearances and VHF of a bridge and a lock, and their map labels. */
    @Test
    public void describesStructures() throws Exception {
        WaterwayNetwork network = network();
        // Structures are written as weir, bridge, lock, so object 1 is the bridge and object 2 is
        // the lock.
        Bridge bridge = (Bridge) network.getObject(1);
        assertEquals(StructureInfo.StructureKind.BRIDGE, bridge.getStructureKind());
        assertEquals(ManagedArea.ManagedAreaOwner.NL_RIJKSWATERSTAAT, bridge.getOwnerType());
        assertEquals("0800-8002", bridge.getAreaPhone());
        assertEquals("Utrecht", bridge.getAreaCity());
        assertEquals("18", bridge.getRemarks());
        assertEquals(Bridge.SpanType.BASCULEBRIDGE, bridge.getSpan(0).getType());
        Bearing clearance = new Bearing();
        // The shut span's level is 3.0 m and the ship is 3.3 m high, so the check fails and leaves
        // the clearance at 3.0.
        assertFalse(LevelChecks.applyLevelClearance(clearance, bridge.getSpan(0).getStart(), 3.3f, 0));
        assertEquals(3.0f, clearance.getValue(), 1e-6);
        CancelFlag relevant = new CancelFlag();
        // A 3.6 m wide ship fits the bridge's 8 m width, so the bridge is relevant; a 9 m wide
        // ship makes it irrelevant.
        assertEquals("Brug Oost\nBB H3.0 W8.0 VHF18", bridge.describeLabel(0, ship(1.7f, 3.3f, 10.8f, 3.6f), relevant));
        assertTrue(relevant.getValue());
        bridge.describeLabel(0, ship(1.7f, 3.3f, 10.8f, 9f), relevant);
        assertFalse(relevant.getValue());

        Lock2 lock = (Lock2) network.getObject(2);
        assertEquals(2f, lock.getLiftHeight(), 0);
        assertTrue(lock.isBypassed());
        assertEquals("Kolk", lock.getChamber(0).getDescription());
        // The 6 m chamber width and 40 m length appear in the label, and a 45 m ship is over that
        // length.
        assertEquals("Sluis West\nW6.0 L40 VHF20", lock.describeLabel(0, ship(1.7f, 3.3f, 10.8f, 3.6f), relevant));
        assertTrue(relevant.getValue());
        lock.describeLabel(0, ship(1.7f, 3.3f, 45f, 3.6f), relevant);
        assertFalse(relevant.getValue());
    }

    /**
     * A fairway section's label: its name with the kilometre count along its waterway (counted to
     * the next kilometre mark, on the waterway's last fairway), the draft limit and the VHF
     * sector; a ship over the size limit makes the section irrelevant.
     */
    @Test
    public void describesFairwaySection() throws Exception {
        Fairway fairway = network().getPipe(0);
        double at = TestNetworkFile.length(0) / 2;
        // From halfway along A-B, the 10 km mark at C lies the other half of A-B plus all of B-C
        // away. Since at is exactly half, it also stands for that remaining half.
        double km = (10000 + at + TestNetworkFile.length(1)) / 1000;
        CancelFlag relevant = new CancelFlag();
        String label = fairway.describeAt(at, ship(1.7f, 3.3f, 10.8f, 3.6f), UnitConverter.Unit.M, UnitConverter.Unit.KNOT, relevant);
        // Both parts of the kilometre figure are truncated, so 13.25 would read km 13.2. The draft
        // limit 2.8 and channel 20 come from the waterway's first stretch.
        assertEquals("Fairway 0 (km " + (int) km + "." + (int) (km % 1 * 10) + ")\nD2.8m VHF20", label);
        assertTrue(relevant.getValue());
        // A 10 m wide ship is over the 9.5 m width limit.
        fairway.describeAt(at, ship(1.7f, 3.3f, 10.8f, 10f), UnitConverter.Unit.M, UnitConverter.Unit.KNOT, relevant);
        assertFalse(relevant.getValue());
    }

    /** The bridge opens at 09:00 and 17:00 for a quarter of an hour; next opening is counted to the end of that window. */
    @Test
    public void findsNextOpening() throws Exception {
        Bridge bridge = (Bridge) network().getObject(1);
        TimeMatch match = new TimeMatch();
        Accumulator seconds = new Accumulator();
        long thursday = TestNetworkFile.time(2024, 3, 28, 8, 0);
        assertTrue(bridge.nextOpening(match, seconds, thursday, 86400, false));
        // From 08:00 the first window runs from 09:00 to 09:15, so 4500 s are counted to its end.
        assertEquals((TestNetworkFile.time(2024, 3, 28, 9, 15) - thursday) / 1000, seconds.get(), 0);
        assertSame(bridge.getDailySchedule(0), match.dailySchedule);

        long evening = TestNetworkFile.time(2024, 3, 28, 18, 0);
        // From 18:00 the next window starts the following morning, beyond the one-hour horizon, so
        // no opening is found.
        assertFalse(bridge.nextOpening(match, seconds, evening, 3600, false));
    }

    /** On Good Friday the bridge stays shut, so the next opening is on Saturday morning. */
    @Test
    public void staysShutOnGoodFriday() throws Exception {
        Bridge bridge = (Bridge) network().getObject(1);
        TimeMatch match = new TimeMatch();
        Accumulator seconds = new Accumulator();
        long goodFriday = TestNetworkFile.time(2024, 3, 29, 8, 0);
        assertTrue(bridge.nextOpening(match, seconds, goodFriday, 2 * 86400, false));
        // From Friday 08:00 to Saturday 09:15 is 25 h 15 min, which is 90900 s.
        assertEquals((TestNetworkFile.time(2024, 3, 30, 9, 15) - goodFriday) / 1000, seconds.get(), 0);
    }
}
