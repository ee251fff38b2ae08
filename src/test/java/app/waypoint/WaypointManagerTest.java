package app.waypoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import app.core.GeoUtils;
import app.core.LanguageLookup;
import app.core.StorageFile;
import app.map.ChartSettings;
import app.map.GeodeticCalibration;
import app.util.Bearing;
import nmea.GpsFix;
import waterway.RegionMasks;

@RunWith(RobolectricTestRunner.class)
public class WaypointManagerTest {
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        new File(GeoUtils.getStorageRoot(), "seltefen").mkdirs();
        // readsWaypointDatabase calls ChartSettings.getInstance(), which relies on this call.
        ChartSettings.getOrCreate(context);
    }

    /** A new manager, as after a restart of the app: the singleton is dropped. */
    private WaypointManager restart() throws Exception {
        // The name of the static field must match, or the test fails here.
        Field instance = WaypointManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        return WaypointManager.initialize(context, null, null);
    }

    private static double rad(double degrees) {
        return Math.toRadians(degrees);
    }

    /** User waypoints are created, renamed, moved and deleted, and kept in SQLite across managers. */
    @Test
    public void keepsUserWaypoints() throws Exception {
        WaypointManager manager = restart();
        OverlayItem kept = manager.createWaypoint(rad(52.0), rad(5.0), false);
        OverlayItem gone = manager.createWaypoint(rad(53.0), rad(6.0), false);
        // Default titles count the waypoints created, so the second one is Wpt2.
        assertEquals("Wpt2", gone.getTitle());
        kept.setTitle("Lock");
        kept.setPosition(rad(52.5), rad(5.5));
        // Saved before the restart so the new manager reads the rename and the move from SQLite.
        manager.trySaveWaypoint(kept);
        manager.removeWaypoint(gone.getUuid());

        manager = restart();
        assertNull(manager.findWaypoint(gone.getUuid()));
        OverlayItem read = manager.findWaypoint(kept.getUuid());
        assertEquals("Lock", read.getTitle());
        assertEquals(rad(52.5), read.getLatitude(), 1e-12);
        assertEquals(rad(5.5), read.getLongitude(), 1e-12);
        // Only the kept waypoint remains in the user group after the removal.
        assertEquals(1, manager.getUserGroup().getWaypointCount());
    }

    /** Marking the position (MOB) twice moves the one MOB: the list holds it once, at the second fix. */
    @Test
    public void markPositionTwiceKeepsOneMob() throws Exception {
        WaypointManager manager = restart();
        // The true flag marks a MOB. The second mark moves the existing MOB instead of adding one,
        // so the count stays 1.
        manager.createWaypoint(rad(52.0), rad(5.0), true);
        OverlayItem mob = manager.createWaypoint(rad(52.1), rad(5.1), true);
        assertEquals(1, manager.getUserGroup().getWaypointCount());
        assertSame(mob, manager.getUserGroup().getWaypoints().get(0));
        assertEquals(rad(52.1), mob.getLatitude(), 1e-12);
        manager.setNavigationWaypoint(null);
    }

    /**
     * A waypoint database file is verified and read: its waypoints with latitude and longitude in
     * their places, a page that names them by index and by id, and a record group. Without an
     * activation code that names the file, the manager leaves it unread.
     */
    @Test
    public void readsWaypointDatabase() throws Exception {
        WaypointManager manager = restart();
        StorageFile file = new StorageFile(ChartSettings.getInstance().getCurrentDir(), "harbours.db");
        try (InputStream in = getClass().getResourceAsStream("/waypoint/harbours.db")) {
            // REPLACE_EXISTING lets a file left in the chart directory by an earlier run be
            // overwritten.
            Files.copy(in, file.file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        DbFileHeader header = new DbFileHeader();
        assertTrue(WptDatabase.verifyFile(file, header));
        assertEquals("Test harbours", header.getComment());

        WptDatabase db = new WptDatabase(manager, context);
        assertTrue(db.loadFile(file));
        assertEquals(UUID.fromString("6f1c2a3b-4d5e-4f60-8a7b-1c2d3e4f5a6b"), db.getDatabaseId());
        assertEquals("Havens", db.getString(LanguageLookup.Language.fromCode(2)));
        OverlayItem amsterdam = db.getImages().get(0);
        assertEquals("Amsterdam", amsterdam.getTitle());
        assertEquals("Marina", amsterdam.getInfo());
        assertEquals(rad(52.3702), amsterdam.getLatitude(), 1e-12);
        assertEquals(rad(4.8952), amsterdam.getLongitude(), 1e-12);
        WaypointGroup page = db.getPages().get(0);
        assertEquals("Harbour", page.getName());
        assertEquals(2, page.getWaypointCount());
        // Page entries are the same objects as in the image list, not copies.
        assertSame(db.getImages().get(1), page.getWaypoints().get(1));

        // No activation code names the file, so the import succeeds but the database list stays
        // empty.
        assertTrue(manager.importDatabases(context));
        assertTrue(manager.getDatabases().isEmpty());
    }

    /** A route is built and edited, saved to the routes file and read back by a new manager. */
    @Test
    public void buildsEditsSavesAndLoadsRoute() throws Exception {
        WaypointManager manager = restart();
        // Set before the route is created, so the route stores this mask as its flags (checked
        // after the restart).
        manager.setWaterBodyMask(RegionMasks.waddenSeaMask | RegionMasks.inlandGermanyMask);
        Route route = manager.addNewRoute();
        // The non-ASCII name checks that names survive the save and load unchanged.
        route.addPoint(rad(52.0), rad(5.0), "Ä", null, 0.0);
        route.addPoint(rad(52.2), rad(5.2), "C", null, 0.0);
        // Inserting at 1 shifts C to index 2. D is appended at 3 and then removed, and the indices
        // and next links must follow.
        route.insertPoint(1, rad(52.1), rad(5.1), "B", null, 0.0);
        route.addPoint(rad(53.0), rad(6.0), "D", null, 0.0);
        route.getPoint(1).setPosition(rad(52.15), rad(5.15));
        route.removePoint(3);
        assertEquals(1, route.getPoint(1).getIndex());
        assertSame(route.getPoint(2), route.getPoint(1).getNextPoint());
        assertTrue(manager.saveRoutes());

        manager = restart();
        Route read = manager.findRoute(route.getId());
        assertEquals("Route1", read.getName());
        assertEquals(RegionMasks.waddenSeaMask | RegionMasks.inlandGermanyMask, read.getFlags());
        assertEquals(3, read.getPointCount());
        String names = "";
        for (int i = 0; i < 3; i++) {
            names += read.getPoint(i).getName(false);
            // Delta 0: positions must read back bit for bit.
            assertEquals(route.getPoint(i).getLatLng().lat, read.getPoint(i).getLatLng().lat, 0);
            assertEquals(route.getPoint(i).getLatLng().lng, read.getPoint(i).getLatLng().lng, 0);
        }
        assertEquals("ÄBC", names);
    }

    /**
     * Guidance from a position: the tracker steers to the first point, gives the distance to it
     * and its bearing, and moves on to the next point once that one is passed.
     */
    @Test
    public void guidesAlongRoute() throws Exception {
        WaypointManager manager = restart();
        Route route = manager.addNewRoute();
        // A and B lie 0.01 and 0.02 degrees north of the fix. 0.01 degrees of latitude is about
        // 1113 m, the expected route distance.
        route.addPoint(rad(52.01), rad(5.0), "A", null, 0.0);
        route.addPoint(rad(52.02), rad(5.0), "B", null, 0.0);
        GpsFix fix = new GpsFix(0f, 3f, rad(52.0), rad(5.0), System.currentTimeMillis());
        manager.setMapPosition(fix);
        manager.startNavigation(route.getPoint(0), System.currentTimeMillis());
        RouteTracker tracker = manager.getNavigator();
        tracker.resumeRoute(fix);
        assertSame(route.getPoint(0), tracker.getCurrentItem());
        assertSame(route.getPoint(1), tracker.getNextItem());
        assertEquals(1113.0, tracker.getRouteDistance(), 5.0);
        Bearing toPoint = new Bearing();
        assertTrue(tracker.isBearingRadValid(toPoint));
        assertEquals(GeodeticCalibration.angleBetween(fix.getLastPosition(), route.getPoint(0).getLatLng()), toPoint.getRadians(), 1e-3);

        // Past A, A lies behind: the tracker now steers to B.
        GpsFix past = new GpsFix(0f, 3f, rad(52.015), rad(5.0), System.currentTimeMillis());
        // The fix at 52.015 lies between A and B.
        tracker.resumeRoute(past);
        assertFalse(tracker.updateTracking(past));
        assertSame(route.getPoint(1), tracker.getCurrentItem());
    }
}
