/*
 * Drives the tide plotter and meteogram screen through Robolectric. Each test clears the screen's
 * static plot fragment and copies two tide files to external storage first. Tests then start
 * GalsaZoActivity with a place in radians and poll the main looper until the plot fragment holds
 * the expected graphs. The settings test follows the settings menu item into GalsaZoSettings and
 * checks that a checked tide file is written to preferences when that screen pauses.
 */
package app.galsazo.nav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.seltefen.galsazo.GalsaZoSettings;
import com.seltefen.galsazo.graphview.DataPoint;
import com.seltefen.galsazo.graphview.DataSeries;
import com.seltefen.galsazo.graphview.GraphView;
import com.seltefen.stwingpsmarinelibrary.GalsaZoActivity;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import app.chartupdate.ViewIds;
import app.weather.WeatherLayersTest;

/**
 * The data plotter: the tide of a checked tide file, moved to a picked date; the meteogram of the
 * map's forecast layers at a place; the settings screen that keeps the checked items.
 */
@RunWith(RobolectricTestRunner.class)
public class DataPlotterTest {
    static final long T0 = 1714521600000L; // 2024-05-01 00:00 UTC
    /**
     * Preferences key whose true value marks this imported tide file as checked; the settings
     * screen writes the same key.
     */
    static final String VLISSINGEN = "Tide files_Imported files_vlissingen.tide";

    /**
     * Runs before every test, so each starts with no kept plot fragment and with both tide files
     * in place.
     */
    @Before
    public void files() throws Exception {
        // MainActivity makes its handler on the thread that loads it: the main thread, as in the app.
        org.junit.Assert.assertNotNull(com.seltefen.stwingpsmarinelibrary.MainActivity.mainHandler);
        // The screen keeps its plot for later screens; each test starts with a new one.
        java.lang.reflect.Field plot = GalsaZoActivity.class.getDeclaredField("pickerFragment");
        // pickerFragment is static, so set(null, null) clears it for the whole class.
        plot.setAccessible(true);
        plot.set(null, null);
        // External storage reports mounted before the tide files are copied onto it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        for (String name : new String[] {"vlissingen.tide", "hoekvanholland.tide"})
            WeatherLayersTest.copy("tides/" + name, "seltefen/tides/" + name);
    }

    /**
     * The place is 52.75 north and 0.25 west, passed in radians; false opens the tide plot and
     * true the meteogram.
     */
    static Intent intent(Class<?> screen, boolean meteogram) {
        return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("isMeteogram", meteogram)
                .putExtra("LocLat", Math.toRadians(52.75)).putExtra("LocLon", Math.toRadians(-0.25));
    }

    /** The graphs below the plot's time graph, once there are as many as expected. */
    static List<GraphView> graphs(GalsaZoActivity activity, int count) throws InterruptedException {
        // The fragment sits in the plotContainer view and keeps its graphs in a list whose first
        // entry is the time graph.
        MeteoPlotFragment plot = (MeteoPlotFragment) activity.getSupportFragmentManager().findFragmentById(ViewIds.plotContainer);
        // Graphs are added asynchronously, so this idles the main looper and sleeps 10 ms up to
        // 500 times until count + 1 graphs exist.
        for (int i = 0; i < 500 && plot.graphs.size() < count + 1; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // One more idle runs whatever the last added graph posted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(count + 1, plot.graphs.size());
        // The time graph at index 0 is left out of the returned list.
        return plot.graphs.subList(1, plot.graphs.size());
    }

    @Test
    public void tidePlotFollowsThePickedDate() throws Exception {
        // The tide file is checked before the screen starts, so one station graph is expected.
        RuntimeEnvironment.getApplication().getSharedPreferences("Seltefen.Navigation.GalsaZo", Context.MODE_PRIVATE)
                .edit().putBoolean(VLISSINGEN, true).commit();
        GalsaZoActivity activity = Robolectric.buildActivity(GalsaZoActivity.class, intent(GalsaZoActivity.class, false)).setup().get();
        GraphView station = graphs(activity, 1).get(0);

        // The month is zero-based as in DatePicker callbacks; the picker view is passed as null.
        activity.onDateSet(null, 2024, Calendar.MAY, 3);
        Calendar noon = Calendar.getInstance();
        noon.set(2024, Calendar.MAY, 3, 12, 0, 0);
        // The station's heights are loaded for the window around the picked date.
        assertTrue(station.getMinXValue() <= noon.getTimeInMillis() - 12 * 3600000L);
        assertTrue(station.getMaxXValue() >= noon.getTimeInMillis());
        // Every five-minute height of the window is kept.
        Field series = GraphView.class.getDeclaredField("series"), points = DataSeries.class.getDeclaredField("dataPoints");
        // series and dataPoints are private, so reflection reads the points of the graph's first
        // series.
        series.setAccessible(true);
        points.setAccessible(true);
        List<DataPoint> heights = (List<DataPoint>) points.get(((List<?>) series.get(station)).get(0));
        // The first two samples are 5 * 60000 ms apart, that is five minutes.
        assertEquals(5 * 60000L, heights.get(1).getX() - heights.get(0).getX());

        shadowOf(activity).clickMenuItem(ViewIds.actionPickDate);
        shadowOf(Looper.getMainLooper()).idle();
        // The menu item shows the picker as DatePickerDialogFragment under the tag "Date Picker".
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("Date Picker") instanceof DatePickerDialogFragment);
    }

