/*
 * Draws routes on a map and lets the user edit one route by touch. A tap on empty map adds or
 * inserts a point. A press on a point drags it, and dropping it on the corner handle deletes it.
 * draw() rebuilds hitSegments from the segments drawRoute projects, so hit tests on a tap use the
 * screen positions of the last drawn frame. onTouchEvent works only after beginEditing has set
 * activeRoute, and each change asks the WaypointManager to recalculate that route. startPoint,
 * endPoint and tmpGeoPoint are scratch objects shared by most methods, so a value placed in them
 * must be used before the next projecting call overwrites it.
 */
package app.overlay;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import app.actcode.ActCodeStore;
import app.actcode.DeviceId;
import config.CacheConfig;
import app.core.Dimens;
import app.core.GeometryUtils;
import app.core.GeoUtils;
import app.core.LatLng;
import app.core.UnitConverter;
import app.core.Vec2;
import events.EventListener;
import events.FirstEvent;
import events.MapChangeEvent;
import events.ScrollEvent;
import app.geo.GeoPoint;
import app.map.GeodeticCalibration;
import app.draw.AntiAliasPaint;
import app.draw.Canvas2;
import app.draw.DashEffect;
import app.util.Accumulator;
import nmea.GpsFix;
import app.routing.Endpoint;
import app.routing.Node;
import app.routing.PathNode;
import app.routing.PathState;
import app.routing.RouteLeg;
import waterway.Fairway;
import app.waypoint.RouteTracker;
import app.waypoint.Route;
import app.waypoint.RoutePoint;
import app.waypoint.WaypointManager;
import com.seltefen.osmdroid.views.MapView;
import overlays.WaterwayOverlay;

