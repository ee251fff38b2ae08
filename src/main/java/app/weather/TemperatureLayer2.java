/*
 * Paints a temperature layer onto the overlay's buffer canvas. It draws colour bands over a
 * subsampled grid of temperature values, then grey smoothed polylines from polylines2, then
 * numeric labels. release lays out label positions on a staggered pixel lattice, but only while
 * enabled. The next updateScale looks up each position's temperature and drops positions that
 * return the missing-value marker, so release has to run before labels appear. Every colour comes
 * from a cache that is filled on first use with integer degrees from -30 to 45. Each entry is
 * mixed from a piecewise-linear ramp, and the fills get the alpha byte from alphaMask.
 */
package app.weather;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.SparseIntArray;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;

import com.seltefen.osmdroid.views.MapView;
import app.core.GeoUtils;
import app.geo.GeoPoint;
import measure.Metrics;
import app.overlay.MapContext;

public class TemperatureLayer2 extends IsoLinesBase {

    /**
     * One label position: buffer pixel x and y set by release, the geo point under that pixel, and
     * the temperature that updateScale refreshes on each pass.
     */
    class TemperatureSample {
        int x, y;
        GeoPoint geo;
        float temperature;
    }

    /**
     * One rectangle of temperature fill. When pixels is null it is drawn flat in color. Otherwise
     * color is -1 and pixels holds width*height ARGB values row by row, with width as the stride.
     */
    class ColorBlock {
        int x, y, width, height, color;
        int[] pixels;

