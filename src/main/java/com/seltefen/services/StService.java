/*
 * Gathers navigation data from NMEA 0183 sources and keeps the results as service state. The
 * sources are the location manager's NMEA stream, a Bluetooth reader, or socket connections run by
 * ConnectionTask threads. Each line goes through parseNmeaSentence, which updates position,
 * course, speed, depth, heading, wind and AIS target fields that the UI reads through getters and
 * is told about by numbered messages to the Handler given to setMainHandler, so that handler must
 * be set before data arrives. startReceiving picks sources from the instrument configuration and
 * schedules a reconnect timer, while stopReceiving tears the sources down and calls startReceiving
 * again. Depth, waypoint, lost-GPS and NMEA-silence alarms run from preference flags, background
 * threads and notifications, and each RMC fix is also pushed to a paired wearable through the
 * Wearable Data API.
 */
package com.seltefen.services;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.OnNmeaMessageListener;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;
import com.seltefen.stnmea.SartDialog;
import com.seltefen.stwingpsmarinelibrary.MainActivity;
import com.seltefen.stwingpsmarinelibrary.NoGpsDialog;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import app.geo.GeoPoint;
import geo.LocationHelper;

import app.overlay.CompassOverlay;

import app.core.GeometryUtils;
import app.core.UnitConverter;
import app.core.GeoUtils;

import nmea.AisFragment;
import nmea.AisReport;
import nmea.BearingSentence;
import nmea.DepthReading;
import nmea.GpsFix;
import nmea.NmeaSentence;
import nmea.PrecisionSentence;
import nmea.AisUtils;
import nmea.RmcSentence;
import nmea.StatusSentence;
import nmea.TrackPainter;
import nmea.VesselTarget;
import nmea.WindSentence;

import app.waypoint.OverlayItem;
import app.waypoint.RoutePoint;
import app.waypoint.RouteTracker;
import app.waypoint.WaypointManager;

import app.track.TrackFile;
import app.settings.SettingsStore;
import app.actcode.ActCodeStore;
import app.actcode.DeviceId;
import app.chartupdate.DrawableRes;
import resources.IntegerRes;
import app.chartupdate.ResourceIds;

import app.instrument.InstrumentStore;
import nmea.AisInstrument;
import nmea.GpsInstrument;
import nmea.WindInstrument;

import chart.label.BaseLabel;
import chart.label.BaseSymbol;
import chart.label.BluetoothConnection;
import chart.label.ConnectionManager;
import chart.label.RangedSymbol;
import chart.label.ReferencedSymbol;

import bluetooth.BluetoothReader;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

/**
 * The listener interfaces let the service register itself directly with LocationManager,
 * SensorManager and GoogleApiClient. The location and provider callbacks are empty because
 * position is taken from NMEA text, not from Location objects.
 */
