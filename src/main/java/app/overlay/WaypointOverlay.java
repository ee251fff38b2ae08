/*
 * Draws waypoint markers and their labels on a map, and lets the user select, create, drag and
 * delete them by touch. After each zoom, scroll, rotation or reload, a background task rebuilds a
 * scaled, priority-sorted list of waypoints and then the subset visible on screen, which drawing
 * and hit-testing read; drawing waits until the first such task finishes. Touch handling keeps a
 * shared drag state (dragged waypoint, finger offset, delete-target flag) that the draw pass reads
 * to paint the hit circle and the delete circle. A delayed runnable deselects the dragged waypoint
 * three seconds after a release. Results go out as handler messages and as calls on an attached
 * waterway overlay, and waypoints with a balloon are snapped to fairways while dragged.
 */
package app.overlay;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import config.CacheConfig;
import app.core.GeoUtils;
import app.core.StringDefaults;
import app.core.UnitConverter;
import events.EventListener;
import events.FirstEvent;
import events.MapChangeEvent;
import events.ScrollEvent;
import app.geo.BoundingBox;
import app.geo.GeoPoint;
import app.draw.AntiAliasPaint;
import app.draw.Canvas2;
import app.draw.DashEffect;
import app.map.ChartManager;
import app.waypoint.OverlayIcon;
import app.waypoint.OverlayItem;
import app.waypoint.RoutePoint;
import app.waypoint.WaypointManager;
import com.seltefen.osmdroid.views.MapView;
import nmea.GpsFix;
import waterway.Fairway;
import overlays.WaterwayOverlay;

/**
 * Registered as an event listener, so map rotation, scroll and zoom events restart the
 * visible-list task; many fields below are read both on the UI thread and from that task.
 */
public class WaypointOverlay extends BaseOverlay implements EventListener {
    /**
     * Bound to the constructing thread's looper; it runs the delayed LongPressTask and carries
     * toasts from the background task back to that thread.
     */
    private final Handler handler2;
    /**
     * Last finger position, set on down and on each move; moves are measured against it, so the 3
     * × density threshold applies to each move step, not to the total distance.
     */
    private final PointF lastTouch;
    /**
     * Pixel vector from the finger to the dragged waypoint, filled by findWaypointAt or
     * findTouchOffset on touch down and added to every move position so the waypoint keeps its
     * place relative to the finger.
     */
    private final PointF touchOffset;
    /**
     * Scratch rectangles for drawLabels: the title box, the info box, and their union used for the
     * selected-label background; reused on every frame rather than allocated.
     */
    private final RectF labelRectA = new RectF();
    private final RectF labelRectB = new RectF();
    private final RectF labelRectUnion = new RectF();
    /**
     * Receives message codes 20 (tapped waypoint uuid), 21 (navigation waypoint) and 22 (a
     * waypoint whose selection or position changed); when null no message is sent and taps fall
     * through to the base overlay.
     */
    private Handler handler;
    private AntiAliasPaint linePaint;

    /**
     * Used for fairway snapping while dragging waypoints that have a balloon, and told of
     * selection changes on release; null until setCallback.
     */
    private WaterwayOverlay routeListener;
    private WaypointManager waypointManager = null;
    private ArrayList<OverlayItem> waypoints;
    private View anchorView = null;
    /**
     * Shared label placer fed by the background task; its monitor guards both those updates and
     * the forced clear in startCacheTask, so the two cannot interleave.
     */
    private LabelPlacer labelManager;
    private MapView mapView;
    private boolean showLabels;
    private boolean showNames;
    private boolean showDescriptions;
    private boolean tapped;
    private UnitConverter.Unit listenerA;
    private UnitConverter.Unit listenerB;
    private final Paint.FontMetrics fm = new Paint.FontMetrics();
    /**
     * Scratch geo and pixel points shared by draw, hit testing and touch handling on the UI
     * thread; the background task uses its own locals instead.
     */
    private final GeoPoint tmpGeoPoint = new GeoPoint(0, 0);
    private final GeoPoint tmpGeoPoint2 = new GeoPoint(0, 0);
    private final Point pixelPoint = new Point(0, 0);
    private final Point tempPoint = new Point(0, 0);
    private boolean dragging;
    private boolean longPressed;
    private OverlayItem draggedWaypoint;
    private OverlayItem selectedWaypoint;
    private OverlayItem tapCandidate;
    private boolean routeActive;
    private boolean overlayEnabled;
    private boolean dragAllowed;
    /**
     * Read in LongPressTask mode 0, where a value above 1 suppresses the action; only the
     * constructor writes it here.
     */
    private int pressCount;
    private int lastX;
    private int lastY;
    private GpsFix location;
    /**
     * showCircle paints the delete target and also marks the dragged waypoint as grabbed, which a
     * move requires before it relocates the waypoint; hideCircle suppresses the dashed hit circle
     * around it.
     */
    private boolean showCircle = false;
    private boolean hideCircle = false;
    private int iconRadius;
    private Drawable deleteIcon;
    /**
     * Set by draw while the dragged waypoint's pixel lies inside the delete circle; the next up
     * event deletes the waypoint when it is true.
     */
    private boolean overDelete = false;
    /**
     * Radius of the dashed circle and of the grab area in findTouchOffset; iconRadius is the
     * radius of the delete circle.
     */
    private int hitRadius;
    private AntiAliasPaint fillPaint;
    private AntiAliasPaint dashedPaint;
    private AntiAliasPaint circlePaint;
    /**
     * Delete-target centre in canvas pixels, recomputed on each draw from the anchor rectangle's
     * bottom-left corner.
     */
    private float[] screenPoint;
    private float density;
    private AntiAliasPaint textPaint;
    private Typeface typeface;
    private AntiAliasPaint labelBgPaint;
    private AntiAliasPaint labelBorderPaint;
    /**
     * Every waypoint large enough to draw at cacheZoom, with scale and bounds set and sorted by
     * WaypointComparator; rebuilt only while cacheDirty is false.
     */
    private ArrayList<OverlayItem> visibleCache;
    /**
     * True once visibleCache has been built for the current zoom; while true, a pass skips the
     * rebuild and only refilters. onZoom and reload set it false to force a rebuild.
     */
    private boolean cacheDirty;
    /**
     * Set only by a pass that finished uncancelled with a true result; draw paints nothing while
     * it is false, so reload hides the waypoints until its new pass completes.
     */
    private boolean cacheReady;
    private CacheTask cacheTask;
    private int cacheZoom = -1;
    private LongPressTask longPressTask;
    /**
     * On-screen subset of visibleCache, at most 200 items, that draw and findWaypointAt iterate;
     * the task replaces the whole reference rather than editing it.
     */
    private ArrayList<OverlayItem> visibleList;
    /**
     * Set by a down on empty map while a route is active and dragging is not allowed; a following
     * up creates a waypoint there unless a larger move or a second finger cancels it first.
     */
    private boolean pendingCreate = false;
    /**
     * Zoom read when startCacheTask finds a running task; it is compared with cacheZoom to decide
     * whether that task may keep running.
     */
    private int cacheZoomLevel = -2;
    private boolean interactive = true;


