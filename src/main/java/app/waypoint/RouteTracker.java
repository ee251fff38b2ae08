/*
 * Follows a vessel along a Route using GPS fixes: it decides when the current RoutePoint is
 * reached and keeps navigation metrics toward that point. updateTracking runs once per fix and
 * moves to the next point through setCurrentItem. It does so when the vessel comes inside an
 * arrival radius of a point with a routed leg, or, for a point without one, once its heading has
 * swung more than 90 degrees away. resetState recomputes the metrics, either from the closest
 * point on the current leg or from straight-line geometry in a local frame centred on the fix.
 * startRouteFetch queues a RoutePlanningTask that shares the same Handler, then resets the
 * metrics.
 */
package app.waypoint;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import app.core.AffineMatrix;
import app.core.FloatPoint;
import app.core.GeometryUtils;
import app.core.LatLng;
import app.core.LatLonHeight;
import app.core.Point3F;
import app.core.TransformUtil;
import app.core.Vec3;

import app.map.GeodeticCalibration;

import app.routing.DisplaySettings;
import app.routing.Endpoint;
import app.routing.PathNode;
import app.routing.PathState;
import app.routing.RouteLeg;
import app.routing.RoutePlanningTask;

import app.util.Bearing;
import app.util.CancelFlag;

import nmea.GpsFix;

import waterway.Fairway;
import waterway.RegionMasks;
import waterway.WaterwayNetwork;

public class RouteTracker {
	private final WaypointManager owner;
	private Point3F pointBuffer;
	/**
	 * geoPoint, translation, transform and offset are scratch values reused by setCurrentItem and
	 * updateTracking. translation maps the fix-centred local frame to global coordinates,
	 * transform is its inverse, and offset ends up holding the current item in local coordinates.
	 */
	private LatLonHeight geoPoint;
	private AffineMatrix translation;
	private AffineMatrix transform;
	private Vec3 offset;
	private LatLng anchorPoint;
	private LatLng currentPosition;
	private RoutePlanningTask activeTask;
	private RoutePoint currentItem;
	private RoutePoint nextItem;
	/**
	 * True while nextItem is a placeholder built at the fix position because the current item had
	 * no next point.
	 */
	private boolean nextIsPlaceholder;
	private PathState positionSource;
	private DisplaySettings pathBuilder;
	/**
	 * Each metric below pairs a value, which is -9999 while unknown, with a validity flag;
	 * resetState returns all of them to that state before recomputing.
	 */
	private float bearingRad;
	/**
	 * Positive angle of the current item as seen from the fix in the local frame, fixed when the
	 * item was chosen. updateTracking uses it in place of the point's own bearing while
	 * useStoredBearing is set.
	 */
	private float headingOffset;
	private float lastHeading;
	private float lastBearing;
	private boolean bearingValid;
	private boolean positionValid;
	private float remainingDistance;
	private boolean remainingValid;
	private float lateralOffset;
	private boolean offsetApplied;
	private float routeDistance;
	private boolean routeDistanceValid;
	private Handler handler;
	/**
	 * Time of the latest updateTracking call. startRouteFetch and resumeRoute copy it into
	 * lastRequestTime, and resetState counts the ETA from it.
	 */
	private long lastUpdateTime;
	private long startTime;
	private double speedHint;
	private long eta;
	private boolean etaValid;
	private Route route;
	private float timeToTurn;
	private boolean timeToTurnValid;
	private long lastRequestTime;
	/**
	 * Taken from setCurrentItem's argument: true from the constructor, false when advanceToNext
	 * moves on. It is also cleared once a point is passed by heading.
	 */
	private boolean useStoredBearing;
	private float speed;
	private float speedScale;
	private boolean speedValid;
	private float maxSpeed;
	private float turnAngle;
	private float turnScale;
	private float turnRate;
	private boolean turnValid;

