package app.routing;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import app.core.FloatPoint;
import app.core.GeometryUtils;
import app.core.LatLng;
import app.core.Vec3;
import app.map.GeodeticCalibration;
import app.waypoint.FetchRequest;
import app.waypoint.Route;
import app.waypoint.RoutePoint;
import app.util.Bearing;
import waterway.Fairway;
import waterway.RegionMasks;
import waterway.WaterwayNetwork;

/** Implement Route planning in the background to prevent UI from blocking. */
public class RoutePlanningTask extends AsyncTask<Void, Void, Boolean> {
    /** The listener passed in by the creator. */
    DisplaySettings listener;

    /** The settings to use constrain the network. */
    private WaterwayNetwork settings;

    /** The route that is replanned. */
    private final Route route; ///< represents the waypoints along the plan

    /** The handler to notify when planning is complete. */
    private Handler handler;

    /** The waypoint that the active leg starts at. */
    private final RoutePoint startWaypoint;

    /** The active waypoint; planning starts there. */
    private final RoutePoint activeWaypoint;

    /** The state the active leg starts from. */
    private final FetchRequest activeState;

    /* State associate with values computed by route planner. */
    /** The network computed by a successful planning session. */
	Grid network;

	/** Variables that control the way the planner acts. */
    private boolean cacheEnabled;

    private boolean pendingStart;
    private Bounds startBounds;
    private SearchPoint startDirection;
    private boolean hasStart;
	float speed;

	/** Context used to control the parameters used to generate the route plan. */
	SearchContext planContext;

    /* Creates a task that plans the whole route. */
    public RoutePlanningTask(WaterwayNetwork settings, Handler handler,
                             DisplaySettings listener, Route route) {
        startWaypoint = null;
        activeWaypoint = null;
        activeState = null;
        this.listener = listener;
        pendingStart = true;
        startBounds = new Bounds();
        hasStart = false;
        this.handler = handler;
        this.network = null;
        this.route = route;
        planContext = null;
        cacheEnabled = false;
        speed = 0.0f;
        this.settings = settings;
    } // RoutePlanningTask

    public RoutePlanningTask(WaterwayNetwork settings, Handler handler,
                             DisplaySettings listener, Route route,
                             RoutePoint startWaypoint, RoutePoint activeWaypoint, FetchRequest activeState) {
        this.startWaypoint = startWaypoint;
        this.activeWaypoint = activeWaypoint;
        this.activeState = activeState;
        this.listener = listener;
        pendingStart = true;
        startBounds = new Bounds();
        hasStart = false;
        this.handler = handler;
        this.network = null;
        this.route = route;
        planContext = null;
        cacheEnabled = false;
        speed = 0.0f;
        this.settings = settings;
    } // RoutePlanningTask

    // Returns TRUE if the range set is not empty, i.e. if found a feasible range.
    private boolean computeRange(Bounds range, SearchParams sp) {
        final Bearing distMax = new Bearing();
        final Bearing distMin = new Bearing();
        final Bearing azimuth = new Bearing();

        // When there is no intersection, the range collapses to the heading with zero extents and
        // the call returns false.
        if (false == computeIntersection(distMax, distMin, azimuth, sp.getHeading(),
                sp.getMaxDistance(), sp.getRamp(), this.planContext)) {
            range.set(sp.getHeading(), sp.getHeading(), (float) 0, (float) 0);
            return false;
        }

        // Bounds is used here as a pair of heading/azimuth and distMax/distMin values, not as
        // longitude and latitude.
        range.set(sp.getHeading(), azimuth.getValue(),
                distMax.getValue(), distMin.getValue());
        return true;
    } // computeRange

    private float projectLength(float maxDistance, FloatPoint az) {
        final FloatPoint newdir = new FloatPoint(az);

        newdir.scale(maxDistance);

        return GeometryUtils.floatVectorLength(newdir);
    } // projectLength

