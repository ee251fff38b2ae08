package overlays;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.MotionEvent;

import java.util.ArrayList;

import app.core.CornerPoint;
import app.core.FloatPoint;
import app.core.GeoUtils;
import app.core.GeometryUtils;
import app.core.LatLng;
import app.core.UnitConverter;
import app.core.Vec2;
import app.core.Vec3;
import app.draw.AntiAliasPaint;
import app.draw.Canvas2;
import app.geo.BoundingBox;
import app.geo.GeoPoint;
import app.map.GeodeticCalibration;
import app.map.Projection;
import app.overlay.BaseOverlay;
import app.overlay.LabelPlacer;
import app.overlay.WaypointOverlay;
import app.util.Bearing;
import app.util.CancelFlag;
import app.waypoint.WaypointManager;
import com.seltefen.osmdroid.views.MapView;
import config.CacheConfig;
import events.EventListener;
import events.FirstEvent;
import events.MapChangeEvent;
import events.ScrollEvent;
import waterway.Fairway;
import waterway.ManagedArea;
import waterway.Placement;
import waterway.RegionMasks;
import waterway.StructureInfo;
import waterway.WaterwayNetwork;

/**
 * The waterway network on the map: fairways as lines as wide as the water (at least 2 dp), bridges
 * and locks as squares, and their labels through the LabelPlacer. A tap selects a structure
 * (message 120 with its id) or a fairway (message 121 with its id and the distance along it as
 * "SectionPos"); route and waypoint points snap to the nearest fairway.
 */
public class WaterwayOverlay extends BaseOverlay implements EventListener {
	/**
	 * The message codes that the handler receives from onSingleTap.
	 */
	public static final int MSG_STRUCTURE = 120, MSG_SECTION = 121;

	/** Where a point snaps to: a fairway and the distance along it in metres. */
	public static class RouteTarget {
		public Fairway fairway;
		public double offset;
	}

	/** What a hit test found: a fairway and the distance along it in metres. */
	public static class SectionHit {
		public Fairway section;
		public double position;
	}

	private final MapView mapView;
	private final Handler handler;
	private final float density;
	private final AntiAliasPaint fairwayPaint = new AntiAliasPaint();
	private final AntiAliasPaint selectionPaint = new AntiAliasPaint();
	private final AntiAliasPaint bridgePaint = new AntiAliasPaint();
	private final AntiAliasPaint lockPaint = new AntiAliasPaint();
	private final AntiAliasPaint textPaint = new AntiAliasPaint();
	private final GeoPoint geo = new GeoPoint(0, 0);
	private final Point from = new Point(), to = new Point();
	/** Map pixels of the drawn fairway points and structures, which labels keep clear of. */
	private final ArrayList<Point> obstacles = new ArrayList<>();
	/**
	 * -1 sets every bit, so all regions show until setRegionMask is called.
	 */
	private int regionMask = -1;
	private boolean showLabels = true, showBridges = true, showLocks = true, showDepth;
	private UnitConverter.Unit speedUnit = UnitConverter.Unit.KMPH;
	private WaypointOverlay waypointOverlay;
	private ManagedArea selectedArea;
	private SectionHit selectedSection;

	public WaterwayOverlay(MapView mapView, CacheConfig config, Context context, Handler handler) {
		super(config);
		this.mapView = mapView;
		this.handler = handler;
		density = config.getDensity();
		fairwayPaint.setColor(Color.argb(110, 0, 90, 200));
		fairwayPaint.setStrokeCap(Paint.Cap.ROUND);
		selectionPaint.setColor(Color.argb(160, 230, 0, 0));
		selectionPaint.setStrokeCap(Paint.Cap.ROUND);
		bridgePaint.setColor(Color.DKGRAY);
		lockPaint.setColor(Color.rgb(200, 120, 0));
		textPaint.setColor(Color.BLACK);
		textPaint.setTextSize(GeoUtils.applyDimension(context, TypedValue.COMPLEX_UNIT_SP, 12));
	}

	private static WaterwayNetwork network() {
		WaterwayNetwork network = WaterwayNetwork.getInstance();
		// A network that is still loading counts as none, so drawing, snapping and labels wait for
		// it.
		return network != null && !network.isLoading() ? network : null;
	}

	private boolean isShown(Fairway fairway) {
		RegionMasks.Region2 region = fairway.getStyle();
		// A fairway without a region style always shows; otherwise its region's bit must be set in
		// regionMask.
		return region == null || (regionMask & RegionMasks.regionMask(region)) != 0;
	}