        ColorBlock(int x, int y, int width, int height, int color, int[] pixels) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.color = color;
            this.pixels = pixels;
        }
    }

    private ArrayList<ArrayList<int[]>> polylines2 = new ArrayList<>();
    private ArrayList<ColorBlock> blocks = new ArrayList<>();
    SparseIntArray colorCache = null;
    /**
     * Alpha byte 0x40 (about 25% opacity), OR-ed onto the RGB of each fill colour after it is
     * masked with 0xffffff.
     */
    int alphaMask = 0x40 << 24;
    ArrayList<TemperatureSample> samples = new ArrayList<>();
    /**
     * Read once at construction. When false, release returns at once and no new label positions
     * are laid out.
     */
    private boolean enabled = settings.showLabels;

    public TemperatureLayer2(MapContext mc, String id, MeteoDataSource met) {
        super(mc, id, met);
    }

    @Override
    protected float valueAt(int index) {
        return 0.0F;
    }

    // Bilinear interpolation of the four corner values at a pixel offset inside a width x height cell
    private float bilinear(float[] values, int offset, int width, int height) {
        // Corners are ordered top-left, top-right, bottom-left, bottom-right. For example, width
        // 10, height 4 and offset 23 give column 3 and row 2, so x=0.3 and y=0.5, and the result
        // is the average of the two rows, each blended 70/30 from left to right.
        double x = (offset % width) / (double) width;
        double y = (offset / width) / (double) height;
        return (float) ((values[0] * (1 - x) + values[1] * x) * (1 - y) + (values[2] * (1 - x) + values[3] * x) * y);
    }

    /**
     * Each point is int pair element 1, then element 0, passed to GeoPoint and projected to a
     * buffer pixel. The path moves to the first vertex and draws a line to the midpoint of the
     * first segment. It then draws quadratic curves through later midpoints, using each vertex as
     * the control point, and ends with a line to the last vertex. When middlePoints is non-null,
     * the vertex at path.size()/2 is stored at middlePoints[index]. The path needs at least one
     * point, or lastPixel is still null at the final lineTo.
     */
    private Path drawPolyline(Canvas canvas, ArrayList<int[]> path, Point[] middlePoints, int index) {
        Path canvasPath = new Path();
        Point lastPixel = null;
        for (int i = 0; i < path.size(); i++) {
            GeoPoint point = new GeoPoint(path.get(i)[1], path.get(i)[0]);
            Point pixel = host.overlay.projectToBufferPixel(point);
            if (i == 0)
                canvasPath.moveTo(pixel.x, pixel.y);
            else {
                float x = (float) ((pixel.x + lastPixel.x) / 2.0);
                float y = (float) ((pixel.y + lastPixel.y) / 2.0);
                if (i == 1)
                    canvasPath.lineTo(x, y);
                else
                    canvasPath.quadTo(lastPixel.x, lastPixel.y, x, y);
            }
            if (i == path.size() /  2 && middlePoints != null)
                middlePoints[index] = pixel;
            lastPixel = pixel;
        }
        canvasPath.lineTo(lastPixel.x, lastPixel.y);
        return canvasPath;
    }

    private ArrayList<ColorBlock> buildBlocks() {
        // Subsample step, so sampled columns and rows are about 20 buffer pixels apart. For
        // example, scaleX 4 gives 20/4+1 = 6; the +1 keeps the step at least 1 when the scale
        // exceeds 20.
        int spacing = (int) (20.0 / scaleX) + 1;
        int rows = (int) (20.0 / scaleY) + 1;
        int xStart = -1, yStart = -1;
        int columns = 0, lines = 0;
        // Counts the sampled columns whose data.latitudes value, widened by
        // spacing*data.minLatitude, overlaps west..east, and remembers the first one in xStart.
        // The indexing below takes these columns as one run: xStart, xStart+spacing, and so on.
        for (int i = 0; i < data.columnCount; i += spacing) {
            double lat = data.latitudes[i];
            if (lat + spacing * data.minLatitude >= host.overlay.bounds.west && lat - spacing * data.minLatitude <= host.overlay.bounds.east) {
                if (xStart == -1)
                    xStart = i;
                columns++;
            }
        }
        // Same selection for rows, testing data.longitudes widened by rows*data.maxLatitude
        // against south..north.
        for (int i = 0; i < data.rowCount; i += rows) {
            double lon = data.longitudes[i];
            if (lon + rows * data.maxLatitude >= host.overlay.bounds.south && lon - rows * data.maxLatitude <= host.overlay.bounds.north) {
                if (yStart == -1)
                    yStart = i;
                lines++;
            }
        }
        float[] values = new float[columns * lines];
        int[] xPixels = new int[columns], yPixels = new int[lines];
        // At least two columns and two lines are needed to form one cell; otherwise no blocks are
        // returned.
        if (columns > 1 && lines > 1) {
            // These flags are true when pixel x or y decreases along the sampled run. In that case
            // the sample order is reversed, so position 0 is the leftmost or topmost and xPixels
            // and yPixels increase.
            boolean northWest = host.overlay.geoToPixel(data.latitudes[xStart + spacing * (columns - 1)], 0).x < host.overlay.geoToPixel(data.latitudes[xStart], 0).x;
            boolean northSouth = host.overlay.geoToPixel(0, data.longitudes[yStart + rows * (lines - 1)]).y < host.overlay.geoToPixel(0, data.longitudes[yStart]).y;
            // min uses -1 as its not-yet-set marker, and max starts at 0.
            float min = -1, max = 0;
            for (int i = 0; i < values.length; i++) {
                int x = i % columns;
                if (northWest)
                    x = columns - 1 - x;
                int y = i / columns;
                if (northSouth)
                    y = lines - 1 - y;
                // Row-major flat index into data: column xStart+x*spacing, row yStart+y*rows.
                int index = xStart + x * spacing + (yStart + y * rows) * data.columnCount;
                if (data.isValidIndex(index)) {
                    float value = data.getValue(MeteoDataSource.Parameter.Temperature, index);
                    values[i] = value;
                    max = Math.max(max, value);
                    if (min != -1)
                        min = Math.min(min, value);
                    else
                        min = value;
                }
                else
                    // -8388609 marks a missing value
                    values[i] = -8388609;
                // xPixels is filled from the first row and yPixels from the first column of each
                // row. Both are stored at the unreversed position, which is what gives the
                // increasing order.
                if (i < columns) {
                    Point pixel = host.overlay.geoToBufferPixel(data.latitudes[xStart + x * spacing], 0);
                    xPixels[i] = pixel.x;
                }
                if (i % (columns) == 0) {
                    Point pixel = host.overlay.geoToBufferPixel(0, data.longitudes[yStart + y * rows]);
                    yPixels[i / columns] = pixel.y;
                }
            }
            // Takes the first entry of steps that splits the range into fewer than 6 bands, or the
            // last entry if none does. With steps {2}, as set by updateScale, the step is 2
            // whatever the range, for example 20 down to 4.
            int step = 1;
            for (int i = 0; i < steps.length; i++) {
                step = steps[i];
                if ((max - min) / step < 6)
                    break;
            }
            // Visible bounds in buffer pixels, used to clip each cell.
            int minX = host.overlay.geoToBufferPixel(host.overlay.bounds.west, 0).x;
            int minY = host.overlay.geoToBufferPixel(0, host.overlay.bounds.north).y;
            int maxX = host.overlay.geoToBufferPixel(host.overlay.bounds.east, 0).x;
            int maxY = host.overlay.geoToBufferPixel(0, host.overlay.bounds.south).y;
            ArrayList<ColorBlock> blocks = new ArrayList<>();
            for (int index = 0; index < values.length; index++) {
                int x = index % columns, y = index / columns;
                // Each cell is built from a sample and its right, lower and lower-right
                // neighbours, so the last column and the last line start no cell. A cell with any
                // missing corner is skipped.
                if (x < columns - 1 && y < lines - 1) {
                    float[] slice = { values[index], values[index + 1],
                            values[index + columns], values[index + 1 + columns] };
                    boolean hasNan = false;
                    for (float d : slice)
                        if (d == -8388609)
                            hasNan = true;
                    if (!hasNan) {
                        int left = xPixels[x], top = yPixels[y];
                        int width = xPixels[x + 1] - left, height = yPixels[y + 1] - top;
                        // Worked clip: left 90, width 30, minX 100, maxX 200 give left2 100,
                        // clippedWidth min(30, 20, 100) = 20 and xOffset 10.
                        int left2 = Math.max(left, minX), top2 = Math.max(top, minY);
                        // clip the cell to the visible buffer area
                        int clippedWidth = Math.min(Math.min(width, left + width - left2), maxX - left2);
                        int clippedHeight = Math.min(Math.min(height, top + height - top2), maxY - top2);
                        int xOffset = left2 - left, yOffset = top2 - top;
                        // Only a zero size is skipped. The pixel array length below takes the
                        // absolute value of the product.
                        if (clippedWidth != 0 && clippedHeight != 0) {
                            float min1 = slice[0];
                            // If all four corners fall in the same step band, one flat rectangle
                            // is used. For example, with step 2 the corners 4.1, 5.9, 4.0 and 5.5
                            // all floor to band 2, which gives the colour for 4.
                            if (Math.floor(min1 / step) == Math.floor(slice[1] / step) &&
                                    Math.floor(slice[1] / step) == Math.floor(slice[2] / step) &&
                                    Math.floor(slice[2] / step) == Math.floor(slice[3] / step))
                                blocks.add(new ColorBlock(left2, top2, clippedWidth, clippedHeight,
                                        colorForTemperature(Math.floor(min1 / step) * step) & 0xffffff | alphaMask, null));
                            else {
                                int[] pixels = new int[Math.abs(clippedWidth * clippedHeight)];
                                for (int i = 0; i < pixels.length; i++) {
                                    int offset = i;
                                    // For a clipped cell, each output index is mapped back into
                                    // the full cell. With clippedWidth 20, xOffset 10, yOffset 0
                                    // and width 30, i=25 gives row 1, column 15, so offset 45.
                                    if (yOffset != 0 || xOffset != 0 || width != clippedWidth || height != clippedHeight)
                                        offset = (i / clippedWidth + yOffset) * width + i % clippedWidth + xOffset;
                                    // Flooring the interpolated value to its step band before the
                                    // colour lookup draws hard-edged isotherm bands instead of a
                                    // smooth gradient.
                                    pixels[i] = colorForTemperature(Math.floor(bilinear(slice, offset, width, height) / step) * step);
                                    pixels[i] = pixels[i] & 0xffffff | alphaMask;
                                }
                                blocks.add(new ColorBlock(left2, top2, clippedWidth, clippedHeight, -1, pixels));
                            }
                        }
                    }
                }
            }
            return blocks;
        }
        else
            return new ArrayList<>();
    }

    /**
     * Stops are degrees and then r, g, b as 0 or 1. The value is placed in the first pair with
     * lower <= value < upper and blended linearly. For 7.5 the pair is 0 to 15, fraction 0.5,
     * giving red 127, green 255, blue 0. The two stops at 0 form an empty interval, so 0 itself is
     * pure green. A value of exactly 45 matches no pair and blends the first and last stops with
     * fraction 1, which is white.
     */
    private int computeColor(double value) {
        int[][] colors = {{-30, 1, 0, 1}, {-15, 0, 0, 1}, {0, 0, 1, 1}, {0, 0, 1, 0},
                {15, 1, 1, 0}, {30, 1, 0, 0}, {45, 1, 1, 1}};
        int[] lower = colors[0], upper = colors[colors.length - 1];
        if (value > upper[0])
            return 0xff000000 | ((int)(upper[1] * 255) << 16) | ((int)(upper[2] * 255) << 8) | (int)(upper[3] * 255);
        for (int i = 0; i < colors.length - 1; i++) {
            int[] lowerNext = colors[i], upperNext = colors[i + 1];
            if (value >= lowerNext[0] && value < upperNext[0]) {
                lower = lowerNext;
                upper = upperNext;
                break;
            }
        }
        double fraction = (value - lower[0]) / (upper[0] - lower[0]);
        int red = (int)((lower[1] * (1 - fraction) + upper[1] * fraction) * 255);
        int green = (int)((lower[2] * (1 - fraction) + upper[2] * fraction) * 255);
        int blue = (int)((lower[3] * (1 - fraction) + upper[3] * fraction) * 255);
        return 0xff000000 | ((red << 16) | (green << 8) | blue);
    }

    /**
     * Lookup floors the value and clamps to the cached range, so -3.2 uses the entry for -4 and 60
     * uses the entry for 45.
     */
    private int colorForTemperature(double value) {
        if (colorCache == null) {
            colorCache = new SparseIntArray();
            for (int i = -30; i <= 45; i++)
                colorCache.append(i, computeColor(i));
        }
        if (value < -30)
            return colorCache.get(-30);
        if (value > 45)
            return colorCache.get(45);
        return colorCache.get((int)Math.floor(value), -30);
    }

    private float temperatureAt(Metrics geo) {
        return data.interpolate(geo, MeteoDataSource.Parameter.Temperature);
    }

    /**
     * Only redraws, and only returns true, when the base class accepts the new scale and
     * interpolationFraction is not -1. Drawing order is fill, then lines, then labels, so labels
     * stay on top.
     */
    @Override
    public boolean updateScale() {
        GeoUtils.trace();
        if (super.updateScale() && data.interpolationFraction != -1) {
            steps = new int[] { 2 };
            blocks = buildBlocks();

            // i moves on only when a sample is kept, because remove shifts the later samples down.
            for (int i = 0; i < samples.size(); )
            {
                TemperatureSample s = samples.get(i);
                s.temperature = temperatureAt(s.geo);
                if (s.temperature == -8388609)
                    samples.remove(i);
                else
                    i++;
            }

            for (ColorBlock block : blocks)
                if (block.color != -1) {
                    int left = block.x, top = block.y;
                    int right = left + block.width, bottom = top + block.height;
                    // Sorting the edges gives Rect left <= right and top <= bottom even when a
                    // width or height is negative.
                    if (right < left) {
                        int t = left;
                        left = right;
                        right = t;
                    }
                    if (bottom < top) {
                        int t = bottom;
                        bottom = top;
                        top = t;
                    }
                    host.overlay.paint.setColor(block.color);
                    host.overlay.canvas.drawRect(new Rect(left, top, right, bottom), host.overlay.paint);
                }
                else {
                    Math.abs(block.width);
                    try {
                        // drawBitmap uses block.width as the stride. An exception from one block
                        // is caught, and the loop goes on with the next block.
                        if (block.pixels.length > 0)
                            host.overlay.canvas.drawBitmap(block.pixels, 0, block.width, block.x, block.y, block.width, block.height, true, null);
                    }
                    catch (Exception e) {
                        StringBuilder bb = new StringBuilder();
                        bb.append("LayerTemperature ");
                        bb.append(block.pixels.length).append(" ");
                        bb.append(block.width).append(" ");
                        bb.append(block.x).append(" ");
                        bb.append(block.y).append(" ");
                        bb.append(block.width).append(" ");
                        bb.append(block.height);
                    }
            }
            // Receives the middle vertex of each drawn path. The array is local to this pass.
            Point[] middlePoints = new Point[polylines2.size()];
            for (int i = 0; i < polylines2.size(); i++) {
                ArrayList<int[]> path = polylines2.get(i);
                if (path.size() > 1) {
                    Path canvasPath = drawPolyline(host.overlay.canvas, path, middlePoints, i);
                    host.overlay.paint.setStrokeCap(Paint.Cap.ROUND);
                    host.overlay.paint.setStyle(Paint.Style.STROKE);
                    host.overlay.paint.setAntiAlias(true);
                    // Half-transparent grey, with a round cap and a stroke width scaled by the
                    // overlay.
                    host.overlay.paint.setColor(0x80808080);
                    host.overlay.paint.setStrokeWidth(host.overlay.scaleFloat(1.5f));
                    host.overlay.canvas.drawPath(canvasPath, host.overlay.paint);
                }
            }

            for (TemperatureSample sample : samples)
                drawLabel(host.overlay.projectToBufferPixel(sample.geo), sample.temperature);
            return true;
        }
        else
            return false;
    }

    /**
     * Replaces the label positions. Both coordinates start aligned down to a multiple of spacing,
     * and a position is kept when x and y are both even or both odd multiples. With spacing 125,
     * (0,0) and (125,125) are kept but (125,0) is not, giving a diagonal lattice. Temperatures are
     * left for updateScale to fill in.
     */
    @Override
    public void release() {
        if (!enabled)
            return;
        int spacing = host.overlay.scaleInt(125);
        Rect screenCoords = host.overlay.mapView.getScreenRect(null);
        samples = new ArrayList<>();
        for (int y = host.overlay.bufferRect.top / spacing * spacing; y < host.overlay.bufferRect.bottom; y += spacing)
            for (int x = host.overlay.bufferRect.left / spacing * spacing; x < host.overlay.bufferRect.right; x += spacing)
                if (x % (spacing * 2) == 0 && y % (spacing * 2) == 0 ||
                        (x + spacing) % (spacing * 2) == 0 && (y + spacing) % (spacing * 2) == 0) {
                    TemperatureSample sample = new TemperatureSample();
                    sample.x = x;
                    sample.y = y;
                    sample.geo = (GeoPoint) screenToGeo(screenCoords, x, y);
                    samples.add(sample);
                }
    }

    /**
     * Converts a buffer pixel to map coordinates by subtracting the map view's screen-rect origin
     * and asking the projection.
     */
    private Metrics screenToGeo(Rect screenCoords, int x, int y) {
        MapView.Projection proj = host.overlay.mapView.getProjection();
        Rect frameRect = host.overlay.mapView.getScreenRect(null);
        return proj.fromPixels(x - frameRect.left, y - frameRect.top);
    }

    /**
     * The pattern gives at least one integer digit and exactly one decimal, so 3.456 becomes
     * "3.5". Text is drawn twice inside rotateCanvas/restoreCanvas. The first pass is a thick
     * stroke-and-fill in the temperature colour at alpha 0x60, acting as a halo, and the second is
     * black fill on top. The baseline sits one text size below pos.
     */
    private void drawLabel(Point pos, float temperature) {
        NumberFormat df = new DecimalFormat("########0.0");
        String text = df.format((double)temperature);
        host.overlay.rotateCanvas(pos.x, pos.y);
        host.overlay.paint.setColor(colorForTemperature(temperature) & 0xffffff | (0x60 << 24));
        host.overlay.paint.setTextSize(GeoUtils.spToPixels(host.overlay.scaleInt(15)));
        host.overlay.paint.setTextAlign(Paint.Align.CENTER);
        host.overlay.paint.setStyle(Paint.Style.FILL_AND_STROKE);
        host.overlay.paint.setStrokeWidth(host.overlay.scaleInt(4));
        host.overlay.paint.setStrokeJoin(Paint.Join.ROUND);
        host.overlay.paint.setAntiAlias(true);
        host.overlay.canvas.drawText("" + text, pos.x, pos.y + host.overlay.paint.getTextSize(), host.overlay.paint);

        host.overlay.paint.setStyle(Paint.Style.FILL);
        host.overlay.paint.setColor(Color.BLACK);
        host.overlay.canvas.drawText("" + text, pos.x, pos.y + host.overlay.paint.getTextSize(), host.overlay.paint);
        host.overlay.restoreCanvas();
    }
}
