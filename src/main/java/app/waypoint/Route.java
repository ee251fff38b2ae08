package app.waypoint;

import java.util.ArrayList;
import java.util.UUID;

import app.core.InverseGeodesic;
import app.routing.Endpoint;
import app.routing.Grid;
import app.settings.SettingsStore;
import app.util.Accumulator;
import waterway.Fairway;

/**
 * A user route: named points in order, the regions it may be planned through, and the network
 * that the last planning produced for it.
 */
public class Route {
	private final WaypointManager manager;
	private final UUID id;
	private String name;
	private long lastUsed;
	private long startTime;
	private int flags;
	private final ArrayList<RoutePoint> points = new ArrayList<RoutePoint>();
	private boolean visible;
	private boolean active;
	private boolean planning;
	private Grid network;
	public boolean temporary;

	public Route(WaypointManager manager, int regionMask) {
		// The region mask is stored as the flags. The new route gets a random id and no name, and
		// is marked as used now.
		this(manager, UUID.randomUUID(), "", System.currentTimeMillis(), regionMask);
	}

	public Route(WaypointManager manager, UUID id, String name, long lastUsed, int flags) {
		this.manager = manager;
		this.id = id;
		this.name = name;
		this.lastUsed = lastUsed;
		this.flags = flags;
	}

	public UUID getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getLastUsed() {
		return lastUsed;
	}

	public void setLastUsed(long lastUsed) {
		this.lastUsed = lastUsed;
	}

	/** The region mask (RegionMasks bits) that planning may use. */
	public int getFlags() {
		return flags;
	}

	/** The departure time for planning; now, unless one was set. */
	public long getStartTime() {
		// A value of 0 or less means unset, and then the departure follows the clock on each call.
		return startTime > 0 ? startTime : System.currentTimeMillis();
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	/** The planning speed in metres per second: the cruising speed from the settings. */
	public float getPlanOptions() {
		return SettingsStore.getInstance().getOwnShipCruisingSpeed();
	}

	public int getPointCount() {
		return points.size();
	}

	public RoutePoint getPoint(int index) {
		return points.get(index);
	}

	/** The points themselves (not a copy), in their order. */
	public ArrayList<RoutePoint> getPoints() {
		// Changes made through this list do not clear the network, unlike addPoint, insertPoint
		// and removePoint.
		return points;
	}

	/**
	 * Sets the route's length in metres, along the planned path where one reaches the last point,
	 * else along the rhumb lines between the points; false for a route of fewer than two points.
	 */
	public boolean fillStats(Accumulator length) {
		if (points.size() < 2) {
			return false;
		}
		Endpoint end = points.get(points.size() - 1).getEndpoint();
		if (end != null && end.getArrivalNode() != null) {
			length.setValue(end.getArrivalNode().getDistanceTime().distance);
			return true;
		}
		length.setValue(0.0);
		// Example: three points give two legs, and their lengths are added.
		for (int i = 1; i < points.size(); i++) {
			length.add(new InverseGeodesic(points.get(i - 1).getLatLng(), points.get(i).getLatLng()).getDistance());
		}
		return true;
	}

	public int indexOf(RoutePoint point) {
		return points.indexOf(point);
	}

	public RoutePoint addPoint(double lat, double lon, String name, Fairway fairway, double distance) {
		RoutePoint point = new RoutePoint(this, lat, lon, name, fairway, distance);
		points.add(point);
		// Any change to the points drops the planned network, so requiresCalculation asks for
		// planning again.
		network = null;
		return point;
	}

	public RoutePoint insertPoint(int index, double lat, double lon, String name, Fairway fairway, double distance) {
		RoutePoint point = new RoutePoint(this, lat, lon, name, fairway, distance);
		points.add(index, point);
		network = null;
		return point;
	}

	public void removePoint(int index) {
		points.remove(index);
		network = null;
	}

	/** Adds a point read from the route file, whose fairway relinkRoutePoints finds later. */
	public void addWaypoint(double lat, double lon, String name, UUID fairwayId, double ratio) {
		RoutePoint point = new RoutePoint(this, lat, lon, name, null, 0.0);
		point.pipeId = fairwayId;
		point.pipeT = ratio;
		points.add(point);
	}

	/** Bit 0 set: visible. */
	public int getState() {
		// Only bit 0 is used.
		return visible ? 1 : 0;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	/** True while the route has no planned network and no planning is running for it. */
	public boolean requiresCalculation() {
		return network == null && !planning;
	}

	public void setPlanning(boolean planning) {
		this.planning = planning;
	}

	public void setNetwork(Grid network) {
		this.network = network;
	}

	/** A round trip: its last point lies on its first, so no point is added after it. */
	public boolean isClosed() {
		// This needs more than two points, and the first and last positions must be equal as
		// LatLng values.
		return points.size() > 2 && points.get(0).getLatLng().equals(points.get(points.size() - 1).getLatLng());
	}

	/** How near, in pixels, a point dropped on the map must come to a fairway to snap to it. */
	public int getSnapRadius() {
		// This converts 25 density-independent pixels to screen pixels with the system display
		// metrics. At density 2.0 it gives 50.
		return Math.round(25 * android.content.res.Resources.getSystem().getDisplayMetrics().density);
	}

	/** Takes the route back to its first point, to be planned again. */
	public void resetPoints() {
		// The first point stays, and an empty route stays empty.
		while (points.size() > 1) {
			points.remove(points.size() - 1);
		}
		network = null;
	}

	public void addPoint(RoutePoint point) {
		points.add(point);
		network = null;
	}

	public boolean isVisible() {
		return visible;
	}

	/** A route the app made itself, such as the way to a waypoint, which the user does not edit. */
	public boolean isReadOnly() {
		return temporary;
	}

	/** Drawn faint while its planning runs. */
	public boolean isDimmed() {
		return planning;
	}
}
