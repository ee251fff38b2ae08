/*
 * Keeps the app's user settings in one private SharedPreferences file, reached through a lazily
 * created singleton. getInstance returns the shared object, and init must be called with a Context
 * before anything touches storage. Until init runs, each reader returns a fallback without
 * touching storage (getEditor throws instead) and each setter returns without writing. After init,
 * readers fall back to a literal, a value from the app's resources via the stored Context, or a
 * default the caller passes. Several display toggles take their default from an activation code
 * number looked up on each call, so only a stored user choice overrides it. Writes use commit, and
 * a few getters also write, to clamp a value or consume a one-time flag.
 */
package app.settings;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Calendar;

import app.actcode.ActCodeStore;
import app.actcode.DeviceId;
import app.core.AngleFormatter;
import app.core.BoolDefaults;
import app.core.Dimens;
import app.core.StringDefaults;
import app.core.UnitConverter;

import waterway.RegionMasks;

public class SettingsStore {

    /**
     * The one shared object, created on the first getInstance call and never cleared, so every
     * caller sees the same preferences and initialized state.
     */
    private static SettingsStore instance;
    /**
     * Set only by init and never reset. Every method but getSpeedConversionFactor checks it first,
     * so calls made before init never reach the null sharedPreferences field.
     */
    private boolean initialized = false;

    /**
     * Kept after init for the resource-backed defaults (string, integer and boolean resources) and
     * for the device id and package name used in the activation lookups.
     */
    private Context context;
    // The shared preferences.
    private SharedPreferences sharedPreferences = null;

    /**
     * Private so that getInstance is the only way to obtain an instance.
     */
    private SettingsStore() {

    }

    /**
     * Synchronized so that two threads making the first call still end up sharing one instance.
     * init itself has no locking, so it should run before other threads read settings.
     */
    public static synchronized SettingsStore getInstance() {
        if (SettingsStore.instance == null) {
            SettingsStore.instance = new SettingsStore();
        }
        return SettingsStore.instance;
    }


    /**
     * Can be called again. A later call replaces the stored context and reopens the same named
     * preferences file, so stored values survive re-initialisation.
     */
    public void init(Context context) {
        this.context = context;
        // MODE_PRIVATE restricts the file to this app. The name must stay the same, because a
        // different name would start from an empty file and every getter would return its default.
        this.sharedPreferences = context.getSharedPreferences("Seltefen.DKW1800.Settings", Context.MODE_PRIVATE);
        this.initialized = true;
    }

    public boolean isInitialized() {
        return this.initialized;
    }

    //Own-ship properties and data
    public String getOwnShipName() {
        // This literal matches the stored-key default below, so the caller gets the same name
        // whether init has not run or no name was ever saved.
        if (!this.initialized) {
            return "My Ship";
        }
        return sharedPreferences.getString("ownShipName", "My Ship");
    }


    /**
     * The uninitialized fallback is a literal, while the initialized default comes from a string
     * resource. The two agree only if the resource holds the same number.
     */
    public float getOwnShipWidth() {
        if (!this.initialized) {
            return 3.6f;
        }
        // The default is kept as text in a string resource and parsed on every call. If the
        // resource is not a valid float, Float.parseFloat throws NumberFormatException even when a
        // value is stored, because parsing happens before the lookup.
        String w = context.getString(StringDefaults.ownShipWidth);
        float width = Float.parseFloat(w);
        return (float) sharedPreferences.getFloat("ownShipWidth", width);
    }

    public float getOwnShipHeight() {
        if (!this.initialized) {
            return 3.3f;
        }
        // Same resource-then-parse pattern as the width: a malformed resource throws before the
        // stored value is read.
        String h = context.getString(StringDefaults.ownShipHeight);
        float height = Float.parseFloat(h);
        return (float) sharedPreferences.getFloat("ownShipHeight", height);
    }

    public float getOwnShipDepth() {
        if (!this.initialized) {
            return 1.7f;
        }
        // Same pattern for the depth. The resource text is parsed on every call, even when a
        // stored value exists.
        String d = context.getString(StringDefaults.ownShipDepth);
        float depth = Float.parseFloat(d);
        return (float) sharedPreferences.getFloat("ownShipDepth", depth);
    }

    /**
     * Both the uninitialized path and the missing-key path give 5.4, so the result does not depend
     * on whether init ran.
     */
    public float getOwnShipGpsPositionX() {
        if (!this.initialized) {
            return 5.4f;
        }
        return (float) sharedPreferences.getFloat("ownShipGpsPositionX", 5.4f);
    }

    public float getOwnShipGpsPositionY() {
        if (!this.initialized) {
            return 0.0f;
        }
        return (float) sharedPreferences.getFloat("ownShipGpsPositionY", 0.0f);
    }

    public float getOwnShipLength() {
        if (!this.initialized) {
            return 10.8f;
        }
        // Length follows the same resource-parse pattern as the other hull dimensions. The
        // uninitialized fallback 10.8 is a separate literal.
        String length = context.getString(StringDefaults.ownShipLength);
        float defaultLength = Float.parseFloat(length);
        return (float) sharedPreferences.getFloat("ownShipLength", defaultLength);
    }

    public float getOwnShipMinDepthTolerance() {
        if (!this.initialized) {
            return 0.2f;
        }
        return sharedPreferences.getFloat("ownShipMinDepthTolerance", 0.2f);
    }

    public float getOwnShipCruisingSpeed() {
        if (!this.initialized) {
            return 3.0f;
        }
        return (float) sharedPreferences.getFloat("ownShipCruisingSpeed", 3.0f);
    }


