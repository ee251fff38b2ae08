/*
 * Draws the own-ship position from a shared GPS fix on the map: a course triangle with a speed
 * vector, optional range rings, a bearing symbol, a track vector, a trail, a heading line and, in
 * compass mode, a compass rose; it also rotates and recenters the map to follow that fix. The fix
 * position is projected into zoom-22 world pixels held in centerPixel, and drawing, tap and touch
 * tests shift these right by 22 minus the zoom to get map pixels. updateFromSource and
 * updateCenter refresh centerPixel and recenter the map, and animateOrientation eases the rotation
 * toward the heading from setHeading. A long press on the marker starts a drag that moves the
 * map's center offset, and a posted PressTask ends each phase of that drag.
 */
package app.overlay;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.TypedValue;
import android.view.MotionEvent;

import com.seltefen.osmdroid.views.MapAnimator;
import com.seltefen.osmdroid.views.MapView;
import app.geo.GeoPoint;
import i4.Overlay;
import app.draw.AntiAliasPaint;
import app.draw.Canvas2;
import app.draw.DashEffect;
import app.draw.PlotPath;
import app.core.GeoUtils;
import app.core.UnitConverter;
import app.core.Vec2;
import app.track.TrackFile;
import nmea.GpsFix;
import nmea.TrackPainter;
import geometry.TileMath;
import mapres.ViewContext;
import measure.HitTest;

public class CompassOverlay extends BaseOverlay implements Overlay {

	public static final int TYPE_A = nextId();
	public static final int TYPE_B = nextId();

	
	/**
	 * Holder shared with the caller; draw, updateCenter and isNearTap do nothing with it while fix
	 * is null.
	 */
	public static class State
	{
		public  GpsFix fix = null;
	}
	
	/**
	 * Static, so one trail is shared by every instance; setTrail replaces it, and draw paints it
	 * only while showTrail is set and a fix exists.
	 */
	private static TrackFile trail;
	public enum OrientationMode {CHART_UP, COURSE_UP, HEAD_UP, LEG_UP, NORTH_UP, FOLLOW_POLAR, COMPASS_MODE}
	/**
	 * drawTrail skips a trail point that lies within this many pixels of the last drawn point on
	 * both axes.
	 */
	private static float minStepPx = 2f;
	protected final MapView mapView;
	private final Handler uiHandler;
	private final MapAnimator controller;
	private int pointerId;
	private PressTask pressTask;
	private float scale = 1f;
	private OrientationMode orientationMode = OrientationMode.COURSE_UP;
	private boolean compassMode = false;
	/**
	 * System.nanoTime of the last animateOrientation step; -1 means no step yet, so the first step
	 * gets a zero time delta and does not turn the map.
	 */
	private long lastUpdateNanos = -1L;
	/**
	 * Heading in radians from setHeading; Float.MIN_VALUE marks it as unset, and
	 * animateOrientation returns early until a value arrives.
	 */
	private float headingRad = Float.MIN_VALUE;
	/**
	 * Marker position in current-zoom map pixels, refreshed by each drawCourse and returned by
	 * getCenterPoint.
	 */
	private Point centerPoint = new Point(0,0);
	/**
	 * Once set, animateOrientation keeps easing even for small gaps, until the gap falls under one
	 * degree.
	 */
	private boolean animating = false;
	private boolean showVariation = true;
	
	private State state = null;

	protected final AntiAliasPaint basePaint = new AntiAliasPaint();
	
	/** Paint used to fill the circle around the compass while it is being moved. */
	protected final AntiAliasPaint circlePaint = new AntiAliasPaint();

	protected final AntiAliasPaint dashedPaint = new AntiAliasPaint();
	
	protected final AntiAliasPaint ringPaint = new AntiAliasPaint();
	
	
	/** Center of the location, in pixels. */
	private final Point centerPixel = new Point();
	
	protected boolean following = false;
	protected boolean dragEnabled = true;
	
	private float lastBearing = Float.NaN;
	private boolean centerOnFix = true;
	private Rect tmpRect3;
	private final Rect tmpRect = new Rect();
	private final Rect tmpRect2 = new Rect();
	private boolean showTrail = true;
	
	private float density;
	
	private  AntiAliasPaint trailPaint;
	/**
	 * Ring spacing in meters, one nautical mile by default; drawCourse divides it by
	 * metersPerPixel to get each ring step in pixels.
	 */
	private float ringSpacing = 1852f;
	private int ringCount = 5;

	/**
	 * touchOnCompass marks a press that began on the marker, rotating marks a live drag of the
	 * center offset, and longPressPending marks a long-press task still waiting; onTouchEvent and
	 * PressTask move between these states.
	 */
	private boolean touchOnCompass = false;
	private boolean rotating = false;
	private boolean longPressPending = false;
	
	private PlotPath path;

