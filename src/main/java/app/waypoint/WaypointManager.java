/*
 * Keeps the app-wide state for waypoints and routes: the imported waypoint databases and their
 * groups, the user's own waypoints, the route list, the current selection and the active
 * navigation tracker. initialize builds the single instance and runs loadSettings, which reads
 * preferences, imports databases, loads routes and then the user's waypoints. Database files are
 * verified on the calling thread and loaded by a background AsyncTask. That task adds their groups
 * to the shared synchronized groups list and publishes the databases on the UI thread. Route edits
 * are written back through RouteFile, and planning runs as RoutePlanningTask instances on the
 * serial executor.
 */
package app.waypoint;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.UUID;

import app.actcode.ActCodeStore;
import app.core.Dimens;
import app.core.DrawableResources;
import app.core.StorageFile;
import app.core.StringDefaults;
import app.util.Cursor2;
import app.map.ChartManager;
import app.map.ChartSettings;
import app.overlay.WaypointOverlay;
import app.routing.DisplaySettings;
import app.routing.RoutePlanningTask;
import waterway.Fairway;
import waterway.RegionMasks;
import waterway.WaterwayNetwork;
import nmea.GpsFix;

public class WaypointManager   {
    /**
     * Global flag read outside this class; every method here only clears it.
     */
    public  static   boolean navigationActive       = false;

    private static WaypointManager instance = null;
    Hashtable<Route, RoutePlanningTask> calcTasks;

    private SharedPreferences settingsPrefs;
    private SharedPreferences visibleGroupPrefs;

    private Handler handler;
    private boolean trackingEnabled;
    private RoutePlanningTask calcTask;

    private WaypointGroup userGroup;
    private WaypointStore waypointStore;

    private OverlayItem selectedWaypoint;
    private OverlayItem navigationWaypoint;
    private RoutePoint selectedPoint;

    private boolean following;
    private GpsFix mapPosition = null;
    private RouteTracker navigator;

    private boolean importing = false;
    private OverlayIcon defaultSymbolType;

    private ArrayList<WptDatabase> databases = new ArrayList<WptDatabase>();
    private float scale = 3.f;

    private ArrayList<Route> routes;
    private DisplaySettings displaySettings;
    /**
     * Shared between the UI thread and the database load task. The list is synchronized, but each
     * iteration still locks it explicitly, because iterating a synchronized list is not atomic.
     */
    private List<WaypointGroup> groups;
    private int waterBodyMask;
    private boolean modified;


    /**
     * Linear scan by database UUID. On a match it writes the index into pos and returns true;
     * otherwise pos is left unchanged. Every database is assumed to have a non-null id.
     */
    private boolean findDatabase(UUID uuid, Cursor2 pos) {
        for (int i = 0; i < databases.size(); i++) {
            WptDatabase pDatabase = databases.get(i);
            UUID databaseId = pDatabase.getDatabaseId();
            if (databaseId.equals(uuid)) {
                pos.setIndex(i);
                return true;
            }
        }
        return false;
    }

