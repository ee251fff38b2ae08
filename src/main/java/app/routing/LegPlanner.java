package app.routing;

import java.util.ArrayList;

import app.core.InverseGeodesic;
import app.core.Vec2;
import app.util.Cursor2;

/**
 * Planning algorithm used to build graphs describing the layout of the route plan with waypoints
 * that are not directly connected.
 */
public class LegPlanner { ///< builds the planning graph from the start of the leg to the end to plan the route
    /** Junctions created while the segments are explored. */
    private ArrayList<Junction> junctions;

    private ArrayList<Node> segments;

    // Planning state for each segment.
    private ArrayList<StepState> states;

    private Junction current;

    private final RoutePlanningTask task;
    private int lastIndex;
    private final Endpoint startSide;
    private final Endpoint endSide;
    private Junction firstJunction;
    private Junction lastJunction;
    private DistanceTime startPos;
    private RouteLeg leg;
    private boolean limitSpeed;

    /**
     * nodeIndex holds a planning status (Endpoint.STATUS_*), not a node index.
     */
    private class StepState {
        /** The planning status of the segment. */
        public int nodeIndex;

        public DistanceTime position;

        public StepState() {
            nodeIndex = -1;
            position = new DistanceTime();
        } // StepState
    } // class StepState

    private Vec2 scratchA;
    private Vec2 scratchB;
    private Vec2 scratchC;

    // The cost returned when a segment cannot be planned.
    private static double infinity = Float.MAX_VALUE;

    // The minimum speed for time critical planning.
    private static float minSpeed = 1.0f;

    /**
     * The constructor runs all the planning and writes the status into result; plan reads it from
     * there.
     */
    private LegPlanner(Cursor2 result, DistanceTime state, RouteLeg leg, boolean isTimeCritical,
                       RoutePlanningTask owner) {
        limitSpeed = isTimeCritical;
        this.leg = leg;
        task = owner;
        current = null;
        lastIndex = -1;
        firstJunction = null;
        lastJunction = null;
        junctions = new ArrayList<>();
        startPos = new DistanceTime(state);
        scratchA = new Vec2();
        scratchB = new Vec2();
        scratchC = new Vec2();
        startSide = leg.getStartSide();
        endSide = leg.getEndSide();
        states = new ArrayList<>();
        segments = new ArrayList<>();

        result.setValue(buildGraph(state));
    } // LegPlanner

    public static int plan(DistanceTime state, RouteLeg leg,
                           boolean isTimeCritical, RoutePlanningTask owner) {
        final Cursor2 result = new Cursor2();
        new LegPlanner(result, state, leg, isTimeCritical, owner);
        return result.getValue();
    } // plan

    /**
     * Find the number of segments to use in generating the discretized segment.
     * @param distance the segment length
     * @return the number of segments
     */
    private int segmentCount(double distance) {
        // A segment of 125 or less is a single step. Longer segments get steps of about
        // distance^0.602*1.953, never shorter than 125. Example: 10000 gives a step of about 499,
        // so 20 steps.
        if (distance <= 125) {
            return 1;
        } else {
            final double t = Math.max(125, Math.pow(distance, 0.60205999) * 1.953125);
            return (int) Math.round(distance / t);
        }
    } // segmentCount

    /**
     * Segments are planned only once. Later calls reuse the stored status and end position, so a
     * changed start position does not update segments that were already planned.
     */
    private double totalCost(Cursor2 result, DistanceTime pos) {
        // initialize the start position and time
        pos.copyFrom(startPos);

        final int segmentsCount = segments.size();
        for (int i = 0; i < segmentsCount; ++i) {
            final Node segment = segments.get(i);
            final StepState state = states.get(i);

            if (Endpoint.STATUS_UNPLANNED == state.nodeIndex) {
                result.setValue(planSegment(pos, segment));

                // record plannable path length
                state.nodeIndex = result.getValue();
                state.position.copyFrom(pos);
            } else {
                result.setValue(state.nodeIndex);
                pos.copyFrom(state.position);

            }
            if (Endpoint.STATUS_OK != result.getValue()) {
                // The first segment that cannot be planned makes the total cost infinite; later
                // segments are not visited.
                return infinity;
            }
        }

        return pos.distance;
    } // totalCost

    private Junction addJunction(Endpoint n) {
        final Junction J = new Junction(n);
        junctions.add(J);
        return J;
    } // addJunction