	private final PointF downPoint = new PointF(0f,0f);
	private final PointF offsetVec = new PointF(0f,0f);
	private final GeoPoint centerGeo = new GeoPoint(0,0);
	private final Rect hitRect = new Rect();
	private final Point tmpPoint = new Point(0,0);
	/**
	 * Passed with dashes to drawSymbol when the bearing symbol is shown; setLocationOffsets
	 * replaces the whole array.
	 */
	private float[] locOffsets =new float[]{0f,0f,0f,0f};
	private int radiusPx;
	private double[] dashes =new double[10];
	private boolean showRings = true;
	private boolean showBearing = false;
	private boolean showTrack = false;

	/**
	 * Element 0 sets the heading line's angle, and drawCourse shows that line only within 5000 ms
	 * of lastSetTime.
	 */
	private float[] headingVector= new float[3];
			private long lastSetTime = 0;

	private int colorArgb = 0xffff0000;
	private float dotRadius=400;
	private int strokeCap=1;

	/**
	 * Ground meters per pixel at the fix latitude; drawCourse recomputes it only while the map is
	 * not zooming and divides by it for rings and vectors.
	 */
	private double metersPerPixel;

	private AntiAliasPaint linePaint;

	private AntiAliasPaint iconPaint;

	private AntiAliasPaint textPaint;

	private Handler handler;
	private UnitConverter.Unit listener;

	private TrackPainter rangeRing;

	/**
     * Constructor that binds to a MapView. 
     */
	public CompassOverlay(Context ctx, MapView mapView, State state, Handler handler, UnitConverter.Unit listener) {
		// following is still false here, so updateCenter only projects an existing fix and does
		// not reach the controller, which is assigned further down.
		super(new ViewContext(ctx));
		this.mapView = mapView;
		tmpRect3 = new Rect();
		density = ScreenInfo.getDensity();
		// The drag ring radius is 12 millimeters, converted to pixels with the device's display
		// metrics.
		this.radiusPx = Math.round(dpToPx(TypedValue.COMPLEX_UNIT_MM,12));
		this.listener = listener;
		this.handler = handler;
		this.state = state;
		updateCenter();

		trailPaint = createStrokePaint();

		path = new PlotPath();
		linePaint = new AntiAliasPaint();
		linePaint.setStrokeWidth(GeoUtils.applyScale(GeoUtils.dpToPx(1)));
		linePaint.setAntiAlias(true);

		iconPaint = new AntiAliasPaint();
		iconPaint.setStrokeWidth(GeoUtils.dpToPx(1));
		iconPaint.setAntiAlias(true);

		textPaint = new AntiAliasPaint();
		textPaint.setTypeface(Typeface.create("Helvetica", Typeface.NORMAL));
		textPaint.setAntiAlias(true);
		textPaint.setStyle(Paint.Style.FILL);

		dashedPaint.setStyle(Paint.Style.STROKE);
		dashedPaint.setPathEffect(new DashEffect(new float[] { GeoUtils.dpToPx(5), GeoUtils.dpToPx(5)}, 0, GeoUtils.dpToPx(3) ) );
		dashedPaint.setStrokeWidth(GeoUtils.dpToPx(1));
		
		circlePaint.setARGB(150, 192, 192, 192);
		circlePaint.setAntiAlias(true);
		
		ringPaint.setColor(Color.DKGRAY);
		ringPaint.setStyle(Paint.Style.STROKE);
		ringPaint.setStrokeWidth((float) GeoUtils.dpToPxExact(.75));
		ringPaint.setAntiAlias(true);
		
		this.uiHandler = new Handler();
		this.pressTask = new PressTask();
		this.controller = mapView.getController();
		// Scale passed to the vector drawing calls: 1.25 dp run through GeoUtils.applyScale.
		scale = GeoUtils.applyScale((float) GeoUtils.dpToPxExact(1.25D));
		 
	}
	
	
	
	/**
	 * Shifts the marker from zoom-22 pixels to the current zoom, moves it into screen space with
	 * the screen rect, and tests a square of 30 dp half-width around it; for example, at zoom 16
	 * zoomDiff is 6, so a centerPixel.x of 6400 becomes 100.
	 */
	private boolean isTouchOnCompass(MapView mapView, float x, float y, PointF offset) {
        final MapView.Projection pj = mapView.getProjection();
        final Rect mapRect = pj.getScreenRect();
        final int zoomDiff = 22 - pj.getZoomLevel();
        final int centerX = centerPixel.x >> zoomDiff;
        final int centerY = centerPixel.y >> zoomDiff;
        final int tapRadius = (int)(30 * density);
        hitRect.set(-tapRadius, -tapRadius, tapRadius, tapRadius);
        
        // offset is filled even on a miss, holding the vector from the touch to the marker.
        offset.set(centerX - mapRect.left - x, centerY - mapRect.top - y);
        return hitRect.contains((int)offset.x,(int)offset.y);
    }
	