	/**
	 * Starts with every metric unknown and selects startPoint as the current item with its stored
	 * bearing enabled. With a null fix, setCurrentItem does nothing and currentItem stays null.
	 */
	public RouteTracker( WaypointManager owner, GpsFix gpsFix, RoutePlanningTask task, DisplaySettings settings,
					 RoutePoint startPoint, double speedHint, long startTime, float boatSpeed, Handler handler ) {

		this.currentPosition = new LatLng();
		this.currentItem = null;
		this.nextItem = null;

		this.pathBuilder = settings;
		this.lastBearing = -9999.0F;
		this.bearingValid = false;
		this.bearingRad = -9999.0F;

		this.anchorPoint = new LatLng(-9999.0D, -9999.0D);
		this.positionValid = false;
		this.remainingDistance = -9999.0F;
		this.remainingValid = false;
		this.lateralOffset = -9999.0F;
		this.offsetApplied = false;

		this.speedHint = speedHint;
		this.routeDistance = -9999.0F;
		this.routeDistanceValid = false;
		this.eta = -9999L;
		this.etaValid = false;

		this.handler = handler;
		this.owner = owner;
		this.activeTask = task;
		this.route = startPoint.getRoute();
		this.lastUpdateTime = System.currentTimeMillis();

		this.lastRequestTime = 0L;
		this.startTime = startTime;
		this.timeToTurn = -9999.0F;
		this.timeToTurnValid = false;
		this.useStoredBearing = false;

		this.speed = -9999.0F;
		this.speedScale = 0.0F;
		this.speedValid = false;
		this.maxSpeed = boatSpeed;
		this.turnAngle = -9999.0F;
		this.turnScale = -9999.0F;
		this.turnRate = -9999.0F;
		this.turnValid = false;

		this.pointBuffer = new Point3F();
		this.geoPoint = new LatLonHeight();
		this.translation = new AffineMatrix();
		this.transform = new AffineMatrix();
		this.offset = new Vec3();
		this.positionSource = new PathState();
		this.nextIsPlaceholder = false;
		this.headingOffset = 0.0F;
		this.lastHeading = -9999.0F;

		this.setCurrentItem( gpsFix, startPoint, true );
	}

	/**
	 * Places a look-ahead point 100 distance units beyond the tracked position along the current
	 * leg, then writes its x and y in the given frame. resetState takes atan2 of that point as the
	 * direction of travel. If the leg lookup throws, the exception is ignored and position is
	 * transformed as it then stands.
	 */
	private void fillDirection( FloatPoint output, AffineMatrix transform ) {
		Vec3 position = new Vec3( this.positionSource.position );
		try {
			this.currentItem.getEndpoint().getLeg().findPosByDistance( position, this.positionSource.time.distance + 100.0D );
		} catch (Exception e) {
		}
		TransformUtil.transformPointToFloat( this.pointBuffer, position, transform );
		output.set( this.pointBuffer.x, this.pointBuffer.y );
	}

	/**
	 * Returns the distance from the frame origin to the line through start and end, with its sign
	 * set by the negated orientation of start, end and the origin. When the two points lie within
	 * 0.01 of each other (squared distance below 1e-4), a two-unit segment through their midpoint
	 * along bearingRad stands in for the line. bearing receives whatever distanceToLine writes
	 * into it.
	 */
	private float computeTurnAngle( Bearing bearing, FloatPoint start, FloatPoint end, float bearingRad ) {
		float distance;
		if (GeometryUtils.floatSquaredDistance2D( start, end ) < 1.0E-4F) {
			FloatPoint delta = new FloatPoint( (float) Math.cos( (double) bearingRad ), (float) Math.sin( (double) bearingRad ) );
			FloatPoint center = new FloatPoint();
			center.setToSum( start, end );
			center.scale( 0.5F );
			FloatPoint startExtended = new FloatPoint();
			startExtended.setToDifference( center, delta );
			FloatPoint endExtended = new FloatPoint();
			endExtended.setToSum( center, delta );
			distance = GeometryUtils.distanceToLine( startExtended, endExtended, FloatPoint.zero(), bearing );
		} else {
			distance = GeometryUtils.distanceToLine( start, end, FloatPoint.zero(), bearing );
		}

		float cross = GeometryUtils.orientation( start, end, FloatPoint.zero() );
		return -cross * distance;
	}

