package app.overlay;

import static app.map.MapViewChartTest.pixel;
import static app.map.MapViewChartTest.showMap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.core.UnitConverter;
import app.geo.GeoPoint;
import app.map.request.CachedTileProvider;
import com.seltefen.osmdroid.views.MapView;
import mapres.ViewContext;
import nmea.GpsFix;
import overlays.TrackOverlay;
import app.track.TrackFile;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h400dp-mdpi")
public class CompassOverlayTest {
    /**
     * Following the fix puts the ship in the middle of the view with its speed triangle pointing
     * along the course (red without a valid GPS status); a new fix moves the map along, and course
     * up turns the map so that the course points up.
     */
    @Test
    public void ownShipIsFollowedAndTurnsTheMapCourseUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        MapView map = showMap(new CachedTileProvider(null, context, 4));
        map.setZoomLevel(14);
        CompassOverlay.State state = new CompassOverlay.State();
        // The overlay reads fixes from state. The test replaces state.fix and then asks the
        // overlay to update.
        CompassOverlay ship = new CompassOverlay(map.getContext(), map, state, new Handler(), UnitConverter.Unit.KNOT);
        map.getOverlays().add(ship);
        ship.setOrientationMode(CompassOverlay.OrientationMode.NORTH_UP);
        int cx = map.getWidth() / 2, cy = map.getHeight() / 2;

        // Course is 90° (east) in radians as a float; position is in radians; the time is now.
        state.fix = new GpsFix((float) Math.toRadians(90), 3f, Math.toRadians(53.4), Math.toRadians(5.0), System.currentTimeMillis());
        ship.updateFromSource();
        GeoPoint center = map.getMapCenter();
        assertEquals(53.4, center.getLatitude(), 1e-4);
        assertEquals(5.0, center.getLongitude(), 1e-4);
        // The triangle's tip is 15 px east of the ship, its base 15 px west.
        assertEquals(Color.RED, pixel(map, cx - 5, cy, Color.RED));
        // 12 pixels north of the ship is outside a triangle that points east.
        assertNotEquals(Color.RED, pixel(map, cx, cy - 12, Color.RED));

        state.fix = new GpsFix((float) Math.toRadians(90), 3f, Math.toRadians(53.41), Math.toRadians(5.0), System.currentTimeMillis());
        // Only the centre moves; in NORTH_UP the orientation stays 0.
        ship.updateCenter();
        assertEquals(53.41, map.getMapCenter().getLatitude(), 1e-4);
        assertEquals(0, map.getMapOrientation(), 1e-3);

        ship.setOrientationMode(CompassOverlay.OrientationMode.COURSE_UP);
        ship.updateFromSource();
        // With course 90°, course up turns the map by -90° so that east points up.
        assertEquals(-90, map.getMapOrientation(), 1e-3);
        // The triangle now points up, so just below the centre is inside it and 12 pixels east is
        // outside.
        assertEquals(Color.RED, pixel(map, cx, cy + 5, Color.RED));
        assertNotEquals(Color.RED, pixel(map, cx + 12, cy, Color.RED));
    }

    /** A recorded track is drawn as a line in its colour; hidden, it is not. */
    @Test
    public void tracksAreDrawnInTheirColour() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        MapView map = showMap(new CachedTileProvider(null, context, 4));
        map.setZoomLevel(14);
        // This is the middle fix of the three below, so the line passes through the view's centre.
        map.getController().centerOn(new GeoPoint(53.41, 5.02));
        TrackOverlay tracks = TrackOverlay.create(map, new ViewContext(context));
        TrackFile track = new TrackFile();
        // Opaque blue in ARGB, as Bitmap.getPixel returns it.
        track.color = 0xFF0000FF;
        track.lineWidth = 5;
        for (int i = 0; i <= 2; i++) {
            // Fixes at 53.40/5.00, 53.41/5.02 and 53.42/5.04, one second apart.
            track.add(new GpsFix(0f, 0f, Math.toRadians(53.40 + 0.01 * i), Math.toRadians(5.00 + 0.02 * i), 1000L * i));
        }
        tracks.getTracks().add(track);
        int cx = map.getWidth() / 2, cy = map.getHeight() / 2;
        assertEquals(0xFF0000FF, pixel(map, cx, cy, 0xFF0000FF));
        tracks.visible = false;
        // pixel() waits its full 3 s here before returning the non-blue colour.
        assertNotEquals(0xFF0000FF, pixel(map, cx, cy, 0xFF0000FF));
    }
}