    /**
     * restoreRouteStates needs both settingsPrefs and the routes loaded just before it, and the
     * user group must exist before it is added to groups.
     */
    private void loadSettings(Context pContext) {
        settingsPrefs = pContext.getSharedPreferences("Seltefen.WptDB.Settings", 0);
        visibleGroupPrefs = pContext.getSharedPreferences("Seltefen.WptDB.VisibleGroups", 0);

        waterBodyMask = settingsPrefs.getInt("WATERBODYMASK", RegionMasks.allRegionsMask);

        Date xNow  = new Date();

        Drawable nWaypoint = pContext.getResources().getDrawable(DrawableResources.waypoint);
        // Integer division happens before the cast, so a 25-pixel-wide drawable gives 12 and a
        // centre of 11.5, the same as a 24-pixel one.
        double centerX = (double)(nWaypoint.getIntrinsicWidth() / 2) - 0.5;
        double centerY = (double)(nWaypoint.getIntrinsicHeight() / 2) - 0.5;

        defaultSymbolType = new OverlayIcon(null, "Default type", xNow, xNow, nWaypoint, (float)centerX, (float)centerY, (byte)11,Color.BLACK, (byte)8, Color.BLACK, (byte)9, Color.BLACK, false);
        defaultSymbolType.setHighlighted(false);

        // Database groups arrive asynchronously, so they may enter groups before or after the user
        // group does.
        importDatabases(pContext);
        loadRoutes();
        restoreRouteStates();

        userGroup = new WaypointGroup(null, "User database", true);

        waypointStore = new WaypointStore(this, pContext);

        ArrayList<OverlayItem> items = new ArrayList<OverlayItem>();
        waypointStore.loadAll(items, defaultSymbolType);

        userGroup.addWaypoints(items);

        synchronized (groups) {
            groups.add(userGroup);
        }

        // Route points are relinked to fairways only when a network exists and has finished
        // loading; in every other case this returns early.
        if (WaterwayNetwork.getInstance() == null || WaterwayNetwork.getInstance().isLoading()) return;
        relinkRoutePoints();
    }

    private boolean loadRoutes() {
        // Clears routes before loading; an IOException yields false.
        RouteFile pRouteFile = new RouteFile(this, WaterwayNetwork.getInstance(), "seltefen/Seltefen.WptDB.Routes");
        try {
            routes.clear();
            return pRouteFile.load();
        } catch (IOException e) {
            return false;
        }
    }

    private void restoreRouteStates() {
        for (Route pRoute : routes) {
            // Reads the state that saveRouteStates stores under RTESTATE plus the route id. Only
            // bit 0 is tested: a set bit makes the route visible, while a clear bit or a missing
            // key (default 0) leaves visibility as loaded.
            int nState = settingsPrefs.getInt("RTESTATE" + pRoute.getId(), 0);
            if ((nState & 1) == 1) {
                pRoute.setVisible(true);
            }
        }
    }

    /**
     * Removes each of the database's groups from the shared list under the lock before dropping
     * the database itself; nIndex must be a valid index into databases.
     */
    private void removeDatabase(int nIndex) {
        WptDatabase pWptDatabase = databases.get(nIndex);
        ArrayList<WaypointGroup> r = pWptDatabase.getPages();
        for (WaypointGroup waypointGroup : r) {
            synchronized (groups) {
                groups.remove(waypointGroup);
            }
        }
        databases.remove(nIndex);
    }

    /**
     * One verified file waiting to be loaded, together with the category and type ids of the
     * activation code it came from.
     */
    private class PendingDatabase {
        StorageFile database;
        long mapId;
        int indexInMap;
    }

    /**
     * Loads pending files off the UI thread. Results collect in loaded and are only added to
     * databases in onPostExecute, so this task never changes databases from the background thread.
     */
    private class DatabaseLoadTask extends AsyncTask<Void, Void, Boolean> {
        private WaypointManager manager;
        private Context context;
        private ArrayList<PendingDatabase> pending;
        private ArrayList<WptDatabase> loaded = new ArrayList<WptDatabase>();
        private SharedPreferences prefs;

        public DatabaseLoadTask(WaypointManager manager, Context context, ArrayList<PendingDatabase> pending) {
            this.manager = manager;
            this.context = context;
            this.pending = pending;
            prefs = context.getSharedPreferences("Seltefen.WptDB.VisibleGroups", 0);
        }