    @Test
    public void meteogramShowsTheMapsLayersAtThePlace() throws Exception {
        // The GRIB file and the map at the place supply the layers the meteogram reads.
        WeatherLayersTest.copy("layers.grb", "seltefen/weather/grib_ugrib.grb");
        WeatherLayersTest.showMap(52.75, 0);
        // Only the wind-vector layer is checked, keyed by its view id as a string, which leads to
        // two graphs.
        RuntimeEnvironment.getApplication().getSharedPreferences("Seltefen.Navigation.MeteoTides", Context.MODE_PRIVATE)
                .edit().putBoolean("" + ViewIds.ugribWindVector, true).commit();
        GalsaZoActivity activity = Robolectric.buildActivity(GalsaZoActivity.class, intent(GalsaZoActivity.class, true)).setup().get();
        // Wind speed and wind direction at the place, at the forecast's times.
        for (GraphView graph : graphs(activity, 2)) {
            // A graph whose minimum x is still Long.MAX_VALUE has no points yet, so each is polled
            // as in graphs().
            for (int i = 0; i < 500 && graph.getMinXValue() == Long.MAX_VALUE; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            // Both graphs must span from six to nine hours after T0.
            assertEquals(T0 + 6 * 3600000L, graph.getMinXValue());
            assertEquals(T0 + 9 * 3600000L, graph.getMaxXValue());
        }
    }

    @Test
    public void settingsScreenKeepsTheCheckedTideFile() throws Exception {
        GalsaZoActivity plotter = Robolectric.buildActivity(GalsaZoActivity.class, intent(GalsaZoActivity.class, false)).setup().get();
        shadowOf(plotter).clickMenuItem(ViewIds.actionSettings);
        // The menu click starts GalsaZoSettings by intent; that intent is replayed to build the
        // settings screen.
        Intent started = shadowOf(plotter).getNextStartedActivity();
        assertEquals(GalsaZoSettings.class.getName(), started.getComponent().getClassName());

        org.robolectric.android.controller.ActivityController<GalsaZoSettings> settings =
                Robolectric.buildActivity(GalsaZoSettings.class, started).setup();
        LinearLayout content = settings.get().findViewById(ViewIds.CONTENT_LAYOUT);
        // The tide files and the forecast parameters, each under its title.
        assertEquals(4, content.getChildCount());
        // The four children are two titles, each followed by its list, so the tide file list is
        // child 1.
        ExpandableListView files = (ExpandableListView) content.getChildAt(1);
        // Group 0, child 1 is the row whose check box stands for the file under VLISSINGEN.
        FrameLayout row = (FrameLayout) files.getExpandableListAdapter().getChildView(0, 1, true, null, files);
        ((CheckBox) row.getChildAt(0)).setChecked(true);
        // The checked state is expected in preferences right after pause, with no further step.
        settings.pause();
        assertTrue(settings.get().getSharedPreferences("Seltefen.Navigation.GalsaZo", Context.MODE_PRIVATE)
                .getBoolean(VLISSINGEN, false));
    }
}
