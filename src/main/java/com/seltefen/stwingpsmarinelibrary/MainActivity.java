/*
 * Runs the main chart screen. It shows a MapView with chart, waterway, waypoint, route, AIS, track
 * and weather overlays, and the in-process StService supplies its data. Other threads reach the
 * activity through Message codes on the static uiHandler, and MessageCallback handles them on the
 * main thread; a fixed-rate RefreshTask posts code 3 to redraw the HUD, route info, graph and map.
 * onCreate builds the map, layout and overlays and starts the service, onResume binds and
 * reapplies settings, and onServiceConnected adds the location overlay. Long-press menus and
 * manager screens return through onActivityResult by request code, and activation codes from
 * ActCodeStore gate many features.
 */
package com.seltefen.stwingpsmarinelibrary;

import androidx.fragment.app.FragmentActivity;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;

import com.seltefen.galsazo.graphview.GraphView2;
import com.seltefen.newscenter.NewsClient;
import com.seltefen.newscenter.StNewsCenterActivity;
import com.seltefen.osmdroid.views.MapView;
import com.seltefen.services.StService;
import com.seltefen.settings.SettingsFragmentsAdaptiveActivity;
import com.seltefen.stads.SeltefenAdvertisements;
import com.seltefen.stais.AisFullInfoActivity;
import com.seltefen.stais.TargetListActivity;

import app.actcode.ActCodeStore;
import app.actcode.DeviceId;


import app.map.BitmapPool;
import app.map.ChartDbHelper;
import app.map.MapProjection;
import app.map.ChartManager;
import app.map.ChartNode;
import app.map.ChartSettings;

import chart.label.BaseLabel;
import chart.label.ConnectionManager;

import app.core.AngleFormatter;
import app.core.LatLng;
import app.core.UnitConverter;
import app.core.GeoUtils;
import app.core.Vec2;

import app.instrument.Device;
import app.instrument.InstrumentStore;

import app.draw.Canvas2;

import events.EventListener;
import events.FirstEvent;
import events.MapChangeEvent;
import events.ScrollEvent;

import app.routing.Endpoint;

import app.geo.BoundingBox;
import app.geo.GeoPoint;

import app.util.Bearing;
import app.util.Cursor2;

import app.navigation.OverlayCache;

import nmea.AisInstrument;
import nmea.CompassInstrument;
import nmea.DepthInstrument;
import nmea.GpsInstrument;
import nmea.Instrument;
import nmea.LogInstrument;
import nmea.WindInstrument;

import geometry.TileMath;

import mapres.ViewContext;

import app.weather.ForecastSources;

import nmea.TrackPainter;
import nmea.GpsFix;
import nmea.QualitySentence;
import nmea.VesselTarget;

import app.overlay.BaseOverlay;
import app.overlay.MeshOverlay;
import app.overlay.CompassView;
import app.overlay.LabelPlacer;
import app.overlay.CompassOverlay;
import overlays.MeteoOverlay;
import app.overlay.RouteEditOverlay;
import overlays.ScaleBarView;
import app.overlay.TargetOverlay;
import overlays.TrackOverlay;
import overlays.WaterwayOverlay;
import app.overlay.WaypointOverlay;

import app.settings.SettingsStore;

import res.ColorRes;
import app.chartupdate.DrawableRes;
import res.IntegerRes;
import app.chartupdate.LayoutIds;
import app.chartupdate.EventBroadcaster;
import res.StringRes;
import app.chartupdate.ThemeResourceIds;
import app.chartupdate.ViewIds;

import app.route.ui.RoutePointsFragment;

import app.map.request.CachedTileProvider;

import app.android.util.ReceiverRegistrar;

import app.track.TrackFile;

import waterway.Fairway;
import waterway.RegionMasks;
import waterway.WaterwayNetwork;

import app.waypoint.Route;
import app.waypoint.RoutePoint;
import app.waypoint.RouteTracker;
import app.waypoint.OverlayItem;
import app.waypoint.WaypointManager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Most methods assume onCreate has run: mapView, mapListeners and the overlays that createOverlays
 * builds are used without null checks. locationOverlay, targetOverlay, trackOverlay and stService
 * stay null until later steps create them, and most callers test them first.
 */
public class MainActivity extends FragmentActivity {
    /**
     * Static, so it outlives a recreated activity within the same process. onCreate uses it to
     * restart a restored recording and to set the import component's state only on the first
     * creation, then clears it at its end.
     */
    private static boolean firstCreate = true;
    /**
     * Static and cleared at the end of onResume, so applySettings and updateOrientationMode see it
     * true only during the first resume. They then reset dim-screen and GPS follow and may open
     * the news.
     */
    private static boolean firstResume = true;
    /**
     * Static, so a running recording survives recreation of the activity; null while no track is
     * open. beginRecording creates it, stopRecording saves and clears it, and onCreate reloads it
     * from the file name that onPause stored.
     */
    private static TrackFile currentTrack;
    public static boolean isResumed;
    /**
     * Created in onCreate with MessageCallback and set to null in exitApp. The static toast
     * helpers post through it and do nothing once it is null.
     */
    public static Handler uiHandler;
    /**
     * Set in onCreate and cleared in exitApp; the static toast helpers use it as their Context.
     */
    public static MainActivity instance;
    /**
     * startStService posts through it, so the running-service check and any waiting bind happen
     * after the current main-thread work.
     */
    public static Handler mainHandler = new Handler();
    private LinearLayout instrumentsButton;
    private ImageButton followButton;
    private Button editDoneButton;
    protected CompassOverlay locationOverlay;
    /**
     * Cached activation code, refreshed in onCreate and onResume. onMapLongPress and applySettings
     * read it instead of querying ActCodeStore again.
     */
    private int productCode;
    private TargetOverlay targetOverlay;
    private RouteEditOverlay routeOverlay;
    private WaypointOverlay waypointOverlay;
    private TrackOverlay trackOverlay;
    private WaterwayOverlay waterwayOverlay;
    /**
     * Timer that fades the HUD out 5 seconds after the last touch. fadeHud replaces it on every
     * touch, because a cancelled Timer cannot be scheduled again.
     */
    private Timer hudTimer;
    private RelativeLayout hudLayout;
    protected UnitConverter.Unit depthUnit;
    protected UnitConverter.Unit largeDistanceUnit;
    /**
     * The interval last passed to startRefreshTimer, already raised to at least 1000 ms.
     * onActivityResult compares the raw setting with it to decide whether to restart the timer.
     */
    private int refreshInterval;
    protected UnitConverter.Unit smallDistanceUnit;
    protected UnitConverter.Unit speedUnit;
    private WaypointManager waypointManager;
    private Timer refreshTimer;
    protected QualitySentence satelliteStatus;
    protected String satelliteCountText;
    protected String latitudeText;
    protected String longitudeText;
    protected String speedString;
    protected String bearingString;
    private TextView bearingText;
    private TextView distanceText;
    private View navInfoDivider;
    private View coordinateDivider;
    private RelativeLayout navInfoPanel;
    private RelativeLayout routeInfoPanel;
    private TextView etaText;
    private TextView etaTimeText;
    private MeteoOverlay meteoOverlay;
    public TextView timeDisplay;
    protected AngleFormatter.FormatType formatType;
    private UUID chartGuid;
    /**
     * While true, updatePositionDisplay leaves the coordinate line alone, so a selected waypoint's
     * coordinates stay on screen. showWaypointCoordinates and applySettings clear it.
     */
    private boolean showingWptCoords;
    private TextView coordinateText;
    public DrawerLayout drawerLayout;
    private ScrollView drawerContent;
    private ChartDbHelper chartDbHelper;
    private ViewContext viewContext;
    private AnimationSet hideAnimation;
    private MeshOverlay chartOverlay;
    private AnimationSet showAnimation;
    private CachedTileProvider tileProvider;
    /**
     * Created only by createTargetOverlay, then shared with the target overlay, the location
     * overlay's range ring and the service. It stays null for activation codes that never create
     * the target overlay, so callers test it first.
     */
    private TrackPainter aisSettings;
    /**
     * Bytes the app may use: the memory class in megabytes times 1024 × 1024. The tile cache size
     * is derived from it here and again after a settings change.
     */
    private int memoryLimit;
    private MapView mapView;
    /**
     * Receives the MapView's change events and forwards them to every overlay registered with
     * addListener.
     */
    private EventBroadcaster mapListeners;
    private ScaleBarView scaleBar;
    /**
     * Forms a one-shot zoom request together with pendingChart and pendingCenter. onActivityResult
     * fills them, and applySettings in the next onResume zooms once both chart and center are set,
     * then clears them.
     */
    public boolean pendingChartFit;
    private TextView speedText;
    private StatusIndicator statusIndicator;
    private TextView courseText;
    private Intent launchIntent;
    /**
     * Reused by the snapshot code of message 3, so no Rect is allocated on each refresh.
     */
    private Rect screenRect = new Rect();
    public StService stService = null;
    /**
     * True from startStService until its posted check has run. While it is true, bindStService
     * leaves its work in pendingBindAction instead of binding.
     */
    private boolean serviceStarting = false;
    private Runnable pendingBindAction = null;
    /**
     * Runs on every bind. It pushes the current units, alarm, AIS and GPS-source settings into the
     * service, then builds the location overlay, which needs stService.dataHolder.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast holds only because the service runs in this process and hands back its
            // StService.LocalBinder.
            MainActivity.this.stService = ((StService.LocalBinder) binder).getService();
            MainActivity.this.stService.setStatusIndicator(MainActivity.this.statusIndicator);
            MainActivity.this.stService.setUnits(MainActivity.this.largeDistanceUnit,
                    MainActivity.this.smallDistanceUnit, MainActivity.this.speedUnit);
            int interval = SettingsStore.getInstance().getScreenUpdateInterval();
            // Raises the screen-update setting to at least one second: 500 becomes 1000 ms, while
            // 2000 stays 2000. Refresh ticks therefore start only once a service is connected.
            int clampedInterval = interval < 1000 ? 1000 : interval;
            MainActivity.this.startRefreshTimer(clampedInterval);
            MainActivity.this.stService.setGpsFilterEnabled(SettingsStore.getInstance().isGpsFilter());
            MainActivity.this.stService.setTrackIntervalMs(SettingsStore.getInstance().getTrackInterval());
            MainActivity.this.stService.setEnvironmentData(MainActivity.this.aisSettings);
            MainActivity.this.stService.setMainHandler(MainActivity.uiHandler);
            // If onActivityResumed throws NullPointerException, the setup stops here: this bind
            // then sets up no track recorder, location overlay or compass.
            try {
                MainActivity.this.stService.onActivityResumed(MainActivity.instance);
            } catch (NullPointerException e) {
                e.printStackTrace();
                MainActivity.showLongToast("Error creating connection. If the problem stays, could you contact Northwind Customer Service?");
                return;
            }
            // Only a running recording is attached; a paused one stays detached until recording
            // resumes.
            if (MainActivity.this.recordingState == RecordingState.recording) {
                MainActivity.this.stService.setTrackRecorder(MainActivity.currentTrack);
            }
            // Must follow the assignment of stService, because the overlay is built from
            // stService.dataHolder.
            MainActivity.this.createLocationOverlay();
            GpsFix fix = MainActivity.this.stService.getNavData();
            // The compass view is created only when the device reports orientation sensors, and
            // those sensors are switched on first.
            if (MainActivity.this.stService.hasOrientationSensors()) {
                MainActivity.this.stService.setSensorsEnabled(true);
                MainActivity.this.createCompassView();
            }
            // A null fix means no position yet; the waypoint and route overlays then keep their
            // previous location.
            if (fix != null) {
                MainActivity.this.waypointManager.setMapPosition(fix);
                MainActivity.this.waypointOverlay.setLocation(fix);
                if (MainActivity.this.routeOverlay != null) {
                    MainActivity.this.routeOverlay.setLocationSource(fix);
                }
            }
            // Restores the waypoint and route panels for a navigation that was already running
            // before this bind.
            if (MainActivity.this.waypointManager.getNavigationWaypoint() != null) {
                MainActivity.this.updateWaypointInfo(MainActivity.this.waypointManager.getNavigationWaypoint());
            }
            if (MainActivity.this.waypointManager.getNavigator() != null) {
                MainActivity.this.updateRouteInfo(MainActivity.this.waypointManager.getNavigator().getRoute());
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the reference is dropped and serviceBound stays true, so code that runs
            // afterwards must cope with a null stService.
            MainActivity.this.stService = null;
        }
    };
    /**
     * Set right after bindService is called, without waiting for onServiceConnected. RefreshTask
     * posts refresh messages only while it is true, and unbindStService unbinds only then.
     */
    public boolean serviceBound = false;
    private GraphView2 graphView = null;
    /**
     * The latest service fix seen by the UI, updated by messages 2 and 3 and by the meteogram
     * paths. navigateToWaypoint starts its route here, and the long-press menu receives whether it
     * is set as PosValid.
     */
    public GpsFix lastFix = null;
    public ChartNode pendingChart = null;
    public GeoPoint pendingCenter = null;
    /**
     * Overwritten in onCreate from the ordinal that onPause stored.
     */
    private RecordingState recordingState = RecordingState.stopped;
    public float compassHeading = 0.0F;
    private CompassView compassView = null;
    /**
     * Time in ms of the last map snapshot handed to the service; message 3 uses it to make at most
     * one snapshot per second.
     */
    private long lastSnapshotTime = 0L;
    private long lastUpdateTime = -1L;
    /**
     * Mirrors the hide-UI setting. The delayed fade hides the HUD only if this is still true when
     * the animation ends.
     */
    private boolean hudAutoHide = false;
    final ArrayList<View> hudViews = new ArrayList<>();
    /**
     * The last applied orientation. updateOrientationMode compares the current setting with it to
     * detect a change.
     */
    private CompassOverlay.OrientationMode orientationMode = CompassOverlay.OrientationMode.CHART_UP;
    /**
     * Becomes true once the alternate product id selects the news channel, then stays true for
     * later news requests.
     */
    private boolean newsAlternate = false;
    private boolean pendingNews = false;