    /**
     * Sets up paints and sizes and loads the waypoint list, but leaves overlayEnabled false, so
     * nothing is drawn and passes only report success until reload or setWaypointsEnabled(true)
     * turns drawing on.
     */
    public WaypointOverlay(MapView v, WaypointManager m, CacheConfig cacheConfig, UnitConverter.Unit unitA, UnitConverter.Unit unitB, Handler h) {
        super(cacheConfig);
        this.handler = h;
        this.mapView = v;
        this.lastTouch = new PointF(0, 0);
        this.touchOffset = new PointF(0, 0);
        routeListener = null;
        this.waypointManager = m;
        this.density = cacheConfig.getDensity();
        this.showLabels = true;
        this.showNames = false;
        this.showDescriptions = true;

        this.labelManager = LabelPlacer.getInstance();
        this.listenerA = unitA;
        this.listenerB = unitB;
        // Both radii come from GeoUtils.applyDimension with unit code 5 and are rounded to whole
        // pixels.
        this.hitRadius = Math.round(GeoUtils.applyDimension(mapView.getContext(), 5, 12));
        this.iconRadius = Math.round(GeoUtils.applyDimension(mapView.getContext(), 5, 15));
        this.deleteIcon = v.getContext().getResources().getDrawable(android.R.drawable.ic_menu_delete);
        this.handler2 = new Handler();
        longPressTask = new LongPressTask();
        pressCount = 0;
        routeActive = false;
        dragAllowed = false;
        longPressed = false;
        hideCircle = false;
        tapped = false;
        pendingCreate = false;
        draggedWaypoint = null;
        overDelete = false;
        showCircle = false;
        dragging = false;
        tapCandidate = null;
        selectedWaypoint = null;
        screenPoint = new float[2];

        this.fillPaint = new AntiAliasPaint();
        this.fillPaint.setStyle(Paint.Style.FILL);
        // Fill for the delete circle; draw turns it red while the dragged waypoint is over the
        // circle and back to this grey otherwise.
        this.fillPaint.setARGB(150, 192, 192, 192);

        this.typeface = Typeface.create("Helvetica", Typeface.NORMAL);
        this.textPaint = new AntiAliasPaint();
        this.textPaint.setAntiAlias(true);
        this.textPaint.setStyle(Paint.Style.FILL);
        this.textPaint.setTypeface(typeface);

        this.labelBgPaint = new AntiAliasPaint();
        this.labelBgPaint.setStyle(Paint.Style.FILL);
        // 192 * 3 / 4 gives alpha 144, a translucent white behind selected labels, outlined by the
        // opaque white stroke below.
        this.labelBgPaint.setARGB(192 * 3 / 4, 255, 255, 255);

        this.labelBorderPaint = new AntiAliasPaint();
        this.labelBorderPaint.setStyle(Paint.Style.STROKE);
        this.labelBorderPaint.setStrokeWidth(GeoUtils.dpToPx(2));
        this.labelBorderPaint.setARGB(0xff, 0xff, 0xff, 0xff);

        this.dashedPaint = new AntiAliasPaint();
        this.dashedPaint.setStyle(Paint.Style.STROKE);
        this.dashedPaint.setPathEffect(new DashEffect(new float[]{5, 5}, 0, 3));
        this.dashedPaint.setStrokeWidth(GeoUtils.dpToPx(1));

        this.circlePaint = new AntiAliasPaint();
        this.circlePaint.setStyle(Paint.Style.FILL);
        this.circlePaint.setARGB(180, 192, 192, 192);

        this.linePaint = new AntiAliasPaint();
        this.linePaint.setAntiAlias(true);
        this.linePaint.setColor(Color.BLUE);
        this.linePaint.setStrokeWidth(GeoUtils.dpToPx(2));

        waypoints = new ArrayList<>();
        visibleCache = new ArrayList<>();
        visibleList = new ArrayList<>();

        cacheReady = false;
        cacheDirty = false;
        // Fills waypoints without starting a pass, so the cache stays not ready until a later
        // event starts one.
        reloadWaypoints(null);
        overlayEnabled = false;
    }

    /**
     * Re-grabs the waypoint already being dragged: returns true when the touch lies within
     * hitRadius of its current pixel, and then writes the vector from touch to waypoint into
     * offset. Projection pixels become view pixels by subtracting the screen rect's top-left
     * corner. Example: waypoint at view (100, 200), touch (95, 210), hitRadius 12: the distance is
     * about 11.2, so the result is true with offset (5, -10).
     */
    private boolean findTouchOffset(MapView map, float x, float y, PointF offset) {
        if (draggedWaypoint == null) {
            return false;
        }

        MapView.Projection proj = map.getProjection();
        Rect rect = proj.getScreenRect();
        draggedWaypoint.writePosition(tmpGeoPoint);
        proj.toPixels(tmpGeoPoint, tempPoint);
        if (isInCircle(tempPoint.x - rect.left, tempPoint.y - rect.top, hitRadius, x, y)) {
            offset.set(tempPoint.x - rect.left - x, tempPoint.y - rect.top - y);
            return true;
        }

        return false;
    }

