/*
 * Exercises WaypointOverlay on a Robolectric map drawn with native graphics, using simulated
 * touches. The overlay reports events as messages to a main-looper Handler, and the test copies
 * those messages into a list that last() searches. The WaypointManager singleton is cleared by
 * reflection so the test starts from a fresh manager. The steps depend on each other: the waypoint
 * dragged and deleted at the end is the one placed at the map centre first.
 */
package app.overlay;

import static app.map.MapViewChartTest.pixel;
import static app.map.MapViewChartTest.screen;
import static app.map.MapViewChartTest.showMap;
import static app.map.MapViewChartTest.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import app.core.DrawableResources;
import app.core.GeoUtils;
import app.core.UnitConverter;
import app.geo.GeoPoint;
import app.map.MapViewChartTest;
import app.map.request.CachedTileProvider;
import app.waypoint.OverlayItem;
import app.waypoint.WaypointManager;
import com.seltefen.osmdroid.views.MapView;
import mapres.ViewContext;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h400dp-mdpi")
public class WaypointOverlayTest {
    private static final double LAT = 53.39, LON = 5.02;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Message.obtain(msg) copies each handled message, because the looper recycles a message once
     * it has been dispatched.
     */
    private final ArrayList<Message> messages = new ArrayList<>();

    /**
     * Idles the main looper through 400 ms of virtual time so that posted and delayed messages
     * arrive, then scans from the newest back. Returns null when no message with that code came.
     */
    private Message last(int what) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        for (int i = messages.size() - 1; i >= 0; i--) {
            if (messages.get(i).what == what) return messages.get(i);
        }
        return null;
    }

    /** Waits for the overlay's background list (it draws, and so finds the bin, only then). */
    private static void awaitList(WaypointOverlay overlay) throws Exception {
        // Polls the private cacheReady flag for up to 150 rounds of 20 ms, idling the main looper
        // each round. If the flag never sets, it returns anyway and the later delete assertion
        // fails.
        Field ready = WaypointOverlay.class.getDeclaredField("cacheReady");
        ready.setAccessible(true);
        for (int i = 0; i < 150 && !ready.getBoolean(overlay); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private static void center(MapView map, int zoom) {
        map.setZoomLevel(zoom);
        map.getController().centerOn(new GeoPoint(LAT, LON));
    }

    /**
     * A waypoint on a chart is drawn (also zoomed past the charts' levels); a tap selects it and
     * reports it (20), unless the overlay takes no touches; while editing, a tap on the map creates one (22), a drag moves one and a
     * drop on the bin in the corner deletes it.
     */
    @Test
    public void waypointsAreShownSelectedCreatedMovedAndDeleted() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        MapViewChartTest.loadUserChart(tmp.getRoot());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        new File(GeoUtils.getStorageRoot(), "seltefen").mkdirs();
        // Clearing the singleton makes initialize build a new manager instead of returning one
        // left by another test.
        Field instance = WaypointManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        WaypointManager manager = WaypointManager.initialize(context, null, null);
        OverlayItem waypoint = manager.createWaypoint(Math.toRadians(LAT), Math.toRadians(LON), false);

        MapView map = showMap(new CachedTileProvider(null, context, 4));
        map.showOverzoom = true;
        LabelPlacer.getInstance().setMapView(map);
        Handler handler = new Handler(Looper.getMainLooper(), msg -> messages.add(Message.obtain(msg)));
        WaypointOverlay overlay = new WaypointOverlay(map, manager, new ViewContext(context),
                UnitConverter.Unit.NMILE, UnitConverter.Unit.M, handler);
        map.getOverlays().add(overlay);
        // After center() the waypoint sits at the view centre, so this is where its icon is drawn
        // and tapped.
        int cx = map.getWidth() / 2, cy = map.getHeight() / 2;
        // The reference colour comes from the waypoint drawable itself and is compared with the
        // rendered map at zoom 20 and at zoom 14.
        int icon = BitmapFactory.decodeResource(context.getResources(), DrawableResources.waypoint).getPixel(12, 12);
        center(map, 20);
        overlay.refresh();
        assertEquals(icon, pixel(map, cx, cy, icon));
        center(map, 14);
        overlay.refresh();
        assertEquals(icon, pixel(map, cx, cy, icon));

        touch(map, MotionEvent.ACTION_DOWN, cx, cy);
        touch(map, MotionEvent.ACTION_UP, cx, cy);
        assertEquals(waypoint.getUuid(), last(20).obj);
        assertSame(waypoint, overlay.getSelectedWaypoint());
        // Messages are cleared so that the report from the previous tap cannot satisfy the
        // assertNull below.
        overlay.setInteractive(false);
        messages.clear();
        touch(map, MotionEvent.ACTION_DOWN, cx, cy);
        touch(map, MotionEvent.ACTION_UP, cx, cy);
        assertNull(last(20));
        overlay.setInteractive(true);

        // Turns on route editing. The tap 100, 60 pixels off the centre misses the icon, so it
        // creates a waypoint there.
        overlay.setRouteActive(true, null);
        touch(map, MotionEvent.ACTION_DOWN, cx + 100, cy + 60);
        touch(map, MotionEvent.ACTION_UP, cx + 100, cy + 60);
        OverlayItem created = (OverlayItem) last(22).obj;
        // The projection gives degrees and OverlayItem holds radians, so the expected point is
        // converted before the 1e-6 comparison.
        GeoPoint there = map.getProjection().fromPixels(cx + 100, cy + 60);
        assertEquals(Math.toRadians(there.getLatitude()), created.getLatitude(), 1e-6);
        assertEquals(Math.toRadians(there.getLongitude()), created.getLongitude(), 1e-6);

        // A down on the icon followed by a move 50 px left drags the waypoint. Only longitude is
        // checked because the move is horizontal.
        touch(map, MotionEvent.ACTION_DOWN, cx, cy);
        touch(map, MotionEvent.ACTION_MOVE, cx - 50, cy);
        there = map.getProjection().fromPixels(cx - 50, cy);
        assertEquals(Math.toRadians(there.getLongitude()), waypoint.getLongitude(), 1e-6);

        // Continues the same drag to 15 px from the bottom-left corner. The list is awaited and
        // the map drawn before the UP, because the bin is found only in drawing after the list is
        // ready.
        touch(map, MotionEvent.ACTION_MOVE, 15, map.getHeight() - 15);
        awaitList(overlay);
        screen(map);
        touch(map, MotionEvent.ACTION_UP, 15, map.getHeight() - 15);
        assertNull(manager.findWaypoint(waypoint.getUuid()));
    }
}
