/*
 * Mutable 3-D vector with a factory from geographic coordinates.
 */
package app.core;

public class Vector3 {
    public double x;
    public double y;
    public double z;

    public Vector3() {
        x = 0.0;
        y = 0.0;
        z = 0.0;
    }

    public Vector3(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * Maps latitude and longitude in radians to a unit vector on a sphere, e.g. (0, 0) gives (1,
     * 0, 0) and latitude π/2 gives about (0, 0, 1).
     */
    public static Vector3 fromGeoPoint(LatLng source) {
        double sinLat = Math.sin(source.lat);
        double cosLat = Math.cos(source.lat);
        double sinLon = Math.sin(source.lng);
        double cosLon = Math.cos(source.lng);
        Vector3 result = new Vector3();
        result.x = cosLat * cosLon;
        result.y = cosLat * sinLon;
        result.z = sinLat;
        return result;
    }
}
