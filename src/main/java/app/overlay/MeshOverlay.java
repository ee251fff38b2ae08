/*
 * Draws chart tiles over a map view by working out which tiles of each flagged chart fall on
 * screen and where their corners land in screen pixels, then warping each cached bitmap onto that
 * four-cornered shape. Scroll, zoom and orientation events, and draw() itself when the calibration
 * is marked invalid, call startRendering, which builds a RenderTask and runs it on the thread pool
 * or inline. The task fits a screen-to-mercator calibration, plus a second one when the view's
 * east edge passes π radians, asks the ChartManager for charts, and replaces the shared
 * tileBatches list. draw() reads that list, throttles the tile provider and paints tiles, debug
 * outlines and status text. The task hands back to draw() through m_calibrationInvalid and
 * drawPending.
 */
package app.overlay;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;

import java.util.ArrayList;

import app.core.BoundingBox;
import app.core.GeoUtils;
import app.core.GeodesicResult;
import app.core.GeometryUtils;
import app.core.LatLng;
import app.core.StringDefaults;
import app.core.Vec2;
import app.core.Vector3;

import app.map.ChartManager;
import app.map.ChartNode;
import app.map.ChartSettings;
import app.map.CompactTileIndex;
import app.map.GeodeticCalibration;
import app.map.GreatCircle;
import app.map.MapProjection;
import app.map.MipLevels;
import app.map.Polygon;
import app.map.Projection;
import app.map.TileRecord;

import app.map.request.CachedTileProvider;
import app.map.request.TileKey;

import tiles.BitmapHolder;
import events.EventListener;
import events.FirstEvent;
import events.MapChangeEvent;
import events.ScrollEvent;

import app.geo.GeoPoint;

import com.seltefen.osmdroid.views.MapView;

import mapres.ViewContext;

public class MeshOverlay extends BaseOverlay2 implements EventListener {

    /**
     * Holds four screen corners as x,y pairs in the row-major order drawBitmapMesh uses for a 1x1
     * mesh: bitmap top-left, top-right, bottom-left, bottom-right.
     */
    private class Quad {
        float[] vertices;

        public Quad() {
            vertices = new float[8];
        }
    }

    /**
     * Tiles from one chart under one calibration; the arrays are sized for every tile in range,
     * but only the first count entries are filled because tiles that miss the coverage polygon or
     * the index are skipped.
     */
    private class TileBatch {
        ChartNode owner;
        int count;
        Quad[] quads;
        TileKey[] textures;
    }

    /**
     * Computes a new list of tile batches for the current view; startRendering either runs it on
     * the thread pool or calls doInBackground and onPostExecute directly.
     */
    private class RenderTask extends AsyncTask<Void, Void, Boolean> {

        private int tileCount;
        private MapView mapView;
        private boolean useCache;
        /**
         * Calibration between clip-relative screen pixels and the mercator frame, refitted on each
         * run and exposed through getMesh.
         */
        private GeodeticCalibration mesh = new GeodeticCalibration();
        /**
         * Second calibration for the longitude range shifted by -2π; null unless the view crosses
         * past π.
         */
        private GeodeticCalibration altMesh = null;
        private Projection viewFrame = new Projection();
        /**
         * Passed to toPixels as its output buffer, and each result becomes the buffer for the next
         * call.
         */
        private Point lastPoint = new Point(0, 0);
        private GeoPoint tempPoint = new GeoPoint(0, 0);
        private BoundingBox tileBounds = new BoundingBox();
        private int width, height, requestId;

        public RenderTask(MapView view, MapView.Projection projection, int width, int height, boolean useCache, int requestId) {
            super();

            this.width = width;
            this.height = height;
            this.requestId = requestId;
            this.mapView = view;
            this.useCache = useCache;
        }

        public GeodeticCalibration getMesh()                    { return mesh; }