    /**
     * Lays out the title above the info text, both centred on the waypoint below its icon, and
     * draws them; when selected, a padded rounded box around both is drawn first. Each text size
     * is a marker value times the item's cached scale times 1.7, truncated and capped at 18, and
     * raised to at least 12 when selected. Texts whose height is not above 7 dp are left out.
     * Example: marker value 10 at scale 0.5 gives 8 before conversion and, when unselected, is
     * multiplied by 0.5 again.
     */
    private void drawLabels(Canvas2 canvas, OverlayItem item, Point point, boolean selected) {
        this.textPaint.setTextAlign(Paint.Align.LEFT);
        OverlayIcon marker = item.getMarker();
        float bounds_top = item.getBounds().bottom / 2;
        // The first line starts below the point by half of the icon bounds' bottom edge plus 5 dp
        // times density.
        float y = point.y + bounds_top + GeoUtils.dpToPx(5) * density;
        labelRectUnion.setEmpty();
        float minTextHeight = (float) GeoUtils.dpToPxExact(7);
        float textHeight;
        float textHeightC;
        String markerTitle = marker.getTitle();
        float scale = item.getScale();
        float rotation = (float) (marker.isEnabled() && !markerTitle.equals("Brug") && !markerTitle.equals("Sluis") && !markerTitle.equals("Barriere") ? Math.toDegrees(item.getHeading()) : mapView.getMapOrientation());
        String title = item.getTitle();
        boolean flagA = false;
        if (title != null && title.length() > 0) {
            float size = Math.min((int) (marker.getAlignment() * scale * 1.7f), 18);
            // Uses unit code 2 in GeoUtils.applyDimension; selected labels skip the extra scale
            // factor, so their size does not shrink with the item's zoom scale.
            textHeight = GeoUtils.applyDimension(mapView.getContext(), 2, !selected ? size : Math.max(12f, size));
            if (!selected) {
                textHeight *= scale;
            }
            if (textHeight > minTextHeight) {
                this.textPaint.setTextSize(textHeight);
                float textWidth = this.textPaint.measureText(title);
                labelRectA.left = point.x - textWidth / 2.0f;
                labelRectA.right = labelRectA.left + textWidth;
                labelRectA.top = y;
                labelRectA.bottom = y + textHeight;
                // The info line starts 2.5 dp below the title when the title was laid out;
                // otherwise it starts where the title would have.
                y = (float) (y + textHeight + GeoUtils.dpToPxExact(2.5));
                labelRectUnion.set(labelRectA);
                flagA = true;
            }
        } else {
            textHeight = 0.0f;
        }

        String info = item.getInfo();
        boolean flagB = false;
        if (info != null && info.length() > 0) {
            float size = Math.min((int) (marker.getFlags() * scale * 1.7f), 18);
            textHeightC = GeoUtils.applyDimension(mapView.getContext(), 2, !selected ? size : Math.max(12f, size));
            if (textHeightC > minTextHeight) {
                this.textPaint.setTextSize(textHeightC);
                float textWidth = this.textPaint.measureText(info);
                labelRectB.left = point.x - textWidth / 2.0f;
                labelRectB.top = y;
                labelRectB.right = labelRectB.left + textWidth;
                labelRectB.bottom = y + textHeightC;
                // If the title was too small to lay out, labelRectUnion is still empty here, and a
                // union with an empty RectF just takes labelRectB.
                if (title != null && title.length() > 0 && textHeight > 6) {
                    labelRectUnion.union(labelRectB);
                } else {
                    labelRectUnion.set(labelRectB);
                }
                flagB = true;
            }
        } else {
            textHeightC = 0.0f;
        }

        // The box is padded by 3 dp on each side, uses 4 dp corners, and is drawn twice, fill then
        // white stroke; only selected calls draw it.
        if (selected && !labelRectUnion.isEmpty()) {
            labelRectUnion.inset(-GeoUtils.dpToPx(3), -GeoUtils.dpToPx(3));
            float corner = GeoUtils.dpToPx(4);
            canvas.drawRoundRect(new Rect((int) labelRectUnion.left, (int) labelRectUnion.top, (int) labelRectUnion.right, (int) labelRectUnion.bottom), corner, corner, labelBgPaint);
            canvas.drawRoundRect(new Rect((int) labelRectUnion.left, (int) labelRectUnion.top, (int) labelRectUnion.right, (int) labelRectUnion.bottom), corner, corner, labelBorderPaint);
        }

        // The baseline is the box bottom minus the font's bottom metric, so descenders stay inside
        // the laid-out box; the colour comes from the marker's getMinZoom value, and the info text
        // below uses getPriority.
        if (title != null && title.length() > 0 && flagA) {
            this.textPaint.setTextSize(textHeight);
            this.textPaint.setColor(marker.getMinZoom());
            this.textPaint.getFontMetrics(fm);
            canvas.drawText(title, (float)labelRectA.left, (float)(labelRectA.bottom - fm.bottom), this.textPaint);
        }

        if (info != null && info.length() > 0 && flagB) {
            this.textPaint.setTextSize(textHeightC);
            this.textPaint.setColor(marker.getPriority());
            this.textPaint.getFontMetrics(fm);
            canvas.drawText(info, (float)labelRectB.left, (float)(labelRectB.bottom - fm.bottom), this.textPaint);
        }
    }

    /**
     * Computes a marker's size factor for the current zoom as a power of 1/√2. The base comes from
     * the item's getRotation value; two named marker titles replace it with a fixed number over
     * the display density, and the "City" marker reduces it by 10%. The log base √2 of the table
     * entry over the base is rounded to n; a positive n gives √2^-n, otherwise 1. Example: zoom 10
     * (152.746) with base 19.093 gives a quotient of 8, so n = 6 and the scale is 1/8.
     */
    private float getWaypointScale(OverlayItem item) {
        float baseScale = item.getRotation();
        if (item.getMarker().getTitle().equals("Marrekrite ligplaats")) {
            float density = Resources.getSystem().getDisplayMetrics().density;
            baseScale = 6f / density;
        } else if (item.getMarker().getTitle().equals("Tijdelijke ligplaats")) {
            float density = Resources.getSystem().getDisplayMetrics().density;
            baseScale = 14f / density;
        }

        if (item.getMarker().getTitle().equals("City")) {
            baseScale = (float) (baseScale * 0.9);
        }

        // The zoom level indexes the resolutions table directly; it has an entry for each level
        // the map allows, 0 to 22.
        int zoomLevel = this.mapView.getZoomLevel();
        // A base at or above the zoom's table entry makes the ratio zero or negative, so such
        // markers keep full size.
        double ratio = Math.log10(resolutions[zoomLevel] / baseScale) / Math.log10(SQRT2);
        int floorRatio = (int) Math.round(ratio);
        float scale = floorRatio > 0 ? (float) Math.pow(Math.sqrt(2), -floorRatio) : 1.0f;
        return scale;
    }

    /**
     * Tests a point, given relative to the waypoint's pixel, against the icon bounds grown by
     * padding on every side; copyBounds returns a copy, so the inset leaves the drawable's own
     * bounds alone. Example: bounds (-16, -32, 16, 0) with padding 30 accept (40, 20) but not (50,
     * 0).
     */
    private boolean isDrawableHit(Drawable drawable, int x, int y, int padding) {
        Rect bounds = drawable.copyBounds();
        bounds.inset(-padding, -padding);
        return bounds.contains(x, y);
    }

    /**
     * A squared-distance test that includes the rim: centre (0, 0), radius 5 and point (3, 4) give
     * 25 ≤ 25, a hit.
     */
    private boolean isInCircle(int centerX, int centerY, int radius, float x, float y) {
        float dx = centerX - x;
        float dy = centerY - y;
        return (dx * dx + dy * dy) <= radius * radius;
    }

    /**
     * Each entry is half the previous one, so each zoom step moves the log-√2 ratio in
     * getWaypointScale by 2 and the resulting scale by a factor of 2.
     */
    private final float[] resolutions = {
            156412f, 78206f, 39103f, 19551f, 9776f, 4888f, 2444f, 1222f, 610.984f, 305.492f, 152.746f, 76.373f, 38.187f, 19.093f, 9.547f, 4.773f, 2.387f, 1.193f, 0.596f, 0.298f, 0.149f, 0.0745f, 0.0373f
    };

    private static final double SQRT2 = Math.sqrt(2.0);