        @Override
        protected Boolean doInBackground(Void... parameters) {
            for (int i = 0; i < pending.size(); i++) {
                PendingDatabase pendingDatabase = pending.get(i);
                // mapId is narrowed from long to int, but it was filled from an int category id,
                // so no value is lost.
                WptDatabase pWptDatabase = new WptDatabase(manager, context, (int)pendingDatabase.mapId, pendingDatabase.indexInMap);
                if (pWptDatabase.loadFile(pendingDatabase.database)) {
                    loaded.add(pWptDatabase);

                    // After each successful load, visibility preferences are reapplied to every
                    // group in the list, not only the new pages. Groups with a null name, such as
                    // the user group, read GrpNull and skip the database lookup, since that
                    // group's database is null. Other groups set both their database's visibility
                    // and their own, and both default to visible.
                    synchronized(groups) {
                        groups.addAll(pWptDatabase.getPages());

                        for (WaypointGroup waypointGroup : groups) {
                            if (waypointGroup.getName() == null) {
                                boolean visible = prefs.getBoolean("GrpNull", true);
                                waypointGroup.setVisible(visible);
                            } else {
                                boolean visible = prefs.getBoolean("DB" + waypointGroup.getDatabase().getDatabaseId(), true);
                                waypointGroup.getDatabase().setVisible(visible);

                                visible = prefs.getBoolean("Grp" + waypointGroup.getName(), true);
                                waypointGroup.setVisible(visible);
                            }
                        }
                    }
                }
            }
            // Always true, so the completion message is sent whenever a handler exists, even if no
            // file loaded.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            databases.addAll(loaded);
            updateDatabaseNames();
            importing = false;

            if(result && handler != null) {
                Message msg = Message.obtain();
                msg.what = 30;
                handler.sendMessage(msg);
            }
        }
    }

