/*
 * Exercises StService by feeding it NMEA sentences and reading back the navigation values, texts,
 * alarms and track it derives. Each test seeds settings, connections and instruments, then starts
 * the service through startService. startService attaches a main-screen handler that records
 * message codes, a status light that does nothing, and the units nautical mile, metre and knot,
 * which fix how the texts are formatted. Sentences arrive three ways: through the location
 * manager, from a UDP device replaying a resource file, or by calling parseNmeaSentence directly.
 * The controller is destroyed after each test unless the test has already done so.
 */
package com.seltefen.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;

import com.seltefen.stwingpsmarinelibrary.MainActivity;
import com.seltefen.stwingpsmarinelibrary.NoGpsDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;
import java.util.List;

import app.core.UnitConverter;
import app.map.ChartSettings;
import app.instrument.InstrumentStore;
import app.settings.SettingsStore;
import app.track.TrackFile;
import app.waypoint.OverlayItem;
import app.waypoint.RoutePoint;
import app.waypoint.RouteTracker;
import app.waypoint.WaypointManager;
import chart.label.BaseLabel;
import chart.label.ConnectionManager;
import nmea.DepthInstrument;
import nmea.GpsInstrument;
import nmea.Instrument;
import nmea.WindInstrument;
import nmeadevice.NmeaDevice;

@RunWith(RobolectricTestRunner.class)
public class StServiceTest {
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Holds the what code of each message the service posts to the handler; tests look for 2 after
     * a GPS fix and 100 after a depth alarm.
     */
    private final List<Integer> messages = new ArrayList<>();
    private ServiceController<StService> controller;