	/**
	 * Unlike isTouchOnCompass, checks whether the touch lies within radiusPx of the compass center.
	 * Only succeeds while a touch on the compass is active.
	 * @param mapView the MapView instance
	 * @param x X coordinate of touch
	 * @param y Y coordinate of touch
	 * @param offset PointF receiving the offset from (x, y) to the center of the compass.
	 * @return true if there is a valid touch, false otherwise
	 */
	private boolean isTouchOnRing(MapView mapView, float x, float y, PointF offset) {
		if (touchOnCompass) {
			final MapView.Projection pj = mapView.getProjection();
			final Rect mapRect = pj.getScreenRect();
			final int zoomDiff = 22 - pj.getZoomLevel();
			final int centerX = centerPixel.x >> zoomDiff;
			final int centerY = centerPixel.y >> zoomDiff;
			// This test uses radiusPx, the circle drawn while rotating, instead of the square used
			// for the first press.
			if (isInsideCircle(centerX - mapRect.left, centerY - mapRect.top, radiusPx, x, y)) {
				offset.set(centerX - mapRect.left - x, centerY - mapRect.top - y);
				return true;
			}
		}
		
		return false;
	}

	/**
	 * Draws the rose at (x, y) on a 100-unit design: scale maps 100 units to the smaller of 80% of
	 * half the shorter view side and 200 dp. For example, a 1000 px short side gives 400 px; if
	 * 200 dp is larger, scale is 4 and the ticks run from 300 to 360 px.
	 */
	private void drawCompassRose(final Canvas2 canvas, GpsFix fix, int x, int y) {
		float width  = (float) (Math.min(mapView.getHeight(), mapView.getWidth()) / 2.0);
		float factor= 0.8f;
		float ssize = GeoUtils.dpToPx(200 );
		float scaledSize = Math.min(width * factor, ssize);
		float norm = 100f;
		float scale =  (scaledSize) / norm;


		AntiAliasPaint paint = new AntiAliasPaint();
		AntiAliasPaint textPaint = new AntiAliasPaint();

		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setColor( 0xffc80000);
		 textPaint.setColor( paint.getColor());
		textPaint.setTextSize(30);
		Rect bounds = new Rect();
		String s = "0123456789";
		// Text height is measured from the digit bounds at a 30 px text size and sets the label
		// and marker spacing.
		textPaint.getTextBounds(s, 0, s.length(), bounds);
		float textSize = bounds.height();
		textPaint.setTextAlign(Paint.Align.CENTER);
		paint.setAntiAlias(true);
		textPaint.setAntiAlias(paint.isAntiAlias());
		textPaint.setStyle(Paint.Style.FILL);

		float text_offset = GeoUtils.dpToPx(5);
		double bigRadius = 75 *scale;
		double radius = 90 * scale ;

		int outerSave = canvas.save();
		canvas.translate(x,y);

		paint.setStrokeWidth((float)GeoUtils.dpToPxExact(1.5d));
		int save = canvas.save();

		float stroke = paint.getStrokeWidth();
		float labelHeight = textSize * 2;
		float gap = text_offset * 2;
		// base line and width of the north marker above the labels
		float markerBase = gap + (float) (labelHeight + radius + gap);
		float markerWidth = 0.7f * labelHeight;
		// one tick every 10 degrees, thick ticks every 90 degrees
		for (int i = 0; i < 36; i++) {
			// Every ninth tick (0, 90, 180 and 270 degrees) is thicker. Tick 0 gets the filled
			// north triangle above the labels, the others get an extra stroke beyond the labels,
			// and the stroke width is then restored.
			if ((i % 9) == 0) {
				paint.setStrokeWidth((float) GeoUtils.dpToPxExact(2.5D));
				canvas.drawLine(0, -bigRadius, 0, -radius, paint);
				if (i == 0) {
					PlotPath marker = new PlotPath();
					marker.attachTo(canvas);
					marker.setFillType(Path.FillType.EVEN_ODD);
					float top = -markerBase;
					marker.moveTo(-markerWidth / 2, top);
					marker.lineTo(markerWidth / 2, top);
					marker.lineTo(0, top - (radius - bigRadius));
					marker.close();
					canvas.drawPath(marker, textPaint);
				} else {
					double start = textSize + radius + gap;
					canvas.drawLine(0, -start, 0, -(start + radius - bigRadius), paint);
				}
				paint.setStrokeWidth(stroke);

			} else {
				canvas.drawLine(0, -bigRadius, 0, -radius, paint);
			}


			// labels every 30 degrees
			if ((i > 0) && (i % 3 == 0)) {
				// Label 0 is skipped because the bold N is drawn in its place after the loop.
				canvas.drawText(""+i*10, 0, -(radius + text_offset), textPaint);
			}
				// The canvas turns 10 degrees after each tick, so every tick is drawn straight up;
				// 36 steps make the full circle before restoreToCount undoes the turn.
				canvas.rotate(10);

		}
canvas.restoreToCount(save);


				// Text size doubles for the N, and the variation label below halves it back.
				textPaint.setTextSize(textPaint.getTextSize()*2);
				textPaint.setTypeface(Typeface.DEFAULT_BOLD);
			canvas.drawText("N", 0, -(radius + text_offset), textPaint);
			textPaint.setTypeface(Typeface.DEFAULT);


		// The arrow is rotated by the fix's magnetic declination, with the barb on the right for
		// positive values, on the left for negative values and on both sides for zero; a
		// declination of Float.MIN_VALUE skips it.
		if (showVariation) {
			float var = fix.getMagneticDeclination();
			if (var != Float.MIN_VALUE) {

				canvas.rotate(var);
				if ( var >= 0) {
					canvas.drawLines(new double[]{0, -bigRadius , 5*scale, -(bigRadius -10*scale), 5 * scale, -(bigRadius-10 * scale), 0, -(bigRadius-15*scale)}, paint );
				}
				if ( var <= 0) {
					canvas.drawLines(new double[]{0, -bigRadius, -5*scale, -(bigRadius-10*scale), -5 * scale, -(bigRadius-10 * scale), 0, -(bigRadius-15*scale)}, paint );
				}

				canvas.drawLine(0, -30 * scale, 0, -bigRadius, paint);
				// Moves 50 units up the arrow and turns the text sideways toward the declination
				// side before writing the label.
				canvas.translate(0, -50 * scale);
				canvas.rotate(var > 0 ? 90 : -90);
				textPaint.setTextSize(textPaint.getTextSize()/2);

				canvas.drawText("Var", 0, -text_offset , textPaint);


			}
		}
		canvas.restoreToCount(outerSave);

	}