	private boolean isShown(ManagedArea area) {
		StructureInfo.StructureKind kind = area.getStructureKind();
		// A structure shows only with a chain that is itself shown; bridges and locks can also be
		// switched off by kind.
		return area.getChain() != null && isShown(area.getChain())
				&& (kind != StructureInfo.StructureKind.BRIDGE || showBridges)
				&& (kind != StructureInfo.StructureKind.LOCK || showLocks);
	}

	private Point toPixels(MapView.Projection projection, LatLng position, Point out) {
		GeoUtils.toGeoPoint(position, geo);
		return projection.toPixels(geo, out);
	}

	private Point toPixels(MapView.Projection projection, Vec3 position, Point out) {
		GeodeticCalibration.cartesianToGeodeticInto(position, geo);
		return projection.toPixels(geo, out);
	}

	private static boolean touches(Point a, Point b, Rect r) {
		// A bounding-box test: a segment whose box meets the rect is drawn even if the line misses
		// it, while one wholly outside is skipped.
		return Math.max(a.x, b.x) >= r.left && Math.min(a.x, b.x) <= r.right
				&& Math.max(a.y, b.y) >= r.top && Math.min(a.y, b.y) <= r.bottom;
	}

	/** Metres per map pixel at the centre of the view. */
	private double metresPerPixel() {
		return geometry.TileMath.groundResolution(mapView.getMapCenter().getLatitude(), mapView.getZoomLevel());
	}

	@Override
	protected void draw(Canvas2 canvas, MapView view, boolean shadow) {
		WaterwayNetwork network = network();
		if (shadow || !isEnabled() || network == null) {
			return;
		}
		MapView.Projection projection = view.getProjection();
		Rect visible = projection.getVisibleRect();
		double metresPerPixel = metresPerPixel();
		for (int i = 0; i < network.getPipeCount(); i++) {
			Fairway fairway = network.getPipe(i);
			// A fairway needs two points to make a line.
			if (!isShown(fairway) || fairway.getPointCount() < 2) {
				continue;
			}
			// The width in pixels is metres over metres per pixel, with 2 dp as the least: a 40 m
			// fairway at 10 m/px gives 4 px, but at density 3 the 6 px minimum wins.
			fairwayPaint.setStrokeWidth((float) Math.max(2 * density, fairway.getWidth() / metresPerPixel));
			toPixels(projection, fairway.getPoint(0).getRectangle(), from);
			for (int j = 1; j < fairway.getPointCount(); j++) {
				toPixels(projection, fairway.getPoint(j).getRectangle(), to);
				if (touches(from, to, visible)) {
					canvas.drawLine(from.x, from.y, to.x, to.y, fairwayPaint);
				}
				// The end of one segment becomes the start of the next, so each point is projected
				// once.
				from.set(to.x, to.y);
			}
		}
		// Structures are 10 dp squares centred on their location.
		int half = Math.round(5 * density);
		Rect square = new Rect();
		for (int i = 0; i < network.getObjectCount(); i++) {
			ManagedArea area = network.getObject(i);
			if (!isShown(area)) {
				continue;
			}
			toPixels(projection, area.getLocation(), from);
			// The square is drawn only when its centre is in view.
			if (visible.contains(from.x, from.y)) {
				square.set(from.x - half, from.y - half, from.x + half, from.y + half);
				canvas.drawRect(square, area.getStructureKind() == StructureInfo.StructureKind.LOCK ? lockPaint : bridgePaint);
			}
		}
	}

	/** Draws the selected structure or fairway; true when there is a selection. */
	public boolean drawRoute(Canvas2 canvas, MapView.Projection projection) {
		// A selected structure is drawn in place of a selected fairway.
		if (selectedArea != null) {
			toPixels(projection, selectedArea.getLocation(), from);
			canvas.drawCircle(from.x, from.y, 10 * density, selectionPaint);
			return true;
		}
		if (selectedSection == null) {
			return false;
		}
		Fairway fairway = selectedSection.section;
		selectionPaint.setStrokeWidth(4 * density);
		toPixels(projection, fairway.getPoint(0).getRectangle(), from);
		for (int j = 1; j < fairway.getPointCount(); j++) {
			toPixels(projection, fairway.getPoint(j).getRectangle(), to);
			canvas.drawLine(from.x, from.y, to.x, to.y, selectionPaint);
			from.set(to.x, to.y);
		}
		return true;
	}