	/**
	 * A leg counts as usable only if it exists, is not open-ended and has at least one segment.
	 * That result goes into flagRef, and the leg is returned even when it fails the test. Null
	 * comes back when there is no endpoint or no leg.
	 */
	private RouteLeg findRouteLeg( RoutePoint waypoint, CancelFlag flagRef ) {
		Endpoint endPoint = waypoint.getEndpoint();
		if (endPoint == null) {
			flagRef.set( false );
			return null;
		} else {
			RouteLeg leg = endPoint.getLeg();
			flagRef.set( leg != null && !leg.isOpenEnded() && leg.getSegmentCount() > 0 );
			return leg;
		}
	}

	/**
	 * Applies the same test as findRouteLeg without returning the leg or a flag.
	 */
	private boolean hasRoute( RoutePoint waypoint ) {
		Endpoint endPoint = waypoint.getEndpoint();
		if (endPoint == null) {
			return false;
		} else {
			RouteLeg leg = endPoint.getLeg();
			return leg != null && !leg.isOpenEnded() && leg.getSegmentCount() > 0;
		}
	}

	/**
	 * Moves to the point after the current one by index, clearing the manager's static
	 * navigation-active state first. On the route's last point it returns false and changes
	 * nothing, which updateTracking treats as arrival.
	 */
	private boolean advanceToNext( GpsFix gpsFix ) {
		int nextIndex = this.currentItem.getIndex() + 1;
		if (nextIndex < this.route.getPointCount()) {
			RoutePoint nextPoint = this.route.getPoint( nextIndex );
			WaypointManager.clearNavigationActive();
			this.setCurrentItem( gpsFix, nextPoint, false );
			return true;
		}
		return false;
	}

	public RoutePoint getCurrentItem() {
		return this.currentItem;
	}

	public RoutePoint getNextItem() {
		return this.nextItem;
	}

	public PathState getPositionSource() {
		return this.positionSource;
	}

	/**
	 * Each of these getters writes its value into out even when the returned flag is false, so out
	 * may then hold the -9999 sentinel. isBearingRadValid pairs bearingRad with positionValid.
	 */
	public boolean isBearingRadValid( Bearing out ) {
		out.setRadians( this.bearingRad );
		return this.positionValid;
	}

	public boolean isLastBearingValid( Bearing out ) {
		out.setRadians( this.lastBearing );
		return this.bearingValid;
	}

	public float getRouteDistance() {
		return this.routeDistance;
	}

	public boolean isRemainingValid( Bearing out ) {
		out.setRadians( this.remainingDistance );
		return this.remainingValid;
	}

	public Route getRoute() {
		return this.route;
	}

	/**
	 * Looks for a fairway only when the current item is active and its next point is either
	 * missing or also active; in every other case, planning runs without one.
	 */
	public void startRouteFetch( GpsFix gpsFix ) {
		this.currentPosition.copyFrom( gpsFix.getLastPosition() );
		Fairway pipeline = null;
		double pipeOffset = 0.0D;
		if (this.currentItem.isActive() && (this.currentItem.getNextPoint() == null || this.currentItem.getNextPoint().isActive())) {
			WaterwayNetwork index = WaterwayNetwork.getInstance();
			if (index != null) {
				// The nearest fairway is dropped, and its offset reset to 0, unless the route's
				// flags include the region mask for the fairway's style.
				WaterwayNetwork.NearestPipe nearest = index.findNearestPipe(this.currentPosition);
				pipeline = nearest.pipe;
				pipeOffset = nearest.offset;
				if ( (this.route.getFlags() & RegionMasks.regionMask( pipeline.getStyle() )) == 0) {
					pipeline = null;
					pipeOffset = 0.0D;
				}
			}
		}

		// Besides the position, fairway and offset, the request carries lastUpdateTime. It packs
		// the fix's bearing, user bearing, speed and 0 into its four bounds values, and uses
		// speedScale as its scale.
		FetchRequest fetchRequest = new FetchRequest(
				this.currentPosition,
				pipeline,
				pipeOffset,
				this.lastUpdateTime,
				gpsFix.getBearing(),
				gpsFix.getUserBearing(),
				gpsFix.getSpeed(),
				0.0F, this.speedScale
		);

		this.activeTask = new RoutePlanningTask(
				WaterwayNetwork.getInstance(),
				this.handler,
				this.pathBuilder,
				this.route,
				this.nextItem,
				this.currentItem, 
				fetchRequest
		);

		// SERIAL_EXECUTOR runs queued tasks one at a time in submission order, so a newer request
		// never overtakes an older one.
		this.activeTask.executeOnExecutor( AsyncTask.SERIAL_EXECUTOR, new Void[0] );
		// lastRequestTime takes the last updateTracking time rather than the current clock, which
		// restarts the 30-second notice in updateTracking. The metrics are then cleared and
		// recomputed for the current item.
		this.lastRequestTime = this.lastUpdateTime;
		this.resetState( gpsFix );
	}