    /**
     * The key is upper case, unlike the own-ship keys, and lookups are case-sensitive, so any
     * writer must use exactly this spelling.
     */
    public float getSounderOffsetKeel() {
        if (!this.initialized) {
            return 0.0f;
        }
        // Parsed from a string resource like the hull dimensions. Before init the method returns
        // 0.0 without reading the resource.
        String offset = context.getString(StringDefaults.sounderOffsetKeel);
        float offsetKeel = Float.parseFloat(offset);
        return (float) sharedPreferences.getFloat("SOUNDER_OFFSET_KEEL", offsetKeel);
    }

    public float getSounderOffsetSurface() {
        if (!this.initialized) {
            return 0.0f;
        }
        // Same pattern as the keel offset, with its own resource and key.
        String offset = context.getString(StringDefaults.sounderOffsetSurface);
        float offsetSurface = Float.parseFloat(offset);
        return (float) sharedPreferences.getFloat("SOUNDER_OFFSET_SURFACE", offsetSurface);
    }

    /**
     * 0 is returned both before init and when no number was stored, so callers cannot tell those
     * cases apart from the value.
     */
    public int getOwnShipMmsi() {
        if (!this.initialized) {
            return 0;
        }
        return sharedPreferences.getInt("ownShipMmsi", 0);
    }

    /**
     * Stored as an int, not a boolean. Only the value 2 reads as true, so a missing key (default
     * 1) or any other stored number reads as false.
     */
    public boolean isOwnShipShippingClass() {
        if (!this.initialized) {
            return false;
        }
        int shipShippingClass = sharedPreferences.getInt("ownShipShippingClass", 1);
        return (shipShippingClass == 2);
    }

    /**
     * The boolean is encoded as 2 for true and 1 for false, matching the read side, which tests
     * only for 2.
     */
    public void setOwnShipShippingClass(boolean recreational) {
        if (!this.initialized) {
            return;
        }
        int shipShippingClass = recreational ? 2 : 1;
        // commit writes synchronously and returns whether the write succeeded. That result is
        // discarded here and in every other setter.
        sharedPreferences.edit().putInt("ownShipShippingClass", shipShippingClass)
                .commit();
    }

    //GPS / Tracking
    public int getTrackInterval() {
        // Before init this returns 2000 directly, without the resource lookup or the upper-bound
        // check below.
        if (!this.initialized) {
            return 2000;
        }

        // The default comes from an integer resource and is fetched on every call, even when a
        // value is stored.
        int trackInterval = sharedPreferences.getInt("trackInterval",
                this.context.getResources().getInteger(Dimens.trackInterval));
        // Values above 600000 are replaced by the resource default and written back, so the next
        // read returns it directly. For example, a stored 900000 becomes the resource value, while
        // 600000 itself passes unchanged. There is no lower bound: 0 or a negative number is
        // returned as stored.
        if (trackInterval > 600000) {
            trackInterval = context.getResources().getInteger(Dimens.trackInterval);
            // This getter writes, so reading the interval can change the file. The write happens
            // only when the stored value was out of range.
            sharedPreferences.edit().putInt("trackInterval", trackInterval).commit();
        }
        return trackInterval;
    }

    public boolean isGpsFollow() {
        if (!this.initialized) {
            return false;
        }
        return sharedPreferences.getBoolean("gpsFollow", false);
    }

    /**
     * Writes nothing before init, so a toggle made then is lost rather than queued.
     */
    public void setGpsFollow(boolean gpsFollow) {
        if (!this.initialized) {
            return;
        }
        sharedPreferences.edit().putBoolean("gpsFollow", gpsFollow).commit();

    }

    public boolean isGpsFilter() {
        if (!this.initialized) {
            return false;
        }
        return sharedPreferences.getBoolean("gpsFilter", false);
    }

    public void setRunningTrackFilename(String filename) {
        if (!this.initialized) {
            return;
        }
        // A null name is ignored and the previously stored name stays. An empty string is stored
        // and then reads the same as "never set".
        if (filename != null) {
            sharedPreferences.edit().putString("running track filename", filename).commit();
        }
    }

    /**
     * An empty string covers both "not initialized" and "never stored", so callers should treat it
     * as no running track.
     */
    public String getRunningTrackFilename() {
        if (!this.initialized) {
            return "";
        }
        return sharedPreferences.getString("running track filename", "");
    }

    /**
     * The stamp is only written here. No method in this class reads the key back.
     */
    public void setLastUpdate(long time) {

        if (!this.initialized) {
            return;
        }
        sharedPreferences.edit().putLong("lastUpdate", time).commit();

    }

    //GUI Settings
    public boolean isFullscreen() {
        // Defaults to fullscreen both before init and when the user never chose, so the two cases
        // look the same.
        if (!this.initialized) {
            return true;
        }
        return sharedPreferences.getBoolean("fullscreen", true);
    }

    /**
     * Uses contains, so the stored value is irrelevant: any entry under the key reads as true.
     * setFullscreenChanged adds or removes the entry to switch it.
     */
    public boolean isFullscreenChanged() {
        if (!this.initialized) {
            return false;
        }
        return sharedPreferences.contains("fullscreenChanged");
    }

    public boolean isSoundAlarm() {
        if (!this.initialized) {
            return false;
        }
        return sharedPreferences.getBoolean("soundAlarm", false);
    }

    public boolean isShowOnChartDimscreen() {
        if (!this.initialized) {
            return false;
        }
        return sharedPreferences.getBoolean("showOnChartDimscreen", false);
    }