	/** Writes what the selection is about beside it: the structure's label or the fairway's description. */
	public void drawRouteLabels(Canvas2 canvas, MapView.Projection projection) {
		CancelFlag relevant = new CancelFlag(false);
		String text;
		if (selectedArea != null) {
			text = selectedArea.describeLabel(1.0f, WaypointManager.getInstance().getDisplaySettings(), relevant);
			toPixels(projection, selectedArea.getLocation(), from);
		} else if (selectedSection != null) {
			Fairway fairway = selectedSection.section;
			text = fairway.describeAt(selectedSection.position, WaypointManager.getInstance().getDisplaySettings(),
					UnitConverter.Unit.KM, speedUnit, relevant);
			Bearing draft = new Bearing(), length = new Bearing(), width = new Bearing(), height = new Bearing();
			// The draft line is added only when showDepth is on and the fairway reports vessel
			// sizes at that position.
			if (showDepth && fairway.getVesselSize(selectedSection.position, draft, length, width, height)) {
				text += "\n" + UnitConverter.formatValue(draft.getValue(), UnitConverter.Unit.M, UnitConverter.Unit.M);
			}
			Vec3 position = new Vec3();
			fairway.interpolatePosition(position, selectedSection.position);
			toPixels(projection, position, from);
		} else {
			return;
		}
		canvas.save();
		// The text is rotated back against the map's orientation, about the selection, so it stays
		// upright on screen.
		canvas.rotate(-mapView.getMapOrientation(), from.x, from.y);
		float y = from.y - 12 * density;
		for (String line : text.split("\n")) {
			canvas.drawText(line, from.x + 12 * density, y, textPaint);
			y += textPaint.getTextSize();
		}
		canvas.restore();
	}

	/** The selected structure, whose label the label overlay leaves to drawRouteLabels. */
	public ManagedArea getSource() {
		return selectedArea;
	}

	public RouteTarget newTarget() {
		return new RouteTarget();
	}

	public SectionHit createHit() {
		return new SectionHit();
	}

	/**
	 * Finds the fairway nearest to the position under view pixel (x, y) of an unrotated touch
	 * event; true when it lies within radius pixels.
	 */
	public boolean snapTo(MapView view, float x, float y, int radius, RouteTarget target) {
		WaterwayNetwork network = network();
		if (network == null || !isEnabled()) {
			return false;
		}
		GeoPoint position = view.getProjection().fromPixels(x, y);
		// LatLng takes radians, so the degrees are converted.
		WaterwayNetwork.NearestPipe nearest = network.findNearestPipe(LatLng.of(
				Math.toRadians(position.getLatitude()), Math.toRadians(position.getLongitude())));
		// radius is in pixels and distance in metres, so radius is scaled by the metres per pixel
		// at the centre: 20 px at 10 m/px accepts up to 200 m.
		if (nearest.pipe == null || !isShown(nearest.pipe) || nearest.distance > radius * metresPerPixel()) {
			return false;
		}
		target.fairway = nearest.pipe;
		target.offset = nearest.offset;
		return true;
	}

	/** Whether a fairway passes within radius pixels of map pixel (x, y). */
	public boolean isNear(int x, int y, int radius) {
		// snapTo takes view pixels, so the screen rect's offset is taken off the map pixel.
		Rect screen = mapView.getScreenRect(null);
		return snapTo(mapView, x - screen.left, y - screen.top, radius, new RouteTarget());
	}

	/** The fairway within 20 dp of view pixel (x, y) of an unrotated touch event. */
	public boolean hitTest(float x, float y, SectionHit hit) {
		RouteTarget target = new RouteTarget();
		// 20 dp is the same tolerance that onSingleTap uses for structures.
		if (!snapTo(mapView, x, y, Math.round(20 * density), target)) {
			return false;
		}
		hit.section = target.fairway;
		hit.position = target.offset;
		return true;
	}

	/**
	 * The direction of the fairway at the distance along it, in radians clockwise from north
	 * (-PI to PI), as SectionInfoActivity takes it.
	 */
	public float getAngle(Fairway fairway, double position) {
		FloatPoint direction = fairway.getDirection(position, viewCalibration());
		// atan2(x, -y) turns a pixel direction with y pointing down into a bearing: up (0, -1)
		// gives 0 and right (1, 0) gives PI/2.
		return (float) Math.atan2(direction.x, -direction.y);
	}