    // NOTE: maxDistance is 1E37 if unconstrained.
    // Returns false if there is no solution.
    private boolean computeIntersection(Bearing distMax, Bearing distMin,
                                        Bearing azimuth, float maxHeading,
                                        float maxDistance, float maxSlope, SearchContext sc) {
        // The slope is added to the minimum distance to form the search radius.
        distMin.setValue(sc.minDistance + maxSlope);

        final FloatPoint az = new FloatPoint(
                (float) Math.cos(maxHeading),
                (float) Math.sin(maxHeading));

        float maxlen;
        // A maxDistance of 1E37 means no limit; maxlen is limited only when the context asks for
        // it.
        if (true == sc.limitDistance && maxDistance < 1E37F) {
            maxlen = projectLength(maxDistance, az);
        } else {
            maxlen = 1E37F;
        }

        if (distMin.getValue() > maxlen) {
            distMin.setValue(maxlen); // can't travel this far
        }

        // ok, now intersect a line with a circle.  This should be the equation for
        // a line with known slope and offset

        final FloatPoint P1 = new FloatPoint(0.0f, 0.0f); // start point
        final FloatPoint n = FloatPoint.of(az.y, -az.x); // linedir
        // P1 is the origin, so c is always 0 and the line passes through the center of the circle.
        final float c = Math.abs(GeometryUtils.floatDot2D(P1, n)); // pt dst from origin [m]

        // quit if circle and my line do not intersect, give up!

        if (distMin.getValue() < c) {
            return (false);
        }

        final float d = (float) Math.sqrt(distMin.getValue() * distMin.getValue() - c * c);

        // find the intersection point by going along the line until d is reached.
        distMax.setValue(GeometryUtils.floatDot2D(P1, az) + d);

        // A result near zero stops the search here, so the heading below is only calculated from a
        // real distance.
        if (distMax.getValue() < 0.01F) // avoid div_0
        {
            return (false);
        }

        // Calculate heading from the origin to the intersection point
        final FloatPoint intersectionPoint = new FloatPoint(az);
        intersectionPoint.scale(distMax.getValue());
        final FloatPoint direction = new FloatPoint(intersectionPoint);
        azimuth.setValue(distMin.getValue() >= 0.01 ?
                (float) Math.atan2(direction.y, direction.x) :  // protect against div_0
                maxHeading);
        return (true);
    } // computeIntersection

    /**
     * Plans a leg in the network by calling the appropriate planner with
     * previously set parameters.
     *
     * @param cost    intermediate variable used by the planner
     * @param leg     The leg to plan.
     * @param timeCRt `true' to use the start conditions; only set for the first leg.
     */
    private void planLeg(DistanceTime cost, RouteLeg leg, boolean timeCRt) {
        final Endpoint startSide = leg.getStartSide();
        final Endpoint endSide = leg.getEndSide();

        // A start side without an arrival node is the first endpoint, so it is marked as
        // plannable.
        if (null == startSide.getArrivalNode())
            startSide.setStatus(Endpoint.STATUS_OK);

        // Statuses greater than STATUS_BLOCKED stop the leg here and mark its end as blocked,
        // which blocks the legs that follow as well.
        if (startSide.getStatus() > Endpoint.STATUS_BLOCKED) {
            endSide.setStatus(Endpoint.STATUS_BLOCKED);
            return;
        }

        int status;
        if (leg.isOpenEnded())
            status = planLegGraph(cost, leg, timeCRt); // Plan the edges using a routing graph.
        else
            status = planLegSimple(cost, leg, timeCRt); // Plan the edges using a simple algorithm for simple physical connections.

        // The leg is recorded in the network even when planning fails.
        network.addPlannedLeg(leg);

        endSide.setStatus(status);
        if (null == startSide.getArrivalNode())
            startSide.setArrivalNode(leg.getStartNode());
        startSide.setDepartureNode(leg.getStartNode());

        if (Endpoint.STATUS_OK == status) {
            // The arrival node is set only on success, so a failed end side has no arrival node,
            // and the next leg treats its start as plannable again.
            endSide.setArrivalNode(leg.getEndNode());
        }

    } // planLeg

   private int planLegGraph(DistanceTime cost, RouteLeg leg, boolean timeCRt) {
        return LegPlanner.plan(cost, leg, timeCRt, this);
    }

    private int planLegSimple(DistanceTime cost, RouteLeg leg, boolean timeCRt) {
        return RouteSolver.findRoute(cost, leg, this, settings) ? Endpoint.STATUS_OK : Endpoint.STATUS_NO_ROUTE;
    } // planLegSimple

    /* These are the networkwide start conditions. */
    private void planLegs(SearchContext c, final Bounds initialRange, SearchPoint p, float inSpeed) {
        this.planContext = c;
        // A null range disables the start conditions; startBounds keeps its earlier value.
        this.hasStart = (null != initialRange);

        if (this.hasStart) {
            startBounds = initialRange;
            startDirection = p;
            speed = inSpeed;
        }

        // Time starts at the network start date in milliseconds and distance starts at 0; the same
        // cost object is carried from one leg to the next.
        final DistanceTime cost = new DistanceTime(0, network.startDate.getTime());

        boolean timeCritical = this.hasStart;
        final int legCount = network.getLegCount();
        for (int i = 0; i < legCount; ++i) {
            planLeg(cost, network.getLeg(i), timeCritical);

            // The start conditions are only used for the first leg.
            timeCritical = false;
        }

    } // planLegs

    int prepareStart(Bounds range, SearchParams sp, Probe probe, boolean timeConstant) {
        if (true == timeConstant) {
            // Starting from startBounds seeds the range; computeRange then overwrites every field.
            range.copyFrom(startBounds);
        }
        
        return (computeRange(range, sp) ? Endpoint.STATUS_OK : Endpoint.STATUS_NO_RANGE);
    } // prepareStart

    int applyStart(SearchParams sp, Bounds range, Probe probe, boolean useStartBounds) {
        return (prepareStart(range, sp, probe, useStartBounds));
    } // applyStart