    public boolean isShowOnChartHideUi() {
        if (!this.initialized) {
            return false;
        }
        return sharedPreferences.getBoolean("SHOWONCHART_HIDE_UI", false);
    }

    public boolean isShowNewsAtStart() {
        if (!this.initialized) {
            return true;
        }
        return sharedPreferences.getBoolean("showNewsAtStart", true);
    }

    public boolean isCompassApplyDeclination() {
        if (!this.initialized) {
            return true;
        }
        return sharedPreferences.getBoolean("COMPASS_APPLY_DECLINATION", true);
    }

    public boolean isAisCpaAlarm() {
        if (!this.initialized) {
            return true;
        }
        return sharedPreferences.getBoolean("aisCpaAlarm",
                true);
    }

    /**
     * Same literal in both fallback paths. The unit of this integer is fixed by whatever code
     * consumes it, not here.
     */
    public int getAisCpaCritical() {
        if (!this.initialized) {
            return 1000;
        }
        return sharedPreferences.getInt("aisCpaCritical",
                1000);
    }

    public int getAisTCpaCritical() {
        if (!this.initialized) {
            return 6;
        }
        return sharedPreferences.getInt("aisTCpaCritical",
                6);
    }

    /**
     * Same shape as the other AIS integers. 6 is returned before init and when nothing was stored.
     */
    public int getAisTimeOut() {
        if (!this.initialized) {
            return 6;
        }
        return sharedPreferences.getInt("aisTimeOut",
                6);
    }

    /**
     * Before init this is a literal true. After init, a missing key falls back to a boolean
     * resource, which may hold a different value.
     */
    public boolean isUnitsNautical() {
        if (!this.initialized) {
            return true;
        }
        return sharedPreferences.getBoolean("unitsNautical",
                this.context.getResources().getBoolean(BoolDefaults.unitsNautical));
    }

    /**
     * Units are stored as their integer codes and turned back into enum values with fromCode.
     * Writers must store getCode() values for the round trip to work.
     */
    public UnitConverter.Unit getDistanceUnitSmall() {
        if (!this.initialized) {
            return UnitConverter.Unit.M;
        }
        return UnitConverter.Unit.fromCode(sharedPreferences.getInt("unitDistanceSmall",
                UnitConverter.Unit.M.getCode()));

    }

    /**
     * The stored default is NMILE's code, so a missing key and the uninitialized path both give
     * NMILE.
     */
    public UnitConverter.Unit getDistanceUnitLarge() {
        if (!this.initialized) {
            return UnitConverter.Unit.NMILE;
        }
        return UnitConverter.Unit.fromCode(sharedPreferences.getInt("unitDistanceLarge",
                UnitConverter.Unit.NMILE.getCode()));

    }

    /**
     * Same code round trip as the distance units, with KNOT as the fallback.
     */
    public UnitConverter.Unit getSpeedUnit() {
        if (!this.initialized) {
            return UnitConverter.Unit.KNOT;
        }
        return UnitConverter.Unit.fromCode(sharedPreferences.getInt("unitSpeed",
                UnitConverter.Unit.KNOT.getCode()));

    }

    /**
     * A fixed value that ignores the preferences file and the initialized flag, so it is usable
     * before init.
     */
    public float getSpeedConversionFactor() {
        return 0.25722f;
    }

    public int getWwNetworkWaterbodyMask() {
        // Read before the init check, so the full region mask is the fallback in both cases. A
        // stored 0 would select no regions rather than all of them.
        int defaultMask = RegionMasks.allRegionsMask;
        if (!this.initialized) {
            return defaultMask;
        }
        return sharedPreferences.getInt("wwNetworkWaterbodyMask",
                defaultMask);
    }

    /**
     * Same split as isUnitsNautical: a literal true before init, a boolean resource when the key
     * is missing.
     */
    public boolean isLoadWWNetwork() {
        if (!this.initialized) {
            return true;
        }
        return sharedPreferences.getBoolean("loadWWNetwork",
                this.context.getResources().getBoolean(BoolDefaults.loadWWNetwork));
    }

    public float getLightenFactor() {
        if (!this.initialized) {
            return 0.5f;
        }
        return (float) sharedPreferences.getFloat("lightenFactor", (float) 0.5);
    }

    /**
     * 12 is the level the map starts at when nothing was saved. setZoomLevel stores any int
     * without range checks.
     */
    public int getZoomLevel() {
        if (!this.initialized) {
            return 12;
        }
        return sharedPreferences.getInt("zoomLevel", 12);
    }

    public void setZoomLevel(int zoomlevel) {
        if (!this.initialized) {
            return;
        }
        sharedPreferences.edit().putInt("zoomLevel", zoomlevel).commit();
    }

    /**
     * The caller's default is returned both before init and when no centre was saved, so the
     * caller decides the initial map position.
     */
    public float getCenterX(float def) {
        if (!this.initialized) {
            return def;
        }
        return (float) sharedPreferences.getFloat("centerX", def);
    }

    public float getCenterY(float def) {
        if (!this.initialized) {
            return def;
        }
        return (float) sharedPreferences.getFloat("centerY", def);
    }

    /**
     * X and Y are written by separate commits. A reader running between the two calls can see a
     * new X with the old Y.
     */
    public void setCenterX(float x) {
        if (!this.initialized) {
            return;
        }
        sharedPreferences.edit().putFloat("centerX", x).commit();
    }