        @Override
        protected Boolean doInBackground(Void... params) {
            // A zero-sized view leaves nothing to calibrate, so the shared batches are emptied and
            // false keeps onPostExecute from invalidating.
            if ((width == 0) || (height == 0)) {
                tileBatches.clear();
                return false;
            }

            Rect clip = mapView.getVisibleRect(null);
            // Top-left, top-right and bottom-right screen corners in clip-relative pixels, shifted
            // by half a pixel; e.g. a 480x800 clip gives (-0.5,-0.5), (479.5,-0.5), (479.5,799.5).
            Vec2 LV1 = Vec2.of(-0.5, -0.5), LV2 = Vec2.of((clip.right - clip.left) - 0.5, -0.5), LV3 = Vec2.of((clip.right - clip.left) - 0.5, (clip.bottom - clip.top) - 0.5);
            new StringBuilder().append("doInBackground (").append(requestCounter).append("): Viewport: (Left: ")
                    .append(clip.left).append(", Top: ").append(clip.top).append(")");

            // Get bounding box of screen area
            app.geo.BoundingBox bbox = null;
            bbox = this.mapView.getBoundingBox();

            double west, east, north, south;
            // The bounding box is in microdegrees; dividing by 1E6 gives degrees, then radians.
            west = Math.toRadians(bbox.getLonWestE6() / 1E6);
            east = Math.toRadians(bbox.getLonEastE6() / 1E6);
            // When the box crosses ±180° east comes out smaller than west, so it is moved up a
            // full turn; west 170° and east -170° become 170° and 190°, which puts east above π.
            if (east < west)
                east += 2.0 * Math.PI;
            north = Math.toRadians(bbox.getLatNorthE6() / 1E6);
            south = Math.toRadians(bbox.getLatSouthE6() / 1E6);

            LatLng NW = LatLng.of(north, west);
            LatLng NE = LatLng.of(north, east);
            LatLng SW = LatLng.of(south, west);
            LatLng SE = LatLng.of(south, east);
            // NW, NE and SE match LV1, LV2 and LV3 in that order, so calibrateThreePoint fits the
            // mapping from three paired points; SW is used only for the search radius.
            Vec2 A = mesh.mercatorProject(NW, viewFrame);
            Vec2 B = mesh.mercatorProject(NE, viewFrame);
            Vec2 D = mesh.mercatorProject(SE, viewFrame);

            try {
                // A failed fit aborts the pass, leaving tileBatches and m_calibrationInvalid as
                // they were.
                mesh.calibrateThreePoint(LV1, LV2, LV3, A, B, D, clip.right - clip.left, clip.bottom - clip.top, viewFrame);
            }
            catch (Exception ex) {
                return false;
            }

            // East may exceed π here, so the center longitude can too.
            LatLng latlng_center = new LatLng((double) (north + south) / 2, (double) (west + east) / 2);
            Vec2 bbox_center = mesh.getCenter();

            double pixel_distance = mesh.maxPixelDistance(bbox_center);

            // If the bounding box "straddles" the X-meridian, then get the view for the other side
            altMesh = null;
            // The alternate calibration covers the same screen with both longitudes shifted down
            // by 2π; with west 170° and east 190° it spans -190° to -170°, catching charts stored
            // at negative longitudes.
            if (east > Math.PI) {
                // Setup the alternate mesh
                altMesh = new GeodeticCalibration();
                LatLng altNW = LatLng.of(north, west - 2.0 * Math.PI);
                double altEast = east - 2.0 * Math.PI;
                LatLng altNE = LatLng.of(north, altEast);
                LatLng altSE = LatLng.of(south, altEast);
                A = altMesh.mercatorProject(altNW, viewFrame);
                B = altMesh.mercatorProject(altNE, viewFrame);
                D = altMesh.mercatorProject(altSE, viewFrame);

                try {
                    altMesh.calibrateThreePoint(LV1, LV2, LV3, A, B, D, clip.right - clip.left, clip.bottom - clip.top, viewFrame);
                }
                catch (Exception ex) {
                    altMesh = null;
                    return false;
                }
            }

            // Find the charts around the center of the view
            Vector3 bbox_center_global = Vector3.fromGeoPoint(latlng_center);
            // The search radius is the largest great-circle distance from the center to any
            // corner, so a circle of that radius covers the whole view.
            double distNW = GreatCircle.greatCircleDistance(latlng_center, NW),
                    distNE = GreatCircle.greatCircleDistance(latlng_center, NE),
                    distSW = GreatCircle.greatCircleDistance(latlng_center, SW),
                    distSE = GreatCircle.greatCircleDistance(latlng_center, SE),
                    big2 = Math.max(distNW, distNE),
                    big3 = Math.max(distSW, distSE),
                    bigger = Math.max(big2, big3);

            // Cancellation is checked between the costly stages so a task replaced by
            // startRendering stops early.
            if (this.isCancelled())
                return false;

            ArrayList<ChartNode> nodes = new ArrayList<>();
            dataSource.findCharts(bbox_center_global, bigger, pixel_distance, mesh, altMesh, nodes);

            if (this.isCancelled())
                return false;

            MapView.Projection projection = mapView.getProjection();
            ArrayList<TileBatch> newBatches = new ArrayList<>();
            int thisCount, totalCount = 0;

            // Walk the charts from the last one to the first one
            int nodeIndex;
            // Batches are appended from the last node to the first, and draw() walks batches
            // backwards, so nodes later in the list are painted last, over earlier ones.
            for (nodeIndex = nodes.size() - 1; nodeIndex >= 0; nodeIndex--) {
                ChartNode node = nodes.get(nodeIndex);
                MapProjection mapProj = node.getOwner();
                GeodeticCalibration projection_cal = mapProj.getProjector();

                // Get the pixel boundaries for the polygon that makes up the coverage region
                if ((node.getCoords() == null) || node.isDirty())
                {
                    Polygon poly = mapProj.getView().getPoints();

                    float[] coords;
                    if (node.getCoords() == null) {
                        coords = new float[poly.size() * 2];
                    } else {
                        coords = node.getCoords();
                    }

                    for (int i = 0; i < poly.size(); i++) {
                        // Each outline vertex goes from chart pixels to geodetic radians, then to
                        // microdegrees, then to screen pixels through the map's own projection;
                        // draw() uses the result for debug lines.
                        LatLng gp = projection_cal.pixelToGeodetic(poly.getVertex(i));
                        tempPoint.setCoordsE6((int) (gp.lat * (180 / Math.PI) * 1e6), (int) (gp.lng * (180 / Math.PI) * 1e6));
                        Point pt = projection.toPixels(tempPoint, lastPoint);
                        lastPoint = pt;
                        coords[i * 2] = pt.x;
                        coords[(i * 2) + 1] = pt.y;
                    }
                    node.setCoords(coords);
                }

                if (node.isFlagged()) {
                    // Find and add all tiles on the screen for the tile pyramid set that the
                    // node's chart is part of.
                    boolean isMosaic = (node.getReferenceCount() > 0);

                    MipLevels mipLevel = mapProj.getView().getGrid();
                    CompactTileIndex tileIndex = mapProj.getView().getTileStore();
                    // The tile pyramid level comes from the node's weight.
                    int level = mapProj.zoomFor(node.getWeight());

                    // Get the GeodeticCalibration used in rendering
                    BoundingBox corners;

                    ArrayList<GeodeticCalibration> calibrations = new ArrayList<>();
                    ArrayList<BoundingBox> vertices = new ArrayList<>();
                    ArrayList<GeodesicResult[]> bbox_vertices = new ArrayList<>();
                    GeodesicResult[] viewCorners;

                    // The screen corners are mapped into this chart's pixel space for each
                    // calibration; the three lists stay index-aligned so each calibration keeps
                    // its own box and corner ring.
                    corners = computeBounds(mesh, projection_cal, viewCorners = new GeodesicResult[4]);
                    calibrations.add(mesh);
                    vertices.add(corners);
                    bbox_vertices.add(viewCorners);

                    if (altMesh != null) {
                        corners = computeBounds(altMesh, projection_cal, viewCorners = new GeodesicResult[4]);
                        calibrations.add(altMesh);
                        vertices.add(corners);
                        bbox_vertices.add(viewCorners);
                    }

                    for (int whichProj = 0; whichProj < calibrations.size(); whichProj++) {
                        GeodeticCalibration curProjection = calibrations.get(whichProj);
                        BoundingBox box = vertices.get(whichProj);
                        GeodesicResult[] vbox = bbox_vertices.get(whichProj);

                        // Compute tile range to render.
                        int minX = Math.max(0, (int) ((box.minX + 0.5) / (256 * (1 << level)))),
                                curX, maxX = Math.min(mipLevel.getTilesX(level) - 1, (int) ((box.maxX + 0.5) / (256 * (1 << level)))),
                                curY, minY = Math.max(0, (int) ((box.minY + 0.5) / (256 * (1 << level)))),
                                maxY = Math.min(mipLevel.getTilesY(level) - 1, (int) ((box.maxY + 0.5) / (256 * (1 << level))));

                        int mapTileSize = 256 * (1 << level);
                        // A box wholly outside the chart gives an empty range, which Math.max
                        // turns into zero tiles.
                        int nTiles = Math.max(0, maxX - minX + 1) * Math.max(0, maxY - minY + 1);
                        if (nTiles == 0)
                            continue;

                        int mapTilesX = mipLevel.getTilesX(level);

                        RectF[] geoTiles = new RectF[nTiles];
                        Quad[] quads = new Quad[nTiles];
                        TileKey[] textures = new TileKey[nTiles];
                        thisCount = 0;
                        // Tiles are visited from bottom-right to top-left; curX != minX - 1 ends
                        // the row after minX.
                        for (curY = maxY; curY >= minY; curY--) {
                            for (curX = maxX; curX != minX - 1; curX--) {
                                // Tile edges use the same half-pixel shift as the screen corners,
                                // and the last column and row are cut at the chart's size; level
                                // 0, curX 3, width 900 gives minX 767.5 and maxX 899.5.
                                tileBounds.minX = (double) (curX * mapTileSize) - 0.5;
                                tileBounds.minY = (double) (curY * mapTileSize) - 0.5;
                                tileBounds.maxX = (double) Math.min((curX + 1) * mapTileSize, mapProj.getView().getWidth()) - 0.5;
                                tileBounds.maxY = (double) Math.min((curY + 1) * mapTileSize, mapProj.getView().getHeight()) - 0.5;

                                // Check to see if the box intersects the coverage polygon for the node,
                                // which it must for the tile to need to be rendered
                                if (!GeometryUtils.boundingBoxIntersectsPolygon(tileBounds, 4, vbox))
                                    continue;

                                // Project the corners
                                Vec2 pt = projection_cal.transformTo(curProjection, tileBounds.minCorner());
                                Vec2 B2 = projection_cal.transformTo(curProjection, Vec2.of(tileBounds.maxX, tileBounds.minY));
                                Vec2 A2 = projection_cal.transformTo(curProjection, tileBounds.maxCorner());
                                Vec2 D2 = projection_cal.transformTo(curProjection, Vec2.of(tileBounds.minX, tileBounds.maxY));
                                // Corners come back from chart pixels to clip-relative screen
                                // pixels, so clip.left and clip.top are added to reach view
                                // coordinates.
                                Quad q = new Quad();
                                q.vertices[0] = (float) (pt.x + clip.left);
                                q.vertices[1] = (float) (pt.y + clip.top);
                                q.vertices[2] = (float) (B2.x + clip.left);
                                q.vertices[3] = (float) (B2.y + clip.top);
                                q.vertices[4] = (float) (D2.x + clip.left);
                                q.vertices[5] = (float) (D2.y + clip.top);
                                q.vertices[6] = (float) (A2.x + clip.left);
                                q.vertices[7] = (float) (A2.y + clip.top);

                                // For a mosaic, look for a flagged reference further down the chart list
                                // whose chart covers this tile
                                if (isMosaic) {
                                    // Only flagged references found after this node in nodes are
                                    // tested; indexOf gives -1 for a reference that is not in the
                                    // list.
                                    for (int refIdx = 0; refIdx < node.getReferenceCount(); refIdx++) {
                                        if (!node.getReference(refIdx).isFlagged())
                                            continue;
                                        int refLevel = nodes.indexOf(node.getReference(refIdx));
                                        if ((refLevel > -1) && (refLevel > nodeIndex)
                                                && dataSource.isInBounds(tileBounds, projection_cal, node.getReference(refIdx).getOwner()))
                                            break;
                                    }
                                }

                                // Linear offset of the tile in the tile index; X indices past the
                                // last column wrap around to the start of the row
                                int xOffset = curX;
                                if (xOffset > mapTilesX - 1)
                                    xOffset -= mapTilesX;
                                // Levels lie one after another in the index, each stored row by
                                // row; offset 21, 8 tiles per row, curY 2 and xOffset 3 give entry
                                // 21 + 16 + 3 = 40.
                                int linearOffset = mipLevel.getOffset(level) +
                                        (mipLevel.getTilesX(level) * curY) +
                                        xOffset;
                                // Entries past the end of the tile index are skipped, so the tile
                                // gets no quad.
                                if (linearOffset >= tileIndex.getCount())
                                    continue;

                                TileRecord rec = new TileRecord();
                                tileIndex.readEntry(linearOffset, rec);
                                quads[thisCount] = q;
                                // Tiles are grayed when no chart is selected or this chart is not
                                // the selected one, and the depth is set only for locked nodes;
                                // both go into the TileKey along with the record's offset, id and
                                // size.
                                boolean useGray = (dataSource.getSelected() == null) || (mapProj != dataSource.getSelected().getOwner());
                                int depth = 0;
                                if (node.isLocked())
                                    depth = node.getDepth();
                                textures[thisCount++] = new TileKey(mapProj.getView().getSource(), rec.offset, rec.id, rec.width, rec.height, depth, useGray);
                            }
                        }

                        // Add to the total
                        totalCount += thisCount;

                        // Save the batch for drawing
                        if (thisCount > 0) {
                            // Only ranges with at least one surviving tile become a batch.
                            TileBatch batch = new TileBatch();
                            batch.owner = node;
                            batch.count = thisCount;
                            batch.quads = quads;
                            batch.textures = textures;
                            newBatches.add(batch);
                        }

                        if (this.isCancelled())
                            return false;
                    }
                }
            }

            if (this.isCancelled())
                return false;

            // The whole list reference is swapped at once, so draw() sees either the old batches
            // or the new ones.
            tileCount = totalCount;
            tileBatches = newBatches;

            return true;
        }