    /**
     * Carries out the long-press menu choice returned under request code 12. action is the menu's
     * ItemClickedId, and unknown values, including the -1 default, do nothing. lat and lon are in
     * radians, because onMapLongPress divides degrees by 57.2958 before sending them. itemId names
     * the route or waypoint that was hit and pointIndex a route point (-1 if none). sectionId and
     * sectionPos give the fairway section. Actions 1, 3, 4, 5, 6, 11 and 13 act on routes; 0, 2,
     * 7, 8, 9, 10 and 14 act on waypoints; 12 opens the meteogram.
     */
    private void handleLongPressAction(int action, UUID itemId, int pointIndex, double lat, double lon,
            UUID sectionId, double sectionPos) {
        switch (action) {
            case 0:
                // Action 0 works as a toggle: it ends waypoint editing if that is already on,
                // otherwise it turns it on.
                if (waypointManager.isFollowing()) {
                    finishEditing();
                    mapView.invalidate();
                    break;
                }
                waypointManager.getUserGroup().setVisible(true);
                waypointManager.setFollowing(true);
                showEditButton(false);
                // Turns on the setting, not the overlay; applySettings in the onResume that
                // follows this result enables the overlay from that setting.
                if (!waypointOverlay.isEnabled()) {
                    SettingsStore.getInstance().setShowWaypoints(true);
                }
                waypointOverlay.setInteractive(true);
                waypointOverlay.setRouteActive(true, null);
                break;
            case 1:
                {
                    Cursor2 holder = new Cursor2();
                    WaterwayNetwork network = WaterwayNetwork.getInstance();
                    // Snaps the new route's first point to the fairway section that was hit.
                    // Without a section id, a loaded network or a match, the route starts with a
                    // null fairway.
                    Fairway fairway = network != null && sectionId != null && network.findPipe(sectionId, holder)
                            ? network.getPipe(holder.get()) : null;
                    WaypointManager manager = waypointManager;
                    Route route = manager.addRoute(lat, lon, manager.getWaterBodyMask(), fairway, sectionPos);
                    route.setActive(true);
                    if (!routeOverlay.isEnabled()) {
                        SettingsStore.getInstance().setShowRoute(true);
                    }
                    waypointOverlay.setInteractive(false);
                    waypointOverlay.setRouteActive(false, null);
                    // Opens the new route for editing with its first point selected, and turns
                    // follow off so the map does not move away from the point being edited.
                    routeOverlay.beginEditing(route, route.getPoint(0));
                    disableFollow(followButton);
                    showEditButton(true);
                    mapView.invalidate();
                    break;
                }
            case 2:
                {
                    if (!waypointOverlay.isEnabled()) {
                        SettingsStore.getInstance().setShowWaypoints(true);
                    }
                    // The fresh waypoint becomes the selected one and the navigation target before
                    // waypoint editing is turned on. navigateToWaypoint starts its route at
                    // lastFix, so a fix must have arrived.
                    OverlayItem waypoint = waypointManager.createWaypoint(lat, lon, false);
                    waypointManager.setSelectedWaypoint(waypoint);
                    navigateToWaypoint(waypoint);
                    waypointManager.getUserGroup().setVisible(true);
                    waypointManager.setFollowing(true);
                    showEditButton(false);
                    waypointOverlay.setInteractive(true);
                    waypointOverlay.setRouteActive(true, waypoint);
                    mapView.invalidate();
                    break;
                }
            case 3:
                {
                    Route route = waypointManager.findRoute(itemId);
                    if (route != null) {
                        // Any running navigation is stopped first, so the new navigation from the
                        // chosen point replaces it.
                        if (waypointManager.getNavigator() != null) {
                            waypointManager.stopNavigation();
                        }
                        waypointManager.startNavigation(route.getPoint(pointIndex), System.currentTimeMillis());
                        updateRouteInfo(route);
                        mapView.invalidate();
                    }
                    break;
                }
            case 4:
                {
                    Route route = waypointManager.findRoute(itemId);
                    if (route != null) {
                        route.setActive(true);
                        waypointOverlay.setInteractive(false);
                        waypointOverlay.setRouteActive(false, null);
                        routeOverlay.beginEditing(route, null);
                        disableFollow(followButton);
                        showEditButton(true);
                    }
                    break;
                }
            case 5:
                {
                    Route route = waypointManager.findRoute(itemId);
                    if (route != null) {
                        // Action 5 toggles. For the route the overlay shows as active, it stops
                        // navigation. For another route, it restarts navigation from point 0. For
                        // an unknown id, it only hides the route panel and stops any navigation.
                        if (route == routeOverlay.getActiveRoute()) {
                            updateRouteInfo(null);
                            waypointManager.stopNavigation();
                            break;
                        }
                        if (waypointManager.getNavigator() != null) {
                            waypointManager.stopNavigation();
                        }
                        waypointManager.startNavigation(route.getPoint(0), System.currentTimeMillis());
                        updateRouteInfo(route);
                        break;
                    }
                    updateRouteInfo(null);
                    if (waypointManager.getNavigator() != null) {
                        waypointManager.stopNavigation();
                    }
                    mapView.invalidate();
                    break;
                }
            case 6:
                {
                    Route route = waypointManager.findRoute(itemId);
                    if (route != null) {
                        // Editing is ended before removal so the route editor does not keep a
                        // deleted route; navigation stops only when this is the active route.
                        if (route.isActive()) {
                            finishEditing();
                        }
                        if (route == routeOverlay.getActiveRoute()) {
                            waypointManager.stopNavigation();
                            updateRouteInfo(null);
                        }
                        waypointManager.removeRoute(itemId);
                        mapView.invalidate();
                    }
                    break;
                }
            case 7:
                {
                    OverlayItem waypoint = waypointManager.findWaypoint(itemId);
                    if (waypoint != null) {
                        if (!waypointOverlay.isEnabled()) {
                            SettingsStore.getInstance().setShowWaypoints(true);
                        }
                        navigateToWaypoint(waypoint);
                        mapView.invalidate();
                    }
                    break;
                }
            case 8:
                {
                    OverlayItem waypoint = waypointManager.findWaypoint(itemId);
                    // Only turns waypoint editing on, never off, unlike action 0. setRouteActive
                    // receives the looked-up waypoint as it is, null included.
                    if (!waypointManager.isFollowing()) {
                        waypointManager.setFollowing(true);
                        showEditButton(false);
                        waypointOverlay.setInteractive(true);
                        waypointOverlay.setRouteActive(true, waypoint);
                    }
                    break;
                }
            case 9:
                {
                    OverlayItem waypoint = waypointManager.findWaypoint(itemId);
                    // A waypoint carries a balloon while the route from navigateToWaypoint leads
                    // to it. That route is found through the selected point and removed before the
                    // balloon is cleared. The navigation waypoint and its panel are cleared in
                    // every case.
                    if (waypoint != null && waypoint.getBalloon() != null) {
                        waypointManager.stopNavigation();
                        WaypointManager manager = waypointManager;
                        manager.removeRoute(manager.getSelectedPoint().getRoute().getId());
                        waypoint.setBalloon(null);
                        updateRouteInfo(null);
                    }
                    waypointManager.clearNavigationWaypoint();
                    updateWaypointInfo(null);
                    mapView.invalidate();
                    break;
                }
            case 10:
                {
                    OverlayItem waypoint = waypointManager.findWaypoint(itemId);
                    if (waypoint != null) {
                        // Deletion clears, in order, the navigation target, the balloon route, the
                        // selection and the shown coordinates, then removes the waypoint, so no
                        // panel keeps pointing at it. A failure while removing the balloon route
                        // is swallowed so the deletion still finishes.
                        if (waypoint == waypointManager.getNavigationWaypoint()) {
                            waypointManager.clearNavigationWaypoint();
                            updateWaypointInfo(null);
                        }
                        try {
                            if (waypoint.getBalloon() != null) {
                                waypointManager.stopNavigation();
                                WaypointManager manager = waypointManager;
                                manager.removeRoute(manager.getSelectedPoint().getRoute().getId());
                                waypoint.setBalloon(null);
                                updateRouteInfo(null);
                            }
                        } catch (Exception e) {
                            e.toString();
                        }
                        if (waypoint == waypointOverlay.getSelectedWaypoint()) {
                            waypointOverlay.clearSelection();
                        }
                        showWaypointCoordinates(null);
                        waypointManager.removeWaypoint(itemId);
                        waypointOverlay.reload(this);
                        mapView.invalidate();
                    }
                    break;
                }
            case 11:
                {
                    Route route = waypointManager.findRoute(itemId);
                    if (route != null) {
                        RoutePoint point = route.getPoint(pointIndex);
                        RouteTracker tracker = waypointManager.getNavigator();
                        // When the removed point is the current target, navigation moves on first.
                        // With 4 points, removing index 3 (the last) stops navigation; removing
                        // index 1 moves the target to point 2 before point 1 is removed.
                        if (tracker != null && tracker.getRoute() == route && tracker.getCurrentItem() == point) {
                            if (pointIndex == route.getPointCount() - 1) {
                                waypointManager.stopNavigation();
                            } else {
                                tracker.setCurrentItem(lastFix, route.getPoint(pointIndex + 1), true);
                            }
                        }
                        route.removePoint(pointIndex);
                        // After the removal the routes are saved and this route is recalculated.
                        // The panel then refreshes if this route is navigated, hides when nothing
                        // is navigated, and stays as it is when another route is navigated.
                        waypointManager.saveRoutes();
                        waypointManager.calculateRoute(route);
                        if (tracker != null && tracker.getRoute() == route) {
                            updateRouteInfo(route);
                        } else if (tracker == null) {
                            updateRouteInfo(null);
                        }
                        mapView.invalidate();
                    }
                    break;
                }
            case 12:
                {
                    Intent intent = new Intent(this, GalsaZoActivity.class);
                    // lastFix is refreshed from the service before opening. The meteogram receives
                    // the pressed position in radians under request code 13, which
                    // onActivityResult does not act on.
                    lastFix = stService.getNavData();
                    intent.putExtra("LocLat", lat);
                    intent.putExtra("LocLon", lon);
                    intent.putExtra("isMeteogram", true);
                    startActivityForResult(intent, 13);
                    break;
                }
            case 13:
                // The parameters dialog opens only for a route that still exists.
                if (waypointManager.findRoute(itemId) != null) {
                    RoutePointsFragment.openRpParamsDialog(getSupportFragmentManager(), null, itemId, pointIndex);
                }
                break;
            case 14:
                {
                    OverlayItem waypoint = waypointManager.findWaypoint(itemId);
                    // Forwarded as message 20, which MessageCallback turns into openWaypointInfo
                    // for the waypoint's UUID.
                    if (waypoint != null && uiHandler != null) {
                        Message message = Message.obtain();
                        message.what = 20;
                        message.obj = waypoint.getUuid();
                        uiHandler.sendMessage(message);
                    }
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Opens the waypoint list under request code 3, passing position format and distance units as
     * codes. The current location is added only when the location overlay has one, and
     * locationOverlay must already exist, which takes a service bind.
     */
    private void openWaypointManager() {
        Intent intent = new Intent(this, WptManagerActivity.class);
        intent.putExtra("ShowInfo", false);
        intent.putExtra("PosFormat", formatType.getCode());
        intent.putExtra("UnitDistLarge", largeDistanceUnit.getCode());
        intent.putExtra("UnitDistSmall", smallDistanceUnit.getCode());
        GpsFix fix = locationOverlay.getLocation();
        if (fix != null) {
            intent.putExtra("LocLat", fix.getLatitude());
            intent.putExtra("LocLon", fix.getLongitude());
        }
        startActivityForResult(intent, 3);
    }

    /**
     * 4 is View.INVISIBLE, so the time display and graph panel keep their space in the layout.
     */
    private void hideGraph() {
        findViewById(ViewIds.timeDisplay).setVisibility(4);
        hideGraphPanel();
    }

    /**
     * Cancels the refresh timer and clears instance and uiHandler before finishing, so later
     * static toast calls no longer reach this activity. onDestroy does the rest of the cleanup.
     */
    private void exitApp() {
        stopServiceIfFinishing();
        Timer timer = refreshTimer;
        if (timer != null) {
            timer.cancel();
        }
        instance = null;
        uiHandler = null;
        finish();
    }

    /**
     * Shows the finish button (0 is View.VISIBLE) with a label for route or waypoint editing;
     * finishEditing hides it again.
     */
    private void showEditButton(boolean routeEdit) {
        editDoneButton.setVisibility(0);
        if (routeEdit) {
            editDoneButton.setText(getResources().getString(StringRes.finishRouteEdit));
        } else {
            editDoneButton.setText(getResources().getString(StringRes.finishWaypointEdit));
        }
    }

    /**
     * Applies the follow-mode setting to the location overlay. On the first resume GPS follow is
     * reset to off, and switching into compass mode turns it back on. Course-up sets a center
     * offset of (0, 0.333). When follow is on and the mode changed, the map is re-centred so the
     * new offset and rotation take effect. Going from CHART_UP to COMPASS_MODE sets changed to 1,
     * turns follow on, then runs disableFollow and centerOnPosition.
     */
    private void updateOrientationMode() {
        boolean first = firstResume;
        int changed = 0;
        if (first) {
            SettingsStore.getInstance().setGpsFollow(false);
        }
        CompassOverlay.OrientationMode mode = getOrientationSetting();
        if (mode != orientationMode) {
            changed = 1;
        }
        if (changed != 0 && mode == CompassOverlay.OrientationMode.COMPASS_MODE) {
            SettingsStore.getInstance().setGpsFollow(true);
        }
        CompassOverlay overlay = locationOverlay;
        if (overlay != null) {
            overlay.setOrientationMode(mode);
        }
        if (mode == CompassOverlay.OrientationMode.COURSE_UP) {
            mapView.setCenterOffset(new Vec2(0.0, 0.333));
        }
        if (SettingsStore.getInstance().isGpsFollow() && changed != 0) {
            disableFollow(followButton);
            centerOnPosition(followButton);
        }
        orientationMode = mode;
    }

    /**
     * beginRecording moves stopped to recording_started and any other state to recording. The
     * promotion here leaves the state as recording afterwards in every case.
     */
    private void startRecording() {
        beginRecording();
        if (recordingState == RecordingState.recording_started) {
            recordingState = RecordingState.recording;
        }
    }

    /**
     * Makes sure an instrument named GPS exists with the "Internal GPS" connection enabled, then
     * matches the other instruments to the activation code. 69633 or 102403 keep all five, 69632
     * or 102402 keep AIS and COMPASS and remove the rest, and any other code removes all five.
     * addInstrument adds only missing names, so instruments already stored keep their connections.
     */
    private void setupInstruments() {
        int iconId = DrawableRes.gpsIcon;
        InstrumentStore store = InstrumentStore.create(this);
        Instrument gps = new GpsInstrument("GPS", iconId);
        Iterator<Device> iterator = store.getInstruments().iterator();
        int found;
        // A linear search by name; found ends as 1 when an instrument named GPS is already stored,
        // which leaves that instrument untouched.
        while (true) {
            if (!iterator.hasNext()) {
                found = 0;
                break;
            }
            if (iterator.next().getName().equals(gps.getName())) {
                found = 1;
                break;
            }
        }
        if (found == 0) {
            ConnectionManager connections = ConnectionManager.getInstance(this);
            BaseLabel connection = connections.getConnection("Internal GPS");
            connection.addInstrumentType(1);
            connections.saveConnection(connection);
            connection.setEnabled(true);
            gps.setConnection(connection);
            gps.setEnabled(true);
            store.addOrReplace(gps);
        }
        int code = ActCodeStore.getInstance().getActCodeNumber(getPackageName(), DeviceId.getDeviceId2(this),
                getResources().getInteger(IntegerRes.productId));
        if (code != 69633 && code != 102403) {
            if (code != 69632 && code != 102402) {
                store.removeByName("AIS");
                store.removeByName("COMPASS");
                store.removeByName("WINDMETER");
                store.removeByName("LOG");
                store.removeByName("DEPTHMETER");
            } else {
                addInstrument(store, new AisInstrument("AIS", iconId));
                addInstrument(store, new CompassInstrument("COMPASS", iconId));
                store.removeByName("WINDMETER");
                store.removeByName("LOG");
                store.removeByName("DEPTHMETER");
            }
        } else {
            addInstrument(store, new AisInstrument("AIS", iconId));
            addInstrument(store, new CompassInstrument("COMPASS", iconId));
            addInstrument(store, new WindInstrument("WINDMETER", iconId));
            addInstrument(store, new LogInstrument("LOG", iconId));
            addInstrument(store, new DepthInstrument("DEPTHMETER", iconId));
        }
    }

    /**
     * Picks the news channel string from the activation code; codes with no channel, such as
     * 899923, get "-3". The alternate product id is checked last and also sets newsAlternate. With
     * showActivity it opens the news screen with the refresh flag and article mode. Otherwise it
     * only requests news in the device language, and only when a network is available; "en" is
     * used when the locale has no language.
     */
    private void openNewsCenter(boolean showActivity, boolean refresh, int showArticles) {
        int code = ActCodeStore.getInstance().getActCodeNumber(getPackageName(), DeviceId.getDeviceId2(this),
                getResources().getInteger(IntegerRes.productId));
        String string;
        if (code != 69633 && code != 102403) {
            if (code != 69632 && code != 102402) {
                if (code == 899922) {
                    string = getResources().getString(StringRes.newsChannelLite);
                } else if (code != 899923 && code != 899924) {
                    if (code == 1966641) {
                        string = getResources().getString(StringRes.newsChannelPro);
                    } else if (code == 19667332) {
                        string = getResources().getString(StringRes.newsChannelPartner);
                    } else if (code == getResources().getInteger(IntegerRes.altProductId)) {
                        string = getResources().getString(StringRes.newsChannelAlt);
                        newsAlternate = true;
                    } else {
                        string = "-3";
                    }
                } else {
                    string = "-3";
                }
            } else {
                string = getResources().getString(StringRes.newsChannelPlus);
            }
        } else {
            string = getResources().getString(StringRes.newsChannelPro);
        }
        NewsClient newsManager = NewsClient.initialize(string, uiHandler);
        String language = Locale.getDefault().getLanguage();
        if (language.equals("")) {
            language = "en";
        }
        if (showActivity) {
            Intent intent = new Intent(this, StNewsCenterActivity.class);
            intent.putExtra("RefreshNews", refresh);
            intent.putExtra("ShowArticles", showArticles);
            startActivity(intent);
        } else if (GeoUtils.isNetworkAvailable(this)) {
            newsManager.requestNews(language, false, newsAlternate);
        }
    }

    /**
     * Asks ActivityManager ("activity" is Context.ACTIVITY_SERVICE) for the running services and
     * matches StService by class name.
     */
    private boolean isServiceRunning() {
        for (ActivityManager.RunningServiceInfo info : ((ActivityManager) getSystemService("activity"))
                .getRunningServices(Integer.MAX_VALUE)) {
            if (StService.class.getName().equals(info.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Marks the service as starting and posts the start to the main looper instead of running it
     * inline. If bindStService runs while the flag is set, its bind waits in pendingBindAction;
     * the posted runnable then starts the service if it is not running, clears the flag and
     * performs that bind.
     */
    private void startStService() {
        serviceStarting = true;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!MainActivity.this.isServiceRunning()) {
                    Intent intent = new Intent(MainActivity.this, StService.class);
                    MainActivity.this.startService(intent);
                }
                MainActivity.this.serviceStarting = false;
                if (MainActivity.this.pendingBindAction != null) {
                    MainActivity.this.pendingBindAction.run();
                }
            }
        });
    }

    /**
     * Crops a width × height piece of the map's drawing cache centred on (centerX, centerY),
     * clamped to stay inside the cache. With a 1080 × 1920 cache, a 1080 square and centre (540,
     * 300): left = min(max(0, 0), 0) = 0 and top = min(max(-240, 0), 840) = 0. If the piece cannot
     * be cut, for example when it is wider than the cache and left becomes negative, a bitmap of
     * the requested size filled with a single solid colour is returned instead.
     */
    public static Bitmap captureMapBitmap(MapView mapView, int centerX, int centerY, int width, int height) {
        mapView.setDrawingCacheEnabled(true);
        Bitmap drawingCache = mapView.getDrawingCache();
        int cacheWidth = drawingCache.getWidth();
        int cacheHeight = drawingCache.getHeight();
        int left = Math.min(Math.max(centerX - width / 2, 0), cacheWidth - width);
        int top = Math.min(Math.max(centerY - height / 2, 0), cacheHeight - height);
        Bitmap bitmap;
        try {
            bitmap = Bitmap.createBitmap(drawingCache, left, top, width, height);
        } catch (Exception e) {
            bitmap = Bitmap.createBitmap(width, height, drawingCache.getConfig());
            bitmap.eraseColor(-7829368);
        }
        // The drawing cache is switched off again so the map does not keep it between snapshots.
        mapView.setDrawingCacheEnabled(false);
        return bitmap;
    }

    /**
     * From stopped it sets recording_started and opens a new track. For activation codes other
     * than 69632, 102402, 69633 and 102403 it also empties the track overlay and gives the track a
     * file name; those four codes use the unnamed constructor. From pauze or recording it switches
     * to recording and keeps the current track, creating one only if none is open. Either way the
     * track goes to the service as recorder and to the location overlay as trail, and the drawer
     * buttons switch to start off, pause and stop on.
     */
    private void beginRecording() {
        int code = ActCodeStore.getInstance().getActCodeNumber(getPackageName(), DeviceId.getDeviceId2(this),
                getResources().getInteger(IntegerRes.productId));
        if (recordingState == RecordingState.stopped) {
            recordingState = RecordingState.recording_started;
            if (code != 69632 && code != 102402 && code != 69633 && code != 102403) {
                if (trackOverlay == null) {
                    trackOverlay = TrackOverlay.create(mapView, viewContext);
                }
                trackOverlay.setTracks(new ArrayList<>());
                mapView.invalidate();
                currentTrack = new TrackFile("WinGPSMLTrackFile.trk");
            } else {
                currentTrack = new TrackFile();
            }
        } else {
            recordingState = RecordingState.recording;
            if (currentTrack == null) {
                if (code != 69632 && code != 102402 && code != 69633 && code != 102403) {
                    currentTrack = new TrackFile("WinGPSMLTrackFile.trk");
                } else {
                    currentTrack = new TrackFile();
                }
            }
        }
        // Service and overlay may both be missing before the bind; onServiceConnected and
        // createLocationOverlay attach currentTrack later while the state is recording.
        StService service = stService;
        if (service != null) {
            service.setTrackRecorder(currentTrack);
        }
        CompassOverlay overlay = locationOverlay;
        if (overlay != null) {
            overlay.setTrail(currentTrack);
        }
        findViewById(ViewIds.recordStartButton).setEnabled(false);
        findViewById(ViewIds.recordPauseButton).setEnabled(true);
        findViewById(ViewIds.recordStopButton).setEnabled(true);
        ((TextView) findViewById(ViewIds.recordStatusText)).setText(StringRes.recordingActive);
        findViewById(ViewIds.drawerScroll).invalidate();
        drawerLayout.invalidate();
    }

    /**
     * Requires stService to be set, because the overlay reads stService.dataHolder. It is only
     * called from onServiceConnected.
     */
    private void createLocationOverlay() {
        // The bearing display is on only for the activation codes 69632, 102402, 69633 and 102403.
        int code = ActCodeStore.getInstance().getActCodeNumber(getPackageName(), DeviceId.getDeviceId2(this),
                getResources().getInteger(IntegerRes.productId));
        (locationOverlay = new CompassOverlay(this, mapView, stService.dataHolder, uiHandler, speedUnit))
                .setShowBearing(code == 69632 || code == 102402 || code == 69633 || code == 102403);
        locationOverlay.setRangeRing(aisSettings);
        locationOverlay.setShowRings(SettingsStore.getInstance().isShowDistCircles());
        locationOverlay.setRingSpacing(SettingsStore.getInstance().getCircleDistance());
        locationOverlay.setShowTrack(SettingsStore.getInstance().isShowTrack());
        locationOverlay.setHighlightLength(SettingsStore.getInstance().getNumberOfCircles());
        locationOverlay.setShowVariation(SettingsStore.getInstance().isCompassApplyDeclination());
        // Runs after the overlay exists so the ship outline reaches it; it also pushes the ship
        // dimensions to the waypoint manager.
        updateShipSettings();
        mapView.getOverlays().add(locationOverlay);
        // The orientation is applied after the overlay is in the map, since updateOrientationMode
        // sets the overlay's mode and may re-centre on it.
        updateOrientationMode();
        if (SettingsStore.getInstance().isGpsFollow()) {
            enableFollow(followButton);
        } else {
            disableFollow(followButton);
        }
        // Re-attaches the trail after a rebind while a recording is running.
        if (recordingState == RecordingState.recording) {
            locationOverlay.setTrail(currentTrack);
        }
    }

    /**
     * Ends whichever edit mode is on, checking waypoint editing first. For waypoints it stops
     * following, clears the shown waypoint coordinates and deactivates waypoint routing.
     * Otherwise, with an active route, it stops following that route, clears the route editor and
     * makes waypoints interactive again. In both cases the finish button is hidden (8 is
     * View.GONE).
     */
    private void finishEditing() {
        WaypointManager manager = WaypointManager.getInstance();
        if (manager.isFollowing()) {
            manager.setFollowing(false);
            showWaypointCoordinates(null);
            waypointOverlay.setRouteActive(false, null);
        } else if (manager.findActiveRoute() != null) {
            manager.stopFollowingRoute();
            routeOverlay.beginEditing(null, null);
            waypointOverlay.setInteractive(true);
        }
        editDoneButton.setVisibility(8);
        mapView.invalidate();
    }

    /**
     * Can be called from any thread. The toast is built on uiHandler's thread, and nothing happens
     * once exitApp has cleared the handler. Duration 1 is Toast.LENGTH_LONG.
     */
    public static void showLongToast(String text) {
        try {
            Handler handler = uiHandler;
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(MainActivity.instance, text, 1).show();
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as showLongToast but with duration 0, Toast.LENGTH_SHORT.
     */
    public static void showShortToast(String text) {
        try {
            Handler handler = uiHandler;
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(MainActivity.instance, text, 0).show();
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops the service only while the activity is finishing, so a recreation keeps it running;
     * errors from stopService are ignored.
     */
    private void stopServiceIfFinishing() {
        if (isFinishing()) {
            try {
                stopService(new Intent(this, StService.class));
            } catch (Exception e) {}
        }
    }

    /**
     * Needs a current track. It resets the buttons, saves the track and reports the result, and
     * detaches the track from service and location overlay. It then reloads the saved file into
     * the track overlay so the finished track stays visible, and clears currentTrack.
     */
    private void stopRecording() {
        recordingState = RecordingState.stopped;
        findViewById(ViewIds.recordStartButton).setEnabled(true);
        findViewById(ViewIds.recordPauseButton).setEnabled(false);
        findViewById(ViewIds.recordStopButton).setEnabled(false);
        ((TextView) findViewById(ViewIds.recordStatusText)).setText(StringRes.recordingStopped);
        findViewById(ViewIds.drawerScroll).invalidate();
        String result = currentTrack.save();
        // save returns an empty string on success and a message otherwise. The two known English
        // messages are swapped for localized strings, so "Error writing file." becomes the
        // writeError text; any other text is shown as it is.
        if (result.equals("Not enough datapoints.")) {
            result = getResources().getString(StringRes.notEnoughPoints);
        } else if (result.equals("Error writing file.")) {
            result = getResources().getString(StringRes.writeError);
        }
        if (result.length() == 0) {
            Toast.makeText(this, getString(StringRes.trackPrefix) + " " + getString(StringRes.trackSaved), 0).show();
        } else {
            Toast.makeText(this, getString(StringRes.trackPrefix) + " " + getString(StringRes.trackNotSaved) + " "
                    + result, 1).show();
        }
        StService service = stService;
        if (service != null) {
            service.setTrackRecorder(null);
        }
        CompassOverlay overlay = locationOverlay;
        if (overlay != null) {
            overlay.setTrail(null);
        }
        // showTracks creates trackOverlay when it is missing, so the overlay exists for the add
        // below.
        showTracks();
        TrackFile savedTrack = TrackFile.load(currentTrack.getFileName());
        if (savedTrack != null) {
            trackOverlay.getTracks().add(savedTrack);
            trackOverlay.refresh();
        }
        currentTrack = null;
        mapView.invalidate();
    }

    /**
     * Builds the overlays in dependency order: the scale bar, the waypoint manager the others
     * share, and the AIS target overlay, which only the four activation codes get. Next comes the
     * waterway overlay, which the waypoint overlay uses as callback, the route overlay as snapper
     * and LabelPlacer as viewport. Each overlay is added to the map and registered with
     * mapListeners. Needs mapView and mapListeners from createMapView and the views from
     * createLayout.
     */
    private void createOverlays() {
        createScaleBar();
        (waypointManager = WaypointManager.initialize(this, uiHandler, WaterwayNetwork.getInstance()))
                .setTrackingEnabled(SettingsStore.getInstance().isRouteAutoSwitchPoints());
        int code = ActCodeStore.getInstance().getActCodeNumber(getPackageName(), DeviceId.getDeviceId2(this),
                getResources().getInteger(IntegerRes.productId));
        if (code == 69632 || code == 102402 || code == 69633 || code == 102403) {
            createTargetOverlay();
            mapView.getOverlays().add(targetOverlay);
            mapListeners.addListener(targetOverlay);
        }
        waterwayOverlay = new WaterwayOverlay(mapView, viewContext, getBaseContext(), uiHandler);
        mapView.getOverlays().add(waterwayOverlay);
        mapListeners.addListener(waterwayOverlay);
        LabelPlacer.getInstance().setMapView(mapView);
        LabelPlacer.getInstance().setViewport(waterwayOverlay);
        waypointOverlay = new WaypointOverlay(mapView, waypointManager, viewContext, largeDistanceUnit,
                smallDistanceUnit, uiHandler);
        mapView.getOverlays().add(waypointOverlay);
        mapListeners.addListener(waypointOverlay);
        waypointOverlay.setCallback(waterwayOverlay);
        waterwayOverlay.setWaypointOverlay(waypointOverlay);
        (routeOverlay = new RouteEditOverlay(mapView, waypointManager, viewContext, getApplicationContext(),
                largeDistanceUnit, smallDistanceUnit, uiHandler)).setSnapper(waterwayOverlay);
        mapView.getOverlays().add(routeOverlay);
        mapListeners.addListener(routeOverlay);
        findViewById(ViewIds.overlayContainer).invalidate();
        mapView.getOverlayManager().getLabelManager().setOverlays(waterwayOverlay, waypointOverlay);
    }

    /**
     * Loads the chart catalogue, builds the tile provider, chart mesh overlay and MapView, then
     * restores zoom and centre from settings. The cache size passed to the provider is memoryLimit
     * × percent / 262144: a memory class of 256 MB is 268435456 bytes, and at 0.25 that gives 256.
     * The saved centre is in radians, defaulting to the current chart's centre or to fixed radian
     * values, and is converted to degrees for the GeoPoint.
     */
    private void createMapView() {
        int zoomLevel = SettingsStore.getInstance().getZoomLevel();
        ChartSettings chartSettings = ChartSettings.getOrCreate(getApplicationContext());
        float cacheFactor = chartSettings.getTileCachePercent();
        memoryLimit = ((ActivityManager) getSystemService("activity")).getMemoryClass() * 1024 * 1024;
        ActCodeStore.getInstance().init(this);
        chartDbHelper = new ChartDbHelper(this);
        int chartProductId = getResources().getInteger(IntegerRes.chartProductId);
        int chartModuleId = getResources().getInteger(IntegerRes.chartModuleId);
        SharedPreferences sharedPreferences = getSharedPreferences("Seltefen.Navigation.ChartManager", 0);
        // Product and module to show at start; message 70 removes these keys once the charts have
        // loaded.
        int pidToShow = sharedPreferences.getInt("CHARTMANAGER_PIDTOSHOW", 0);
        int modToShow = sharedPreferences.getInt("CHARTMANAGER_MODTOSHOW", 0);
        ChartManager chartManager = ChartManager.load(chartDbHelper, uiHandler, chartProductId, chartModuleId,
                pidToShow, modToShow, false);
        Date date = chartManager.getLatestDate();
        SettingsStore.getInstance().setLastUpdate(date.getTime());
        chartManager.loadCollections(chartProductId, chartModuleId);
        mapListeners = new EventBroadcaster();
        int cacheSize = (int) (memoryLimit * cacheFactor / 262144.0F);
        tileProvider = new CachedTileProvider(new ReceiverRegistrar(getApplicationContext()), getApplicationContext(),
                cacheSize);
        (chartOverlay = new MeshOverlay(tileProvider, getBaseContext(), chartManager))
                .setDebugLines(SettingsStore.getInstance().isShowChartBorders());
        chartOverlay.setOpacity(Math.round(SettingsStore.getInstance().getLightenFactor() * 100));
        (mapView = new MapView(this, tileProvider.getRenderer().getLevelCount(), viewContext, tileProvider))
                .getOverlayManager().setChartOverlay(chartOverlay);
        mapView.setUseDataConnection(true);
        mapView.setMainHandler(uiHandler);
        mapListeners.addListener(chartOverlay);
        ChartNode startChart = chartManager.getCurrent();
        float lon;
        float lat;
        if (chartManager.getChartCount() > 0 && startChart != null) {
            lon = SettingsStore.getInstance().getCenterX((float) startChart.getOwner().getCenter().lng);
            lat = SettingsStore.getInstance().getCenterY((float) startChart.getOwner().getCenter().lat);
        } else {
            lon = SettingsStore.getInstance().getCenterX(0.097818F);
            lat = SettingsStore.getInstance().getCenterY(0.924468F);
        }
        mapView.setMapListener(mapListeners);
        mapView.setClickable(false);
        mapView.setMultiTouchControls(true);
        mapView.setZoomLevel(zoomLevel);
        mapView.getController().centerOn(new GeoPoint(Math.toDegrees(lat), Math.toDegrees(lon)));
        mapView.setBackgroundColor(-7829368);
    }

    private void onRecordClicked() {
        startRecording();
    }

    /**
     * Needs the location overlay. While following, a tap turns follow off; otherwise the map
     * centres on the ship and follow turns on.
     */
    private void toggleFollow(View view) {
        if (!locationOverlay.isFollowing()) {
            centerOnPosition(view);
        } else {
            disableFollow(view);
        }
    }

    /**
     * Keeps the track but stops the service from adding points, while the location overlay keeps
     * drawing the trail. All three buttons stay enabled: start resumes the same track through
     * beginRecording, and stop saves it.
     */
    private void pauseRecording() {
        recordingState = RecordingState.pauze;
        findViewById(ViewIds.recordStartButton).setEnabled(true);
        findViewById(ViewIds.recordPauseButton).setEnabled(true);
        findViewById(ViewIds.recordStopButton).setEnabled(true);
        ((TextView) findViewById(ViewIds.recordStatusText)).setText(StringRes.recordingPaused);
        findViewById(ViewIds.drawerScroll).invalidate();
        StService service = stService;
        if (service != null) {
            service.setTrackRecorder(null);
        }
    }

    /**
     * Fills the HUD from a fix and the service's formatted values, so it needs stService. The
     * coordinate field gets the HUD width less 1.2 times each of three button widths: with
     * 100-pixel buttons and a 1080 HUD that is 1080 − 360 = 720. Status "A" is the NMEA valid
     * flag. Without it the coordinates are prefixed with the no-fix text, and speed and course
     * read N/A.
     */
    private void updatePositionDisplay(GpsFix fix) {
        int menuWidth = findViewById(ViewIds.menuButton).getWidth();
        int hudButtonWidth = findViewById(ViewIds.showOnChartHudButton).getWidth();
        int followWidth = findViewById(ViewIds.followButton).getWidth();
        int maxWidth = findViewById(ViewIds.hudLayout).getWidth()
                - ((int) (menuWidth * 1.2) + (int) (hudButtonWidth * 1.2) + (int) (followWidth * 1.2));
        coordinateText.setMaxWidth(maxWidth);
        // Skipped while a waypoint's coordinates are shown, so the refresh does not overwrite
        // them.
        if (!showingWptCoords && fix != null) {
            double latitude = fix.getLatitude();
            int[] decimals = AngleFormatter.FRACTION_DIGITS;
            // Latitude is limited to ±90 with N/S and longitude wrapped to ±180 with E/W, using
            // the decimal count that the format type selects from FRACTION_DIGITS.
            latitudeText = AngleFormatter.format(latitude, decimals[formatType.getCode()], 'N', 'S', formatType,
                    AngleFormatter.WrapMode.AWMLIMIT90);
            longitudeText = AngleFormatter.format(fix.getLongitude(), decimals[formatType.getCode()], 'E', 'W',
                    formatType, AngleFormatter.WrapMode.AWMWRAP180);
            if (fix.getStatus().equals("A")) {
                coordinateText.setTextColor(getResources().getColor(ColorRes.fixValid));
                coordinateText.setText(" " + latitudeText + " " + longitudeText + " ");
            } else {
                coordinateText.setTextColor(getResources().getColor(ColorRes.fixInvalid));
                coordinateText.setText(getResources().getString(StringRes.noFix) + " " + latitudeText + " "
                        + longitudeText + " ");
            }
        }
        speedString = stService.getSpeedWholeText() + stService.getSpeedFractionText() + " " + stService.getSpeedUnitText();
        bearingString = stService.getCourseText() + " " + stService.getCompassPoint();
        speedText.setText(speedString + " ");
        courseText.setText(bearingString + " ");
        if (fix != null && fix.getStatus().equals("A")) {
            TextView view = speedText;
            Resources resources = getResources();
            int validColor = ColorRes.fixValid;
            view.setTextColor(resources.getColor(validColor));
            courseText.setTextColor(getResources().getColor(validColor));
        } else {
            speedText.setText(" N/A ");
            courseText.setText(" N/A ");
        }
        QualitySentence status = satelliteStatus;
        if (status != null) {
            satelliteCountText = Integer.toString(status.getSatelliteCount());
        }
        // Only once the waterway network has finished loading. Within 50 distance units of the
        // nearest section, the first line of that section's short description replaces the
        // coordinate text, waypoint coordinates included.
        if (WaterwayNetwork.getInstance() != null && !WaterwayNetwork.getInstance().isLoading() && fix != null) {
            WaterwayNetwork.NearestPipe nearest = WaterwayNetwork.getInstance().findNearestPipe(fix.getLastPosition());
            if (nearest.distance <= 50.0) {
                String[] lines = nearest.pipe.describeShort(nearest.offset, true).split("\\n");
                String firstLine = lines.length > 0 ? lines[0] : "";
                coordinateText.setText(firstLine);
            }
        }
    }

    /**
     * Turns follow on for the map and refreshes the location overlay. When bound, it starts from
     * the service fix. The icon changes and the setting is saved, so follow is kept for the next
     * start.
     */
    private void enableFollow(View view) {
        mapView.setFollow(true);
        CompassOverlay overlay = locationOverlay;
        if (overlay != null) {
            overlay.updateFromSource();
        }
        StService service = stService;
        if (service != null) {
            mapView.setFollowPos(service.getNavData());
        }
        ((ImageButton) view).setImageDrawable(getResources().getDrawable(DrawableRes.followOn));
        SettingsStore.getInstance().setGpsFollow(true);
    }

    /**
     * Reads the ship's beam, length, draft and height; a getter that throws ClassCastException
     * leaves the defaults 3.6, 10.8, 1.7 and 3.3. The outline {0, length, 0, beam} goes to the
     * location overlay. The dimensions, the enable flag and whether the waterway network exists
     * and is not loading go to the waypoint manager, which must exist.
     */
    private void updateShipSettings() {
        boolean dimensionsEnabled = SettingsStore.getInstance().isShipDimensionsEnabled();
        float beam = 3.6F;
        try {
            beam = SettingsStore.getInstance().getOwnShipWidth();
        } catch (ClassCastException e) {}
        float length = 10.8F;
        try {
            length = SettingsStore.getInstance().getOwnShipLength();
        } catch (ClassCastException e) {}
        float draft = 1.7F;
        try {
            draft = SettingsStore.getInstance().getOwnShipDepth();
        } catch (ClassCastException e) {}
        float height = 3.3F;
        try {
            height = SettingsStore.getInstance().getOwnShipHeight();
        } catch (ClassCastException e) {}
        float[] outline = {0.0F, length, 0.0F, beam};
        CompassOverlay overlay = locationOverlay;
        if (overlay != null) {
            overlay.setLocationOffsets(outline);
        }
        waypointManager.setDisplaySettings(dimensionsEnabled, draft, height, length, beam,
                WaterwayNetwork.getInstance() != null && !WaterwayNetwork.getInstance().isLoading());
    }

    /**
     * Reads the units from settings and pushes them to whichever consumers exist, with depth
     * always in metres. onCreate calls this before the overlays exist, so those calls are skipped
     * there; onActivityResult calls it again after a settings change.
     */
    private void updateUnits() {
        depthUnit = UnitConverter.Unit.M;
        largeDistanceUnit = SettingsStore.getInstance().getDistanceUnitLarge();
        smallDistanceUnit = SettingsStore.getInstance().getDistanceUnitSmall();
        UnitConverter.Unit unit = speedUnit = SettingsStore.getInstance().getSpeedUnit();
        TargetOverlay targets = targetOverlay;
        if (targets != null) {
            targets.setSpeedUnit(unit);
        }
        if (scaleBar != null) {
            if (SettingsStore.getInstance().isUnitsNautical()) {
                scaleBar.setNautical();
            } else {
                scaleBar.setMetric();
            }
        }
        RouteEditOverlay routes = routeOverlay;
        if (routes != null) {
            routes.setUnits(largeDistanceUnit, smallDistanceUnit);
        }
        WaypointOverlay waypoints = waypointOverlay;
        if (waypoints != null) {
            waypoints.setListeners(largeDistanceUnit, smallDistanceUnit);
        }
        WaterwayOverlay waterways = waterwayOverlay;
        if (waterways != null) {
            waterways.setSpeedUnit(speedUnit);
        }
        StService service = stService;
        if (service != null) {
            service.setUnits(largeDistanceUnit, smallDistanceUnit, speedUnit);
        }
    }

    /**
     * Rebuilds the alarm list from a copy of the service's messages, so changes in the service
     * during the loop do not affect it. Each item is inserted at index 0, so the list shows them
     * in reverse of the service's order. Dismiss removes a message by its timestamp and rebuilds
     * the list.
     */
    private void updateMessageList() {
        StService service = stService;
        if (service != null) {
            ArrayList list = (ArrayList) service.getAlarmMessages().clone();
            ViewGroup group = (LinearLayout) findViewById(ViewIds.messageList);
            group.removeAllViews();
            for (StService.AlarmMessage serviceMessage : (ArrayList<StService.AlarmMessage>) list) {
                View view = (FrameLayout) View.inflate(this, LayoutIds.messageItem, null);
                ((TextView) view.findViewById(ViewIds.messageText)).setText(serviceMessage.text);
                long messageId = serviceMessage.timestampNanos;
                view.findViewById(ViewIds.messageDismissButton).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View clicked) {
                        MainActivity.this.stService.removeAlarmMessage(messageId);
                        MainActivity.this.updateMessageList();
                    }
                });
                group.addView(view, 0);
            }
        }
    }

    private void reloadWaypoints() {
        WaypointManager.getInstance().reimportDatabases(this);
    }

    /**
     * With allRegions the mask is every region flag of the loaded charts; otherwise it is the
     * user's water-body setting intersected with those flags. The waypoint manager and the
     * waterway overlay share the result.
     */
    private void updateRegionMask(boolean allRegions) {
        int mask;
        if (allRegions) {
            mask = ChartManager.getInstance().getFlags();
        } else {
            mask = RegionMasks.intersectRegions(SettingsStore.getInstance().getWwNetworkWaterbodyMask(),
                    ChartManager.getInstance().getFlags());
        }
        waypointManager.setWaterBodyMask(mask);
        WaterwayOverlay overlay = waterwayOverlay;
        if (overlay != null) {
            overlay.setRegionMask(mask);
        }
    }

    /**
     * Saves the zoom and the centre of the visible box as the midpoint of its edges, in radians,
     * which createMapView reads back. Edges north 52°, south 50°, east 6° and west 4° give 51° and
     * 5°, stored as about 0.890 and 0.0873 rad.
     */
    private void saveMapPosition() {
        SettingsStore.getInstance().setZoomLevel(mapView.getZoomLevel());
        BoundingBox boundingBox = mapView.getBoundingBox();
        double north = Math.toRadians(boundingBox.getLatNorthE6() / 1E06);
        double east = Math.toRadians(boundingBox.getLonEastE6() / 1E06);
        double south = Math.toRadians(boundingBox.getLatSouthE6() / 1E06);
        double west = Math.toRadians(boundingBox.getLonWestE6() / 1E06);
        SettingsStore.getInstance().setCenterX((float) ((east + west) / 2.0));
        SettingsStore.getInstance().setCenterY((float) ((north + south) / 2.0));
    }

    /**
     * Shows a selected waypoint's coordinates in place of the ship's, setting the colour only on
     * the switch. A null or unselected waypoint returns to the ship's position from the service,
     * which must then be bound.
     */
    private void showWaypointCoordinates(OverlayItem waypoint) {
        if (waypoint != null && waypoint.isSelected()) {
            if (!showingWptCoords) {
                coordinateText.setTextColor(getResources().getColor(ColorRes.waypointCoordinates));
                showingWptCoords = true;
            }
            double latitude = waypoint.getLatitude();
            int[] decimals = AngleFormatter.FRACTION_DIGITS;
            latitudeText = AngleFormatter.format(latitude, decimals[formatType.getCode()], 'N', 'S', formatType,
                    AngleFormatter.WrapMode.AWMLIMIT90);
            longitudeText = AngleFormatter.format(waypoint.getLongitude(), decimals[formatType.getCode()], 'E',
                    'W', formatType, AngleFormatter.WrapMode.AWMWRAP180);
            coordinateText.setText(" Wpt: " + latitudeText + " " + longitudeText + " ");
        } else {
            showingWptCoords = false;
            updatePositionDisplay(stService.getNavData());
        }
    }

    /**
     * Copies the AIS display and filter settings into targetOverlay, which must already exist.
     */
    private void applyTargetSettings() {
        targetOverlay.setShowNames(SettingsStore.getInstance().isAisFilterNames());
        targetOverlay.setFilterBySpeed(SettingsStore.getInstance().isAisFilterSpeed());
        targetOverlay.setHighlight(SettingsStore.getInstance().isAisFilterMovingShips());
        targetOverlay.setShowLabels(SettingsStore.getInstance().isAisFilterMovingShipsLabel());
        targetOverlay.setTrackingEnabled(SettingsStore.getInstance().isAisFilterOwnShip());
        targetOverlay.setShowSymbols(SettingsStore.getInstance().isAisShipsOnScale());
        targetOverlay.setShowCourse(SettingsStore.getInstance().isAisShowVrel());
        targetOverlay.setShowTrail(SettingsStore.getInstance().isAisShowPredictedTrack());
        targetOverlay.setFilterByDistance(SettingsStore.getInstance().isAisFilterDistanceOn());
        targetOverlay.setDistance(SettingsStore.getInstance().getAisFilterDistance());
        targetOverlay.setTimeoutMinutes(SettingsStore.getInstance().getAisTimeOut());
    }

    /**
     * Zooms to a box around the centre of the chart image. With fitChart the box is the whole
     * chart image; otherwise it is the map's size, or the display's size when the map is not laid
     * out yet. A 2000 × 1000 chart and an 800 × 600 map give centre (999.5, 499.5) and corners
     * (599.5, 199.5) and (1399.5, 799.5). The corners are projected to geodetic radians and
     * multiplied by 180/π; the top-left corner gives north and west. zoomToBoundingBox receives
     * !fitChart as its last argument.
     */
    private void zoomToChart(ChartNode chart, GeoPoint center, boolean fitChart) {
        MapProjection info = chart.getOwner();
        double halfWidth;
        int size;
        double halfHeight;
        if (fitChart) {
            halfWidth = info.getView().getWidth() / 2.0;
            size = info.getView().getHeight();
            halfHeight = size / 2.0;
        } else if (mapView.getWidth() == 0 && mapView.getHeight() == 0) {
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            halfWidth = metrics.widthPixels / 2.0;
            halfHeight = metrics.heightPixels / 2.0;
        } else {
            halfWidth = mapView.getWidth() / 2.0;
            size = mapView.getHeight();
            halfHeight = size / 2.0;
        }
        Vec2 imageCenter = Vec2.of(info.getView().getWidth() / 2.0 - 0.5, info.getView().getHeight() / 2.0 - 0.5);
        Vec2 topLeft = Vec2.of(imageCenter.x - halfWidth, imageCenter.y - halfHeight);
        Vec2 bottomRight = Vec2.of(imageCenter.x + halfWidth, imageCenter.y + halfHeight);
        LatLng topLeftPos = info.getProjector().pixelToGeodetic(topLeft);
        LatLng bottomRightPos = info.getProjector().pixelToGeodetic(bottomRight);
        BoundingBox bounds = new BoundingBox(topLeftPos.lat * 57.29577951308232,
                bottomRightPos.lng * 57.29577951308232, bottomRightPos.lat * 57.29577951308232,
                topLeftPos.lng * 57.29577951308232);
        mapView.zoomToBoundingBox(bounds, center, !fitChart);
    }

    /**
     * Inflates the main layout into a new RelativeLayout root, wires the HUD fields and buttons,
     * and puts mapView into the map container at full size (-1 is MATCH_PARENT). The navigation
     * panels stay hidden until there is something to show. Drawer rows are shown or hidden by
     * activation code. Needs mapView from createMapView; createGraph runs here because it looks up
     * the inflated views.
     */
    private void createLayout() {
        ViewGroup group = new RelativeLayout(this);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-1, -1);
        RelativeLayout.LayoutParams leftParams = new RelativeLayout.LayoutParams(-2, -2);
        leftParams.addRule(9);
        leftParams.addRule(12);
        RelativeLayout.LayoutParams rightParams = new RelativeLayout.LayoutParams(-2, -2);
        rightParams.addRule(11);
        rightParams.addRule(12);
        View view = (RelativeLayout) ((LayoutInflater) getSystemService("layout_inflater"))
                .inflate(LayoutIds.mainLayout, group, false);
        LinearLayout infoBar = (LinearLayout) view.findViewById(ViewIds.infoBar);
        (instrumentsButton = (LinearLayout) view.findViewById(ViewIds.instrumentsButton))
                .setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainActivity.this.openInstruments();
            }
        });
        coordinateText = (TextView) view.findViewById(ViewIds.coordinateText);
        speedText = (TextView) view.findViewById(ViewIds.speedText);
        courseText = (TextView) view.findViewById(ViewIds.courseText);
        bearingText = (TextView) view.findViewById(ViewIds.bearingText);
        distanceText = (TextView) view.findViewById(ViewIds.distanceText);
        etaText = (TextView) view.findViewById(ViewIds.etaText);
        etaTimeText = (TextView) view.findViewById(ViewIds.etaTimeText);
        (navInfoPanel = (RelativeLayout) view.findViewById(ViewIds.navInfoPanel)).setVisibility(8);
        (navInfoDivider = view.findViewById(ViewIds.navInfoDivider)).setVisibility(8);
        (coordinateDivider = view.findViewById(ViewIds.coordinateDivider)).setVisibility(8);
        (routeInfoPanel = (RelativeLayout) view.findViewById(ViewIds.routeInfoPanel)).setVisibility(8);
        view.findViewById(ViewIds.infoDivider).setVisibility(8);
        ((RelativeLayout) view.findViewById(ViewIds.mapContainer)).addView(mapView, params);
        LinearLayout bottomBar = (LinearLayout) view.findViewById(ViewIds.bottomBar);
        // A weighted empty spacer 120 px high; the bottom bar itself is hidden a few lines later
        // (4 is View.INVISIBLE).
        bottomBar.addView(new LinearLayout(this), new TableLayout.LayoutParams(0, 120, 8.0F));
        group.addView(view);
        TextView timeView = timeDisplay = (TextView) view.findViewById(ViewIds.timeDisplay);
        hudViews.add(timeView);
        MeteoOverlay.setLegendView((TextView) view.findViewById(ViewIds.meteoLegend));
        setContentView(group);
        findViewById(ViewIds.menuButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainActivity activity = MainActivity.this;
                if (activity.drawerLayout.isDrawerOpen(activity.drawerContent)) {
                    activity.drawerLayout.closeDrawer(activity.drawerContent);
                } else {
                    activity.drawerLayout.openDrawer(activity.drawerContent);
                }
            }
        });
        bottomBar.setVisibility(4);
        drawerLayout = (DrawerLayout) findViewById(ViewIds.drawerLayout);
        drawerContent = (ScrollView) findViewById(ViewIds.drawerScroll);
        int code = ActCodeStore.getInstance().getActCodeNumber(getPackageName(), DeviceId.getDeviceId2(this),
                getResources().getInteger(IntegerRes.productId));
        // Codes above 999999 hide the shop row, and 1966641 swaps it for the alternate shop row.
        // The four codes 69632, 102402, 69633 and 102403 show the routes, AIS, tracks and weather
        // rows; 69633 and 102403 also show the plotter row and rename the weather button.
        if (code > 999999) {
            ((TableRow) drawerContent.findViewById(ViewIds.shopRow)).setVisibility(8);
        }
        if (code == 1966641) {
            ((TableRow) drawerContent.findViewById(ViewIds.shopRow)).setVisibility(8);
            ((TableRow) drawerContent.findViewById(ViewIds.shopAltRow)).setVisibility(0);
        }
        if (code == 69633 || code == 102403 || code == 69632 || code == 102402) {
            ((TableRow) drawerContent.findViewById(ViewIds.routesRow)).setVisibility(0);
            ((TableRow) drawerContent.findViewById(ViewIds.aisRow)).setVisibility(0);
            ((TableRow) drawerContent.findViewById(ViewIds.tracksRow)).setVisibility(0);
            ((TableRow) drawerContent.findViewById(ViewIds.meteoRow)).setVisibility(0);
            if (code == 69633 || code == 102403) {
                ((TableRow) drawerContent.findViewById(ViewIds.plotterRow)).setVisibility(0);
                ((Button) drawerContent.findViewById(ViewIds.meteoButton)).setText(StringRes.galsaZoTitle);
            }
        }
        // Only opening the drawer matters: the map refreshes its layout then.
        drawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerStateChanged(int state) {}

            @Override
            public void onDrawerSlide(View view, float offset) {}

            @Override
            public void onDrawerOpened(View view) {
                MainActivity.this.mapView.refreshLayout();
            }

            @Override
            public void onDrawerClosed(View view) {}
        });
        createGraph();
        (followButton = (ImageButton) findViewById(ViewIds.followButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainActivity.this.toggleFollow(view);
            }
        });
        hudViews.add(followButton);
        (editDoneButton = (Button) findViewById(ViewIds.editDoneButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainActivity.this.finishEditing();
            }
        });
        mapView.setOverlayContainer(true, findViewById(ViewIds.overlayContainer));
        // hudLayout is the panel that fadeHud animates and hides.
        hudLayout = (RelativeLayout) drawerLayout.findViewById(ViewIds.hudLayout);
    }

    /**
     * Copies the CPA limit, the TCPA limit and the alarm flag into aisSettings, which must exist.
     */
    private void applyAisSettings() {
        aisSettings.setLineWidth(SettingsStore.getInstance().getAisCpaCritical());
        aisSettings.setLength(SettingsStore.getInstance().getAisTCpaCritical());
        aisSettings.setShowTrail(SettingsStore.getInstance().isAisCpaAlarm());
    }

    /**
     * fadeOut fades the HUD to alpha 0 over one second, then hides it only if auto-hide is still
     * on. Otherwise it cancels the pending timer, shows the HUD at full alpha and schedules a new
     * fade after 5 seconds. A new Timer is needed each time because a cancelled one cannot be
     * reused. The timer fires off the UI thread, so the fade goes back through runOnUiThread.
     */
    private void fadeHud(boolean fadeOut) {
        if (fadeOut) {
            hudLayout.animate().alpha(0.0F).setDuration(1000L).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            if (MainActivity.this.hudAutoHide) {
                                MainActivity.this.hudLayout.setVisibility(4);
                            }
                        }
                    });
                }
            });
        } else {
            Timer timer = hudTimer;
            if (timer != null) {
                timer.cancel();
            }
            Animation animation = hudLayout.getAnimation();
            if (animation != null) {
                animation.cancel();
                animation.reset();
            }
            hudLayout.setVisibility(0);
            hudLayout.setAlpha(1.0F);
            (hudTimer = new Timer()).schedule(new TimerTask() {
                @Override
                public void run() {
                    MainActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MainActivity.this.fadeHud(true);
                        }
                    });
                }
            }, 5000L);
        }
    }

    /**
     * Enabling sends every touch on the drawer layout or the map to fadeHud(false), restarting the
     * 5-second countdown; the drawer listener returns false so the touch is not consumed.
     * Disabling first shows the HUD and then cancels the timer that call just scheduled, so the
     * HUD stays visible, and removes both listeners.
     */
    private void setHudAutoHide(boolean enabled) {
        if (enabled) {
            drawerLayout.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    MainActivity.this.fadeHud(false);
                    return false;
                }
            });
            MapView.OnTouchEventListener touchListener = new MapView.OnTouchEventListener() {
                @Override
                public void onTouchEvent() {
                    MainActivity.this.fadeHud(false);
                }
            };
            mapView.setOnTouchEventListener(touchListener);
            fadeHud(false);
        } else {
            fadeHud(false);
            Timer timer = hudTimer;
            if (timer != null) {
                timer.cancel();
            }
            drawerLayout.setOnTouchListener(null);
            mapView.setOnTouchEventListener(null);
        }
    }

    /**
     * Fills the route panel only for the route that the route overlay shows as active; any other
     * route or null hides the panels. The forecast is the last point's endpoint when its status is
     * STATUS_OK. The distance shown is its forecast distance minus the tracker's remaining value,
     * so 12000 − 3000 gives 9000, formatted in the distance units. Arrival time and time left also
     * come from the forecast. A null navigator or arrival node ends in the catch, which hides the
     * panels.
     */
    private void updateRouteInfo(Route route) {
        if (route != null && routeOverlay.getActiveRoute() == route) {
            try {
                RouteTracker tracker = waypointManager.getNavigator();
                int pointCount = route.getPointCount();
                int hasForecast = 1;
                Endpoint forecast = route.getPoint(pointCount - 1).getEndpoint();
                if (forecast == null || forecast.getStatus() != Endpoint.STATUS_OK) {
                    hasForecast = 0;
                }
                Bearing holder = new Bearing();
                if (tracker.isRemainingValid(holder) && hasForecast != 0) {
                    float distanceToGo = holder.get();
                    float forecastValue = (float) forecast.getArrivalNode().getDistanceTime().distance;
                    distanceText.setText(UnitConverter.formatValue(forecastValue - distanceToGo, largeDistanceUnit,
                            smallDistanceUnit));
                } else {
                    distanceText.setText("---");
                }
                if (hasForecast != 0) {
                    DateFormat format = new SimpleDateFormat("HH:mm:ss, dd MMM");
                    etaTimeText.setText(format.format(new Date(forecast.getArrivalNode().getDistanceTime().time)));
                } else {
                    etaTimeText.setText("--:-- ---");
                }
                if (hasForecast != 0) {
                    long seconds = (forecast.getArrivalNode().getDistanceTime().time - System.currentTimeMillis()) / 1000L;
                    // The format byte depends on the time left: at least a day (86400 s) uses 12,
                    // at least an hour uses 6, anything less uses 3. 5400 s takes the second
                    // branch, and a negative value from a past arrival takes the last.
                    if (seconds >= 86400L) {
                        etaText.setText(GeoUtils.formatDuration(seconds, (byte) 12, "d", "h", "m", "s", false));
                    } else if (seconds >= 3600L) {
                        etaText.setText(GeoUtils.formatDuration(seconds, (byte) 6, "d", "h", "m", "s", false));
                    } else {
                        etaText.setText(GeoUtils.formatDuration(seconds, (byte) 3, "d", "h", "m", "s", false));
                    }
                } else {
                    etaText.setText("---");
                }
                tracker.isBearingRadValid(holder);
                // The bearing is written only when the holder lies strictly between -1000 and
                // 1000; otherwise the text keeps its last value.
                if (holder.get() > -1000.0F && holder.get() < 1000.0F) {
                    bearingText.setText(AngleFormatter.formatSignedDegrees(holder.get(), 0, AngleFormatter.WrapMode.AWMWRAP360)
                            + "\u00b0");
                }
                routeInfoPanel.setVisibility(0);
                navInfoPanel.setVisibility(0);
                navInfoDivider.setVisibility(0);
            } catch (NullPointerException e) {
                e.toString();
                routeInfoPanel.setVisibility(8);
                navInfoPanel.setVisibility(8);
                navInfoDivider.setVisibility(8);
            }
        } else {
            routeInfoPanel.setVisibility(8);
            navInfoPanel.setVisibility(8);
            navInfoDivider.setVisibility(8);
        }
    }

    /**
     * Replaces the previous go-to route with a two-point route from lastFix to the waypoint, then
     * starts navigation to the waypoint. Snapping applies only when the waterway overlay exists
     * and the waypoint lies within 20 units of a section: the destination then goes to that
     * section and the route is calculated. Otherwise the two points are joined directly. The
     * balloon links the waypoint to its destination point so actions 9 and 10 can remove the
     * route. Needs lastFix.
     */
    private void navigateToWaypoint(OverlayItem waypoint) {
        RoutePoint targetPoint = waypointManager.getSelectedPoint();
        WaterwayNetwork.NearestPipe nearestSection = null;
        if (targetPoint != null) {
            waypointManager.stopNavigation();
            WaypointManager manager = waypointManager;
            manager.removeRoute(manager.getSelectedPoint().getRoute().getId());
            waypointManager.setSelectedPoint(null);
        }
        Route route = waypointManager.createRoute();
        if (WaterwayNetwork.getInstance() != null) {
            WaterwayNetwork.NearestPipe nearest = WaterwayNetwork.getInstance()
                    .findNearestPipe(new LatLng(waypoint.getLatitude(), waypoint.getLongitude()));
            // Written as a negation, so a NaN distance also counts as near.
            if (!(nearest.distance > 20)) {
                nearestSection = nearest;
            }
        }
        RoutePoint destination;
        if (waterwayOverlay != null && nearestSection != null) {
            // The route starts on the fairway section nearest to the ship and is planned over the network.
            WaterwayNetwork.NearestPipe start = WaterwayNetwork.getInstance().findNearestPipe(lastFix.getLastPosition());
            route.addPoint(lastFix.getLatitude(), lastFix.getLongitude(), "", start.pipe, start.offset);
            Cursor2 holder = new Cursor2();
            WaterwayNetwork.getInstance().findPipe(nearestSection.pipe.getUuid(), holder);
            destination = route.addPoint(waypoint.getLatitude(), waypoint.getLongitude(), waypoint.getTitle(),
                    WaterwayNetwork.getInstance().getPipe(holder.get()), nearestSection.offset);
            waypointManager.calculateRoute(route);
        } else {
            route.addPoint(lastFix.getLatitude(), lastFix.getLongitude(), "", null, 0.0);
            destination = route.addPoint(waypoint.getLatitude(), waypoint.getLongitude(), waypoint.getTitle(), null, 0.0);
        }
        updateRouteInfo(route);
        waypoint.setBalloon(destination);
        // Point 1 is the destination just added, so navigation heads straight for the waypoint.
        RoutePoint firstTarget = route.getPoint(1);
        if (firstTarget != null) {
            waypointManager.startNavigation(firstTarget, System.currentTimeMillis());
        }
    }

    /**
     * Fills the navigation panel from the service's formatted bearing, range and ETA; a null
     * waypoint hides the panel. Only the presence of the waypoint matters, and a non-null one
     * needs stService.
     */
    private void updateWaypointInfo(OverlayItem waypoint) {
        if (waypoint != null) {
            bearingText.setText(stService.getWaypointBearingText() + " ");
            UnitConverter.FormattedValue distance = stService.getRangeToWaypoint();
            distanceText.setText(distance.text + " " + UnitConverter.symbolOf(distance.unit));
            etaText.setText(stService.getEtaValue() + stService.getEtaUnit() + " " + stService.getEtaSecondaryValue()
                    + stService.getEtaSecondaryUnit() + " ");
            etaTimeText.setText(stService.getEtaTimeText() + " " + stService.getEtaDateText() + " ");
            navInfoPanel.setVisibility(0);
            navInfoDivider.setVisibility(0);
        } else {
            navInfoPanel.setVisibility(8);
            navInfoDivider.setVisibility(8);
        }
    }

    /**
     * Runs RefreshTask at a fixed rate, the first run at once. A running timer is cancelled and
     * replaced, since a cancelled Timer takes no new tasks. With 1000 ms, message 3 is posted
     * every second while bound.
     */
    private void startRefreshTimer(int interval) {
        refreshInterval = interval;
        Timer timer = refreshTimer;
        if (timer == null) {
            refreshTimer = new Timer();
            RefreshTask task = new RefreshTask();
            refreshTimer.scheduleAtFixedRate(task, 0L, interval);
        } else {
            timer.cancel();
            (refreshTimer = new Timer()).scheduleAtFixedRate(new RefreshTask(), 0L, interval);
        }
    }

    /**
     * Adds a compass view starting at the last known heading; message 80 keeps it updated.
     */
    private void createCompassView() {
        compassView = new CompassView(this, compassHeading);
        ((RelativeLayout) findViewById(ViewIds.compassContainer)).addView(compassView);
        compassView.setMapView(mapView);
        compassView.invalidate();
    }

    /**
     * Adds the scale bar and an overlay that draws nothing and exists only to receive map events:
     * a zoom rebinds the bar to the map and redraws it, and a scroll redraws it. Needs mapView and
     * mapListeners.
     */
    private void createScaleBar() {
        scaleBar = new ScaleBarView(getBaseContext());
        ((RelativeLayout) findViewById(ViewIds.scaleBarContainer)).addView(scaleBar);
        // Keeps the scale bar in sync with map changes.
        class ScaleBarUpdater extends BaseOverlay implements EventListener {
            public ScaleBarUpdater(Context context) {
                super(context);
            }

            @Override
            protected void draw(Canvas2 canvas, MapView map, boolean shadow) {}

            @Override
            public boolean onOrientation(FirstEvent event) {
                return false;
            }

            @Override
            public boolean onZoom(MapChangeEvent event) {
                MainActivity.this.scaleBar.setMapView(MainActivity.this.mapView);
                MainActivity.this.scaleBar.invalidate();
                return false;
            }

            @Override
            public boolean onScroll(ScrollEvent event) {
                MainActivity.this.scaleBar.invalidate();
                return false;
            }
        }
        ScaleBarUpdater updater = new ScaleBarUpdater(this);
        mapView.getOverlays().add(updater);
        mapListeners.addListener(updater);
        scaleBar.setMapView(mapView);
        scaleBar.invalidate();
    }

    /**
     * Sets up the time graph, its slide animations and the date picker. The hide animation moves
     * the panel 1.5 of its own width to the right in 70 ms (type 1 is RELATIVE_TO_SELF), then
     * makes it invisible. The show animation moves it back in 150 ms. Tapping the time display
     * locks the screen orientation and opens the picker, which releases the lock in onDismiss.
     */
    private void createGraph() {
        GeoUtils.initialize();
        ViewGroup group = (RelativeLayout) findViewById(ViewIds.graphContainer);
        (graphView = new GraphView2(this)).setTimeBounds(Long.MAX_VALUE, Long.MIN_VALUE);
        graphView.setScalable(true);
        group.addView(graphView);
        if (!SettingsStore.getInstance().isShowTimebar()) {
            findViewById(ViewIds.graphPanel).setVisibility(8);
        }
        (hideAnimation = new AnimationSet(true)).setInterpolator(this, android.R.interpolator.linear);
        Animation slideOut = new TranslateAnimation(1, 0.0F, 1, 1.5F, 1, 0.0F, 1, 0.0F);
        slideOut.setDuration(70L);
        hideAnimation.addAnimation(slideOut);
        new RotateAnimation(0.0F, 40.0F, 1, 0.0F, 1, 1.0F).setDuration(300L);
        hideAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        MainActivity.this.findViewById(ViewIds.graphPanel).setVisibility(4);
                    }
                });
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationStart(Animation animation) {}
        });
        (showAnimation = new AnimationSet(true)).setInterpolator(this, android.R.interpolator.decelerate_cubic);
        Animation slideIn = new TranslateAnimation(1, 1.5F, 1, 0.0F, 1, 0.0F, 1, 0.0F);
        slideIn.setDuration(150L);
        showAnimation.addAnimation(slideIn);
        new RotateAnimation(40.0F, 0.0F, 1, 0.0F, 1, 1.0F).setDuration(300L);
        findViewById(ViewIds.graphNowButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainActivity.this.stepGraph();
            }
        });
        findViewById(ViewIds.timeDisplay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GeoUtils.lockOrientation(MainActivity.this);
                DatePickerDialogFragment dialog = new DatePickerDialogFragment();
                dialog.setGraph(MainActivity.this.graphView);
                dialog.show(MainActivity.this.getFragmentManager(), "datepickertag");
            }
        });
    }

    private void openAbout() {
        startActivity(new Intent(this, AboutDialog.class));
    }

    /**
     * Sends the id of the chart last centred on, or null, under request code 1.
     */
    private void openChartManager() {
        Intent intent = new Intent(this, ChartManagerActivity.class);
        UUID guid = this.chartGuid;
        intent.putExtra("ChartGUID", guid != null ? guid.toString() : null);
        startActivityForResult(intent, 1);
    }

    /**
     * Only for codes 69633 and 102403. It sends the service fix, or NaN coordinates when there is
     * none, under request code 13, which onActivityResult does not act on. Needs stService.
     */
    private void openGalsaZo() {
        int code = ActCodeStore.getInstance().getActCodeNumber(getPackageName(), DeviceId.getDeviceId2(this),
                getResources().getInteger(IntegerRes.productId));
        if (code == 69633 || code == 102403) {
            Intent intent = new Intent(this, GalsaZoActivity.class);
            GpsFix fix = stService.getNavData();
            lastFix = fix;
            if (fix != null) {
                intent.putExtra("LocLat", fix.getLatitude());
                intent.putExtra("LocLon", lastFix.getLongitude());
            } else {
                intent.putExtra("LocLat", Double.NaN);
                intent.putExtra("LocLon", Double.NaN);
            }
            intent.putExtra("isMeteogram", false);
            startActivityForResult(intent, 13);
        }
    }

    private void openInstruments() {
        startActivity(new Intent(this, InstrumentsFragmentActivity.class));
    }

    /**
     * Adds the instrument with the "No connection" connection only if no stored instrument has its
     * name, so settings of existing ones stay.
     */
    private void addInstrument(InstrumentStore store, Instrument instrument) {
        Iterator<Device> iterator = store.getInstruments().iterator();
        int found;
        while (true) {
            if (!iterator.hasNext()) {
                found = 0;
                break;
            }
            if (iterator.next().getName().equals(instrument.getName())) {
                found = 1;
                break;
            }
        }
        if (found == 0) {
            new StringBuilder().append("Creating ").append(instrument.getName());
            instrument.setConnection(ConnectionManager.getInstance(this).getConnection("No connection"));
            store.addOrReplace(instrument);
        }
    }

    /**
     * Yes reloads the loaded charts and No does nothing; the dialog is not shown while the
     * activity is finishing.
     */
    private void showChartUpdateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(StringRes.chartUpdateTitle));
        builder.setMessage(getResources().getString(StringRes.chartUpdateMessage));
        builder.setPositiveButton(getResources().getString(StringRes.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ChartManager.getInstance().refreshLoaded();
            }
        });
        builder.setNegativeButton(getResources().getString(StringRes.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {}
        });
        if (!isFinishing()) {
            builder.show();
        }
    }

    /**
     * Can run before the overlay or map exist, and with a null view. It undoes the centre offset,
     * stops following, swaps the icon when a view is given and saves follow as off.
     */
    private void disableFollow(View view) {
        CompassOverlay overlay = locationOverlay;
        if (overlay != null) {
            overlay.resetCenterOffset();
        }
        MapView map = mapView;
        if (map != null) {
            map.setFollow(false);
        }
        if (view != null) {
            ((ImageButton) view).setImageDrawable(getResources().getDrawable(DrawableRes.followOff));
        }
        SettingsStore.getInstance().setGpsFollow(false);
    }

    /**
     * Sends the visible area as degrees (west, north, east, south), the order in which the weather
     * screen and Downloader read it, and the map size as (height, width), under request code 8.
     */
    private void openMeteoTides() {
        int code = ActCodeStore.getInstance().getActCodeNumber(getPackageName(), DeviceId.getDeviceId2(this),
                getResources().getInteger(IntegerRes.productId));
        // Only the activation codes 69632, 102402, 69633 and 102403 open the weather screen.
        if (code == 69632 || code == 102402 || code == 69633 || code == 102403) {
            Intent intent = new Intent(this, MeteoTidesActivity.class);
            intent.putExtra("mapview_bbox", meteoArea(mapView.getBoundingBox()));
            intent.putExtra("mapview_h_w", new int[]{mapView.getHeight(), mapView.getWidth()});
            startActivityForResult(intent, 8);
        }
    }

    /** The area as degrees (west, north, east, south), as openMeteoTides sends it and Downloader reads it. */
    public static double[] meteoArea(BoundingBox boundingBox) {
        // E6 values are millionths of a degree, so a getLonWestE6() of 4500000 becomes 4.5.
        return new double[]{boundingBox.getLonWestE6() / 1E06, boundingBox.getLatNorthE6() / 1E06,
                boundingBox.getLonEastE6() / 1E06, boundingBox.getLatSouthE6() / 1E06};
    }

    /**
     * Only the four activation codes. It sends the active route id or null, the position format,
     * the distance units and whether a fix is known, under request code 10.
     */
    private void openRouteManager() {
        int code = ActCodeStore.getInstance().getActCodeNumber(getPackageName(), DeviceId.getDeviceId2(this),
                getResources().getInteger(IntegerRes.productId));
        if (code == 69632 || code == 102402 || code == 69633 || code == 102403) {
            Intent intent = new Intent(this, RteManagerActivity.class);
            Route route = waypointManager.findActiveRoute();
            intent.putExtra("RteGUID", route != null ? route.getId().toString() : null);
            intent.putExtra("PosFormat", formatType.getCode());
            intent.putExtra("UnitDistLarge", largeDistanceUnit.getCode());
            intent.putExtra("UnitDistSmall", smallDistanceUnit.getCode());
            intent.putExtra("PosValid", lastFix != null);
            startActivityForResult(intent, 10);
        }
    }

    private void hideGraphPanel() {
        findViewById(ViewIds.graphPanel).setVisibility(4);
    }

    /**
     * Passes the section and position from the message bundle, the section's angle at that
     * position from the waterway overlay, and unit codes, with depth always in metres. Needs the
     * waterway network loaded.
     */
    private void openSectionInfo(UUID sectionId, Bundle bundle) {
        double sectionPos = bundle.getDouble("SectionPos", 0.0);
        new StringBuilder().append(sectionId.toString()).append(" - ").append(sectionPos);
        Intent intent = new Intent(this, SectionInfoActivity.class);
        intent.putExtra("SectionInfoUUID", sectionId.toString());
        intent.putExtra("SectionInfoPos", sectionPos);
        Cursor2 holder = new Cursor2();
        WaterwayNetwork.getInstance().findPipe(sectionId, holder);
        Fairway fairway = WaterwayNetwork.getInstance().getPipe(holder.get());
        intent.putExtra("SectionInfoAngle", waterwayOverlay.getAngle(fairway, sectionPos));
        intent.putExtra("SectionInfoUnitDepth", UnitConverter.Unit.M.getCode());
        intent.putExtra("SectionInfoUnitDistanceSmall", smallDistanceUnit.getCode());
        intent.putExtra("SectionInfoUnitSpeed", speedUnit.getCode());
        startActivity(intent);
    }

    /**
     * Wraps the bind in pendingBindAction. serviceBound is set without waiting for
     * onServiceConnected, and flag 1 is BIND_AUTO_CREATE, so binding also creates the service when
     * needed.
     */
    private void bindStService() {
        Runnable runnable = pendingBindAction = new Runnable() {
            @Override
            public void run() {
                MainActivity.this.bindService(new Intent(MainActivity.this, StService.class),
                        MainActivity.this.serviceConnection, 1);
                MainActivity activity = MainActivity.this;
                activity.serviceBound = true;
                activity.pendingBindAction = null;
            }
        };
        // While the service is still being started, the bind runs once that is done.
        if (!serviceStarting) {
            runnable.run();
        }
    }

    private void openSettings() {
        startActivityForResult(new Intent(this, SettingsFragmentsAdaptiveActivity.class), 2);
    }

    /**
     * Unbinds only when bound, so repeated calls do nothing.
     */
    private void unbindStService() {
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }
    }

    private void openShowOnChart() {
        startActivity(new Intent(this, ShowOnChartDialog.class));
    }

    /**
     * With a service fix, it first zooms to the chart under the ship at screen scale. In course-up
     * mode it then stops any fling, clears rotation, sets the (0, 0.333) offset and turns the map
     * by minus the course: 0.5236 rad gives -30°. Next it centres smoothly on the fix, converted
     * from radians. Follow is turned on even without a fix.
     */
    private void centerOnPosition(View view) {
        StService service = stService;
        GpsFix fix;
        if (service != null) {
            fix = service.getNavData();
        } else {
            fix = null;
        }
        if (fix != null) {
            ChartNode chart = ChartManager.getInstance().findChartAt(fix.getLastPosition());
            if (chart != null) {
                zoomToChart(chart, mapView.getMapCenter(), false);
            }
            CompassOverlay overlay = locationOverlay;
            if (overlay != null && overlay.getOrientationMode() == CompassOverlay.OrientationMode.COURSE_UP) {
                mapView.getScroller().abortAnimation();
                mapView.setRotationAngle(0.0F, false);
                mapView.setCenterOffset(new Vec2(0.0, 0.333));
                float course = (float) Math.toDegrees(fix.getCourse());
                mapView.setMapOrientation(-course);
            }
            mapView.getController().smoothCenterOn(new GeoPoint(Math.toDegrees(fix.getLatitude()),
                    Math.toDegrees(fix.getLongitude())), mapView.getCenterOffset());
        }
        enableFollow(view);
    }

    private void openAdvertisements() {
        startActivityForResult(new Intent(this, SeltefenAdvertisements.class), 15);
    }

    private void openStructureInfo(UUID structureId) {
        Intent intent = new Intent(this, StructureInfoActivity.class);
        intent.putExtra("StructureUUID", structureId.toString());
        intent.putExtra("UnitDistSmall", smallDistanceUnit.getCode());
        intent.putExtra("UnitDepth", depthUnit.getCode());
        startActivity(intent);
    }

    private void showGraphPanel() {
        findViewById(ViewIds.graphPanel).setVisibility(0);
    }

    private void showGraph() {
        findViewById(ViewIds.timeDisplay).setVisibility(0);
        showGraphPanel();
    }

    /**
     * Marks every shown track and the recording in the static selectedFiles list that the track
     * manager reads, then opens it under request code 11. onActivityResult rebuilds the track
     * overlay from whatever the list holds afterwards.
     */
    private void openTrackManager() {
        TrackOverlay overlay = trackOverlay;
        if (overlay != null) {
            for (TrackFile track : overlay.getTracks()) {
                if (!TrackManagerActivity.selectedFiles.contains(track.getFileName())) {
                    TrackManagerActivity.selectedFiles.add(track.getFileName());
                }
            }
        }
        if (currentTrack != null) {
            TrackManagerActivity.selectedFiles.add(currentTrack.getFileName());
        }
        Intent intent = new Intent(this, TrackManagerActivity.class);
        intent.putExtra("PosFormat", formatType.getCode());
        intent.putExtra("UnitDistLarge", largeDistanceUnit.getCode());
        intent.putExtra("UnitDistSmall", smallDistanceUnit.getCode());
        intent.putExtra("UnitSpeed", speedUnit.getCode());
        startActivityForResult(intent, 11);
    }

    /**
     * The setting stores the id of the chosen radio button, defaulting to the "none" button. The
     * course and heading buttons map to COURSE_UP and COMPASS_MODE, and anything else maps to
     * CHART_UP.
     */
    private CompassOverlay.OrientationMode getOrientationSetting() {
        int setting = SettingsStore.getInstance().getFollowMode(ViewIds.followModeNoneRadio);
        return setting == ViewIds.followModeCourseRadio ? CompassOverlay.OrientationMode.COURSE_UP
                : setting == ViewIds.followModeHeadingRadio ? CompassOverlay.OrientationMode.COMPASS_MODE
                : CompassOverlay.OrientationMode.CHART_UP;
    }

    private void openShop() {
        startActivityForResult(new Intent(this, IabActivity.class), 14);
    }

    /**
     * Works out what a long press hit and opens the menu under request code 12. For the four
     * activation codes, unless a route point is being dragged, it tries a route point, then a
     * route segment, then a nearby point. Without a route hit it tries a waypoint, unless one is
     * being dragged. pressType ends as 0 for nothing, 1 for a route and 2 for a waypoint;
     * pointIndex is set only for a direct point hit. A fairway section hit is added separately,
     * and the press position is sent in radians.
     */
    private void onMapLongPress(MotionEvent event) {
        PointF hitOffset = new PointF(0.0F, 0.0F);
        float x = event.getX();
        float y = event.getY();
        GeoPoint pressPoint = (GeoPoint) mapView.getProjection().fromPixels(x, y);
        RouteEditOverlay routes = routeOverlay;
        String sectionGuid = null;
        int pointIndex = -1;
        RoutePoint routePoint;
        String itemGuid;
        int pressType;
        String activeGuid;
        // The labelled block lets the route branch skip the null defaults at its end.
        findRoutePoint: {
            if (routes != null) {
                int code = productCode;
                if (code == 69632 || code == 102402 || code == 69633 || code == 102403) {
                    // A press during a drag belongs to the drag, so no menu opens.
                    if (routes.isDragging()) {
                        return;
                    }
                    routePoint = routeOverlay.findPointAt(mapView, x, y, false, hitOffset);
                    if (routePoint == null) {
                        routePoint = routeOverlay.findHitSegment(mapView, x, y, false);
                        if (routePoint == null) {
                            routePoint = routeOverlay.findPointNear(mapView, x, y);
                        }
                        if (routePoint == null) {
                            itemGuid = null;
                            pressType = 0;
                        } else {
                            itemGuid = routePoint.getRoute().getId().toString();
                            pressType = 1;
                        }
                    } else {
                        pointIndex = routePoint.getIndex();
                        itemGuid = routePoint.getRoute().getId().toString();
                        pressType = 1;
                    }
                    // The id of the navigated route goes along as ActiveGUID.
                    if (waypointManager.getNavigator() != null) {
                        activeGuid = waypointManager.getNavigator().getRoute().getId().toString();
                        break findRoutePoint;
                    }
                    activeGuid = null;
                    break findRoutePoint;
                }
            }
            routePoint = null;
            itemGuid = null;
            activeGuid = null;
            pressType = 0;
        }
        if (routePoint == null) {
            WaypointOverlay waypoints = waypointOverlay;
            if (waypoints != null) {
                if (waypoints.isDragging()) {
                    return;
                }
                OverlayItem waypoint = waypointOverlay.findWaypointAt(mapView, event.getX(), event.getY(), hitOffset);
                if (waypoint != null) {
                    itemGuid = waypoint.getUuid().toString();
                    pressType = 2;
                }
            }
        }
        double sectionPos;
        if (WaterwayNetwork.getInstance() != null) {
            WaterwayOverlay waterways = waterwayOverlay;
            if (waterways != null) {
                WaterwayOverlay.SectionHit hit = waterways.createHit();
                if (waterwayOverlay.hitTest(x, y, hit)) {
                    sectionGuid = hit.section.getUuid().toString();
                    sectionPos = hit.position;
                } else {
                    sectionPos = 0.0;
                }
            } else {
                sectionPos = 0.0;
            }
        } else {
            sectionPos = 0.0;
        }
        Intent intent = new Intent(this, MapViewLongPressMenu.class);
        intent.putExtra("LongpressType", pressType);
        intent.putExtra("ItemGUID", itemGuid);
        intent.putExtra("RPIndex", pointIndex);
        // Degrees divided by 57.2958 (180/π) give radians, so 52.0° becomes about 0.9076.
        intent.putExtra("PosLat", pressPoint.getLatitude() / 57.29577951308232);
        intent.putExtra("PosLon", pressPoint.getLongitude() / 57.29577951308232);
        intent.putExtra("PosValid", lastFix != null);
        if (sectionGuid != null) {
            intent.putExtra("SectionGUID", sectionGuid);
            intent.putExtra("SectionPos", sectionPos);
        }
        if (activeGuid != null) {
            intent.putExtra("ActiveGUID", activeGuid);
        }
        SharedPreferences sharedPreferences = getSharedPreferences("Seltefen.Navigation.MeteoTides", 0);
        // MeteoAvailable is true when any forecast source enabled in the weather preferences has a
        // stored box (west, north, east, south) containing the press point; a missing edge reads
        // as NaN. The loop stops at the first match.
        int[] regionIds = ForecastSources.labelIds;
        int length = regionIds.length;
        int index = 0;
        boolean meteoAvailable;
        while (true) {
            if (index >= length) {
                meteoAvailable = false;
                break;
            }
            int regionId = regionIds[index];
            if (sharedPreferences.getBoolean(String.valueOf(regionId), false)) {
                ForecastSources.Source region = ForecastSources.getSourceById(regionId);
                if (GeoUtils.isInside(pressPoint, sharedPreferences.getFloat("west_" + region.name(), Float.NaN),
                        sharedPreferences.getFloat("north_" + region.name(), Float.NaN),
                        sharedPreferences.getFloat("east_" + region.name(), Float.NaN),
                        sharedPreferences.getFloat("south_" + region.name(), Float.NaN))) {
                    meteoAvailable = true;
                    break;
                }
            }
            index++;
        }
        intent.putExtra("MeteoAvailable", meteoAvailable);
        startActivityForResult(intent, 12);
    }

    /**
     * Opens the waypoint screen in info mode for one waypoint under request code 3, adding the
     * current location when known; needs the location overlay.
     */
    private void openWaypointInfo(UUID waypointId) {
        GpsFix fix = locationOverlay.getLocation();
        Intent intent = new Intent(this, WptManagerActivity.class);
        intent.putExtra("PosFormat", formatType.getCode());
        intent.putExtra("ShowInfo", true);
        intent.putExtra("UnitDistLarge", largeDistanceUnit.getCode());
        intent.putExtra("UnitDistSmall", smallDistanceUnit.getCode());
        intent.putExtra("WptGUID", waypointId.toString());
        if (fix != null) {
            intent.putExtra("LocLat", fix.getLatitude());
            intent.putExtra("LocLon", fix.getLongitude());
        }
        startActivityForResult(intent, 3);
    }

    /**
     * Leaves live mode, advances the graph's scroll mode by one and centres on the graph's current
     * time; resetGraphStep sets the mode back to 0.
     */
    protected void stepGraph() {
        if (isGraphLive()) {
            stopGraphLive();
        }
        GraphView2 graph = this.graphView;
        graph.scrollMode++;
        graph.centerOnTime(graph.getCurrentTimeMillis(), false);
    }

    public void resetGraphStep() {
        graphView.scrollMode = 0;
    }

    /**
     * Must run on the UI thread, as in messages 4 and 5; failures are printed and ignored.
     */
    public void showToast(String text, boolean longDuration) {
        int duration = longDuration ? 1 : 0;
        try {
            Toast.makeText(this, text, duration).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setGraphTime(long time) {
        GraphView2 graph = this.graphView;
        if (graph != null) {
            graph.centerOnTime(time, true);
        }
    }

    /**
     * Shows the time and the date on two lines and passes the time to the weather overlay when it
     * exists.
     */
    public void updateTimeDisplay(long time, boolean userSelected) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        Date date = calendar.getTime();
        timeDisplay.setText(new SimpleDateFormat("HH:mm:ss").format(date) + System.getProperty("line.separator")
                + new SimpleDateFormat("d MMM yyyy").format(date));
        timeDisplay.invalidate();
        MeteoOverlay meteo = meteoOverlay;
        if (meteo != null) {
            meteo.setTime(time, userSelected);
        }
    }

    /**
     * Live mode is a stored setting shared with the date picker dialog, so both see the same
     * state.
     */
    public boolean isGraphLive() {
        return SettingsStore.getInstance().isRealtimeMode();
    }

    /**
     * Reapplies the display settings to the map, overlays and HUD. It runs on every resume and on
     * message 90. It also performs a pending chart zoom, restores route editing for an active
     * route, and on the first resume may open the news. Needs the overlays created in onCreate.
     */
    public void applySettings() {
        if (firstResume) {
            SettingsStore.getInstance().setShowOnChartDimscreen(false);
        }
        mapView.smoothScrolling = SettingsStore.getInstance().isSmoothScrolling();
        mapView.showOverzoom = SettingsStore.getInstance().isOverzoomShown();
        ChartNode chart = this.pendingChart;
        if (chart != null) {
            GeoPoint center = this.pendingCenter;
            if (center != null) {
                // The pending zoom is used only when both chart and centre are set, and is cleared
                // so it runs once.
                zoomToChart(chart, center, pendingChartFit);
                this.pendingChart = null;
                this.pendingCenter = null;
            }
        }
        CompassOverlay overlay = locationOverlay;
        if (overlay != null) {
            overlay.setShowTrack(SettingsStore.getInstance().isShowTrack());
            locationOverlay.setShowRings(SettingsStore.getInstance().isShowDistCircles());
            locationOverlay.setRingSpacing(SettingsStore.getInstance().getCircleDistance());
            locationOverlay.setHighlightLength(SettingsStore.getInstance().getNumberOfCircles());
            TrackPainter settings = this.aisSettings;
            if (settings != null) {
                locationOverlay.setRangeRing(settings);
            }
        }
        RouteEditOverlay routes = routeOverlay;
        if (routes != null) {
            // Reopens editing for the active route; while one exists, waypoints stay
            // non-interactive.
            routes.beginEditing(waypointManager.findActiveRoute(), null);
            if (waypointManager.findActiveRoute() != null) {
                waypointOverlay.setInteractive(false);
                showEditButton(true);
            }
        }
        waypointManager.setScale(SettingsStore.getInstance().getSpeedConversionFactor(), false);
        if (SettingsStore.getInstance().isDisplaySog()) {
            speedText.setVisibility(0);
        } else {
            speedText.setVisibility(8);
        }
        if (SettingsStore.getInstance().isDisplayCog()) {
            courseText.setVisibility(0);
        } else {
            courseText.setVisibility(8);
        }
        if (SettingsStore.getInstance().isDisplayPos()) {
            coordinateDivider.setVisibility(0);
            coordinateText.setVisibility(0);
        } else {
            coordinateDivider.setVisibility(8);
            coordinateText.setVisibility(8);
        }
        if (SettingsStore.getInstance().isDisplayCogSog()) {
            instrumentsButton.setVisibility(0);
        } else {
            instrumentsButton.setVisibility(8);
        }
        scaleBar.setVisibility(SettingsStore.getInstance().isShowScaleBar() ? 0 : 4);
        if (SettingsStore.getInstance().isUnitsNautical()) {
            scaleBar.setNautical();
        } else {
            scaleBar.setMetric();
        }
        showingWptCoords = false;
        MeshOverlay charts = chartOverlay;
        if (charts != null) {
            charts.resetCalibration();
        }
        if (SettingsStore.getInstance().isShowMeteoTides()) {
            MeteoOverlay meteo = meteoOverlay;
            // meteoOverlay is created in onCreate, so it exists here.
            meteo.enabled = true;
            meteo.loadRegions(getSharedPreferences("Seltefen.Navigation.MeteoTides", 0));
        } else {
            meteoOverlay.enabled = false;
        }
        if (graphView != null) {
            if (SettingsStore.getInstance().isShowTimebar()) {
                showGraph();
            } else {
                hideGraph();
                // With the time bar hidden, the graph is put into live mode.
                if (!isGraphLive()) {
                    startGraphLive();
                }
            }
        }
        BaseOverlay routeLayer = routeOverlay;
        if (routeLayer != null) {
            routeLayer.setEnabled(SettingsStore.getInstance().isShowRoute());
            routeOverlay.setLabelVisibility(SettingsStore.getInstance().isRouteShowNameLabel(),
                    SettingsStore.getInstance().isRouteShowDistances(), SettingsStore.getInstance().isRouteShowTimings());
        }
        mapView.getOverlayManager().getLabelManager().setLabelsEnabled(SettingsStore.getInstance().isShowSmartLabels());
        LabelPlacer.getInstance().clear();
        LabelPlacer.getInstance().setCollisionEnabled(SettingsStore.getInstance().isShowWWStructureLabels());
        waypointOverlay.setEnabled(SettingsStore.getInstance().isShowWaypoints());
        waypointOverlay.setShowNames(SettingsStore.getInstance().isShowWptNames());
        waypointOverlay.setShowDescriptions(SettingsStore.getInstance().isShowWptSubNames());
        waypointOverlay.setShowLabels(SettingsStore.getInstance().isShowUserWptNames());
        waypointOverlay.reload(this);
        if (SettingsStore.getInstance().isShowTrack()) {
            showTracks();
        } else {
            TrackOverlay tracks = trackOverlay;
            if (tracks != null) {
                tracks.visible = false;
            }
        }
        TrackOverlay tracks = trackOverlay;
        if (tracks != null) {
            tracks.setShowArrows(SettingsStore.getInstance().isShowTrackNames());
        }
        if (SettingsStore.getInstance().isShowAisTargets()) {
            int code = productCode;
            // The target overlay is created here only for the four codes, and only if it is
            // missing. For other codes, or when the overlay already exists, an existing overlay is
            // just enabled.
            if (code != 69632 && code != 102402 && code != 69633 && code != 102403 || targetOverlay != null) {
                BaseOverlay targets = targetOverlay;
                if (targets != null) {
                    targets.setEnabled(true);
                }
            } else {
                createTargetOverlay();
            }
        } else {
            BaseOverlay targets = targetOverlay;
            if (targets != null) {
                targets.setEnabled(false);
            }
        }
        WaterwayOverlay waterways = waterwayOverlay;
        if (waterways != null) {
            waterways.setShowLabels(SettingsStore.getInstance().isShowWWSectionKms());
            waterwayOverlay.setShowStructures(SettingsStore.getInstance().isShowWWStructures(),
                    SettingsStore.getInstance().isShowWWStructures());
            waterwayOverlay.setShowDepth(SettingsStore.getInstance().isShowDepthLabel());
            LabelPlacer.getInstance().setSecondaryVisible(SettingsStore.getInstance().isShowWWStructureNameLabels());
            waterwayOverlay.refresh();
        }
        if (SettingsStore.getInstance().isShowCenterButton()) {
            if (!followButton.isShown()) {
                followButton.setVisibility(0);
                followButton.invalidate();
            }
        } else {
            followButton.setVisibility(4);
            followButton.invalidate();
        }
        // graphView exists after createLayout, so the stored time bar value is what normally gets
        // applied.
        if (graphView != null) {
            setGraphTime(SettingsStore.getInstance().getTimebarValue());
        } else {
            setGraphTime(Calendar.getInstance().getTimeInMillis());
        }
        chartOverlay.setDebugLines(SettingsStore.getInstance().isShowChartBorders());
        if (SettingsStore.getInstance().isShowCompass()) {
            findViewById(ViewIds.compassContainer).setVisibility(0);
        } else {
            findViewById(ViewIds.compassContainer).setVisibility(8);
        }
        updateMessageList();
        RelativeLayout container = (RelativeLayout) findViewById(ViewIds.overlayContainer);
        waypointOverlay.setAnchorView(container);
        WaterwayOverlay waterwayLayer = waterwayOverlay;
        if (waterwayLayer != null) {
            waterwayLayer.setAnchorView(container);
        }
        RouteEditOverlay routeInfoLayer = routeOverlay;
        if (routeInfoLayer != null) {
            routeInfoLayer.setAnchorView(container);
        }
        // Stores the setting and applies it in one step.
        setHudAutoHide(hudAutoHide = SettingsStore.getInstance().isShowOnChartHideUi());
        // Setting orientationMode first means updateOrientationMode sees no change here, so it
        // does not re-centre; it still applies the mode and the course-up offset.
        orientationMode = getOrientationSetting();
        updateOrientationMode();
        updateRegionMask(false);
        mapView.invalidate();
        if (firstResume && SettingsStore.getInstance().isShowNewsAtStart()) {
            openNewsCenter(false, false, 1);
        }
    }

    /**
     * Centres on a fix given in radians at zoom level 22 with the current centre offset. The E6
     * coordinates are set explicitly from the degree values, so 52.5° becomes 52500000.
     */
    public void centerOnFix(GpsFix fix) {
        double latitude = fix.getLatitude() * 57.29577951308232;
        double longitude = fix.getLongitude() * 57.29577951308232;
        GeoPoint center = new GeoPoint(latitude, longitude);
        center.setCoordsE6((int) (latitude * 1E06), (int) (1E06 * longitude));
        Point pixel = new Point();
        TileMath.toPixelXY(latitude, longitude, 22, pixel);
        int offset = -(TileMath.mapSize(22) / 2);
        pixel.offset(offset, offset);
        mapView.getController().centerOn(center, mapView.getCenterOffset());
        mapView.setZoomLevel(22);
    }

    /**
     * Replaces aisSettings with a new painter on every call and applies the AIS settings to it.
     * The overlay is built only on the first call and keeps the painter it received then.
     */
    public void createTargetOverlay() {
        aisSettings = new TrackPainter();
        applyAisSettings();
        if (targetOverlay == null) {
            targetOverlay = new TargetOverlay(mapView, viewContext, uiHandler, speedUnit, aisSettings);
            applyTargetSettings();
        }
    }

    /**
     * Only the four activation codes open the target list.
     */
    protected void openTargetList() {
        int code = ActCodeStore.getInstance().getActCodeNumber(getPackageName(), DeviceId.getDeviceId2(this),
                getResources().getInteger(IntegerRes.productId));
        if (code == 69632 || code == 102402 || code == 69633 || code == 102403) {
            startActivity(new Intent(this, TargetListActivity.class));
        }
    }

    /**
     * Opens the full AIS details for the target's MMSI; only the four activation codes do so.
     */
    public void openAisTargetInfo(VesselTarget target) {
        int code = ActCodeStore.getInstance().getActCodeNumber(getPackageName(), DeviceId.getDeviceId2(this),
                getResources().getInteger(IntegerRes.productId));
        if (code == 69632 || code == 102402 || code == 69633 || code == 102403) {
            Intent intent = new Intent(this, AisFullInfoActivity.class);
            intent.putExtra("AisFullInfoExtra", target.getMmsi());
            startActivity(intent);
        }
    }

    /**
     * Dispatches on the request code: 1 chart manager, 12 long-press menu, 2 settings, 10 route
     * manager, 3 and 4 waypoint manager, 8 weather, 14 shop, 11 track manager; other codes such as
     * 13 and 15 do nothing. resultCode -1 is RESULT_OK. A chart zoom is left in pendingChart for
     * applySettings in the onResume that follows.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        UUID uuid = null;
        // Becomes 0 when the chart manager asked for a product reload. That skips resuming the
        // chart manager and saving the charts below, because ChartManager.load has just run.
        int reload = 1;
        if (requestCode == 1) {
            chartGuid = null;
            if (resultCode == -1) {
                int result = intent.getIntExtra("chartManagerResult", 0);
                if (result == 1) {
                    disableFollow(followButton);
                    UUID chartId = UUID.fromString(intent.getStringExtra("chartManagerChart"));
                    ChartNode chart = ChartManager.getInstance().findChart(chartId);
                    if (chart != null) {
                        chartGuid = chartId;
                        LatLng center = chart.getOwner().getCenter();
                        pendingChart = chart;
                        pendingCenter = new GeoPoint(Math.toDegrees(center.lat), Math.toDegrees(center.lng));
                        // Collapsed charts are fitted whole.
                        pendingChartFit = chart.isCollapsed();
                    }
                } else if (result == 2) {
                    int chartProductId = getResources().getInteger(IntegerRes.chartProductId);
                    int chartModuleId = getResources().getInteger(IntegerRes.chartModuleId);
                    String data = intent.getStringExtra("chartManagerData");
                    int moduleToShow;
                    int productToShow;
                    if (data != null) {
                        // chartManagerData reads "product_module;…", so "1234_5;x" gives product
                        // 1234 and module 5; only the first entry is used.
                        String[] parts = data.split(";")[0].split("_");
                        productToShow = Integer.valueOf(parts[0]);
                        moduleToShow = Integer.valueOf(parts[1]);
                    } else {
                        productToShow = 0;
                        moduleToShow = 0;
                    }
                    ChartManager.load(chartDbHelper, uiHandler, chartProductId, chartModuleId, productToShow,
                            moduleToShow, true);
                    reload = 0;
                }
            }
            if (chartOverlay != null) {
                // A paused chart manager is resumed here, after its region is updated and an
                // asynchronous refresh is started.
                if (reload != 0 && ChartManager.getInstance().isPaused()) {
                    ChartManager.getInstance().updateRegion();
                    ChartManager.getInstance().refreshAsync(uiHandler);
                    ChartManager.getInstance().setPaused(false);
                }
                chartOverlay.setOpacity(Math.round(SettingsStore.getInstance().getLightenFactor() * 100));
                chartOverlay.resetCalibration();
            }
            if (reload != 0) {
                WaypointManager.getInstance().updateDatabaseNames();
                ChartManager.getInstance().saveCharts(chartDbHelper);
            }
            mapView.invalidate();
        } else if (requestCode == 12) {
            if (resultCode == -1) {
                int action = intent.getIntExtra("ItemClickedId", -1);
                String itemGuid = intent.getStringExtra("ItemGUID");
                // An empty id string counts as no item.
                UUID itemId = itemGuid != null && itemGuid.length() > 0 ? UUID.fromString(itemGuid) : null;
                double lat = intent.getDoubleExtra("PosLat", 0.0);
                double lon = intent.getDoubleExtra("PosLon", 0.0);
                int pointIndex = intent.getIntExtra("RPIndex", -1);
                String sectionGuid = intent.getStringExtra("SectionGUID");
                // uuid is still null at this point, so a missing or empty section id becomes null.
                handleLongPressAction(action, itemId, pointIndex, lat, lon,
                        sectionGuid != null && sectionGuid.length() > 0 ? UUID.fromString(sectionGuid) : uuid,
                        intent.getDoubleExtra("SectionPos", 0.0));
            }
        } else if (requestCode == 2) {
            WaterwayNetwork network = WaterwayNetwork.getInstance();
            boolean waterwayEnabled = SettingsStore.getInstance().isLoadWWNetwork();
            // With no network yet and at least one chart region flag, the network is created if
            // the setting allows it and the overlay is enabled.
            if (network == null && ChartManager.getInstance().getFlags() > 0) {
                if (waterwayEnabled) {
                    WaterwayNetwork.createIfAbsent(ActCodeStore.getInstance().getStoragePath(this, true), uiHandler);
                    waterwayOverlay.setEnabled(true);
                }
            } else if (network != null) {
                // Disabling waterways cancels a load that is under way but keeps the instance.
                if (!waterwayEnabled && network.isLoading()) {
                    network.cancelLoading();
                }
                waterwayOverlay.setEnabled(waterwayEnabled);
            }
            if (aisSettings != null) {
                applyAisSettings();
            }
            if (chartOverlay != null) {
                // Recomputed the same way as in createMapView, with the possibly changed cache
                // percentage.
                int cacheSize = (int) (memoryLimit * ChartSettings.getInstance().getTileCachePercent() / 262144.0F);
                tileProvider.resizeCache(cacheSize);
                chartOverlay.setDebugLines(SettingsStore.getInstance().isShowChartBorders());
            }
            formatType = SettingsStore.getInstance().getPositionFormat();
            if (targetOverlay != null) {
                applyTargetSettings();
            }
            boolean headingMagnetic = SettingsStore.getInstance().isCompassApplyDeclination();
            StService service = stService;
            if (service != null) {
                service.setGpsFilterEnabled(SettingsStore.getInstance().isGpsFilter());
                stService.setTrackIntervalMs(SettingsStore.getInstance().getTrackInterval());
                stService.setSounderOffsets(SettingsStore.getInstance().getSounderOffsetSurface(),
                        SettingsStore.getInstance().getSounderOffsetKeel());
                stService.reconnectConnections();
                stService.setApplyDeclination(headingMagnetic);
            }
            RouteEditOverlay routes = routeOverlay;
            if (routes != null) {
                routes.setLabelVisibility(SettingsStore.getInstance().isRouteShowNameLabel(),
                        SettingsStore.getInstance().isRouteShowDistances(), SettingsStore.getInstance().isRouteShowTimings());
                WaypointManager.getInstance().setScale(SettingsStore.getInstance().getSpeedConversionFactor(), true);
            }
            Device aisDevice = InstrumentStore.create(this).findByName("AIS");
            if (aisDevice != null && !aisDevice.isEnabled()) {
                aisSettings.setVisible(false);
            }
            waypointManager.setTrackingEnabled(SettingsStore.getInstance().isRouteAutoSwitchPoints());
            if (locationOverlay != null || routeOverlay != null) {
                updateShipSettings();
                CompassOverlay overlay = locationOverlay;
                if (overlay != null) {
                    overlay.setShowVariation(headingMagnetic);
                }
            }
            updateUnits();
            // A fullscreen change needs a different theme, which is set only in onCreate, so the
            // activity relaunches itself with its original intent.
            if (SettingsStore.getInstance().isFullscreenChanged()) {
                SettingsStore.getInstance().setFullscreenChanged(false);
                startActivity(launchIntent);
                finish();
            }
            if (intent != null && intent.getBooleanExtra("SettingsResultNewscenter", false)) {
                openNewsCenter(true, true, 0);
            }
            if (SettingsStore.getInstance().isSoundAlarm()) {
                sendBroadcast(new Intent().setAction("actionGpsAlarm").putExtra("actionGpsAlarmExtra", true));
            }
            int interval = SettingsStore.getInstance().getScreenUpdateInterval();
            // refreshInterval holds the clamped value, so a setting under 1000 always differs from
            // it and the timer is recreated on each return from settings.
            if (interval != refreshInterval) {
                startRefreshTimer(interval < 1000 ? 1000 : interval);
            }
            updateOrientationMode();
            if (intent != null && intent.getIntExtra("chartManagerResult", 0) == 2) {
                int chartProductId = getResources().getInteger(IntegerRes.chartProductId);
                int chartModuleId = getResources().getInteger(IntegerRes.chartModuleId);
                String data = intent.getStringExtra("chartManagerData");
                int moduleToShow;
                int productToShow;
                if (data != null) {
                    String[] parts = data.split(";")[0].split("_");
                    productToShow = Integer.valueOf(parts[0]);
                    moduleToShow = Integer.valueOf(parts[1]);
                } else {
                    productToShow = 0;
                    moduleToShow = 0;
                }
                ChartManager.load(chartDbHelper, uiHandler, chartProductId, chartModuleId, productToShow,
                        moduleToShow, true);
            }
            if (SettingsStore.getInstance().isPreventSleep()) {
                // 128 is WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON.
                getWindow().addFlags(128);
            } else {
                getWindow().clearFlags(128);
            }
        } else if (requestCode == 10) {
            // The route panel is refreshed first, whatever the result.
            if (stService != null) {
                updateRouteInfo(routeOverlay.getActiveRoute());
            }
            if (resultCode == -1) {
                int result = intent.getIntExtra("RteManagerResult", 0);
                // Result 1 opens the route for editing and returns early, skipping the shared tail
                // below.
                if (result == 1) {
                    UUID routeId = UUID.fromString(intent.getStringExtra("RteManagerRoute"));
                    Route route = waypointManager.findRoute(routeId);
                    waypointOverlay.setInteractive(false);
                    waypointOverlay.setRouteActive(false, null);
                    routeOverlay.beginEditing(route, null);
                    disableFollow(followButton);
                    showEditButton(true);
                    return;
                }
                if (result == 2 || result == 3) {
                    UUID routeId = UUID.fromString(intent.getStringExtra("RteManagerRoute"));
                    int pointIndex = intent.getIntExtra("RteManagerRoutePoint", 0);
                    Route route = waypointManager.findRoute(routeId);
                    if (!routeOverlay.isEnabled()) {
                        SettingsStore.getInstance().setShowRoute(true);
                    }
                    // Results 2 and 3 show the route: the chart is looked up at the given point,
                    // but the map centres on the last point. When a chart covers it, the zoom
                    // waits for applySettings. The route id must resolve to a route.
                    ChartNode chart = ChartManager.getInstance().findChartAt(route.getPoint(pointIndex).getLatLng());
                    GeoPoint center = new GeoPoint(0, 0);
                    GeoUtils.toGeoPoint(route.getPoint(route.getPointCount() - 1).getLatLng(), center);
                    if (chart != null) {
                        pendingChart = chart;
                        pendingCenter = center;
                        pendingChartFit = false;
                    } else {
                        mapView.getController().centerOn(center);
                        updateOrientationMode();
                    }
                    MeshOverlay charts = chartOverlay;
                    if (charts != null) {
                        charts.resetCalibration();
                    }
                    mapView.invalidate();
                }
            }
            // Shared tail: clears the modified flag and aligns edit state with whether a route is
            // still active.
            waypointManager.setModified(false);
            if (waypointManager.findActiveRoute() == null) {
                editDoneButton.setVisibility(8);
                waypointOverlay.setInteractive(true);
                routeOverlay.beginEditing(null, null);
            } else {
                waypointOverlay.setInteractive(false);
            }
            mapView.invalidate();
        } else if (requestCode != 3 && requestCode != 4) {
            if (requestCode == 8) {
                // The weather layer setting is turned off once no forecast source is left enabled.
                if (MeteoTidesActivity.noSourcesEnabled(getSharedPreferences("Seltefen.Navigation.MeteoTides", 0))
                        && SettingsStore.getInstance().isShowMeteoTides()) {
                    SettingsStore.getInstance().setShowMeteoTides(false);
                }
            } else if (requestCode == 14) {
                finishActivity(14);
                if (resultCode == -1) {
                    int result = intent.getIntExtra("IABResult", 0);
                    // Result 1 restarts the app from its launch intent; result 2 reloads the
                    // charts as the chart manager branch does.
                    if (result == 1) {
                        startActivity(getBaseContext().getPackageManager()
                                .getLaunchIntentForPackage(getBaseContext().getPackageName()));
                        finish();
                    } else if (result == 2) {
                        int chartProductId = getResources().getInteger(IntegerRes.chartProductId);
                        int chartModuleId = getResources().getInteger(IntegerRes.chartModuleId);
                        String data = intent.getStringExtra("chartManagerData");
                        int moduleToShow;
                        int productToShow;
                        if (data != null) {
                            String[] parts = data.split(";")[0].split("_");
                            productToShow = Integer.valueOf(parts[0]);
                            moduleToShow = Integer.valueOf(parts[1]);
                        } else {
                            productToShow = 0;
                            moduleToShow = 0;
                        }
                        ChartManager.load(chartDbHelper, uiHandler, chartProductId, chartModuleId, productToShow,
                                moduleToShow, true);
                    }
                }
            } else if (requestCode == 11) {
                // Rebuilds the track overlay from selectedFiles. Shown tracks that are still
                // selected are kept as loaded objects and their paths are crossed off. The
                // remaining paths are loaded from file, except the path of the track being
                // recorded. Shown {a, b} and selected {b, c} keep b and load c.
                if (TrackManagerActivity.selectedFiles.size() > 0) {
                    showTracks();
                }
                if (trackOverlay != null) {
                    ArrayList shownTracks = new ArrayList<>(trackOverlay.getTracks());
                    ArrayList selectedPaths = new ArrayList<>(TrackManagerActivity.selectedFiles);
                    ArrayList<TrackFile> newTracks = new ArrayList<>();
                    for (TrackFile track : (ArrayList<TrackFile>) shownTracks) {
                        if (selectedPaths.contains(track.getFileName())) {
                            newTracks.add(track);
                            selectedPaths.remove(track.getFileName());
                        }
                    }
                    for (String path : (ArrayList<String>) selectedPaths) {
                        TrackFile recording = currentTrack;
                        if (recording != null && (recording == null || recording.getFileName().equals(path))) {
                            continue;
                        }
                        TrackFile loaded = TrackFile.load(path);
                        if (loaded != null) {
                            newTracks.add(loaded);
                        }
                    }
                    trackOverlay.setTracks(newTracks);
                    trackOverlay.refresh();
                    // Centres on the first point of the track last opened in the manager: the
                    // running recording if it has points, otherwise the matching shown track.
                    // Nothing happens when none matches, and the name is cleared afterwards.
                    if (TrackManagerActivity.lastOpenedFile != null) {
                        TrackFile recording = currentTrack;
                        showTrack: {
                            if (recording == null || !recording.getFileName().equals(TrackManagerActivity.lastOpenedFile)
                                    || currentTrack.size() <= 0) {
                                Iterator<TrackFile> iterator = trackOverlay.getTracks().iterator();
                                TrackFile track;
                                do {
                                    if (!iterator.hasNext()) {
                                        break showTrack;
                                    }
                                    track = iterator.next();
                                } while (!track.getFileName().equals(TrackManagerActivity.lastOpenedFile));
                                centerOnFix(track.get(0));
                            } else {
                                centerOnFix(currentTrack.get(0));
                            }
                        }
                        TrackManagerActivity.lastOpenedFile = null;
                    }
                }
            }
        } else {
            // Edit state from the waypoint manager is restored whatever the result.
            if (waypointManager.isFollowing()) {
                showEditButton(false);
                waypointOverlay.setInteractive(true);
                waypointOverlay.setRouteActive(true, null);
            } else {
                editDoneButton.setVisibility(8);
                waypointOverlay.setRouteActive(false, null);
            }
            if (resultCode == -1) {
                int result = intent.getIntExtra("WptManagerResult", 0);
                // Result 1 shows the waypoint, zooming through the pending chart when a chart
                // covers it; result 2 starts navigation to it.
                if (result == 1) {
                    disableFollow(followButton);
                    UUID waypointId = UUID.fromString(intent.getStringExtra("WptManagerWpt"));
                    OverlayItem waypoint = waypointManager.findWaypoint(waypointId);
                    if (waypoint != null) {
                        if (!waypointOverlay.isEnabled()) {
                            SettingsStore.getInstance().setShowWaypoints(true);
                        }
                        ChartNode chart = ChartManager.getInstance()
                                .findChartAt(new LatLng(waypoint.getLatitude(), waypoint.getLongitude()));
                        if (chart != null) {
                            pendingChart = chart;
                            pendingCenter = new GeoPoint(Math.toDegrees(waypoint.getLatitude()),
                                    Math.toDegrees(waypoint.getLongitude()));
                            pendingChartFit = false;
                        } else {
                            mapView.getController().centerOn(new GeoPoint(Math.toDegrees(waypoint.getLatitude()),
                                    Math.toDegrees(waypoint.getLongitude())));
                            updateOrientationMode();
                        }
                        MeshOverlay charts = chartOverlay;
                        if (charts != null) {
                            charts.resetCalibration();
                        }
                        mapView.invalidate();
                    }
                } else if (result == 2) {
                    OverlayItem waypoint = waypointManager.findWaypoint(
                            UUID.fromString(intent.getStringExtra("WptManagerWpt")));
                    if (waypoint != null) {
                        navigateToWaypoint(waypoint);
                    }
                }
                waypointOverlay.reload(this);
            }
        }
    }

    /**
     * Asks before exiting; exitApp runs only when Yes is chosen.
     */
    @Override
    public void onBackPressed() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(StringRes.exitTitle));
        builder.setMessage(getResources().getString(StringRes.exitMessage));
        builder.setPositiveButton(getResources().getString(StringRes.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                MainActivity.this.exitApp();
            }
        });
        builder.setNegativeButton(getResources().getString(StringRes.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {}
        });
        if (!isFinishing()) {
            builder.show();
        }
    }

    /**
     * Order matters. Settings load before the theme is chosen, and setTheme precedes
     * super.onCreate. uiHandler exists before anything posts to it, units precede overlays, and
     * the map view precedes the layout that adds it. The layout comes before the overlays, and the
     * service starts after them. Recording state and the map's centre offset are then restored,
     * the import component is toggled on the first creation, and the weather overlay is added
     * last.
     */
    @Override
    protected void onCreate(Bundle bundle) {
        instance = this;
        launchIntent = getIntent();
        if (!SettingsStore.getInstance().isInitialized()) {
            SettingsStore.getInstance().init(getApplicationContext());
        }
        if (SettingsStore.getInstance().isFullscreen()) {
            setTheme(ThemeResourceIds.darkTheme);
        }
        super.onCreate(bundle);
        viewContext = new ViewContext(getApplicationContext());
        uiHandler = new Handler(new MessageCallback());
        formatType = SettingsStore.getInstance().getPositionFormat();
        updateUnits();
        setupInstruments();
        createMapView();
        WaterwayNetwork network = WaterwayNetwork.getInstance();
        if (network == null) {
            if (ActCodeStore.getInstance().getActCodeCount() > 0) {
                ActCodeStore.ActCode codeInfo = new ActCodeStore.ActCode();
                int regions = 0;
                // Region bits from all activation codes are ORed together, so codes mapping to 1
                // and 4 give 5. Any bit, with the setting on, creates the network.
                for (int index = 0; index < ActCodeStore.getInstance().getActCodeCount(); index++) {
                    ActCodeStore.getInstance().loadActCode(index, codeInfo);
                    regions |= RegionMasks.findEntryValue(codeInfo.categoryId, codeInfo.typeId);
                }
                if (regions > 0 && SettingsStore.getInstance().isLoadWWNetwork()) {
                    WaterwayNetwork.createIfAbsent(ActCodeStore.getInstance().getStoragePath(this, true), uiHandler);
                }
            }
        } else {
            network.setHandler(uiHandler);
        }
        createLayout();
        createOverlays();
        startStService();
        if (SettingsStore.getInstance().isPreventSleep()) {
            getWindow().addFlags(128);
        }
        chartGuid = null;
        (statusIndicator = new StatusIndicator((ImageButton) findViewById(ViewIds.statusLed)))
                .setState(IndicatorColor.off);
        RecordingState[] states = RecordingState.values();
        SettingsStore preferences = SettingsStore.getInstance();
        RecordingState stopped = RecordingState.stopped;
        // The state is stored by ordinal, so reordering RecordingState would change the meaning of
        // saved values.
        if ((recordingState = states[preferences.getTrackingStatus(stopped.ordinal())]) != stopped) {
            if (currentTrack == null) {
                currentTrack = TrackFile.load(SettingsStore.getInstance().getRunningTrackFilename());
            }
            if (currentTrack != null) {
                if (recordingState == RecordingState.recording) {
                    // On the first creation in a process, a restored recording is saved and a new
                    // one started; on a recreation the same track continues.
                    if (firstCreate) {
                        stopRecording();
                        startRecording();
                    } else {
                        beginRecording();
                    }
                }
                // A paused recording is restored as paused; on the first creation a new track is
                // opened before pausing.
                if (recordingState == RecordingState.pauze) {
                    if (firstCreate) {
                        stopRecording();
                        startRecording();
                    }
                    pauseRecording();
                }
            } else {
                // Without a track file, the state falls back to stopped.
                recordingState = stopped;
                findViewById(ViewIds.recordStartButton).setEnabled(true);
                findViewById(ViewIds.recordPauseButton).setEnabled(false);
                findViewById(ViewIds.recordStopButton).setEnabled(false);
            }
        } else {
            findViewById(ViewIds.recordStartButton).setEnabled(true);
            findViewById(ViewIds.recordPauseButton).setEnabled(false);
            findViewById(ViewIds.recordStopButton).setEnabled(false);
        }
        if (bundle != null) {
            mapView.setCenterOffset(Vec2.of(bundle.getDouble("CenterOffsetX", 0.0),
                    bundle.getDouble("CenterOffsetY", 0.0)));
        }
        int code = ActCodeStore.getInstance().getActCodeNumber(getPackageName(), DeviceId.getDeviceId2(this),
                getResources().getInteger(IntegerRes.productId));
        productCode = code;
        if (firstCreate) {
            if (code != 69632 && code != 102402 && code != 69633 && code != 102403) {
                // The import activity is disabled (2) for codes other than the four and enabled
                // (1) for them; flag 1 is DONT_KILL_APP.
                getPackageManager().setComponentEnabledSetting(new ComponentName(this, ImportActivity.class), 2, 1);
            } else {
                getPackageManager().setComponentEnabledSetting(new ComponentName(this, ImportActivity.class), 1, 1);
            }
        }
        MeteoOverlay meteo = meteoOverlay;
        if (meteo == null) {
            meteoOverlay = MeteoOverlay.create(mapView, viewContext,
                    getSharedPreferences("Seltefen.Navigation.MeteoTides", 0));
            mapView.getOverlays().add(meteoOverlay);
            mapListeners.addListener(meteoOverlay);
        } else {
            meteo.attach(mapView);
        }
        firstCreate = false;
    }

    /**
     * Cancels the refresh timer, unbinds, stops the service when finishing and saves group
     * visibility. When finishing, it also clears the tile, bitmap and overlay caches and ends the
     * process with System.exit(0), so static fields such as firstCreate start afresh on the next
     * launch. Exceptions in these steps are ignored.
     */
    @Override
    public void onDestroy() {
        Timer timer = refreshTimer;
        if (timer != null) {
            timer.cancel();
        }
        try {
            if (serviceBound) {
                unbindStService();
            }
        } catch (Exception e) {}
        stopServiceIfFinishing();
        try {
            waypointManager.saveGroupVisibility();
            if (isFinishing()) {
                tileProvider.clearCache();
                tileProvider.shutdown();
                BitmapPool.getInstance().clear();
                OverlayCache.getInstance().clear();
                System.exit(0);
            }
        } catch (Exception e) {}
        super.onDestroy();
    }

    /**
     * Closes the drawer and dispatches by view id. Record buttons act only while enabled, so they
     * follow the button states that beginRecording, pauseRecording and stopRecording set. Mark
     * position creates a waypoint at the service fix and shows the navigation panel; it needs
     * stService.
     */
    public void onDrawerButtonClick(View view) {
        int id = view.getId();
        drawerLayout.closeDrawer(drawerContent);
        if (id == ViewIds.showOnChartButton) {
            openShowOnChart();
        }
        if (id == ViewIds.instrumentsMenuButton) {
            openInstruments();
        }
        if (id == ViewIds.meteoButton) {
            openMeteoTides();
        }
        if (id == ViewIds.galsaZoButton) {
            openGalsaZo();
        }
        if (id == ViewIds.routesButton) {
            openRouteManager();
        }
        if (id == ViewIds.aisTargetsButton) {
            openTargetList();
        }
        if (id == ViewIds.tracksButton) {
            openTrackManager();
        }
        if (id == ViewIds.chartsButton) {
            openChartManager();
        }
        if (id == ViewIds.waypointsButton) {
            openWaypointManager();
        }
        if (id == ViewIds.settingsButton) {
            openSettings();
        }
        if (id == ViewIds.shopButton) {
            openShop();
        }
        if (id == ViewIds.adsButton) {
            openAdvertisements();
        }
        if (id == ViewIds.aboutButton) {
            openAbout();
        }
        if (id == ViewIds.markPositionButton) {
            GpsFix fix = stService.getNavData();
            if (fix != null) {
                updateWaypointInfo(waypointManager.createWaypoint(fix.getLatitude(), fix.getLongitude(), true));
            }
        }
        int startId = ViewIds.recordStartButton;
        if (id == startId) {
            if (findViewById(startId).isEnabled()) {
                onRecordClicked();
            }
            return;
        }
        int pauseId = ViewIds.recordPauseButton;
        if (id == pauseId) {
            if (findViewById(pauseId).isEnabled()) {
                pauseRecording();
            }
            return;
        }
        int stopId = ViewIds.recordStopButton;
        if (id == stopId && findViewById(stopId).isEnabled()) {
            stopRecording();
        }
    }

    /**
     * Cancels pending tile requests, saves the map position and stores what onCreate restores: the
     * recording state ordinal and the running track, saved to its file, with its name. It also
     * stores the time bar, active routes and the marked track files as one string, so ["a.trk",
     * "b.trk"] becomes "a.trk;b.trk;". commit writes synchronously.
     */
    @Override
    public void onPause() {
        CachedTileProvider provider = tileProvider;
        if (provider != null) {
            provider.clearPending();
        }
        saveMapPosition();
        super.onPause();
        isResumed = false;
        SettingsStore.getInstance().setTrackingStatus(recordingState.ordinal());
        if (recordingState != RecordingState.stopped) {
            TrackFile track = currentTrack;
            if (track != null) {
                track.save();
                SettingsStore.getInstance().setRunningTrackFilename(currentTrack.getFileName());
                new StringBuilder().append("onPause. saved to ").append(currentTrack.getFileName());
            }
        }
        if (graphView != null) {
            SettingsStore.getInstance().setTimebarValue(graphView.getCurrentTimeMillis());
        }
        WaypointManager manager = WaypointManager.getInstance();
        if (manager.findActiveRoute() != null) {
            manager.saveRoutes();
        }
        ArrayList<String> visibleTracks = TrackManagerActivity.markedFiles;
        if (visibleTracks != null) {
            Iterator iterator = visibleTracks.iterator();
            String csv = "";
            while (iterator.hasNext()) {
                csv = csv + (String) iterator.next() + ";";
            }
            getSharedPreferences("Seltefen.tracksVisible", 0).edit().clear().putString("trackFilesCSV", csv).commit();
        }
    }

    /**
     * Binds (deferred while the service start is pending), refreshes productCode and reapplies
     * settings. firstResume is cleared only afterwards, so applySettings still sees the first
     * resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        isResumed = true;
        drawerLayout.closeDrawer(drawerContent);
        try {
            bindStService();
        } catch (Exception e) {
            e.printStackTrace();
        }
        productCode = ActCodeStore.getInstance().getActCodeNumber(getPackageName(), DeviceId.getDeviceId2(this),
                getResources().getInteger(IntegerRes.productId));
        applySettings();
        firstResume = false;
    }

    /**
     * Saves the map's centre offset, which onCreate reads back from the bundle.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        Vec2 centerOffset = mapView.getCenterOffset();
        if (centerOffset != null) {
            bundle.putDouble("CenterOffsetX", centerOffset.x);
            bundle.putDouble("CenterOffsetY", centerOffset.y);
        }
    }

    public void onShowOnChartHUDButtonClick(View view) {
        openShowOnChart();
    }

    public void stopGraphLive() {
        SettingsStore.getInstance().setRealtimeMode(false);
    }

    public void startGraphLive() {
        SettingsStore.getInstance().setRealtimeMode(true);
    }

    /**
     * Turns the track setting on, then creates the track overlay or shows and reattaches the
     * existing one.
     */
    public void showTracks() {
        if (!SettingsStore.getInstance().isShowTrack()) {
            SettingsStore.getInstance().setShowTrack(true);
        }
        TrackOverlay overlay = trackOverlay;
        if (overlay == null) {
            trackOverlay = TrackOverlay.create(mapView, viewContext);
        } else {
            overlay.visible = true;
            overlay.attach(mapView);
        }
    }

    /**
     * Stored by ordinal in settings; startRecording promotes recording_started to recording before
     * returning.
     */
    public enum RecordingState {
        recording_started,
        recording,
        pauze,
        stopped
    }

    /**
     * Drives the status LED button. state may be changed from any thread, and the image update is
     * posted to the UI thread.
     */
    public class StatusIndicator {
        IndicatorColor state = IndicatorColor.off;
        ImageButton button;

        public StatusIndicator(ImageButton button) {
            this.button = button;
        }

        private Drawable drawableFor(IndicatorColor color) {
            switch (color) {
                case green:
                    return MainActivity.this.getResources().getDrawable(DrawableRes.ledGreen);
                case off:
                    return MainActivity.this.getResources().getDrawable(DrawableRes.ledOff);
                case orange:
                    return MainActivity.this.getResources().getDrawable(DrawableRes.ledOrange);
                case red:
                    return MainActivity.this.getResources().getDrawable(DrawableRes.ledRed);
                default:
                    return null;
            }
        }

        /**
         * On a background thread, shows color for 200 ms and off for 200 ms, then restores the
         * colour from before the blink, also when interrupted.
         */
        public void blink(IndicatorColor color) {
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    StatusIndicator indicator = StatusIndicator.this;
                    IndicatorColor previous = indicator.state;
                    try {
                        indicator.setState(color);
                        Thread.sleep(200L, 0);
                        StatusIndicator.this.setState(IndicatorColor.off);
                        Thread.sleep(200L, 0);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } finally {
                        StatusIndicator.this.setState(previous);
                    }
                }
            });
        }

        /**
         * Stores the colour and posts the image change. The posted code reads state when it runs,
         * so after quick changes the latest one is shown.
         */
        public void setState(IndicatorColor color) {
            state = color;
            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    StatusIndicator indicator = StatusIndicator.this;
                    indicator.button.setImageDrawable(indicator.drawableFor(indicator.state));
                    MainActivity.this.drawerLayout.invalidate();
                }
            });
        }
    }

    /**
     * Handles uiHandler messages on the main thread. Returning true marks a message handled;
     * false, for unknown codes or for code 2 without a service, leaves it to the Handler.
     * message.obj carries a different type for each code.
     */
    private class MessageCallback implements Handler.Callback {
        @Override
        public boolean handleMessage(Message message) {
            int what = message.what;
            UUID uuid = null;
            int snapshotX = 0;
            switch (what) {
                // Code 2 is a new service fix. It updates the map's follow position, the overlays,
                // the waypoint alarm check, the route or waypoint panels and finally the HUD text.
                case 2:
                    {
                        StService service = MainActivity.this.stService;
                        if (service == null) {
                            return false;
                        }
                        MainActivity.this.lastFix = service.getNavData();
                        if (MainActivity.this.lastFix != null) {
                            if (MainActivity.this.mapView != null) {
                                MainActivity.this.mapView.setFollowPos(MainActivity.this.lastFix);
                            }
                            MainActivity.this.mapView.setRotation(0.0F);
                            CompassOverlay overlay = MainActivity.this.locationOverlay;
                            if (overlay != null) {
                                overlay.updateCenter();
                            }
                            MainActivity.this.waypointManager.setMapPosition(MainActivity.this.lastFix);
                            if (MainActivity.this.waypointOverlay != null) {
                                MainActivity.this.waypointOverlay.setLocation(MainActivity.this.lastFix);
                            }
                            if (MainActivity.this.routeOverlay != null) {
                                MainActivity.this.routeOverlay.setLocationSource(MainActivity.this.lastFix);
                            }
                            MainActivity.this.stService.checkWaypointAlarm(MainActivity.this.waypointManager.getNavigator());
                            // With an active route, the panel shows only while the navigator has a
                            // current target; without one, a navigation waypoint gets its panel,
                            // and otherwise the panels hide.
                            Route route = MainActivity.this.routeOverlay.getActiveRoute();
                            if (route != null) {
                                if (MainActivity.this.waypointManager.getNavigator().getCurrentItem() != null) {
                                    MainActivity.this.updateRouteInfo(route);
                                } else {
                                    MainActivity.this.updateRouteInfo(null);
                                }
                            } else if (MainActivity.this.waypointManager.getNavigationWaypoint() != null) {
                                MainActivity.this.updateWaypointInfo(MainActivity.this.waypointManager.getNavigationWaypoint());
                            } else {
                                MainActivity.this.updateRouteInfo(null);
                            }
                            MainActivity.this.updatePositionDisplay(MainActivity.this.lastFix);
                        }
                        return true;
                    }
                // Code 3 is the periodic refresh from RefreshTask: targets, HUD, panels, graph,
                // map and, at most once per second, the snapshot.
                case 3:
                    {
                        if (MainActivity.this.targetOverlay != null && MainActivity.this.targetOverlay.isEnabled()) {
                            MainActivity.this.targetOverlay.refresh();
                        }
                        if (MainActivity.this.lastFix == null) {
                            StService service = MainActivity.this.stService;
                            if (service != null) {
                                MainActivity.this.lastFix = service.getNavData();
                            }
                        }
                        GpsFix fix = MainActivity.this.lastFix;
                        if (fix != null) {
                            MainActivity.this.updatePositionDisplay(fix);
                        }
                        Route route = MainActivity.this.routeOverlay.getActiveRoute();
                        if (route != null) {
                            MainActivity.this.waypointManager.setMapPosition(MainActivity.this.lastFix);
                            if (MainActivity.this.waypointManager.getNavigator() == null) {
                                MainActivity.this.updateRouteInfo(null);
                            } else if (MainActivity.this.waypointManager.getNavigator().getCurrentItem() != null) {
                                MainActivity.this.updateRouteInfo(route);
                            } else {
                                MainActivity.this.updateRouteInfo(null);
                            }
                        } else if (MainActivity.this.waypointManager.getNavigationWaypoint() != null) {
                            MainActivity.this.updateWaypointInfo(MainActivity.this.waypointManager.getNavigationWaypoint());
                        } else {
                            MainActivity.this.updateRouteInfo(null);
                        }
                        if (MainActivity.this.isGraphLive()) {
                            MainActivity.this.graphView.centerOnTime(Calendar.getInstance().getTimeInMillis(), false);
                        } else if (MainActivity.this.graphView.isShown()) {
                            MainActivity.this.graphView.invalidate();
                        }
                        MainActivity.this.mapView.invalidate();
                        // Once per second a snapshot of the map around the ship is passed to the service.
                        if (System.currentTimeMillis() - MainActivity.this.lastSnapshotTime >= 1000L) {
                            if (MainActivity.this.lastFix != null) {
                                StService service = MainActivity.this.stService;
                                // Snapshots are made only while getCurrentWearPage returns 7. The
                                // crop centre is the ship's point relative to the map's screen
                                // rectangle: with the rectangle's top at 200 and the ship at (540,
                                // 1000) it is (540, 800). The square is as large as the map width
                                // and at least GeoUtils.dpToPx(200).
                                if (service != null && service.getCurrentWearPage() == 7) {
                                    int snapshotY;
                                    if (MainActivity.this.locationOverlay != null) {
                                        MainActivity.this.mapView.getScreenRect(MainActivity.this.screenRect);
                                        snapshotX = MainActivity.this.locationOverlay.getCenterPoint().x
                                                - MainActivity.this.screenRect.left;
                                        snapshotY = MainActivity.this.locationOverlay.getCenterPoint().y
                                                - MainActivity.this.screenRect.top;
                                    } else {
                                        snapshotY = 0;
                                    }
                                    int size = Math.max(GeoUtils.dpToPx(200), MainActivity.this.mapView.getWidth());
                                    Bitmap bitmap = MainActivity.captureMapBitmap(MainActivity.this.mapView, snapshotX,
                                            snapshotY, size, size);
                                    if (bitmap != null) {
                                        MainActivity.this.stService.setScreenBitmap(bitmap);
                                    }
                                    MainActivity.this.lastSnapshotTime = System.currentTimeMillis();
                                }
                            }
                        }
                        return true;
                    }
                case 4:
                    {
                        // Codes 4 and 5 show the "Msg_Toast_Text" bundle text as a long or short
                        // toast; empty text is ignored.
                        String text = message.getData().getString("Msg_Toast_Text", "");
                        if (text.length() > 0) {
                            MainActivity.this.showToast(text, true);
                        }
                        return true;
                    }
                case 5:
                    {
                        String text = message.getData().getString("Msg_Toast_Text", "");
                        if (text.length() > 0) {
                            MainActivity.this.showToast(text, false);
                        }
                        return true;
                    }
                case 30:
                    MainActivity.this.waypointOverlay.reload(MainActivity.this);
                    return true;
                case 50:
                    MainActivity.this.openAisTargetInfo((VesselTarget) message.obj);
                    return true;
                case 60:
                    // Code 60 centres on the GeoPoint in obj with follow turned off, so following
                    // does not pull the map back.
                    MainActivity.this.disableFollow(MainActivity.this.followButton);
                    if (MainActivity.this.mapView != null) {
                        MainActivity.this.mapView.getController().centerOn((GeoPoint) message.obj);
                    }
                    return true;
                case 90:
                    MainActivity.this.applySettings();
                    return true;
                case 100:
                    MainActivity.this.updateMessageList();
                    return true;
                case 110:
                    // Code 110: the waterway network is ready. Routes are recalculated over it,
                    // the modified flag is cleared and the successful load is recorded.
                    if (MainActivity.this.waterwayOverlay != null) {
                        MainActivity.this.waterwayOverlay.refresh();
                    }
                    MainActivity.this.waypointManager.recalculateRoutes(false);
                    MainActivity.this.waypointManager.setModified(false);
                    SettingsStore.getInstance().setLoadWWNetworkOk(true);
                    return true;
                case 140:
                    // Code 140: the news center is opened only when articles are present,
                    // otherwise a no-news toast appears.
                    if (NewsClient.getInstance().getArticleCount() > 0) {
                        MainActivity.this.openNewsCenter(true, false, 1);
                    } else {
                        MainActivity.showLongToast(MainActivity.this.getResources().getString(StringRes.noNews));
                    }
                    return true;
                case 70:
                    {
                        // Code 70: charts loaded. arg1 9999 reimports the waypoint databases and
                        // widens the region mask to all chart regions, and arg2 1 offers the
                        // update dialog. An obj of "product_module" zooms to that chart. The
                        // start-up chart keys are removed so createMapView does not show it again.
                        if (message.arg1 == 9999) {
                            MainActivity.this.reloadWaypoints();
                            MainActivity.this.updateRegionMask(true);
                        }
                        if (message.arg2 == 1) {
                            MainActivity.this.showChartUpdateDialog();
                        }
                        Object obj = message.obj;
                        if (obj != null) {
                            String[] parts = ((String) obj).split("_");
                            ChartNode chart = ChartManager.getInstance().findVisible(
                                    Integer.valueOf(parts[0]).intValue(), Integer.valueOf(parts[1]));
                            if (chart != null) {
                                LatLng center = chart.getOwner().getCenter();
                                GeoPoint point = new GeoPoint(Math.toDegrees(center.lat), Math.toDegrees(center.lng));
                                MainActivity.this.zoomToChart(chart, point, false);
                            }
                        }
                        MainActivity.this.getSharedPreferences("Seltefen.Navigation.ChartManager", 0).edit()
                                .remove("CHARTMANAGER_PIDTOSHOW").remove("CHARTMANAGER_MODTOSHOW").commit();
                        MainActivity.this.chartOverlay.resetCalibration();
                        MainActivity.this.waypointOverlay.reload(MainActivity.this);
                        MainActivity.this.mapView.invalidate();
                        return true;
                    }
                case 71:
                    MainActivity.this.mapView.invalidate();
                    return true;
                case 80:
                    {
                        // Code 80: the service's corrected heading goes to the compass view and
                        // location overlay; in compass mode, while following, the map is rotated
                        // to it.
                        MainActivity.this.compassHeading = MainActivity.this.stService.getCorrectedHeading();
                        if (MainActivity.this.compassView != null) {
                            MainActivity.this.compassView.setOrientation(MainActivity.this.compassHeading);
                            MainActivity.this.compassView.invalidate();
                            MainActivity.this.drawerLayout.invalidate();
                        }
                        CompassOverlay overlay = MainActivity.this.locationOverlay;
                        if (overlay != null) {
                            overlay.setHeading(MainActivity.this.compassHeading);
                            if (MainActivity.this.locationOverlay.isCompassMode() && MainActivity.this.mapView.getFollow()) {
                                MainActivity.this.locationOverlay.animateOrientation();
                            }
                        }
                        return true;
                    }
                case 81:
                    {
                        CompassOverlay overlay = MainActivity.this.locationOverlay;
                        if (overlay != null) {
                            overlay.setHeadingVector(MainActivity.this.stService.getWearOrientation());
                        }
                        return true;
                    }
                case 120:
                    MainActivity.this.openStructureInfo((UUID) message.obj);
                    return true;
                case 121:
                    MainActivity.this.openSectionInfo((UUID) message.obj, message.getData());
                    return true;
                case 130:
                    MainActivity.this.waypointManager.calculateRoute((Route) message.obj);
                    return true;
                // Code 131 resumes navigation from lastFix only when obj is the route being
                // navigated.
                case 131:
                    {
                        Route route = (Route) message.obj;
                        if (MainActivity.this.waypointManager.getNavigator() != null
                                && MainActivity.this.waypointManager.getNavigator().getRoute() == route) {
                            MainActivity.this.waypointManager.getNavigator().resumeRoute(MainActivity.this.lastFix);
                            MainActivity.this.updateRouteInfo(route);
                        }
                        return true;
                    }
                // Codes 10 and 11 switch the follow icon off; 11 also records the id of the chart
                // in obj, or null when obj is null.
                case 10:
                    if (MainActivity.this.followButton != null) {
                        MainActivity.this.followButton.setImageDrawable(MainActivity.this.getResources()
                                .getDrawable(DrawableRes.followOff));
                    }
                    return true;
                case 11:
                    {
                        if (MainActivity.this.followButton != null) {
                            MainActivity.this.followButton.setImageDrawable(MainActivity.this.getResources()
                                    .getDrawable(DrawableRes.followOff));
                        }
                        ChartNode chart = (ChartNode) message.obj;
                        MainActivity.this.chartGuid = chart != null
                                ? chart.getOwner().getView().getInfo().getId() : uuid;
                        return true;
                    }
                case 12:
                    {
                        MotionEvent event = (MotionEvent) message.obj;
                        MainActivity.this.onMapLongPress(event);
                        return true;
                    }
                case 20:
                    MainActivity.this.openWaypointInfo((UUID) message.obj);
                    return true;
                case 21:
                    {
                        OverlayItem waypoint = (OverlayItem) message.obj;
                        MainActivity.this.updateWaypointInfo(waypoint);
                        // Code 21: a null waypoint hides the route panel too.
                        if (waypoint == null) {
                            MainActivity.this.updateRouteInfo(null);
                        }
                        return true;
                    }
                case 22:
                    {
                        OverlayItem waypoint = (OverlayItem) message.obj;
                        MainActivity.this.showWaypointCoordinates(waypoint);
                        return true;
                    }
                default:
                    return false;
            }
        }
    }

    public enum IndicatorColor {
        off,
        green,
        orange,
        red
    }

    /**
     * Runs on the Timer thread and only posts message 3, so the UI work happens on the main
     * thread; while not bound nothing is posted.
     */
    private class RefreshTask extends TimerTask {
        @Override
        public void run() {
            if (MainActivity.this.serviceBound) {
                Message message = Message.obtain();
                message.what = 3;
                MainActivity.uiHandler.sendMessage(message);
            }
        }
    }

    /**
     * Lets the user pick the graph time or live mode; graph must be set before the dialog is
     * shown. Calendar fields 1, 2, 5, 11 and 12 are YEAR, MONTH, DAY_OF_MONTH, HOUR_OF_DAY and
     * MINUTE.
     */
    public static class DatePickerDialogFragment extends DialogFragment {
        GraphView2 graph;

        public void setGraph(GraphView2 graph) {
            this.graph = graph;
        }

        @Override
        public Dialog onCreateDialog(Bundle bundle) {
            View view = getActivity().getLayoutInflater().inflate(LayoutIds.dateTimeDialog, null);
            CheckBox nowBox = (CheckBox) view.findViewById(ViewIds.nowCheckBox);
            DatePicker datePicker = (DatePicker) view.findViewById(ViewIds.datePicker);
            TimePicker timePicker = (TimePicker) view.findViewById(ViewIds.timePicker);
            // liveMode is captured when the dialog opens; OK applies the picked time only if live
            // mode was off then, even if the box was changed since.
            boolean liveMode = SettingsStore.getInstance().isRealtimeMode();
            nowBox.setChecked(liveMode);
            datePicker.setEnabled(!liveMode);
            timePicker.setEnabled(!liveMode);
            nowBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View clicked) {
                    // The box changes live mode at once, before OK or dismissal.
                    if (((CheckBox) clicked).isChecked()) {
                        Calendar now = Calendar.getInstance();
                        datePicker.updateDate(now.get(1), now.get(2), now.get(5));
                        timePicker.setCurrentHour(now.get(11));
                        timePicker.setCurrentMinute(now.get(12));
                        datePicker.setEnabled(false);
                        timePicker.setEnabled(false);
                        SettingsStore.getInstance().setRealtimeMode(true);
                    } else {
                        datePicker.setEnabled(true);
                        timePicker.setEnabled(true);
                        SettingsStore.getInstance().setRealtimeMode(false);
                    }
                }
            });
            timePicker.setIs24HourView(Boolean.TRUE);
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(this.graph.getCurrentTimeMillis());
            datePicker.updateDate(calendar.get(1), calendar.get(2), calendar.get(5));
            timePicker.setCurrentHour(calendar.get(11));
            timePicker.setCurrentMinute(calendar.get(12));
            return new AlertDialog.Builder(getActivity()).setView(view)
                    .setTitle(getResources().getString(StringRes.selectTimeTitle))
                    .setPositiveButton(StringRes.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (!liveMode) {
                        // Months are zero-based in both DatePicker and GregorianCalendar, so the
                        // value passes through unchanged.
                        Calendar selected = new GregorianCalendar(datePicker.getYear(), datePicker.getMonth(),
                                datePicker.getDayOfMonth(), timePicker.getCurrentHour().intValue(),
                                timePicker.getCurrentMinute().intValue());
                        GraphView2 target = DatePickerDialogFragment.this.graph;
                        if (target != null) {
                            target.centerOnTime(selected.getTimeInMillis(), true);
                        }
                    }
                }
            }).create();
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            // Releases the orientation lock taken when the time display was tapped.
            GeoUtils.unlockOrientation(getActivity());
            super.onDismiss(dialog);
        }
    }
}
