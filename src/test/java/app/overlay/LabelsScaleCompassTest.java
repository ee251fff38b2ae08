/*
 * Draws the map overlays and views that sit on top of the map in one test. Waterway labels from
 * the test network are checked for overlap in LabelPlacer. ScaleBarView's bar length is checked
 * against zoom and unit. A tap on CompassView must reset the map's orientation, and the compass
 * must hide when the map draws its own rose. The waypoint manager and label placer are singletons,
 * so the test resets them first. The steps share one map centred at 52.01 N, 5.015 E.
 */
package app.overlay;

import static app.map.MapViewChartTest.showMap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;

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
import app.geo.GeoPoint;
import app.map.ChartSettings;
import app.map.request.CachedTileProvider;
import app.waypoint.WaypointManager;
import com.seltefen.osmdroid.views.MapView;
import mapres.ViewContext;
import overlays.ScaleBarView;
import overlays.WaterwayOverlay;
import waterway.TestNetworkFile;
import waterway.WaterwayNetworkTest;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h400dp-mdpi")
public class LabelsScaleCompassTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Measuring with EXACTLY specs and then laying out gives the view a size without a window, so
     * it can be drawn straight into a bitmap.
     */
    private static Bitmap draw(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Length in pixels of the scale bar: its dark pixels on the bar's row. */
    private static int barLength(ScaleBarView bar) {
        // The bar is drawn into 150 × 32 pixels; row 28 crosses the bar, and only pixels with
        // alpha above 128 count towards its length.
        Bitmap bitmap = draw(bar, 150, 32);
        int length = 0;
        for (int x = 0; x < 150; x++) {
            if (Color.alpha(bitmap.getPixel(x, 28)) > 128) length++;
        }
        return length;
    }

    /**
     * The structures and kilometre posts of the waterway network get labels that do not overlap;
     * the scale bar shows 500 m at zoom 14 and 200 m at zoom 15 (0.2 NM when nautical); a tap on
     * the compass view turns the map north up, and the view hides while the map draws its own rose.
     */
    @Test
    public void labelsAvoidEachOtherAndScaleBarAndCompassFollowTheMap() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The storage folder and chart settings must exist before the waypoint manager is
        // initialised.
        new File(GeoUtils.getStorageRoot(), "seltefen").mkdirs();
        ChartSettings.getOrCreate(context);
        // WaypointManager keeps a static instance; clearing it through reflection makes initialize
        // build a fresh one instead of reusing another test's.
        Field instance = WaypointManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        WaypointManager.initialize(context, null, null);
        // Loads the test waterway network, whose structures and kilometre posts supply the labels
        // checked below.
        WaterwayNetworkTest.load(TestNetworkFile.write(tmp.newFile()), new ArrayList<>());

        MapView map = showMap(new CachedTileProvider(null, context, 4));
        map.setZoomLevel(14);
        map.getController().centerOn(new GeoPoint(52.01, 5.015));
        LabelPlacer labels = LabelPlacer.getInstance();
        // LabelPlacer is a singleton, so labels left by an earlier test are cleared before this
        // map is attached.
        labels.clear();
        labels.setMapView(map);
        WaterwayOverlay waterways = new WaterwayOverlay(map, new ViewContext(context), context, null);
        map.getOverlays().add(waterways);
        labels.setViewport(waterways);
        // refresh places the overlay's labels; the iterator below then walks what the placer
        // holds.
        waterways.refresh();
        ArrayList<Label> placed = new ArrayList<>();
        for (Iterator<Label> it = labels.labelIterator(); it.hasNext(); ) {
            Label label = it.next();
            // Only labels with a positive priority are collected and compared.
            if (label.priority > 0) placed.add(label);
        }
        assertTrue(placed.size() >= 4);
        for (int i = 0; i < placed.size(); i++) {
            for (int j = i + 1; j < placed.size(); j++) {
                // Every pair is checked once (j > i), and the message names both labels when two
                // rectangles intersect.
                assertFalse(placed.get(i) + " / " + placed.get(j),
                        placed.get(i).corners.intersects(placed.get(j).corners));
            }
        }

        ScaleBarView bar = new ScaleBarView(context);
        bar.setMapView(map);
        // With 256-pixel Web Mercator tiles at latitude 52.01, zoom 14 gives about 5.88 m per
        // pixel, so a 500 m bar is about 85 px.
        assertEquals(85, barLength(bar), 2);
        bar.setNautical();
        // Nautical units: 0.2 NM is 370.4 m, which at 5.88 m per pixel is about 63 px.
        assertEquals(63, barLength(bar), 2);
        bar.setMetric();
        map.setZoomLevel(15);
        // Back in metric at zoom 15, a pixel is about 2.94 m, so a 200 m bar is about 68 px.
        assertEquals(68, barLength(bar), 2);

        CompassView compass = new CompassView(map.getContext(), 0f);
        compass.setMapView(map);
        map.setMapOrientation(90);
        long t = SystemClock.uptimeMillis();
        // Only a down event at the view's centre is sent, and that alone is expected to turn the
        // map back to north up.
        compass.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 40, 40, 0));
        assertEquals(0, map.getMapOrientation(), 1e-6);
        // The compass must draw something at its centre while shown; after setHideCompassView it
        // must leave that pixel fully transparent.
        assertTrue(Color.alpha(draw(compass, 80, 80).getPixel(40, 40)) > 0);
        map.setHideCompassView(true);
        assertEquals(0, Color.alpha(draw(compass, 80, 80).getPixel(40, 40)));
        // Runs any work the steps above posted to the main looper before the test ends.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