        /**
         * Nothing runs on cancellation; onPostExecute, and with it the invalidate, is skipped.
         */
        @Override
        protected void onCancelled(Boolean aBoolean) {
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            // Only a successful pass clears the invalid flag and sets drawPending, so the next
            // draw() treats the batches as fresh.
            if (aBoolean) {
                m_calibrationInvalid = false;
                drawPending = true;
                mapView.invalidate();
            }
        }
    }

    /**
     * Compares all four edges exactly in microdegrees against the box saved by the last
     * startRendering; with no saved box the answer is false, so the first render is never skipped.
     */
    private boolean isSameBox(MapView mapView) {
        if (lastBoundingBox == null)
            return false;

        app.geo.BoundingBox curBox = mapView.getBoundingBox();

        if (lastBoundingBox.getLatNorthE6() != curBox.getLatNorthE6())
            return false;
        if (lastBoundingBox.getLatSouthE6() != curBox.getLatSouthE6())
            return false;
        if (lastBoundingBox.getLonEastE6() != curBox.getLonEastE6())
            return false;
        if (lastBoundingBox.getLonWestE6() != curBox.getLonWestE6())
            return false;

        return true;
    }

    /**
     * The most recently started task; an earlier unfinished one is cancelled before this is
     * replaced.
     */
    private RenderTask renderTask;
    /**
     * Written by RenderTask and read by draw().
     */
    private ArrayList<TileBatch> tileBatches = new ArrayList<>();
    /**
     * While true and the data source is not loading, each draw() starts a new render.
     */
    private boolean m_calibrationInvalid;
    private Paint linePaint, textPaint, backgroundPaint;
    private boolean showDebugLines;
    private ChartManager dataSource;
    /**
     * Set by a successful task and cleared after the next draw(); while set, the tile provider
     * stays enabled however many tiles are waiting.
     */
    private boolean drawPending;
    /**
     * lastX and lastY hold the scroll position of the last scroll-triggered render; lastZoomLevel
     * and lastScrollX decide in startRendering whether to run inline.
     */
    private int requestCounter, lastX, lastY, lastZoomLevel, lastScrollX;
    private app.geo.BoundingBox lastBoundingBox;
    private String msgCalibrating, msgState3, msgState2, msgHintLine1, msgHintLine2, msgTooMany;

