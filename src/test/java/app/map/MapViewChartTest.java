package app.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import app.actcode.ActCodeStore;
import app.chartupdate.EventBroadcaster;
import app.geo.GeoPoint;
import app.map.request.CachedTileProvider;
import app.overlay.MeshOverlay;
import com.seltefen.osmdroid.views.MapView;
import mapres.ViewContext;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h400dp-mdpi")
public class MapViewChartTest {
    /**
     * This is 0x33AA33 as loadUserChart writes it, with opaque alpha, because Bitmap.getPixel
     * returns ARGB.
     */
    private static final int CHART = 0xFF33AA33;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A map view in an Activity, sized by the window. */
    public static MapView showMap(CachedTileProvider provider) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MapView map = new MapView(activity, 256, new ViewContext(activity), provider);
        activity.setContentView(map);
        // Runs the posted layout so the map has its size before callers read getWidth.
        shadowOf(Looper.getMainLooper()).idle();
        return map;
    }

    /**
     * The chart catalogue with one user chart in root: 256 pixels of 10 m (one tile of colour CHART)
     * whose top-left corner lies at (DkwTestFile.LAT, DkwTestFile.LON).
     */
    public static ChartManager loadUserChart(File root) throws Exception {
        Context context = org.robolectric.RuntimeEnvironment.getApplication();
        // Drops instances left by earlier tests, so ChartSettings reads the directory stored below
        // rather than an old one.
        ChartSettingsTest.clearInstance(ChartSettings.class);
        ChartSettingsTest.clearInstance(ChartManager.class);
        context.getSharedPreferences("com.seltefen.dkw2.settings", Context.MODE_PRIVATE).edit()
                .putString("dkw2ChartsDir", root.getPath()).commit();
        File user = new File(ChartSettings.getOrCreate(context).getCurrentDir().file, "User");
        user.mkdirs();
        DkwTestFile.write(new File(user, "mine.dkw2"), "Stc DKW2", 0x02010000, 0x33AA33, 0x20001, null, true);
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        ActCodeStore.getInstance().init(context);
        ChartManager charts = ChartManager.load(new ChartDbHelper(context), null, -1, 999, 0, 0, false);
        // Waits at most 500 × 10 ms = 5 s. Idling the main looper delivers results posted by the
        // loader. A timeout does not fail here; the later asserts do.
        for (int i = 0; i < 500 && charts.isLoading(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        return charts;
    }

    /** Draws the window as the screen shows it. */
    public static Bitmap screen(View view) {
        View root = view.getRootView();
        // Draws the whole window, which is why pixel() adds the map's location in the window.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** The colour at view pixel (x, y) once the tiles there have loaded, or the last one seen. */
    public static int pixel(MapView map, int x, int y, int wanted) throws InterruptedException {
        int[] at = new int[2];
        map.getLocationInWindow(at);
        int colour = 0;
        // Tries up to 150 times with 20 ms pauses, about 3 s. Each assertNotEquals on a colour
        // therefore always waits the full time.
        for (int i = 0; i < 150 && colour != wanted; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            colour = screen(map).getPixel(at[0] + x, at[1] + y);
            if (colour != wanted) Thread.sleep(20);
        }
        return colour;
    }

    /** One touch event at view pixel (x, y). */
    public static boolean touch(MapView map, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        return map.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    public static void drag(MapView map, float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        // Five moves 10 ms apart. The fifth lands exactly on (x1, y1).
        for (int i = 1; i <= 5; i++) {
            map.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * i / 5, y0 + (y1 - y0) * i / 5, 0));
        }
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    /**
     * A .dkw2 chart whose top-left corner is at the map's centre fills the lower right quarter; the
     * zoom animation doubles it about the centre and a drag moves it with the finger (and ends
     * following, message 10).
     */
    @Test
    public void chartTilesFollowPanAndZoom() throws Exception {
        Context context = org.robolectric.RuntimeEnvironment.getApplication();
        ChartManager charts = loadUserChart(tmp.getRoot());

        CachedTileProvider provider = new CachedTileProvider(null, context, 16);
        MapView map = showMap(provider);
        MeshOverlay chartOverlay = new MeshOverlay(provider, context, charts);
        map.getOverlayManager().setChartOverlay(chartOverlay);
        EventBroadcaster listeners = new EventBroadcaster();
        listeners.addListener(chartOverlay);
        map.setMapListener(listeners);
        map.setZoomLevel(14);
        map.getController().centerOn(new GeoPoint(DkwTestFile.LAT, DkwTestFile.LON));
        int cx = map.getWidth() / 2, cy = map.getHeight() / 2;
        // The chart's 256 pixels of 10 m are 268 map pixels at zoom 14.
        assertEquals(CHART, pixel(map, cx + 50, cy + 50, CHART));
        // Still inside the 268 pixels.
        assertEquals(CHART, pixel(map, cx + 160, cy + 160, CHART));
        // Above-left of the chart's corner, so no chart shows there.
        assertNotEquals(CHART, pixel(map, cx - 50, cy - 50, CHART));

        map.getController().zoomIn();
        // 600 ms lets the zoom animation finish before the zoom level and centre are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(15, map.getZoomLevel());
        GeoPoint center = map.getMapCenter();
        assertEquals(DkwTestFile.LAT, center.getLatitude(), 1e-4);
        assertEquals(DkwTestFile.LON, center.getLongitude(), 1e-4);
        // At zoom 15 the chart spans 536 pixels but still starts at the centre, so 100 pixels left
        // of it is outside.
        assertNotEquals(CHART, pixel(map, cx - 100, cy + 50, CHART));

        java.util.ArrayList<Integer> messages = new java.util.ArrayList<>();
        // Records message codes before following is switched on, so only the drag's messages are
        // seen.
        map.setMainHandler(new android.os.Handler(Looper.getMainLooper(), msg -> messages.add(msg.what)));
        map.setFollow(true);
        // Moves the map 150 pixels left, so the chart's corner goes from cx to cx - 150. cx - 100
        // falls inside and cx - 170 outside.
        drag(map, cx + 100, cy, cx - 50, cy);
        shadowOf(Looper.getMainLooper()).idle();
        // Moving the map by hand ends following, and the screen hears of it.
        assertEquals(false, map.getFollow());
        assertEquals(java.util.Arrays.asList(MapView.MSG_FOLLOW_OFF), messages);
        assertEquals(CHART, pixel(map, cx - 100, cy + 50, CHART));
        assertNotEquals(CHART, pixel(map, cx - 170, cy + 50, CHART));
        // The view's centre now shows the position 150 pixels east of the chart's corner.
        GeoPoint east = map.getProjection().fromPixels(cx, cy);
        // At zoom 15 one pixel is 360 / (256 << 15) ≈ 4.29e-5° of longitude, so 150 pixels is
        // about 0.0064°. The tolerance is 1 pixel.
        assertEquals(150, (east.getLongitude() - DkwTestFile.LON) / (360.0 / (256 << 15)), 1);
    }
}
