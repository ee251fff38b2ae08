package app.geo;

import measure.Metrics;

/**
 * A position on the earth in micro-degrees (degrees times 1E6), latitude first.
 */
public class GeoPoint implements Metrics {
	/** Mean earth radius in metres, used by distanceTo and destinationPoint. */
	public static final double RADIUS_EARTH_METERS = 6378137;
	private int latitudeE6;
	private int longitudeE6;

	public GeoPoint(int latitudeE6, int longitudeE6) {
		this.latitudeE6 = latitudeE6;
		this.longitudeE6 = longitudeE6;
	}

	public GeoPoint(double latitude, double longitude) {
		// The cast truncates toward zero, losing under one micro-degree, which is about 0.11 m of
		// latitude.
		this((int) (latitude * 1E6), (int) (longitude * 1E6));
	}

	public int getLatitudeE6() {
		return latitudeE6;
	}

	public int getLongitudeE6() {
		return longitudeE6;
	}

	public double getLatitude() {
		return latitudeE6 / 1E6;
	}

	public double getLongitude() {
		return longitudeE6 / 1E6;
	}

	public void setLatitudeE6(int latitudeE6) {
		this.latitudeE6 = latitudeE6;
	}

	public void setLongitudeE6(int longitudeE6) {
		this.longitudeE6 = longitudeE6;
	}

	public void setCoordsE6(int latitudeE6, int longitudeE6) {
		this.latitudeE6 = latitudeE6;
		this.longitudeE6 = longitudeE6;
	}

	public void set(int latitudeE6, int longitudeE6) {
		setCoordsE6(latitudeE6, longitudeE6);
	}

	public void setCoords(int latitudeE6, int longitudeE6) {
		setCoordsE6(latitudeE6, longitudeE6);
	}

	public void setMicroDegrees(int latitudeE6, int longitudeE6) {
		setCoordsE6(latitudeE6, longitudeE6);
	}

	public void setLatitude(double latitude) {
		latitudeE6 = (int) (latitude * 1E6);
	}

	public void setLongitude(double longitude) {
		longitudeE6 = (int) (longitude * 1E6);
	}

	/** The longitude in micro-degrees, as a plane x. */
	public int getX() {
		return longitudeE6;
	}

	/** The latitude in micro-degrees, as a plane y. */
	public int getY() {
		return latitudeE6;
	}

	public void setX(int longitudeE6) {
		this.longitudeE6 = longitudeE6;
	}

	public void setY(int latitudeE6) {
		this.latitudeE6 = latitudeE6;
	}

	/** Orders points by latitude, then longitude. */
	public long getSortKey() {
		// The mask stops a negative longitude from filling the latitude bits with ones; for
		// example, lat 1 and lon -1 give 0x00000001FFFFFFFF.
		return ((long) latitudeE6 << 32) | (longitudeE6 & 0xFFFFFFFFL);
	}

	/**
	 * Great-circle distance in metres (haversine).
	 */
	public int distanceTo(Metrics other) {
		double lat1 = Math.toRadians(getLatitude());
		// other is read with getIndex as latitude and getCount as longitude in micro-degrees,
		// matching this class's own Metrics methods.
		double lat2 = Math.toRadians(other.getIndex() / 1E6);
		double dLat = lat2 - lat1;
		double dLon = Math.toRadians(other.getCount() / 1E6 - getLongitude());
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		// The result is truncated to whole metres; two points one degree of latitude apart give
		// 111319.
		return (int) (RADIUS_EARTH_METERS * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a)));
	}

	/**
	 * Initial great-circle bearing to other in degrees, 0..360 clockwise from north.
	 */
	public double bearingTo(Metrics other) {
		double lat1 = Math.toRadians(getLatitude());
		double lat2 = Math.toRadians(other.getIndex() / 1E6);
		double dLon = Math.toRadians(other.getCount() / 1E6 - getLongitude());
		double y = Math.sin(dLon) * Math.cos(lat2);
		double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLon);
		// atan2 returns -180..180, and adding 360 then taking % 360 maps that to 0..360, so -90
		// becomes 270.
		return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
	}

	/**
	 * The point reached from here after distance metres on a great circle with the given initial
	 * bearing in degrees.
	 */
	public GeoPoint destinationPoint(double distance, float bearing) {
		// This is the angular distance in radians on a sphere of RADIUS_EARTH_METERS.
		double dist = distance / RADIUS_EARTH_METERS;
		double brng = Math.toRadians(bearing);
		double lat1 = Math.toRadians(getLatitude());
		double lon1 = Math.toRadians(getLongitude());
		double lat2 = Math.asin(Math.sin(lat1) * Math.cos(dist) + Math.cos(lat1) * Math.sin(dist) * Math.cos(brng));
		double lon2 = lon1 + Math.atan2(Math.sin(brng) * Math.sin(dist) * Math.cos(lat1),
				Math.cos(dist) - Math.sin(lat1) * Math.sin(lat2));
		// This wraps the longitude into -π..π; for example, 190° east becomes -170°.
		lon2 = (lon2 + 3 * Math.PI) % (2 * Math.PI) - Math.PI;
		// The result goes through the double constructor and is truncated to micro-degrees.
		return new GeoPoint(Math.toDegrees(lat2), Math.toDegrees(lon2));
	}

	/** Metrics: the latitude in degrees. */
	@Override
	public double getRatio() {
		return getLatitude();
	}

	/** Metrics: the longitude in degrees. */
	@Override
	public double getScale() {
		return getLongitude();
	}

	/** Metrics: the longitude in micro-degrees. */
	@Override
	public int getCount() {
		return longitudeE6;
	}

	/** Metrics: the latitude in micro-degrees. */
	@Override
	public int getIndex() {
		return latitudeE6;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof GeoPoint)) return false;
		GeoPoint p = (GeoPoint) o;
		return p.latitudeE6 == latitudeE6 && p.longitudeE6 == longitudeE6;
	}

	@Override
	public int hashCode() {
		return 37 * latitudeE6 + longitudeE6;
	}

	@Override
	public String toString() {
		return latitudeE6 + "," + longitudeE6;
	}
}