	/**
	 * Does the same bookkeeping as startRouteFetch without starting a planning task.
	 */
	public void resumeRoute( GpsFix gpsFix ) {
		this.lastRequestTime = this.lastUpdateTime;
		this.resetState( gpsFix );
	}

	public void setCurrentItem( GpsFix gpsFix, RoutePoint newItem, boolean useStoredBearing ) {
		if (gpsFix == null) {
			return;
		}

		RoutePoint nextPoint;

		nextPoint = newItem.getNextPoint();

		// Acts only if the current item changes, or if the next point differs from the tracked
		// one. When there is no next point, it acts unless a placeholder is already in place. For
		// example, calling again with the same item, a null next point and a placeholder present
		// does nothing, so no duplicate message is sent.
		if ((nextPoint != null ? this.nextItem != nextPoint : !this.nextIsPlaceholder) || this.currentItem != newItem) {
			this.currentItem = newItem;
			if (this.nextIsPlaceholder) {
				this.nextIsPlaceholder = false;
			}

			this.nextItem = nextPoint;

			// Builds a local frame centred on the fix and records headingOffset: the positive
			// atan2 angle of the new item's position in that frame.
			LatLonHeight currentGeo = this.geoPoint;
			currentGeo.set(gpsFix.getLatitude(), gpsFix.getLongitude(), 0.0D);

			GeodeticCalibration.setRotationFromGeo(this.translation, currentGeo);
			TransformUtil.invert(this.transform, this.translation);
			GeodeticCalibration.toCartesianInto(newItem.getLatLng(), this.offset);
			TransformUtil.transformPoint(this.offset, this.offset, this.transform);
			this.headingOffset = (float) GeometryUtils.positiveAngle(Math.atan2(this.offset.y, this.offset.x));
			this.useStoredBearing = useStoredBearing;

			// A placeholder at the fix position stands in for a missing next point, so resetState
			// has a point to measure the leg against.
			if (this.nextItem == null) {
				this.nextItem = new RoutePoint(null, gpsFix.getLatitude(), gpsFix.getLongitude(), "", null, 0.0D);
				this.nextIsPlaceholder = true;
			}

			// Whenever the item changes and a handler is set, message 130 carries the route to the
			// handler.
			if (this.handler != null) {
				Message message = Message.obtain();
				message.what = 130;
				message.obj = this.route;
				this.handler.sendMessage(message);
			}

		}
	}

