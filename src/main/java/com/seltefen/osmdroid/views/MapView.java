package com.seltefen.osmdroid.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import app.core.Vec2;
import app.draw.OffsetCanvas;
import app.geo.BoundingBox;
import app.geo.GeoPoint;
import app.map.request.CachedTileProvider;
import app.overlay.BaseOverlay;
import app.overlay.BaseOverlay2;
import app.overlay.LabelOverlay;
import config.CacheConfig;
import events.EventListener;
import events.FirstEvent;
import events.MapChangeEvent;
import events.ScrollEvent;
import geometry.TileMath;
import measure.Metrics;
import nmea.GpsFix;

/**
 * The chart view: a Web Mercator world of TileMath tiles, drawn by its overlays. The scroll position
 * is the map pixel at the centre of the view, in a world whose centre is pixel (0, 0), so x runs
 * from -mapSize/2 at 180 W to mapSize/2 at 180 E. The map is turned by the map orientation (degrees,
 * clockwise) about the centre of the view. Overlays draw in map pixels on a canvas translated so
 * that the scroll position lies at the view's centre; touch events reach them turned back into the
 * unrotated map, in view pixels.
 */
public class MapView extends ViewGroup {

	/** Told of every touch on the map before it is handled. */
	public interface OnTouchEventListener {
		void onTouchEvent();
	}

	/** Handler message: following was switched off because the user moved the map. */
	public static final int MSG_FOLLOW_OFF = 10;
	/** Handler message: a long press, with a copy of the MotionEvent (unrotated) as obj. */
	public static final int MSG_LONG_PRESS = 12;

	/** Set while the user pans the map; a programmatic scroll clears it. */
	public boolean userScrolling;
	/** Drawing scale of a running zoom animation or pinch, about pivot. */
	public float zoomScale = 1f;
	/** The map pixel that a zoom animation scales about. */
	public final Point pivot = new Point();
	/** The zoom level that a running zoom animation ends on. */
	public final AtomicInteger pendingZoomLevel = new AtomicInteger();
	/** Set while a zoom animation runs. */
	public final AtomicBoolean animating = new AtomicBoolean(false);
	/** Follow mode scrolls smoothly to each new position instead of jumping to it. */
	public boolean smoothScrolling;
	/** Lets the map zoom past the deepest chart level, down to level 22. */
	public boolean showOverzoom;

	private final CachedTileProvider tileProvider;
	private final MapAnimator controller;
	private final Scroller scroller;
	private final OverlayManager overlayManager;
	private final OffsetCanvas offsetCanvas = new OffsetCanvas();
	private final GestureDetector gestures;
	private final ScaleGestureDetector scaleGestures;
	private int zoomLevel;
	private float mapOrientation;
	private Vec2 centerOffset = new Vec2();
	private boolean follow;
	private boolean hideCompassView;
	private boolean touching;
	private boolean multiTouch;
	private boolean useDataConnection;
	private EventListener mapListener;
	private Handler mainHandler;
	private OnTouchEventListener touchListener;

	/**
	 * @param tileSize the provider's tile size; the view lays out TileMath's 256-pixel tiles, which
	 *                 every overlay projects with.
	 * @param config the overlays' resources; the map itself needs none of them.
	 */
	public MapView(Context context, int tileSize, CacheConfig config, CachedTileProvider tileProvider) {
		super(context);
		this.tileProvider = tileProvider;
		overlayManager = new OverlayManager(new LabelOverlay(config));
		// The scroll position starts at (0, 0), the world's centre, at the shallowest level.
		zoomLevel = getMinZoomLevel();
		scroller = new Scroller(context);
		controller = new MapAnimator(this);
		// A loaded tile redraws the map.
		tileProvider.setHandler(new Handler(Looper.getMainLooper(), msg -> {
			invalidate();
			return true;
		}));
		gestures = new GestureDetector(context, new Gestures());
		scaleGestures = new ScaleGestureDetector(context, new Pinch());
	}