    int stepForward(SearchParams sp, Bounds range, Probe probe, float triangleAngle,
                    float triangleSlope, float ramp, double coordinate, boolean useStartBounds) {

        // Without the start conditions, the speed is taken from range.maxX, which computeRange
        // filled with distMax. A zero speed makes elapsed infinite or NaN.
        final double baseSpeed = useStartBounds ? speed : range.maxX;
        final double elapsed = coordinate / baseSpeed;
        // Elapsed seconds are truncated to int milliseconds, which overflows after about 24.8
        // days.
        final long millis = sp.getDistanceTime().time + (int) (elapsed * 1000);
        final double segmentCoordinate = sp.getDistanceTime().distance + coordinate;
        final DistanceTime newPos = new DistanceTime(segmentCoordinate, millis);

        sp.update(triangleAngle, triangleSlope, 0.0f, probe.spatialPoint, probe.planarPoint, newPos);

        return applyStart(sp, range, probe, useStartBounds);
    } // stepForward

    @Override
    protected Boolean doInBackground(Void... dummy) {
        route.setPlanning(true);
        new StringBuilder().append("Starting planning of route: ").append(route.getName());

        // Determine the state to use for the first planning
        final long startTime = (null == activeWaypoint ?
                route.getStartTime() : activeState.startTime);
        network = new Grid(startTime);
        this.planContext = new SearchContext(pendingStart,
                route.getPlanOptions(), cacheEnabled, route.getFlags());

        // Create the start node for active waypoint if there is one.
        Endpoint previous = null;
        if (null != activeWaypoint) {
            LatLng currentPosition = activeState.origin;
            if (null != activeState.source) {
                Vec3 ecef = new Vec3();
                activeState.source.interpolatePosition(ecef, activeState.elapsed);
                // Writes into activeState.origin in place, so the request's origin changes too.
                GeodeticCalibration.cartesianToGeodetic(ecef, currentPosition);
            }
            previous = network.addEndpoint("ActiveLegStart", -1, currentPosition,
                    activeState.source, activeState.elapsed);
        }

        // Create the nodes in the network.
        boolean pastActive = (null == activeWaypoint);
        int count = route.getPointCount();
        Endpoint[] nodes = new Endpoint[count];
        for (int i = 0; i < route.getPointCount(); i++) {

            final RoutePoint point = route.getPoint(i);
            nodes[i] = null;

            // do not plan proposed waypoints before the active waypoint
            if (point == activeWaypoint) {
                pastActive = true;
            }
            if (pastActive) {

                final String name = point.getName(true);
                final int index = point.getIndex();
                final LatLng position = point.getLatLng();
                Fairway fairway = point.getFairway();
                double scale = point.getScale();

                // do not use fairways outside the valid region mask
                if (null != fairway && 0 == (route.getFlags() & RegionMasks.regionMask(fairway.getStyle()))) {
                    fairway = null;
                    scale = 0.0;
                }

                // create the endpoint of the node in the network
                final Endpoint newNode = network.addEndpoint(name, index, position, fairway, scale);
                nodes[i] = newNode;

                if (null != previous) {
                    network.connect(previous, newNode);
                }

                previous = newNode;
                
            }
            
        }

        // With no endpoints, planning still reports success and the route keeps its previous
        // network.
        if (network.getEndpointCount() == 0) {
            return Boolean.TRUE;
        }

        // Compute the start conditions for the first leg.
        Bounds startBounds = null;
        SearchPoint startDir = null;
        float speed = 0.0f;
        if (null != activeState) {
            startBounds = activeState.bounds;
            startDir = activeState.settings;
            speed = activeState.scale;
        }

        try {
            // An index error ends planning early, but the partial network is still stored.
            planLegs(planContext, startBounds, startDir, speed);
        } catch (IndexOutOfBoundsException afe) {
        }

        // Update the network references for each of the planned waypoints.
        for (int i = 0; i < count; ++i)
            if (null != route.getPoint(i))
                route.getPoint(i).setEndpoint(nodes[i]);

        // Store the network in the route.
        route.setNetwork(network);

        // Indicate the planning round was finished.
        return Boolean.TRUE;
    } // doInBackground

    public int getPlanCode() {
        return planContext.planCode;
    } // getPlanCode

    @Override
    protected void onCancelled(Boolean warning) {
        route.setPlanning(false);
    } // onCancelled

    @Override
    protected void onPostExecute(Boolean warning) {
        route.setPlanning(false);
        new StringBuilder().append("Planning of route: ").append(route.getName()).append(" complete.");
        // notify the owner that the route is now planned
        if (null != handler) {
            Message msg = Message.obtain();
            // 131 is the message code that the handler matches on; it has to stay in step with the
            // receiver.
            msg.what = 131;
            msg.obj = route;
            handler.sendMessage(msg);
        }
    } // onPostExecute

    @Override
    protected void onCancelled() {
        route.setPlanning(false);
    } // onCancelled


} // class RoutePlanningTask
