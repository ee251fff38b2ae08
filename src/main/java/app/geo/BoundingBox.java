/*
 * Stores a box's four edges as micro-degree ints and answers spans and point tests on them. The
 * double constructor scales degrees by 1E6 and truncates toward zero, so 52.1234567 becomes
 * 52123456. The getNorth-style getters return the same fields as the E6 getters.
 */
package app.geo;

/**
 * A latitude/longitude box in micro-degrees (degrees times 1E6).
 */
public class BoundingBox {
	private final int northE6;
	private final int eastE6;
	private final int southE6;
	private final int westE6;

	public BoundingBox(int northE6, int eastE6, int southE6, int westE6) {
		this.northE6 = northE6;
		this.eastE6 = eastE6;
		this.southE6 = southE6;
		this.westE6 = westE6;
	}

	/** Takes degrees in the order north, east, south, west. */
	public BoundingBox(double north, double east, double south, double west) {
		this((int) (north * 1E6), (int) (east * 1E6), (int) (south * 1E6), (int) (west * 1E6));
	}

	public int getLatNorthE6() {
		return northE6;
	}

	public int getLatSouthE6() {
		return southE6;
	}

	public int getLonEastE6() {
		return eastE6;
	}

	public int getLonWestE6() {
		return westE6;
	}

	public int getNorth() {
		return northE6;
	}

	public int getSouth() {
		return southE6;
	}

	public int getEast() {
		return eastE6;
	}

	public int getWest() {
		return westE6;
	}

	public int getLatitudeSpan() {
		return Math.abs(northE6 - southE6);
	}

	public int getLongitudeSpan() {
		return Math.abs(eastE6 - westE6);
	}

	public boolean contains(GeoPoint point) {
		int lat = point.getLatitudeE6();
		int lon = point.getLongitudeE6();
		// The test is strict, so a point lying on an edge is outside. When west is greater than
		// east, no longitude passes both tests and the box contains no point.
		return lat < northE6 && lat > southE6 && lon < eastE6 && lon > westE6;
	}
}