    /**
     * Reconciles the databases list with the activation codes' uploaded files. Every existing
     * database is first disabled. A verified .db file whose header UUID matches an existing
     * database re-enables it, unmatched files are queued for background loading, and databases
     * still disabled at the end are removed. Queued files are not yet in databases, so the final
     * sweep cannot remove them. Returns false when the chart directory does not exist.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public boolean importDatabases(Context pContext) {
        StorageFile pRoot = ChartSettings.getInstance().getCurrentDir();
        if (!pRoot.exists2()) {
            return false;
        }

        int nMapId = pContext.getResources().getInteger(Dimens.mapId);
        int mapIndex = pContext.getResources().getInteger(Dimens.mapIndex);
        ActCodeStore store = ActCodeStore.getInstance();

        ArrayList<ActCodeStore.ActCode> list = new ArrayList<ActCodeStore.ActCode>();
        // A configured map id or index selects that single code; only the pair -1 and 999 falls
        // back to every stored activation code.
        if (nMapId != -1 || mapIndex != 999) {
            ActCodeStore.ActCode code = new ActCodeStore.ActCode();
            code.typeId = mapIndex;
            code.categoryId = nMapId;
            list.add(code);
        } else {
            int nCount = store.getActCodeCount();
            for (int i = 0; i < nCount; i++) {
                ActCodeStore.ActCode code = new ActCodeStore.ActCode();
                store.loadActCode(i, code);
                list.add(code);
            }
        }

        int i = 0;
        // The index only advances when the code is kept, since remove shifts the next element into
        // position i.
        while(i < list.size()) {
            ActCodeStore.ActCode pCode = list.get(i);
            if (!store.areFilesUploaded(pCode.categoryId, pCode.typeId)) {
                list.remove(i);
            } else {
                i++;
            }
        }

        for (WptDatabase pWptDatabase : databases) {
            pWptDatabase.setEnabled(false);
        }

        ArrayList<PendingDatabase>   xPendingDatabases = new ArrayList<PendingDatabase>();
        Cursor2 pos = new Cursor2();
        for (int j = 0; j < list.size(); j++) {
            ActCodeStore.ActCode code = list.get(j);
            int fileCount = store.getFileCount(code.categoryId, code.typeId);
            for (int k = 0; k < fileCount; k++) {
                String fileName = store.getFileName(code.categoryId, code.typeId, k);
                // lastIndexOf returns -1 when there is no dot, so the whole name is then compared.
                // The test ignores case, so a name ending in .DB also matches.
                String ext = fileName.substring(fileName.lastIndexOf(".") + 1);
                if (ext.equalsIgnoreCase("db")) {
                    StorageFile file = new StorageFile(pRoot, fileName);
                    if (file.exists2()) {
                        DbFileHeader nHeader = new DbFileHeader();
                        if (WptDatabase.verifyFile(file, nHeader)) {
                            // Files whose header comment matches this fixed string are skipped
                            // only while a waterway network instance exists.
                            if (WaterwayNetwork.getInstance() != null) {
                                String comment = nHeader.getComment();
                                if (comment != null && comment.equals("WinGPS5 WWNetwork Database")) continue;
                            }

                            String name = nHeader.getName();
                            if (name == null) return false;

                            // The first and last characters of the header name are dropped before
                            // parsing, and UUID.fromString throws IllegalArgumentException on
                            // anything that is not a valid UUID.
                            boolean found = findDatabase(UUID.fromString(name.substring(1, name.length() - 1)), pos);
                            if (!found) {
                                PendingDatabase database = new PendingDatabase();
                                database.database = file;
                                database.indexInMap = code.typeId;
                                database.mapId = code.categoryId;
                                xPendingDatabases.add(database);
                            } else {
                                databases.get(pos.getIndex()).setEnabled(true);
                            }
                        }
                    }
                }
            }
        }

        if (xPendingDatabases.size() > 0) {
            importing = true;

            DatabaseLoadTask task = new DatabaseLoadTask(this, pContext, xPendingDatabases);
            Void params[] = new Void[0];
            // The thread pool executor means this load does not wait behind tasks queued on the
            // serial executor.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        }

        int index = 0;
        // The index only advances when nothing was removed, because removeDatabase shifts later
        // entries down.
        while(index < databases.size()) {
            if (!databases.get(index).isEnabled()) {
                removeDatabase(index);
                continue;
            }
            ++index;
        }
        return true;
    }


    public boolean isImporting() {
        return importing;
    }

    boolean isTrackingEnabled() {
        return trackingEnabled;
    }

    public RouteTracker getNavigator() {
        return navigator;
    }

    public ArrayList<Route> getRoutes() {
        return routes;
    }

    public RoutePoint getSelectedPoint() {
        return selectedPoint;
    }

    public void collectAllWaypoints(ArrayList<OverlayItem> nWaypoints) {
        // Passes nulls, so the out-of-memory path shows nothing; hidden groups are still left out.
        collectWaypoints(null, null, nWaypoints);
    }

    /**
     * Rebuilds nWaypoints from scratch. A visible group with no database always contributes, while
     * a database group also needs its database to be visible. An OutOfMemoryError while copying a
     * group is caught: a given context shows a toast, a given overlay has its waypoints disabled,
     * and the loop continues with the next group.
     */
    public void collectWaypoints(Context pContext, WaypointOverlay pOverlay, ArrayList<OverlayItem> nWaypoints) {
        nWaypoints.clear();

        synchronized(groups) {
            for (WaypointGroup pGroup : groups) {
                if (pGroup.isVisible()) {
                    if (pGroup.getDatabase() == null) {
                        nWaypoints.addAll(pGroup.getWaypoints());
                    } else if (pGroup.getDatabase().isVisible()) {
                        try {
                            nWaypoints.addAll(pGroup.getWaypoints());
                        } catch (OutOfMemoryError pError) {
                            String strError = pError.toString();

                            if (pContext != null) {
                                Toast pToast = Toast.makeText(pContext, pContext.getString(StringDefaults.outOfMemory), Toast.LENGTH_LONG);
                                pToast.show();
                            }
                            if (pOverlay != null) {
                                pOverlay.setWaypointsEnabled(false);
                            }
                            System.gc();
                        }
                    }
                }
            }
        }
    }

    public ArrayList<WptDatabase> getDatabases() {
        return databases;
    }

