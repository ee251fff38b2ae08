package app.weather;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import app.chartupdate.ViewIds;
import app.core.GeoUtils;
import app.draw.OffsetCanvas;
import app.geo.GeoPoint;
import app.map.request.CachedTileProvider;
import app.overlay.BufferedOverlay;
import app.overlay.MapContext;
import com.seltefen.osmdroid.views.MapView;
import mapres.ViewContext;

/**
 * Each kind of forecast layer draws its source's data into the map's weather overlay. layers.grb
 * (GRIB1: wind, pressure, rain, temperature), waves.grb (GRIB1), currents.grb2 (GRIB2, BSH currents)
 * and kustfijn.sbf (currents, water level, depth) cover 53.5N..52N, 1W..1E at 06:00 and 09:00 UTC
 * on 2024-05-01; the map shows 07:00. The tide layers read the tide and current files.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h400dp-mdpi")
public class WeatherLayersTest {
    public static final long T0 = 1714521600000L; // 2024-05-01 00:00 UTC

    public static void copy(String resource, String path) throws Exception {
        File file = new File(GeoUtils.getStorageRoot(), path);
        file.getParentFile().mkdirs();
        try (InputStream in = WeatherLayersTest.class.getResourceAsStream("/weather/" + resource)) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** The weather context of a map view in an Activity, showing the place at zoom 8. */
    public static MapContext showMap(double lat, double lon) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MapView map = new MapView(activity, 256, new ViewContext(activity), new CachedTileProvider(null, activity, 16));
        activity.setContentView(map);
        shadowOf(Looper.getMainLooper()).idle();
        map.setZoomLevel(8);
        map.getController().centerOn(new GeoPoint(lat, lon));
        BufferedOverlay overlay = new BufferedOverlay(null, null);
        overlay.init(map, null, null);
        MapContext.statusText = new TextView(activity);
        MapContext context = new MapContext(activity.getSharedPreferences("Seltefen.Navigation.MeteoTides", 0), overlay);
        context.currentTime = T0 + 7 * 3600000L;
        return context;
    }

    /** Waits until the source has loaded its time range. */
    public static MeteoDataSource loaded(MeteoDataSource source) throws InterruptedException {
        for (int i = 0; i < 500 && !source.hasRange; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(source.hasRange);
        return source;
    }

    /** The pixels a layer draws into a fresh buffer. */
    static int drawn(MapContext context, int labelId, MeteoDataSource source) {
        Layer layer = ForecastSources.createLayer(context, "" + labelId, source);
        context.overlay.prepareBuffer();
        Bitmap buffer = Bitmap.createBitmap(context.overlay.bufferRect.width(), context.overlay.bufferRect.height(),
                Bitmap.Config.ARGB_8888);
        context.overlay.canvas = new Canvas(buffer);
        assertTrue(layer.getClass().getSimpleName(), layer.updateScale());
        layer.release();
        int[] pixels = new int[buffer.getWidth() * buffer.getHeight()];
        buffer.getPixels(pixels, 0, buffer.getWidth(), 0, 0, buffer.getWidth(), buffer.getHeight());
        int count = 0;
        for (int pixel : pixels)
            if (pixel != 0)
                count++;
        return count;
    }

    @Before
    public void files() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        copy("layers.grb", "seltefen/weather/grib_ugrib.grb");
        copy("waves.grb", "seltefen/weather/swan_dcsm.grb");
        copy("currents.grb2", "seltefen/weather/BSH_38/currents.grb2");
        copy("kustfijn.sbf", "seltefen/weather/kustfijn.sbf");
        for (String name : new String[] {"vlissingen.tide", "hoekvanholland.tide", "currents.db"})
            copy("tides/" + name, "seltefen/tides/" + name);
    }

    @Test
    public void forecastLayersDrawTheirData() throws Exception {
        MapContext context = showMap(52.75, 0);
        MeteoDataSource ugrib = loaded(new UgribWeatherSource().createFor(context));
        // Wind arrows, wind speed shading, isobars, rain shading and temperature values.
        for (int id : new int[] {ViewIds.ugribWindVector, ViewIds.ugribWindSpeed, ViewIds.ugribTemperature,
                ViewIds.ugribPrecipitation, ViewIds.noaaValues})
            assertTrue(drawn(context, id, ugrib) > 100);
        MeteoDataSource waves = loaded(new WaveModelSource(ForecastSources.Source.rwswaves_ns).createFor(context));
        assertTrue(drawn(context, ViewIds.rwsWavesNs, waves) > 100);
        MeteoDataSource bsh = loaded(new BshForecast(38).createFor(context));
        assertTrue(drawn(context, ViewIds.bshNs, bsh) > 100);
        KustFijnLayer kustfijn = (KustFijnLayer) new KustFijnLayer().createFor(context);
        for (int i = 0; i < 500 && kustfijn.data == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Current arrows, water level contours and depth contours of the Kustfijn water model.
        for (int id : new int[] {ViewIds.kustfijnVelocityArrows, ViewIds.kustfijnWaterLevel, ViewIds.kustfijnIso})
            assertTrue(drawn(context, id, kustfijn) > 100);

        // The value at a place between the grid's points, at each forecast time, as the meteogram
        // reads it: 280 K + 2 K a column + 1 K a row, 1.5 columns and 1.5 rows from the corner.
        float[] temperature = ugrib.interpolateAll(new GeoPoint(52.75, -0.25), MeteoDataSource.Parameter.Temperature);
        assertArrayEquals(new float[] {11.3f, 11.3f}, temperature, 0.01f);
    }

    @Test
    public void tideLayersDrawStationHeightsAndCurrents() throws Exception {
        MapContext context = showMap(51.6, 3.4);
        context.currentTime = T0 + 72 * 3600000L + 1800000L;
        assertTrue(drawn(context, ViewIds.nltidesLevels, ForecastSources.createDataSource("nltides_levels")) > 100);
        context.currentTime = T0 + 44700000L + 12600000L;
        assertTrue(drawn(context, ViewIds.nltidesCurrents, ForecastSources.createDataSource("nltides_currents")) > 100);
    }

    /**
     * A redraw asked for while one runs in the background follows once that one is done, since the
     * running one may miss the change (a new map time, say).
     */
    @Test
    public void overlayRedrawsWhatIsAskedDuringARedraw() throws Exception {
        BufferedOverlay overlay = showMap(52.75, 0).overlay;
        CountDownLatch release = new CountDownLatch(1);
        // Counted as each redraw starts, on the calling thread; the second one is held running.
        AtomicInteger redraws = new AtomicInteger();
        overlay.init(overlay.mapView, () -> {
            redraws.incrementAndGet();
            overlay.prepareBuffer();
        }, () -> {
            if (redraws.get() == 2) {
                try {
                    release.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        });
        overlay.enabled = true;
        OffsetCanvas canvas = new OffsetCanvas();
        canvas.setCanvas(new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)));
        overlay.drawOverlay(canvas, overlay.mapView, false);
        overlay.invalidate();
        overlay.drawOverlay(canvas, overlay.mapView, false);
        overlay.invalidate();
        overlay.drawOverlay(canvas, overlay.mapView, false);
        release.countDown();
        for (int i = 0; i < 300 && redraws.get() < 3; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            overlay.drawOverlay(canvas, overlay.mapView, false);
        }
        assertEquals(3, redraws.get());
    }
}
