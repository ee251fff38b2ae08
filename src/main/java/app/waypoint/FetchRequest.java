/*
 * Bundles the inputs for one route-planning request: the start position, an optional fairway with
 * its offset, a timestamp, four floats packed into a Bounds, and a scale. The settings field
 * always starts as a fresh SearchPoint.
 */
package app.waypoint;

import app.core.LatLng;

import app.routing.Bounds;
import app.routing.SearchPoint;

import waterway.Fairway;

public class FetchRequest {
	public LatLng origin;
	public double elapsed;
	public SearchPoint settings;
	public long startTime;
	public Bounds bounds;
	public float scale;
	public final Fairway source;

	public FetchRequest( LatLng origin, Fairway fairway, double measurement, long startTime, float boundsLeft, float boundsTop, float boundsRight, float boundsBottom, float scale ) {
		// Builds a new LatLng from origin rather than holding the caller's object, which
		// RouteTracker reuses on every fetch.
		this.origin = new LatLng( origin );
		this.source = fairway;
		this.elapsed = measurement;
		this.startTime = startTime;
		this.settings = new SearchPoint();
		this.bounds = new Bounds( boundsLeft, boundsTop, boundsRight, boundsBottom );
		this.scale = scale;
	}
}
