package app.routing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import app.core.InverseGeodesic;
import app.core.LatLng;
import app.waypoint.Route;
import waterway.ManagedArea;
import waterway.RegionMasks;
import waterway.StructureInfo;
import waterway.TestNetworkFile;
import waterway.WaterwayNetwork;
import waterway.WaterwayNetworkTest;

/**
 * Plans routes over the test network (see TestNetworkFile): from a point a quarter along A-B to a
 * point a quarter along D-C, either west through the Belgian fairway A-D and its lock, or east
 * through B-C and its bridge. The planning speed is the settings' default cruising speed, 3 m/s.
 */
@RunWith(RobolectricTestRunner.class)
public class RoutePlanningTaskTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private WaterwayNetwork network;
    private final ArrayList<Object> planned = new ArrayList<>();
    /**
     * Fixed start time. The bridge test's wait for the opening and the expected arrival time both
     * depend on it.
     */
    private final long start = TestNetworkFile.time(2024, 3, 28, 8, 0);

    @Before
    public void loadNetwork() throws Exception {
        network = WaterwayNetworkTest.load(TestNetworkFile.write(tmp.newFile()), new ArrayList<>());
    }

    /**
     * Snaps the point to the nearest pipe and stores that pipe and the offset along it, which the
     * planner routes from.
     */
    private void addPoint(Route route, LatLng position) {
        WaterwayNetwork.NearestPipe nearest = network.findNearestPipe(position);
        route.addPoint(position.lat, position.lng, "", nearest.pipe, nearest.offset);
    }

    /** Plans a route from A-B to D-C (after a point off the network, when given) and returns the last leg. */
    private RouteLeg plan(int regionMask, DisplaySettings ship, LatLng offNetwork) throws InterruptedException {
        // Cleared so the wait loop below stops only on this run's message.
        planned.clear();
        Route route = new Route(null, regionMask);
        route.setStartTime(start);
        if (offNetwork != null) {
            // A point off the network has no pipe and offset 0. The leg from it is planned
            // straight to the network.
            route.addPoint(offNetwork.lat, offNetwork.lng, "", null, 0);
        }
        addPoint(route, TestNetworkFile.position(0, TestNetworkFile.length(0) / 4));
        addPoint(route, TestNetworkFile.position(3, TestNetworkFile.length(3) / 4));
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Only message 131 carries the route. Any other message is recorded as null, so
                // the assertSame below fails on it.
                planned.add(msg.what == 131 ? msg.obj : null);
            }
        };
        // The loop waits up to 500 × 10 ms, idling the main looper so the handler gets the
        // message. On timeout, planned.get(0) throws.
        new RoutePlanningTask(network, handler, ship, route).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        for (int i = 0; i < 500 && planned.isEmpty(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertSame(route, planned.get(0));
        Endpoint end = route.getPoint(route.getPointCount() - 1).getEndpoint();
        assertEquals(Endpoint.STATUS_OK, end.getStatus());
        return end.getLeg();
    }

    private static DisplaySettings ship(float height, float width) {
        DisplaySettings ship = new DisplaySettings();
        ship.setEnabled(true);
        ship.setDraft(1.7f);
        ship.setHeight(height);
        ship.setLength(10.8f);
        ship.setWidth(width);
        return ship;
    }

    /** The path node where the leg meets a structure. */
    private static PathNode structureNode(RouteLeg leg, StructureInfo.StructureKind kind) {
        // Returns the first node whose obstacle has the given kind, or null when the leg passes no
        // such structure.
        for (int s = 0; s < leg.getSegmentCount(); s++) {
            for (int n = 0; n < leg.getSegment(s).getNodeCount(); n++) {
                PathNode node = leg.getSegment(s).getNode(n);
                if (node.obstacle != null && node.obstacle.getStructureKind() == kind) {
                    return node;
                }
            }
        }
        return null;
    }

    /**
     * The shortest way is west through the lock, which the ship passes; the route's distance is
     * the sum of the fairway stretches and its time follows from the speed. A first leg from a
     * point off the network is planned straight to the network.
     */
    @Test
    public void plansShortestRouteWithDistanceAndTime() throws Exception {
        // 0.01 degrees due south of corner 0. Positions are in radians, hence the conversion.
        LatLng offNetwork = new LatLng(TestNetworkFile.corner(0).lat - Math.toRadians(0.01), TestNetworkFile.corner(0).lng);
        RouteLeg leg = plan(RegionMasks.inlandNetherlandsMask | RegionMasks.inlandBelgiumMask, ship(3.3f, 3.6f), offNetwork);
        assertEquals(3, leg.getSegmentCount());
        assertEquals(0, leg.getSegment(0).getFairway().getCode());
        assertEquals(2, leg.getSegment(1).getFairway().getCode());
        assertEquals(3, leg.getSegment(2).getFairway().getCode());

        RouteLeg first = leg.getStartSide().getLeg();
        assertTrue(first.isOpenEnded());
        double approach = new InverseGeodesic(offNetwork, TestNetworkFile.position(0, TestNetworkFile.length(0) / 4)).getDistance();
        assertEquals(approach, first.getEndNode().getDistanceTime().distance, 1.0);

        // West route: approach + a quarter of A-B + all of A-D + a quarter of D-C.
        double distance = approach + TestNetworkFile.length(0) / 4 + TestNetworkFile.length(2) + TestNetworkFile.length(3) / 4;
        DistanceTime end = leg.getEndNode().getDistanceTime();
        assertEquals(distance, end.distance, 1.0);
        // Time is distance over 3 m/s, in milliseconds. For example, 1800 m takes 600 s, which is
        // start + 600000, checked to within 1 s.
        assertEquals(start + distance / 3.0 * 1000, end.time, 1000);

        PathNode lock = structureNode(leg, StructureInfo.StructureKind.LOCK);
        assertNotNull(lock);
        // Kind 0 is what these tests expect for a structure the ship passes. A too-narrow lock
        // gives 2 and a too-low bridge gives 4.
        assertEquals(0, lock.getKind());
    }

    /**
     * Without the Belgian region the route goes east; the bridge is too low for the ship while
     * shut, so the ship passes at the end of its 09:00 opening.
     */
    @Test
    public void keepsToRegionMaskAndWaitsForBridge() throws Exception {
        RouteLeg leg = plan(RegionMasks.inlandNetherlandsMask, ship(3.3f, 3.6f), null);
        assertEquals(1, leg.getSegment(1).getFairway().getCode());
        // East route: three quarters of A-B + all of B-C + three quarters of D-C.
        double distance = TestNetworkFile.length(0) * 3 / 4 + TestNetworkFile.length(1) + TestNetworkFile.length(3) * 3 / 4;
        assertEquals(distance, leg.getEndNode().getDistanceTime().distance, 1.0);

        PathNode bridge = structureNode(leg, StructureInfo.StructureKind.BRIDGE);
        assertEquals(0, bridge.getKind());
        long opening = TestNetworkFile.time(2024, 3, 28, 9, 15);
        // The ship must arrive within the minute after this time.
        assertTrue(bridge.arrival >= opening && bridge.arrival < opening + 60000);
        assertEquals(0, structureNode(leg, StructureInfo.StructureKind.BARRIER).getKind());
    }

    /** A ship too high for the open bridge, or too wide for the lock chamber, is reported at the structure. */
    @Test
    public void reportsStructuresTooSmallForTheShip() throws Exception {
        // A height of 7 m does not fit under the open bridge. Below, a width of 7 m does not fit
        // the lock chamber.
        RouteLeg east = plan(RegionMasks.inlandNetherlandsMask, ship(7f, 3.6f), null);
        assertEquals(4, structureNode(east, StructureInfo.StructureKind.BRIDGE).getKind());

        RouteLeg west = plan(RegionMasks.inlandNetherlandsMask | RegionMasks.inlandBelgiumMask, ship(3.3f, 7f), null);
        PathNode lock = structureNode(west, StructureInfo.StructureKind.LOCK);
        assertEquals(2, lock.getKind());
        ManagedArea area = lock.obstacle;
        // The reported obstacle is the network's object 2 itself, not a copy.
        assertSame(network.getObject(2), area);
    }
}
