package app.core;

/**
 * A latitude and longitude in radians with a height in metres.
 */
public class LatLonHeight {
	/**
	 * The fields are public and mutable; getLatLng returns a new object built from them.
	 */
	public double lat;
	public double lng;
	public double height;

	public LatLonHeight() {
	}

	public LatLonHeight(double lat, double lng, double height) {
		set(lat, lng, height);
	}

	public LatLonHeight(LatLng latLng) {
		// A point built from a LatLng always has height 0.
		this(latLng.lat, latLng.lng, 0);
	}

	public void set(double lat, double lng, double height) {
		this.lat = lat;
		this.lng = lng;
		this.height = height;
	}

	public LatLng getLatLng() {
		return new LatLng(lat, lng);
	}
}