    public void setCenterY(float y) {
        if (!this.initialized) {
            return;
        }
        sharedPreferences.edit().putFloat("centerY", y).commit();
    }

    /**
     * The caller supplies the default. The stored int is returned as is, with no check that it
     * names a valid mode.
     */
    public int getFollowMode(int def) {
        if (!this.initialized) {
            return def;
        }
        return sharedPreferences.getInt("FOLLOW_MODE", def);
    }

    public void setFollowMode(int followMode) {
        if (!this.initialized) {
            return;
        }
        sharedPreferences.edit().putInt("FOLLOW_MODE", followMode).commit();
    }

    public boolean isDisplaySog() {
        if (!this.initialized) {
            return true;
        }
        return sharedPreferences.getBoolean("displaySog",
                true);
    }


    public boolean isDisplayPos() {
        if (!this.initialized) {
            return true;
        }
        return sharedPreferences.getBoolean("displayPos",
                true);
    }

    public boolean isDisplayCog() {
        if (!this.initialized) {
            return true;
        }
        return sharedPreferences.getBoolean("displayCog",
                true);
    }

    public boolean isDisplayCogSog() {
        if (!this.initialized) {
            return true;
        }
        return sharedPreferences.getBoolean("displayCogSog",
                true);
    }

    /**
     * Before init this is a literal 1000. After init, a missing key falls back to an integer
     * resource that is read on every call.
     */
    public int getScreenUpdateInterval() {
        if (!this.initialized) {
            return 1000;
        }

        int defInterval = this.context.getResources().getInteger(Dimens.screenUpdateInterval);
        // The key is all lower case ("screenupdateInterval"), unlike the method name. Keys are
        // case-sensitive, so any writer must use this exact spelling.
        return sharedPreferences.getInt("screenupdateInterval", defInterval);
    }

    /**
     * Like the follow mode, the default comes from the caller and any stored int is passed through
     * unchecked.
     */
    public int getTrackingStatus(int def) {
        if (!this.initialized) {
            return def;
        }
        return sharedPreferences.getInt("tracking_status", def);
    }

    public void setTrackingStatus(int tracking_status) {
        if (!this.initialized) {
            return;
        }
        sharedPreferences.edit().putInt("tracking_status", tracking_status).commit();
    }

    public boolean isRealtimeMode() {
        if (!this.initialized) {
            return true;
        }
        // Realtime mode is on unless the user stored false.
        return sharedPreferences.getBoolean("REALTIME_MODE", true);
    }

    public void setRealtimeMode(boolean realtimeMode) {
        if (!this.initialized) {
            return;
        }
        sharedPreferences.edit().putBoolean("REALTIME_MODE", realtimeMode).commit();
    }

    public long getTimebarValue() {
        // The clock is read before the init check, so both fallbacks give the current time. Two
        // calls without a stored value therefore return different numbers.
        long now = Calendar.getInstance().getTimeInMillis();
        if (!this.initialized) {
            return now;
        }
        return sharedPreferences.getLong("TIMEBAR_VALUE", now);
    }

    public void setTimebarValue(long value) {
        if (!this.initialized) {
            return;
        }
        // Stores any long, with no check against the current time.
        sharedPreferences.edit().putLong("TIMEBAR_VALUE", value).commit();
    }

    /**
     * Before init the literal 18520 is returned. After init, the default is parsed from a string
     * resource on every call and can throw NumberFormatException if that text is not a float.
     */
    public float getAisFilterDistance() {
        if (!this.initialized) {
            return 18520.0f;
        }
        String dist = context.getString(StringDefaults.aisFilterDistance);
        float defaultDistance = Float.parseFloat(dist);
        return (float) sharedPreferences.getFloat("aisFilterDistance", defaultDistance);
    }

    public boolean isAisFilterDistanceOn() {
        if (!this.initialized) {
            return false;
        }
        // This key spells "aisfilterDistanceOn" with a lower-case f, unlike "aisFilterDistance"
        // above. Lookups are case-sensitive, so writers must match it exactly.
        return sharedPreferences.getBoolean("aisfilterDistanceOn", false);
    }

    public boolean isAisFilterNames() {
        if (!this.initialized) {
            return true;
        }
        return sharedPreferences.getBoolean("aisFilterNames", true);
    }

    public boolean isAisFilterOwnShip() {
        if (!this.initialized) {
            return true;
        }
        return sharedPreferences.getBoolean("aisFilterOwnShip",
                true);
    }

    public boolean isAisFilterSpeed() {
        if (!this.initialized) {
            return true;
        }
        return sharedPreferences.getBoolean("aisFilterSpeed",
                true);
    }

    public boolean isAisFilterMovingShips() {
        if (!this.initialized) {
            return false;
        }
        return sharedPreferences.getBoolean("aisFilterMovingShips",
                false);
    }

    public boolean isAisFilterMovingShipsLabel() {
        if (!this.initialized) {
            return true;
        }
        return sharedPreferences.getBoolean("aisFilterMovingShipsLabel",
                true);
    }

    public boolean isShowCenterButton() {
        if (!this.initialized) {
            return true;
        }
        return sharedPreferences.getBoolean("showCenterButton",
                true);
    }

    public boolean isNavigationWaypointAlarmOn() {
        if (!this.initialized) {
            return false;
        }
        return sharedPreferences.getBoolean("navigationWaypointAlarmOn",
                false);
    }

    public boolean isNavigationWaypointAlarmSound() {
        if (!this.initialized) {
            return true;
        }
        return sharedPreferences.getBoolean("navigationWaypointAlarmSound",
                true);
    }

