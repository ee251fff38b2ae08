package app.routing;

import app.core.LatLng;
import app.core.Vec3;
import app.map.GeodeticCalibration;
import waterway.Fairway;

/**
 * A route waypoint in the planning Grid: its position, the fairway it lies on (null off the
 * network), the legs that arrive and leave, the path nodes where the planned path reaches and
 * leaves it, and the planning status of the leg that ends here.
 */
public class Endpoint {
    public static final int STATUS_UNPLANNED = -1;
    public static final int STATUS_OK = 0;
    public static final int STATUS_BLOCKED = 1;
    public static final int STATUS_NO_ROUTE = 2;
    public static final int STATUS_NO_RANGE = 3;
    /** getSide: no planned leg reaches the point yet. */
    public static final int NONE = 0;
    /** getSide: a planned leg reaches the point, with its arrival distance and time. */
    public static final int START = 1;

    final String name;
    final int index;
    final LatLng planarPoint;
    final Vec3 spatialPoint;
    private final Fairway fairway;
    private final double position;
    /**
     * This stays STATUS_UNPLANNED until the planner sets one of the other codes.
     */
    private int status = STATUS_UNPLANNED;
    private RouteLeg previousLeg;
    private RouteLeg nextLeg;
    private PathNode arrivalNode;
    private PathNode departureNode;

    Endpoint(String name, int index, LatLng position, Fairway fairway, double distance) {
        this.name = name;
        this.index = index;
        // This is a copy, so later changes to the caller's LatLng do not move the point.
        this.planarPoint = new LatLng(position);
        // This is derived once from the position, so both coordinates describe the same point.
        this.spatialPoint = GeodeticCalibration.toCartesian(position);
        this.fairway = fairway;
        this.position = distance;
    }

    /** The fairway the point lies on, or null when the leg to it is planned off the network. */
    public Fairway getFairway() {
        return fairway;
    }

    /** Distance along the fairway. */
    public double getPosition() {
        return position;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /** The leg that ends here, or null at the first point. */
    public RouteLeg getLeg() {
        return previousLeg;
    }

    void setPreviousLeg(RouteLeg leg) {
        previousLeg = leg;
    }

    void setNextLeg(RouteLeg leg) {
        nextLeg = leg;
    }

    /** The path node where the planned path reaches this point; null until a leg reaching it is planned. */
    public PathNode getArrivalNode() {
        return arrivalNode;
    }

    void setArrivalNode(PathNode node) {
        arrivalNode = node;
    }

    void setDepartureNode(PathNode node) {
        departureNode = node;
    }

    /** START once a planned leg reaches the point, else NONE. */
    public int getSide() {
        // Both are needed, because the leg can exist before planning has given the point an
        // arrival node.
        return previousLeg != null && arrivalNode != null ? START : NONE;
    }

    /** The path node at the point: where the planned path reaches it, or leaves it at the first point. */
    public PathNode getNode() {
        // No leg arrives at the first point, so the departure node stands in. This is null while
        // neither node is set.
        return arrivalNode != null ? arrivalNode : departureNode;
    }
}