	/**
	 * Returns true only when the reached or passed point is the route's last. Reaching an earlier
	 * point advances the current item and returns false.
	 */
	public boolean updateTracking(GpsFix gpsFix) {
		this.lastUpdateTime = System.currentTimeMillis();

		// Notify the handler when no route was requested for 30 seconds
		if (this.lastUpdateTime - this.lastRequestTime > 30000L && this.handler != null) {
			// lastRequestTime changes only in startRouteFetch or resumeRoute, so once 30 seconds
			// have passed this repeats on every fix until one of them runs.
			Message msg = Message.obtain();
			msg.what = 130;
			msg.obj = this.route;
			this.handler.sendMessage(msg);
		}

		RoutePoint point = this.currentItem;
		this.geoPoint.set( gpsFix.getLatitude(), gpsFix.getLongitude(), 0.0D);

		// Calculate projection transform for point
		GeodeticCalibration.setRotationFromGeo(this.translation, this.geoPoint);
		TransformUtil.invert(this.transform, this.translation);

		// Convert point to coordinate space
		GeodeticCalibration.toCartesianInto( point.getLatLng(), this.offset );
		TransformUtil.transformPoint(this.offset, this.offset, this.transform);

		// Distance to the current point
		float arrivalDistance = (float) GeometryUtils.vectorLength3D(this.offset);
		boolean arrived = false;

		// Points with a routed leg use a distance test; other points use a heading test, which
		// also requires tracking to be enabled and the route to have points.
		if (this.hasRoute( point )) {
			// Arrival radius grows with the turn angle
			float radius = Math.max(Math.abs(this.turnAngle * 1.4142135F), 7.071068F);

			// The radius is |turnAngle|·√2, but at least 5√2 ≈ 7.07. For example, turnAngle 10
			// gives 14.14, while turnAngle 3 gives 4.24 and so 7.07 applies.
			if (arrivalDistance < radius)
				arrived = !this.advanceToNext(gpsFix);

		} else if (this.owner.isTrackingEnabled() && this.route.getPointCount() > 0) {
			// Capture previous item for alignment checks
			RoutePoint previous = point.getPreviousPoint();

			// Initialize heading angles for arrival checks
			double currentHeading = GeometryUtils.positiveAngle( this.bearingRad );
			// currentHeading comes from bearingRad, which resetState sets, for an item without a
			// routed leg, to the direction from the fix to the current point. For a single-point
			// route, midAngle stays 0 unless the stored bearing is used.
			double midAngle = 0.0D;

			// Use the stored heading offset if requested
			if (this.useStoredBearing)
				midAngle = this.headingOffset;

			// Average with the previous point's bearing if multiple points exist
			if (this.route.getPointCount() != 1) {
				if (!this.useStoredBearing) {
					// Bearing of the current point
					midAngle = GeometryUtils.positiveAngle( point.getBearing() );
				}

				// Bearing of the previous point, if any
				double targetAngle = midAngle;

				if (previous != null)
					targetAngle = GeometryUtils.positiveAngle( previous.getBearing() );

				// Bisect the two bearings
				double midHeading = (midAngle + targetAngle) / 2.0D;

				// Handle heading wrap-around across the 180-degree boundary
				if (Math.abs(targetAngle - midAngle) > Math.PI) {
					// For example, bearings of 350° and 10° average to 180°, but they differ by
					// 340°, so π is subtracted to give 0°, the true bisector.
					midHeading -= Math.PI;
					midHeading = GeometryUtils.positiveAngle( midHeading );
				}

				midAngle = midHeading;
			}

			// Measure angular distance between current heading and turn bearing
			double angularDelta = Math.abs(currentHeading - midAngle);
			// Folds the difference into 0..π; for example, 0.1 and 6.2 rad differ by 6.1, which
			// folds to about 0.18.
			if (angularDelta > Math.PI) {
				angularDelta = 2 * Math.PI - angularDelta;
			}

			// Passed the point when heading away by more than 90 degrees
			if (angularDelta > 1.5707963267948966D ) {
				// For example, a heading of 0.2 rad against a bisector of 3.0 rad differs by 2.8 >
				// π/2, so the point counts as passed. The stored bearing is dropped afterwards.
				arrived = !this.advanceToNext(gpsFix);
				this.useStoredBearing = false;
			}
		}

		return arrived;
	}

