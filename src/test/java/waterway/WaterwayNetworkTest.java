/*
 * Tests loading a waterway network file through WaterwayNetwork.replaceInstance and the queries
 * made on the loaded network. Every test goes through load, which gives the network a main-looper
 * Handler that records each message's what code in the shared messages list. It then polls
 * isLoading while running the Robolectric main looper by hand. The tests check counts, names,
 * lengths and lookups by position and UUID against what TestNetworkFile wrote.
 */
package waterway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.File;
import java.util.ArrayList;
import java.util.UUID;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import app.util.Cursor2;

@RunWith(RobolectricTestRunner.class)
public class WaterwayNetworkTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * JUnit makes a new instance for each test, so each test starts with an empty list.
     */
    private final ArrayList<Integer> messages = new ArrayList<>();

    /** Loads a network file on the network's own background task and waits for it to finish. */
    public static WaterwayNetwork load(File file, ArrayList<Integer> messages) throws InterruptedException {
        // The handler is bound to the main looper, so messages from the background load arrive
        // only when the test idles that looper.
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                messages.add(msg.what);
            }
        };
        WaterwayNetwork network = WaterwayNetwork.replaceInstance(file.getPath(), handler);
        // Waits at most 500 rounds of 10 ms, about 5 seconds, running the main looper each round.
        // If loading still has not finished, the method returns anyway and the test's assertions
        // fail.
        for (int i = 0; i < 500 && network.isLoading(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        // One more idle delivers a message posted around the time loading ends.
        ShadowLooper.idleMainLooper();
        return network;
    }

    /** A network file is read in the background: junctions, fairways with their points, structures and the authority; the handler hears 110. */
    @Test
    public void loadsNetworkFile() throws Exception {
        WaterwayNetwork network = load(TestNetworkFile.write(tmp.newFile()), messages);
        assertFalse(network.isLoading());
        assertEquals(1, messages.size());
        assertEquals(110, (int) messages.get(0));
        assertEquals(4, network.getJunctionCount());
        assertEquals(4, network.getPipeCount());
        assertEquals(3, network.getObjectCount());
        assertEquals("Fairway 1", network.getPipe(1).getName());
        assertEquals(TestNetworkFile.length(1), network.getPipe(1).getLength(), 1e-6);
        assertSame(network.getJunction(2), network.getPipe(1).getEndPoint());
        assertEquals(RegionMasks.Region2.INLANDBELGIUMLUXEMBURG, network.getPipe(2).getStyle());
        assertEquals("Rijkswaterstaat", network.getProfile(0).name);
        assertTrue(network.getPipe(1).getPointCount() >= 4);
    }

    /** A file whose signature does not match, or no file, is refused: no message and nothing loaded. */
    @Test
    public void refusesBadSignature() throws Exception {
        File file = TestNetworkFile.write(tmp.newFile(), "Other Waterway Network 1234", new app.core.DbVersion(3, 0, 0, 1).getValue());
        WaterwayNetwork network = load(file, messages);
        assertFalse(network.isLoading());
        assertTrue(messages.isEmpty());
        assertEquals(0, network.getPipeCount());
        // The same list is reused, so the next check covers both refused loads.
        load(new File(tmp.getRoot(), "missing.wwn"), messages);
        assertTrue(messages.isEmpty());
    }

    /** A position near a structure snaps to its fairway, and the section there holds the structure, found again by its id. */
    @Test
    public void findsFairwayAndStructureNearPosition() throws Exception {
        WaterwayNetwork network = load(TestNetworkFile.write(tmp.newFile()), messages);
        StructureInfo.StructureKind[] kinds = {StructureInfo.StructureKind.BARRIER, StructureInfo.StructureKind.BRIDGE,
                StructureInfo.StructureKind.LOCK};
        for (int o = 0; o < 3; o++) {
            int f = TestNetworkFile.OBJECTS[o][1];
            // OBJECTS[o][2] counts eighths of the fairway length. For example, 4 on a fairway of
            // length 800 gives 400.
            double at = TestNetworkFile.length(f) * TestNetworkFile.OBJECTS[o][2] / 8;
            // The probe lies 5 past the structure along the fairway, so the snapped offset must
            // come back as at + 5, within 0.5.
            WaterwayNetwork.NearestPipe nearest = network.findNearestPipe(TestNetworkFile.position(f, at + 5));
            assertSame(network.getPipe(f), nearest.pipe);
            assertEquals(at + 5, nearest.offset, 0.5);
            ManagedArea found = null;
            for (int s = 0; s < nearest.pipe.getSegmentCount(); s++) {
                FairwaySegment segment = nearest.pipe.getSegment(s);
                // The last segment with an area that starts within 50 of the offset wins. If there
                // is none, found stays null and the kind check throws.
                if (segment.getArea() != null && Math.abs(segment.getStart() - nearest.offset) < 50) {
                    found = segment.getArea();
                }
            }
            assertEquals(kinds[o], found.getStructureKind());
            Cursor2 cursor = new Cursor2();
            // On success, findNode sets the cursor's index to the structure's position among the
            // objects.
            assertTrue(network.findNode(found.getUuid(), cursor));
            assertSame(found, network.getObject(cursor.getIndex()));
            assertTrue(network.findPipe(nearest.pipe.getUuid(), cursor));
            assertEquals(f, cursor.getIndex());
        }
        // A UUID that the test file does not use.
        assertFalse(network.findNode(new UUID(1, 2), new Cursor2()));
    }
}