    public boolean isNavigationWaypointAlarmVisual() {
        if (!this.initialized) {
            return true;
        }
        return sharedPreferences.getBoolean("navigationWaypointAlarmVisual",
                true);
    }

    /**
     * An int read with 50 as the default. setNavigationWaypointAlarmDistanceM stores any int,
     * including 0 or negative values.
     */
    public int getNavigationWaypointAlarmDistanceM() {
        if (!this.initialized) {
            return 50;
        }
        return sharedPreferences.getInt("navigationWaypointAlarmDistanceM",
                50);
    }

    public boolean isPreventSleep() {
        if (!this.initialized) {
            return true;
        }
        return sharedPreferences.getBoolean("preventSleep",
                true);
    }

    public boolean isRouteAutoSwitchPoints() {
        if (!this.initialized) {
            return true;
        }
        return sharedPreferences.getBoolean("routeAutoSwitchPoints",
                true);
    }

    public boolean isRouteShowDistances() {
        if (!this.initialized) {
            return true;
        }
        return sharedPreferences.getBoolean("routeShowDistances",
                true);
    }

    public boolean isRouteShowTimings() {
        if (!this.initialized) {
            return false;
        }
        return sharedPreferences.getBoolean("routeShowTimings",
                false);
    }

    public boolean isRouteShowNameLabel() {
        if (!this.initialized) {
            return true;
        }
        return sharedPreferences.getBoolean("routeShowNameLabel",
                true);
    }

    /**
     * Threshold for the depth alarm, 2.0 in both fallback paths. setAlarmDepthThresholdM writes
     * the same key.
     */
    public float getAlarmDepthThresholdM() {
        if (!this.initialized) {
            return 2.0f;
        }
        return (float) sharedPreferences.getFloat("ALARM_DEPTH_THRESHOLD_M", 2.0f);
    }

    public boolean isAlarmDepthSoundEnabled() {
        if (!this.initialized) {
            return true;
        }
        return sharedPreferences.getBoolean("ALARM_DEPTH_SOUND_ENABLED",
                true);
    }

    public boolean isAlarmDepthVisualEnabled() {
        if (!this.initialized) {
            return true;
        }
        return sharedPreferences.getBoolean("ALARM_DEPTH_VISUAL_ENABLED",
                true);
    }

    public boolean isAlarmDepthOn() {
        if (!this.initialized) {
            return false;
        }
        return sharedPreferences.getBoolean("ALARM_DEPTH_ON",
                false);
    }


    public boolean isAlarmRouteswitchOn() {
        if (!this.initialized) {
            return false;
        }
        return sharedPreferences.getBoolean("ALARM_ROUTESWITCH_ON",
                false);
    }

    public boolean isAlarmRouteswitchSoundEnabled() {
        if (!this.initialized) {
            return true;
        }
        return sharedPreferences.getBoolean("ALARM_ROUTESWITCH_SOUND_ENABLED",
                true);
    }

    public boolean isAlarmRouteswitchVisualEnabled() {
        if (!this.initialized) {
            return true;
        }
        return sharedPreferences.getBoolean("ALARM_ROUTESWITCH_VISUAL_ENABLED",
                true);
    }

    /**
     * This group of setters goes through getEditor, which throws before init. The early return
     * keeps them from reaching it, so they stay silent no-ops like the other setters.
     */
    public void setAlarmDepthThresholdM(float depth) {
        if (!this.initialized) {
            return;
        }
        this.getEditor().putFloat("ALARM_DEPTH_THRESHOLD_M", depth).commit();
    }

    public void setAlarmDepthSoundEnabled(boolean enabled) {
        if (!this.initialized) {
            return;
        }
        this.getEditor().putBoolean("ALARM_DEPTH_SOUND_ENABLED", enabled).commit();
    }

    public void setAlarmDepthVisualEnabled(boolean enabled) {
        if (!this.initialized) {
            return;
        }
        this.getEditor().putBoolean("ALARM_DEPTH_VISUAL_ENABLED", enabled).commit();
    }

    public void setAlarmDepthOn(boolean isOn) {
        if (!this.initialized) {
            return;
        }
        this.getEditor().putBoolean("ALARM_DEPTH_ON", isOn).commit();
    }

    public void setAlarmRouteswitchOn(boolean isOn) {
        if (!this.initialized) {
            return;
        }
        this.getEditor().putBoolean("ALARM_ROUTESWITCH_ON", isOn).commit();
    }

    public void setAlarmRouteswitchSoundEnabled(boolean enabled) {
        if (!this.initialized) {
            return;
        }
        this.getEditor().putBoolean("ALARM_ROUTESWITCH_SOUND_ENABLED", enabled).commit();
    }

    public void setAlarmRouteswitchVisualEnabled(boolean enabled) {
        if (!this.initialized) {
            return;
        }
        this.getEditor().putBoolean("ALARM_ROUTESWITCH_VISUAL_ENABLED", enabled).commit();
    }

    public void setNavigationWaypointAlarmSound(boolean alarm) {
        if (!this.initialized) {
            return;
        }
        this.getEditor().putBoolean("navigationWaypointAlarmSound", alarm).commit();
    }

    public void setNavigationWaypointAlarmVisual(boolean alarm) {
        if (!this.initialized) {
            return;
        }
        this.getEditor().putBoolean("navigationWaypointAlarmVisual", alarm).commit();
    }

    public boolean isAisShipsOnScale() {
        if (!this.initialized) {
            return true;
        }
        return sharedPreferences.getBoolean("aisShipsOnScale",
                true);
    }