	/** The overlays above the chart overlay, drawn in list order. */
	public List<BaseOverlay> getOverlays() {
		return overlayManager.overlays;
	}

	public OverlayManager getOverlayManager() {
		return overlayManager;
	}

	public MapAnimator getController() {
		return controller;
	}

	/** A snapshot of the current zoom, position, size and orientation. */
	public Projection getProjection() {
		return new Projection();
	}

	public Scroller getScroller() {
		return scroller;
	}

	/** True while a finger is on the map, so that programmatic scrolling waits. */
	public boolean isInteractionLocked() {
		return touching;
	}

	public void setMapListener(EventListener listener) {
		mapListener = listener;
	}

	/** The handler that gets the map's messages (MSG_FOLLOW_OFF, MSG_LONG_PRESS). */
	public void setMainHandler(Handler handler) {
		mainHandler = handler;
	}

	public void setOnTouchEventListener(OnTouchEventListener listener) {
		touchListener = listener;
	}

	/** Lets the chart overlay fetch the online layers (ESRI, NOAA). */
	public void setUseDataConnection(boolean use) {
		useDataConnection = use;
	}

	public boolean useDataConnection() {
		return useDataConnection;
	}

	/** Lets two fingers zoom the map. */
	public void setMultiTouchControls(boolean enabled) {
		multiTouch = enabled;
	}

	/**
	 * Tells the overlays that draw a delete target where the map area ends on screen: the corner of
	 * the given view when enabled, the map's own corner otherwise.
	 */
	public void setOverlayContainer(boolean enabled, View container) {
		for (BaseOverlay overlay : overlayManager.overlays) {
			overlay.setAnchorView(enabled ? container : null);
		}
	}

	/** Lays the map out again, after the room around it changed. */
	public void refreshLayout() {
		requestLayout();
		invalidate();
	}

	// ---------------------------------------------------------------- zoom

	public int getZoomLevel() {
		return zoomLevel;
	}

	/** With pending set, the level that a running zoom animation ends on. */
	public int getZoomLevel(boolean pending) {
		return pending && animating.get() ? pendingZoomLevel.get() : zoomLevel;
	}

	public boolean isZooming() {
		return animating.get();
	}

	public int getMinZoomLevel() {
		return tileProvider.getMinZoom();
	}

	public int getMaxZoomLevel() {
		// TileMath.mapSize still fits in an int at level 22.
		return showOverzoom ? 22 : tileProvider.getMaxZoom();
	}

	public boolean canZoomIn() {
		return zoomLevel < getMaxZoomLevel();
	}

	public boolean canZoomOut() {
		return zoomLevel > getMinZoomLevel();
	}

	/**
	 * Sets the zoom level, limited to the map's range, keeping the geographic centre. Returns the
	 * level set.
	 */
	public int setZoomLevel(int level) {
		// The level is clamped first, so a request beyond the range still moves to the nearest end
		// and returns that level.
		int newZoom = Math.max(getMinZoomLevel(), Math.min(getMaxZoomLevel(), level));
		int oldZoom = zoomLevel;
		if (newZoom != oldZoom) {
			// Stops a fling or smooth scroll, whose target is in pixels of the old level.
			scroller.forceFinished(true);
			zoomLevel = newZoom;
			// The world's centre is pixel 0, so a level up doubles every coordinate.
			int x = getScrollX(), y = getScrollY();
			// Shifting scales both coordinates by 2^shift: x = 100 at level 3 becomes 400 at level
			// 5, and -3 >> 1 gives -2, rounding down.
			int shift = Math.abs(newZoom - oldZoom);
			if (newZoom > oldZoom) {
				scrollTo(x << shift, y << shift);
			} else {
				scrollTo(x >> shift, y >> shift);
			}
			// Called after scrollTo, so the screen rectangle is already in pixels of the new
			// level.
			tileProvider.onZoomChanged(oldZoom, newZoom, getScreenRect(null));
			if (mapListener != null) {
				mapListener.onZoom(new MapChangeEvent(this));
			}
		}
		invalidate();
		return zoomLevel;
	}