	/**
	 * Red, round-capped stroke paint used for the trail; drawTrail resets its color from each
	 * track.
	 */
	static AntiAliasPaint createStrokePaint() {
		AntiAliasPaint paint = new AntiAliasPaint();
		paint.setStrokeWidth((float) GeoUtils.dpToPxExact(1.3));
		paint.setColor(Color.RED);
		paint.setStyle(Paint.Style.STROKE);
		paint.setAntiAlias(true);

		paint.setStrokeCap(Paint.Cap.ROUND);
		return paint;
	}

	/**
	 * Compares squared distances, so no square root is needed; a point exactly on the radius
	 * counts as inside.
	 */
	private boolean isInsideCircle(int centerX, int centerY, int r, float x, float y) {
		float dx = centerX - x;
		float dy = centerY - y;
		return dx * dx + dy * dy <= r * r;
	}

	/**
	 * Checks whether the bounding box of the segment between the two points overlaps the rectangle.
	 */
	public static boolean segmentBoundsIntersect(Point from, Point to, Rect rect) {
		// Sorts the endpoints per axis into min and max, then rejects the box if it lies fully
		// outside any side; touching edges count as overlap. A segment whose box overlaps only a
		// corner of the rect may still miss it.
		int maxX = from.x;
		int minX = to.x;
		if (maxX < minX) {
			int swap = minX;
			minX = maxX;
			maxX = swap;
		}
		int maxY = from.y;
		int minY = to.y;
		if (maxY < minY) {
			int swap = minY;
			minY = maxY;
			maxY = swap;
		}
		if (maxX < rect.left) {
			return false;
		}
		if (minX > rect.right) {
			return false;
		}
		if (maxY < rect.top) {
			return false;
		}
		return minY <= rect.bottom;
	}
	
	/**
	 * Clears compass mode and rotates the map opposite the course, converted from radians to
	 * degrees, so that the course points up.
	 */
	private void applyCourseOrientation()
	{
		if (compassMode)
			compassMode = false;

		float course = (float) Math.toDegrees(state.fix.getCourse());
		this.mapView.setMapOrientation(-course);
	}
	
	/**
	 * Converts a size in the given unit to pixels.
	 * @param unit one of the COMPLEX_UNIT constants declared by TypedValue.
	 * @param size the size to convert
	 * @return a float value to represent dim equivalent to size in device's pixels
	 */
	private float dpToPx(int unit, float size) {
		// The map view's display metrics make MM and DIP sizes follow this device's density.
		return TypedValue.applyDimension(unit, size, mapView.getContext().getResources().getDisplayMetrics());
	}

	/**
	 * Skips the shadow pass, clips to the visible rect and draws the trail before the course
	 * marker so the marker stays on top; save and restore bracket the clip.
	 */
	@Override
	public void draw(Canvas2 canvas, MapView osmv, boolean shadow) {
		if (shadow) {
			return;
		}
		
		final MapView.Projection projection = osmv.getProjection();
		Rect clip = new Rect(projection.getVisibleRect());
		canvas.save();
		canvas.clipRect(clip, Region.Op.INTERSECT);
		
		if (state.fix != null)
		{
			if (showTrail)
			if (trail !=null)
				drawTrail(canvas, osmv, trail, trailPaint, tmpPoint);
			drawCourse(canvas, osmv, state.fix);
		}

		canvas.restore();

	}


	/**
	 * Resets the center offset. Normally for compass mode offset is applied to the map so that it displays in the upper one-third instead of center
	 * However if tracking is disabled, we need to reset it back to center (0,0) 
	 */
	public void resetCenterOffset() {
		this.following = false;
		
		mapView.setCenterOffset(new Vec2(0.0, 0.0));
	}
	