    private PathNode addNode(SearchParams sp, Bounds bounds, Node s, double pathLength) {
        final PathNode mark = new PathNode(bounds, sp.getHeading(), sp.getMaxDistance(),
                sp.getRamp(), sp.getDistanceTime(), sp.getSpatialPoint(), sp.getPlanarPoint(), s, pathLength, -1);
        s.addNode(mark);
        return mark;
    } // addNode

    private Node insertSegment(int index, Junction ji, Junction jo) {
        final Node seg = new Node(ji, jo);
        segments.add(index, seg);
        return seg;
    } // insertSegment

    private int buildGraph(DistanceTime pos) {
        // The graph starts as a single segment from the start side to the end side.
        insertSegment(0, addJunction(leg.getStartSide()), addJunction(leg.getEndSide()));
        StepState ss = new StepState();
        ss.nodeIndex = Endpoint.STATUS_UNPLANNED;
        states.add(ss);

        final Cursor2 result = new Cursor2();
        totalCost(result, pos);

        // record all of the segments
        final int segmentsCount = segments.size();
        for (int i = 0; i < segmentsCount; ++i) {
            final Node s = segments.get(i);
            // Stops at the first empty segment, so the leg only gets the segments before it.
            if (s.getNodeCount() == 0)
                break;
            leg.addSegment(s);
            s.added = true;
        }

        final int junctionsCount = junctions.size();
        for (int i = 0; i < junctionsCount; ++i) {
            final Junction j = junctions.get(i);
            // A junction is added to the leg only if it touches a segment that was added.
            if ((j.outSegment != null && j.outSegment.added) ||
                    (j.inSegment != null && j.inSegment.added)) {
                leg.addJunction(j);
                j.added = true;
            }
        }
        // A leg with no segments keeps a null start and end node, so findPosByDistance returns
        // false for it.
        if (leg.getSegmentCount() > 0) {
            leg.setStartNode(leg.getSegment(0).getNode(0));
            final Node last = leg.getSegment(leg.getSegmentCount() - 1);
            leg.setEndNode(last.getNode(last.getNodeCount() - 1));
        }

        return result.getValue();
    } // buildGraph

    private int planSegment(DistanceTime pos, Node segment) {
        // The start conditions apply only when time-critical planning was requested and the speed
        // is at least minSpeed.
        final boolean isTimeCritical = (limitSpeed && task.speed >= minSpeed);
        final double coordinate = pos.distance; // distance at the segment start

        //  Determine segment start and end conditions.
        final Junction ti = segment.from;
        final Junction to = segment.to;

        final InverseGeodesic inverse = new InverseGeodesic(
                ti.planarPoint, to.planarPoint);
        // The geodesic length is stored on the segment before planning starts.
        segment.length = inverse.getDistance();

        final SearchParams sp = new SearchParams(
                (float) inverse.getInitialAzimuth(), 1E37F, 0.0f, ti.spatialPoint, ti.planarPoint, pos);

        Probe probe = new Probe(ti);

        int status;

        // Initial distance range computation.
        Bounds bounds = new Bounds();

        status = task.applyStart(sp, bounds, probe, isTimeCritical);
        if (Endpoint.STATUS_OK == status) {
            // Push the start node onto the list.
            addNode(sp, bounds, segment, 0);

            // Split the segment into steps.
            final double segmentCoordinate = inverse.getDistance();
            final int divisions = segmentCount(segmentCoordinate);
            // Steps are fractions of the geodesic. Example: with 4 divisions, the probes are at
            // 0.25, 0.5, 0.75 and 1.0.
            final double stepDistance = 1.0 / divisions;

            // Main planning loop.
            for (int segmentIndex = 1; segmentIndex <= divisions; ++segmentIndex) {
                probe = new Probe(ti, to, inverse, segmentIndex * stepDistance);

                // Step forward to the next subdivision point.
                status = task.stepForward(sp, bounds, probe, (float) inverse.getInitialAzimuth(),
                        1E37F, 0.0f, segmentCoordinate * stepDistance, isTimeCritical);

                // Stop when a step cannot be planned.
                if (status != Endpoint.STATUS_OK) {
                    // The nodes planned so far stay on the segment, so a failed segment can still
                    // hold part of the path.
                    break;
                }

                // Push this node on the list.
                addNode(sp, bounds, segment, sp.getDistanceTime().distance - coordinate);
            } // for
        } // if (Endpoint.STATUS_OK == status)

        // pos moves to the last state that was reached, even on failure.
        pos.copyFrom(sp.getDistanceTime());

        return status;
    } // planSegment
} // class LegPlanner