	/** The size of the world in pixels at the current zoom level. */
	public int getMapSize() {
		return TileMath.mapSize(zoomLevel);
	}

	/**
	 * Shows the box at the deepest level at which it fits the view, centred on center: scrolled
	 * there smoothly when animated.
	 */
	public void zoomToBoundingBox(BoundingBox box, GeoPoint center, boolean animated) {
		// Before layout the view has no size, so the display size stands in.
		int width = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
		int height = getHeight() > 0 ? getHeight() : getResources().getDisplayMetrics().heightPixels;
		int level = getMaxZoomLevel();
		// Stops at the minimum level even when the box still does not fit there.
		for (; level > getMinZoomLevel(); level--) {
			// The box holds degrees times 1E6.
			Point nw = TileMath.toPixelXY(box.getNorth() / 1E6, box.getWest() / 1E6, level, null);
			Point se = TileMath.toPixelXY(box.getSouth() / 1E6, box.getEast() / 1E6, level, null);
			if (se.x - nw.x <= width && se.y - nw.y <= height) {
				break;
			}
		}
		setZoomLevel(level);
		if (animated) {
			controller.smoothCenterOn(center);
		} else {
			controller.centerOn(center);
		}
	}

	// ---------------------------------------------------------------- position

	/** Keeps x within the world, wrapping across the antimeridian, and y between the poles. */
	@Override
	public void scrollTo(int x, int y) {
		int size = getMapSize();
		int half = size >> 1;
		// The long sum cannot overflow, and the second modulo turns a negative remainder positive.
		// With size 512 (half 256): x = 300 gives 44 + 512 = 556, 556 % 512 = 44, minus 256 =
		// -212. x = -300 gives -44 + 512 = 468, minus 256 = 212.
		x = (int) (((long) x + half) % size + size) % size - half;
		// y is not wrapped; it stops at the poles.
		y = Math.max(-half, Math.min(half, y));
		super.scrollTo(x, y);
	}