	/**
	 * Draws in current-zoom map pixels, in this order: the rose, the drag circle, the course
	 * triangle, the speed and track vectors, the bearing symbol, the range rings, the extra range
	 * ring and the recent heading line. Later items paint over earlier ones.
	 */
	protected void drawCourse(final Canvas2 canvas, final MapView mapView, final GpsFix fix) {
        if (state.fix == null) {
            return;
        }
        final MapView.Projection pj = mapView.getProjection();
        final int zoomDiff = 22 - pj.getZoomLevel();
        
        if (!mapView.isZooming()) {
            // Latitude goes from radians to degrees; while zooming the previous value is kept, so
            // rings hold their pixel size until the zoom ends.
            this.metersPerPixel = TileMath.groundResolution(state.fix.getLatitude()*57.29577951308232, mapView.getZoomLevel());

        }

		int color = Color.DKGRAY;
		// Any status other than "A" turns the marker and rings red and suppresses the speed and
		// track vectors below.
		if (!fix.getStatus ().equals("A"))
			color = Color.RED;

	    int centerX = (centerPixel.x >> zoomDiff);
	    int centerY = (centerPixel.y >> zoomDiff);
    centerPoint.set(centerX,centerY);

    int radius = GeoUtils.dpToPx(15);
    // The separate compass view is hidden only while this overlay draws its own rose, so the two
    // never show together.
    if (getOrientationMode()==OrientationMode.COMPASS_MODE) {
        if (following && this.mapView.getScroller().isFinished()) {


            drawCompassRose(canvas, fix, centerX, centerY);
            this.mapView.setHideCompassView(true);
        } else {
            this.mapView.setHideCompassView(false);
        }
    } else
        this.mapView.setHideCompassView(false);

		if ( rotating) {


			int mx = radiusPx;
			AntiAliasPaint paint = circlePaint;

			canvas.drawCircle(centerX, centerY, mx, paint);
			canvas.drawCircle(centerX, centerY, radiusPx, dashedPaint);
		}

		// speed vector along the course
		float rot = fix.getCourse();
		Point gpsPoint = nmea.AisUtils.drawTriangle(canvas, linePaint, color, radius, centerX, centerY, fix.getSpeed(), rot);

			if (fix.getStatus ().equals("A")) {
				// The last pixel argument is 18520 meters at the current resolution; for example,
				// at 10 meters per pixel it is 1852.
				nmea.AisUtils.drawVector(canvas, linePaint, color, gpsPoint.x, gpsPoint.y, 10, rot, (int) Math.round(18520 / metersPerPixel), scale);

			if (showTrack)
			{


				// distance only gates the drawing; the track vector itself uses a fixed length of
				// 200 and a fixed color.
				int distance = (int) Math.round(state.fix.getDistance()*10);
				float angle = state.fix.getDirection();
				if (distance>=0) {
					float length = 200;
					nmea.AisUtils.drawVector(canvas, linePaint, -16776961, centerX, centerY, length, angle, 1, scale);

				}
			}
			}

		if (showBearing && metersPerPixel != 0) {
				float length = (float) (1 / metersPerPixel);
				nmea.AisUtils.drawSymbol(canvas, linePaint, length, color, centerX, centerY, rot, locOffsets, dashes);
		}
	if (showRings)
		{
			float rangeNM = ringSpacing;

			ringPaint.setColor(color);
			for (int i = 1; i<=ringCount; i++){
				// Each radius is the rounded pixel spacing times the ring index; for example, 1852
				// m at 10 m per pixel gives a step of 185 px, so rings fall at 185, 370 and so on.
				float range = (int)Math.round(rangeNM/metersPerPixel)*i;

				canvas.drawCircle(centerX, centerY, range, ringPaint);
			}
		}

		// Draw the range ring if active
		if (rangeRing!=null && rangeRing.isVisible() && rangeRing.isShowTrail()) {
			// The radius takes the painter's line width as meters and converts it to pixels.
			float cr = (int)Math.round(rangeRing.getLineWidth()/metersPerPixel);
			canvas.drawCircle(centerX, centerY, cr, rangeRing.getPrimaryPaint());
		}



		// heading line for a few seconds after the heading vector was set
		if ( System.currentTimeMillis()-lastSetTime <5000) {
			// The line's angle is headingVector[0] plus a quarter turn, multiplied by strokeCap,
			// and its length is dotRadius.
			nmea.AisUtils.drawVector(canvas, iconPaint, colorArgb, centerX, centerY, dotRadius, (float) (strokeCap * (headingVector[0] + Math.PI / 2)), 1, scale);
		}
	}
        
