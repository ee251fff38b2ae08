/*
 * Holds the path planned between two endpoints and answers position queries along it. The
 * constructor links the leg to both endpoints, and planners then fill it through addSegment,
 * addJunction, setStartNode and setEndNode. findClosestPoint snaps a lat/lon to the nearest pair
 * of path nodes and interpolates position, path length, time and cost there. findPosByDistance
 * turns a travelled distance back into a position, and returns false until the start and end nodes
 * are set.
 */
package app.routing;

import java.util.ArrayList;
import java.util.Collections;

import app.core.GeometryUtils;
import app.core.InverseGeodesic;
import app.core.LatLng;
import app.core.Vec3;
import app.map.GeodeticCalibration;
import app.util.Accumulator;

/* Describes the continuous path along which the vessel will travel from one waypoint
to a second. */
public class RouteLeg { ///< represents the portion of the route between two endpoints
    /**
     * Segments in the order they were added; each holds the PathNodes used by the position
     * queries.
     */
    private ArrayList<Node> segments;
    private ArrayList<Junction> junctions;
    private Endpoint startSide;
    private Endpoint endSide;
    private PathNode startNode = null;
    private PathNode endNode;
    private Grid owner;
    private boolean openEnded;
    /**
     * Both bounds stay at -9999.0 unless the leg is open-ended.
     */
    private double minBound;
    private double maxBound;

    RouteLeg(Grid grid, Endpoint inSegment, Endpoint outSegment) {
        // Open-ended when either endpoint has no fairway; RoutePlanningTask.planLeg sends these
        // legs to LegPlanner instead of RouteSolver.
        openEnded = inSegment.getFairway() == null || outSegment.getFairway() == null;
        endNode = null;
        minBound = -9999.0;
        maxBound = -9999.0;
        junctions = new ArrayList<>();
        owner = grid;
        endSide = outSegment;
        startSide = inSegment;
        segments = new ArrayList<>();
        // Building a leg changes the endpoints passed in, since each now points at this leg.
        startSide.setNextLeg(this);
        endSide.setPreviousLeg(this);
        if (openEnded) {
            // For open-ended legs, maxBound gets the geodesic distance and minBound the initial
            // azimuth between the endpoints.
            InverseGeodesic sample = new InverseGeodesic(startSide.planarPoint, endSide.planarPoint);
            maxBound = sample.getDistance();
            minBound = sample.getInitialAzimuth();
        }
    }

    public PathNode getStartNode() {
        return startNode;
    } // getStartNode

    public boolean isOpenEnded() {
        return openEnded;
    } // isOpenEnded

    public PathNode getEndNode() {
        return endNode;
    } // getEndNode

    public double getMinBound() {
        return minBound;
    } // getMinBound

    public Endpoint getEndSide() {
        return endSide;
    } // getEndSide

    public Endpoint getStartSide() {
        return startSide;
    } // getStartSide

