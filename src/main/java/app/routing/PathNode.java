package app.routing;

import app.core.LatLng;
import app.core.Vec3;
import waterway.ManagedArea;

/**
 * A point of a planned path: where it is, the heading and speed limit there, the route distance
 * and time reached, its path length along its stretch, and what was found there: a restriction
 * code of the fairway section, or a structure with its passage times and result.
 */
public class PathNode {
    private final Bounds bounds;
    private final float heading;
    private final float maxDistance;
    private final float ramp;
    final DistanceTime totalCost;
    private final Vec3 position;
    private final LatLng planarPoint;
    private final Node node;
    /** Path length along the stretch (distance along the fairway for network stretches). */
    final double distance;
    /** Set when the path branches here; the planner then records structures on a new node. */
    Object branch;
    /**
     * -1 when nothing was checked here, 0 when all passed, otherwise the first failure: 1 structure
     * without parts, 2 too wide, 3 too deep, 4 too high, 5 too long, 6 no opening in time,
     * 7 wrong direction, 8 shipping class, 9 vessel size.
     */
    private int kind;
    /** The structure met here, with the times of passage and the part (span, chamber) used. */
    ManagedArea obstacle;
    /**
     * The arrival and departure times stay 0 until addObstacle sets them.
     */
    long arrival;
    long departure;
    int obstaclePart;

    PathNode(Bounds bounds, float heading, float maxDistance, float ramp, DistanceTime distanceTime, Vec3 position,
             LatLng planarPoint, Node node, double pathLength, int kind) {
        // Every value is copied, so later changes to the planner's working objects do not alter a
        // recorded node.
        this.bounds = new Bounds(bounds);
        this.heading = heading;
        this.maxDistance = maxDistance;
        this.ramp = ramp;
        this.totalCost = new DistanceTime(distanceTime);
        this.position = new Vec3(position);
        this.planarPoint = new LatLng(planarPoint);
        this.node = node;
        this.distance = pathLength;
        this.kind = kind;
    }

    /** Records the structure met here and the result of checking it. */
    void addObstacle(ManagedArea area, long arrival, long departure, int part, int result) {
        this.obstacle = area;
        this.arrival = arrival;
        this.departure = departure;
        this.obstaclePart = part;
        // The check result replaces the kind given at construction.
        this.kind = result;
    }

    public Vec3 getPosition() {
        return position;
    }

    public double getPathLength() {
        return distance;
    }

    public float getHeading() {
        return heading;
    }

    public DistanceTime getDistanceTime() {
        return totalCost;
    }

    public int getKind() {
        return kind;
    }

    /** Latitude and longitude in radians. */
    public LatLng getLatLng() {
        return planarPoint;
    }

    /** The stretch the node lies on. */
    public Node getSegment() {
        return node;
    }
}
