package gpx;

import java.util.ArrayList;

/**
 * A GPX route (rte): a name and its points in order.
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

	public ArrayList<GpxWaypoint> getPoints() {
		return points;
	}

	public void setPoints(ArrayList<GpxWaypoint> points) {
		this.points = points;
	}
}