public class RouteEditOverlay extends BaseOverlay implements
		EventListener {

	/**
	 * Keeps the Handler given to the constructor; the delayed hide task is posted on uiHandler, a
	 * separate Handler made in the constructor.
	 */
	private Handler handler;
    /**
     * Reused for every label; filled just before each drawText so the text baseline can be lifted
     * by the font's bottom extent.
     */
    private final Paint.FontMetrics fontMetrics = new Paint.FontMetrics();
	/**
	 * Optional; while null, new and dropped points get no fairway (null) and an offset of 0.
	 */
	private WaterwayOverlay snapper;
	/**
	 * Set when a second pointer goes down and cleared again on ACTION_DOWN and ACTION_UP.
	 */
	private boolean isMultiTouch;
	
	private Context context;
	private MapView mapView;
	private UnitConverter.Unit unitPrimary;
	private UnitConverter.Unit unitSecondary;
	
	/**
	 * Screen-space segments projected in the last draw, in drawing order; findHitSegment walks it
	 * from the end so the segment drawn last wins.
	 */
	private ArrayList<RouteSegment> hitSegments;
	/**
	 * While true, an ACTION_UP with no selected point does not add a point; every path in
	 * onTouchEvent and beginEditing shown here sets it back to false.
	 */
	private boolean suppressTap;
	private boolean isLongPressPending;
	/**
	 * DelayedAction in mode 0 returns early when this is greater than one.
	 */
	private int pressCount;
	/**
	 * GPS fix whose latitude and longitude are treated as radians; the drag line and findPointNear
	 * are only used while it is non-null.
	 */
	private GpsFix locationSource;
	/**
	 * Scratch objects reused by the projection helpers to avoid allocating in the draw loop.
	 */
	private final GeoPoint tmpGeoPoint = new GeoPoint(0, 0);
	private final Point startPoint = new Point(0, 0);
	private final Point endPoint = new Point(0, 0);
	
	/**
	 * Route being edited; while null, onTouchEvent ignores all touches and draw shows the
	 * navigated route instead.
	 */
	private Route activeRoute;
	/**
	 * Selected point; it gets the highlight ring, is moved by ACTION_MOVE and is cleared by the
	 * hide task.
	 */
	private RoutePoint draggedPoint;
	/**
	 * Whether the selected point follows the finger on ACTION_MOVE and gets snapped on ACTION_UP.
	 */
	private boolean isHandleActive;
	/**
	 * Set once a move has actually repositioned the point; while true, draw shows the delete
	 * handle.
	 */
	private boolean isDraggingPoint;
	/**
	 * Marks an ACTION_DOWN that hit no point; the matching ACTION_UP turns it into a new point
	 * unless a large move or a second pointer cancelled it.
	 */
	private boolean hasPendingDown;
	private WaypointManager routeManager;

	private final Handler uiHandler;
	/**
	 * Single reusable Runnable; posting it again after removeCallbacks restarts the hide delay.
	 */
	private DelayedAction hideTask;
	/**
	 * Computed in draw and read on ACTION_UP, so deletion depends on where the point was in the
	 * last drawn frame.
	 */
	private boolean isOverHandle;
	/**
	 * Optional view whose on-screen area, in place of the map's, decides where the delete handle
	 * sits.
	 */
	private View anchorView;

	private boolean showNameLabels;
	private boolean showDistanceLabels;
	private boolean showTimeLabels;
	
	/**
	 * True only for the four activation codes tested in the constructor; it enables light
	 * colouring of kind > 0 nodes and their dashed markers.
	 */
	private boolean isLegacyIcon = false;
	/**
	 * Screen density; touch tolerances scale from it, e.g. density 2 gives a 50 px hit distance
	 * (25×) and a 6 px move threshold (3×).
	 */
	private float hitRadius;
	/**
	 * Radius of the delete handle drawn at the corner of the view.
	 */
	private int handleRadius;
	private static final int SELECTION_RADIUS = 15;
	private int pointRadius;
	/**
	 * Radius of the highlight ring around the selected point and of the delete-button hit area
	 * around it.
	 */
	private int tapRadius;  
	/**
	 * Position of the previous touch event; ACTION_MOVE compares against it, not against the down
	 * position.
	 */
	private final PointF lastTouch = new PointF(0.0f, 0.0f);
	/**
	 * Vector from the finger to the grabbed point's screen position, taken on ACTION_DOWN, so the
	 * point keeps its distance from the finger instead of jumping under it.
	 */
	private final PointF touchOffset = new PointF(0.0f, 0.0f);
	private Drawable deleteIcon;
	/**
	 * Activation code number read once in the constructor.
	 */
	private final int mapType;
	
	private AntiAliasPaint selectedPaint;
	private AntiAliasPaint guidePaint;
	private AntiAliasPaint routePaint;
	private AntiAliasPaint segmentPaint;
	private AntiAliasPaint lightSegmentPaint;
	private AntiAliasPaint handlePaint;
	private AntiAliasPaint highlightFillPaint;
	private AntiAliasPaint dashedBorderPaint;
	private AntiAliasPaint outlinePaint;
	private AntiAliasPaint dashedPaint;
	private AntiAliasPaint labelPaint;
	private Typeface labelTypeface;

    /**
     * One drawn piece of a route in screen pixels, tied to the points it runs between; toPoint is
     * the point a tap on it resolves to.
     */
    private class RouteSegment {
        Point screenStart;
        Point screenEnd;
        final RoutePoint fromPoint;
        final RoutePoint toPoint;
        
        RouteSegment(Point start, Point end, RoutePoint from, RoutePoint to) {
        	// Copies are needed because the callers pass the shared startPoint and endPoint, which
        	// change on the next step.
        	screenStart = new Point(start);
        	screenEnd = new Point(end);
            this.fromPoint = from;
            this.toPoint = to;
        }
    }

    /**
     * Takes the map view, the route manager and the display units, and prepares radii, paints and
     * label defaults; the snapper and GPS source are set later through setters.
     */
    public RouteEditOverlay(MapView mapView, WaypointManager manager, CacheConfig cfg, 
    		Context context, UnitConverter.Unit primary, UnitConverter.Unit secondary, 
    		Handler uiHandler) {
    	
    	super(cfg);
    	
    	this.context = context;
        // The activation code from ActCodeStore decides isLegacyIcon just below.
        this.mapType = ActCodeStore.getInstance().getActCodeNumber(context.getPackageName(), 
        		DeviceId.getDeviceId2(context), context.getResources().getInteger(Dimens.product_code));
    	isLegacyIcon = mapType == 69633 || mapType == 102403 ||
    			mapType == 69632 || mapType == 102402;
    	
    	this.handler = uiHandler;
        this.mapView = mapView;
        this.routeManager = manager;
        this.snapper = null;
        
        this.unitPrimary = primary;
        this.unitSecondary = secondary;
        
        this.hitSegments = new ArrayList<RouteSegment>();
        this.suppressTap = false;
        this.isLongPressPending = false;
        this.pressCount = 0;
        
        this.activeRoute = null;
        this.hasPendingDown = false;
        this.isOverHandle = false;
        this.draggedPoint = null;
        this.isDraggingPoint = false;
        this.isHandleActive = false;
        
        // hitRadius is the density factor, not pixels; the touch code multiplies it.
        this.hitRadius = cfg.getDensity();

    	// A new Handler uses the looper of the constructing thread, so the hide task runs on that
    	// thread.
    	this.uiHandler = new Handler();
    	hideTask = new DelayedAction();
    	isMultiTouch = false;
    	deleteIcon = mapView.getContext().getResources().getDrawable(android.R.drawable.ic_menu_delete);
    	// All three radii go through GeoUtils.applyDimension with unit code 5, so they scale with
    	// the device; the second argument is the same for each.
    	handleRadius = Math.round(GeoUtils.applyDimension(this.mapView.getContext(), 5, SELECTION_RADIUS));
        pointRadius = Math.round(GeoUtils.applyDimension(this.mapView.getContext(), 5, 1));
        tapRadius = Math.round(GeoUtils.applyDimension(this.mapView.getContext(), 5, 12));
        
        // Names and distances are shown by default; setLabelVisibility changes the three flags.
        showNameLabels = true;
        showDistanceLabels = true;
        showTimeLabels = false;
        
        handlePaint = new AntiAliasPaint();
        handlePaint.setStyle(Paint.Style.FILL);
        handlePaint.setARGB(150, 192, 192, 192);
    	
        guidePaint = new AntiAliasPaint();
        guidePaint.setColor(Color.BLUE);
        guidePaint.setStrokeWidth(GeoUtils.dpToPx(2));
        
        highlightFillPaint = new AntiAliasPaint();
        highlightFillPaint.setStyle(Paint.Style.FILL);
        highlightFillPaint.setARGB(180, 192, 192, 192);
        dashedBorderPaint = new AntiAliasPaint();
        dashedBorderPaint.setStyle(Paint.Style.STROKE);
        // Dashed stroke for the highlight ring around the selected point.
        dashedBorderPaint.setPathEffect(new DashEffect(new float[] { 5, 5 }, 0, 3));
        dashedBorderPaint.setStrokeWidth(GeoUtils.dpToPx(1));
        
        routePaint = new AntiAliasPaint();
        routePaint.setColor(Color.BLUE);
        routePaint.setStrokeWidth(GeoUtils.dpToPx(2)); 
        routePaint.setAntiAlias(true);
        
        segmentPaint = new AntiAliasPaint();
        segmentPaint.setColor(Color.RED);
        segmentPaint.setStrokeCap(Paint.Cap.ROUND);
        segmentPaint.setStrokeWidth((float) GeoUtils.dpToPxExact(2.5));
        segmentPaint.setAntiAlias(true);
        
        selectedPaint = new AntiAliasPaint();
        selectedPaint.setColor(Color.RED);
        selectedPaint.setStrokeCap(Paint.Cap.ROUND);
        selectedPaint.setStrokeWidth((float) GeoUtils.dpToPxExact(2.5));
        selectedPaint.setAntiAlias(true);
        
        // Light red used by drawRoute for legacy-icon pieces touching kind > 0 nodes.
        lightSegmentPaint = new AntiAliasPaint();
        lightSegmentPaint.setARGB(255, 255, 178, 178);
        lightSegmentPaint.setAntiAlias(true);
        lightSegmentPaint.setStrokeCap(Paint.Cap.ROUND);
        lightSegmentPaint.setStrokeWidth((float) GeoUtils.dpToPxExact(2.5));

        dashedPaint = new AntiAliasPaint();
        dashedPaint.setARGB(192, 255, 0, 0);
        dashedPaint.setPathEffect(new DashEffect(new float[] { 5, 5 }, 0, 3));
        dashedPaint.setAntiAlias(true);
        
        outlinePaint = new AntiAliasPaint();
        outlinePaint.setColor(Color.RED);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setStrokeWidth(5);
        outlinePaint.setAntiAlias(true);
        
        // Typeface shared by all labels; only the size and colour change per label.
        labelTypeface = Typeface.create("Helvetica", Typeface.NORMAL);
        labelPaint = new AntiAliasPaint();
        labelPaint.setAntiAlias(true);
        labelPaint.setStyle(Paint.Style.FILL);
        labelPaint.setTypeface(labelTypeface);
    }

    /**
     * Returns true when the touch is within tapRadius of the selected point and stores the
     * finger-to-point offset. Projected pixels are made view-relative by subtracting the screen
     * rect's corner. Example: point at (1200, 800), rect corner (1000, 600), gives view position
     * (200, 200); a touch at (210, 190) with tapRadius 30 gives 100 + 100 = 200 ≤ 900, so it hits
     * with offset (-10, 10).
     */
    private boolean hitTestDeleteButton(MapView mapView, float x, float y, PointF offsetOut) {
    	if (draggedPoint != null) {
	    	MapView.Projection pjs = mapView.getProjection();
	    	Rect rect = pjs.getScreenRect();
	    	draggedPoint.fillPosition(tmpGeoPoint);
	    	pjs.toPixels(tmpGeoPoint, startPoint);
	    	if (isWithinRadius(startPoint.x - rect.left, startPoint.y - rect.top, tapRadius, x, y)) {
	    	    offsetOut.set(startPoint.x - rect.left - x, startPoint.y - rect.top - y);
	    	    return true;
	    	}
    	}
    	return false;
    }
    
    
    /**
     * Draws a line from the GPS fix to the navigation target that projectPointToScreen places in
     * startPoint and endPoint; locationSource must be non-null.
     */
    private void drawDragLine(Canvas2 canvas, MapView.Projection pjs, RoutePoint guidePoint) {
        projectPointToScreen(pjs, guidePoint);
        canvas.drawLine(startPoint.x, startPoint.y, endPoint.x, endPoint.y, segmentPaint);
    }

    /**
     * Draws the ring for one point and stacks its labels below it: name (first point only),
     * number, distance and time. Each row moves yOffset down by its text size plus 5 px. avgDist,
     * the screen distance to the next point, thins labels on crowded routes; NaN means always
     * draw.
     */
    private void drawPointLabels(Canvas2 canvas, RoutePoint prev, Point screenPos, double avgDist) {
    	if (prev == null) return;
    	
        // The selected point also gets a filled grey ring with a dashed border.
        if (draggedPoint != null && draggedPoint == prev) {
            canvas.drawCircle(screenPos.x, screenPos.y, tapRadius, highlightFillPaint);
            canvas.drawCircle(screenPos.x, screenPos.y, tapRadius, dashedBorderPaint);
        }
        
    	Endpoint endpoint = prev.getEndpoint();
    	int side = (endpoint != null) ? endpoint.getSide(): Endpoint.NONE;
    	PathNode prn = endpoint != null ? endpoint.getNode():null;
    	
		// The outline ring radius is 1.2 × pointRadius.
		double gapMinDistance = pointRadius * 1.2;
		// While the selected point is being shown, the ring turns grey when the snapper has a
		// waterway within the route's snap radius, and is red otherwise.
		if (prev == draggedPoint && snapper != null) {
			if (snapper.isNear(screenPos.x, screenPos.y, activeRoute.getSnapRadius()))
				outlinePaint.setColor(Color.rgb(100, 100, 100));
			else 
				outlinePaint.setColor(Color.RED);
		} 
		else 
			outlinePaint.setColor(Color.RED);
		
		canvas.drawCircle(screenPos.x, screenPos.y, (float)gapMinDistance, outlinePaint);
		// Labels start 10 px below the ring.
		float yOffset = screenPos.y + (float)gapMinDistance + 10f;

	    RectF numRect = new RectF();
	    RectF combinedRect = new RectF();
	    RectF nameRect = new RectF();
	    RectF distRect = new RectF();
	    RectF timeRect = new RectF();

	    int numPoint = prev.getIndex();

		String nameText = "";
		float nameSize = 0.0f;
		// The separate name row is only for the route's first point.
		if (showNameLabels &&  numPoint == 0) {
			if ((nameText = prev.getName(false)) != null && nameText.length() > 0) {
				nameSize = GeoUtils.applyDimension(mapView.getContext(), 2, 12.0f);
				labelPaint.setTextSize(nameSize);
				float textW = labelPaint.measureText(nameText);
				nameRect.left = screenPos.x - textW / 2;
				nameRect.right = nameRect.left + textW;
				nameRect.top = yOffset;
				nameRect.bottom = yOffset + nameSize;
				yOffset += nameSize + 5;
				combinedRect.set(nameRect);
			}
		}

		// The number is 1-based and has the point's name appended after a colon when it has one.
		String numText = String.valueOf(numPoint + 1);
		if (prev.getName(false).length() > 0) {
			numText += ": " + prev.getName(false);
		}
		float numSize = 0.0f;
		if (numText.length() > 0) {
			numSize = GeoUtils.applyDimension(mapView.getContext(), 2, 12.0f);
			labelPaint.setTextSize(numSize);
			float textW = labelPaint.measureText(numText);
			numRect.left = screenPos.x - textW / 2;
			numRect.right = numRect.left + textW;
			numRect.top = yOffset;
			numRect.bottom = yOffset + numSize;
			yOffset += numSize + 5;
			if (nameText != null && nameText.length() > 0) {
				combinedRect.union(numRect);
			} else {
				combinedRect.set(numRect);
			}	
		}
		
		String distText = null;
		float distSize = 0.0f;
		// For points after the first, the distance comes from the leg node. While a route is
		// navigated, the gap between the current target's node distance and the tracker's route
		// distance is subtracted. Example: node 5000, target node 3000, tracker 2500 gives 5000 −
		// (3000 − 2500) = 4500.
		if (showDistanceLabels && numPoint > 0) {
			if (prn != null) {
				double distance =  prn.getDistanceTime().distance;
				Route currentRoute = getActiveRoute();
				RouteTracker nav = WaypointManager.getInstance().getNavigator();
				RoutePoint fromPoint = null;
				if (currentRoute != null) {
					fromPoint = nav.getCurrentItem();
				}
				if (fromPoint != null) {
					Endpoint ep2 = fromPoint.getEndpoint();
					if (ep2 != null) {
						PathNode epn2 = ep2.getNode();
						if (epn2 != null) {
							double startDistance = epn2.getDistanceTime().distance;
							double fromDistance = nav.getRouteDistance();
							double totalDistance = startDistance - fromDistance;
							distance = distance - totalDistance;
						}
					}
				}
				distText = UnitConverter.formatValue(distance, unitPrimary, unitSecondary);
			} else {
				distText = "---";
			}
			distSize = GeoUtils.applyDimension(mapView.getContext(), 2, 12.0f);
			labelPaint.setTextSize(distSize);
			float textW = labelPaint.measureText(distText);
			distRect.left = screenPos.x - textW / 2;
			distRect.right = distRect.left + textW;
			distRect.top = yOffset;
			distRect.bottom = yOffset + distSize;
			yOffset += distSize + 5;
			combinedRect.union(distRect);
		}
		
		String timeText = null;
		float timeSize = 0.0f;
		// Times are shown only for endpoints on the START side of a leg.
		if (showTimeLabels && side == Endpoint.START) {
			if (prn != null) {
				Date date = new Date(prn.getDistanceTime().time);
				DateFormat timeFmt = android.text.format.DateFormat.getTimeFormat(context);
				// The weekday and date are prefixed on the first point and wherever the day
				// changes from the previous point; otherwise only the time is shown.
				if (prev.getPreviousPoint() != null && !isFirstOfDay(prev)) {
					timeText = timeFmt.format(date);
				} else {
					android.text.format.DateFormat.getDateFormat(context);
					timeText = android.text.format.DateFormat.format("EEE d MMM", date) + " " + timeFmt.format(date);
				}
			} else {
				timeText = "---";
			}
			timeSize = GeoUtils.applyDimension(mapView.getContext(), 2, 11.0f);
			labelPaint.setTextSize(timeSize);
			float textW = labelPaint.measureText(timeText);
			timeRect.left = screenPos.x - textW / 2;
			timeRect.right = timeRect.left + textW;
			timeRect.top = yOffset;
			timeRect.bottom = yOffset + timeSize;
			combinedRect.union(timeRect);
		}
		
        labelPaint.getTextSize();
        
        canvas.save();
        
        // Counter-rotates around the point so labels stay upright when the map is rotated.
        if (mapView.getMapOrientation() != 0) {
            canvas.rotate(-mapView.getMapOrientation(), screenPos.x, screenPos.y);
        }
        
        if (nameText != null && nameText.length() > 0) {
        	labelPaint.setTextSize(nameSize);
			labelPaint.setColor(Color.BLACK);
			labelPaint.getFontMetrics(fontMetrics);
			// Thinning: index = text width / avgDist + 1, truncated. Example: a 90 px label with
			// points 40 px apart gives (int)(2.25 + 1) = 3, so it is drawn only on points whose
			// index is a multiple of 3.
			if (!Double.isNaN(avgDist)) {
				int index = (int)((labelPaint.measureText(nameText)/avgDist) + 1);
				if ((numPoint % index) == 0)
					canvas.drawText(nameText, nameRect.left, nameRect.bottom - fontMetrics.bottom, labelPaint);
			} else {
				canvas.drawText(nameText, nameRect.left, nameRect.bottom - fontMetrics.bottom, labelPaint);
			}
		}

        // The number row uses its text size rather than its measured width for the same thinning
        // rule, and hidden points get no number.
        if (numText.length() > 0 && (Double.isNaN(avgDist) || (numPoint % (int)((numSize/avgDist) + 1)) == 0) && !prev.hidden) {
        	labelPaint.setTextSize(numSize);
			labelPaint.setColor(Color.BLACK);
			labelPaint.getFontMetrics(fontMetrics);
			canvas.drawText(numText, numRect.left, numRect.bottom - fontMetrics.bottom, labelPaint);
        }
        
        if (distText != null && distText.length() > 0 && !prev.hidden) {
        	labelPaint.setTextSize(distSize);
			labelPaint.setColor(Color.BLACK);
			labelPaint.getFontMetrics(fontMetrics);
			if (!Double.isNaN(avgDist)) {
				int index = (int)((labelPaint.measureText(distText)/avgDist) + 1);
				if ((numPoint % index) == 0)
					canvas.drawText(distText, distRect.left, distRect.bottom - fontMetrics.bottom, labelPaint);
			} else {
				canvas.drawText(distText, distRect.left, distRect.bottom - fontMetrics.bottom, labelPaint);
			}
        }
       
        if (timeText != null && timeText.length() > 0 && !prev.hidden) {
        	labelPaint.setTextSize(timeSize);
			labelPaint.setColor(Color.BLACK);
			labelPaint.getFontMetrics(fontMetrics);
			if (!Double.isNaN(avgDist)) {
				int index = (int)((labelPaint.measureText(timeText)/avgDist) + 1);
				if ((numPoint % index) == 0)
					canvas.drawText(timeText, timeRect.left, timeRect.bottom - fontMetrics.bottom, labelPaint);
			} else {
				canvas.drawText(timeText, timeRect.left, timeRect.bottom - fontMetrics.bottom, labelPaint);
			}
        }

		// Restores the canvas after the label rotation so later drawing is not rotated.
		canvas.restore();
    }

    
    /**
     * Draws one route in two passes. First it draws every piece and records each as a RouteSegment
     * for hit tests. Then it draws rings and labels. A point that starts a computed leg gets the
     * leg's path polyline; any other point gets a straight line from the previous point. Callers
     * make sure the route has at least one point.
     */
    private void drawRoute(Canvas2 canvas, MapView.Projection pjs, Route route, Rect rect) {
        // Dimmed routes draw their legs in translucent red.
        segmentPaint.setColor(route.isDimmed() ? 0x33FF0000 : Color.RED);
        
        Endpoint prevEndpoint = null;
        RoutePoint prev = null;
        int index = 0;
        while (index < route.getPointCount()) {
        	RoutePoint entry = route.getPoint(index);
        	Endpoint endpoint = entry.getEndpoint();
        	RouteLeg leg = endpoint != null ? endpoint.getLeg():null;
        	if (endpoint != null && leg != null && endpoint.getSide() == Endpoint.START) {
                // Legs whose distance from the previous endpoint is 0.001 or less are not drawn or
                // hit-tested.
                double startDist = prevEndpoint != null ? prevEndpoint.getNode().getDistanceTime().distance : 0;
                double endDist = endpoint.getNode().getDistanceTime().distance;
                double realDist = endDist - startDist;
                if (realDist > 0.001) {
                    GeoUtils.toGeoPoint(leg.getStartNode().getLatLng(), tmpGeoPoint);
                    pjs.toPixels(tmpGeoPoint, startPoint);
                    int psc = leg.getSegmentCount();
                    for (int i = 0; i < psc; i++) {
                        Node n = leg.getSegment(i);
                        PathNode prevNode = n.getNode(0);
                        for (int j = 1; j < n.getNodeCount(); j++) {
                        	PathNode pnd2 = n.getNode(j);
                        	// Only consecutive nodes on the same segment whose path lengths differ
                        	// by at least 0.01 form a piece, which skips zero-length steps.
                        	if (prevNode.getSegment() == pnd2.getSegment()
                        			&& Math.abs(pnd2.getPathLength() - prevNode.getPathLength()) >= 0.01) {
	                            GeoUtils.toGeoPoint(pnd2.getLatLng(), tmpGeoPoint);
	                            pjs.toPixels(tmpGeoPoint, endPoint);
	                            // Pieces are culled by bounding box, but are recorded for hit
	                            // tests even when off-screen.
	                            if (intersectsRect(startPoint, endPoint, rect)) {
	                        		// Without legacy icons every piece is solid red; with them, a
	                        		// piece touching a node of kind > 0 is drawn light.
	                        		if (pnd2.getKind() <= 0 && prevNode.getKind() <= 0 || !isLegacyIcon) {
		                            	canvas.drawLine(startPoint.x, startPoint.y, endPoint.x, endPoint.y, segmentPaint);
	                        		} else {
		                                canvas.drawLine(startPoint.x, startPoint.y, endPoint.x, endPoint.y, lightSegmentPaint);
	                        		}
	                            }
                                RouteSegment newSegment = new RouteSegment(startPoint, endPoint, prev, entry);
                                hitSegments.add(newSegment);
                        	}
                            // The next piece starts where this one ended, whether or not it was
                            // drawn.
                            startPoint.set(endPoint.x, endPoint.y);
                            // With legacy icons, kind > 0 nodes in view get a dashed circle.
                            // startPoint is overwritten with the node's own projected position, so
                            // the next piece starts from there.
                            if (pnd2.getPosition() != null && pnd2.getKind() > 0 && isPointInRect(startPoint, rect) && isLegacyIcon) {
                            	GeodeticCalibration.cartesianToGeodeticInto(
                            			pnd2.getPosition(),
                            			tmpGeoPoint);
	                            pjs.toPixels(tmpGeoPoint, startPoint);
                        		canvas.drawCircle(startPoint.x, startPoint.y, (float)pointRadius*2.5f, dashedPaint); 
	                        }
                            prevNode = pnd2;
                        }
                    }
                }
        	} else {
                // Points without a computed leg are joined to the previous point by a straight
                // line; the first point has nothing to join.
                if (index != 0) {
                	GeoUtils.toGeoPoint(route.getPoint(index - 1).getLatLng(), tmpGeoPoint);
                    pjs.toPixels(tmpGeoPoint, startPoint);
                    GeoUtils.toGeoPoint(route.getPoint(index).getLatLng(), tmpGeoPoint);
                    pjs.toPixels(tmpGeoPoint, endPoint);
                    if (intersectsRect(startPoint, endPoint, rect)) {
                    	canvas.drawLine(startPoint.x, startPoint.y, endPoint.x, endPoint.y, selectedPaint);
                    }
                    RouteSegment newSegment = new RouteSegment(startPoint, endPoint, prev, entry);
                    hitSegments.add(newSegment);
                }
            }
        	prev = entry;
        	prevEndpoint = endpoint;
            index++;
        }
        
        // Second pass: startPoint holds the current point and endPoint the next; their pixel
        // distance becomes avgDist for thinning.
        RoutePoint current = route.getPoint(0);
        current.fillPosition(tmpGeoPoint);
        pjs.toPixels(tmpGeoPoint, startPoint);
        index = 1;
        while (index < route.getPointCount()) {
            RoutePoint next = route.getPoint(index);
            next.fillPosition(tmpGeoPoint);
            pjs.toPixels(tmpGeoPoint, endPoint);
            // Only points inside the visible rect get labels, but the walk still advances through
            // points outside it.
            if (isPointInRect(startPoint, rect)) {
                double avgDist = Math.sqrt(Math.pow(endPoint.x - startPoint.x, 2) + Math.pow(endPoint.y - startPoint.y, 2));
                drawPointLabels(canvas, current, startPoint, avgDist);
            }
            startPoint.x = endPoint.x;
            startPoint.y = endPoint.y;
            index++;
            current = next;
        }
        
        // The last point has no next point, so it is labelled with NaN and never thinned.
        drawPointLabels(canvas, current, startPoint, Double.NaN);
        
    }
    
    // The box is centred on the origin; the coordinates are relative to the point.
    private boolean isTouchInRect(int hitx, int hity, int handleRadius){
    	// An empty Rect at the origin inset by −r becomes (−r, −r, r, r). Android's Rect.contains
    	// excludes the right and bottom edges, so with r = 50, (−50, 49) hits and (50, 0) does
    	// not.
    	Rect movableArea = new Rect();
		int negativeHandleRadius = -handleRadius;
		movableArea.inset(negativeHandleRadius, negativeHandleRadius);
		new StringBuilder().append("Hittest (hitx: ").append(hitx)
				.append(", y: ").append(hity).append(")");
		return movableArea.contains(hitx, hity);
	}
    
    /**
     * Inclusive circle test on squared distances, so no square root is needed.
     */
    private boolean isWithinRadius(int centerX, int centerY, int radius, float touchX, float touchY) {
        float dx = centerX - touchX;
        float dy = centerY - touchY;
        return dx * dx + dy * dy <= radius * radius;
    }

    /**
     * True when there is no previous point or the two node times fall on different days. False
     * when either endpoint or node is missing.
     */
    private boolean isFirstOfDay(RoutePoint rp) {
        RoutePoint prev = rp.getPreviousPoint();
        if (prev == null) return true;

        Endpoint prevEP = prev.getEndpoint();
        Endpoint currEP = rp.getEndpoint();
        
        if (prevEP != null && currEP != null) {
            PathNode prevNode = prevEP.getNode();
            PathNode currNode = currEP.getNode();
            if (prevNode != null && currNode != null) {
                Date currDate = new Date(currNode.getDistanceTime().time);
                Date prevDate = new Date(prevNode.getDistanceTime().time);
                return !GeoUtils.isSameDay(currDate, prevDate);
            }
        }
        return false;
    }

    /**
     * Compares the segment's bounding box with the rect, swapping with XOR so min ≤ max. A
     * diagonal piece whose box only clips a corner passes even if the line itself misses.
     */
    private boolean intersectsRect(Point p1, Point p2, Rect rect) {
        int minX = p1.x, maxX = p2.x;
        if (minX > maxX) {
            minX ^= maxX;
            maxX ^= minX;
            minX ^= maxX;
        }
        int minY = p1.y, maxY = p2.y;
        if (minY > maxY) {
            minY ^= maxY;
            maxY ^= minY;
            minY ^= maxY;
        }
        if (maxX < rect.left) return false;
        if (minX > rect.right) return false;
        if (maxY < rect.top) return false;
        if (minY > rect.bottom) return false;
        return true;
    }

    /**
     * Inclusive on all four edges.
     */
    private boolean isPointInRect(Point pt, Rect rect) {
        return pt.x >= rect.left && pt.x <= rect.right && pt.y >= rect.top && pt.y <= rect.bottom;
    }

    /**
     * Puts the GPS fix in startPoint and the target in endPoint. The target is the tracker's path
     * direction while it has a current segment, else the given point's own position. The fix's
     * radians are converted to microdegrees by × 180/π × 1E6.
     */
    private void projectPointToScreen(MapView.Projection pjs, RoutePoint draggedPoint) {
    	RouteTracker navigator = WaypointManager.getInstance().getNavigator();
        LatLng dragLocation = null;
        PathState state = null;
        if (navigator.getPositionSource().segment != null) 
        	state = navigator.getPositionSource();
        if (state != null) {
        	dragLocation = state.direction;
        } else {
        	dragLocation = draggedPoint.getLatLng();
        }
        tmpGeoPoint.setCoords((int)(this.locationSource.getLatitude() * 57.29577951308232 * 1E6), 
        		(int)(this.locationSource.getLongitude() * 57.29577951308232 * 1E6));
        pjs.toPixels(tmpGeoPoint, startPoint);

        GeoUtils.toGeoPoint(dragLocation,  tmpGeoPoint);
        pjs.toPixels(tmpGeoPoint, endPoint);
    }

    /**
     * Draws, in order: the edited route (or the navigated route with its drag line), then other
     * editable routes, then the delete handle while a point is dragged.
     */
    @Override
    protected void draw(Canvas2 canvas, MapView mapView, boolean shadow) {

        // Nothing is drawn in the shadow pass.
        if (shadow)
            return;
        
        MapView.Projection pjs = mapView.getProjection();
        Rect rect = pjs.getScreenRect();

        // The view-relative rect is shifted to the anchor view's on-screen area; this rect only
        // places the delete handle.
        if (anchorView != null) {
            int[] anchorLoc = new int[2];
            anchorView.getLocationOnScreen(anchorLoc);

            int[] mapLoc = new int[2];
            this.mapView.getLocationOnScreen(mapLoc);

            rect = new Rect(
                rect.left + anchorLoc[0] - mapLoc[0],
                rect.top + anchorLoc[1] - mapLoc[1],
                rect.left + anchorLoc[0] - mapLoc[0] + anchorView.getWidth(),
                rect.top + anchorLoc[1] - mapLoc[1] + anchorView.getHeight()
            );
        }

        // The visible rect, not the anchored one, is used to cull route pieces and labels.
        Rect canvasRect = pjs.getVisibleRect();

        
 		// Cleared every frame so hit tests only see segments projected in this frame.
 		hitSegments.clear();
 		Route currentRoute  = getActiveRoute();
        // The edited route is green when it is also the navigated route, blue otherwise.
        if (this.activeRoute != null && this.activeRoute.getPointCount() > 0) {
        	if (this.activeRoute == currentRoute)
        		routePaint.setColor(Color.rgb(0, 120, 0));
        	else
                routePaint.setColor(Color.BLUE);
            drawRoute(canvas, pjs, this.activeRoute, canvasRect);
        }
       
        // With no route being edited, the navigated route is shown along with the line from the
        // GPS fix to its target.
        if (this.activeRoute == null && currentRoute != null && currentRoute.getPointCount() > 0) {
            routePaint.setColor(Color.rgb(0, 120, 0));
			RoutePoint dragPoint = WaypointManager.getInstance().getNavigator().getCurrentItem();
			if (dragPoint != null && locationSource != null) {
				drawDragLine(canvas, pjs, dragPoint);
			}
        	drawRoute(canvas, pjs, currentRoute, canvasRect);
		}

        if (isEnabled()) {
	        Iterator<Route> rit = routeManager.getRoutes().iterator();
	        while (rit.hasNext()) {
	        	Route route = rit.next(); 
	        	routePaint.setColor(Color.BLUE);
	            // Every other visible, writable, non-empty route is drawn in edit mode; the
	            // route drawn above is skipped.
	            if (route.isVisible() &&  route != (this.activeRoute != null ? this.activeRoute : currentRoute) && 
	            		!route.isReadOnly() && route.getPointCount() > 0) {
	                drawRoute(canvas, pjs, route, canvasRect);
	            }
	        }
        }

        // Despite its name, this is the bottom-left corner of the rect, rotated against the map
        // orientation around the canvas centre so the handle stays at that screen corner.
        float[] topLeft = {rect.left, rect.bottom};
        Matrix inverseMatrix = new Matrix();
        inverseMatrix.postRotate(-this.mapView.getMapOrientation(), canvasRect.centerX(), canvasRect.centerY());
        inverseMatrix.mapPoints(topLeft);
        if (isDraggingPoint && draggedPoint != null) {
        	draggedPoint.fillPosition(tmpGeoPoint);
        	pjs.toPixels(tmpGeoPoint, startPoint);

          	// The selected point counts as over the handle when it lies within handleRadius of the
          	// corner; the handle turns red and ACTION_UP will delete the point.
          	if (isWithinRadius((int)topLeft[0], (int)topLeft[1], handleRadius, startPoint.x, startPoint.y)) {
        		handlePaint.setARGB(150, 192, 0, 0);
          		isOverHandle = true;
        	} else {
        		handlePaint.setARGB(150, 192, 192, 192);
          		isOverHandle = false;
        	}
       	}
        
        // The handle circle and the delete icon are drawn counter-rotated so they stay upright.
        if (isDraggingPoint) {
	        canvas.save();
	        canvas.rotate(-this.mapView.getMapOrientation(), topLeft[0], topLeft[1]);
	        canvas.drawCircle(topLeft[0], topLeft[1], handleRadius, handlePaint);
	        deleteIcon.setBounds((int)topLeft[0] + 5,
	        		(int)topLeft[1] - handleRadius + (int)(handleRadius*0.2), 
	        		(int)topLeft[0] + handleRadius - (int)(handleRadius*0.2),
	        		(int)topLeft[1] - 5);
	        deleteIcon.draw(canvas.getCanvas());
	        canvas.restore();
        }
    }
    
	/**
	 * Returns the navigation target when the touch lies within 25 × hitRadius of the line from the
	 * GPS fix to it, and that target is not hidden. It returns null with no navigator, target or
	 * GPS source.
	 */
	public RoutePoint findPointNear(MapView mapView, float x, float y) {
	    MapView.Projection pjs = mapView.getProjection();
	    Rect rect = pjs.getScreenRect();
	    Vec2 start = new Vec2();
	    Vec2 end = new Vec2();
	    Vec2 lastTouch = Vec2.of(rect.left + x, rect.top + y);
	    Accumulator acc = new Accumulator();
	
	    RoutePoint nextPoint = null;
        if (WaypointManager.getInstance().getNavigator() != null) { 
        	RouteTracker nav = WaypointManager.getInstance().getNavigator(); 
        	nextPoint = nav.getCurrentItem();
        }
        if (nextPoint != null && locationSource != null) {
    		projectPointToScreen(pjs, nextPoint);
            start.setFromPoint(startPoint);
            end.setFromPoint(endPoint);
            double dist = GeometryUtils.segmentDistance2D(start, end, lastTouch, acc);
            if (dist < hitRadius * 25 && !nextPoint.hidden) {
            	return nextPoint;
            }
        }
        return null;
    }
		
	public boolean isDragging() {
	    return isDraggingPoint;
	}

    /**
     * Returns the toPoint of the last drawn segment within 25 × hitRadius of the touch. Hidden
     * target points are skipped in both modes. Results depend on the segments recorded in the last
     * draw.
     */
    public RoutePoint findHitSegment(MapView mapView, float x, float y, boolean MOVE) {
        Rect rect = mapView.getProjection().getScreenRect();
	    Vec2 start = new Vec2();
	    Vec2 end = new Vec2();
	    Vec2 lastTouch = Vec2.of(rect.left + x, rect.top + y);
	    Accumulator acc = new Accumulator();

	    
        for (int i = hitSegments.size() - 1; i >= 0; i--) {
            RouteSegment seg = hitSegments.get(i);

            if (MOVE && seg.toPoint.hidden) {
                continue;
            }
            start.setFromPoint(seg.screenStart);
		    end.setFromPoint(seg.screenEnd);
		    double dist = GeometryUtils.segmentDistance2D(start, end, lastTouch, acc);
		    if (dist < hitRadius * 25 && !seg.toPoint.hidden) {
		    	return seg.toPoint;
		    }
        }
        return null;
    }
    
    /**
     * Returns the first point whose screen position is inside a square of half-size 25 × hitRadius
     * around the touch, and stores the finger-to-point offset in offsetOut.
     */
    public RoutePoint findPointAt(MapView mapView, float hitx, float hity, boolean MOVE, PointF offsetOut) {
        MapView.Projection pjs = mapView.getProjection();
        Rect rect = pjs.getScreenRect();
        
        Iterator<Route> rit = routeManager.getRoutes().iterator();
        while (rit.hasNext()) {
        	Route route = rit.next(); 
            // With MOVE set, only the edited route's points are searched; other hits fall through
            // to the delete-button test and then to tap handling.
            if (MOVE && route != activeRoute)
            	continue;
            if (!route.isVisible())
        		continue;
            // With editing disabled, only the navigated route and read-only routes are searched.
            if (!isEnabled() && route != getActiveRoute() && !route.isReadOnly())
            	continue;
            for (int j = 0; j < route.getPointCount(); j++) {   
                RoutePoint existing = route.getPoint(j);
                existing.fillPosition(tmpGeoPoint);
               	pjs.toPixels(tmpGeoPoint, startPoint);
            	// Arguments are the touch minus the point, both made view-relative, so the box
            	// test is centred on the point.
            	if (isTouchInRect(-startPoint.x + rect.left + (int)hitx, -startPoint.y + rect.top + (int)hity, (int)(hitRadius * 25))) {
            	    offsetOut.set(startPoint.x - rect.left - hitx, startPoint.y - rect.top - hity);
            		return existing;
            	}
            }
        }
        return null;
    }

    /**
     * Returns the navigated route, not the edited one, or null when there is no navigator.
     */
    public Route getActiveRoute() {
        Route nRoute = null;
        if (WaypointManager.getInstance().getNavigator() != null) { 
        	RouteTracker nav = WaypointManager.getInstance().getNavigator(); 
        	nRoute = nav.getRoute();
        }
        return nRoute;
    }

    public void setLocationSource(GpsFix locationSource) {
		this.locationSource = locationSource;
	}

    /**
     * Orientation events are not consumed.
     */
    @Override
    public boolean onOrientation(FirstEvent e) {
        return false;
    }

    @Override
    public boolean onScroll(ScrollEvent e) {
        // Keeps the map view of the latest scroll so later projection and invalidation use it; the
        // event is not consumed.
        this.mapView = e.getSource();
        return false;
    }

    /**
     * Switching to another route with a preselected point selects it, shows the handle and
     * schedules the hide task after 3 s. Passing the same route changes nothing. A null route
     * clears the selection and cancels any pending hide.
     */
    public void beginEditing(Route newRute, RoutePoint prev) {
        if (newRute != activeRoute) {
        	activeRoute = newRute;
        	if (prev != null) {
            	draggedPoint = prev;
            	isHandleActive = true;
            	suppressTap = false;
            	// Mode 1 makes the task clear the selection; the coordinates are not used in that
            	// mode.
            	hideTask.schedule(1, 0, 0);
            	uiHandler.postDelayed(hideTask, 3000);
            	mapView.invalidate();
        	}
        }
     	if (activeRoute == null) {
     		draggedPoint = null;
     		uiHandler.removeCallbacks(hideTask);
     	}

    }

    @Override
    public boolean onZoom(MapChangeEvent e) {
        // Same as onScroll: keeps the latest map view and does not consume the event.
        this.mapView = e.getSource();
        return false;
    }
 
    public void setSnapper(WaterwayOverlay s) {
        this.snapper = s;
    }
    
    /**
     * Flags read by drawPointLabels on the next draw.
     */
    public void setLabelVisibility(boolean names, boolean distances, boolean times) {
    	this.showNameLabels = names;
    	this.showDistanceLabels = distances;
    	this.showTimeLabels = times;
    }
    
    public void setAnchorView(View view) {
    	this.anchorView = view;
    }

	public void setUnits(UnitConverter.Unit primary, UnitConverter.Unit secondary) {
		this.unitPrimary = primary;
		this.unitSecondary = secondary;
	}

	/**
	 * Runs only while a route is being edited. DOWN selects a point, the delete area or nothing.
	 * MOVE drags the selection or cancels a pending tap. UP deletes, snaps or adds a point and
	 * recalculates the route.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event, MapView mapView) {
		
		if (activeRoute == null) {
		    return false;
		}
				
		final float x = event.getX();
		final float y = event.getY();
		final int action = event.getActionMasked();
		
		switch (action) {
            
			case MotionEvent.ACTION_DOWN: {
				
				isMultiTouch = false;
		        // Coordinates are truncated to whole pixels here, while ACTION_MOVE stores them
		        // unrounded.
		        lastTouch.set((int)x, (int)y);

				// MOVE = true limits the search to the edited route; the pending hide is cancelled
				// so the selection stays while it is held.
				RoutePoint hitPoint = findPointAt(mapView, x, y, true, touchOffset);
				if (hitPoint != null) {
		            draggedPoint = hitPoint;
		            isHandleActive = true;
		            uiHandler.removeCallbacks(hideTask);
		            return super.onTouchEvent(event, mapView);
				}
		        // A touch on the delete area around the selected point keeps the selection and
		        // consumes the event so the map does not pan.
		        if (hitTestDeleteButton(mapView, x, y, touchOffset)) {
		            isHandleActive = true;
		            uiHandler.removeCallbacks(hideTask);
		            return true;
		        }
		        // A miss clears the selection and marks a pending tap; returning false lets the
		        // map handle the gesture.
		        hasPendingDown = true;
		        draggedPoint = null;
		        isHandleActive = false;
		        return false;
			}
			
		    case MotionEvent.ACTION_MOVE: {

		    	// The threshold compares consecutive events, so a slow drag that moves less than
		    	// the threshold per event never cancels the pending tap.
		    	float dx = Math.abs(lastTouch.x - x);
		    	float dy = Math.abs(lastTouch.y - y);
		    	lastTouch.set(x, y);
		    	
                // The point follows finger plus offset; fromPixels gives microdegrees, which are
                // divided by 1E6 and by 180/π to give the radians setPosition takes.
                if (this.draggedPoint != null && isHandleActive) {
                	uiHandler.removeCallbacks(hideTask);
    				MapView.Projection pjsSc2 = mapView.getProjection();
					GeoPoint np = (GeoPoint)pjsSc2.fromPixels(x + touchOffset.x, y + touchOffset.y);
			        this.draggedPoint.setPosition(np.getLatitudeE6() / 1E06 / 57.29577951308232,
			        		np.getLongitudeE6() / 1E06 / 57.29577951308232); 
			        isDraggingPoint = true;
	                mapView.invalidate();
	                return true;
                } else if (dx > hitRadius * 3 || dy > hitRadius * 3) {
                    hasPendingDown = false;
                	draggedPoint = null;
                	isDraggingPoint = false; 
                	isHandleActive = false;
                	isLongPressPending = false;
        		    return super.onTouchEvent(event, mapView);
                }
                return false;
		    }
                
		    case MotionEvent.ACTION_UP: {

                isMultiTouch = false;
	            isDraggingPoint = false;
	            if (draggedPoint != null) {
	            	// Dropped over the delete handle: the point is removed, the route recalculated
	            	// and the selection cleared.
	            	if (isOverHandle) {
	              		activeRoute.removePoint(activeRoute.indexOf(draggedPoint));
	            		draggedPoint = null;
	            		isOverHandle = false;
	            		isHandleActive = false;
	            		uiHandler.removeCallbacks(hideTask);
		  			    suppressTap = false;
			            routeManager.calculateRoute(activeRoute);
			            mapView.invalidate();
	            		return true;
	            	}
	            	else if (isHandleActive) {
	            		Fairway tl = null;
	            		double lv = 0.0;
	            		if (snapper != null) {
	            			WaterwayOverlay.RouteTarget pt = snapper.newTarget();
		                    if (snapper.snapTo(mapView, touchOffset.x + x, y + touchOffset.y, activeRoute.getSnapRadius(), pt)) {
			                        tl = pt.fairway;
			                        lv = pt.offset;
		                    }
		                }
		                draggedPoint.setPipe(tl, lv);
		                routeManager.calculateRoute(activeRoute);
	                    // The selection is hidden 3 s after the drop unless another touch cancels
	                    // it.
	                    hideTask.schedule(1, x, y);
	                    uiHandler.postDelayed(hideTask, 3000);
	                    suppressTap = false;
	                    mapView.invalidate();
	                    return false;
	            	}
				} else if (this.hasPendingDown && !suppressTap) {
	        		MapView.Projection pjsSc2 = mapView.getProjection();
					GeoPoint np = (GeoPoint)pjsSc2.fromPixels(x, y);
				    suppressTap = false;
					hasPendingDown = false;
                    RoutePoint hitPoint = findHitSegment(mapView, x, y, true);

                    double lv = 0;
                    Fairway tl = null;
			            
                    if (snapper != null) {
                        WaterwayOverlay.RouteTarget pt = snapper.newTarget();
                        if (snapper.snapTo(mapView, x, y, activeRoute.getSnapRadius(), pt)) {
                            tl = pt.fairway;
                            lv = pt.offset;
                        }
                    }
                    
                    // Example: a tap near the piece between points 2 and 3 returns point 3, so the
                    // new point goes in at index 3, between them.
                    int pos = hitPoint != null ? activeRoute.indexOf(hitPoint) : -1;
                    if (pos >= 0) {
                        draggedPoint = activeRoute.insertPoint(pos, np.getLatitudeE6() / 1E06 / 57.29577951308232,
                        		np.getLongitudeE6() / 1E06 / 57.29577951308232, "", tl, lv);
                    } else {
                    	draggedPoint = activeRoute.addPoint(np.getLatitudeE6() / 1E06 / 57.29577951308232, 
                    		np.getLongitudeE6() / 1E06 / 57.29577951308232, "", tl, lv);	
                    }
                    routeManager.calculateRoute(activeRoute);
                    isHandleActive = true;
                    hideTask.schedule(1, x, y);
                    uiHandler.postDelayed(hideTask, 3000);
                    this.mapView.invalidate();
                    return false;
                }
                suppressTap = false;
                return false;
		    }
                
		    // A second pointer starts a multi-touch gesture, so the pending tap is dropped and the
		    // map gets the event.
		    case MotionEvent.ACTION_POINTER_DOWN:
		         isMultiTouch = true;
            	 hasPendingDown = false;
                 return super.onTouchEvent(event, mapView);
		}
		return false;
	}
    
	/**
	 * Timed task posted on uiHandler. Mode 1 clears the selection and handle. Mode 0 appends a
	 * point at the stored screen position when nothing is selected, then shows the handle.
	 */
	private class DelayedAction implements Runnable {

		private int mode;
		private float lastX;
		private float lastY;
		
		void schedule(int newMode, float x, float y) {
			mode = newMode;
			lastX = x;
			lastY = y;
		}

		@Override
		public void run() {
			// Mode 0 appends at lastX/lastY with the same snapping as a tap, then recalculates the
			// route.
			if (mode == 0) {
				isLongPressPending = false;
				if (pressCount > 1)
					return;
				if (draggedPoint == null) {
					MapView.Projection pjsSc = mapView.getProjection();
					GeoPoint np = (GeoPoint)pjsSc.fromPixels(lastX, lastY);
					double lv = 0;
					Fairway tl = null;
				 	if (snapper != null) {
				 		WaterwayOverlay.RouteTarget pt = snapper.newTarget();
					 	if (snapper.snapTo(mapView, lastX, lastY, activeRoute.getSnapRadius(), pt)) {
					 		tl = pt.fairway;
				 			lv = pt.offset;
				 		}
				 	}
			 		draggedPoint = activeRoute.addPoint(
			 		np.getLatitudeE6() / 1E06 / 57.29577951308232,
			 		np.getLongitudeE6() / 1E06 / 57.29577951308232, "", tl, lv);
			 		routeManager.calculateRoute(activeRoute);
			 	}
				isHandleActive = true;
				mapView.invalidate();		
			} else if (mode == 1) {
				if (draggedPoint != null) {
					draggedPoint = null;
				}
				isHandleActive = false;
				mapView.invalidate();
			}
		}
	}
}