	/**
	 * Turns following on, projects the fix into zoom-22 pixels, eases the rotation in compass
	 * mode, applies the course-up rotation and recenters the controller with the map's current
	 * center offset.
	 */
	public void updateFromSource() {
		following = true;

		if (state.fix != null) {
			double lat = state.fix.getLatitude() * 57.29577951308232;
			double lon = state.fix.getLongitude() * 57.29577951308232;

			this.centerGeo.setCoordsE6((int)(1E6 * lat), (int)(1E6 * lon));
			// gets applied in the controller update later in this method.

        TileMath.toPixelXY( lat, lon, 22, centerPixel);
		// Subtracting half the zoom-22 world size moves the origin from the world's top-left
		// corner to its middle.
		final int offset = (TileMath.mapSize(22) >> 1);
		centerPixel.offset(-offset, -offset);

		if (compassMode) {
			animateOrientation();
		}

		if (orientationMode == OrientationMode.COURSE_UP)
		{
			float course = (float) Math.toDegrees(state.fix.getCourse());
			this.mapView.setMapOrientation(-course);
		}

		controller.centerOn(centerGeo, mapView.getCenterOffset());
	}

		if (mapView != null)
		mapView.postInvalidate();
	}
	
	public boolean isCompassMode()
	{
		return this.compassMode;
	}

	public OrientationMode getOrientationMode()
	{
		return this.orientationMode;
	}
	
	public GpsFix getLocation()
	{
		return state.fix;
	}
	
	public Point getCenterPoint()
	{
		return centerPoint;
	}
	
	public boolean isFollowing(){
		return following;
	}

	public void setRingSpacing(float trackRing) {
		this.ringSpacing = trackRing;
	}

	
	public void setShowVariation(boolean showVariation){
		this.showVariation = showVariation;

	}

/**
 * Eases the map rotation toward the negated heading in degrees; each call moves a fraction of the
 * remaining gap that grows with the time since the previous call.
 */
public void animateOrientation() {
	// heading not set yet
	if (headingRad == Float.MIN_VALUE)
		return;

	long nowNanos = System.nanoTime();
	long deltaNanos = (lastUpdateNanos != -1) ? nowNanos - lastUpdateNanos : 0;
	lastUpdateNanos = nowNanos;

	float smoothingFactor = 1.013279e-06F;

	// factor is 1 minus smoothingFactor raised to the seconds since the last call; zero seconds
	// give 0, and longer gaps bring it closer to 1.
	float factor = (float) (1 - Math.pow(smoothingFactor, deltaNanos / 1E09));

	float old = mapView.getMapOrientation();
	float target = (float) -Math.toDegrees(headingRad);
	float delta;

	// pick the shorter way round
	if (target > old) {
		// Each branch compares the direct gap with the gap after wrapping the target by 360 and
		// keeps the smaller. Example: old 10 and target 350 give delta 340; target becomes -10,
		// 340 is not less than 20, so delta is -20.
		delta = target - old;
		target -= 360;
		if (!(delta < old - target))
			delta = target - old;
	} else {
		delta = 360 + target - old;
		if (!(delta < old - target))
			delta = target - old;
	}

	// Animation starts only when the gap exceeds 10 degrees, then carries on over later calls
	// until the gap drops under 1 degree, so small heading changes alone do not turn the map.
	if (animating || Math.abs(delta) > 10) {
		if (!animating) {
			animating = true;
		}

		// Rotation is applied relative to the current orientation; when the map follows,
		// updateCenter re-projects and recenters after the turn.
		mapView.setRotationAngle(mapView.getMapOrientation() + factor * delta, false);
		if (mapView.getFollow()) {
			updateCenter();
		}

		mapView.invalidate();

		if (Math.abs(delta) < 1) {
			animating = false;
		}
	}
}
	public void setRangeRing(TrackPainter rangeRing) {
		this.rangeRing = rangeRing;
	}

	@Override
	public boolean isNearTap(int screenX, int screenY, Point snapPoint, HitTest hitDistance) {
		if (state.fix != null) {
			final MapView.Projection pj = mapView.getProjection();
			final Rect mapRect = pj.getScreenRect();
			final int zoomDiff = 22 - pj.getZoomLevel();
			final int mx = centerPixel.x >> zoomDiff, my = centerPixel.y >> zoomDiff;
			final int sx = mx - mapRect.left;
			final int sy = my - mapRect.top;
			// snapPoint gets the marker in current-zoom map pixels, not screen pixels, whether or
			// not the tap matches.
			snapPoint.x = mx;
			snapPoint.y = my;
			// centerPixel is in zoom-22 world coordinates, so it is scaled to the current zoom's map
			// pixel and moved into screen coordinates; a match needs a distance under 8 pixels (8
			// squared = 64).
			double dx = (double)screenX - sx, dy = (double)screenY - sy;
			double dist = dx*dx + dy*dy;
			if (dist < 64) {
				return true;
			}
		}
		return false;
	}


	/**
	 * Every mode except course up resets the rotation to zero, and compassMode is true only for
	 * COMPASS_MODE. updateCenter then reapplies the position and, for course up while following,
	 * the course rotation.
	 */
	public void setOrientationMode(OrientationMode orientationMode) {
		this.orientationMode = orientationMode;

	    if (orientationMode!=OrientationMode.COURSE_UP)
	    	// Reset the rotation for every mode except course up
	    	mapView.setRotationAngle(0, false);
		
        this.compassMode = false;
      if (this.orientationMode == OrientationMode.COMPASS_MODE) {
        this.compassMode = true;
    }
		updateCenter();
	}
	