	/**
	 * Fits a calibration between the view's pixels and the ground, the way the chart overlay fits
	 * its mesh; null while the view has no size.
	 */
	private GeodeticCalibration viewCalibration() {
		Rect r = mapView.getVisibleRect(null);
		if (r.width() == 0 || r.height() == 0) {
			return null;
		}
		BoundingBox box = mapView.getBoundingBox();
		// The box holds microdegrees, so dividing by 1E6 gives degrees before they become radians.
		double west = Math.toRadians(box.getWest() / 1E6), east = Math.toRadians(box.getEast() / 1E6);
		// Across the antimeridian east is less than west; adding 2 PI puts east beyond west again.
		if (east < west) {
			east += 2 * Math.PI;
		}
		double north = Math.toRadians(box.getNorth() / 1E6), south = Math.toRadians(box.getSouth() / 1E6);
		GeodeticCalibration mesh = new GeodeticCalibration();
		Projection mercator = new Projection();
		try {
			// Three view corners, top-left, top-right and bottom-right, offset by half a pixel,
			// are matched to the box's north-west, north-east and south-east.
			mesh.calibrateThreePoint(Vec2.of(-0.5, -0.5), Vec2.of(r.width() - 0.5, -0.5), Vec2.of(r.width() - 0.5, r.height() - 0.5),
					mesh.mercatorProject(LatLng.of(north, west), mercator), mesh.mercatorProject(LatLng.of(north, east), mercator),
					mesh.mercatorProject(LatLng.of(south, east), mercator), r.width(), r.height(), mercator);
		} catch (Exception e) {
			return null;
		}
		return mesh;
	}

	/** Whether a label's corners cover a drawn fairway point or structure, so it must move. */
	public boolean permits(CornerPoint[] corners) {
		// The list is locked as in placeLabels, which clears and refills it.
		synchronized (obstacles) {
			for (Point p : obstacles) {
				if (GeometryUtils.pointInScanPolygon(p, corners, 4)) {
					return true;
				}
			}
		}
		return false;
	}

	/** Places the labels of the visible structures and, from zoom 12, the kilometre posts. */
	private void placeLabels() {
		LabelPlacer labels = LabelPlacer.getInstance();
		WaterwayNetwork network = network();
		// The placer is locked for the whole pass, so its item labels are replaced in one piece.
		synchronized (labels) {
			// Old item labels go first, so hiding labels or losing the network leaves none behind.
			labels.removeItemLabels();
			if (network == null || !isEnabled() || !showLabels || mapView.getWidth() == 0) {
				return;
			}
			GeodeticCalibration calibration = viewCalibration();
			// Without a calibration the placer keeps the projection it had.
			if (calibration != null) {
				labels.setProjection(calibration);
			}
			MapView.Projection projection = mapView.getProjection();
			Rect visible = projection.getVisibleRect();
			int half = Math.round(5 * density);
			synchronized (obstacles) {
				obstacles.clear();
				for (int i = 0; i < network.getPipeCount(); i++) {
					Fairway fairway = network.getPipe(i);
					// isShown in the loop condition skips a hidden fairway as a whole.
					for (int j = 0; isShown(fairway) && j < fairway.getPointCount(); j++) {
						// A new Point for each entry, since the list keeps them.
						Point p = toPixels(projection, fairway.getPoint(j).getRectangle(), new Point());
						if (visible.contains(p.x, p.y)) {
							obstacles.add(p);
						}
					}
				}
				for (int i = 0; i < network.getObjectCount(); i++) {
					ManagedArea area = network.getObject(i);
					Point p = toPixels(projection, area.getLocation(), new Point());
					if (isShown(area) && visible.contains(p.x, p.y)) {
						obstacles.add(p);
					}
				}
			}
			for (int i = 0; i < network.getObjectCount(); i++) {
				ManagedArea area = network.getObject(i);
				toPixels(projection, area.getLocation(), from);
				if (isShown(area) && visible.contains(from.x, from.y)) {
					labels.updateSource(area, new Rect(from.x - half, from.y - half, from.x + half, from.y + half));
				}
			}
			// Kilometre posts are placed only from zoom 12.
			if (mapView.getZoomLevel() < 12) {
				return;
			}
			Vec3 position = new Vec3();
			for (int i = 0; i < network.getPipeCount(); i++) {
				Fairway fairway = network.getPipe(i);
				// A post every 1000 m, up to but not at the length: a 3500 m fairway gets posts at
				// 1000, 2000 and 3000.
				for (int km = 1000; isShown(fairway) && km < fairway.getLength(); km += 1000) {
					fairway.interpolatePosition(position, km);
					toPixels(projection, position, from);
					if (visible.contains(from.x, from.y)) {
						labels.updateItem(fairway, km, new Rect(from.x - half, from.y - half, from.x + half, from.y + half),
								textPaint.getTextSize());
					}
				}
			}
		}
	}

