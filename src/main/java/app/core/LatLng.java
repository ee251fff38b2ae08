/*
 * Mutable latitude and longitude pair of doubles, set in place or copied from another instance;
 * equality compares both values exactly.
 */
package app.core;

public class LatLng {
    public double lat;
    public double lng;

    public LatLng() {
    }

    public static LatLng of(double lat, double lng) {
        return new LatLng(lat, lng);
    }

    public static LatLng zero() {
        return LatLng.of(0.0, 0.0);
    }

    public void set(double lat, double lng) {
        this.lat = lat;
        this.lng = lng;
    }

    public void copyFrom(LatLng latLng) {
        this.lat = latLng.lat;
        this.lng = latLng.lng;
    }

    @Override
        public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof LatLng)) return false;

        LatLng that = (LatLng) o;

        // Exact double comparison: 0.0 and -0.0 match, a NaN value never matches, and nearly equal
        // results of different computations may not.
        if (this.lat != that.lat) return false;
        return this.lng == that.lng;
    }

    public String toString() {
        return "Lat: " + this.lat + ", Long: " + this.lng;
    }

    public LatLng(double lat, double lng) {
        this.lat = lat;
        this.lng = lng;
    }

    public LatLng(LatLng latLng) {
        this.lat = latLng.lat;
        this.lng = latLng.lng;
    }
}