    /**
     * Starts a fresh visible-list pass, unless a running pass works on a scaled list still marked
     * built for the current zoom; that pass is left to finish. A forced start first clears the
     * label placer under its lock. Tasks run on the thread-pool executor, and a cancelled
     * AsyncTask does not reach onPostExecute, so only the newest pass can mark the cache ready.
     */
    @TargetApi(11)
    private void startCacheTask(boolean force) {
        if (this.cacheTask != null && !this.cacheTask.isCancelled() && this.cacheTask.getStatus() != AsyncTask.Status.FINISHED) {
            this.cacheZoomLevel = this.mapView.getZoomLevel();
            // The running task is kept only while the scaled list is marked built and the zoom
            // equals the one it was built for.
            if (!this.cacheDirty && this.cacheZoomLevel == this.cacheZoom) {
                return;
            }

            this.cacheTask.cancel(true);
        }

        if (force) {
            synchronized (this.labelManager) {
                this.labelManager.clear();
            }
        }

        this.cacheTask = new CacheTask(this.mapView, this.mapView.getWidth(), this.mapView.getHeight(), force, this.mapView.getContext());
        this.cacheTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    /**
     * Sends message 21 carrying the current navigation waypoint, which is null after it has been
     * cleared.
     */
    private void notifySelectionChanged() {
        if (handler != null) {
            Message msg = Message.obtain();
            msg.what = 21;
            OverlayItem navPoint = waypointManager.getNavigationWaypoint();
            msg.obj = navPoint;
            handler.sendMessage(msg);
        }
    }

    /**
     * Sends message 22 with the given waypoint; used after selection changes, moves, creation and
     * deletion.
     */
    private void sendWaypointMessage(OverlayItem msgItem) {
        if (handler != null) {
            Message msg = Message.obtain();
            msg.what = 22;
            msg.obj = msgItem;
            handler.sendMessage(msg);
        }
    }

    /**
     * Cancels a running pass before the list is refilled, because that pass iterates waypoints in
     * the background; collectWaypoints is handed the list to fill, and trimToSize then drops spare
     * capacity.
     */
    private void reloadWaypoints(Context ctx) {
        if (this.cacheTask != null && !this.cacheTask.isCancelled() && this.cacheTask.getStatus() != AsyncTask.Status.FINISHED) {
            this.cacheTask.cancel(true);
        }

        waypointManager.collectWaypoints(ctx, this, waypoints);
        ((ArrayList<OverlayItem>)waypoints).trimToSize();
    }

    /**
     * Draws nothing on the shadow pass, before any pass has finished, or while overlayEnabled is
     * false. Otherwise it paints the visible waypoints, the navigation waypoint with a line to the
     * GPS fix, an import notice and, when shown, the delete target, updating overDelete during a
     * drag.
     */
    @Override
    protected void draw(Canvas2 canvas, MapView mapView, boolean shadow) {
        if (shadow) {
            return;
        }

        if (!cacheReady) {
            return;
        }

        if (overlayEnabled) {
            MapView.Projection projection = mapView.getProjection();
            Rect rect = projection.getScreenRect();

            ArrayList<OverlayItem> drawList = visibleList;
            if (isEnabled()) {
                // visibleList is sorted with draggable and high-valued items first; walking it
                // backwards paints those last, on top, and findWaypointAt walks the same way, so
                // its final hit is the topmost icon.
                for (int i = drawList.size() - 1; i >= 0; i--) {
                    OverlayItem item = drawList.get(i);
                    // Items flagged active are skipped in this loop.
                    if (item.isActive()) {
                        continue;
                    }

                    item.writePosition(tmpGeoPoint);
                    projection.toPixels(tmpGeoPoint, tempPoint);
                    drawWaypoint(canvas, item, tempPoint);
                    // Here, labels for unselected draggable items are drawn only while a route is
                    // active; otherwise the background task feeds them to the label placer.
                    if (item.isDraggable() && showLabels && routeActive && item != selectedWaypoint) {
                        drawLabels(canvas, item, tempPoint, false);
                    }
                }
            }

            // The navigation waypoint is painted after the loop, so it lies above the others; a
            // blue line joins it to the last GPS fix when one is set.
            OverlayItem active = waypointManager.getNavigationWaypoint();
            if (active != null) {
                active.writePosition(tmpGeoPoint);
                projection.toPixels(tmpGeoPoint, tempPoint);
                drawWaypoint(canvas, active, tempPoint);
                if (location != null) {
                    // radians to microdegrees
                    tmpGeoPoint.setCoordsE6((int) (location.getLatitude() * (180D / Math.PI) * 1E6), (int) (location.getLongitude() * (180D / Math.PI) * 1E6));
                    projection.toPixels(tmpGeoPoint, pixelPoint);
                    canvas.drawLine(tempPoint.x, tempPoint.y, pixelPoint.x, pixelPoint.y, linePaint);
                }
            }

            // Without an anchor view, the delete target sits at the screen rect's bottom-left
            // corner; with one, the view's on-screen offset from the map view is added to the rect
            // origin, so the target follows that view's bottom-left corner.
            Rect anchorRect = rect;
            if (anchorView != null) {
                int[] anchorLoc = new int[2];
                anchorView.getLocationOnScreen(anchorLoc);
                int[] mapLoc = new int[2];
                this.mapView.getLocationOnScreen(mapLoc);
                anchorRect = new Rect(rect.left + anchorLoc[0] - mapLoc[0], rect.top + anchorLoc[1] - mapLoc[1],
                        rect.left + anchorLoc[0] - mapLoc[0] + anchorView.getWidth(), rect.top + anchorLoc[1] - mapLoc[1] + anchorView.getHeight());
            }

            screenPoint[0] = anchorRect.left;
            screenPoint[1] = anchorRect.bottom;
            // The corner is rotated by the negative map orientation about the screen centre; the
            // delete circle below is drawn at that point with the same angle.
            Matrix matrix = new Matrix();
            matrix.postRotate(-this.mapView.getMapOrientation(), rect.centerX(), rect.centerY());
            matrix.mapPoints(screenPoint);

            // The notice is centred horizontally and lifted above the target corner by three half
            // text heights plus padding: at a 24 px text size that is (24 + 16) / 2 × 3 + 8 = 68
            // px.
            if (waypointManager.isImporting()) {
                textPaint.setTextSize(GeoUtils.dpToPx(12));
                textPaint.setTextAlign(Paint.Align.CENTER);
                int padding = 8;
                String txtA = "loading waypoints";
                int textWidth = ((int) textPaint.measureText(txtA) + 2 * padding) / 2;
                int textHeight = ((int) textPaint.getTextSize() + 2 * padding) / 2;
                canvas.drawText("loading waypoints", rect.exactCenterX(), (int) screenPoint[1] - textHeight * 3 - padding, textPaint);
            }

            // Uses the dragged waypoint's projected pixel, not the finger, so the grab offset
            // counts; overDelete keeps the result of the latest drawn frame, and that value is
            // what the up event acts on.
            if (dragging && draggedWaypoint != null) {
                draggedWaypoint.writePosition(tmpGeoPoint);
                projection.toPixels(tmpGeoPoint, tempPoint);
                if (isInCircle((int) screenPoint[0], (int) screenPoint[1], iconRadius, tempPoint.x, tempPoint.y)) {
                    fillPaint.setARGB(150, 192, 0, 0);
                    overDelete = true;
                } else {
                    fillPaint.setARGB(150, 192, 192, 192);
                    overDelete = false;
                }
            }

            if (showCircle) {
                canvas.save();
                float rotation = -this.mapView.getMapOrientation();
                canvas.rotate(rotation, screenPoint[0], screenPoint[1]);
                canvas.drawCircle(screenPoint[0], screenPoint[1], iconRadius, fillPaint);
                // The icon sits in the upper-right quarter of the circle: with radius 45, its
                // bounds run from 5 to 36 px right of the centre and from 36 to 5 px above it.
                deleteIcon.setBounds((int) screenPoint[0] + 5, (int) screenPoint[1] - iconRadius + (int) (iconRadius * 0.2), (int) screenPoint[0] + iconRadius - (int) (iconRadius * 0.2), (int) screenPoint[1] - 5);
                deleteIcon.draw(canvas.getCanvas());
                canvas.restore();
            }
        }
    }

    public void setListeners(UnitConverter.Unit a, UnitConverter.Unit b) {
        this.listenerA = a;
        this.listenerB = b;
    }

    /**
     * A rotation changes the visible area, so the pass restarts, without a forced label clear.
     */
    @Override
    public boolean onOrientation(FirstEvent event) {
        startCacheTask(false);
        return false;
    }
	
    /**
     * Restarts the pass only after the scroll position has moved more than 10 px on either axis
     * since the last restart; lastX and lastY update only then, so small steps add up until they
     * cross the threshold.
     */
    @Override
    public boolean onScroll(ScrollEvent event) {
        if (Math.abs(event.getX() - lastX) > 10 || Math.abs(event.getY() - lastY) > 10) {
            startCacheTask(false);
            lastX = event.getX();
            lastY = event.getY();
        }
        return false;
    }

    /**
     * Draws the selected waypoint's label box, counter-rotated by the map orientation about the
     * waypoint's pixel, and returns whether anything was drawn; a selected item flagged active
     * gets no box.
     */
    public boolean drawSelected(Canvas2 canvas) {
        MapView.Projection projection = mapView.getProjection();
        if (selectedWaypoint != null && !selectedWaypoint.isActive()) {
            selectedWaypoint.writePosition(tmpGeoPoint);
            projection.toPixels(tmpGeoPoint, tempPoint);
            canvas.save();
            float rotation = -mapView.getMapOrientation();
            canvas.rotate(rotation, tempPoint.x, tempPoint.y);
            drawLabels(canvas, selectedWaypoint, tempPoint, true);
            canvas.restore();
            return true;
        }

        return false;
    }

    /**
     * Takes the event's map view as current, marks the scaled list stale and forces a pass that
     * also clears placed labels, because icon scales depend on zoom.
     */
    @Override
    public boolean onZoom(MapChangeEvent event) {
        this.mapView = event.getSource();
        this.cacheDirty = false;
        startCacheTask(true);
        return false;
    }

    public boolean isDragging() {
        return this.dragging;
    }

    /**
     * Hit-tests the visible waypoints at view pixel (mx, my) and fills outOffset with the vector
     * from touch to the hit waypoint. Icons whose bounds exceed 9 × density px on neither side are
     * ignored, and the touch area reaches 15 × density px beyond the bounds. The navigation
     * waypoint is returned as soon as it is hit; otherwise the topmost hit wins. With the overlay
     * disabled, only the navigation waypoint can be hit.
     */
    public OverlayItem findWaypointAt(MapView v, float mx, float my, PointF outOffset) {
        MapView.Projection projection = v.getProjection();
        Rect rect = projection.getScreenRect();
        float minSide = this.density * 9.0f;
        OverlayItem result = null;
        if (isEnabled()) {
            for (int i = this.visibleList.size() - 1; i >= 0; i--) {
                OverlayItem it = this.visibleList.get(i);
                Drawable icon = it.getMarker().getIcon();
                if (icon.getBounds().width() > minSide || icon.getBounds().height() > minSide) {
                    it.writePosition(this.tmpGeoPoint);
                    projection.toPixels(this.tmpGeoPoint, this.tempPoint);
                    // The touch is moved into coordinates relative to the waypoint's pixel, the
                    // frame in which drawWaypoint sets the icon bounds.
                    if (isDrawableHit(icon, -this.tempPoint.x + rect.left + (int) mx, -this.tempPoint.y + rect.top + (int) my, (int) (this.density * 15.0f))) {
                        // outOffset is overwritten at each hit; after the loop it still belongs to
                        // the returned waypoint, because the last hit is also the result.
                        outOffset.set(this.tempPoint.x - rect.left - mx, this.tempPoint.y - rect.top - my);
                        // the navigation waypoint wins over any other hit
                        if (it == waypointManager.getNavigationWaypoint()) {
                            return it;
                        }
                        result = it;
                    }
                }
            }
        } else if (waypointManager.getNavigationWaypoint() != null) {
            OverlayItem nav = waypointManager.getNavigationWaypoint();
            Drawable icon = nav.getMarker().getIcon();
            if (icon.getBounds().width() > minSide || icon.getBounds().height() > minSide) {
                nav.writePosition(this.tmpGeoPoint);
                projection.toPixels(this.tmpGeoPoint, this.tempPoint);
                if (isDrawableHit(icon, -this.tempPoint.x + rect.left + (int) mx, -this.tempPoint.y + rect.top + (int) my, (int) (this.density * 15.0f))) {
                    outOffset.set(this.tempPoint.x - rect.left - mx, this.tempPoint.y - rect.top - my);
                    return nav;
                }
            }
        }

        return result;
    }

    public boolean isTapped() {
        return this.tapped;
    }

    public OverlayItem getSelectedWaypoint() {
        return selectedWaypoint;
    }

    /**
     * Paints a waypoint's icon at its bounds, rotated about its point. The dragged waypoint,
     * matched by uuid rather than by reference, also gets a grey disc and a dashed ring of
     * hitRadius unless hideCircle is set. The rotation is the negative heading in degrees when the
     * marker is enabled, otherwise the map orientation.
     */
    protected void drawWaypoint(Canvas2 canvas, OverlayItem item, Point point) {
        OverlayIcon marker = item.getMarker();
        if (draggedWaypoint != null && item.getUuid().equals(draggedWaypoint.getUuid()) && !hideCircle) {
            canvas.drawCircle(point.x, point.y, hitRadius, circlePaint);
            canvas.drawCircle(point.x, point.y, hitRadius, dashedPaint);
        }

        Drawable drawable = marker.getIcon();
        drawable.setBounds(item.getBounds());
        float rotation = marker.isEnabled() ? -(float) Math.toDegrees(item.getHeading()) : mapView.getMapOrientation();
        drawRotated(canvas.getCanvas(), drawable, point.x, point.y, false, rotation);
    }

    /**
     * A tap on a waypoint sends message 20 with its uuid and consumes the event; taps elsewhere,
     * without a handler, or while not interactive go to the base overlay.
     */
    @Override
    public boolean onSingleTap(MotionEvent e, MapView v) {
        OverlayItem match = findWaypointAt(v, e.getX(), e.getY(), this.touchOffset);
        if (match == null || handler == null || !interactive) {
            return super.onSingleTap(e, v);
        }
        Message msg = Message.obtain();
        msg.what = 20;
        msg.obj = match.getUuid();
        handler.sendMessage(msg);
        return true;
    }

    /** While false the waypoints take no touches, e.g. while a route is edited over them. */
    public void setInteractive(boolean interactive) {
        this.interactive = interactive;
    }

    /**
     * Only clears the field; it neither invalidates the map nor notifies routeListener.
     */
    public void clearSelection() {
        selectedWaypoint = null;
    }

    /**
     * The fix supplies the line end in draw and the route point appended when a drag finds no
     * fairway.
     */
    public void setLocation(GpsFix fix) {
        this.location = fix;
    }

    /**
     * Turning a route on with an item makes it the dragged and selected waypoint and arms a
     * deselect after 3 s. Turning it off clears the drag and selection, cancels the timer and
     * restarts the pass, which then feeds draggable labels to the label placer again. A true call
     * with a null item only sets routeActive and clears dragAllowed.
     */
    public void setRouteActive(boolean active, OverlayItem item) {
        this.routeActive = active;
        this.dragAllowed = false;
        if (active && item != null) {
            // Dragging is allowed only for items flagged active or with a balloon set.
            this.dragAllowed = item.isActive() || item.getBalloon() != null;
            draggedWaypoint = item;
            waypointManager.setSelectedWaypoint(item);
            // In mode 1 the task clears the selection when it fires; a touch that grabs the
            // waypoint removes it first.
            longPressTask.arm(1, 0.0f, 0.0f);
            handler2.postDelayed(this.longPressTask, 3000L);
        }

        if (!this.routeActive) {
            if (draggedWaypoint != null) {
                draggedWaypoint.setSelected(false);
            }
            draggedWaypoint = null;
            waypointManager.setSelectedWaypoint(null);
            showCircle = false;
            handler2.removeCallbacks(longPressTask);
            startCacheTask(false);
            mapView.invalidate();
        }
    }

    public void setCallback(WaterwayOverlay listener) {
        this.routeListener = listener;
    }

    /**
     * The anchor view positions the delete target; see draw.
     */
    public void setAnchorView(View view) {
        this.anchorView = view;
    }

    /**
     * Delayed action posted on handler2, with a mode chosen by arm; every arm call in this class
     * uses mode 1, three seconds after a release or activation. Mode 1 deselects the dragged
     * waypoint, reports it in message 22 and hides the delete target. Mode 0 either shows the
     * target for the dragged waypoint or, when there is none, creates a waypoint at the armed down
     * point.
     */
    private class LongPressTask implements Runnable {
        private float downX;
        private float downY;
        private int mode;

        private LongPressTask() {
        }

        public void arm(int m, float x, float y) {
            this.mode = m;
            this.downX = x;
            this.downY = y;
        }

        @Override
        public void run() {
            if (this.mode == 0) {
                hideCircle = false;
                // A pressCount above 1 skips the action entirely, including the creation branch.
                if (pressCount > 1) {
                    return;
                }
                if (draggedWaypoint != null) {
                    showCircle = true;
                    draggedWaypoint.setSelected(true);
                    sendWaypointMessage(draggedWaypoint);
                    mapView.invalidate();
                } else if (draggedWaypoint == null) {
                    GeoPoint gp = (GeoPoint) mapView.getProjection().fromPixels(this.downX, this.downY);
                    // The projection yields microdegrees; dividing by 1E6 and by degrees per
                    // radian gives the radians that setPosition also receives.
                    draggedWaypoint = waypointManager.createWaypoint(gp.getLatitudeE6() / 1E6 / 57.29577951308232, gp.getLongitudeE6() / 1E6 / 57.29577951308232, false);
                    draggedWaypoint.setSelected(true);
                    // refresh reloads the list and forces a new pass, so the new waypoint appears
                    // once that pass finishes.
                    refresh();
                    showCircle = true;
                    mapView.invalidate();
                }
            } else if (this.mode == 1) {
                if (draggedWaypoint != null) {
                    draggedWaypoint.setSelected(false);
                    sendWaypointMessage(draggedWaypoint);
                    draggedWaypoint = null;
                }
                showCircle = false;
                mapView.invalidate();
            }
        }
    }

    /**
     * Drives selection, creation, dragging and deletion from raw touches, and does nothing while
     * the overlay is disabled or not interactive. Action codes are MotionEvent's: 0 down, 1 up, 2
     * move, 5 second pointer down. Returning true claims the event; most paths return false or
     * defer to the base overlay.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event, final MapView mapView) {
        if (!isEnabled() || !interactive) {
            return false;
        }

        // Cleared on every event and set only by an up that toggles the selection, so isTapped
        // reports on the latest event alone.
        tapped = false;
        float x = event.getX();
        float y = event.getY();
        int action = event.getActionMasked();
        if (action == 0) {
            lastTouch.set((int) x, (int) y);
            OverlayItem hit = findWaypointAt(mapView, x, y, touchOffset);
            if (hit != null) {
                // A draggable hit becomes the dragged waypoint only while a route is active, and
                // then, when dragging is allowed, only if it is flagged active or has a balloon.
                // Other hits become tap candidates that toggle the selection on release.
                if (routeActive && hit.isDraggable() && (!dragAllowed || hit.isActive() || hit.getBalloon() != null)) {
                    draggedWaypoint = hit;
                    waypointManager.setSelectedWaypoint(hit);
                    showCircle = true;
                    handler2.removeCallbacks(longPressTask);
                } else {
                    tapCandidate = hit;
                }
                return super.onTouchEvent(event, mapView);
            }

            // A down that misses every icon may still land within hitRadius of the previously
            // dragged waypoint; that resumes the drag with the offset just computed.
            if (findTouchOffset(mapView, x, y, touchOffset)) {
                showCircle = true;
                handler2.removeCallbacks(longPressTask);
                return true;
            }

            // An empty-map down while a route is active and dragging is not allowed marks a
            // pending creation, carried out on release if nothing cancels it first.
            if (routeActive && !dragAllowed) {
                pendingCreate = true;
            }
            draggedWaypoint = null;
            showCircle = false;
            return false;
        }

        if (action == 1) {
            if (draggedWaypoint != null) {
                // Deletion runs in order: navigation stops and the selected point's route is
                // removed when the waypoint has a balloon, the navigation waypoint is cleared and
                // reported if it was this one, and only then is the waypoint removed and the list
                // reloaded.
                if (overDelete) {
                    if (draggedWaypoint.getBalloon() != null) {
                        waypointManager.stopNavigation();
                        waypointManager.removeRoute(waypointManager.getSelectedPoint().getRoute().getId());
                        draggedWaypoint.setBalloon(null);
                    }

                    if (draggedWaypoint == waypointManager.getNavigationWaypoint()) {
                        waypointManager.clearNavigationWaypoint();
                        notifySelectionChanged();
                    }

                    draggedWaypoint.setSelected(false);
                    sendWaypointMessage(draggedWaypoint);
                    waypointManager.setSelectedWaypoint(null);
                    waypointManager.removeWaypoint(draggedWaypoint.getUuid());
                    draggedWaypoint = null;
                    refresh();
                    overDelete = false;
                    dragging = false;
                    showCircle = false;
                    handler2.removeCallbacks(longPressTask);
                    longPressed = false;
                    hideCircle = false;
                    mapView.invalidate();
                    return false;
                }

                // A release after grabbing saves the position if the waypoint moved, reports the
                // navigation waypoint if that was the one moved, and arms the 3 s deselect; the
                // waypoint stays selected until then or until it is grabbed again.
                if (showCircle) {
                    if (dragging) {
                        waypointManager.trySaveWaypoint(draggedWaypoint);
                        if (draggedWaypoint == waypointManager.getNavigationWaypoint()) {
                            notifySelectionChanged();
                        }
                        dragging = false;
                        mapView.invalidate();
                    }
                    longPressed = false;
                    longPressTask.arm(1, x, y);
                    handler2.postDelayed(longPressTask, 3000L);
                    return false;
                }
            } else if (pendingCreate && !longPressed) {
                // Creation converts the lift position to radians as LongPressTask does, selects
                // and reports the new waypoint, reloads the list and arms the 3 s deselect.
                pendingCreate = false;
                longPressed = false;
                GeoPoint gp = (GeoPoint) this.mapView.getProjection().fromPixels(x, y);
                draggedWaypoint = waypointManager.createWaypoint(gp.getLatitudeE6() / 1E6 / 57.29577951308232, gp.getLongitudeE6() / 1E6 / 57.29577951308232, false);
                waypointManager.setSelectedWaypoint(draggedWaypoint);
                draggedWaypoint.setSelected(true);
                sendWaypointMessage(draggedWaypoint);
                refresh();
                showCircle = true;
                this.mapView.invalidate();
                longPressTask.arm(1, x, y);
                handler2.postDelayed(longPressTask, 3000L);
                return false;
            }

            // Any other release toggles the selection (the same waypoint again deselects it, a
            // different one replaces it), and the waterway overlay is told in both cases.
            longPressed = false;
            if (draggedWaypoint != null) {
                if (selectedWaypoint == draggedWaypoint) {
                    selectedWaypoint = null;
                } else {
                    selectedWaypoint = draggedWaypoint;
                }

                if (routeListener != null) {
                    routeListener.onSelectionChanged();
                }
                tapped = true;
            } else if (tapCandidate != null) {
                if (selectedWaypoint == tapCandidate) {
                    selectedWaypoint = null;
                } else {
                    selectedWaypoint = tapCandidate;
                }
                if (routeListener != null) {
                    routeListener.onSelectionChanged();
                }
                tapCandidate = null;
                tapped = true;
            }
            mapView.invalidate();
            return false;
        }

        // A second finger cancels a pending creation, so a pinch does not drop a waypoint.
        if (action == 5) {
            pendingCreate = false;
            return super.onTouchEvent(event, mapView);
        }

        // Other actions, such as cancel and pointer up, are ignored without being claimed.
        if (action != 2) {
            return false;
        }

        float ddx = Math.abs(lastTouch.x - x);
        float ddy = Math.abs(lastTouch.y - y);
        lastTouch.set(x, y);
        // Each move of a grabbed waypoint cancels the deselect timer and places it at the finger
        // position plus the grab offset.
        if (draggedWaypoint != null && showCircle) {
            handler2.removeCallbacks(longPressTask);
            MapView.Projection projection = mapView.getProjection();
            PointF offset = touchOffset;
            GeoPoint newPos = (GeoPoint) projection.fromPixels(offset.x + x, offset.y + y);
            // microdegrees to radians
            draggedWaypoint.setPosition(newPos.getLatitudeE6() / 1E6 / 57.29577951308232, newPos.getLongitudeE6() / 1E6 / 57.29577951308232);
            // For a waypoint with a balloon, the finger position is snapped to a fairway within
            // the route's snap radius. On a hit, the route's points are reset and its first point
            // and the balloon are linked both ways; without a hit, a point at the GPS fix is
            // appended when a fix exists. The fairway and offset, null and 0 on a miss, then go to
            // setPipe before the route is recalculated.
            if (draggedWaypoint.getBalloon() != null) {
                Fairway fairway = null;
                double distance = 0.0;
                if (routeListener != null) {
                    WaterwayOverlay.RouteTarget target = routeListener.newTarget();
                    WaterwayOverlay listener = routeListener;
                    boolean hit = listener.snapTo(mapView, offset.x + x, y + offset.y, draggedWaypoint.getBalloon().getRoute().getSnapRadius(), target);
                    if (hit) {
                        fairway = target.fairway;
                        distance = target.offset;
                        draggedWaypoint.getBalloon().getRoute().resetPoints();
                        RoutePoint first = (RoutePoint) draggedWaypoint.getBalloon().getRoute().getPoint(0);
                        first.setLinkedPoint(draggedWaypoint.getBalloon());
                        draggedWaypoint.getBalloon().setLinkedPoint(first);
                    } else if (location != null) {
                        draggedWaypoint.getBalloon().getRoute().addPoint(new RoutePoint(draggedWaypoint.getBalloon().getRoute(), location.getLatitude(), location.getLongitude(), "", null, 0.0));
                    }
                }

                draggedWaypoint.getBalloon().setPipe(fairway, distance);
                waypointManager.calculateRoute(draggedWaypoint.getBalloon().getRoute());
            }

            // Sent on every move step, so receivers see message 22 at the touch rate while
            // dragging.
            draggedWaypoint.setSelected(true);
            sendWaypointMessage(draggedWaypoint);
            dragging = true;
            mapView.invalidate();
            return true;
        }

        // With nothing grabbed, a move step of more than 3 × density px cancels the pending
        // creation and any drag candidate and passes the gesture to the base overlay.
        if (ddx > density * 3.0f || ddy > density * 3.0f) {
            pendingCreate = false;
            draggedWaypoint = null;
            showCircle = false;
            hideCircle = false;
            return super.onTouchEvent(event, mapView);
        }

        return false;
    }

    /**
     * The label switches only invalidate the map; the background task reads them, so placed labels
     * change with the next pass.
     */
    public void setShowLabels(boolean show) {
        if (show != this.showLabels) {
            this.showLabels = show;
            this.mapView.invalidate();
        }

    }

    public void setShowNames(boolean show) {
        if (show != this.showNames) {
            this.showNames = show;
            this.mapView.invalidate();
        }
    }

    public void setShowDescriptions(boolean show) {
        if (show != this.showDescriptions) {
            this.showDescriptions = show;
            this.mapView.invalidate();
        }
    }

    /**
     * Reloads with a null context, which reload passes on to collectWaypoints.
     */
    public void refresh() {
        reload(null);
    }

    /** Turns waypoint drawing off (after the waypoints ran out of memory) or back on. */
    public void setWaypointsEnabled(boolean enabled) {
        this.overlayEnabled = enabled;
    }

    /**
     * Refills the list with drawing switched off, then re-enables drawing, marks the cache not
     * ready and stale, and forces a pass; nothing is drawn until that pass finishes.
     */
    public void reload(Context ctx) {
        this.overlayEnabled = false;
        reloadWaypoints(ctx);
        this.overlayEnabled = true;
        this.cacheReady = false;
        this.cacheDirty = false;
        startCacheTask(true);
    }

    /**
     * Orders draggable items first, then by getRotation value descending with NaN after every
     * number, and finally by uuid, so unequal items always get a fixed order. Example:
     * non-draggable values 12 and 5 sort as 12, 5, and a draggable item with value 1 comes before
     * both.
     */
    private class WaypointComparator implements Comparator<OverlayItem> {
        @Override
        public int compare(OverlayItem lhs, OverlayItem rhs) {
            if (lhs.isDraggable() && !rhs.isDraggable()) return -1;
            if (!lhs.isDraggable() && rhs.isDraggable()) return 1;

            double l = lhs.getRotation();
            double r = rhs.getRotation();
            if (l < r || (Double.isNaN(l) && !Double.isNaN(r))) {
                return 1;
            }
            if (l > r || (!Double.isNaN(l) && Double.isNaN(r))) {
                return -1;
            }
            return lhs.getUuid().compareTo(rhs.getUuid());
        }
    }

    /**
     * Background pass in two phases. While cacheDirty is false it scales every waypoint for the
     * snapshot zoom, keeps active ones and those above 5 dp, sorts them and publishes
     * visibleCache. It then filters that list to the snapshot view, feeds labels to the label
     * placer and publishes visibleList; an uncancelled true result marks the cache ready and
     * redraws.
     */
    private class CacheTask extends AsyncTask<Void, Void, Boolean> {
        private MapView mapView;
        private int width;
        private int height;
        private Rect bounds;
        private BoundingBox boundingBox;
        private boolean forceRefresh;
        private MapView.Projection projection;
        private int zoom;
        private Context context = null;

        /**
         * Bounding box, projection and zoom are captured here on the calling thread, so the
         * background work uses the view as it was when the pass started.
         */
        public CacheTask(MapView mv, int w, int h, boolean force, Context ctx) {
            this.width = w;
            this.height = h;
            this.mapView = mv;
            this.bounds = new Rect();
            this.context = ctx;
            this.boundingBox = this.mapView.getBoundingBox();
            this.projection = this.mapView.getProjection();
            this.forceRefresh = force;
            this.zoom = WaypointOverlay.this.mapView.getZoomLevel();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // A view not yet laid out has zero size; a false result leaves cacheReady unchanged,
            // so draw keeps showing the previous list, or nothing.
            if (this.width == 0 || this.height == 0) {
                return false;
            }

            // With drawing off, the pass reports success without touching either list.
            if (!overlayEnabled) {
                return true;
            }

            if (!cacheDirty) {
                ArrayList<OverlayItem> cacheList = new ArrayList<>();
                for (OverlayItem item : waypoints) {
                    if (item == null) {
                        continue;
                    }
                    try {
                        OverlayIcon marker = item.getMarker();
                        Drawable drawable = marker.getIcon();
                        // The scale is stored on the item because drawLabels reads it later;
                        // highlighted markers get an extra density factor for their bounds only.
                        float scale = getWaypointScale(item);
                        item.setScale(scale);
                        if (marker.isHighlighted()) {
                            scale *= density;
                        }
                        int width = (int) (drawable.getIntrinsicWidth() * scale);
                        int height = (int) (drawable.getIntrinsicHeight() * scale);
                        int anchorX = (int) (marker.getAnchorX() * scale);
                        int anchorY = (int) (marker.getAnchorY() * scale);
                        // Bounds are relative to the waypoint's pixel, shifted by the scaled
                        // anchor. Example: a 32 × 32 icon anchored at (16, 32) at scale 0.5 gets
                        // (-8, -16, 8, 0).
                        bounds.set(-anchorX, -anchorY, -anchorX + width, -anchorY + height);
                        // Active items are kept at any size; others are dropped when neither side
                        // exceeds 5 dp.
                        if (item.isActive()) {
                            item.setBounds(bounds);
                            cacheList.add(item);
                        } else if (width > GeoUtils.dpToPx(5) || height > GeoUtils.dpToPx(5)) {
                            item.setBounds(bounds);
                            cacheList.add(item);
                        }
                    } catch (OutOfMemoryError error) {
                        // Running out of memory on one item shows a toast on the UI thread,
                        // requests a collection and moves on to the next item, leaving this one
                        // out of the list.
                        error.toString();
                        if (context != null) {
                            String msg = context.getString(StringDefaults.outOfMemory);
                            showToast(msg);
                        }
                        System.gc();
                    }
                    if (isCancelled()) {
                        return false;
                    }
                }

                // Sorting before publishing gives draw and findWaypointAt the same ordering;
                // cacheDirty and cacheZoom record that the list matches this zoom.
                Collections.sort(cacheList, new WaypointComparator());
                visibleCache = cacheList;
                cacheDirty = true;
                cacheZoom = zoom;
            }

            ArrayList<OverlayItem> visibleCandidates = new ArrayList<>();
            GeoPoint tempGeo = new GeoPoint(0, 0);
            Point tempPoint = new Point(0, 0);
            Rect tempRect = new Rect();
            try {
                synchronized (labelManager) {
                    // Iterates a shallow copy of visibleCache under the label placer's lock, the
                    // same lock startCacheTask takes to clear it.
                    for (OverlayItem item0 : (ArrayList<OverlayItem>) visibleCache.clone()) {
                        item0.writePosition(tempGeo);
                        // An item passes when it lies inside both the snapshot bounding box and
                        // the chart manager's view, or when it is flagged active wherever it is;
                        // its screen rectangle is its bounds moved to its projected pixel.
                        if (this.boundingBox.contains(tempGeo) && ChartManager.getInstance().isInView(tempGeo) || item0.isActive()) {
                            projection.toPixels(tempGeo, tempPoint);
                            tempRect.left = tempPoint.x + item0.getBounds().left;
                            tempRect.right = tempPoint.x + item0.getBounds().right;
                            tempRect.top = tempPoint.y + item0.getBounds().top;
                            tempRect.bottom = tempPoint.y + item0.getBounds().bottom;
                            visibleCandidates.add(item0);
                            // Draggable items get labels only when labels are on and no route is
                            // active (draw handles them then); other items get them when names are
                            // on or their getRotation value exceeds 12. The description becomes an
                            // empty string when descriptions are off.
                            if (item0.isDraggable()) {
                                if (showLabels && !routeActive) {
                                    labelManager.updateFeature(item0, tempRect, item0.getTitle(), showDescriptions ? item0.getInfo() : "", item0.getMarker().getAlignment(), item0.getMarker().getFlags());
                                }
                            } else if (showNames || (!showNames && item0.getRotation() > 12.0f)) {
                                labelManager.updateFeature(item0, tempRect, item0.getTitle(), showDescriptions ? item0.getInfo() : "", item0.getMarker().getAlignment(), item0.getMarker().getFlags());
                            }

                            // At most 200 items are kept, so the ones dropped are those last in
                            // sorted order.
                            if (visibleCandidates.size() >= 200) {
                                break;
                            }
                        }

                        if (isCancelled()) {
                            return false;
                        }
                    }
                }
            } catch (OutOfMemoryError error2) {
                // Running out of memory during filtering keeps whatever was collected so far, and
                // that partial list is still published.
                error2.toString();
                if (context != null) {
                    String msg = context.getString(StringDefaults.outOfMemory);
                    showToast(msg);
                }
                System.gc();
            }

            visibleList = visibleCandidates;
            return true;
        }

        /**
         * The toast is posted to handler2 rather than shown from the background thread.
         */
        private void showToast(final String msg) {
            handler2.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
                }
            });
        }

        /**
         * Runs on the UI thread and only for passes that were not cancelled; a false result leaves
         * cacheReady as it was.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                cacheReady = true;
                mapView.invalidate();
            }
        }
    }
}
