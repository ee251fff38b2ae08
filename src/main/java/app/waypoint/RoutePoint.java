package app.waypoint;

import java.util.UUID;

import app.core.GeoUtils;
import app.core.LatLng;
import app.geo.GeoPoint;
import app.map.GeodeticCalibration;
import app.routing.Endpoint;
import waterway.Fairway;

/**
 * One point of a user route: a position in radians, a name, and optionally the fairway it is
 * snapped to with its distance along that fairway. A route file stores the fairway as pipeId and
 * the distance as the fraction pipeT of its length, until relinkRoutePoints finds the fairway.
 */
public class RoutePoint {
	private final Route route;
	private final LatLng position;
	private String name;
	private Fairway fairway;
	private double distance;
	private Endpoint endpoint;
	private boolean targeted;
	private RoutePoint linkedPoint;
	public UUID pipeId;
	/** A point the route editor neither labels nor lets the user pick. */
	public boolean hidden;
	public double pipeT;

	/** The route may be null for a point that stands alone, such as the tracker's end placeholder. */
	public RoutePoint(Route route, double lat, double lon, String name, Fairway fairway, double distance) {
		this.route = route;
		// This is a copy, and setPosition changes it in place, so anyone holding getLatLng sees
		// the point move.
		this.position = new LatLng(lat, lon);
		this.name = name;
		this.fairway = fairway;
		this.distance = distance;
	}

	public Route getRoute() {
		return route;
	}

	/** The place in the route, or -1 for a point outside any route. */
	public int getIndex() {
		// This is a linear search of the route's points.
		return route == null ? -1 : route.indexOf(this);
	}

	public RoutePoint getNextPoint() {
		int index = getIndex();
		// A negative index also covers a point with no route, so the route is not touched then.
		return index < 0 || index + 1 >= route.getPointCount() ? null : route.getPoint(index + 1);
	}

	public RoutePoint getPreviousPoint() {
		int index = getIndex();
		// This is null at the first point and for a point outside any route.
		return index <= 0 ? null : route.getPoint(index - 1);
	}

	/** True when the point lies on a fairway, so the route is planned over the network there. */
	public boolean isActive() {
		return fairway != null;
	}

	public LatLng getLatLng() {
		return position;
	}

	public void setPosition(double lat, double lon) {
		position.set(lat, lon);
	}

	/**
	 * Direction of the leg that leaves this point (or, at the last point, of the leg that arrives
	 * here), in radians in the local frame that RouteTracker measures its headings in.
	 */
	public double getBearing() {
		RoutePoint next = getNextPoint();
		if (next != null) {
			return GeodeticCalibration.angleBetween(position, next.position);
		}
		RoutePoint previous = getPreviousPoint();
		// A point alone in its route, or outside any route, gives 0.
		return previous == null ? 0.0 : GeodeticCalibration.angleBetween(previous.position, position);
	}

	/** The name; with useDefault an unnamed point is called by its number in the route. */
	public String getName(boolean useDefault) {
		if (useDefault && (name == null || name.length() == 0)) {
			// An unnamed third point is called "3". Outside a route the number is "0".
			return String.valueOf(getIndex() + 1);
		}
		// This never returns null.
		return name == null ? "" : name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Fairway getFairway() {
		return fairway;
	}

	/** Distance along the fairway from its start. */
	public double getScale() {
		return distance;
	}

	public void setPipe(Fairway fairway, double distance) {
		// The fairway and distance are replaced together, and pipeId and pipeT are left as they
		// are.
		this.fairway = fairway;
		this.distance = distance;
	}

	public Endpoint getEndpoint() {
		return endpoint;
	}

	public void setEndpoint(Endpoint endpoint) {
		this.endpoint = endpoint;
	}

	/** The point that navigation steers to when it starts here. */
	public RoutePoint getTargetPoint() {
		// Without a linked point, this is the point itself.
		return linkedPoint != null ? linkedPoint : this;
	}

	/** Links the point to another, e.g. a go-to route's start to the waypoint it leads to. */
	public void setLinkedPoint(RoutePoint point) {
		linkedPoint = point;
	}

	public void setTargeted(boolean targeted) {
		this.targeted = targeted;
	}

	/** Sets out to the point's position. */
	public void fillPosition(GeoPoint out) {
		GeoUtils.toGeoPoint(position, out);
	}
}