    public MeshOverlay(CachedTileProvider tileProvider, Context context, ChartManager dataSource) {
        super(tileProvider, new ViewContext(context));

        msgCalibrating = context.getResources().getString(StringDefaults.calibrating);
        msgState3 = context.getResources().getString(StringDefaults.state3);
        msgState2 = context.getResources().getString(StringDefaults.state2);
        msgHintLine1 = context.getResources().getString(StringDefaults.hintLine1);
        msgHintLine2 = context.getResources().getString(StringDefaults.hintLine2);
        msgTooMany = context.getResources().getString(StringDefaults.tooMany);

        // Starting invalid makes the first draw() start a render once the data source has finished
        // loading.
        m_calibrationInvalid = true;
        this.dataSource = dataSource;
        drawPending = false;
        requestCounter = 0;
        showDebugLines = false;
        linePaint = new Paint();
        linePaint.setColor(Color.rgb(186, 0, 0));
        linePaint.setAntiAlias(true);
        linePaint.setStrokeWidth((float)GeoUtils.dpToPxExact(1.5));
        linePaint.setStrokeJoin(Paint.Join.ROUND);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        textPaint = new Paint();
        textPaint.setColor(Color.BLACK);
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(GeoUtils.applyDimension(context, 2, 19.0f));
        textPaint.setTextAlign(Paint.Align.CENTER);
        backgroundPaint = new Paint();
        backgroundPaint.setColor(Color.argb(220, 255, 255, 255));
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setStyle(Paint.Style.FILL);
    }

