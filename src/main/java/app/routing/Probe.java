package app.routing;

import app.core.InverseGeodesic;
import app.core.LatLng;
import app.core.Vec3;
import app.map.GeodeticCalibration;
import app.util.Accumulator;
import waterway.Placement;

/** A point the planner steps to, in geodetic (radians) and ECEF coordinates. */
public class Probe {
    public final Vec3 spatialPoint;
    public final LatLng planarPoint;

    /** The junction's own position. */
    Probe(Junction junction) {
        // These are copies, so the probe does not move with the junction.
        spatialPoint = new Vec3(junction.spatialPoint);
        planarPoint = new LatLng(junction.planarPoint);
    }

    /** The point at the given fraction of the course from one junction to the other. */
    Probe(Junction from, Junction to, InverseGeodesic course, double fraction) {
        planarPoint = new LatLng();
        course.interpolate(planarPoint, new Accumulator(), null, fraction);
        // This is derived from the interpolated position, so both coordinates describe the same
        // point.
        spatialPoint = GeodeticCalibration.toCartesian(planarPoint);
    }

    /** A point on a fairway between the leg's two endpoints. */
    Probe(Endpoint start, Endpoint end, Placement point) {
        spatialPoint = new Vec3(point.getLocation());
        // Both coordinates are taken from the placement on the fairway.
        planarPoint = new LatLng(point.getRectangle());
    }
}