public class StService extends Service implements LocationListener, SensorEventListener, DataApi.DataListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    /**
     * Depth from the sentence before the current one. The DBT and DPT branches store it before
     * overwriting depthMeters, so checkDepthAlarm can see a downward crossing.
     */
    private float previousDepth;
    /**
     * Fires only on the step from above the threshold to at or below it, so a boat staying shallow
     * gets one alarm per crossing. Example with a 3.0 m threshold: going from 3.4 to 2.9 alarms,
     * and the next reading of 2.8 does not because 2.9 is not above 3.0. The default
     * Float.MIN_VALUE is the smallest positive float, so with no stored threshold an alarm needs
     * the depth to fall from a positive value to about zero or below.
     */
    private void checkDepthAlarm(float currentDepth) {
        float threshold = prefs.getFloat("ALARM_DEPTH_THRESHOLD_M", Float.MIN_VALUE);
        if (previousDepth > threshold && currentDepth <= threshold) {
            String message = getResources().getString(ResourceIds.depth_alarm) + " " + threshold;
            if (prefs.getBoolean("ALARM_DEPTH_VISUAL_ENABLED", true))
                showAlarmMessage(message);
            if (prefs.getBoolean("ALARM_DEPTH_SOUND_ENABLED", true))
                GeoUtils.playAlarmSound(this);
            // The system notification is added only while the main activity is not in the
            // foreground.
            if(!MainActivity.isResumed) {
                showAlarmNotification(this, message);
            }
        }
    }

    /**
     * Shared with the compass overlay; setNavData points its fix field at the same GpsFix object
     * as navData.
     */
    public CompassOverlay.State dataHolder = new CompassOverlay.State();
    /**
     * Receives every raw line and also status strings such as "Connecting" or "IOException" from
     * the connection threads. notifyNmeaListeners walks it from the end.
     */
    private final ArrayList<NmeaSentenceListener> nmeaListeners = new ArrayList<>();
    private Handler mainHandler = null;
    private final IBinder binder = new LocalBinder();
    /**
     * Written by ConnectionTask threads: true after each readLine, false when a read loop ends. No
     * other code path sets it, so the NMEA timeout thread counts only while a socket source is
     * open.
     */
    private boolean connected = false;
    /**
     * Read from the "locServ" preference; only when it is false do the connection threads track
     * lastDataTime.
     */
    private boolean locationServiceEnabled = false;
    private UnitConverter.Unit unitSpeed;
    private UnitConverter.Unit unitDistance;
    private UnitConverter.Unit unitRange;

    private GpsFix navData = null;
    /**
     * Besides a time value it holds two markers: -1 before the first line, and -2 once more than
     * 10 s have passed since that first line, after which it is no longer touched.
     */
    private long lastDataTime = -1L; // time value for GPS timeout
    /**
     * Stays -1 until the first valid RMC sentence sets it in degrees from the sentence's course.
     */
    private float course = -1.0F;
    private float lastCourse = 0.0F;
    private int satelliteCount = 0;
    private double speedValue = 0.0;

    /**
     * The text fields below are filled by updatePositionFromFix and returned as they are by the
     * getters.
     */
    private String courseText = "0\u00b0";
    private String compassPoint = "N";
    private String speedWholeText = "-";
    private String speedFractionText = ".-";
    private String speedUnitText = "";
    private String latitudeText = "";
    private String longitudeText = "";
    private String satelliteStatus = "0", timeText = "";
    /**
     * Connection type of the GPS source chosen by startReceiving: 0 for the location manager path,
     * 1 for Bluetooth, 2 or 4 for socket connections. It stays -1 until an enabled GPS source is
     * found.
     */
    private int fixType = -1;
    private ArrayList<GpsFix> positionHistory = new ArrayList<>();
    private boolean trackingEnabled = true;
    /**
     * Time of the last point written by recordPosition, used to space points by trackIntervalMs.
     */
    private long lastTrackTime = 0L;
    private LocationManager locationManager;
    /**
     * alarmCounter counts seconds in the alarm thread and is reset by each valid RMC fix.
     * nmeaTimeoutCounter counts connected seconds and is reset by each recognised sentence line.
     */
    private int alarmCounter = 0, nmeaTimeoutCounter = 0;
    /**
     * Exponential moving average of speed in display units, weight 0.01 per fix. A void RMC
     * sentence shrinks it by a factor of 0.45.
     */
    private float averageSpeed = 0.0F;
    /**
     * Seconds to the navigation waypoint; 0 means no ETA, and the ETA getters then return
     * placeholders.
     */
    private int etaSeconds = 0;
    /**
     * Set when an AIS report adds or updates a target; cleared by getTargets.
     */
    private boolean hasNewTargetData = false;
    private String etaValue = "-";
    private String etaSecondaryValue = "", etaUnit = "", etaSecondaryUnit = "", dateText = "";
    private boolean filterEnabled = true;
    /**
     * Passed to each target's updateMotion; filterEnabled and filterMaxSpeed are also applied to
     * the seed fix in onCreate.
     */
    private float filterMaxSpeed = 1000.0F, proximityRadius = 600.0F;
    /**
     * A copy-on-write list: iterators work on a snapshot, so the UI can iterate while a connection
     * thread adds targets without a ConcurrentModificationException.
     */
    private CopyOnWriteArrayList<VesselTarget> targets;
    private Comparator<VesselTarget> targetComparator;
    private Handler uiHandler;
    private float baseOffset = 0.0F;
    private TrackPainter environmentData;
    private NotificationManager notificationManager;
    /**
     * Replaced on every startReceiving call after the previous one is cancelled, so only one
     * reconnect schedule is active.
     */
    private Timer gpsTimer;
    private long trackIntervalMs;
    private boolean gpsFilterEnabled = false;
    protected boolean alarmActive;
    private Thread alarmThread;
    private Thread nmeaTimeoutThread;
    /**
     * -1 until the first VHW sentence; the wind speed getters return "-" while it is -1.
     */
    private float windSpeed = -1.0F;
    /**
     * 0 until the first VHW sentence; getGpsStatusColor compares it with staleWindTimeoutMs.
     */
    private long lastWindTime = 0L;
    private boolean hasGpsFix = false;
    /**
     * The "Internal GPS" connection set by registerLocationListeners. forwardNmeaSentence drops
     * sentences while it is null.
     */
    private BaseLabel currentDevice;
    private BluetoothReader bluetoothReader;
    private OnNmeaMessageListener nmeaMessageListener;
    private GpsStatus.NmeaListener legacyNmeaListener;
    /**
     * Reflected LocationManager methods for the pre-API-24 NMEA listener, looked up once and then
     * cached.
     */
    private Method addNmeaListenerMethod = null, removeNmeaListenerMethod = null;
    /**
     * Radians from SensorManager.getOrientation, written by onSensorChanged.
     */
    private float azimuth = 0.0F, pitch = 0.0F, roll = 0.0F;
    private Bitmap screenBitmap;
    /**
     * Orientation array last received from the wearable in onDataChanged.
     */
    private float[] wearOrientation;
    /**
     * Copies of the latest magnetometer and accelerometer readings. The fallback heading path in
     * onSensorChanged needs both to be non-null.
     */
    private float[] magneticValues;
    private float[] accelValues;
    private GoogleApiClient apiClient;
    /**
     * One-shot attachment: sendWearData puts it in the next data item and then clears it.
     */
    private Asset screenAsset;
    private ArrayList<VesselTarget> pendingVessels;
    /**
     * Multi-part AIS reports still waiting for further fragments.
     */
    private ArrayList<AisReport> pendingAisMessages;
    /**
     * Holds the own position used for distance comparisons. It is updated from the seed fix in
     * onCreate and from each valid RMC fix.
     */
    private VesselTarget ownShip;
    /**
     * Restarts the no-GPS countdown when an "actionGpsAlarm" broadcast arrives; registered in
     * onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver gpsAlarmReceiver;
    /**
     * A fragment with part number 1 starts a new AisReport, which is handled at once if complete
     * and queued otherwise. A later part is matched to the queued report whose getFragmentNumber
     * equals its getMessageId. If addFragment rejects it the report is dropped; if the report is
     * then complete it is handled and removed. Example: part 1 of a two-part message with id 3 is
     * queued, and part 2 with id 3 completes it. Returns false only for a later part with no
     * matching queued report.
     */
    private boolean handleAisSentence(AisFragment sentence) {
        if (sentence.getPartNumber() > 1) {
            boolean found = false;
            int index = 0;
            while (!found && index < pendingAisMessages.size()) {
                if (sentence.getMessageId() == pendingAisMessages.get(index).getFragmentNumber()) {
                    if (!pendingAisMessages.get(index).addFragment(sentence)) {
                        pendingAisMessages.remove(index);
                    } else if (pendingAisMessages.get(index).isComplete()) {
                        handleAisMessage(pendingAisMessages.get(index));
                        pendingAisMessages.remove(index);
                    }
                    found = true;
                } else
                    ++index;
            }
            if (!found)
                return false;
        } else {
            AisReport message = new AisReport(sentence);
            if (message.isComplete())
                handleAisMessage(message);
            else
                pendingAisMessages.add(message);
        }
        return true;
    }

    /**
     * A report whose getTurnRate is 14 opens SartDialog before the normal update. The target with
     * the same MMSI is updated in place; with no match, a new target is created. Returns true when
     * a target was updated or created.
     */
    private boolean handleAisMessage(AisReport message) {
        boolean added = false;
        if (message.getTurnRate() == 14)
            launchSartDialog(message.getMmsi(), message.getPayload());
        if (targets.size() > 0) {
            boolean found = false;
            int index = 0;
            while (!found && index < targets.size()) {
                if (message.getMmsi() == targets.get(index).getMmsi()) {
                    targets.get(index).updateFrom(message);
                    found = true;
                    added = true;
                } else
                    ++index;
            }
            if (!found)
                added = addAisTarget(message);
        } else {
            added = addAisTarget(message);
        }
        if (added)
            hasNewTargetData = true;
        return added;
    }

    /**
     * Returns true whenever the report converts to a target, even when the position is invalid and
     * the target is not stored. hasNewTargetData can therefore be set without the list changing.
     */
    private boolean addAisTarget(AisReport message) {
        boolean added = false;
        VesselTarget newTarget = message.toVesselTarget();
        if (newTarget != null) {
            if (newTarget.isValidPosition()) {
                targets.add(newTarget);
            }
            added = true;
        }
        return added;
    }

    /**
     * Recomputes each target's motion against the current fix and environment data. It does
     * nothing until a fix exists.
     */
    private void updateTargets() {
        if (navData == null)
            return;
        for (VesselTarget target : targets) {
            target.updateMotion(proximityRadius,
                    navData.getLatitude(),
                    navData.getLongitude(),
                    navData.getBearing(),
                    navData.getSpeed(),
                    environmentData
            );
        }
    }

    /**
     * A service context can start an activity only with FLAG_ACTIVITY_NEW_TASK, hence the flag.
     */
    public void launchSartDialog(int mmsi, String source) {
        Intent intent = new Intent(this, SartDialog.class);
        intent.putExtra("MMSI", mmsi);
        intent.putExtra("TEXT", source);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Reads preferences, allocates the lists, seeds navData from the last known location, builds
     * the wearable client and the alarm receiver, and starts the NMEA timeout thread. No data
     * source is opened here; that happens in startReceiving.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // prefs has to be assigned first: every later read and both receivers use it.
        prefs = getSharedPreferences("Seltefen.DKW1800.Settings", Activity.MODE_PRIVATE);
        locationServiceEnabled = prefs.getBoolean("locServ", true);
        positionFormat = prefs.getString("positionUnit", "DMS");
        // Minimum spacing of recorded track points, in milliseconds (default 2000).
        trackIntervalMs = prefs.getInt("trackInterval", 2000);
        gpsFilterEnabled = prefs.getBoolean("gpsFilter", false);
        new StringBuilder().append("StService oncreate: gpsFilter ").append(String.valueOf(gpsFilterEnabled));
        if (prefs.getBoolean("unitsNautical", true))
            distanceUnitName = "nmile";
        else
            distanceUnitName = "km";
        // Depth offsets added in the DBT/DPT branches; setSounderOffsets can replace them later.
        sounderKeelOffset = prefs.getFloat("SOUNDER_OFFSET_KEEL", 0);
        sounderSurfaceOffset = prefs.getFloat("SOUNDER_OFFSET_SURFACE", 0);
        connections = new ArrayList<>();
        targets = new CopyOnWriteArrayList<>();
        pendingVessels = new ArrayList<>();
        pendingAisMessages = new ArrayList<>();

        ownShip = new VesselTarget(1);
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // The last known location may be missing, so navData can stay null; the block below and
        // most later users check for that.
        setNavData(GpsFix.fromLocation(LocationHelper.getLastKnownLocation(locationManager)));

        if(navData != null) {
            navData.setFixed(filterEnabled);
            navData.setAccuracy(filterMaxSpeed);

            // Own ship takes the last known fix; the RMC path does the same.
            ownShip.setLatitude(navData.getLatitude());
            ownShip.setLongitude(navData.getLongitude());
        }

        // Sorts by distance to own ship: aids to navigation first (-1), targets without a position last
        // (infinity). If own ship has no position, all compare equal.
        targetComparator = new Comparator<VesselTarget>() {
            @Override
            public int compare(VesselTarget a, VesselTarget b) {
                double distA = Double.POSITIVE_INFINITY;
                double distB = Double.POSITIVE_INFINITY;

                if (ownShip.isValidPosition()) {
                    if (a.isAtoN())
                        distA = -1;
                    else if (a.isValidPosition())
                        distA = a.distanceTo(ownShip);
                    if (b.isAtoN())
                        distB = -1;
                    else if (b.isValidPosition())
                        distB = b.distanceTo(ownShip);
                }

                return Double.compare(distA, distB);
            }
        };
        // Built here but only connected in onStartCommand; onConnected then adds the data
        // listener.
        apiClient = new GoogleApiClient.Builder(this).addApi(Wearable.API).addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();
        // Acts only if the broadcast carries a true "actionGpsAlarmExtra" and the soundAlarm
        // preference is on, then starts a 10-second countdown.
        gpsAlarmReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("actionGpsAlarm"))
                    if (intent.getBooleanExtra("actionGpsAlarmExtra", false))
                        if (prefs.getBoolean("soundAlarm", false))
                            startSoundAlarm(10);
            }
        };
        registerReceiver(gpsAlarmReceiver, new IntentFilter("actionGpsAlarm"));

        // At creation the countdown runs only when the preference is on; otherwise any alarm state
        // is cleared.
        if (prefs.getBoolean("soundAlarm", false))
            startSoundAlarm(10);
        else
            stopSoundAlarm();

        applyDeclination = prefs.getBoolean("COMPASS_APPLY_DECLINATION", true);
        // Ring buffers of 15 slots for the azimuth smoothing in onSensorChanged, zeroed so the
        // running sum starts at 0.
        headingSamples = new float[15];
        Arrays.fill(headingSamples, 0f);
        speedSamples = new float[15];
        Arrays.fill(speedSamples, 0f);
        // With 10, sources are restarted after 10 connected seconds without a recognised sentence.
        startNmeaTimeout(10);
    }

    /**
     * Visible alarm texts for the UI; showAlarmMessage adds entries and a timer removes each one
     * after 20 s.
     */
    private ArrayList<AlarmMessage> alarmMessages = new ArrayList<>();

    /**
     * Matches entries by the System.nanoTime stamp given in showAlarmMessage.
     */
    public void removeAlarmMessage(long timeStamp) {
        for(int i = 0; i < alarmMessages.size(); i++) {
            if(alarmMessages.get(i).timestampNanos == timeStamp)
                alarmMessages.remove(i);
        }
    }

    /**
     * timestampNanos comes from System.nanoTime, so it is an identity key for removeAlarmMessage,
     * not a wall-clock time.
     */
    public class AlarmMessage {
        public String text;
        public long timestampNanos;
    }

    /**
     * Limits rebuilding the wearable screen asset to once per second in parseNmeaSentence.
     */
    private long lastScreenAssetTime = 0L;

    /**
     * The route's current point takes precedence; without one, the navigation waypoint is checked.
     * WaypointManager.navigationActive works as a latch, so the alarm sounds only on the first
     * check inside range. Example with a 200 m setting: 500 m does nothing, 150 m alarms, 120 m
     * stays silent, and 250 m clears the latch so the next approach alarms again. With the default
     * -1 a non-negative distance never triggers. navData is used without a null check, so a fix
     * must exist before this is called.
     */
    public void checkWaypointAlarm(RouteTracker routeData) {
        if(routeData == null)
            return;
        if (prefs.getBoolean("navigationWaypointAlarmOn", false)) {
            RoutePoint cur = routeData.getCurrentItem();
            if(cur != null) {
                double distance = 0;
                GeoPoint pos = new GeoPoint(0, 0);
                // Copies the route point's LatLng into the scratch GeoPoint so navData.distanceTo
                // can use it.
                GeoUtils.toGeoPoint(cur.getLatLng(), pos);
                // Distance in metres, the unit of the alarm setting.
                distance = navData.distanceTo(pos);
                int alarmDistance = prefs.getInt("navigationWaypointAlarmDistanceM", -1);
                if (distance < alarmDistance) {
                    if (!WaypointManager.navigationActive)
                        notifyWaypointAlarm(cur);
                    WaypointManager.navigationActive = true;
                } else
                    WaypointManager.clearNavigationActive();
            }
            else {
                OverlayItem wpItem = WaypointManager.getInstance().getNavigationWaypoint();
                if(wpItem != null) {
                    double distance = 0;
                    GeoPoint pos = new GeoPoint(0, 0);
                    // The waypoint writes its position into the scratch point instead of returning
                    // a new one.
                    wpItem.writePosition(pos);
                    distance = navData.distanceTo(pos);
                    int alarmDistance = prefs.getInt("navigationWaypointAlarmDistanceM", -1);
                    if (distance < alarmDistance) {
                        if (!WaypointManager.navigationActive)
                            notifyRouteWaypointAlarm(wpItem);
                        WaypointManager.navigationActive = true;
                    } else
                        WaypointManager.clearNavigationActive();
                } else
                    WaypointManager.clearNavigationActive();
            }
        } else if (WaypointManager.navigationActive)
            WaypointManager.clearNavigationActive();
    }

    /**
     * Message text: alarm distance in the best-fitting unit plus symbol, then the route alarm
     * resource text and the point's name.
     */
    private void notifyWaypointAlarm(RoutePoint cur) {
        String message = "";
        int alarmDistance = prefs.getInt("navigationWaypointAlarmDistanceM", 0);
        UnitConverter.FormattedValue sof = UnitConverter.formatBestUnit(alarmDistance, unitDistance, unitRange);
        message = sof.text + UnitConverter.symbolOf(sof.unit) + " " + getResources().getString(ResourceIds.waypoint_alarm_route) + " " + cur.getName(true);
        playWaypointAlarm(message);
    }

    /**
     * Same layout as notifyWaypointAlarm, but with the waypoint alarm text and the overlay item's
     * title.
     */
    private void notifyRouteWaypointAlarm(OverlayItem cur) {
        String message = "";
        int alarmDistance = prefs.getInt("navigationWaypointAlarmDistanceM", 0);
        UnitConverter.FormattedValue sof = UnitConverter.formatBestUnit(alarmDistance, unitDistance, unitRange);
        message = sof.text + UnitConverter.symbolOf(sof.unit) + " " + getResources().getString(ResourceIds.waypoint_alarm) + " " + cur.getTitle();
        playWaypointAlarm(message);
    }

    /**
     * The visual, sound and notification parts are each switched separately. The default
     * notification sound is played on the alarm stream, so it follows the alarm volume rather than
     * the notification volume.
     */
    private void playWaypointAlarm(String message) {
        if (prefs.getBoolean("navigationWaypointAlarmVisual", true))
            showAlarmMessage(message);
        if (prefs.getBoolean("navigationWaypointAlarmSound", true)) {
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(this, notification);
            r.setStreamType(AudioManager.STREAM_ALARM);
            r.play();
        }
        if(!MainActivity.isResumed) {
            showAlarmNotification(this, message);
        }
    }

    /**
     * Wind data older than 60 s makes getGpsStatusColor return dark grey.
     */
    private static long staleWindTimeoutMs = 60000L;
    private String distanceUnitName;
    /**
     * Page last reported by the wearable, -1 until then. Page 7 makes the service attach screen
     * images.
     */
    private int currentWearPage = -1;
    /**
     * From Android O on, the notification needs a channel; the package name serves as both channel
     * ID and name, at low importance. startForeground needs a non-zero ID, and the value of the
     * notification_text resource ID is used. Tapping the notification relaunches MainActivity as a
     * launcher intent.
     */
    private void startForegroundNotification() {
        CharSequence text = getText(ResourceIds.notification_text);

        NotificationChannel channel = null;
        int androidVersion = Build.VERSION.SDK_INT;
        if (androidVersion >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            channel = new NotificationChannel(getPackageName(), getPackageName(), NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(channel);
        }
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, getPackageName())
                .setContentText(text);
        if (androidVersion >= Build.VERSION_CODES.O)
        {
            notificationBuilder.setChannelId(getPackageName());
        }

        notificationBuilder.setSmallIcon(DrawableRes.ic_notification);

        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        notificationBuilder.setContentIntent(pendingIntent);

        Notification notification = notificationBuilder.build();
        startForeground(ResourceIds.notification_text, notification);
    }
    /**
     * Keel and surface offsets for depth, in metres, loaded from preferences in onCreate.
     */
    private float sounderKeelOffset;
    private float sounderSurfaceOffset;
    /**
     * Resolves the GPS, AIS and wind instruments to their configured connections and opens a
     * source for each enabled pair. Socket tasks not in the new set are then stopped, and the
     * 5-second reconnect timer is restarted. stopReceiving calls this again, so repeated calls
     * must be harmless; registerConnection reuses tasks that match an existing one.
     */
    public void startReceiving() {
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so registration returns the current
        // battery state and it is handled at once.
        Intent batteryStatus = registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (batteryStatus != null)
            handleBatteryChanged(this, batteryStatus);
        // The indicator is switched off until the first RMC sentence blinks it.
        if (statusIndicator != null)
            statusIndicator.setState(MainActivity.IndicatorColor.off);
        ConnectionManager connectionManager = ConnectionManager.getInstance(this);
        ArrayList<BaseSymbol> connectionSyms = new ArrayList<>();
        GpsInstrument gpsInstrument = (GpsInstrument) InstrumentStore.create(this).findByName("GPS");
        if (gpsInstrument != null) {
            BaseLabel connection = connectionManager.getConnection(gpsInstrument.getConnection().getName());
            if (gpsInstrument.isEnabled() && connection != null && connection.isEnabled()) {
                if (connection.getType() == 0) {
                    registerLocationListeners();
                } else {
                    if (connection.getType() == 1) {
                        connectBluetooth((BluetoothConnection) connection);
                    } else if (connection.getType() == 2) {
                        ReferencedSymbol tcpLabel = (ReferencedSymbol) connection;
                        connectionSyms.add(tcpLabel);
                        registerConnection(tcpLabel);
                    } else if (connection.getType() == 4) {
                        RangedSymbol udpLabel = (RangedSymbol) connection;
                        connectionSyms.add(udpLabel);
                        registerConnection(udpLabel);
                    }
                }
                // Recorded only when the GPS instrument and its connection are both enabled.
                fixType = connection.getType();
            }
        }
        // AIS connections are opened only for the four status values listed, and wind only for two
        // of them.
        int actCodeStatus = ActCodeStore.getInstance().getActCodeNumber(getPackageName(), DeviceId.getDeviceId2(this), getResources().getInteger(IntegerRes.product_code));
        if (actCodeStatus == 69632
                || actCodeStatus == 102402
                || actCodeStatus == 69633
                || actCodeStatus == 102403) {
            AisInstrument aisIsnt = (AisInstrument) InstrumentStore.create(this).findByName("AIS");
            if (aisIsnt != null) {
                BaseLabel connection = connectionManager.getConnection(aisIsnt.getConnection().getName());
                if (aisIsnt.isEnabled() && connection != null && connection.isEnabled()) {
                    if (connection.getType() == 2) {
                        ReferencedSymbol tcpLabel = (ReferencedSymbol) connection;
                        connectionSyms.add(tcpLabel);
                        registerConnection(tcpLabel);
                    } else if (connection.getType() == 4) {
                        RangedSymbol udpLabel = (RangedSymbol) connection;
                        connectionSyms.add(udpLabel);
                        registerConnection(udpLabel);
                    }
                }
            }
        }
        if (actCodeStatus == 69633
                || actCodeStatus == 102403) {
            WindInstrument windsInst = (WindInstrument) InstrumentStore.create(this).findByName("WINDMETER");
            if (windsInst != null) {
                BaseLabel connection = connectionManager.getConnection(windsInst.getConnection().getName());
                if (windsInst.isEnabled() && connection != null && connection.isEnabled()) {
                    if (connection.getType() == 2) {
                        ReferencedSymbol tcpLabel = (ReferencedSymbol) connection;
                        connectionSyms.add(tcpLabel);
                        registerConnection(tcpLabel);
                    } else if (connection.getType() == 4) {
                        RangedSymbol udpLabel = (RangedSymbol) connection;
                        connectionSyms.add(udpLabel);
                        registerConnection(udpLabel);
                    }
                }
            }
        }

        // Setting running to false lets the removed task's thread end after its next readLine
        // returns.
        for (int i = 0; i < connections.size(); ++i) {
            ConnectionTask connTask = connections.get(i);
            if (!connectionSyms.contains(connTask.connection)) {
                connTask.running = false;
                connections.remove(connTask);
                // the next task has moved into this index
                --i;
            }
        }
        // Cancelling first keeps a single reconnect schedule across repeated calls.
        if (gpsTimer != null)
            gpsTimer.cancel();
        gpsTimer = new Timer();
        // First run after 5 s, then every 5 s on the timer thread.
        gpsTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                reconnectConnections();
            }
        }, 5000, 5000);
    }

    private String etaValueUnused;

    private TrackFile trackRecorder = null;

    /**
     * Uses the same package-named channel as the foreground notification. The fixed notification
     * ID 1 means a new alarm replaces the previous one, and auto-cancel removes it when tapped.
     * The task stack built with MainActivity's parent stack gives Back navigation from the opened
     * activity. Failures while building or posting are printed and otherwise ignored.
     */
    public static void showAlarmNotification(Context context, String message) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(context.getPackageName(), context.getPackageName(), NotificationManager.IMPORTANCE_LOW);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(DrawableRes.ic_alarm)
                .setContentText(message)
                .setContentTitle(context.getResources().getText(ResourceIds.notification_text))
                .setPriority(Notification.PRIORITY_MAX)
                .setVibrate(new long[]{1000, 1000, 1000, 1000, 1000})
                .setLights(Color.RED, 3000, 3000)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setAutoCancel(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(context.getPackageName());
        }

        Intent resultIntent = new Intent(context, MainActivity.class);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(resultIntent);
        try {
            PendingIntent resultPendingIntent =
                    stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

            builder.setContentIntent(resultPendingIntent);
            NotificationManager mNotifyMgr =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            int mNotificationId = 1;
            mNotifyMgr.notify(mNotificationId, builder.build());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Recording means a TrackFile has been set through setTrackRecorder.
     */
    public boolean isRecording() {
        if (trackRecorder == null)
            return false;
        return true;
    }

    /**
     * Same rule setSensorsEnabled uses: a rotation vector sensor, or else both an accelerometer
     * and a magnetometer.
     */
    public boolean hasOrientationSensors() {
        SensorManager mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        if (hasRotationVectorSensor()) {
            return true;
        } else {
            List<Sensor> accels = mSensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
            List<Sensor> mags = mSensorManager.getSensorList(Sensor.TYPE_MAGNETIC_FIELD);
            return accels.size() > 0 && mags.size() > 0;
        }
    }

    private boolean hasRotationVectorSensor() {
        SensorManager mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        List<Sensor> rotation = mSensorManager.getSensorList(Sensor.TYPE_ROTATION_VECTOR);
        return rotation.size() > 0;
    }

    /**
     * Settings store opened in onCreate; the alarm, unit and track options are read from it.
     */
    private SharedPreferences prefs;
    private String positionFormat;
    /**
     * Set by the UI. parseNmeaSentence blinks it on every RMC sentence without a null check, so it
     * has to be set before GPS data arrives.
     */
    private MainActivity.StatusIndicator statusIndicator;
    public void setStatusIndicator(MainActivity.StatusIndicator statusIndicator) {
        this.statusIndicator = statusIndicator;
    }
    private float minDistance = Float.MAX_VALUE;

    /**
     * Socket source tasks. startReceiving and registerConnection change the list, and
     * reconnectConnections walks it from the timer thread.
     */
    private ArrayList<ConnectionTask> connections;

    /**
     * One socket source; each run is one connection attempt with its read loop, and
     * reconnectConnections starts new runs. sentenceStartRegex matches "$" or "!" followed by five
     * word characters and a comma, for example "$GPRMC,". The lookahead form splits before each
     * sentence start without consuming it.
     */
    class ConnectionTask implements Runnable {
        final String sentenceStartRegex = "[\\$!]\\w{5},";
        final String lookaheadRegex = "(?=(" + sentenceStartRegex + "))";
        final String sentenceRegex = "(" + sentenceStartRegex + ".*)";
        Pattern lookaheadPattern = Pattern.compile(lookaheadRegex);
        Pattern sentencePattern = Pattern.compile(sentenceRegex);
        /**
         * connectionName holds the host for type 2 and is empty otherwise. connectionType holds
         * the symbol's port; registerConnection compares both to find an existing task.
         */
        public final String connectionName;
        public final int connectionType;
        /**
         * Counts attempts since the last line read; reset by each received line and by
         * registerConnection. reconnectConnections gives up on a task once it exceeds 100.
         */
        public int retryCount = 0;
        /**
         * Cleared from outside to stop the read loop; run sets it back to false when it ends.
         */
        public boolean running;
        /**
         * Thread currently executing run; reconnectConnections checks it so it never starts a
         * second thread while one is alive.
         */
        volatile Thread worker;
        private BaseSymbol connection;

        public ConnectionTask(BaseSymbol symbol) {
            if (symbol.getType() == 2)
                this.connectionName = ((ReferencedSymbol) symbol).getHost();
            else
                this.connectionName = "";
            this.connectionType = symbol.getPort();
            this.connection = symbol;
        }

        /**
         * One connection attempt and read loop per call. Any null line marks the service
         * disconnected and ends the loop; setting running to false from outside ends the loop
         * after the next readLine returns.
         */
        @Override
        public void run() {
            running = true;
            ++retryCount;
            String[] msgSpl = null;
            String msgText = null;
            try {
                notifyNmeaListeners("Connecting", this.connection);
                // 20000 is passed to the connection before it is opened; a SocketTimeoutException
                // from the attempt is reported as "Time out exception".
                this.connection.setTimeout(20000);
                BaseSymbol.Reader socketBridge = (BaseSymbol.Reader) connection.open(StService.this);
                try {
                    while (running) {
                        // Blocks until a line arrives. A null result means the stream ended and
                        // leaves the loop below.
                        lastNmeaSentence = socketBridge.readLine();
                        retryCount = 0;
                        connected = true;
                        new StringBuilder().append("Received from type ").append(connection.getType()).append(": ").append(lastNmeaSentence);
                        if (lastNmeaSentence != null) {
                            // With "locServ" off, the first line stores the current time and a
                            // line more than 10 s later sets the -2 marker. Example: first line at
                            // t=0 stores 0; a line at 10.5 s sets -2, after which this block does
                            // nothing.
                            if (!locationServiceEnabled) {
                                if (lastDataTime == -1)
                                    lastDataTime = System.currentTimeMillis();
                                else if (lastDataTime != -2) {
                                    if (System.currentTimeMillis() - lastDataTime > 10000) {
                                        lastDataTime = -2;

                                    }
                                }
                            }
                            msgText = lastNmeaSentence;

                            notifyNmeaListeners(msgText, this.connection);
                            try {
                                // Splitting on the lookahead keeps each sentence start.
                                // "$GPRMC,...$GPGGA,..." becomes two pieces, and "xx$GPRMC,..."
                                // becomes "xx" and "$GPRMC,...".
                                msgSpl = msgText.split(lookaheadRegex);
                            } catch (Exception e) {
                                new StringBuilder().append("Split, msgText: ").append(msgText);
                                msgSpl = null;
                            }
                            if (msgSpl != null) {
                                // A line is accepted if it splits into several pieces or is one
                                // whole sentence; otherwise it is ignored and the timeout counter
                                // keeps running. Pieces not starting with "!" or "$", such as the
                                // leading "xx" above, are skipped.
                                if (msgSpl.length > 1 || msgSpl.length == 1 && sentencePattern.matcher(msgSpl[0].trim()).matches()) {
                                    nmeaTimeoutCounter = 0;


                                    for (int ii = 0; ii < msgSpl.length; ++ii)
                                        if (msgSpl[ii].startsWith("!") || msgSpl[ii].startsWith("$"))
                                            try {
                                                // Each piece is parsed on its own, so an exception
                                                // in one does not drop the rest of the line.
                                                parseNmeaSentence(this.connection, 0, msgSpl[ii].trim());
                                            } catch (Exception e) {
                                                new StringBuilder().append("onNmeaReceived error, msgText: ").append(msgSpl[ii]);
                                            }
                                }
                            }

                        } else {
                            connected = false;
                            break;
                        }
                    }
                    new StringBuilder().append("S: Received Message: '").append(lastNmeaSentence).append("'");
                } catch (Exception e) {
                    String msg = e.getMessage();
                    if (running) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getApplicationContext(), "Connection lost.\nTry to reconnect", Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                    connected = false;
                } finally {
                    connection.close();
                    connected = false;
                    socketBridge.close();
                }
            } catch (Exception e) {
                if (e instanceof SocketTimeoutException)
                    notifyNmeaListeners("Time out exception", this.connection);
                else
                    notifyNmeaListeners("IOException", this.connection);
                connected = false;
            }
            // A stopped task whose thread has ended is what reconnectConnections looks for.
            running = false;
        }
    }

    /**
     * When true, magnetic headings from HDG/HDT and the sensor heading get the fix's magnetic
     * declination added.
     */
    private boolean applyDeclination = true;

    public void setApplyDeclination(boolean applyDeclination) {
        this.applyDeclination = applyDeclination;
    }

    /**
     * Called with every raw line and with connection status text; source is the connection that
     * produced it.
     */
    public interface NmeaSentenceListener {
        void onNmeaSentence(String sentence, BaseLabel source);
    }

    public VesselTarget getOwnShip() {
        return ownShip;
    }

    /**
     * Points are spaced by more than trackIntervalMs. Example with 2000 ms and fixes at 1 Hz: the
     * fix at 0 s is stored, the fixes at 1 s and 2 s (difference not greater than 2000) are
     * skipped, and the one at 3 s is stored. A fix without a time gets the current time. While the
     * battery is low, the file is also saved, at most once per batteryWarningIntervalMs.
     */
    protected void recordPosition(TrackFile recorder, GpsFix fix) {
        if (trackingEnabled && System.currentTimeMillis() - lastTrackTime > trackIntervalMs) {
            if(fix.getTimeMillis() <= 0)
                fix.setTimeMillis(System.currentTimeMillis());
            recorder.add(fix);
            if(batteryLow && System.currentTimeMillis() - lastBatteryWarning > batteryWarningIntervalMs) {
                recorder.save();
                lastBatteryWarning = System.currentTimeMillis();
            }
            lastTrackTime = System.currentTimeMillis();
        }
    }

    public void setGpsFilterEnabled(boolean filterEnabled) {
        this.gpsFilterEnabled = filterEnabled;
    }

    public void setTrackIntervalMs(int trackIntervalMs) {
        this.trackIntervalMs = trackIntervalMs;
    }

    public void setTrackRecorder(TrackFile trackRecorder) {
        this.trackRecorder = trackRecorder;
    }

    /**
     * If starting the dialog throws an Error, a toast with the same threshold is shown instead.
     */
    protected void showNoGpsDialog(int alarmThreshold) {
        try {
            Intent intent = new Intent(this, NoGpsDialog.class);
            intent.putExtra("NOGPSTIME", alarmThreshold);
            intent.putExtra("MainactivityInForeground", MainActivity.isResumed);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Error err) {
            Toast.makeText(getApplicationContext(), "GPS Alarm! No signal for " + alarmThreshold + " sec.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Battery state kept by handleBatteryChanged. batteryWarningIntervalMs spaces forced track
     * saves 5 minutes apart.
     */
    private Boolean batteryLow = Boolean.FALSE;
    private float batteryLevel;
    private long lastBatteryWarning = 0L;
    private long batteryWarningIntervalMs = 300000L;

    private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            handleBatteryChanged(context, intent);
        }
    };
    /**
     * Last line read by any ConnectionTask, written by the connection threads.
     */
    public String lastNmeaSentence;
    private float heading = 0;

    /**
     * Once a second the thread increments alarmCounter. At the threshold it shows the no-GPS
     * dialog if the preference is still on, or just ends if not. Each valid RMC fix resets the
     * counter, so with 10 the dialog appears after 10 s without a valid fix. A living thread is
     * reused and calling again only restarts the count.
     */
    public void startSoundAlarm(final int alarmThreshold) {
        this.alarmActive = true;
        alarmCounter = 0;
        if (alarmThread == null || (alarmThread != null && !alarmThread.isAlive())) {
            alarmThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (alarmActive) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        ++alarmCounter;
                        new StringBuilder().append("Alarm counter: ").append(alarmCounter);
                        if (alarmCounter >= alarmThreshold) {
                            if(prefs.getBoolean("soundAlarm", false)) {
                                stopSoundAlarm();
                                showNoGpsDialog(alarmThreshold);
                            } else {
                                alarmActive = false;
                            }
                            alarmCounter = 0;
                        }
                    }
                }
            });
            alarmThread.start();
        }
    }

    /**
     * The loop has no exit, so the thread lasts as long as the process. While isConnected is true
     * it counts seconds. A recognised sentence resets the count in ConnectionTask, and reaching
     * the timeout posts stopReceiving to the main thread, which restarts all sources.
     */
    public void startNmeaTimeout(final int timeout) {
        nmeaTimeoutCounter = 0;

        if (nmeaTimeoutThread == null || (nmeaTimeoutThread != null && !nmeaTimeoutThread.isAlive())) {
            nmeaTimeoutThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (true) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        new StringBuilder().append("NmeaTimeoutTimerCounter: ").append(nmeaTimeoutCounter).append(" connected: ").append(isConnected());
                        if (isConnected())
                            ++nmeaTimeoutCounter;
                        else
                            nmeaTimeoutCounter = 0;
                        if (nmeaTimeoutCounter >= timeout) {
                            nmeaTimeoutCounter = 0;
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    stopReceiving();
                                }
                            });
                        }
                    }
                }
            });
            nmeaTimeoutThread.start();
        }
    }

    /**
     * Clearing alarmActive makes the alarm thread leave its loop after its current one-second
     * sleep.
     */
    public void stopSoundAlarm() {
        alarmCounter = 0;
        this.alarmActive = false;
    }

    /**
     * Sentences are dispatched by type, but only if the source connection's instrument set
     * contains the matching code: 1 for RMC/GSV/GSA, 2 for AIS, 4 for HDG/HDT, 8 for MWV, 16 for
     * VHW, 32 for DBT/DPT, 64 for BWC. Lines starting with "$" go to the first block and lines
     * starting with "!" to the AIS block. It runs on whichever thread delivered the line.
     */
    public void parseNmeaSentence(BaseLabel con, long rxTime, String msgText) {
        // Rebuilds the wearable screen image at most once a second, and only while the wearable
        // shows page 7.
        if (System.currentTimeMillis() - lastScreenAssetTime > 1000 && currentWearPage == 7) {
            updateScreenAsset();
            lastScreenAssetTime = System.currentTimeMillis();
        }
        if (msgText.startsWith("$")) {
            NmeaSentence nmeaSentence = new NmeaSentence(rxTime, msgText);

            MainActivity.IndicatorColor mainIndicatorColor = MainActivity.IndicatorColor.off;

            String instrumentsString = "";
            for (Object key : con.getInstruments()) {
                instrumentsString += Integer.toString(((Integer) key).intValue()) + "\n";
            }

            if (nmeaSentence.getSentenceType().equals("MWV")) {
                new StringBuilder().append("NMEA Type: ").append(nmeaSentence.getSentenceType())
                        .append("\nConn: ").append(con.getName())
                        .append("\nInstruments: ").append(instrumentsString)
                        .append("\nDevice Flags: ").append(con.getInstruments());
            }

            if (nmeaSentence.getSentenceType().equals("GPRMC")) {
                con.getInstruments().contains(1);
            }

            if (nmeaSentence.getSentenceType().equals("GPRMC") &&
                    con.getInstruments().contains(1)) {

                // The RMC sentence also goes to the wearable. The first fix creates navData and
                // later ones update it in place, with the GPS filter flag.
                RmcSentence rmcSentence = nmeaSentence.getRmcSentence();
                sendWearData(rmcSentence);
                if(navData == null)
                    setNavData(GpsFix.fromRmc(rmcSentence));
                else
                    navData.updateFromRmc(rmcSentence, gpsFilterEnabled);
                // Only status "A" counts as a valid fix. A void sentence blinks red and shrinks
                // averageSpeed by 0.9/2; for example 5.0 becomes 2.25.
                if (rmcSentence.getStatus().equals("A")) {
                    mainIndicatorColor = MainActivity.IndicatorColor.green;
                    statusIndicator.blink(mainIndicatorColor);
                    // A clone is recorded so later in-place updates of navData do not change
                    // stored track points.
                    if(isRecording())
                        recordPosition(trackRecorder, navData.clone());
                    updatePositionFromFix(rmcSentence);
                    alarmCounter = 0;
                    etaSeconds = 0;
                    // Distance in metres over speed in metres per second gives seconds; for
                    // example 1800 m at 3 m/s gives 600.
                    if(navData.getSpeed() > 0 && calculateRouteDistance(waypointPosition)) {
                        etaSeconds = (int)Math.round(navData.distanceTo(waypointPosition) / navData.getSpeed());
                    }
                    // update own ship position in targets list.
                    ownShip.setLatitude(navData.getLatitude());
                    ownShip.setLongitude(navData.getLongitude());

                    // Code 2 tells the UI handler that the position changed; targets are refreshed
                    // after that.
                    Message msg = Message.obtain();
                    msg.what = 2;
                    mainHandler.sendMessage(msg);
                    updateTargets();
                    course = rmcSentence.getCourse();
                    hasGpsFix = true;
                }
                else {
                    mainIndicatorColor = MainActivity.IndicatorColor.red;
                    statusIndicator.blink(mainIndicatorColor);
                    averageSpeed = ((float)(averageSpeed*0.9)) / 2;
                }
            }
            else if (nmeaSentence.getSentenceType().equals("GPGSV") &&
                    con.getInstruments().contains(1)) {
                satelliteCount = nmeaSentence.getGsvSentence().getSatelliteCount();
            }
            else if (nmeaSentence.getSentenceType().equals("GSA") &&
                    nmeaSentence.getTalkerId().equals("GP") &&
                    con.getInstruments().contains(1)) {
                int satCountSats = nmeaSentence.getGsaSentence().getCount();
                satelliteStatus = Integer.toString(satCountSats);
            }
            else if (nmeaSentence.getSentenceType().equals("BWC") &&
                    con.getInstruments().contains(64)) {
                // BWC sentences are accepted but not evaluated
            }
            else if (nmeaSentence.getSentenceType().equals("DBT") && con.getInstruments().contains(32)) {
                // The stored depth is the raw reading plus the surface offset, because the keel
                // offset is subtracted and then added back. Example: raw 5.0, keel 0.5, surface
                // 0.3 gives lastDepthDelta 4.5 and depthMeters 5.3.
                DepthReading dbtSentence = nmeaSentence.getDbtSentence();
                previousDepth = depthMeters;
                lastDepthDelta = dbtSentence.getDepthMeters() - sounderKeelOffset;
                depthMeters = lastDepthDelta + sounderKeelOffset + sounderSurfaceOffset;
                updateDepthText();
                if(SettingsStore.getInstance().isAlarmDepthOn()) {
                    checkDepthAlarm(depthMeters);
                }
            }
            else if(nmeaSentence.getSentenceType().equals("DPT") && con.getInstruments().contains(32)) {
                // DPT goes through the same arithmetic, using the sentence's getPdop value as the
                // raw reading.
                PrecisionSentence dptSentence = nmeaSentence.getDptSentence();
                previousDepth = depthMeters;
                lastDepthDelta = dptSentence.getPdop() - sounderKeelOffset;
                depthMeters = lastDepthDelta + sounderKeelOffset + sounderSurfaceOffset;
                updateDepthText();
                if(SettingsStore.getInstance().isAlarmDepthOn()) {
                    checkDepthAlarm(depthMeters);
                }
            }
            else if (nmeaSentence.getSentenceType().equals("HDG") &&
                    con.getInstruments().contains(4)) {
                BearingSentence hdgSentence = nmeaSentence.getHdgSentence();
                // Heading in degrees. With zero variation in the sentence and applyDeclination on,
                // the fix's magnetic declination is added before it becomes the fix's manual
                // bearing.
                heading = hdgSentence.getMagneticBearing();
                if(navData != null) {
                    if(hdgSentence.isZeroVariation() && applyDeclination)
                        heading += navData.getMagneticDeclination();
                    navData.setManualBearing(heading);
                }

                new StringBuilder().append("TRUE HEADING: ").append(heading);
                updateHeadingText();
            }
            else if (nmeaSentence.getSentenceType().equals("HDT") &&
                    con.getInstruments().contains(4)) {
                StatusSentence hdtSentence = nmeaSentence.getHdtSentence();
                // Same handling for HDT, with declination added when the sentence is not active.
                heading = hdtSentence.getMagnitude();
                if(navData != null) {
                    if(!hdtSentence.isActive() && applyDeclination)
                        heading += navData.getMagneticDeclination();
                    navData.setManualBearing(heading);
                }
                updateHeadingText();
            }
            else if (nmeaSentence.getSentenceType().equals("MWV") &&
                    con.getInstruments().contains(8)) {
                WindSentence mwvSentence = nmeaSentence.getMwvSentence();

                // Only valid ("A") readings relative to the vessel ("R") update the wind.
                if (mwvSentence.getStatus().equals("A") &&
                        mwvSentence.getReference().equals("R") ) {
                    if(navData != null)
                        navData.setRelativeTo(mwvSentence);
                    updateWeatherText();
                }
            }
            else if (nmeaSentence.getSentenceType().equals("VHW") &&
                    con.getInstruments().contains(16)) {
                // The getters treat this value as km/h; the time lets getGpsStatusColor detect
                // stale data.
                windSpeed = nmeaSentence.getVhwSentence().getSpeed();
                lastWindTime = System.currentTimeMillis();
            }
        }
        if (msgText.startsWith("!")) {
            // AIS sentences are stamped with the current time instead of rxTime.
            NmeaSentence nmeaSentence = new NmeaSentence(System.currentTimeMillis(), msgText);

            if (nmeaSentence.getSentenceType().equals("AIVDM") &&
                    con.getInstruments().contains(2)) {
                AisFragment aisSentence = nmeaSentence.getVdmSentence();
                handleAisSentence(aisSentence);
            }
        }
    }

    public float[] getWearOrientation() {
        return wearOrientation;
    }

    private float headingRadians = 0;
    /**
     * Holds the remapped rotation matrix from the last rotation vector event.
     */
    float[] Q0 = new float[9];
    @Override
    public void onSensorChanged(SensorEvent event) {
        float[] rotationMatrix = new float[9];
        float[] orientation = new float[3];
        float[] outR = new float[9];

        float[] flatOutR = new float[9];
        if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
            float[] rotationVector = new float[] { event.values[0], event.values[1], event.values[2] };
            SensorManager.getRotationMatrixFromVector(rotationMatrix, rotationVector);
            // Swaps axes by screen rotation, so the azimuth is measured against the top edge of
            // the screen as displayed.
            int rotation = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
            int mainDisplay = 0;
            int deviceDisplay = 0;
            switch (rotation) {
                case 0: // Portrait
                    mainDisplay = SensorManager.AXIS_X;
                    deviceDisplay = SensorManager.AXIS_Y;
                    break;
                case 1: // Landscape
                    mainDisplay = SensorManager.AXIS_Y;
                    deviceDisplay = SensorManager.AXIS_MINUS_X;
                    break;
                case 2: // ReversePortrait
                    mainDisplay = SensorManager.AXIS_MINUS_X;
                    deviceDisplay = SensorManager.AXIS_MINUS_Y;
                    break;
                case 3: // ReverseLandscape
                    mainDisplay = SensorManager.AXIS_MINUS_Y;
                    deviceDisplay = SensorManager.AXIS_X;
            }
            SensorManager.remapCoordinateSystem(rotationMatrix, mainDisplay, deviceDisplay, outR);
            SensorManager.getOrientation(outR, orientation);
            azimuth = headingRadians = orientation[0];
            pitch = orientation[1];
            roll = orientation[2];
            // A second remap of X to Z gives the orientation of a device held upright, stored in
            // orientationValues.
            SensorManager.remapCoordinateSystem(outR, SensorManager.AXIS_X, SensorManager.AXIS_Z, flatOutR);
            SensorManager.getOrientation(flatOutR, orientationValues);
            Q0 = outR;
            Message msg = Message.obtain();
            msg.what = 80;
            mainHandler.sendMessage(msg);
        }
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
            accelValues = (float[]) event.values.clone();
        if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD)
            magneticValues = (float[]) event.values.clone();
        if (accelValues != null && magneticValues != null) {
            // Runs once both readings exist, recomputing from the latest of each whenever either
            // sensor reports.
            if (SensorManager.getRotationMatrix(rotationMatrix, null, accelValues, magneticValues)) {
                int rotation = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
                int mainDisplay = 0;
                int deviceDisplay = 0;
                switch (rotation) {
                    case 0: // Portrait
                        mainDisplay = SensorManager.AXIS_X;
                        deviceDisplay = SensorManager.AXIS_Y;
                        break;
                    case 1: // Landscape
                        mainDisplay = SensorManager.AXIS_Y;
                        deviceDisplay = SensorManager.AXIS_MINUS_X;
                        break;
                    case 2: // ReversePortrait
                        mainDisplay = SensorManager.AXIS_MINUS_X;
                        deviceDisplay = SensorManager.AXIS_MINUS_Y;
                        break;
                    case 3: // ReverseLandscape
                        mainDisplay = SensorManager.AXIS_MINUS_Y;
                        deviceDisplay = SensorManager.AXIS_X;
                }
                SensorManager.remapCoordinateSystem(rotationMatrix, mainDisplay, deviceDisplay, outR);
                SensorManager.getOrientation(outR, orientation);
            }
            azimuth = orientation[0];
            pitch = orientation[1];
            roll = orientation[2];

            // moving average of the azimuth over the last 15 samples
            float sample = headingSamples[smoothingIndex] = azimuth / 15;
            // Wraps the ring index back to 0 after slot 14.
            int nextIndex = smoothingIndex + 1;
            if(nextIndex == 15)
                nextIndex = 0;
            // Adds the new scaled sample and subtracts the value in the next slot, the oldest one
            // in the ring, so the sum is updated without re-adding the whole buffer.
            smoothedHeadingSum = smoothedHeadingSum + sample - headingSamples[nextIndex];
            headingRadians = smoothedHeadingSum;
            smoothingIndex = nextIndex;
            lastSensorHeading = azimuth;
            Message msg = Message.obtain();
            msg.what = 80;
            mainHandler.sendMessage(msg);
        }
    }

    /**
     * Orientation of the device held upright, written on each rotation vector event.
     */
    float[] orientationValues = new float[3];

    /**
     * Builds the position, course, speed and time texts from navData and the RMC sentence, then
     * refreshes the ETA texts even when no fix exists.
     */
    private void updatePositionFromFix(RmcSentence rmc) {
        if(rmc != null && navData != null) {
            course = rmc.getCourse();

            String nsHemisphere = "N";
            String ewHemisphere = "E";

            // Coordinates are signed radians; the hemisphere letter comes from the sign.
            if (navData.getLatitude() < 0)
                nsHemisphere = "S";
            if (navData.getLongitude() < 0)
                ewHemisphere = "W";

            if(!positionFormat.equals("DD")) {
                latitudeText = AisUtils.formatCoordinate(navData.getLatitude(), 5, -1);
                longitudeText = AisUtils.formatCoordinate(navData.getLongitude(), 5, -1);
            } else {
                // Decimal-degree output converts from radians and swaps a locale decimal comma for
                // a dot; 0.9 rad gives "51.5662".
                double dblLatitude = Math.toDegrees(navData.getLatitude());
                double dblLongitude = Math.toDegrees(navData.getLongitude());
                latitudeText = String.format("%.4f", (dblLatitude)).replace(",", ".");
                longitudeText = String.format("%.4f", (dblLongitude)).replace(",", ".");
            }
            latitudeText = latitudeText + " " + nsHemisphere;
            longitudeText = longitudeText + " " + ewHemisphere;
            // Bearing in radians converted to whole degrees for the course text.
            double cog = navData.getBearing() * 180.0F / Math.PI;

            courseText = Integer.toString((int) Math.round(cog)) + "\u00b0";
            String[] directions = {"N","NNE","NE","ENE","E","ESE","SE","SSE","S","SSW","SW","WSW","W","WNW","NW","NNW","N"};
            // Integer division by 11 and then by 2 picks one of the 17 entries; the last "N"
            // covers headings near 360. Example: 100° gives 9 then 4, "E"; 359° gives 32 then 16,
            // "N"; 23° gives 2 then 1, "NNE".
            compassPoint = directions[Math.round((int) cog / 11 / 2)];
            double speed = navData.getSpeed();
            speed = UnitConverter.convertFloat((float)speed, UnitConverter.Unit.MPS, unitSpeed);
            speedUnitText = UnitConverter.symbolOf(unitSpeed);
            // Example: average 5.0 and speed 6.0 give 4.95 + 0.06 = 5.01.
            averageSpeed = (float) (averageSpeed * 0.99 + (0.01 * speed));
            double truncatedDouble = 0;
            long truncatedInt = 0;
            int precision = 1;
            // Rounds to one decimal and formats with the US locale, so a dot is there to split on.
            // Example: 3.47 becomes 35, then 3.5, then "3" and ".5".
            truncatedInt = Math.round(speed * Math.pow(10, precision));
            truncatedDouble = (double) truncatedInt / Math.pow(10, precision);
            String obdSpeed = String.format(Locale.US, "%.1f", truncatedDouble);
            speedWholeText = obdSpeed.substring(0, obdSpeed.indexOf("."));
            speedFractionText = obdSpeed.substring(obdSpeed.indexOf("."));
            timeText = rmc.formatTime();
            dateText = rmc.formatDate();
        }

        updateEtaText();
    }

    /**
     * Splits etaSeconds into the two largest units. Example: 9000 s gives 150 minutes and 0
     * seconds, then 2 hours and 30 minutes, shown as "2" "h" "30" "m". No waypoint or no speed
     * leaves etaSeconds at 0, which shows "-".
     */
    public void updateEtaText() {
        etaSeconds = 0;
        if(navData != null && navData.getSpeed() > 0 && calculateRouteDistance(waypointPosition)) {
            etaSeconds = (int)Math.round(navData.distanceTo(waypointPosition) / navData.getSpeed());
        }
        if(etaSeconds == 0) {
            etaValue = "-";
            etaUnit = "";
            etaSecondaryValue = "";
            etaSecondaryUnit = "";
        } else {
            int minutes = etaSeconds / 60;
            int seconds = etaSeconds - (minutes * 60);
            int hours = minutes / 60;
            minutes = minutes - (hours * 60);
            int days = hours / 24;
            hours = hours - (days * 24);
            if(days >= 1) {
                etaValue = Integer.toString(days);
                etaUnit = "d";
                etaSecondaryValue = Integer.toString(hours);
                etaSecondaryUnit = "h";
            } else if(hours >= 1) {
                etaValue = Integer.toString(hours);
                etaUnit = "h";
                etaSecondaryValue = Integer.toString(minutes);
                etaSecondaryUnit = "m";
            } else {
                etaValue = Integer.toString(minutes);
                etaUnit = "m";
                etaSecondaryValue = Integer.toString(seconds);
                etaSecondaryUnit = "s";
            }
        }
    }

    public String getEtaValue() {
        return etaValue;
    }

    public String getEtaUnit() { return etaUnit; }

    public String getEtaSecondaryValue() {
        return etaSecondaryValue;
    }

    public String getEtaSecondaryUnit() { return etaSecondaryUnit; }

    /**
     * The relative bearing is course minus heading, both in degrees, and can be negative. Course
     * 90 and heading 80 give "10°SB".
     */
    private void updateHeadingText() {
        headingText = String.format("%.0f", heading) + "\u00b0";
        relativeBearingText = String.format("%.0f", course - heading) + "\u00b0SB";
        headingDirectionText = GeoUtils.toCompassPoint(heading);
    }

    /**
     * Angles from the fix are in radians (57.29… is 180/π); speeds are converted from metres per
     * second to the chosen speed unit.
     */
    private void updateWeatherText() {
        if (navData != null) {
            apparentWindAngleText = String.format("%.0f", navData.getRelativeAngle() * 57.29577951308232) + "\u00b0";
            apparentWindSpeedText = String.format("%.1f", UnitConverter.convertFloat(navData.getRadius(), UnitConverter.Unit.MPS, unitSpeed));
            float trueWindDirection = (float) (GeometryUtils.positiveAngle(navData.getDirection()) * 57.29577951308232);
            trueWindDirectionText = String.format("%.0f", trueWindDirection) + "\u00b0";
            trueWindSpeedText = String.format("%.1f", UnitConverter.convertFloat(navData.getDistance(), UnitConverter.Unit.MPS, unitSpeed));
            trueWindCompassPoint = GeoUtils.toCompassPoint(trueWindDirection);
        }
    }

    public Handler getMainHandler() {
        return this.mainHandler;
    }

    public void setMainHandler(Handler mainHandler) {
        this.mainHandler = mainHandler;
    }

    /**
     * Returned from onBind so bound clients in the same process get the service instance directly.
     */
    public class LocalBinder extends Binder {
        public StService getService() {
            return StService.this;
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult a2) {

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    /**
     * The data listener can be added only once the client is connected.
     */
    @Override
    public void onConnected(Bundle savedInstanceState) {
        Wearable.DataApi.addListener(apiClient, this);
    }

    /**
     * Stops the Bluetooth reader, GPS updates and socket tasks, then calls startReceiving. The net
     * effect is a restart: registerConnection matches the stopped tasks, and the reconnect timer
     * starts them again once their threads end.
     */
    public void stopReceiving() {
        stopBluetoothReader();

        try {
            stopLocationUpdates();
        } catch (Exception e) { }
        for (ConnectionTask ct : connections)
            ct.running = false;
        startReceiving();
    }

    /**
     * Level over scale gives the fraction; 4 of 100 is 0.04, below the 0.05 limit. Without extras
     * both are -1 and the result is 1.0, counted as not low. A toast appears only when the low
     * fraction changes, and the track is saved at most once per batteryWarningIntervalMs.
     */
    public void handleBatteryChanged(Context ctxt, Intent batteryStatus) {
        float level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        float scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        float percentage = level / (float) scale;
        if(percentage < 0.05) {
            batteryLow = Boolean.TRUE;
            if(batteryLevel != percentage) {
                batteryLevel = percentage;
                Toast.makeText(ctxt, "Battery below " + (int)(percentage*100) + "%", Toast.LENGTH_LONG).show(); }
            if(trackRecorder != null && System.currentTimeMillis() - lastBatteryWarning > batteryWarningIntervalMs) {
                trackRecorder.save();
                lastBatteryWarning = System.currentTimeMillis();
            }
        } else {
            batteryLow = Boolean.FALSE;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * uiHandler is created here on the main thread; ConnectionTask posts its toasts through it.
     * START_STICKY asks the system to recreate the service after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        uiHandler = new Handler();
        apiClient.connect();
        notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        try {
            startForegroundNotification();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return START_STICKY;
    }

    /**
     * Each teardown step is wrapped on its own, so one failure does not skip the rest; a track
     * being recorded is saved at the end.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(gpsAlarmReceiver);
        Wearable.DataApi.removeListener(apiClient, this);
        apiClient.disconnect();
        if (sensorManager != null)
            sensorManager.unregisterListener(this);
        try {
            unregisterReceiver(batteryReceiver);
        } catch (final Exception e) {

        }
        try {
            if (gpsTimer != null)
                gpsTimer.cancel();
            for (ConnectionTask conTask : connections)
                conTask.running = false;
            connections.clear();
        } catch (Exception e) {}
        try {
            bluetoothReader.close();
        } catch (Exception e){}
        stopSoundAlarm();
        try {
            stopLocationUpdates();
        } catch (Exception e) { }

        if(isRecording())
            trackRecorder.save();

        if(statusIndicator != null)
            statusIndicator.setState(MainActivity.IndicatorColor.off);
    }

    public int getCurrentWearPage() {
        return currentWearPage;
    }

    /**
     * GPS updates are requested in registerLocationListeners but ignored here; position comes from
     * the NMEA listener.
     */
    @Override
    public void onLocationChanged(Location location) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    /**
     * Sends course over ground, speed, distance and bearing to the navigation waypoint (-1 for
     * each without one) under the "/values" path. A pending screen image is attached once and then
     * cleared.
     */
    private void sendWearData(RmcSentence rmc) {
        int cog = Math.round(rmc.getCourse());
        float speed = rmc.getSpeed();

        float distance = -1;
        if(navData != null && calculateRouteDistance(waypointPosition))
            distance = (float)navData.distanceTo(waypointPosition);

        int cts = -1;
        if(navData != null && calculateRouteDistance(waypointPosition))
            cts = (int)Math.round(navData.bearingTo(waypointPosition));

        PutDataMapRequest putDataMapReq = PutDataMapRequest.create("/values");
        putDataMapReq.getDataMap().putInt("wearValueCog", cog);
        putDataMapReq.getDataMap().putFloat("wearValueSog", speed);
        putDataMapReq.getDataMap().putFloat("wearValueDtg", distance);
        putDataMapReq.getDataMap().putInt("wearValueCts", cts);
        if(screenAsset != null) {
            putDataMapReq.getDataMap().putAsset("screenCenter", screenAsset);
            screenAsset = null;
        }
        PutDataRequest putDataReq = putDataMapReq.asPutDataRequest();
        Wearable.DataApi.putDataItem(apiClient, putDataReq);
    }

    /**
     * Only an image set through setScreenBitmap is converted; otherwise any pending asset is kept.
     */
    private void updateScreenAsset() {
        if(screenBitmap != null)
            screenAsset = bitmapToAsset(screenBitmap);
    }

    /**
     * PNG is lossless, so the quality value 100 has no effect on the output.
     */
    private static Asset bitmapToAsset(Bitmap bitmap) {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteStream);
        byte[] byteArray = byteStream.toByteArray();
        return Asset.createFromBytes(byteArray);
    }

    public void setScreenBitmap(Bitmap screenBitmap) {
        this.screenBitmap = screenBitmap;
    }

    /**
     * Scratch point that calculateRouteDistance fills; it is reused by every ETA, range and
     * bearing query.
     */
    private GeoPoint waypointPosition = new GeoPoint(0, 0);
    /**
     * Hands the point to the UI handler with code 60; null is ignored.
     */
    public void postPosition(GeoPoint position) {
        if (position != null) {
            Message msg = Message.obtain();
            msg.what = 60;
            msg.obj = position;
            mainHandler.sendMessage(msg);
        }
    }

    private String roundedDepthWhole;
    private String roundedDepthFraction;
    private String headingText;
    private String headingDirectionText;
    private String relativeBearingText;
    private String apparentWindAngleText;
    private String apparentWindSpeedText;
    private String trueWindDirectionText;
    private String trueWindSpeedText;
    private String trueWindCompassPoint;
    private float lastSensorHeading = 0;
    private float lastDepthDelta;
    private boolean sensorsEnabled;
    private float[] speedSamples;
    private float[] headingSamples;
    private int smoothingIndex = 0;
    private float smoothedHeadingSum = 0;
    private SensorManager sensorManager;
    private float depthMeters;

    public void setUnits(UnitConverter.Unit unitDistance, UnitConverter.Unit unitRange, UnitConverter.Unit unitSpeed) {
        this.unitDistance = unitDistance;
        this.unitRange = unitRange;
        this.unitSpeed = unitSpeed;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    public String getRoundedDepthWhole() {
        return roundedDepthWhole;
    }

    public String getRoundedDepthFraction() {
        return roundedDepthFraction;
    }

    /**
     * Formats with one decimal in the default locale and splits off the last two characters.
     * Example: 12.34 becomes "12.3", giving "12" and ".3"; a locale with decimal commas keeps its
     * comma in the fraction.
     */
    private void updateDepthText() {
        String depth = String.format("%.1f", depthMeters);

        int wholeLength = depth.length() - 2;
        roundedDepthWhole = depth.substring(0, wholeLength);
        roundedDepthFraction = depth.substring(wholeLength);
    }

    public String getHeadingText() { return headingText; }

    public String getRelativeBearingText() { return relativeBearingText; }

    public String getHeadingDirectionText () { return headingDirectionText; }

    /**
     * VHW speed is treated as km/h and converted to the chosen unit. The whole part comes from
     * here and the first decimal, truncated, from getWindSpeedDecimal: 12.78 gives "12" and "7".
     */
    public String getWindSpeedText() {
        if(windSpeed == -1)
            return "-";
        return String.format("%d", (int)UnitConverter.convertFloat(windSpeed, UnitConverter.Unit.KMPH, unitSpeed));
    }
    public String getWindSpeedDecimal() {
        if(windSpeed == -1)
            return "-";
        double convertedSpeed = UnitConverter.convertFloat(windSpeed, UnitConverter.Unit.KMPH, unitSpeed);
        return  String.format("%d", (int)((convertedSpeed - ((int)convertedSpeed)) * 10));
    }
    public String getWindSpeedUnit() {
        return UnitConverter.symbolOf(unitSpeed);
    }

    /**
     * On API 24 and later the platform NMEA listener is used; earlier versions reach the
     * GpsStatus.NmeaListener methods through reflection. Any previous listener is removed first so
     * sentences are not delivered twice. GPS updates are requested only when the device has a GPS
     * provider. "Internal GPS" then gets instrument code 1, so parseNmeaSentence accepts its
     * position sentences. Returns true only in that case.
     */
    public boolean registerLocationListeners() {
        int androidVersion = Build.VERSION.SDK_INT;
        // A local variable; the service's connected field is not changed here.
        boolean connected = false;
        if (androidVersion >= Build.VERSION_CODES.N)
        {
            if (nmeaMessageListener != null)
            {
                locationManager.removeNmeaListener(nmeaMessageListener);
            }

            nmeaMessageListener = new OnNmeaMessageListener()
            {
                @Override
                public void onNmeaMessage(String message, long timestamp)
                {
                    forwardNmeaSentence(message, timestamp);
                }
            };

            locationManager.addNmeaListener(nmeaMessageListener);
        }
        else
        {
            try
            {
                if (removeNmeaListenerMethod == null)
                {
                    removeNmeaListenerMethod = LocationManager.class.getMethod("removeNmeaListener", GpsStatus.NmeaListener.class);
                }

                if (legacyNmeaListener != null)
                {
                    removeNmeaListenerMethod.invoke(locationManager, legacyNmeaListener);
                }

                legacyNmeaListener = new GpsStatus.NmeaListener()
                {
                    @Override
                    public void onNmeaReceived(long rx, String msgText)
                    {
                        forwardNmeaSentence(msgText, rx);
                    }
                };

                if (addNmeaListenerMethod == null)
                {
                    addNmeaListenerMethod = LocationManager.class.getMethod("addNmeaListener", GpsStatus.NmeaListener.class);
                }

                addNmeaListenerMethod.invoke(locationManager, legacyNmeaListener);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                legacyNmeaListener = null;
            }
        }
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS)
                && locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER))
        {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 1,  this);
            currentDevice = ConnectionManager.getInstance(this).getConnection("Internal GPS");
            currentDevice.addInstrumentType(1);
            connected = true;
        }

        return connected;
    }

    /**
     * Sentences arriving before currentDevice is set are dropped.
     */
    public void forwardNmeaSentence(String msgText, long rx)
    {
        if (currentDevice != null)
        {
            parseNmeaSentence(currentDevice, rx, msgText);
        }
    }

    /**
     * Computes no distance: it copies the navigation waypoint's position into the given point and
     * reports whether a waypoint exists, and callers then measure against it.
     */
    public boolean calculateRouteDistance(GeoPoint position) {
        WaypointManager wMgr = WaypointManager.getInstance();
        if(wMgr != null && wMgr.getNavigationWaypoint() != null) {
            wMgr.getNavigationWaypoint().writePosition(position);
            return true;
        }
        return false;
    }

    /**
     * The handler belongs to the calling thread's looper. Messages with code 1 carry one line,
     * which is parsed and then passed to the listeners.
     */
    public void connectBluetooth(final BluetoothConnection connection) {
        bluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(connection.getAddress());

        final Handler bluetoothHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
                    String str = (String) msg.obj;
                    StService.this.parseNmeaSentence(connection, 0, str);
                    StService.this.notifyNmeaListeners(str, connection);
                }
                super.handleMessage(msg);
            }
        };

        bluetoothReader = new BluetoothReader(bluetoothDevice, BluetoothAdapter.getDefaultAdapter(), bluetoothHandler, MainActivity.instance);
        bluetoothReader.start();
    }

    /**
     * Close failures are printed and otherwise ignored.
     */
    public void stopBluetoothReader() {
        BluetoothReader reader = this.bluetoothReader;
        if (reader == null)
            return;
        try {
            reader.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private BluetoothDevice bluetoothDevice;
    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    /**
     * Reflects socket connections only; Bluetooth and internal GPS sources leave it unchanged.
     */
    public boolean isConnected() {
        return connected;
    }

    /**
     * Walking from the end lets a listener remove itself during the callback without the others
     * being skipped.
     */
    private void notifyNmeaListeners(final String st, final BaseLabel con) {
        for (int index = nmeaListeners.size() - 1; index >= 0; index--) {
            nmeaListeners.get(index).onNmeaSentence(st, con);
        }
    }

    public void addNmeaListener(NmeaSentenceListener nmeaSentenceListener) {
        nmeaListeners.add(nmeaSentenceListener);
    }

    public void removeNmeaListener(NmeaSentenceListener nmeaSentenceListener) {
        nmeaListeners.remove(nmeaSentenceListener);
    }

    @Override
    public void onProviderEnabled(String s) {

    }

    @Override
    public void onProviderDisabled(String s) {

    }

    /**
     * Runs on the timer thread. Restarts each task that is stopped, has at most 100 retries and
     * has no live thread. An OutOfMemoryError is handed to GeoUtils and the pass is retried, up to
     * 100 times.
     */
    public void reconnectConnections() {
        int tries = 100;
        boolean wait = true;
        while (wait && tries > 0) {
            try {
                for (ConnectionTask connTask : connections) {
                    if (!connTask.running && connTask.retryCount <= 100
                            && (connTask.worker == null || !connTask.worker.isAlive())) {
                        Thread reconnectThread = new Thread(connTask);
                        connTask.worker = reconnectThread;
                        reconnectThread.start();
                    }
                }
                wait = false;
            } catch (OutOfMemoryError err) {
                GeoUtils.handleOutOfMemory(null, err);
                wait = true;
                --tries;
            }
        }
    }

    /**
     * An existing task with the same type and port (and the same host for type 2) is reused: its
     * retry count is reset and it takes the new symbol, but no thread is started here, and false
     * is returned. Otherwise a new task and thread are started only for a port above 0, returning
     * true; a port of 0 does nothing and returns false.
     */
    public boolean registerConnection(BaseSymbol newConTask) {
        for (ConnectionTask conTask : connections) {
            if (newConTask.getType() == conTask.connection.getType()
                    && newConTask.getPort() == conTask.connectionType) {
                if (newConTask.getType() == 2 && newConTask.getHost().equals(conTask.connectionName)) {
                    conTask.retryCount = 0;
                    conTask.connection = newConTask;
                    return false;
                }
                if (newConTask.getType() == 4) {
                    conTask.retryCount = 0;
                    conTask.connection = newConTask;
                    return false;
                }
            }
        }
        if (newConTask.getPort() > 0) {
            ConnectionTask connTask = new ConnectionTask(newConTask);
            Thread thread = new Thread(connTask);
            connTask.worker = thread;
            thread.start();
            connections.add(connTask);
            return true;
        }
        return false;
    }

    /**
     * Event type 1 is DataEvent.TYPE_CHANGED. Orientation updates post code 81 to the UI handler;
     * switching to page 7 prepares a screen image right away.
     */
    @Override
    public void onDataChanged(DataEventBuffer buffer) {
        for (Iterator iterator = buffer.iterator(); iterator.hasNext(); ) {
            DataEvent dataItem = (DataEvent) iterator.next();
            if (dataItem.getType() == 1) {
                DataItem data = dataItem.getDataItem();
                if(data.getUri().getPath().compareTo("/values") == 0) {
                    DataMap cfgValues = DataMapItem.fromDataItem(data).getDataMap();
                    if (cfgValues.containsKey("wearValueOrientation")) {
                        float[] orientation = cfgValues.getFloatArray("wearValueOrientation");
                        if (orientation != null) {
                            wearOrientation = orientation;
                            Message msg = Message.obtain();
                            msg.what = 81;
                            mainHandler.sendMessage(msg);
                        }
                    }
                    if(cfgValues.containsKey("wearValuePage")) {
                        currentWearPage = cfgValues.getInt("wearValuePage");
                        new StringBuilder().append("CurrentWearPage changed to: ").append(currentWearPage);
                        if(currentWearPage == 7)
                            updateScreenAsset();
                    }
                }
            } else if (dataItem.getType() == 2) {

            }
        }
    }

    /**
     * GSA count, then GSV satellite count, for example "7/11".
     */
    public String getSatelliteStatus() {
        return satelliteStatus + "/" + String.valueOf(satelliteCount);
    }

    /**
     * The only setter for navData, keeping the compass overlay's fix on the same object.
     */
    public void setNavData(GpsFix positionReport) {
        this.navData = positionReport;
        dataHolder.fix = positionReport;
    }

    public GpsFix getNavData() {
        return navData;
    }

    /**
     * Reading the list counts as consuming the new-data flag.
     */
    public CopyOnWriteArrayList<VesselTarget> getTargets() {
        hasNewTargetData = false;
        return targets;
    }

    public String getAverageSpeedText() {
        return String.format("%.1f", averageSpeed).replace(",", ".");
    }

    public void stopLocationUpdates() {
        locationManager.removeUpdates(this);
    }

    /**
     * Based on wind data age: dark grey once the last VHW sentence is 60 s old or more, black
     * before any VHW and while it is fresh.
     */
    public  int getGpsStatusColor() {
        if (lastWindTime != 0) {
            if (System.currentTimeMillis() - lastWindTime >= staleWindTimeoutMs) {
                return Color.DKGRAY;
            }
        }

        return Color.BLACK;
    }

    public String getApparentWindAngleText() {
        return apparentWindAngleText;
    }

    public String getTrueWindDirectionText() {
        return trueWindDirectionText;
    }

    public String getTrueWindCompassPoint() {
        return trueWindCompassPoint;
    }

    public String getApparentWindSpeedText() {
        return apparentWindSpeedText;
    }

    public String getTrueWindSpeedText() {
        return trueWindSpeedText;
    }

    /**
     * 0° when there is no navigation waypoint or fix.
     */
    public String getWaypointBearingText() {
        int bearing = 0;
        if(calculateRouteDistance(waypointPosition) && navData != null)
            bearing =  (int)Math.round(navData.bearingTo(waypointPosition));

        return Integer.toString(bearing) + "\u00b0";
    }

    public String getTimeText() {
        return timeText;
    }

    public String getDateText() {
        return dateText;
    }

    public String getCompassPoint() {
        return this.compassPoint;
    }

    public String getCourseText() {
        return courseText;
    }

    public String getSpeedWholeText() { return speedWholeText; }
    public String getSpeedFractionText() { return speedFractionText; }

    public String getSpeedUnitText() { return this.speedUnitText; }

    public String getSpeedUnitString() { return this.speedUnitText; }

    public String getSpeedUnitSymbol() {
        return UnitConverter.symbolOf(unitSpeed);
    }

    /**
     * A range of 0 when there is no waypoint or fix; formatted in the better fitting of the two
     * configured units.
     */
    public UnitConverter.FormattedValue getRangeToWaypoint() {
        double range = 0;
        if(this.calculateRouteDistance(waypointPosition) && this.navData != null)
            range = this.navData.distanceTo(waypointPosition);

        return UnitConverter.formatBestUnit(range, this.unitDistance, this.unitRange);
    }

    /**
     * The date text starts with ", " so it can follow a time; it uses the default locale and an
     * empty string when there is no ETA.
     */
    public String getEtaDateText() {
        if (this.etaSeconds == 0)
            return "";
        long timestamp = System.currentTimeMillis() + (this.etaSeconds * 1000);
        SimpleDateFormat dateFormat = new SimpleDateFormat(", dd MMM");
        Date date = new Date(timestamp);
        return dateFormat.format(date);
    }
    public String getEtaTimeText() {
        if (this.etaSeconds == 0)
            return "-";
        long timestamp = System.currentTimeMillis() + (this.etaSeconds * 1000);
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
        Date time = new Date(timestamp);
        return timeFormat.format(time);
    }

    /**
     * Uses the rotation vector sensor when present, otherwise the accelerometer and magnetometer.
     * Disabling uses the manager stored when enabling, so it must follow an enable call.
     */
    public void setSensorsEnabled(boolean enabled) {
        this.sensorsEnabled = enabled;
        if (enabled) {
            sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            if(hasRotationVectorSensor()) {
                sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR), SensorManager.SENSOR_DELAY_UI);
            }
            else {
                sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
                sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_UI);
            }
        } else {
            sensorManager.unregisterListener(this);
        }
    }

    /**
     * Radians; the declination is stored in degrees and converted, and is skipped when it is NaN.
     * Example: 1.0 rad plus 2° gives about 1.0349.
     */
    public float getCorrectedHeading() {
        float bearing = headingRadians;
        if(applyDeclination && navData != null && !Float.isNaN(navData.getMagneticDeclination()))
            bearing += (float)Math.toRadians(navData.getMagneticDeclination());
        return bearing;
    }

    public void setEnvironmentData(TrackPainter environmentData) {
        this.environmentData = environmentData;
    }

    /**
     * The surface offset comes first in the parameters, but fields are assigned by name.
     */
    public void setSounderOffsets(float sounderOffsetSurface, float sounderOffsetKeel) {
        sounderKeelOffset = sounderOffsetKeel;
        sounderSurfaceOffset = sounderOffsetSurface;
    }

    /**
     * Each message gets its own timer, which removes that exact object after 20 s. Code 100 tells
     * the UI handler to redraw the list, both on adding and on removing.
     */
    private void showAlarmMessage(String message) {
        final AlarmMessage alarmMessage = new AlarmMessage();
        alarmMessage.text = message;
        alarmMessage.timestampNanos = System.nanoTime();
        alarmMessages.add(alarmMessage);
        Message updateMsg = Message.obtain();
        updateMsg.what = 100;
        mainHandler.sendMessage(updateMsg);
        Timer t=new Timer();
        t.schedule(new TimerTask() {
            @Override
            public void run() {
                alarmMessages.remove(alarmMessage);
                Message updateMsg = Message.obtain();
                updateMsg.what = 100;
                mainHandler.sendMessage(updateMsg);
            }
        },20000);
    }
    public ArrayList<AlarmMessage> getAlarmMessages() {
        return alarmMessages;
    }

    /**
     * stopReceiving ends by calling startReceiving, so pausing restarts the sources rather than
     * leaving them closed.
     */
    public void onActivityPaused(Activity activity) {
        stopReceiving();
    }
    public void onActivityResumed(Activity activity) {
        startReceiving();
    }
}