	/**
	 * Projects the fix the same way as updateFromSource, but recenters only while following and
	 * while the user is not scrolling, so a manual pan is not pulled back.
	 */
	public void updateCenter() {
		if (state.fix != null) {
		double lat = state.fix.getLatitude() * 57.29577951308232;
		double lon = state.fix.getLongitude() * 57.29577951308232;

		this.centerGeo.setCoordsE6((int)(1E6 * lat), (int)(1E6 * lon));
		// gets applied in the controller update later in this method.

		TileMath.toPixelXY( lat, lon, 22, centerPixel);
		final int offset = (TileMath.mapSize(22) >> 1);
		centerPixel.offset(-offset, -offset);

		if (this.following && !mapView.userScrolling) {
			if (orientationMode == OrientationMode.COURSE_UP)
				applyCourseOrientation();

			this.controller.centerOn(centerGeo, mapView.getCenterOffset());
		}
		}
	}

	public void setHighlightLength(int highlightLength) {
		// Sets the number of range rings drawn around the marker.
		this.ringCount = highlightLength;
	}

	public void setLocationOffsets(float[] locOffsets) {
		this.locOffsets = locOffsets;
	}

	public void setShowRings(boolean showRings) {
		this.showRings = showRings;
	}

	public void setShowBearing(boolean showBearing) {
		this.showBearing = showBearing;
	}

	public void setShowTrack(boolean showTrack) {
		this.showTrack = showTrack;
	}

	public void setTrail(TrackFile trail)
	{
		CompassOverlay.trail = trail;
	}

	/**
	 * Walks the track from the last point to the first, projects each point to zoom-22 pixels,
	 * shifts it to the current zoom and draws a line from the last drawn anchor to it.
	 */
	public static void drawTrail(Canvas2 canvas, MapView mapView, TrackFile track, AntiAliasPaint trailPaint, Point tmp) {



		Rect mapRect = mapView.getProjection().getVisibleRect();
		int zoomLevel = mapView.getProjection().getZoomLevel();




		int zoomDiff = 22 - zoomLevel;

		// The track's stored color is cast to an ARGB int and set on the shared paint before any
		// segment is drawn.
		trailPaint.setColor((int) track.color);

		int offset = (TileMath.mapSize(22) >> 1);

		if(track.size()>=1)
		{
			projectToPoint(track.get(track.size()-1), offset, tmp);
			// The compound shift also updates tmp, so tmp holds current-zoom pixels for the bounds
			// test below.
			int tx = tmp.x >>= zoomDiff;
			int ty = tmp.y >>= zoomDiff;
			float x0 = tx;
			float y0 = ty;

			Point lastAnchor =  new Point();
			for(int i = track.size()-1; i>=0; i--)
			{

				projectToPoint(track.get(i), offset, tmp);

				tx = tmp.x >>= zoomDiff;
				ty = tmp.y >>= zoomDiff;
				float x1 = tx;
				float y1 = ty;

				// Skip segments of at most minStepPx in both directions, except towards the last point
				if ((Math.abs(x1-x0)<=minStepPx && Math.abs(y1-y0)<=minStepPx) && i>0)
				{
					continue;

				}
				else
				{
					lastAnchor.x = (int)x0;
					lastAnchor.y = (int)y0;
					// A segment whose bounding box misses the visible rect is not drawn, but the
					// anchor still moves on to the new point.
					if (segmentBoundsIntersect(lastAnchor, tmp, mapRect)) {
						canvas.drawLine(x0, y0, x1, y1, trailPaint);
					}
					x0 = x1;
					y0 = y1;
				}

			}
		}
	}

	/**
	 * Converts the fix's radian coordinates to degrees, projects them to zoom-22 world pixels and
	 * subtracts offset on both axes, writing the result into tmp.
	 */
	public static void  projectToPoint(GpsFix point, int offset, Point tmp)
	{
		TileMath.toPixelXY(point.getLatitude()*57.29577951308232, point.getLongitude() * 57.29577951308232, 22, tmp);
		tmp.offset(-offset, -offset);
	}

	/**
	 * Keeps the given array and stamps the time, which opens the 5 second window in which
	 * drawCourse shows the heading line.
	 */
	public void setHeadingVector(float[] headingVector) {
		this.headingVector = headingVector;
lastSetTime = System.currentTimeMillis();

}