	/**
	 * Sets every metric back to -9999 and invalid, then recomputes them for the current item when
	 * the route has points. turnScale and speedScale keep their earlier values.
	 */
	public void resetState( GpsFix gpsFix ) {
		// Reset navigation metrics
		this.positionSource.reset();
		this.lastBearing = -9999.0F;
		this.bearingValid = false;
		this.bearingRad = -9999.0F;
		this.anchorPoint.set( -9999.0D, -9999.0D );
		this.positionValid = false;
		this.remainingDistance = -9999.0F;
		this.remainingValid = false;
		this.lateralOffset = -9999.0F;
		this.offsetApplied = false;

		// Reset ETA parameters
		this.routeDistance = -9999.0F;
		this.routeDistanceValid = false;
		this.eta = -9999L;
		this.etaValid = false;

		// Reset turn and motion properties
		this.timeToTurn = -9999.0F;
		this.timeToTurnValid = false;
		this.speed = -9999.0F;
		this.speedValid = false;
		this.turnAngle = -9999.0F;
		this.turnValid = false;
		this.turnRate = -9999.0F;
		
		if (this.route.getPointCount() > 0) {
			CancelFlag valid = new CancelFlag( false );
			// A usable leg selects metrics measured from the closest point on that leg; otherwise
			// straight-line geometry to currentItem and nextItem is used.
			RouteLeg leg = this.findRouteLeg(this.currentItem, valid);
			if (valid.isSet()) {
				LatLng closestPoint = new LatLng( gpsFix.getLastPosition() );
				// findClosestPoint fills positionSource, whose nodes, distance, time and heading
				// feed the metrics below. closestPoint, seeded with the fix, centres the local
				// frame.
				leg.findClosestPoint(this.positionSource, closestPoint);

				LatLonHeight currentGeo = new LatLonHeight(closestPoint.lat, closestPoint.lng, 0.0D);
				AffineMatrix globalTransform = new AffineMatrix();
				AffineMatrix inverseTransform = new AffineMatrix();
				GeodeticCalibration.setRotationFromGeo(globalTransform, currentGeo);
				TransformUtil.invert(inverseTransform, globalTransform);
				Point3F startEdge = new Point3F();
				Point3F endEdge = new Point3F();
				TransformUtil.transformPointToFloat(startEdge, this.positionSource.startNode.getPosition(), inverseTransform);
				TransformUtil.transformPointToFloat(endEdge, this.positionSource.endNode.getPosition(), inverseTransform);

				// turnRate divides by half of maxSpeed; for example, maxSpeed 8 and turnAngle 4
				// give 1. A maxSpeed of 0 yields an infinite or NaN float rather than an
				// exception.
				float mPerPt = 0.5F * this.maxSpeed;
				this.turnAngle = this.computeTurnAngle(new Bearing(), startEdge.toFloatPoint(), endEdge.toFloatPoint(), this.positionSource.startNode.getHeading());
				this.turnScale = this.maxSpeed;
				this.turnRate = this.turnAngle / mPerPt;
				this.turnValid = true;

				// remainingDistance is positionSource's distance along the leg, and routeDistance
				// is the leg end node's distance minus that value.
				this.remainingDistance = (float) this.positionSource.time.distance;
				this.remainingValid = true;

				this.routeDistance = (float)leg.getEndNode().getDistanceTime().distance - this.remainingDistance;
				this.routeDistanceValid = true;

				this.eta = this.positionSource.time.time;
				this.etaValid = true;

				this.lastBearing = this.positionSource.heading;
				this.bearingValid = true;

				// bearingRad points toward the look-ahead spot 100 units further along the leg,
				// and lastHeading keeps a copy of it.
				FloatPoint calcBearing = new FloatPoint();
				this.fillDirection(calcBearing, inverseTransform);
				this.bearingRad = (float) Math.atan2(calcBearing.y, calcBearing.x);
				this.lastHeading = this.bearingRad;
				this.positionValid = true;
			} else {
				// Reached only when the leg is unusable; a null fix leaves all metrics cleared.
				if (gpsFix == null) {
					return;
				}

				RoutePoint nextPoint = this.nextItem;
				RoutePoint currentPoint = this.currentItem;
				LatLonHeight currentGeo = new LatLonHeight(gpsFix.getLatitude(), gpsFix.getLongitude(), 0.0D);

				AffineMatrix globalTransform = new AffineMatrix();
				AffineMatrix inverseTransform = new AffineMatrix();
				GeodeticCalibration.setRotationFromGeo(globalTransform, currentGeo);
				TransformUtil.invert(inverseTransform, globalTransform);
				Point3F nextPos = new Point3F();
				Point3F currPos = new Point3F();

				// pos is reused: it first holds nextItem's cartesian position, then currentItem's,
				// and each is moved into the fix-centred frame.
				Vec3 pos = GeodeticCalibration.toCartesian(nextPoint.getLatLng());
				TransformUtil.transformPointToFloat(nextPos, pos, inverseTransform);

				GeodeticCalibration.toCartesianInto( currentPoint.getLatLng(), pos );
				TransformUtil.transformPointToFloat(currPos, pos, inverseTransform);

				this.routeDistance = GeometryUtils.floatVectorLength3D(currPos);
				this.routeDistanceValid = true;

				Endpoint endpoint = currentPoint.getEndpoint();
				PathNode pathNode;

				if (endpoint != null) {
					pathNode = endpoint.getArrivalNode();
				} else {
					pathNode = null;
				}

				if (pathNode != null) {
					// Requires the current point's arrival node; without one, remainingDistance
					// stays invalid.
					this.remainingDistance = (float)(pathNode.getDistanceTime().distance - this.routeDistance);
					this.remainingValid = true;
				}

				// Speed becomes the component of GPS speed toward currentItem: the unit vector to
				// the item dotted with (cos bearing, sin bearing). For example, speed 5 at 60° off
				// gives 2.5. Speeds up to 0.01 count as 0, and moving away gives a negative value.
				float speed = gpsFix.getSpeed();
				if (speed > 0.01F) {
					FloatPoint heading = new FloatPoint();
					GeometryUtils.normalizeFloat2D( heading, currPos.toFloatPoint() );
					float cosBearing = (float)Math.cos( gpsFix.getBearing() );
					float sinBearing = (float)Math.sin( gpsFix.getBearing() );
					this.speed = speed * (heading.x * cosBearing + heading.y * sinBearing);
				} else {
					this.speed = 0.0F;
				}

				this.speedValid = true;
				// At 0.25 or above, timeToTurn is routeDistance divided by speed, in milliseconds,
				// counted from lastUpdateTime; for example, 500/2.5 gives 200000 ms. Below that,
				// the arrival node's time is used when one exists, with timeToTurn clamped at 0.
				if (this.speed >= 0.25D) {
					float turnTime = this.routeDistance / this.speed * 1000.0F;
					this.timeToTurn = turnTime;
					this.timeToTurnValid = true;
					long arrival = this.lastUpdateTime + (long)turnTime;
					this.eta = arrival;
					this.etaValid = true;
				} else if (pathNode != null) {
					long time = pathNode.getDistanceTime().time;
					this.eta = time;
					this.etaValid = true;
					this.timeToTurn = Math.max(0.0F, (float)(time - this.lastUpdateTime));
					this.timeToTurnValid = true;
				}

				// Leg direction and lateral offset
				FloatPoint nextPosition = currPos.toFloatPoint();
				float distance = GeometryUtils.floatDistance3D(nextPos, currPos);

				// Applies only when nextItem and currentItem are more than 0.01 apart. lastBearing
				// is the direction from nextItem toward currentItem, and turnAngle is the fix's
				// signed distance from their line. turnRate is that distance over 30, and
				// lateralOffset is the distance between the points times legBearing's radians.
				if (distance > 0.01F) {
					FloatPoint bearing = new FloatPoint( currPos.x - nextPos.x, currPos.y - nextPos.y );
					this.lastBearing = (float)Math.atan2( bearing.y, bearing.x );
					this.bearingValid = true;
					Bearing legBearing = new Bearing();
					this.turnAngle = this.computeTurnAngle(legBearing, nextPos.toFloatPoint(), currPos.toFloatPoint(), this.lastBearing);
					this.turnValid = true;
					this.turnRate = this.turnAngle / 30.0F;
					this.turnScale = 60.0F;
					float finalDistance = (float)distance * legBearing.getRadians();
					this.lateralOffset = finalDistance;
					this.offsetApplied = true;
				}

				// anchorPoint is currentItem's position flattened onto the frame's plane (z set to
				// 0), then mapped back to latitude and longitude through globalTransform.
				float bearingToPoint = (float)Math.atan2( nextPosition.y, nextPosition.x );
				this.bearingRad = bearingToPoint;
				this.positionValid = true;
				Vec3 vec3 = new Vec3( nextPosition.x, nextPosition.y, 0.0D );
				TransformUtil.transformPoint(vec3, vec3, globalTransform);
				GeodeticCalibration.cartesianToGeodetic(vec3, this.anchorPoint);
			}

		}
	}
}
