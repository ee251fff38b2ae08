/*
 * Holds one GPX file's waypoints, routes and tracks in three lists, filled through the add methods
 * and read through the getters, which return the live lists themselves, not copies.
 */
package gpx;

import java.util.ArrayList;

/**
 * The content of one GPX file: its waypoints, routes and tracks.
 */
public class GpxDocument {
	/**
	 * Each list keeps the order of its adds and takes duplicates and nulls, as every add method
	 * passes straight to ArrayList.add.
	 */
	private final ArrayList<GpxWaypoint> waypoints = new ArrayList<GpxWaypoint>();
	private final ArrayList<Route> routes = new ArrayList<Route>();
	private final ArrayList<GpxTrack> tracks = new ArrayList<GpxTrack>();

	public void addWaypoint(GpxWaypoint waypoint) {
		waypoints.add(waypoint);
	}

	public void addRoute(Route route) {
		routes.add(route);
	}

	public void addTrack(GpxTrack track) {
		tracks.add(track);
	}

	public ArrayList<GpxWaypoint> getWaypoints() {
		return waypoints;
	}

	public ArrayList<Route> getRoutes() {
		return routes;
	}

	public ArrayList<GpxTrack> getTracks() {
		return tracks;
	}
}