	@Override
	public boolean onSingleTap(MotionEvent event, MapView view) {
		WaterwayNetwork network = network();
		if (network == null || !isEnabled()) {
			return false;
		}
		MapView.Projection projection = view.getProjection();
		Rect screen = projection.getScreenRect();
		float tolerance = 20 * density;
		// The loop walks backwards so that the structure drawn last, which is on top, is hit
		// first.
		for (int i = network.getObjectCount() - 1; i >= 0; i--) {
			ManagedArea area = network.getObject(i);
			toPixels(projection, area.getLocation(), from);
			// The tolerance is square, 20 dp on each axis; from is a map pixel, so the screen
			// offset is taken off before comparing with the event.
			if (isShown(area) && Math.abs(from.x - screen.left - event.getX()) <= tolerance
					&& Math.abs(from.y - screen.top - event.getY()) <= tolerance) {
				select(area, null);
				send(MSG_STRUCTURE, area.getUuid(), null);
				return true;
			}
		}
		// Structures take precedence over fairways.
		SectionHit hit = createHit();
		if (hitTest(event.getX(), event.getY(), hit)) {
			select(null, hit);
			Bundle data = new Bundle();
			data.putDouble("SectionPos", hit.position);
			send(MSG_SECTION, hit.section.getUuid(), data);
			return true;
		}
		// A tap on nothing clears both selections and reports the tap as not handled.
		select(null, null);
		return false;
	}

	private void select(ManagedArea area, SectionHit section) {
		selectedArea = area;
		selectedSection = section;
		// A new selection here clears the waypoint overlay's selection; clearing this one leaves
		// the waypoint selection as it is.
		if ((area != null || section != null) && waypointOverlay != null) {
			waypointOverlay.clearSelection();
		}
		mapView.invalidate();
	}

	private void send(int what, Object obj, Bundle data) {
		// Without a handler the selection still changes, but no message is sent.
		if (handler != null) {
			Message message = Message.obtain(handler, what, obj);
			if (data != null) {
				message.setData(data);
			}
			handler.sendMessage(message);
		}
	}

	/** The waypoint overlay selected a waypoint, so the waterway selection goes. */
	public void onSelectionChanged() {
		// The selection is also cleared when no waypoint overlay is set; a waypoint overlay with
		// nothing selected leaves it.
		if (waypointOverlay == null || waypointOverlay.getSelectedWaypoint() != null) {
			selectedArea = null;
			selectedSection = null;
		}
	}

	/** The waypoint overlay whose selection and this one's exclude each other. */
	public void setWaypointOverlay(WaypointOverlay overlay) {
		waypointOverlay = overlay;
	}

	/** Shows only the fairways of the regions whose RegionMasks bits are set. */
	public void setRegionMask(int mask) {
		regionMask = mask;
		refresh();
	}

	public void setShowLabels(boolean show) {
		// This takes effect at the next refresh or map move, when the labels are placed again.
		showLabels = show;
	}

	public void setShowStructures(boolean bridges, boolean locks) {
		showBridges = bridges;
		showLocks = locks;
	}

	/** Adds the greatest allowed draft to the selected fairway's description. */
	public void setShowDepth(boolean show) {
		showDepth = show;
	}

	public void setSpeedUnit(UnitConverter.Unit unit) {
		speedUnit = unit;
	}

	/** Places the labels again and redraws. */
	public void refresh() {
		// Labels are placed before the redraw, so the frame shows them in their new places.
		placeLabels();
		mapView.invalidate();
	}

	@Override
	public boolean onOrientation(FirstEvent event) {
		// Orientation, scroll and zoom all move every label's pixel position, so the labels are
		// placed again.
		placeLabels();
		return false;
	}

	@Override
	public boolean onScroll(ScrollEvent event) {
		placeLabels();
		return false;
	}

	@Override
	public boolean onZoom(MapChangeEvent event) {
		placeLabels();
		return false;
	}
}
