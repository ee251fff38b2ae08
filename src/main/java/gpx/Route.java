package gpx;

import java.util.ArrayList;

/**
 * A GPX track (trk), as the app records one: a name and its points, read from all track segments
 * and written as one.
 */
public class Route {
	private String name;
	private ArrayList<GpxWaypoint> points = new ArrayList<GpxWaypoint>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * The live list: adding to it changes the route itself.
	 */
	public ArrayList<GpxWaypoint> getPoints() {
		return points;
	}

	public void setPoints(ArrayList<GpxWaypoint> points) {
		this.points = points;
	}
}