    public boolean isAisShowVrel() {
        if (!this.initialized) {
            return true;
        }
        return sharedPreferences.getBoolean("aisShowVrel",
                true);
    }

    public boolean isAisShowPredictedTrack() {
        if (!this.initialized) {
            return true;
        }
        return sharedPreferences.getBoolean("aisShowPredictedTrack",
                true);
    }

    /**
     * Stored as an integer code and converted with fromCode, with AFDEGMIN's code as the
     * missing-key default.
     */
    public AngleFormatter.FormatType getPositionFormat() {
        if (!this.initialized) {
            return AngleFormatter.FormatType.AFDEGMIN;
        }
        return AngleFormatter.FormatType.fromCode(sharedPreferences.getInt("positionFormat",
                AngleFormatter.FormatType.AFDEGMIN.getCode()));
    }

    public void setNavigationWaypointAlarmOn(boolean alarm) {
        if (!this.initialized) {
            return;
        }
        this.getEditor().putBoolean("navigationWaypointAlarmOn", alarm).commit();
    }


    public void setNavigationWaypointAlarmDistanceM(int dist) {
        if (!this.initialized) {
            return;
        }
        this.getEditor().putInt("navigationWaypointAlarmDistanceM", dist).commit();
    }

    public boolean isShowScaleBar() {
        if (!this.initialized) {
            return true;
        }
        return sharedPreferences.getBoolean("showScaleBar", false);
    }

    /**
     * Each call re-derives the device id and looks up the activation code, so this is more
     * expensive than the plain flag getters. The lookup runs even when the user already stored a
     * choice.
     */
    public boolean isShowAisTargets() {
        if (!this.initialized) {
            return false;
        }

        //By default, we do not show AIS Targets.
        boolean show = false;

        String deviceId = DeviceId.getDeviceId2(this.context);
        int actCodeNumber = ActCodeStore.getInstance().getActCodeNumber(context.getPackageName(),
                deviceId, context.getResources().getInteger(Dimens.productId));

        // Any of these four code numbers turns the default on. Other numbers leave it off until
        // the user stores true.
        if (actCodeNumber == 69632 || actCodeNumber == 102402
                || actCodeNumber == 69633 || actCodeNumber == 102403) {
            show = true;
        }

        // A stored value always wins. The activation check only decides what a user who never
        // touched the switch sees.
        return this.sharedPreferences.getBoolean("showAisTargets", show);
    }


    /**
     * Uses the same activation lookup as isShowAisTargets, but only two of those four numbers
     * enable the default here, so some codes that show AIS targets still leave the wind vector
     * off.
     */
    public boolean isShowWindVector() {
        if (!this.initialized) {
            return false;
        }

        boolean show = false;

        String deviceId = DeviceId.getDeviceId2(this.context);

        int actCodeNumber = ActCodeStore.getInstance().getActCodeNumber(context.getPackageName(),
                deviceId, context.getResources().getInteger(Dimens.productId));

        if (actCodeNumber == 69633 ||
                actCodeNumber == 102403) {
            show = true;
        }

        return this.sharedPreferences.getBoolean("showWindVector", show);
    }

    /**
     * Same four-number activation check as the AIS targets and the compass. setShowMeteoTides
     * writes the key that overrides it.
     */
    public boolean isShowMeteoTides() {
        if (!this.initialized) {
            return false;
        }

        boolean show = false;

        String deviceId = DeviceId.getDeviceId2(this.context);

        int actCodeNumber = ActCodeStore.getInstance().getActCodeNumber(context.getPackageName(),
                deviceId, context.getResources().getInteger(Dimens.productId));

        if (actCodeNumber == 69632 || actCodeNumber == 102402
                || actCodeNumber == 69633 || actCodeNumber == 102403) {
            show = true;
        }

        return this.sharedPreferences.getBoolean("showMeteoTides", show);

    }

    public void setShowMeteoTides(boolean show) {
        if (!this.initialized) {
            return;
        }
        this.getEditor().putBoolean("showMeteoTides", show).commit();
    }

    public boolean isShowTimebar() {
        if (!this.initialized) {
            return false;
        }
        boolean show = false;

        // The activation code is looked up, but the timebar stays off by default.
        String deviceId = DeviceId.getDeviceId2(this.context);
        int actCodeNumber = ActCodeStore.getInstance().getActCodeNumber(this.context.getPackageName(),
                deviceId, context.getResources().getInteger(Dimens.productId));

        return this.sharedPreferences.getBoolean("showTimebar", show);
    }

    /**
     * The flag is only written here. No getter in this class reads "loadWWNetworkOk".
     */
    public void setLoadWWNetworkOk(boolean b) {
        if (!this.initialized) {
            return;
        }
        this.getEditor().putBoolean("loadWWNetworkOk", b).commit();
    }

    public boolean isShowLabelBackground() {
        if (!this.initialized) {
            return true;
        }
        return sharedPreferences.getBoolean("showLabelBackground",
                true);
    }

    public boolean isShowUserWptNames() {
        if (!this.initialized) {
            return true;
        }
        return sharedPreferences.getBoolean("showUserWptNames",
                true);
    }

    public boolean isShowWptNames() {
        if (!this.initialized) {
            return false;
        }
        return sharedPreferences.getBoolean("showWptNames",
                false);
    }

    public boolean isShowWptSubNames() {
        if (!this.initialized) {
            return true;
        }
        return sharedPreferences.getBoolean("showWptSubNames",
                true);
    }

