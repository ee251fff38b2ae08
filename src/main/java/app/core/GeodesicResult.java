/*
 * Public-field holder for a geodesic point, position, azimuth, distance and status flags.
 */
package app.core;

public class GeodesicResult {
    public Vec2 point;
    public double latitude;
    public double longitude;
    public double height;
    public double azimuth;
    public double distance;
    public boolean finished;
    public boolean valid;
}
