package gpx;

import java.util.ArrayList;

/**
 * A GPX route (rte), as the app plans one: a name and its points in order.
 */
public class GpxTrack extends Route {

	/**
	 * Adds to the list that getPoints returns, so both views see the point.
	 */
	public void addWaypoint(GpxWaypoint point) {
		getPoints().add(point);
	}

	public ArrayList<GpxWaypoint> getWaypoints() {
		return getPoints();
	}
}
