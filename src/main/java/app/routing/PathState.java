package app.routing;

import app.core.LatLng;
import app.core.Vec3;

/** Describes the position, orientation and time of a boat at a point along
its planned route. */
public class PathState { ///< tracks the current location and orientation of a vessel along its planned route
    /** Position of a boat along its route in ECEF coordinates. */
    public Vec3 position;

    /** Position of a boat along its route in polar coordinates. */
    public LatLng direction;

    /** Orientation of a boat along its route. */
    public float heading;

    /** Distance traveled and time at this position. */
    public DistanceTime time;

    /** The leg that the path state position is on - the current leg of the planned route. */
    public RouteLeg leg;

    /** The segment that the path state position is on - the current stretch of the planned route. */
    public Node segment;

    /** The index of the segment in the leg of path state position is on. */
    public int segmentIndex;

    /* Together with the enclosing segment end point, defines the along path position for the boat. */
    /** the interpolated path length at this position. */
    public double pathLength;

    /** the interpolation parameter between the start and end node of the segment. */
    public double param;

    /** the first end point of the segment corresponding to the position of the boat. */
    public PathNode startNode;

    /** the second end point of the segment corresponding to the position of the boat. */
    public PathNode endNode;

    /** the index of the base node of the segment corresponding to the position of the boat. */
    public int nodeIndex;

    /* Cost value at this position along the segment. */
    public float cost;


    /// constructs a path state object corresponding to the origin of its shape.
    public PathState() {
        // These objects are created once and then changed in place by reset and by route queries,
        // so references to them stay valid.
        position = Vec3.zero();
        direction = LatLng.zero();
        time = new DistanceTime();
        reset();
    }

    /// clears all of the attributes of this path state.
    public void reset() {
        // reset also clears bestDistance; callers that search for a minimum set it to a large
        // value after calling reset.
        bestDistance = 0;
        position.set(0, 0, 0);
        direction.set(0, 0);
        heading = 0;
        time.set(0, 0);
        leg = null;
        segment = null;
        // An index of -1 means no segment was found; the nodes are left null in that case.
        segmentIndex = -1;
        pathLength = 0;
        param = 0;
        startNode = null;
        endNode = null;
        nodeIndex = -1;
        // A very large cost means the value has not been computed yet.
        cost = 1E37F;
    }

    /** Distance to the closest point on the route. */
    public double bestDistance;
} // PathState