    public DisplaySettings getDisplaySettings() {
        return displaySettings;
    }

    public OverlayItem getNavigationWaypoint() {
        return navigationWaypoint;
    }

    public OverlayItem getSelectedWaypoint() {
        return selectedWaypoint;
    }

    public boolean isFollowing() {
        return following;
    }

    public float getScale() {
        return scale;
    }

    public int getWaterBodyMask() {
        return waterBodyMask;
    }

    public OverlayIcon getDefaultSymbolType() {
        return defaultSymbolType;
    }

    public WaypointGroup getUserGroup() {
        return userGroup;
    }

    //public static methods
    public static synchronized WaypointManager getInstance() {
        return instance;
    }

    /**
     * Only the first call builds and loads the instance; later calls return it and ignore their
     * arguments. loadSettings runs inside the class lock, so getInstance blocks until loading
     * finishes.
     */
    public static synchronized WaypointManager initialize(Context context, Handler handler, WaterwayNetwork network) {
        if (instance == null) {
            instance = new WaypointManager(handler, network);
            instance.loadSettings(context);
        }
        return instance;
    }

    /**
     * Does nothing while no instance exists.
     */
    public static void clearNavigationActive() {
        if (getInstance() != null) {
            navigationActive = false;
        }
    }

    /**
     * Returns the first active route in list order, or null.
     */
    public Route findActiveRoute() {
        Route result = null;
        for (Route route : routes) {
            if (route.isActive()) {
                result = route;
                break;
            }
        }
        return result;
    }

    void resetNavigation() {
        clearNavigationWaypoint();
    }

    /**
     * Sets each database's visibility from the chart status found by its layer count and version;
     * a null status leaves that database unchanged.
     */
    public void updateDatabaseNames() {
        ChartManager pManager = ChartManager.getInstance();
        for (WptDatabase database : databases) {
            int layerCount = database.getLayerCount();
            int version = database.getVersion();
            ChartManager.ChartStatus status = pManager.findState(layerCount, version);
            if (status != null) {
                database.setVisible(status.moduleInView);
            }
        }
    }

    /**
     * The network instance must be non-null. pipeT scales the fairway length: a pipeT of 0.25 on
     * an 800-unit fairway places the point 200 along it. Points whose pipe id is null or not found
     * keep their current link.
     */
    public void relinkRoutePoints() {
        Cursor2 cursor = new Cursor2();

        WaterwayNetwork network = WaterwayNetwork.getInstance();

        for (int i = 0; i < routes.size(); i++) {
            Route pRoute = routes.get(i);

            for (int j = 0; j < pRoute.getPointCount(); j++) {
                RoutePoint routePoint = pRoute.getPoint(j);

                UUID uuid = routePoint.pipeId;
                if ((uuid != null) && (network.findPipe(uuid, cursor))) {
                    Fairway fairway = network.getPipe(cursor.getIndex());
                    double length = routePoint.pipeT * fairway.getLength();
                    routePoint.setPipe(fairway, length);
                }
            }
        }
    }

    public Route findRoute(UUID uuid) {
        for (Route route : routes) {
            if (route.getId().equals(uuid))
                return route;
        }
        return null;
    }

    public void setFollowing(boolean following) {
        // Enabling following first stops route following, so the two modes are not active
        // together.
        if (following && findActiveRoute() != null) {
            stopFollowingRoute();
        }
        this.following = following;
    }

    public void setScale(float factor, boolean recalculate) {
        this.scale = factor;

        if (recalculate) {
            recalculateRoutes(false);
        }
    }

    public void setSelectedPoint(RoutePoint point) {
        selectedPoint = point;
    }

    public void setSelectedWaypoint(OverlayItem marker) {
        selectedWaypoint = marker;
    }

    public void setTrackingEnabled(boolean enabled)     {
        trackingEnabled = enabled;
    }