    private static long lastTouchNanos = 0;

    /**
     * Returns the latest task's calibration even while that task is still running; null before any
     * render.
     */
    public GeodeticCalibration getCurrentMesh() {
        if (renderTask != null)
            return renderTask.getMesh();

        return null;
    }

    /**
     * Makes the next draw() start a full render without the unchanged-box check, provided the data
     * source is not loading.
     */
    public void resetCalibration() {
        m_calibrationInvalid = true;
        drawPending = false;
    }

    /** Draws the content of a {@link BitmapHolder} to the given {@link Canvas}.
     *
     * @param c The canvas used to draw.
     * @param tile The holder object with the data, that is to be drawn.
     * @param quad A set of points that comprise the particular quadrilateral
     *             to draw the bitmap onto
     */
    protected void drawTile(Canvas c, BitmapHolder tile, Quad quad) {
        // A 1x1 mesh with four vertices pins the bitmap's corners to the quad's points, so the
        // tile is warped to its projected shape.
        c.drawBitmapMesh(tile.getBitmap(), 1, 1, quad.vertices, 0, null, 0, null);
    }

    @Override
    public boolean onOrientation(FirstEvent event) {
        ArrayList<ChartNode> target = dataSource.getCharts();
        // Iterates over a copy of the chart list, so changes to the manager's list during the loop
        // do not disturb it.
        for (ChartNode node : (new ArrayList<ChartNode>(target))) {
            node.markDirty();
        }

        drawPending = false;
        // The cache flag is set and the render is skipped when the bounding box has not changed.
        startRendering(event.getSource(), true, true, "onOrientation");

        return true;
    }