    /// find the closest point on the leg to the given point.
    /**
     * The result is set into `state'.
     */
    public void findClosestPoint(PathState state, LatLng point) {
        // Receives the fraction along each node pair from segmentDistance3D; the one instance is
        // reused for every pair.
        final Accumulator uv = new Accumulator();
        Node currentSegment;

        // start with everything cleared out

        state.reset();

        // Segments whose bounding sphere is farther away than the best distance
        // found so far are skipped; the closest point is searched in the others.

        state.bestDistance = Double.MAX_VALUE;
        // Starting at Double.MAX_VALUE makes radius plus best distance square to infinity, so the
        // first segment with nodes always passes the sphere test.
        state.leg = this;

        final Vec3 ecef = GeodeticCalibration.toCartesian(point);
        // Segments are walked last to first, and the strict less-than keeps the first match, so on
        // ties the pair nearer the end of the leg wins.
        for (int s = segments.size() - 1; 0 <= s; --s) {
            currentSegment = segments.get(s);

            // A sphere can hold a closer point only if its center lies within radius plus best
            // distance; with radius 100, best 50 and center 200 away, 40000 is not below 22500 and
            // the segment is skipped.
            if (0 < currentSegment.getNodeCount() &&
                    GeometryUtils.squaredDistance3D(ecef, currentSegment.getBounds().getCenter()) <
                            GeometryUtils.square(currentSegment.getBounds().getRadius() + state.bestDistance)) {
                // handle degenerate case with a single point
                if (1 == currentSegment.getNodeCount()) {

                    // A lone node is its own start and end, so the interpolation below reduces to
                    // that node with param 0.
                    final PathNode toNode = currentSegment.getNode(currentSegment.getNodeCount() - 1);
                    double distance = GeometryUtils.distance3D(toNode.getPosition(), ecef);

                    if (distance < state.bestDistance) {
                        state.bestDistance = distance;
                        state.segment = currentSegment;
                        state.segmentIndex = s;
                        state.startNode = toNode;
                        state.endNode = toNode;
                        state.nodeIndex = 0;
                        state.param = 0;
                    }
                } else {
                    PathNode toNode = currentSegment.getNode(currentSegment.getNodeCount() - 1);

                    // Pairs are (n, n+1) taken from the end backwards; toNode slides down to
                    // fromNode after each pair.
                    for (int n = currentSegment.getNodeCount() - 2; n >= 0; --n) {
                        PathNode fromNode = currentSegment.getNode(n);
                        double distance = GeometryUtils.segmentDistance3D(fromNode.getPosition(), toNode.getPosition(), ecef, uv);

                        if (distance < state.bestDistance) {
                            state.bestDistance = distance;
                            state.segment = currentSegment;
                            state.segmentIndex = s;
                            state.startNode = fromNode;
                            state.endNode = toNode;
                            state.nodeIndex = n;
                            state.param = uv.getValue();
                        }

                        toNode = fromNode;
                    }
                }
            }
        }

        // Path length is blended between the two nodes with the same fraction used for the
        // position.
        state.pathLength = GeometryUtils.lerp(state.startNode.getPathLength(),
                state.endNode.getPathLength(), state.param);
        GeometryUtils.lerp3D(state.position,
                state.startNode.getPosition(),
                state.endNode.getPosition(),
                state.param);
        // Stores the lat/lon of the interpolated point in direction, then rebuilds position from
        // it.
        GeodeticCalibration.cartesianToGeodetic(state.position, state.direction);
        GeodeticCalibration.toCartesianInto(state.direction, state.position);

        // orientation is taken from the start node

        state.heading = state.startNode.getHeading();

        // time is a simple linear interpolation

        final DistanceTime timeA = state.startNode.getDistanceTime();
        final DistanceTime timeB = state.endNode.getDistanceTime();
        double distance = GeometryUtils.lerp(timeA.distance, timeB.distance, state.param);
        // Time is blended with a float fraction, while distance uses the double one.
        long time = GeometryUtils.lerpLong(timeA.time, timeB.time, (float) state.param);
        state.time.set(distance, time);
        // Cost is read from the matched segment's bounds at the blended path length.
        state.cost = state.segment.getBounds().costAt(state.pathLength);
    } // findClosestPoint

    /**
     * Returns false for distances before the start node or past the end node; otherwise it picks
     * the first segment whose last node reaches the distance.
     */
    public boolean findPosByDistance(Vec3 pos, double distance) throws Exception {
        // Early out if we are before or after the route.
        if (null == startNode || distance < startNode.getDistanceTime().distance ||
                null == endNode || distance > endNode.getDistanceTime().distance)
            return false;

        // Iterate through all of the segments and points.
        final int segs = segments.size();
        for (int segIndex = 0; segIndex < segs; ++segIndex) {
            final Node segment = segments.get(segIndex);

            // If the distance is within this edge, lerp between them.
            if (distance <= segment.getNode(segment.getNodeCount() - 1).getDistanceTime().distance) {
                final int numberOfNodes = segment.getNodeCount();
                PathNode prev = segment.getNode(0);
                for (int i = 1; i < numberOfNodes; ++i) {
                    PathNode post = segment.getNode(i);
                    // The first node whose distance reaches the target bounds the interval; with
                    // prev at 100, post at 300 and a target of 150, param is 0.25.
                    if (distance <= post.getDistanceTime().distance) {
                        // this is the interval that must contain the given distance
                        double param = (distance - prev.getDistanceTime().distance) /
                                (post.getDistanceTime().distance - prev.getDistanceTime().distance);
                        GeometryUtils.lerp3D(pos, prev.getPosition(), post.getPosition(), param);
                        // Passes the point through geodetic coordinates and back, as
                        // findClosestPoint does.
                        GeodeticCalibration.toCartesianInto(GeodeticCalibration.cartesianToGeodetic(pos, null), pos);
                        return true;
                    }
                    prev = post;
                } // for
            }
        }

        // Thrown when the distance is in range but no node pair in any segment brackets it.
        throw new Exception("StLPLeg.findPosByDistSOP: This code should not be reached");
    } // findPosByDistance

    void addJunction(final Junction newJunction) {
        junctions.add(newJunction);
    } // addJunction

    void addSegment(final Node newSegment) {
        segments.add(newSegment);
    } // addSegment

    public Node getSegment(final int index) {
        return segments.get(index);
    }

    public int getSegmentCount() {
        return segments.size();
    } // getSegmentCount

    /**
     * Only the order of the segments is reversed; node order inside each segment, the junctions
     * and the start and end nodes stay as they were.
     */
    void reverse() {
        Collections.reverse(segments);
    } // reverse

    /**
     * LegPlanner.buildGraph sets this to the first node of the first segment.
     */
    void setStartNode(PathNode node) {
        startNode = node;
    }

    /**
     * LegPlanner.buildGraph sets this to the last node of the last segment.
     */
    void setEndNode(PathNode node) {
        endNode = node;
    }
} // RouteLeg
