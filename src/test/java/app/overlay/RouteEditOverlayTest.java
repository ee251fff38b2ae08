/*
 * Tests RouteEditOverlay on a map at zoom 14 over the test network. The first test taps near a
 * fairway to add two points and checks that they snap to it. It waits for route planning on
 * another thread and records the drawn label texts to find the point number, distance and arrival
 * time. It then drags the second point. The second test checks that a tap on a leg of another
 * visible route adds a point to the route being edited. Both tests first reset app state through
 * startManager, because the waypoint manager is a static singleton.
 */
package app.overlay;

import static app.map.MapViewChartTest.showMap;
import static app.map.MapViewChartTest.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import app.core.GeoUtils;
import app.core.LatLng;
import app.core.UnitConverter;
import app.draw.AntiAliasPaint;
import app.draw.OffsetCanvas;
import app.geo.GeoPoint;
import app.map.ChartSettings;
import app.map.request.CachedTileProvider;
import app.routing.PathNode;
import app.waypoint.Route;
import app.waypoint.RoutePoint;
import app.waypoint.WaypointManager;
import com.seltefen.osmdroid.views.MapView;
import mapres.ViewContext;
import overlays.WaterwayOverlay;
import waterway.TestNetworkFile;
import waterway.WaterwayNetworkTest;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h400dp-mdpi")
public class RouteEditOverlayTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** View pixel of a position given in radians. */
    private static Point onScreen(MapView map, LatLng position) {
        // toPixels gives projected map pixels, and subtracting the screen rectangle's top-left
        // turns them into view pixels that touch events can use.
        Point p = map.getProjection().toPixels(GeoUtils.toGeoPoint(position, null), null);
        Rect screen = map.getScreenRect(null);
        p.offset(-screen.left, -screen.top);
        return p;
    }

    private static void tap(MapView map, Point p) {
        // A down and an up at the same spot, with no move between them, make a tap.
        touch(map, MotionEvent.ACTION_DOWN, p.x, p.y);
        touch(map, MotionEvent.ACTION_UP, p.x, p.y);
    }

    /** Storage, chart settings and a new waypoint manager, as after a start of the app. */
    private static WaypointManager startManager(Context context) throws Exception {
        // Storage, the storage folder, chart settings and the activation store must be ready
        // before the waypoint manager starts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        new File(GeoUtils.getStorageRoot(), "seltefen").mkdirs();
        ChartSettings.getOrCreate(context);
        // A fixed ANDROID_ID is set before ActCodeStore.init, which is given this context.
        android.provider.Settings.Secure.putString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "0123456789abcdef");
        app.actcode.ActCodeStore.getInstance().init(context);
        // Clears the static instance through reflection so that initialize builds a new manager.
        Field instance = WaypointManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        return WaypointManager.initialize(context, null, null);
    }

    /** The map at zoom 14 over the test network's area. */
    private static MapView showMapAtZoom14() {
        MapView map = showMap(new CachedTileProvider(null, RuntimeEnvironment.getApplication(), 4));
        map.setZoomLevel(14);
        // The same centre as the network's area, so the fairway lies inside the 400 × 400 view.
        map.getController().centerOn(new GeoPoint(52.01, 5.015));
        return map;
    }

    /**
     * Taps near a fairway add route points snapped to it; the route is planned, the editor labels
     * each point with its number, distance and arrival time, and a drag moves the new point.
     */
    @Test
    public void tapsAddPointsOnFairwayAndLabelsShowDistanceAndTime() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        WaypointManager manager = startManager(context);
        WaterwayNetworkTest.load(TestNetworkFile.write(tmp.newFile()), new ArrayList<>());

        MapView map = showMapAtZoom14();
        WaterwayOverlay waterways = new WaterwayOverlay(map, new ViewContext(context), context, null);
        RouteEditOverlay editor = new RouteEditOverlay(map, manager, new ViewContext(context), context,
                UnitConverter.Unit.KM, UnitConverter.Unit.M, new Handler(Looper.getMainLooper()));
        editor.setSnapper(waterways);
        editor.setLabelVisibility(true, true, true);
        map.getOverlays().add(waterways);
        map.getOverlays().add(editor);
        Route route = manager.addNewRoute();
        editor.beginEditing(route, null);

        // Length of fairway 0 (A-B); the points below are taken at a quarter and three quarters of
        // it.
        double length = TestNetworkFile.length(0);
        // A little off the fairway A-B, a quarter and three quarters along it.
        Point first = onScreen(map, TestNetworkFile.position(0, length / 4));
        Point second = onScreen(map, TestNetworkFile.position(0, length * 3 / 4));
        // Moving the first tap 5 px down puts it off the fairway, so only snapping can give that
        // point a fairway.
        first.offset(0, 5);
        tap(map, first);
        tap(map, second);
        assertEquals(2, route.getPointCount());
        RoutePoint end = route.getPoint(1);
        assertNotNull(route.getPoint(0).getFairway());
        // The snapped point's scale is its distance along the fairway, expected within 10 of three
        // quarters of the length.
        assertEquals(length * 3 / 4, end.getScale(), 10);

        // Planning finishes off the main thread. The loop waits up to 500 × 10 ms for the
        // endpoint's node, idling the main looper each round so the result can arrive.
        for (int i = 0; i < 500 && (end.getEndpoint() == null || end.getEndpoint().getNode() == null); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        PathNode arrival = end.getEndpoint().getNode();
        // From a quarter to three quarters along the same fairway is half its length, within 20.
        assertEquals(length / 2, arrival.getDistanceTime().distance, 20);
        ArrayList<String> texts = new ArrayList<>();
        // An OffsetCanvas that records every text drawn instead of inspecting pixels, so the
        // labels can be checked as strings.
        OffsetCanvas recorder = new OffsetCanvas() {
            @Override
            public void drawText(String text, double x, double y, AntiAliasPaint paint) {
                texts.add(text);
            }
        };
        // The recorder gets a real canvas of the map's size for any non-text drawing.
        recorder.setCanvas(new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888)));
        editor.onDraw(recorder, map);
        // "2" is the number label of the second point.
        assertTrue(texts.toString(), texts.contains("2"));
        assertTrue(texts.toString(), texts.contains(UnitConverter.formatValue(arrival.getDistanceTime().distance,
                UnitConverter.Unit.KM, UnitConverter.Unit.M)));
        // The arrival time is formatted with the device's time format; endsWith allows for text in
        // front of it in the same label.
        String time = android.text.format.DateFormat.getTimeFormat(context).format(new Date(arrival.getDistanceTime().time));
        assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.endsWith(time)));
        assertFalse(texts.contains("---"));

        // The drag target is 40 px below the second point.
        Point to = new Point(second.x, second.y + 40);
        touch(map, MotionEvent.ACTION_DOWN, second.x, second.y);
        touch(map, MotionEvent.ACTION_MOVE, to.x, to.y);
        GeoPoint moved = map.getProjection().fromPixels(to.x, to.y);
        // The latitude is checked after the move and before the up event, so the point must follow
        // the finger while the drag is still going on.
        assertEquals(Math.toRadians(moved.getLatitude()), end.getLatLng().lat, 1e-6);
        touch(map, MotionEvent.ACTION_UP, to.x, to.y);
    }

    /** While a new route is edited, a tap on the leg of another route that is shown adds a point to the edited route. */
    @Test
    public void tapOnAnotherRoutesLegAddsToTheEditedRoute() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        WaypointManager manager = startManager(context);
        MapView map = showMapAtZoom14();
        RouteEditOverlay editor = new RouteEditOverlay(map, manager, new ViewContext(context), context,
                UnitConverter.Unit.KM, UnitConverter.Unit.M, new Handler(Looper.getMainLooper()));
        map.getOverlays().add(editor);
        Route other = manager.addNewRoute();
        // Two points of the other route, at view x 100 and 300 on row 200, make a horizontal leg
        // through (200, 200), the tap position below.
        for (int x : new int[] {100, 300}) {
            GeoPoint p = map.getProjection().fromPixels(x, 200);
            other.addPoint(Math.toRadians(p.getLatitude()), Math.toRadians(p.getLongitude()), "", null, 0);
        }
        // The other route is made visible.
        other.setVisible(true);
        Route edited = manager.addNewRoute();
        editor.beginEditing(edited, null);
        OffsetCanvas canvas = new OffsetCanvas();
        canvas.setCanvas(new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888)));
        // The editor draws once before the tap.
        editor.onDraw(canvas, map);
        tap(map, new Point(200, 200));
        // The tap adds one point to the edited route and none to the route whose leg was hit.
        assertEquals(1, edited.getPointCount());
        assertEquals(2, other.getPointCount());
    }
}