    public boolean isShowWaypoints() {
        if (!this.initialized) {
            return true;
        }
        return sharedPreferences.getBoolean("showWaypoints",
                true);
    }

    public void setShowWaypoints(boolean show) {
        if (!this.initialized) {
            return;
        }
        this.getEditor().putBoolean("showWaypoints", show).commit();
    }

    /**
     * Unlike the other methods, this throws a RuntimeException before init instead of returning
     * quietly. Each call returns a fresh editor whose changes are kept only after commit or apply.
     */
    public SharedPreferences.Editor getEditor() {
        if (!this.initialized) {
            throw new RuntimeException("StSettingsInterface not initialized.");
        }
        return sharedPreferences.edit();
    }

    public boolean isShowDepthLabel() {
        if (!this.initialized) {
            return true;
        }
        return sharedPreferences.getBoolean("showDepthLabel",
                true);
    }

    public boolean isShowWWNetwork() {
        if (!this.initialized) {
            return true;
        }
        return sharedPreferences.getBoolean("showWWNetwork",
                true);
    }

    public boolean isShowWWSectionKms() {
        if (!this.initialized) {
            return true;
        }
        return sharedPreferences.getBoolean("showWWSectionKms",
                true);
    }

    public boolean isShowWWStructures() {
        if (!this.initialized) {
            return true;
        }
        return sharedPreferences.getBoolean("showWWStructures",
                true);
    }

    public boolean isShowWWStructureLabels() {
        if (!this.initialized) {
            return false;
        }
        return sharedPreferences.getBoolean("showWWStructureLabels",
                false);
    }

    public boolean isShowWWStructureNameLabels() {
        if (!this.initialized) {
            return true;
        }
        return sharedPreferences.getBoolean("showWWStructureNameLabels",
                true);
    }

    public void setShowOnChartDimscreen(boolean show) {
        if (!this.initialized) {
            return;
        }
        this.getEditor().putBoolean("showOnChartDimscreen", show).commit();
    }

    /**
     * Written only. No getter for this key exists in the class.
     */
    public void setFirstRunTimeInMillis(long millis) {
        if (!this.initialized) {
            return;
        }
        this.getEditor().putLong("FIRST_RUN_TIME_IN_MILLIS", millis).commit();
    }


    /**
     * Returns true at most once per install. On the first run (count 0 or 1) it clears the flag
     * without showing anything. On a later run, the first call finds the flag still at its default
     * true, clears it and returns true, and every call after that returns false.
     */
    public boolean isFirstRunDkwFolderCheck() {
        if (!this.initialized) {
            return false;
        }
        //on the first run, we don't show it, but we mark that we have shown it
        if (this.getRunCount() <= 1) {
            this.getEditor().putBoolean("FIRST_RUN_TARGET_API30_CHECK_DKW_FOLDER", false).commit();
            return false;
        }
        // The missing-key default true is what makes the first call on a second or later run
        // return true.
        boolean firstRunCheckDkwFolder = this.sharedPreferences.getBoolean("FIRST_RUN_TARGET_API30_CHECK_DKW_FOLDER",
                true);
        if (firstRunCheckDkwFolder) {
            //we will show it now, so set the flag
            this.getEditor().putBoolean("FIRST_RUN_TARGET_API30_CHECK_DKW_FOLDER", false).commit();
            return true;
        }
        return false;
    }

    /**
     * Same one-time logic as isFirstRunDkwFolderCheck, using its own key, so the two checks fire
     * independently of each other.
     */
    public boolean isFirstRunVendorFolderCheck() {
        if (!this.initialized) {
            return false;
        }
        //on the first run, we don't show it, but we mark that we have shown it
        if (this.getRunCount() <= 1) {
            this.getEditor().putBoolean("FIRST_RUN_TARGET_API30_CHECK_SELTEFEN_FOLDER", false).commit();
            return false;
        }
        boolean firstRunCheckVendorFolder = this.sharedPreferences.getBoolean("FIRST_RUN_TARGET_API30_CHECK_SELTEFEN_FOLDER",
                true);
        if (firstRunCheckVendorFolder) {
            //we will show it now, so set the flag
            this.getEditor().putBoolean("FIRST_RUN_TARGET_API30_CHECK_SELTEFEN_FOLDER", false).commit();
            return true;
        }
        return false;
    }

    /**
     * The run count is only stored here. Incrementing it is left to the caller, and the first-run
     * checks above depend on it being kept up to date.
     */
    public void setRunCount(int runCount) {
        if (!this.initialized) {
            return;
        }
        this.getEditor().putInt("RUN_COUNT", runCount).commit();
    }

    public int getRunCount() {
        if (!this.initialized) {
            // Integer.MAX_VALUE before init, so any "count <= N" test treats an uninitialized
            // store as an established install. A missing key gives 0 instead.
            return Integer.MAX_VALUE;
        }
        return sharedPreferences.getInt("RUN_COUNT",
                0);
    }

    public void setRunTimeToAskForRating(long millis) {
        if (!this.initialized) {
            return;
        }
        this.getEditor().putLong("RUN_TIME_TO_ASK_FOR_RATING", millis).commit();
    }

    /**
     * Long.MAX_VALUE in both fallback paths, so a "now >= this" comparison is never true until a
     * time is stored.
     */
    public long getRunTimeToAskForRating() {
        if (!this.initialized) {
            return Long.MAX_VALUE;
        }
        return sharedPreferences.getLong("RUN_TIME_TO_ASK_FOR_RATING",
                Long.MAX_VALUE);
    }