    public void setDebugLines(boolean isDebug) {
        // The check avoids a write when the value is already set; only draw() reads this flag.
        if (showDebugLines != isDebug) {
            showDebugLines = isDebug;
        }
    }

    @Override
    public boolean onScroll(ScrollEvent event) {
        // Compute the delta for the x and y components and see whether it's great enough to render
        if ((Math.abs(event.getX() - lastX) > 20) ||
            (Math.abs(event.getY() - lastY) > 20)) {
            drawPending = false;
            startRendering(event.getSource(), false, true, "onScroll");
            lastX = event.getX();
            lastY = event.getY();
        }

        lastTouchNanos = System.nanoTime();
        return true;
    }

    public void setOpacity(int percentage) {
        // Set the opacity of the tile provider
        tileProvider.setOpacity(percentage);
    }

    @TargetApi(11)
    public void startRendering(MapView mapView, boolean useCache, boolean checkForIdentical, String reason) {
        // lastBoundingBox is saved before the task runs, so a failed task still counts as done for
        // later unchanged-box checks.
        if (checkForIdentical && isSameBox(mapView))
            return;

        lastBoundingBox = mapView.getBoundingBox();

        boolean threaded = true;

        // Any earlier task that has not finished is cancelled with interruption before a new one
        // is built.
        if ((renderTask != null) && !renderTask.isCancelled()) {
            if (renderTask.getStatus() != AsyncTask.Status.FINISHED)
                renderTask.cancel(true);
        }

        requestCounter++;
        renderTask = new RenderTask(mapView, mapView.getProjection(), mapView.getWidth(), mapView.getHeight(), useCache, requestCounter);

        // If the zoom level has changed, force the render (do not use the thread)
        int zoom = mapView.getZoomLevel();

        // A zoom change runs the task inline, so the new batches exist before this call returns.
        if (lastZoomLevel != zoom) {
            lastZoomLevel = zoom;
            threaded = false;
        }

        // If the map was scrolled to the other side of the map edge, then re-render on the same thread
        if (((lastScrollX > 0) != (mapView.getScrollX() > 0))) {
            if (Math.abs(lastScrollX) > (mapView.getMapSize() / 4)) {
                threaded = false;
            }
        }
        lastScrollX = mapView.getScrollX();

        // Run on this thread or in the background
        if (!threaded) {
            // Calling doInBackground and onPostExecute directly does the whole pass on the
            // caller's thread without the AsyncTask machinery.
            renderTask.onPostExecute(renderTask.doInBackground((Void[]) null));
        }
        else {
            renderTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public boolean onZoom(MapChangeEvent event) {
        // Marks every chart's outline dirty so the task rebuilds its screen coordinates at the new
        // zoom.
        ArrayList<ChartNode> target = dataSource.getCharts();
        for (ChartNode node : (new ArrayList<ChartNode>(target))) {
            node.markDirty();
        }

        drawPending = false;
        startRendering(event.getSource(), true, true, "onZoom");

        return true;
    }

    @Override
    protected void draw(Canvas canvas, MapView mapView, boolean shadow) {
        super.draw(canvas, mapView, shadow);

        // Tiles and text are drawn only in the non-shadow pass.
        if (shadow)
            return;

        // Check to see if the calibration is invalid
        if (m_calibrationInvalid && !dataSource.isLoading()) {
            // The unchanged-box check is skipped here, so an invalid calibration is redone even
            // when the view has not moved.
            startRendering(mapView, true, false, "draw (mCalInvalid = true)");
        }

        // Count the tiles that are not pending
        int nToLoad = 0;
        // Counts the batch tiles the provider does not report as pending; this count drives both
        // the provider switch and the too-many message.
        synchronized (tileBatches) {
            ArrayList<TileBatch> batches = tileBatches;
            for (int i = batches.size() - 1; i >= 0; i--) {
                try {
                    TileBatch batch = batches.get(i);
                    for (int j = batch.count - 1; j >= 0; j--) {
                        if (!((CachedTileProvider)tileProvider).isPending(batch.textures[j]))
                            nToLoad++;
                    }
                }
                catch (NullPointerException ex) {
                    ex.toString();
                    ex.printStackTrace();
                }
            }

            // Let the cache provider work when there are few enough tiles or a new render is pending
            ((CachedTileProvider)tileProvider).setEnabled((nToLoad < ((CachedTileProvider)tileProvider).getCacheCapacity()) || drawPending);

            // Draw the tiles
            for (int i = batches.size() - 1; i >= 0; i--) {
                TileBatch batch = batches.get(i);

                for (int j = batch.count - 1; j >= 0; j--) {
                    if (!((CachedTileProvider)tileProvider).isPending(batch.textures[j])) {
                        BitmapHolder tile;
                        if ((tile = (BitmapHolder)tileProvider.getTile((batch.textures[j]))) != null) {
                            drawTile(canvas, tile, batch.quads[j]);
                        }
                    }
                }
            }
        }
        // Cleared after one draw, so the provider goes back to the plain count rule.
        drawPending = false;

        if (showDebugLines) {
            ArrayList<ChartNode> target = dataSource.getCharts();
            for (int i = 0; i < target.size(); i++) {
                ChartNode node = target.get(i);

                if (!node.isRenderable() || (node.getCoords() == null))
                    continue;

                float[] coords = node.getCoords();
                int j;
                // Draws each edge between neighbouring vertices, then one line back to the first;
                // for 8 values, j takes 0, 2 and 4, and the closing line runs from (coords[6],
                // coords[7]) to (coords[0], coords[1]).
                for (j = 0; j < coords.length - 3; j += 2) {
                    canvas.drawLine(coords[j], coords[j + 1], coords[j + 2], coords[j + 3], linePaint);
                }
                canvas.drawLine(coords[j], coords[j + 1], coords[0], coords[1], linePaint);
            }
        }

        Rect viewArea = mapView.getProjection().getVisibleRect();
        canvas.save();
        // Rotating against the map orientation around the view center keeps the status text
        // upright.
        canvas.rotate(-mapView.getMapOrientation(), viewArea.exactCenterX(), viewArea.exactCenterY());
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(GeoUtils.applyDimension(mapView.getContext(), 2, 19.0f));
        if (dataSource.isLoading()) {
            int status = dataSource.getStatus();
            float textHeight = textPaint.getTextSize(), textWidth;
            String statusString = "";
            // Any status other than 1, 2 or 3 leaves the string empty, so only the background box
            // is drawn.
            switch (status) {
                case 1:
                    statusString = msgCalibrating + "...";
                    break;
                case 2:
                    statusString = msgState2;
                    break;
                case 3:
                    statusString = msgState3;
                    break;
            }

            textWidth = textPaint.measureText(statusString);
            // The box is 15 pixels larger than the text each way and raised 7.5 so it sits around
            // the baseline-drawn text.
            canvas.drawRect(new RectF(viewArea.exactCenterX() - ((textWidth + 15) / 2), viewArea.exactCenterY() - ((textHeight + 15) / 2) - 7.5f, viewArea.exactCenterX() + ((textWidth + 15) / 2), viewArea.exactCenterY() + ((textHeight + 15) / 2) - 7.5f), backgroundPaint);
            canvas.drawText(statusString, viewArea.exactCenterX(), viewArea.exactCenterY(), textPaint);
        }
        else if ((dataSource.countVisible() == 0) && !ChartSettings.getInstance().isUseOsm() && !ChartSettings.getInstance().isUseNoaa()) {
            // Nothing visible to show, so display a hint
            canvas.drawText(msgHintLine1, viewArea.exactCenterX(), viewArea.exactCenterY() - textPaint.getTextSize() -5, textPaint);
            canvas.drawText(msgHintLine2, viewArea.exactCenterX(), viewArea.exactCenterY() + 5, textPaint);
        }

        canvas.restore();

        // Mark when too many tiles would be needed
        if (nToLoad > ((CachedTileProvider)tileProvider).getCacheCapacity()) {
            textPaint.setTextAlign(Paint.Align.LEFT);
            textPaint.setTextSize(GeoUtils.applyDimension(mapView.getContext(), 2, 12.0f));
            canvas.drawText(msgTooMany, viewArea.left + 5, viewArea.bottom - 5, textPaint);
        }
    }

    /**
     * Maps target's four pixel corners into source's pixel space, fills bbox with that ring after
     * prepareDoubleEdges, and returns its axis-aligned bounds, which the caller uses for the tile
     * range and the polygon test.
     */
    private BoundingBox computeBounds(GeodeticCalibration target, GeodeticCalibration source, GeodesicResult[] bbox) {
        for (int i = 0; i < 4; i++) {
            bbox[i] = new GeodesicResult();
        }

        // Corners of the view, starting at (-0.5, -0.5)
        bbox[0].point = target.transformTo(source, Vec2.of(-0.5, -0.5));
        bbox[1].point = target.transformTo(source, Vec2.of(target.getWidth() - 0.5, -0.5));
        bbox[2].point = target.transformTo(source, Vec2.of(target.getWidth() - 0.5, target.getHeight() - 0.5));
        bbox[3].point = target.transformTo(source, Vec2.of(-0.5, target.getHeight() - 0.5));

        GeometryUtils.prepareDoubleEdges(bbox, 4);

        // Compute the bounds
        BoundingBox corners = new BoundingBox(), bounds = corners;
        // Bounds start at the first corner, so the else-if suffices: a point below the minimum
        // can't also be above the maximum.
        bounds.setMin(bbox[0].point);
        bounds.setMax(bbox[0].point);
        for (int i = 1; i <= 3; i++) {
            if (bbox[i].point.x < bounds.minX)
                bounds.minX = bbox[i].point.x;
            else if (bbox[i].point.x > bounds.maxX)
                bounds.maxX = bbox[i].point.x;
            if (bbox[i].point.y < bounds.minY)
                bounds.minY = bbox[i].point.y;
            else if (bbox[i].point.y > bounds.maxY)
                bounds.maxY = bbox[i].point.y;
        }

        // If the box is the "wrong way" (i.e., if the upper right corner is
        // "to the left" of the upper-left corner), then swap the left-right
        // bounds.
        if (bbox[0].point.x > bbox[1].point.x) {
            double tDbl = bounds.minX;
            bounds.minX = bounds.maxX;
            bounds.maxX = tDbl;
        }

        return bounds;
    }
}