	/**
	 * Takes radians; animateOrientation negates the value and converts it to degrees for its
	 * target.
	 */
	public void setHeading(float heading) {
		headingRad = heading;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event, MapView mapView){
		final float x = event.getX();
		final float y = event.getY();
		
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downPoint.set((int)x, (int)y);
			
			if (!touchOnCompass) {
				touchOnCompass = following && isTouchOnCompass(mapView, x, y, offsetVec);
				
				if (touchOnCompass) {
					pressTask.setAction(PressTask.LONG_PRESS, x, y);
					uiHandler.postDelayed(pressTask, 1000);
					longPressPending = true;
					return true;
				}else {
					return false;
				}
			} else {
				rotating = isTouchOnRing(mapView, x, y, offsetVec);
				
				if (!rotating) {
					uiHandler.removeCallbacks(pressTask);
					touchOnCompass = false;
					longPressPending = false;
				}
			}
			
			return rotating;
		case MotionEvent.ACTION_MOVE:
			// Only the pointer recorded at the end of the previous event is handled; a MOVE with a
			// different first pointer skips this block.
			if (event.getPointerId(0) == pointerId) {
				float distX = Math.abs(downPoint.x - x);
				float distY = Math.abs(downPoint.y - y);
				
				// Moves stay with the compass if the long press has already fired or if the finger
				// is within 3 dp of downPoint; a larger move while the press is pending cancels it
				// and passes the event on.
				if (touchOnCompass && !(longPressPending && (distX > (3*density) || distY > (3*density)))) {
					
					if (rotating) {

						uiHandler.removeCallbacks(pressTask);
						
						// Adding offsetVec turns the finger position into the marker position, so
						// the grab point stays under the finger.
						float cx = x + offsetVec.x;
						float cy = y + offsetVec.y;
						final float MARGIN = GeoUtils.dpToPx(20);
						final float MARGIN_BOTTOM = GeoUtils.dpToPx(80);

						// Keep the compass inside the screen margins
						{


							// The clamp runs in a frame rotated by the map orientation about the
							// view center, and the result is then rotated back.
							Matrix matrix = new Matrix();
							matrix.setRotate(this.mapView.getMapOrientation(), this.mapView.getWidth() / 2, this.mapView.getHeight() / 2);

							float[] points = new float[]{cx, cy};


							matrix.mapPoints(points);
							// Clamp the position in the rotated coordinate system
							points[0] = Math.min(Math.max(MARGIN, points[0]), (mapView.getWidth() - MARGIN));
							points[1] = Math.min(Math.max(MARGIN_BOTTOM, points[1]), (mapView.getHeight() - MARGIN_BOTTOM));

							// Rotate the adjusted position back to the map's original orientation
							matrix.setRotate(-this.mapView.getMapOrientation(), this.mapView.getWidth() / 2, this.mapView.getHeight() / 2);
							matrix.mapPoints(points);

							cx = points[0];
							cy = points[1];
						}

						// The offset is the marker position relative to the view center as a
						// fraction of half the width or height, so -1 to 1 spans the view; for
						// example, x 750 in a 1000 px view gives 0.5.
						this.mapView.getCenterOffset().x = (cx - mapView.getWidth() / 2.0f) / mapView.getWidth() * 2;
						this.mapView.getCenterOffset().y = (cy - mapView.getHeight() / 2.0f) / mapView.getHeight() * 2;

						double lat = state.fix.getLatitude() * 57.29577951308232;
						double lon = state.fix.getLongitude() * 57.29577951308232;
						centerGeo.setCoordsE6((int) (1e6 * lat), (int) (1e6 * lon));
						this.controller.centerOn(centerGeo, this.mapView.getCenterOffset());
						mapView.setCenterOffset(this.mapView.getCenterOffset());

					}
					return true;
                } else if ((distX > (3*density) || distY >(3*density)) && longPressPending) {
                    // moved more than 3dp in either direction, cancel
                    uiHandler.removeCallbacks(pressTask);
                    touchOnCompass = false;
                    rotating = false;
                    longPressPending = false;
                    return super.onTouchEvent(event, mapView);
                }
			}	
			downPoint.set(x, y);
			break;
		case MotionEvent.ACTION_UP:
			if (touchOnCompass && rotating) {
				
				// Until the RELEASE fires, a new press inside the ring resumes the drag, and its
				// first move removes the pending task.
				pressTask.setAction(PressTask.RELEASE, x, y);
				uiHandler.postDelayed(pressTask, 3000);
				return false;
			} else if (longPressPending) {
				uiHandler.removeCallbacks(pressTask);
				longPressPending = false;
				touchOnCompass = false;
				mapView.invalidate();
			}
			break;
		}
		
		// Events that return early do not reach this point, so they leave the previous pointer id
		// in place.
		pointerId = event.getPointerId(0);
		return false;
	}
	
	/**
	 * Single reusable runnable whose action is set before each post; LONG_PRESS turns an armed
	 * press into a drag, and RELEASE ends the drag. Only the action is stored.
	 */
	private class PressTask implements Runnable {
		
		static final int RELEASE = 1;
		static final int LONG_PRESS = 0;
		private int pending;
		
		public void setAction(int action, float x, float y) {
			pending = action;
		}
		
		@Override
		public void run() {
			if (pending == LONG_PRESS) {
				longPressPending = false;
				
				if (touchOnCompass) {
					rotating = true;
					mapView.invalidate();

				}
			} else if (pending == RELEASE) {
				touchOnCompass = false;
				rotating = false;
				mapView.invalidate();
			}
		}
	}
}