    /**
     * The parameters go to draft, height, length and width in that order, and bRefresh replans
     * every route.
     */
    public void setDisplaySettings(boolean enabled, float bearing, float length, float queueLength,
                                   float  maxDelay, boolean bRefresh) {
        displaySettings.setEnabled(enabled);
        displaySettings.setDraft(bearing);
        displaySettings.setHeight(length);
        displaySettings.setLength(queueLength);
        displaySettings.setWidth(maxDelay);
        if (bRefresh) {
            recalculateRoutes(false);
        }
    }

    public void setNavigationWaypoint(OverlayItem marker) {
        navigationWaypoint = marker;
    }

    /** Marks the routes as changed since they were last planned; the main screen clears it once they are planned again. */
    public void setModified(boolean modified) {
        this.modified = modified;
    }

    public void setWaterBodyMask(int mask) {
        waterBodyMask = mask;
    }


    public void setMapPosition(GpsFix position) {
        mapPosition = position;

        // When the tracker returns true for the new position, navigation stops and the route is
        // replanned.
        if (navigator != null) {
            if (navigator.updateTracking(position)) {
                stopNavigation();
            }
        }
    }

    public void startNavigation(RoutePoint startLocation, long time)  {
        // Uses the singleton, the last map position and the current calcTask; mapPosition may
        // still be null here. resetNavigation and clearNavigationActive then drop any waypoint
        // target.
        navigator = new RouteTracker(instance, mapPosition, calcTask, displaySettings, startLocation, 0.0, time, 200.0f, handler);
        resetNavigation();

        clearNavigationActive();

        RoutePoint point = startLocation.getTargetPoint();
        point.setTargeted(true);
    }


