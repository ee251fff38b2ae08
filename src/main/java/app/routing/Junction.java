package app.routing;

import app.core.LatLng;
import app.core.Vec3;

/** Describes an important turning point along the planned route. */
public class Junction { ///< represents an intersection in the graph of segments that make up the route plan
    /** The geodetic position of the point. */
    LatLng planarPoint; ///< the lat, lon position of the intersection point

    /** The position of this junction in world coordinates. */
    Vec3 spatialPoint; ///< the ECEF position of the intersection point

    /** The incoming segment. */
    Node inSegment;

    /** The outgoing segment. */
    Node outSegment;

    /** True if the junction has been added to the leg. */
    boolean added = false;

    /**
     * Copies the endpoint's positions, so later changes to the endpoint do not move this junction.
     */
    Junction(Endpoint e) {
        planarPoint = new LatLng(e.planarPoint);
        spatialPoint = new Vec3(e.spatialPoint);
        inSegment = null;
        outSegment = null;
    } // Junction

    /**
     * Both segments are left null until a planner connects them.
     */
    Junction() {
        planarPoint = new LatLng();
        spatialPoint = new Vec3();
        inSegment = null;
        outSegment = null;
    } // Junction

} // Junction