	@Override
	protected void onScrollChanged(int x, int y, int oldX, int oldY) {
		super.onScrollChanged(x, y, oldX, oldY);
		if (mapListener != null) {
			mapListener.onScroll(new ScrollEvent(this, x, y));
		}
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), scroller.getCurrY());
			postInvalidate();
		}
	}

	/** The position at the centre of the view. */
	public GeoPoint getMapCenter() {
		return toGeoPoint(getScrollX(), getScrollY(), zoomLevel);
	}

	/**
	 * Where the followed position sits in the view, in half view sizes from the centre: (0, 0.5)
	 * puts it halfway between the centre and the bottom edge.
	 */
	public Vec2 getCenterOffset() {
		return centerOffset;
	}

	public void setCenterOffset(Vec2 offset) {
		centerOffset = offset;
		invalidate();
	}

	public boolean getFollow() {
		return follow;
	}

	public void setFollow(boolean follow) {
		this.follow = follow;
	}

	/** A new own-ship position: in follow mode the map moves there (at the centre offset). */
	public void setFollowPos(GpsFix fix) {
		// A null fix is ignored, as is any fix while not following.
		if (!follow || fix == null) {
			return;
		}
		// The fix holds radians.
		GeoPoint position = new GeoPoint(Math.toDegrees(fix.getLatitude()), Math.toDegrees(fix.getLongitude()));
		if (smoothScrolling) {
			controller.smoothCenterOn(position, centerOffset);
		} else {
			controller.centerOn(position, centerOffset);
		}
	}

	// ---------------------------------------------------------------- orientation

	/** Degrees, clockwise, by which the map is turned on screen. */
	public float getMapOrientation() {
		return mapOrientation;
	}

	/** Turns the map and tells the map listener. */
	public void setMapOrientation(float degrees) {
		setRotationAngle(degrees, true);
	}

	/** Turns the map; the map listener hears of it only when notify is set. */
	public void setRotationAngle(float degrees, boolean notify) {
		// Java's % keeps the sign, so the angle stays in (-360, 360): -450 gives -90.
		mapOrientation = degrees % 360;
		if (notify && mapListener != null) {
			mapListener.onOrientation(new FirstEvent(this));
		}
		invalidate();
	}

	public boolean getHideCompassView() {
		return hideCompassView;
	}

	/** Set while the own-ship overlay draws its own compass rose, which hides the compass view. */
	public void setHideCompassView(boolean hide) {
		hideCompassView = hide;
	}

	// ---------------------------------------------------------------- geometry

	/** The view's rectangle in map pixels, unrotated: its left/top is the map pixel of view pixel (0, 0). */
	public Rect getScreenRect(Rect reuse) {
		Rect out = reuse != null ? reuse : new Rect();
		int left = getScrollX() - getWidth() / 2;
		int top = getScrollY() - getHeight() / 2;
		out.set(left, top, left + getWidth(), top + getHeight());
		return out;
	}

	/** The map pixels that the turned view shows: the bounds of the screen rectangle turned back. */
	public Rect getVisibleRect(Rect reuse) {
		Rect out = getScreenRect(reuse);
		// At 0 and 180 degrees the turned view covers exactly the screen rectangle.
		if (mapOrientation % 180 != 0) {
			double angle = Math.toRadians(mapOrientation);
			double cos = Math.abs(Math.cos(angle)), sin = Math.abs(Math.sin(angle));
			// Bounds of the turned view. At 90 degrees a 1080 x 1920 view gives half sizes 960 and
			// 540. Rounding up keeps edge pixels inside.
			int halfWidth = (int) Math.ceil((getWidth() * cos + getHeight() * sin) / 2);
			int halfHeight = (int) Math.ceil((getWidth() * sin + getHeight() * cos) / 2);
			out.set(getScrollX() - halfWidth, getScrollY() - halfHeight, getScrollX() + halfWidth, getScrollY() + halfHeight);
		}
		return out;
	}

	/** The latitudes and longitudes of the visible rectangle; west > east when it spans the antimeridian. */
	public BoundingBox getBoundingBox() {
		Rect r = getVisibleRect(null);
		GeoPoint nw = toGeoPoint(r.left, r.top, zoomLevel);
		GeoPoint se = toGeoPoint(r.right, r.bottom, zoomLevel);
		// Taken from the corners as north, east, south, west.
		return new BoundingBox(nw.getLatitudeE6(), se.getLongitudeE6(), se.getLatitudeE6(), nw.getLongitudeE6());
	}

	public int getScreenWidth() {
		return getWidth();
	}

	public int getScreenHeight() {
		return getHeight();
	}

	/** The position at map pixel (x, y) of the given zoom level. */
	static GeoPoint toGeoPoint(double x, double y, int zoom) {
		double size = TileMath.mapSize(zoom);
		// Moves the centred pixel into 0..1 across the world. Values outside wrap, so x = 0.6 *
		// size gives u = 0.1, or longitude -144.
		double u = x / size + 0.5;
		if (u < 0 || u > 1) {
			u -= Math.floor(u);
		}
		// Clamped rather than wrapped, since the world does not repeat north to south.
		double v = Math.max(0, Math.min(1, y / size + 0.5));
		// Inverse Mercator: v = 0.5 gives atan(1) = pi/4, so 360/pi * pi/4 - 90 = 0 degrees.
		double lat = 360 / Math.PI * Math.atan(Math.exp(2 * Math.PI * (0.5 - v))) - 90;
		return new GeoPoint(lat, u * 360 - 180);
	}

	// ---------------------------------------------------------------- drawing

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// The map has no child views.
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (mapListener != null) {
			// A new size changes the visible box, so listeners hear of it as a zoom change.
			mapListener.onZoom(new MapChangeEvent(this));
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		int save = canvas.save();
		// Back from the scroll translation to view pixels, to turn and scale about the view centre.
		canvas.translate(getScrollX(), getScrollY());
		float cx = getWidth() / 2f, cy = getHeight() / 2f;
		if (zoomScale != 1f) {
			// The pivot's offset from the centre is in map pixels; turning it gives its place in
			// the turned view, where the scale applies.
			float[] p = {pivot.x - getScrollX(), pivot.y - getScrollY()};
			Matrix turn = new Matrix();
			turn.setRotate(mapOrientation);
			turn.mapPoints(p);
			canvas.scale(zoomScale, zoomScale, cx + p[0], cy + p[1]);
		}
		// Rotation comes after the scale in the canvas matrix, so the scale is about a view point,
		// not a map point.
		canvas.rotate(mapOrientation, cx, cy);
		// Overlays draw map pixels both through Canvas2 and on its Canvas (drawables), so the
		// canvas itself takes the offset.
		canvas.translate(getWidth() / 2 - getScrollX(), getHeight() / 2 - getScrollY());
		offsetCanvas.setCanvas(canvas);
		overlayManager.draw(offsetCanvas, this);
		canvas.restoreToCount(save);
		super.dispatchDraw(canvas);
	}

	// ---------------------------------------------------------------- touch

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		if (touchListener != null) {
			touchListener.onTouchEvent();
		}
		int action = event.getActionMasked();
		// A second finger lifting (ACTION_POINTER_UP) keeps the map locked; only the last finger's
		// up or a cancel unlocks it.
		touching = action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL;
		// A copy, so the caller's event is not turned; it is recycled in finally on every path.
		MotionEvent unrotated = MotionEvent.obtain(event);
		if (mapOrientation != 0) {
			Matrix back = new Matrix();
			// Turns touches back about the view centre, the same centre dispatchDraw turns the map
			// about.
			back.setRotate(-mapOrientation, getWidth() / 2f, getHeight() / 2f);
			unrotated.transform(back);
		}
		try {
			// An overlay that takes the event hides it from both gesture detectors.
			if (overlayManager.onTouchEvent(unrotated, this)) {
				return true;
			}
			if (multiTouch) {
				scaleGestures.onTouchEvent(unrotated);
			}
			gestures.onTouchEvent(unrotated);
			// Always true, so the map keeps getting the rest of the gesture.
			return true;
		} finally {
			unrotated.recycle();
		}
	}

	private void send(int what, Object obj) {
		if (mainHandler != null) {
			// With no handler set the message is dropped.
			mainHandler.sendMessage(Message.obtain(mainHandler, what, obj));
		}
	}

	private class Gestures extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDown(MotionEvent e) {
			// Returning true is needed for the detector to report the scrolls and flings that
			// follow.
			scroller.forceFinished(true);
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
			userScrolling = true;
			if (follow) {
				follow = false;
				send(MSG_FOLLOW_OFF, null);
			}
			// Events are already turned back, so dx and dy are map pixels of the current level.
			// scrollBy goes through scrollTo and wraps.
			scrollBy(Math.round(dx), Math.round(dy));
			return true;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			return overlayManager.onSingleTap(e, MapView.this);
		}

		@Override
		public void onLongPress(MotionEvent e) {
			// The detector's event does not outlive the call, so the handler gets its own copy.
			send(MSG_LONG_PRESS, MotionEvent.obtain(e));
		}
	}

	/** Two fingers scale the drawing, and the level changes by whole steps when they lift. */
	private class Pinch extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			// Pinches scale about the view centre, not about the fingers' focus.
			pivot.set(getScrollX(), getScrollY());
			// Returning false turns the pinch down while a zoom animation runs.
			return !animating.get();
		}

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			zoomScale *= detector.getScaleFactor();
			invalidate();
			return true;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			// Rounded base-2 logarithm of the scale: 3 gives 1.58, so 2 levels; 1.4 gives 0.49, so
			// 0; 0.6 gives -0.74, so -1.
			int steps = (int) Math.round(Math.log(zoomScale) / Math.log(2));
			zoomScale = 1f;
			// setZoomLevel clamps, so a pinch past the range stops at its end.
			setZoomLevel(zoomLevel + steps);
		}
	}

	/** The chart overlay below, the other overlays above it in list order, and the labels on top. */
	public class OverlayManager {
		private BaseOverlay2 chartOverlay;
		private final ArrayList<BaseOverlay> overlays = new ArrayList<>();
		private final LabelOverlay labelOverlay;

		OverlayManager(LabelOverlay labelOverlay) {
			this.labelOverlay = labelOverlay;
		}

		public void setChartOverlay(BaseOverlay2 overlay) {
			chartOverlay = overlay;
		}

		/** The overlay that draws the labels LabelPlacer placed. */
		public LabelOverlay getLabelManager() {
			return labelOverlay;
		}

		void draw(OffsetCanvas canvas, MapView view) {
			if (chartOverlay != null) {
				chartOverlay.onDraw(canvas, view);
			}
			// Iterates over a copy, so an overlay may add or remove overlays while drawing.
			for (BaseOverlay overlay : new ArrayList<>(overlays)) {
				overlay.onDraw(canvas, view);
			}
			labelOverlay.onDraw(canvas, view);
		}

		/** The topmost overlay first; the first that takes the event ends the round. */
		boolean onTouchEvent(MotionEvent event, MapView view) {
			for (int i = overlays.size() - 1; i >= 0; i--) {
				if (overlays.get(i).onTouchEvent(event, view)) {
					return true;
				}
			}
			// The chart overlay sees the event only after every other overlay declined it; the
			// label overlay never sees it.
			return chartOverlay != null && chartOverlay.onTouchEvent(event, view);
		}

		boolean onSingleTap(MotionEvent event, MapView view) {
			// Only the listed overlays get taps; the chart and label overlays do not.
			for (int i = overlays.size() - 1; i >= 0; i--) {
				if (overlays.get(i).onSingleTap(event, view)) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * The map's state when it was made: converts between positions and map pixels (the pixels the
	 * overlays draw in) and view pixels of unrotated touch events.
	 */
	public class Projection {
		/**
		 * The fields are read once, when the projection is made, and later scrolls or zooms do not
		 * change them.
		 */
		private final int zoom = zoomLevel;
		/**
		 * TileMath's origin is the north-west corner; subtracting half moves it to the world's
		 * centre.
		 */
		private final int half = TileMath.mapSize(zoomLevel) >> 1;
		private final Rect screenRect = MapView.this.getScreenRect(null);
		private final Rect visibleRect = MapView.this.getVisibleRect(null);

		/** The map pixel of a position. */
		public Point toPixels(Metrics position, Point out) {
			// getIndex() and getCount() are read as latitude and longitude times 1E6.
			out = TileMath.toPixelXY(position.getIndex() / 1E6, position.getCount() / 1E6, zoom, out);
			out.offset(-half, -half);
			return out;
		}

		/** The position under view pixel (x, y) of an unrotated touch event. */
		public GeoPoint fromPixels(float x, float y) {
			// Uses the unrotated screen rectangle, because touch events arrive already turned
			// back.
			return toGeoPoint(screenRect.left + x, screenRect.top + y, zoom);
		}

		/** See MapView.getScreenRect. */
		public Rect getScreenRect() {
			return screenRect;
		}

		/** See MapView.getVisibleRect. */
		public Rect getVisibleRect() {
			return visibleRect;
		}

		public int getZoomLevel() {
			return zoom;
		}
	}
}