    public void calculateRoute(Route pRoute) {
        if (pRoute == null) return;

        // For the route being navigated, a known position makes the tracker refetch from there
        // instead of starting a fresh plan; without a position this falls through to normal
        // planning.
        if (navigator != null && pRoute == navigator.getRoute()) {
            if (mapPosition != null) {
                navigator.startRouteFetch(mapPosition);
                return;
            }
        }

        RoutePlanningTask pTask = new RoutePlanningTask(WaterwayNetwork.getInstance(), handler, this.displaySettings, pRoute);
        Void params[] = new Void[0];
        // The serial executor runs planning tasks one at a time in submission order.
        pTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, params);
    }

    public void recalculateRoutes(boolean bRequiresCalculation) {
        for (int i = 0; i < routes.size(); i++) {
            Route pRoute = routes.get(i);
            // Equivalent to !bRequiresCalculation || requiresCalculation(): false plans every
            // route, and true plans only the flagged ones.
            if (!bRequiresCalculation || (bRequiresCalculation && pRoute.requiresCalculation())) {
                calculateRoute(pRoute);
            }
        }
    }

    public void reimportDatabases(Context pContext) {
        importDatabases(pContext);
    }

    /**
     * Built with temporary set, and neither added to routes nor saved.
     */
    public Route createRoute() {
        Route route = new Route(this, waterBodyMask);
        route.temporary = true;
        return route;
    }

    public Route addNewRoute() {
        Route newRoute = new Route(this, waterBodyMask);
        // Numbered from the list size; for example, with two routes the new one is Route3. After
        // removals a name can repeat.
        newRoute.setName("Route" + String.valueOf(routes.size() + 1));
        routes.add(newRoute);

        saveRoutes();
        return newRoute;
    }

    /**
     * Adds to the list without saving, unlike the public add methods.
     */
    Route addRouteFromStorage(UUID xRouteId, String szRouteName, long nTimestamp, int nCoastalState) {
        Route pRoute = new Route(this, xRouteId, szRouteName, nTimestamp, nCoastalState);
        routes.add(pRoute);
        return pRoute;
    }

    /**
     * Starts the route with a single point on the given fairway and saves the whole list.
     */
    public Route addRoute(double nLat, double nLon, int nPreference, Fairway pPipe, double lPipeT) {
        Route newRoute = new Route(this, nPreference);
        newRoute.setName("Route" + String.valueOf(routes.size() + 1));
        newRoute.addPoint(nLat, nLon, "", pPipe, lPipeT);
        routes.add(newRoute);

        saveRoutes();
        return newRoute;
    }

    /**
     * A MOB request reuses the existing flagged waypoint when there is one and only moves it. The
     * result is then saved, added to the user group when it is new, and made the navigation
     * target. Normal waypoints are titled by the user-group count plus one.
     */
    public OverlayItem createWaypoint(double latitude, double longitude, boolean bMob) {
        OverlayItem waypoint = null;
        UUID uuid = UUID.randomUUID();
        Date date = new Date();

        if (bMob) {
            waypoint = findFlaggedWaypoint();
            if (waypoint == null) {
                waypoint = new OverlayItem(this, uuid, date, date, latitude, longitude, "MOB", "", null, 5, 0.f, 0.f, true, true);
            } else {
                waypoint.setPosition(latitude, longitude);
            }
        } else {
            int size = userGroup.getWaypointCount();
            String title = "Wpt" + String.valueOf(size + 1);
            waypoint = new OverlayItem(this, uuid, date, date, latitude, longitude, title, "", null, 5, 0.f, 0.f, true, false);
        }

        // Saved before the marker is set; both new and reused MOB waypoints are saved.
        waypointStore.save(waypoint);
        waypoint.setMarker(defaultSymbolType);
        // A reused MOB waypoint keeps its own UUID, so only waypoints created here match the fresh
        // uuid and are added to the user group.
        if (waypoint.getUuid().equals(uuid))
            userGroup.addWaypoint(waypoint);

        if (bMob) {
            setNavigationWaypoint(waypoint);
        }
        return waypoint;
    }

    /**
     * Only draggable waypoints are deleted, and if the waypoint is the navigation target, the
     * target is cleared first. Any other waypoint is left in place.
     */
    public void removeWaypoint(UUID uuid) {
        OverlayItem waypoint = findWaypoint(uuid);
        if (waypoint != null) {
            if (waypoint.isDraggable()) {
                if (navigationWaypoint != null) {
                    UUID uuid2 = waypoint.getUuid();
                    if (uuid2.equals(navigationWaypoint.getUuid())) {
                        setNavigationWaypoint(null);
                    }
                }
                waypointStore.delete(waypoint);
                userGroup.removeWaypoint(waypoint);
            }
        }
    }

    /**
     * Searches the user group first, then each database's images in list order, and returns the
     * first UUID match or null.
     */
    public OverlayItem findWaypoint(UUID uuid) {
        OverlayItem result = null;
        OverlayItem waypoint;
        ArrayList<OverlayItem> waypoints = userGroup.getWaypoints();
        for (OverlayItem aWaypoints : waypoints) {
            waypoint = aWaypoints;
            if (waypoint.getUuid().equals(uuid)) {
                result = waypoint;
                break;
            }
        }

        if (result == null) {
            for (WptDatabase database : databases) {
                OverlayItem item;
                ArrayList<OverlayItem> waypoints2 = database.getImages();
                for (OverlayItem waypoints2a : waypoints2) {
                    item = waypoints2a;
                    if (item.getUuid().equals(uuid)) {
                        return item;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Only draggable waypoints are persisted; others return false.
     */
    public boolean trySaveWaypoint(OverlayItem waypoint) {
        boolean result = false;
        if (waypoint.isDraggable()) {
            waypointStore.save(waypoint);
            result = true;
        }
        return result;
    }

    /**
     * Returns the first clickable waypoint in the user group, or null.
     */
    public OverlayItem findFlaggedWaypoint() {
        ArrayList<OverlayItem> waypoints = userGroup.getWaypoints();
        for (OverlayItem waypoint : waypoints) {
            if (waypoint.isClickable()) {
                return waypoint;
            }
        }
        return null;
    }

    /**
     * Saves only when a route was actually removed.
     */
    public void removeRoute(UUID uuid) {
        Route route = findRoute(uuid);
        if (route != null) {
            routes.remove(route);
            saveRoutes();
        }
    }

    /**
     * The flag is cleared even when there was no target.
     */
    public void clearNavigationWaypoint() {
        if (navigationWaypoint != null) {
            navigationWaypoint.setActive(false);
            navigationWaypoint = null;
            selectedPoint = null;
        }
        navigationActive = false;
    }

    /**
     * Private, so instances only come from initialize, which also calls loadSettings; the
     * preferences stay null until then.
     */
    private WaypointManager(Handler handler, WaterwayNetwork network) {
        selectedWaypoint = null;
        following = false;
        navigationWaypoint = null;
        selectedPoint = null;
        mapPosition = null;
        importing = false;
        defaultSymbolType = null;
        displaySettings = new DisplaySettings();
        scale = 3.0f;
        routes = new ArrayList<Route>();
        calcTasks = new Hashtable<Route, RoutePlanningTask>();

        this.handler = handler;
        this.calcTask = null;
        this.navigator = null;

        this.trackingEnabled = true;
        this.selectedPoint = null;

        settingsPrefs = null;
        visibleGroupPrefs = null;

        waterBodyMask = 0;

        this.following = false;

        // The wrapper makes single add and remove calls thread-safe, but iteration still needs the
        // synchronized blocks used in this class.
        groups = Collections.synchronizedList(new ArrayList<WaypointGroup>());

        this.selectedWaypoint = null;
        this.navigationWaypoint = null;
    }

    public void stopNavigation() {
        if (navigator != null) {
            // The route is read before navigator is cleared. Clearing first makes calculateRoute
            // plan afresh rather than hand the route back to the stopped tracker.
            Route route = navigator.getRoute();

            navigator = null;

            calculateRoute(route);

            navigationActive = false;
        }
    }

    public void stopFollowingRoute() {
        // An emptied route is removed, which saves the list; otherwise the change is saved
        // directly.
        Route route = findActiveRoute();
        if (route != null) {
            route.setActive(false);
            if (route.getPointCount() == 0) {
                removeRoute(route.getId());
            } else {
                saveRoutes();
            }
       }
    }

    public void saveGroupVisibility() {
        // Clears every stored key first, so entries for groups no longer in the list are dropped.
        // The keys match those read by DatabaseLoadTask, and visibleGroupPrefs must have been set
        // by loadSettings.
        SharedPreferences.Editor editor = visibleGroupPrefs.edit();
        editor.clear();
        synchronized (groups) {
            for (WaypointGroup group : groups) {
                if (group.getName() == null) {
                    editor.putBoolean("GrpNull", group.isVisible());
                } else {
                    editor.putBoolean("DB" + group.getDatabase().getDatabaseId(), group.getDatabase().isVisible());
                    editor.putBoolean("Grp" + group.getName(), group.isVisible());
                }
            }
        }
        // commit writes synchronously.
        editor.commit();
    }

    /**
     * Writes the whole list to the same route file that loadRoutes reads; an IOException yields
     * false.
     */
    public boolean saveRoutes() {
        RouteFile file = new RouteFile(this, WaterwayNetwork.getInstance(), "seltefen/Seltefen.WptDB.Routes");
        try {
            return file.save(routes);

        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Rewrites the settings file with one state per route, under the key that restoreRouteStates
     * reads.
     */
    void saveRouteStates() {
        SharedPreferences.Editor editor = settingsPrefs.edit();
        editor.clear();
        for (Route pRoute : routes) {
            String key = "RTESTATE" + pRoute.getId();
            int nState = pRoute.getState();
            editor.putInt(key, nState);
        }
        editor.commit();
    }
}
