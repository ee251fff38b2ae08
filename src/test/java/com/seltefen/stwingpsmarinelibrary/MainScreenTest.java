package com.seltefen.stwingpsmarinelibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.seltefen.services.StService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import com.seltefen.newscenter.StNewsCenterActivity;
import com.seltefen.osmdroid.views.MapView;
import com.sun.net.httpserver.HttpServer;
import com.seltefen.settings.SettingsFragmentsAdaptiveActivity;
import com.seltefen.stads.SeltefenAdvertisements;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import app.chartupdate.ViewIds;
import app.core.UnitConverter;
import app.geo.GeoPoint;
import app.geo.BoundingBox;
import app.map.MapViewChartTest;
import app.overlay.TargetOverlay;
import app.settings.SettingsStore;
import app.track.TrackFile;
import app.waypoint.OverlayItem;
import app.waypoint.RouteTracker;
import app.waypoint.WaypointManager;
import app.weather.WeatherLayersTest;
import app.weather.ForecastSources;
import app.weather.WeatherDownloadTest;
import chart.label.BaseLabel;
import chart.label.ConnectionManager;
import mapres.ViewContext;
import newsserver.NewsServer;
import nmea.TrackPainter;
import weatherserver.WeatherServer;
import nmea.VesselTarget;

/** The main chart screen as the status check opens it: a new process, the service bound, a chart on the device. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class MainScreenTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * This is the colour expected in the middle of the map, where the test chart lies.
     */
    private static final int CHART = 0xFF33AA33;

    private final Application context = RuntimeEnvironment.getApplication();
    private ServiceController<StService> service;
    private ActivityController<MainActivity> screen;

    /** Sets a static field, as a new process of the app finds it. */
    static void reset(Class<?> type, String name, Object value) throws Exception {
        // The field must be static, because null is passed as the target object.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    @Before
    public void setUp() throws Exception {
        // The flags mark this as the process's first create and resume, so the start-up work runs
        // as it does on a cold start.
        reset(MainActivity.class, "firstCreate", true);
        reset(MainActivity.class, "firstResume", true);
        // Singletons and statics left over from other tests are cleared so each test starts as a
        // new process.
        reset(MainActivity.class, "currentTrack", null);
        reset(app.waypoint.WaypointManager.class, "instance", null);
        reset(app.actcode.ActCodeStore.class, "instance", null);
        reset(com.seltefen.newscenter.NewsClient.class, "instance", null);
        reset(waterway.WaterwayNetwork.class, "instance", null);
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "5a3c9e21b4d07f68");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        SettingsStore.getInstance().init(context);
        MapViewChartTest.loadUserChart(tmp.getRoot());
        service = Robolectric.buildService(StService.class).create();
        // When MainActivity binds to StService, it receives this service's binder, so the test and
        // the screen share one service.
        shadowOf(context).setComponentNameAndServiceForBindService(new ComponentName(context, StService.class),
                service.get().onBind(null));
    }

    @After
    public void tearDown() {
        // The system takes the screen down without the user finishing it (finishing would end the process).
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        if (service != null) {
            service.destroy();
        }
    }

    private MainActivity open() throws InterruptedException {
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        return screen.get();
    }

    static void settle() throws InterruptedException {
        // Ten rounds of idling plus 20 ms sleeps give background threads about 200 ms to post
        // back. The final idle runs whatever they posted.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void fix(String rmc) throws InterruptedException {
        BaseLabel gps = ConnectionManager.getInstance(context).getConnection("Internal GPS");
        // The sentence goes in through the "Internal GPS" connection, as if the device's GPS had
        // sent it.
        service.get().parseNmeaSentence(gps, 0, rmc);
        settle();
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private static MapView map(MainActivity main) {
        // The map view is the first child of the map container.
        return (MapView) ((ViewGroup) main.findViewById(ViewIds.mapContainer)).getChildAt(0);
    }

    /**
     * The chart of the device is on the map; the fix from the service is the own ship and fills the
     * head-up display (position, speed, course); the follow button centres the ship, the course-up
     * setting turns the map to the course, and each row of the drawer menu opens its screen.
     */
    @Test
    public void chartShipHudFollowOrientationAndMenu() throws Exception {
        MainActivity main = open();
        MapView map = map(main);
        // The map opens centred on the test chart, so the middle pixel shows the chart colour.
        assertEquals(CHART, MapViewChartTest.pixel(map, map.getWidth() / 2, map.getHeight() / 2, CHART));

        fix("$GPRMC,101500,A,5323.000,N,00501.000,E,6.5,45.0,150324,,,A*40");
        // "5323.000,N" is 53° 23.000', and "00501.000,E" is 5° 01.000'. The fields after them are
        // 6.5 knots and a course of 45°, which is NE.
        assertEquals("53\u00b0 23.0000' N 5\u00b0 01.0000' E", text(main, ViewIds.coordinateText).trim());
        assertEquals("6.5 kn", text(main, ViewIds.speedText).trim());
        assertEquals("45\u00b0 NE", text(main, ViewIds.courseText).trim());

        main.findViewById(ViewIds.followButton).performClick();
        settle();
        assertTrue(SettingsStore.getInstance().isGpsFollow());
        // Following the ship centres the map on the fix, 53 + 23/60 ≈ 53.383° N.
        assertEquals(53 + 23.0 / 60, map.getMapCenter().getLatitude(), 1e-3);
        assertEquals(5 + 1.0 / 60, map.getMapCenter().getLongitude(), 1e-3);

        SettingsStore.getInstance().setFollowMode(ViewIds.followModeCourseRadio);
        MainActivity.uiHandler.sendEmptyMessage(90);
        settle();
        // With course up, the map is turned against the course: a course of 45° gives an
        // orientation of -45°.
        assertEquals(-45, map.getMapOrientation(), 0.5);

        // This array and screens are paired by index, so both must keep the same order and length.
        int[] rows = {ViewIds.chartsButton, ViewIds.waypointsButton, ViewIds.instrumentsMenuButton,
                ViewIds.showOnChartButton, ViewIds.settingsButton, ViewIds.shopButton, ViewIds.adsButton, ViewIds.aboutButton};
        Class<?>[] screens = {ChartManagerActivity.class, WptManagerActivity.class, InstrumentsFragmentActivity.class,
                ShowOnChartDialog.class, SettingsFragmentsAdaptiveActivity.class, IabActivity.class,
                SeltefenAdvertisements.class, AboutDialog.class};
        for (int i = 0; i < rows.length; i++) {
            // The drawer is opened again for each row. getNextStartedActivity removes the entry it
            // returns, so each check sees only that row's start.
            main.findViewById(ViewIds.menuButton).performClick();
            main.findViewById(rows[i]).performClick();
            Intent started = shadowOf(main).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
        }
        // Routes, tracks, AIS and weather are rows of the licensed editions only.
        for (int id : new int[] {ViewIds.routesRow, ViewIds.tracksRow, ViewIds.aisRow, ViewIds.meteoRow, ViewIds.plotterRow}) {
            assertEquals(View.GONE, main.findViewById(id).getVisibility());
        }
    }

    /**
     * The drawer's record buttons start, pause and stop the recording of the service's fixes; a
     * paused recording takes no fix, and the stopped track is saved.
     */
    @Test
    public void recordingStartPauseStop() throws Exception {
        // An interval of 0 records every fix, so the count below depends only on the pause.
        SettingsStore.getInstance().getEditor().putInt("trackInterval", 0).commit();
        MainActivity main = open();
        main.findViewById(ViewIds.recordStartButton).performClick();
        assertEquals(main.getString(res.StringRes.recordingActive), text(main, ViewIds.recordStatusText));
        assertFalse(main.findViewById(ViewIds.recordStartButton).isEnabled());
        assertTrue(service.get().isRecording());
        // Two fixes arrive while recording.
        fix("$GPRMC,101500,A,5323.000,N,00501.000,E,6.5,45.0,150324,,,A*40");
        fix("$GPRMC,101510,A,5323.100,N,00501.100,E,6.5,45.0,150324,,,A*40");

        main.findViewById(ViewIds.recordPauseButton).performClick();
        assertEquals(main.getString(res.StringRes.recordingPaused), text(main, ViewIds.recordStatusText));
        assertFalse(service.get().isRecording());
        // This fix arrives while paused and is not recorded.
        fix("$GPRMC,101520,A,5323.200,N,00501.200,E,6.5,45.0,150324,,,A*40");

        main.findViewById(ViewIds.recordStartButton).performClick();
        // After resuming, one more fix gives 3 points in all. Point 2 is this one, at 53° 23.3'.
        fix("$GPRMC,101530,A,5323.300,N,00501.300,E,6.5,45.0,150324,,,A*40");
        main.findViewById(ViewIds.recordStopButton).performClick();
        settle();
        assertEquals(main.getString(res.StringRes.recordingStopped), text(main, ViewIds.recordStatusText));
        assertFalse(service.get().isRecording());
        assertEquals(main.getString(res.StringRes.trackPrefix) + " " + main.getString(res.StringRes.trackSaved),
                ShadowToast.getTextOfLatestToast());
        TrackFile saved = TrackFile.load("WinGPSMLTrackFile.trk");
        assertEquals(3, saved.size());
        assertEquals(53 + 23.3 / 60, Math.toDegrees(saved.get(2).getLatitude()), 1e-6);
    }

    /** The map's pixels once the weather overlay has drawn for the time that the time bar sets. */
    private static int[] weatherAt(MainActivity main, MapView map, long time) throws InterruptedException {
        // Drawing the map twice around settle lets the overlay start its work on the first draw
        // and show the result on the second.
        main.updateTimeDisplay(time, true);
        Bitmap bitmap = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Drawing starts at the map's scroll offset, so the bitmap covers what is on screen.
        canvas.translate(-map.getScrollX(), -map.getScrollY()); // as the map's parent draws it
        map.draw(canvas);
        settle();
        map.draw(canvas);
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return pixels;
    }

    /**
     * The weather overlay draws the forecast (temperatures at +3, +6 and +9 h) for the time of the
     * time bar: other values at +3 h than at +8 h, and nothing at a time outside the forecast.
     */
    @Test
    public void weatherOverlayFollowsTheTime() throws Exception {
        WeatherLayersTest.copy("forecast.grb", "seltefen/weather/grib_ugrib.grb");
        // The preference key is the layer's view id written as a string.
        context.getSharedPreferences("Seltefen.Navigation.MeteoTides", 0).edit()
                .putBoolean("" + ViewIds.ugribTemperature, true).commit();
        SettingsStore.getInstance().setShowMeteoTides(true);
        // AsyncTasks run inline on the calling thread, so overlay work finishes inside settle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        MainActivity main = open();
        // Live mode is stopped so the time passed to updateTimeDisplay is not replaced by the
        // current time.
        main.stopGraphLive(); // as a drag of the time bar does
        MapView map = map(main);
        map.setZoomLevel(8);
        map.getController().centerOn(new GeoPoint(52.75, 0));
        settle();
        // 640 days after T0 lies outside the forecast, so nothing is drawn for it.
        long outside = WeatherLayersTest.T0 + 640L * 24 * 3600000L;
        int[] nothing = weatherAt(main, map, outside);
        int[] early = nothing;
        // This waits up to 2 s (100 × 20 ms) until the +3 h picture differs from the empty one.
        for (int i = 0; i < 100 && Arrays.equals(early, nothing); i++) {
            Thread.sleep(20); // the forecast file loads in the background
            early = weatherAt(main, map, WeatherLayersTest.T0 + 3 * 3600000L);
        }
        assertFalse(Arrays.equals(nothing, early));
        assertFalse(Arrays.equals(early, weatherAt(main, map, WeatherLayersTest.T0 + 8 * 3600000L)));
        // Going back outside the forecast must clear the drawing, not keep the last layer.
        assertArrayEquals(nothing, weatherAt(main, map, outside));
    }

    /**
     * The weather screen, opened with the map's area as the main screen hands it on, offers no
     * download for a layer whose fresh data covers the map, and asks the forecast server for the map's area.
     */
    @Test
    public void weatherScreenGetsTheMapsArea() throws Exception {
        File served = tmp.newFolder("served");
        new File(served, "ugrib").mkdirs();
        Files.write(new File(served, "ugrib/gfs.grb").toPath(), WeatherDownloadTest.resource("layers.grb"));
        HttpServer server = WeatherDownloadTest.standIn(served);
        // The query is cleared so the wait below sees only this test's request.
        WeatherServer.lastQuery = null;
        try {
            MapView map = map(open());
            BoundingBox box = map.getBoundingBox();
            // Bounding box values are in millionths of a degree.
            double west = box.getLonWestE6() / 1E6, north = box.getLatNorthE6() / 1E6;
            double east = box.getLonEastE6() / 1E6, south = box.getLatSouthE6() / 1E6;
            // The stored data covers 1° more than the map on each side and is dated now, so the
            // layer counts as fresh and the toggle offers no download.
            context.getSharedPreferences("Seltefen.Navigation.MeteoTides", 0).edit()
                    .putFloat("west_ugrib", (float) west - 1).putFloat("north_ugrib", (float) north + 1)
                    .putFloat("east_ugrib", (float) east + 1).putFloat("south_ugrib", (float) south - 1)
                    .putLong("dateFrom_ugrib", System.currentTimeMillis()).commit();
            Intent intent = new Intent(context, MeteoTidesActivity.class)
                    .putExtra("mapview_bbox", MainActivity.meteoArea(box))
                    .putExtra("mapview_h_w", new int[] {map.getHeight(), map.getWidth()});
            MeteoTidesActivity weather = Robolectric.buildActivity(MeteoTidesActivity.class, intent).setup().get();
            ((ToggleButton) weather.findViewById(ViewIds.ugribWindVector)).performClick();
            assertNull(ShadowAlertDialog.getLatestAlertDialog());

            weather.retryDownload(ForecastSources.Source.ugrib);
            // The request runs in the background. This waits up to 2 s for the server to record
            // it.
            for (int i = 0; i < 100 && WeatherServer.lastQuery == null; i++) {
                Thread.sleep(20);
            }
            Map<String, String> asked = WeatherServer.lastQuery;
            // The query's box must contain the map: lat1 at or north of the north edge, lat2 at or
            // south of the south edge, and the same for longitude.
            assertTrue(asked.toString(), Double.parseDouble(asked.get("lat1")) >= north
                    && Double.parseDouble(asked.get("lat2")) <= south
                    && Double.parseDouble(asked.get("long1")) <= west && Double.parseDouble(asked.get("long2")) >= east);
        } finally {
            server.stop(0);
            System.clearProperty("weatherServer");
        }
    }

    /** Holds a finger on the map at view pixel (x, y) until the map reports a long press, and lifts it. */
    private static void longPress(MapView map, float x, float y) throws InterruptedException {
        long t = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // This advances the looper clock past the long-press timeout while the finger is down, so
        // the map's posted long-press check fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        // The UP event shares the DOWN event's down time, so both belong to one gesture.
        map.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        settle();
    }

    /**
     * A long press on the map opens the long-press menu for that place (without a licence it offers
     * no new route); its "new mark" places a waypoint there and starts the navigation to it from the
     * ship, whose bearing the head-up display shows.
     */
    @Test
    public void longPressMenuMarksAndNavigates() throws Exception {
        MainActivity main = open();
        fix("$GPRMC,101500,A,5323.000,N,00501.000,E,6.5,45.0,150324,,,A*40");
        MapView map = map(main);
        longPress(map, map.getWidth() / 2f, map.getHeight() / 2f);
        ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MapViewLongPressMenu.class.getName(), asked.intent.getComponent().getClassName());
        // The long-press menu is started with request code 12, which the result below is matched
        // against.
        assertEquals(12, asked.requestCode);
        GeoPoint pressed = map.getMapCenter();
        // The position extras are in radians.
        assertEquals(Math.toRadians(pressed.getLatitude()), asked.intent.getDoubleExtra("PosLat", 0), 1e-4);

        MapViewLongPressMenu menu = Robolectric.buildActivity(MapViewLongPressMenu.class, asked.intent).setup().get();
        assertEquals(View.GONE, menu.findViewById(ViewIds.mapviewlpmenu_navigate_tablerow).getVisibility());
        menu.findViewById(ViewIds.mapviewlpmenu_newmark_btn).performClick();
        settle();
        // The menu's result is handed back to the main screen, as the system would do on return.
        shadowOf(main).receiveResult(asked.intent, shadowOf(menu).getResultCode(), shadowOf(menu).getResultIntent());
        settle();

        WaypointManager manager = WaypointManager.getInstance();
        OverlayItem mark = manager.getUserGroup().getWaypoints().get(0);
        assertEquals(asked.intent.getDoubleExtra("PosLat", 0), mark.getLatitude(), 1e-9);
        RouteTracker navigation = manager.getNavigator();
        // Point 0 of the navigation route is the ship and point 1 is the new mark.
        assertEquals(mark.getBalloon(), navigation.getRoute().getPoint(1));
        assertEquals(Math.toRadians(53 + 23.0 / 60), navigation.getRoute().getPoint(0).getLatLng().lat, 1e-9);
        // The planned route reaches the screen: the head-up display shows the way to the mark,
        // about 1.15 km (0.62 nm) to the north-north-west, on the true bearing of 342°.
        Thread.sleep(1200);
        settle();
        assertEquals(View.VISIBLE, main.findViewById(ViewIds.navInfoPanel).getVisibility());
        assertTrue(text(main, ViewIds.distanceText), text(main, ViewIds.distanceText).startsWith("0.6"));
        int bearing = Integer.parseInt(text(main, ViewIds.bearingText).replace("\u00b0", "").trim());
        assertEquals(342, bearing);
    }

    /**
     * A waypoint that the waypoint manager hands back for navigation (its result 2) gets a route from
     * the ship that the tracker follows, and the head-up display shows the way; the waypoint's
     * long-press menu stops the navigation and the way is hidden again. (Editing routes is offered
     * only to licensed editions: the long-press menu shows no new route, see above.)
     */
    @Test
    public void navigatesToAWaypointAndStops() throws Exception {
        MainActivity main = open();
        fix("$GPRMC,101500,A,5323.000,N,00501.000,E,6.5,45.0,150324,,,A*40");
        MapView map = map(main);
        GeoPoint centre = map.getMapCenter();
        // createWaypoint takes radians.
        OverlayItem buoy = WaypointManager.getInstance().createWaypoint(Math.toRadians(centre.getLatitude()),
                Math.toRadians(centre.getLongitude()), false);

        main.findViewById(ViewIds.menuButton).performClick();
        main.findViewById(ViewIds.waypointsButton).performClick();
        ShadowActivity.IntentForResult waypoints = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(WptManagerActivity.class.getName(), waypoints.intent.getComponent().getClassName());
        shadowOf(main).receiveResult(waypoints.intent, Activity.RESULT_OK,
                new Intent().putExtra("WptManagerResult", 2).putExtra("WptManagerWpt", buoy.getUuid().toString()));
        settle();
        RouteTracker navigation = WaypointManager.getInstance().getNavigator();
        assertEquals(buoy.getBalloon(), navigation.getCurrentItem());
        // The head-up display shows the route only after a delay, which 1.2 s covers.
        Thread.sleep(1200);
        settle();
        assertEquals(View.VISIBLE, main.findViewById(ViewIds.navInfoPanel).getVisibility());

        // The display draws the map, which places the icons that a press is tested against.
        MapViewChartTest.screen(map);
        longPress(map, map.getWidth() / 2f, map.getHeight() / 2f);
        ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        // Type 2 together with the item's GUID shows that the press hit the waypoint and not an
        // empty part of the map.
        assertEquals(2, asked.intent.getIntExtra("LongpressType", -1));
        assertEquals(buoy.getUuid().toString(), asked.intent.getStringExtra("ItemGUID"));
        MapViewLongPressMenu menu = Robolectric.buildActivity(MapViewLongPressMenu.class, asked.intent).setup().get();
        menu.findViewById(ViewIds.mapviewlpmenu_editwp_btn).performClick();
        settle();
        shadowOf(main).receiveResult(asked.intent, shadowOf(menu).getResultCode(), shadowOf(menu).getResultIntent());
        settle();
        // After the menu's result, there is no navigator and the waypoint has no balloon.
        assertEquals(null, WaypointManager.getInstance().getNavigator());
        assertEquals(null, buoy.getBalloon());
        assertEquals(View.GONE, main.findViewById(ViewIds.navInfoPanel).getVisibility());
    }

    /**
     * At the first start the news centre opens with the news from the news server (its stand-in);
     * with the GPS alarm on, coming back from the settings tells the service, whose alarm opens the
     * no-GPS dialog when no fix comes for 10 seconds.
     */
    @Test
    public void newsAtStartAndGpsAlarm() throws Exception {
        File folder = tmp.newFolder("news");
        Files.write(new File(folder, "n1.txt").toPath(), "2026-05-01\nNew charts\n<p>Out now.</p>\n".getBytes(StandardCharsets.UTF_8));
        // Port 0 lets the system pick a free port.
        HttpServer server = NewsServer.start(folder, 0);
        MainActivity main;
        try {
            // The property is set before open so that the first-start news check asks this server.
            System.setProperty("newsServer", "http://127.0.0.1:" + server.getAddress().getPort() + "/pns/pns.php");
            main = open();
            Intent centre = null;
            for (int i = 0; i < 100 && centre == null; i++) {
                settle();
                // The news centre is started once the news download finishes. This checks up to
                // 100 times, settling before each check.
                centre = shadowOf(main).getNextStartedActivity();
            }
            assertEquals(StNewsCenterActivity.class.getName(), centre.getComponent().getClassName());
            assertEquals(1, centre.getIntExtra("ShowArticles", 0));
        } finally {
            server.stop(0);
            System.clearProperty("newsServer");
        }

        SettingsStore.getInstance().getEditor().putBoolean("soundAlarm", true).commit();
        main.findViewById(ViewIds.menuButton).performClick();
        main.findViewById(ViewIds.settingsButton).performClick();
        ShadowActivity.IntentForResult settings = shadowOf(main).getNextStartedActivityForResult();
        // The settings screen is started with request code 2. Even a cancelled result makes the
        // screen tell the service about the alarm setting.
        assertEquals(2, settings.requestCode);
        shadowOf(main).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        settle();
        Intent alarm = null;
        // The alarm needs 10 s without a fix. This waits up to 15 s (150 × 100 ms) and skips any
        // other activity started in the meantime.
        for (int i = 0; i < 150 && (alarm == null || !alarm.getComponent().getClassName().equals(NoGpsDialog.class.getName())); i++) {
            Thread.sleep(100);
            // The dialog is started through the application context, not the main screen, so it is
            // read from the application's queue.
            Intent started = shadowOf(context).getNextStartedActivity();
            alarm = started != null ? started : alarm;
        }
        assertEquals(NoGpsDialog.class.getName(), alarm.getComponent().getClassName());
        assertEquals(10, alarm.getIntExtra("NOGPSTIME", 0));
    }

    private static boolean isMagenta(int colour) {
        // These are loose thresholds, so anti-aliased edges of the line still count as magenta.
        return Color.red(colour) > 0xA0 && Color.blue(colour) > 0xA0 && Color.green(colour) < 0x60;
    }

    /**
     * An AIS target that the service receives is drawn on the map by the target overlay (the
     * editions with AIS add it) as its class's arrow, with its CPA line to the ship it will pass
     * close to; a tap on it reports the target (message 50).
     */
    @Test
    public void aisTargetIsDrawnWithCpaLineAndTapReportsIt() throws Exception {
        MainActivity main = open();
        BaseLabel receiver = ConnectionManager.getInstance(context).getConnection("Internal GPS");
        receiver.addInstrumentType(2);
        // A class A vessel 0.01 degree east of the ship, heading west at 10 knots.
        service.get().parseNmeaSentence(receiver, System.currentTimeMillis(), "!AIVDM,1,1,,A,13`l7@0P1TPG0b0NRu<:S8Lt0000,0*13");
        fix("$GPRMC,101500,A,5323.000,N,00501.000,E,0.0,0.0,150324,,,A*77");
        // The AIS sentence comes before the fix, and the target is read only after settle has run.
        VesselTarget target = service.get().getTargets().get(0);
        MapView map = map(main);
        map.setZoomLevel(14);
        // The map is centred between the ship (5.0167° E) and the target (about 5.027° E), so both
        // are on screen.
        map.getController().centerOn(new GeoPoint(53 + 23.0 / 60, 5.02));
        ArrayList<Message> taps = new ArrayList<>();
        TrackPainter cpaLimit = new TrackPainter();
        cpaLimit.setLineWidth(500);
        TargetOverlay targets = new TargetOverlay(map, new ViewContext(main),
                new Handler(Looper.getMainLooper(), msg -> taps.add(Message.obtain(msg))), UnitConverter.Unit.KNOT, cpaLimit);
        targets.setHighlight(true);
        map.getOverlays().add(targets);

        GeoPoint at = new GeoPoint(0, 0);
        target.copyPositionTo(at);
        Point p = map.getProjection().toPixels(at, new Point());
        Rect view = map.getProjection().getScreenRect();
        // Subtracting the screen rectangle turns the projected pixel into a position in view
        // coordinates.
        int x = p.x - view.left, y = p.y - view.top;
        assertEquals(0xFF0000FF, MapViewChartTest.pixel(map, x, y + 4, 0xFF0000FF));
        // The CPA line runs west from the target towards the ship, in magenta; none runs east.
        int[] window = new int[2];
        // screen() returns the whole window, so view positions are shifted by the map's place in
        // the window.
        map.getLocationInWindow(window);
        Bitmap shown = MapViewChartTest.screen(map);
        assertTrue(isMagenta(shown.getPixel(window[0] + x - 40, window[1] + y)));
        assertFalse(isMagenta(shown.getPixel(window[0] + x + 40, window[1] + y)));

        // A touch at the target's own pixel is what reports the tap to the handler.
        MapViewChartTest.touch(map, MotionEvent.ACTION_DOWN, x, y);
        settle();
        // Message 50 carries the tapped target itself as its obj.
        assertEquals(50, taps.get(0).what);
        assertSame(target, taps.get(0).obj);
    }
}
