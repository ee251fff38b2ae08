/*
 * Computes a constant-bearing path between two latitude/longitude points, in radians, on the
 * ellipsoid from GeodeticEllipsoid.getInstance(). The constructor runs computeInverse once, which
 * fills the shared fields: azimuth, length, arc offset, start isometric latitude and the east-west
 * flag. getInitialAzimuth, getDistance and interpolate then only read those fields.
 */
package app.core;

import app.util.Accumulator;
import app.map.GeodeticEllipsoid;
import app.map.GeodeticCalibration;

public class InverseGeodesic {
    double initialAzimuth = 0.0;
    double azimuth = 0.0;
    double cosAzimuth = 0.0;
    double deltaLongitude = 0.0;
    double distance = 0.0;
    GeodeticEllipsoid ellipsoid = GeodeticEllipsoid.getInstance();
    double auxOffset = 0.0;
    double startBeta = 0.0;
    boolean equatorial = false;
    LatLng start;
    LatLng end;

    public InverseGeodesic(LatLng start, LatLng end) {
        this.start = new LatLng(start);
        this.end = new LatLng(end);
        computeInverse();
    }

    /**
     * A series in latitude and in the sine and cosine of twice the latitude, scaled by the
     * semi-major axis; computeInverse takes differences of it as the north-south arc between two
     * latitudes.
     */
    private double arcLength(double latitude) {
        double angle2 = 2.0 * latitude;
        double sinTerm = Math.sin(angle2);
        double cosTerm = Math.cos(angle2);
        return ellipsoid.semiMajorAxis * (ellipsoid.latitudeCoef1 * latitude +
                sinTerm * (ellipsoid.latitudeCoef2 + cosTerm *
                        (ellipsoid.latitudeCoef3 + ellipsoid.latitudeCoef4 * cosTerm)));
    }

    /**
     * Inverts arcLength's series: interpolate passes an arc divided by semiMajorAxis ×
     * latitudeCoef1 and gets a latitude back.
     */
    private double latitudeFromArc(double arcValue) {
        double angle2 = 2.0 * arcValue;
        double sinTerm = Math.sin(angle2);
        double cosTerm = Math.cos(angle2);
        return arcValue + sinTerm * (ellipsoid.footpointCoef1 + cosTerm *
                (ellipsoid.footpointCoef2 + (ellipsoid.footpointCoef3 + ellipsoid.footpointCoef4 * cosTerm) * cosTerm));
    }

    private void computeInverse() {
        // One 2π correction brings the difference into [-π, π] so the path goes the short way
        // round, e.g. from 10° to 350° gives 340°, which becomes -20°.
        deltaLongitude = end.lng - start.lng;
        if (deltaLongitude > Math.PI) {
            deltaLongitude -= 2.0 * Math.PI;
        } else if (deltaLongitude < -Math.PI) {
            deltaLongitude += 2.0 * Math.PI;
        }

        Vec2 startPoint = new Vec2(0.0, GeodeticCalibration.isometricLatitude(start.lat));
        Vec2 endPoint = new Vec2(ellipsoid.semiMajorAxis * deltaLongitude,
                GeodeticCalibration.isometricLatitude(end.lat));
        startBeta = startPoint.y;
        // The azimuth is the angle of the line from start to end in the plane x = semiMajorAxis ×
        // Δλ, y = isometric latitude, measured from the y axis, so tan(azimuth) = dx/dy;
        // interpolate relies on that relation.
        azimuth = Math.atan2(endPoint.x - startPoint.x, endPoint.y - startBeta);
        initialAzimuth = azimuth;
        cosAzimuth = Math.cos(initialAzimuth);
        // Nearly east-west course: use the parallel distance instead
        equatorial = Math.abs(cosAzimuth) < 1e-8;
        // Dividing by a cosAzimuth this small would make the distance blow up, so this branch
        // measures along the mean-latitude parallel instead.
        if (equatorial) {
            auxOffset = 0.0;
            double meanLatitude = (start.lat + end.lat) * 0.5;
            distance = ellipsoid.semiMajorAxis * Math.abs(deltaLongitude) * Math.cos(meanLatitude) /
                    Math.sqrt(1.0 - ellipsoid.eccentricitySquared * GeometryUtils.sinSquared(meanLatitude));
        } else {
            auxOffset = arcLength(start.lat);
            // The arc difference divided by cos(azimuth) gives the path length. A southward course
            // has a negative arc difference and a negative cosine, so the distance stays positive.
            distance = (arcLength(end.lat) - auxOffset) / cosAzimuth;
        }
    }

    public double getInitialAzimuth() {
        return initialAzimuth;
    }

    public double getDistance() {
        return distance;
    }

    /**
     * Writes the point at the given fraction of the path into result and the distance travelled
     * into distanceParam. azimuthParam may be null; otherwise it gets the constant initial
     * azimuth.
     */
    public void interpolate(LatLng result, Accumulator distanceParam, Accumulator azimuthParam, double fraction) {
        distanceParam.setValue(distance * fraction);
        if (azimuthParam != null) {
            azimuthParam.setValue(initialAzimuth);
        }
        if (equatorial) {
            result.lat = GeometryUtils.lerp(start.lat, end.lat, fraction);
            double projectedDelta = fraction * deltaLongitude;
            result.lng = GeometryUtils.wrapAngle(start.lng + projectedDelta);
        } else {
            // The arc position grows by cos(azimuth) times the distance travelled, mirroring
            // computeInverse. Longitude then follows from Δλ = tan(azimuth) × Δy / semiMajorAxis,
            // the inverse of how the azimuth was built.
            double beta = auxOffset + distanceParam.getValue() * cosAzimuth;
            result.lat = latitudeFromArc(beta / (ellipsoid.semiMajorAxis * ellipsoid.latitudeCoef1));
            double isometricLatitude = GeodeticCalibration.isometricLatitude(result.lat);
            double deltaAngle = Math.tan(initialAzimuth) * ((isometricLatitude - startBeta) / ellipsoid.semiMajorAxis);
            result.lng = GeometryUtils.wrapAngle(start.lng + deltaAngle);
        }
    }
}