    public void setRunCountToAskForRating(int runCount) {
        if (!this.initialized) {
            return;
        }
        this.getEditor().putInt("RUN_COUNT_TO_ASK_FOR_RATING", runCount).commit();
    }

    /**
     * Returns -1 before init but 10 when initialized with no stored value. Callers comparing
     * against the run count get different results in those two cases.
     */
    public int getRunCountToAskForRating() {
        if (!this.initialized) {
            return -1;
        }
        return sharedPreferences.getInt("RUN_COUNT_TO_ASK_FOR_RATING",
                10);
    }


    public boolean isShowDistCircles() {
        if (!this.initialized) {
            return true;
        }
        return sharedPreferences.getBoolean("showDistCircles",
                true);
    }

    /**
     * Before init this is a literal 5. After init, a missing key falls back to an integer
     * resource, and stored values are not range-checked.
     */
    public int getNumberOfCircles() {
        if (!this.initialized) {
            return 5;
        }
        int defaultNumberOfCircles = this.context.getResources().getInteger(Dimens.numberOfCircles);
        int ret = sharedPreferences.getInt("numberOfCircles",
                defaultNumberOfCircles);
        return ret;
    }

    /**
     * Before init the literal 1852 is returned. After init, the default is parsed from a string
     * resource on every call.
     */
    public float getCircleDistance() {
        if (!this.initialized) {
            return 1852.0f;
        }

        String dist = context.getString(StringDefaults.circleDistance);
        float defaultDistance = Float.parseFloat(dist);

        return (float) sharedPreferences.getFloat("circleDistance", defaultDistance);
    }

    public void setFullscreenChanged(boolean v) {
        if (!this.initialized) {
            return;
        }
        // true stores an int under the key and false removes it, because isFullscreenChanged tests
        // only whether the key exists.
        if (v) {
            this.getEditor().putInt("fullscreenChanged", 1).commit();
        } else {
            this.getEditor().remove("fullscreenChanged").commit();
        }
    }

    /**
     * Same four-number activation default as the AIS targets. A stored user choice under
     * "showCompass" overrides it.
     */
    public boolean isShowCompass() {
        if (!this.initialized) {
            return false;
        }

        //By default, we do not show compass
        boolean show = false;

        String deviceId = DeviceId.getDeviceId2(this.context);
        int actCodeNumber = ActCodeStore.getInstance().getActCodeNumber(context.getPackageName(),
                deviceId, context.getResources().getInteger(Dimens.productId));

        if (actCodeNumber == 69632 || actCodeNumber == 102402
                || actCodeNumber == 69633 || actCodeNumber == 102403) {
            show = true;
        }

        return this.sharedPreferences.getBoolean("showCompass", show);
    }

    public boolean isShowChartBorders() {
        if (!this.initialized) {
            return true;
        }
        return sharedPreferences.getBoolean("showChartBorders",
                true);
    }

    public boolean isShowSmartLabels() {
        if (!this.initialized) {
            return true;
        }

        return sharedPreferences.getBoolean("showSmartLabels",
                true);
    }

    /**
     * Same key as the no-argument overload, but the caller's default replaces the fixed true both
     * before init and when nothing is stored.
     */
    public boolean isShowSmartLabels(boolean defaultValue) {
        if (!this.initialized) {
            return defaultValue;
        }

        return sharedPreferences.getBoolean("showSmartLabels",
                defaultValue);
    }

    /**
     * Same four-number activation default. setShowRoute writes the key that overrides it from then
     * on.
     */
    public boolean isShowRoute() {
        if (!this.initialized) {
            return false;
        }

        //By default, we show or do not show routes, depending on the App code
        boolean show = false;

        String deviceId = DeviceId.getDeviceId2(this.context);
        int actCodeNumber = ActCodeStore.getInstance().getActCodeNumber(context.getPackageName(),
                deviceId, context.getResources().getInteger(Dimens.productId));

        if (actCodeNumber == 69632 || actCodeNumber == 102402
                || actCodeNumber == 69633 || actCodeNumber == 102403) {
            show = true;
        }

        return this.sharedPreferences.getBoolean("showRoute", show);
    }

    /**
     * Unlike routes, the track default is a plain true with no activation lookup.
     */
    public boolean isShowTrack() {
        if (!this.initialized) {
            return true;
        }
        //By default, we show the track
        return this.sharedPreferences.getBoolean("showTrack", true);
    }

    public void setShowTrack(boolean b) {
        if (!this.initialized) {
            return;
        }
        this.getEditor().putBoolean("showTrack", b).commit();
    }

    public boolean isShowTrackNames() {
        if (!this.initialized) {
            return true;
        }
        //By default, we show the track names
        return this.sharedPreferences.getBoolean("showTrackNames", true);
    }

    public void setShowRoute(boolean b) {
        if (!this.initialized) {
            return;
        }
        this.getEditor().putBoolean("showRoute", b).commit();

    }

    /** Route planning and the fairway labels use the own ship's dimensions unless this is off. */
    public boolean isShipDimensionsEnabled() {
        if (!this.initialized) {
            return true;
        }
        return sharedPreferences.getBoolean("shipDimensionsEnabled", true);
    }

    public boolean isSmoothScrolling() {
        if (!this.initialized) {
            return true;
        }
        return sharedPreferences.getBoolean("smoothScrolling", true);
    }

    /** Whether the map shows chart tiles magnified beyond their own scale. */
    public boolean isOverzoomShown() {
        if (!this.initialized) {
            return true;
        }
        return sharedPreferences.getBoolean("showOverzoom", true);
    }
}
