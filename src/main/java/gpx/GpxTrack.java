package gpx;

import java.util.ArrayList;

/**
 * A GPX track (trk): a name and its points, read from and written as one track segment.
 */
public class GpxTrack extends Route {

	public void addWaypoint(GpxWaypoint point) {
		getPoints().add(point);
	}

	public ArrayList<GpxWaypoint> getWaypoints() {
		return getPoints();
	}
}