    @Before
    public void setUp() {
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "1234567890abcdef");
        // SettingsStore is a singleton and must be bound to this context before the service reads
        // any setting.
        SettingsStore.getInstance().init(context);
    }

    /** Stops the service as the app does when it closes. */
    @After
    public void stopService() {
        // The controller is null when a test never started the service or has already destroyed
        // it, so destroy is never called twice.
        if (controller != null) {
            controller.destroy();
        }
    }

    /** Binds the instrument to the connection as the instrument screen does. */
    private static void bind(Instrument instrument, String connection, Context context) {
        ConnectionManager connections = ConnectionManager.getInstance(context);
        // Adds the instrument's NMEA type to the named connection and saves it, then stores the
        // instrument enabled on that connection, the state the instrument screen leaves behind.
        BaseLabel label = connections.getConnection(connection);
        label.addInstrumentType(instrument.getNmeaType());
        connections.saveConnection(label);
        instrument.setConnection(label);
        instrument.setEnabled(true);
        InstrumentStore.create(context).addOrReplace(instrument);
    }

    /** Starts the service and gives it the main screen's handler and status light, as MainActivity does. */
    private StService startService() {
        // create then startCommand with flags 0 and start id 1, so the service runs as a started
        // service.
        controller = Robolectric.buildService(StService.class).create().startCommand(0, 1);
        StService service = controller.get();
        // The handler sits on the main looper, so a message reaches the list only when the looper
        // is idled; the tests idle before checking.
        service.setMainHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                messages.add(msg.what);
            }
        });
        // MainActivity is only built, never created; it is needed solely as the outer instance of
        // the inner StatusIndicator, given a null button and empty blink and setState so no view
        // is touched.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).get();
        service.setStatusIndicator(main.new StatusIndicator((android.widget.ImageButton) null) {
            @Override
            public void blink(MainActivity.IndicatorColor color) {
            }

            @Override
            public void setState(MainActivity.IndicatorColor color) {
            }
        });
        service.setUnits(UnitConverter.Unit.NMILE, UnitConverter.Unit.M, UnitConverter.Unit.KNOT);
        return service;
    }

    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Polls up to 100 times, 100 ms apart (about 10 seconds), idling the main looper each
        // round; it returns quietly on timeout, leaving the assertions that follow to fail.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * The phone's last known position is the first fix; the phone's GPS sentences and then a UDP
     * multiplexer's sentences update position, course, speed, satellites, depth and wind.
     */
    @Test
    public void gpsAndNmeaUpdateTheNavigationValues() throws Exception {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location last = new Location(LocationManager.GPS_PROVIDER);
        last.setLatitude(52.0);
        last.setLongitude(4.0);
        last.setTime(1000);
        // The last known fix is 52.0 N, 4.0 E; the navigation data holds radians, hence the
        // Math.toDegrees in the checks.
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, last);
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
        bind(new GpsInstrument("GPS", 0), "Internal GPS", context);

        StService service = startService();
        assertEquals(52.0, Math.toDegrees(service.getNavData().getLatitude()), 1e-6);

        // Called as when the main screen resumes; after it, the simulated sentence below reaches
        // the service.
        service.onActivityResumed(null);
        // 5222.200,N is 52 degrees 22.2 minutes, 52 + 22.2/60 = 52.37; 00453.400,E is 4 + 53.4/60
        // = 4.89; course 45.0 gives "45°" and "NE", and speed 6.0 knots splits into "6" and ".0".
        shadowOf(locationManager).simulateNmeaMessage("$GPRMC,101500,A,5222.200,N,00453.400,E,6.0,45.0,150324,,,A*40", 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(52.37, Math.toDegrees(service.getNavData().getLatitude()), 1e-6);
        assertEquals(4.89, Math.toDegrees(service.getNavData().getLongitude()), 1e-6);
        assertEquals("45\u00b0", service.getCourseText());
        assertEquals("NE", service.getCompassPoint());
        assertEquals("6", service.getSpeedWholeText());
        assertEquals(".0", service.getSpeedFractionText());
        assertTrue(messages.contains(2));

        // The multiplexer on UDP carries GPS, the depth sounder and the wind meter.
        int port;
        // Binding port 0 finds a free port; the socket is closed again so the service can bind
        // that port.
        try (DatagramSocket free = new DatagramSocket(0)) {
            port = free.getLocalPort();
        }
        // The GPS is bound again, now to the multiplexer, together with the depth sounder and wind
        // meter, all on one UDP connection.
        ConnectionManager.getInstance(context).addUdpConnection("Multiplexer", port);
        bind(new GpsInstrument("GPS", 0), "Multiplexer", context);
        bind(new DepthInstrument("DEPTH", 0), "Multiplexer", context);
        bind(new WindInstrument("WINDMETER", 0), "Multiplexer", context);
        File file = new File(getClass().getResource("/nmea/service.nmea").toURI());
        // try-with-resources closes the device once the wait ends, so the file stops being sent
        // before the values are checked.
        try (NmeaDevice device = new NmeaDevice(file, 0, port, 20)) {
            service.onActivityResumed(null);
            // Waits until depth, true wind and the satellite count "7/11" are all present, since
            // the file's sentences arrive over time.
            waitFor(() -> service.getRoundedDepthWhole() != null && service.getTrueWindSpeedText() != null
                    && service.getSatelliteStatus().equals("7/11"));
        }
        // Depth is split into a whole part "4" and a fraction ".2".
        assertEquals("4", service.getRoundedDepthWhole());
        assertEquals(".2", service.getRoundedDepthFraction());
        assertEquals("7/11", service.getSatelliteStatus());
        assertEquals("45\u00b0", service.getApparentWindAngleText());
        assertEquals("20.0", service.getApparentWindSpeedText());
    }

    /** With the declination setting on, a true heading (HDT) shows as sent and a magnetic one (HDG) with its variation, checksums and all. */
    @Test
    public void headingsFromHdtAndHdgWithChecksums() {
        // Sentences are handed to parseNmeaSentence with this connection directly, so only the
        // types 1 and 4 added to it take part and no instrument needs storing.
        BaseLabel compass = ConnectionManager.getInstance(context).getConnection("Internal GPS");
        compass.addInstrumentType(1);
        compass.addInstrumentType(4);
        StService service = startService();
        service.parseNmeaSentence(compass, 0, "$GPRMC,101500,A,5222.200,N,00453.400,E,6.0,45.0,150324,,,A*40");
        // A true heading is shown as sent: 275.0 becomes "275°".
        service.parseNmeaSentence(compass, 0, "$HEHDT,275.0,T*2F");
        assertEquals("275\u00b0", service.getHeadingText());
        // A magnetic heading of 205.0 with variation 1.2 E gives 205.0 + 1.2 = 206.2, shown
        // rounded as "206°".
        service.parseNmeaSentence(compass, 0, "$HCHDG,205.0,,,1.2,E*2D");
        assertEquals("206\u00b0", service.getHeadingText());
    }

    /** While a track file is set the fixes are recorded into it; without one nothing is, and stopping the service saves the track. */
    @Test
    public void recordsFixesIntoTheTrackFile() {
        // The track file is written to shared storage, which must report as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        BaseLabel gps = ConnectionManager.getInstance(context).getConnection("Internal GPS");
        gps.addInstrumentType(1);
        StService service = startService();
        // With an interval of -1, every valid fix below is recorded, though they are only 10
        // seconds apart.
        service.setTrackIntervalMs(-1);
        TrackFile track = new TrackFile("Service.trk");
        service.setTrackRecorder(track);
        service.parseNmeaSentence(gps, 0, "$GPRMC,101500,A,5222.200,N,00453.400,E,6.0,45.0,150324,,,A*40");
        // Status V marks an invalid fix, which is not recorded, so three sentences leave two
        // points.
        service.parseNmeaSentence(gps, 0, "$GPRMC,101510,V,5222.300,N,00453.500,E,6.0,45.0,150324,,,A*40");
        service.parseNmeaSentence(gps, 0, "$GPRMC,101520,A,5222.400,N,00453.600,E,6.0,45.0,150324,,,A*40");
        assertTrue(service.isRecording());
        assertEquals(2, track.size());
        // The second recorded point is the third sentence: 5222.400 gives 52 + 22.4/60 degrees.
        assertEquals(52 + 22.4 / 60, Math.toDegrees(track.get(1).getLatitude()), 1e-6);

        // Destroying the service saves the track; the controller is cleared so the @After method
        // does not destroy it again.
        controller.destroy();
        controller = null;
        TrackFile saved = TrackFile.load("Service.trk");
        assertEquals(2, saved.size());

        // Clearing the recorder is what turns recording off.
        service.setTrackRecorder(null);
        assertFalse(service.isRecording());
    }

    /** Passing below the depth threshold lists an alarm for the main screen and notifies while the main screen is away. */
    @Test
    public void depthAlarmWhenTheDepthFallsBelowTheThreshold() {
        SettingsStore.getInstance().getEditor().putBoolean("ALARM_DEPTH_ON", true).commit();
        // The 3 m threshold goes straight into the same preferences file that the alarm switch
        // uses.
        context.getSharedPreferences("Seltefen.DKW1800.Settings", 0).edit().putFloat("ALARM_DEPTH_THRESHOLD_M", 3f).commit();
        BaseLabel sounder = ConnectionManager.getInstance(context).getConnection("Internal GPS");
        sounder.addInstrumentType(32);
        StService service = startService();
        // A depth of 4.2 m lies above the 3 m threshold, so no alarm is listed.
        service.parseNmeaSentence(sounder, 0, "$SDDBT,13.8,f,4.2,M,2.3,F*3B");
        assertTrue(service.getAlarmMessages().isEmpty());
        // 2.5 m falls below 3 m, which lists one alarm whose text begins with the depth alarm
        // string and posts message 100.
        service.parseNmeaSentence(sounder, 0, "$SDDBT,8.2,f,2.5,M,1.4,F*3B");
        // Idling delivers the posted message to the handler before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, service.getAlarmMessages().size());
        assertTrue(service.getAlarmMessages().get(0).text.startsWith(context.getString(app.chartupdate.ResourceIds.depth_alarm)));
        assertTrue(messages.contains(100));
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The alarm's notification is posted under id 1.
        assertNotNull(shadowOf(notifications).getNotification(1));
    }

    /** Without a valid fix for the set time the no-GPS alarm opens, and its broadcast starts the count again. */
    @Test
    public void noGpsAlarmOpensTheDialog() throws Exception {
        StService service = startService();
        context.getSharedPreferences("Seltefen.DKW1800.Settings", 0).edit().putBoolean("soundAlarm", true).commit();
        // The 1 passed here comes back as the dialog's NOGPSTIME extra.
        service.startSoundAlarm(1);
        Intent started = null;
        // The dialog does not start at once, so the application's started Activities are polled up
        // to 30 times, 100 ms apart.
        for (int i = 0; i < 30 && started == null; i++) {
            Thread.sleep(100);
            started = shadowOf(context).getNextStartedActivity();
        }
        assertEquals(NoGpsDialog.class.getName(), started.getComponent().getClassName());
        assertEquals(1, started.getIntExtra("NOGPSTIME", 0));
        // Opening the dialog leaves alarmActive false; the broadcast below sets it back.
        assertFalse(service.alarmActive);

        context.sendBroadcast(new Intent("actionGpsAlarm").putExtra("actionGpsAlarmExtra", true));
        // The receiver runs only once the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.alarmActive);
    }

    /**
     * With a waypoint set, range, bearing and time to go are those from the fix to the waypoint;
     * coming within the alarm distance of the route point being steered to raises the alarm once.
     */
    @Test
    public void waypointRangeBearingEtaAndArrivalAlarm() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // ChartSettings must exist before WaypointManager is initialized.
        ChartSettings.getOrCreate(context);
        WaypointManager waypoints = WaypointManager.initialize(context, null, null);
        // 1852 m (one nautical mile) divided by 111195 m per degree of latitude places the
        // waypoint one nautical mile due north of the fix at 52.37, 4.89.
        double north = Math.toRadians(52.37 + 1852.0 / 111195.0);
        waypoints.setNavigationWaypoint(new OverlayItem(waypoints, UUID.randomUUID(), new Date(), new Date(),
                north, Math.toRadians(4.89), "Buoy", "", "", 0, 0f, 0f, false, false));
        // Arrival alarm on at 2000 m, without sound.
        context.getSharedPreferences("Seltefen.DKW1800.Settings", 0).edit()
                .putBoolean("navigationWaypointAlarmOn", true).putInt("navigationWaypointAlarmDistanceM", 2000)
                .putBoolean("navigationWaypointAlarmSound", false).commit();
        BaseLabel gps = ConnectionManager.getInstance(context).getConnection("Internal GPS");
        gps.addInstrumentType(1);
        StService service = startService();
        service.parseNmeaSentence(gps, 0, "$GPRMC,101500,A,5222.200,N,00453.400,E,6.0,45.0,150324,,,A*40");
        try {
            // Due north gives "0°"; one nautical mile shows as "1.00"; at 6 knots that takes 1/6
            // h, so "10m".
            assertEquals("0\u00b0", service.getWaypointBearingText());
            UnitConverter.FormattedValue range = service.getRangeToWaypoint();
            assertEquals(UnitConverter.Unit.NMILE, range.unit);
            assertEquals("1.00", range.text);
            assertEquals("10m", service.getEtaValue() + service.getEtaUnit());

            // The tracker steers to a route point at the waypoint's position, using the service's
            // navigation data.
            RouteTracker tracker = new RouteTracker(waypoints, service.getNavData(), null, null,
                    new RoutePoint(null, north, Math.toRadians(4.89), "Buoy", null, 0), 0, 0, 0, null);
            // 1852 m is within the 2000 m alarm distance; the second call lists no second alarm,
            // and the one alarm ends with the point's name.
            service.checkWaypointAlarm(tracker);
            service.checkWaypointAlarm(tracker);
            assertEquals(1, service.getAlarmMessages().size());
            assertTrue(service.getAlarmMessages().get(0).text.endsWith("Buoy"));
        } finally {
            // Clears the navigation waypoint so that no later test sees it.
            waypoints.setNavigationWaypoint(null);
        }
    }
}
