/*
 * Builds contour polylines from a window of gridded values. Each grid edge whose two ends fall in
 * different interval bands gets crossings from interpolateSegment, kept in SparseArrays keyed by
 * cell index for horizontal, vertical and, in the triangular layout, diagonal edges. buildContours
 * resets polylines and levelValues, sets gridType, fills the crossing arrays and then calls
 * joinContours. joinContours links the crossings cell by cell into point-pair segments, chains the
 * segments into polylines, merges lines that share an end, and drops degenerate lines and spikes.
 * polylines and levelValues stay parallel lists with one level per line, and drawValueLabel draws
 * one level number as haloed text.
 */
package app.weather;

import android.graphics.Paint;
import android.graphics.Point;
import android.util.SparseArray;

import app.core.GeoUtils;
import app.overlay.MapContext;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Iterator;

public class ContourLayer extends IsoLinesBase {

    protected static int spacing = 15;
    /**
     * Selects the cell layout in joinContours. buildContours sets it before joining, and
     * joinContours calls equals on it, so it must be non-null by then.
     */
    private String gridType;
    protected int[] cachedRange = null;
    /**
     * Rectangular edges are skipped when their two values differ by this much or more; the default
     * lets every finite difference through.
     */
    protected float maxDifference = Float.MAX_VALUE;
    /**
     * While this is -1, only edges whose ends fall in different interval bands get crossings. Any
     * other value gives a crossing to every edge whose two values are both present. It is also
     * passed on to interpolateSegment.
     */
    protected long flagsValue = -1;
    /**
     * Band width: a value v falls in band floor(v / interval). For example, with interval 5 the
     * value 12 is band 2 and 17 is band 3, so an edge from 12 to 17 is crossed. Zero puts every
     * positive value in one band.
     */
    protected float interval;
    protected long extraData;

    public ContourLayer(MapContext context, String name, MeteoDataSource meteoDataSource) {
        super(context, name, meteoDataSource);
    }

    /**
     * Splits each grid square into two triangles along the diagonal from its top-left to its
     * bottom-right point. Each triangle's three crossing arrays go to connectAdjacentEdges
     * together with edgeList and labelIndices. A triangle is skipped only when none of its three
     * edges has crossings; absent edges are passed as empty arrays, so the callee always gets
     * three entries.
     */
    private void linkTriangularSegments(ArrayList<int[]> edgeList, ArrayList<Long> labelIndices, int gridWidth, int gridHeight, SparseArray<IsoLinesBase.Crossing[]> topSegments, SparseArray<IsoLinesBase.Crossing[]> leftSegments, SparseArray<IsoLinesBase.Crossing[]> diagSegments) {
        for (int row = 0; row < gridHeight - 1; row++) {
            for (int col = 0; col < gridWidth - 1; col++) {
                // cell is the square's top-left point: topSegments[cell] is the upper edge,
                // leftSegments[cell + 1] the right edge and diagSegments[cell] the diagonal.
                int cell = (row * gridWidth) + col;
                if (!(topSegments.get(cell) == null && leftSegments.get(cell + 1) == null && diagSegments.get(cell) == null)) {
                    connectAdjacentEdges(edgeList, labelIndices, new IsoLinesBase.Crossing[][]{topSegments.get(cell, new IsoLinesBase.Crossing[0]), leftSegments.get(cell + 1, new IsoLinesBase.Crossing[0]), diagSegments.get(cell, new IsoLinesBase.Crossing[0])});
                }
                // Lower-left triangle: diagonal, bottom edge (the topSegments entry of the point
                // below) and left edge (leftSegments[cell]). Example: gridWidth 4 and cell 5 give
                // bottom key 9.
                int cellBelow = cell + gridWidth;
                if (!(topSegments.get(cellBelow) == null && leftSegments.get(cell) == null && diagSegments.get(cell) == null)) {
                    connectAdjacentEdges(edgeList, labelIndices, new IsoLinesBase.Crossing[][]{diagSegments.get(cell, new IsoLinesBase.Crossing[0]), topSegments.get(cellBelow, new IsoLinesBase.Crossing[0]), leftSegments.get(cell, new IsoLinesBase.Crossing[0])});
                }
            }
        }
    }

    /**
     * Visits each grid square once and passes its four edges' crossings, ordered top, right,
     * bottom, left, to pairCrossings with edgeList and labelIndices. Squares with no crossings on
     * any edge are skipped, and absent edges become empty arrays.
     */
    private void linkRectangularSegments(ArrayList<int[]> edgeList, ArrayList<Long> labelIndices, int gridWidth, int gridHeight, SparseArray<IsoLinesBase.Crossing[]> topSegments, SparseArray<IsoLinesBase.Crossing[]> leftSegments) {
        for (int row = 0; row < gridHeight - 1; row++) {
            for (int col = 0; col < gridWidth - 1; col++) {
                int rowStart = row * gridWidth;
                // Example: gridWidth 4, row 1, col 2 give rowStart 4 and cellBelow 10, so this
                // square uses topSegments 6 and 10 and leftSegments 6 and 7.
                int cellBelow = rowStart + gridWidth + col;
                if (!(topSegments.get(cellBelow) == null && topSegments.get(rowStart + col) == null && leftSegments.get(rowStart + col) == null && leftSegments.get(rowStart + col + 1) == null)) {
                    pairCrossings(edgeList, labelIndices, new IsoLinesBase.Crossing[][]{topSegments.get(rowStart + col, new IsoLinesBase.Crossing[0]), leftSegments.get(rowStart + col + 1, new IsoLinesBase.Crossing[0]), topSegments.get(cellBelow, new IsoLinesBase.Crossing[0]), leftSegments.get(rowStart + col, new IsoLinesBase.Crossing[0])});
                }
            }
        }
    }

    /**
     * Turns the crossings into lines in polylines, with one level per line in levelValues, and
     * expects both lists to start empty and aligned as buildContours leaves them. A
     * ConcurrentModificationException while chaining ends the method at that point, so the merge
     * and cleanup passes do not run.
     */
    private void joinContours(ArrayList<int[]> edgeList, ArrayList<Long> labelIndices, int gridWidth, int gridHeight,
                                SparseArray<IsoLinesBase.Crossing[]> topSegments, SparseArray<IsoLinesBase.Crossing[]> leftSegments,
                                SparseArray<IsoLinesBase.Crossing[]> diagSegments) {
        // A gridType other than the two known names links nothing, so edgeList stays empty and no
        // lines are made.
        boolean triangular = gridType.equals("triangular");
        if (triangular) {
            linkTriangularSegments(edgeList, labelIndices, gridWidth, gridHeight, topSegments, leftSegments, diagSegments);
        } else if (gridType.equals("rectangular")) {
            linkRectangularSegments(edgeList, labelIndices, gridWidth, gridHeight, topSegments, leftSegments);
        }

        boolean connected;
        try {
            int i = 0;
            // edgeList is read as consecutive point pairs, each pair one segment, and labelIndices
            // holds one level per pair. edgeList therefore needs an even size, and labelIndices
            // needs at least half as many entries.
            while (i < edgeList.size()) {
                connected = false;
                // Only the two ends of each existing line are tested. The first line that matches
                // either segment point wins, and the segment's other point is added at that end.
                Iterator<ArrayList<int[]>> polygonIterator = polylines.iterator();

                // Find if new line connects to any existing line in polygon.
                while (polygonIterator.hasNext()) {
                    ArrayList<int[]> borderEdgeList = polygonIterator.next();
                    int[] newVertex1 = edgeList.get(i);
                    int[] newVertex2 = edgeList.get(i + 1); // Format: { Vertex x, Vertex y }.
                    int[] borderStartVertex = borderEdgeList.get(0);
                    int[] borderEndVertex = borderEdgeList.get(borderEdgeList.size() - 1);

                    // If so, extend that polygon rather than creating a new one.
                    if (samePoint(newVertex1, borderStartVertex)) {
                        borderEdgeList.add(0, newVertex2);
                        connected = true;
                        break;
                    } else if (samePoint(newVertex1, borderEndVertex)) {
                        borderEdgeList.add(newVertex2);
                        connected = true;
                        break;
                    } else if (samePoint(newVertex2, borderStartVertex)) {
                        borderEdgeList.add(0, newVertex1);
                        connected = true;
                        break;
                    } else if (samePoint(newVertex2, borderEndVertex)) {
                        borderEdgeList.add(newVertex1);
                        connected = true;
                        break;
                    }
                }

                // An unattached segment starts a new two-point line, and its level is added at the
                // same moment so that polylines and levelValues keep matching indices.
                if (!connected) {
                    ArrayList<int[]> newBorders = new ArrayList<>();
                    newBorders.add(edgeList.get(i));
                    newBorders.add(edgeList.get(i + 1));
                    polylines.add(newBorders);
                    levelValues.add(labelIndices.get(i / 2));
                }
                i += 2;
            }
        }
        catch (ConcurrentModificationException cme) {
            return;
        }

        // Attempt to merge polygons.
        try {
            // After a merge the inner loop stops. The emptied list stays in its slot for the
            // cleanup pass, and the merged line at index j can merge again when the outer loop
            // reaches it. levelValues is not touched here, so a merged line keeps the level stored
            // at index j.
            for (int i = 0; i < polylines.size() - 1; i++) {
                ArrayList<int[]> shape1 = polylines.get(i);
                for (int j = i + 1; j < polylines.size(); j++) {
                    ArrayList<int[]> shape2 = polylines.get(j);
                    // Shared start: prepending one point at a time reverses shape1, and index 0 is
                    // skipped so the shared point appears once. For example, [A,B,C] and [A,D]
                    // become [C,B,A,D].
                    if (samePoint(shape1.get(0), shape2.get(0))) {
                        // Shared start point: prepend shape1's remaining points to shape2, then empty shape1.
                        for (int k = 1; k < shape1.size(); k++) {
                            shape2.add(0, shape1.get(k));
                        }
                        shape1.clear();
                        break;
                    } else if (samePoint(shape1.get(0), shape2.get(shape2.size() - 1))) {
                        // shape2's last point equals shape1's first, so it is dropped before
                        // shape1 is appended: [D,A] and [A,B] give [D,A,B].
                        shape2.remove(shape2.size() - 1);
                        shape2.addAll(shape1);
                        shape1.clear();
                        break;
                    } else if (samePoint(shape1.get(shape1.size() - 1), shape2.get(0))) {
                        // shape1's end meets shape2's start. The joined list is stored at j and a
                        // fresh empty list at i, so the result sits in the later slot, as in the
                        // other cases.
                        shape1.remove(shape1.size() - 1);
                        shape1.addAll(shape2);
                        polylines.set(j, shape1);
                        shape1 = new ArrayList<>();
                        polylines.set(i, shape1);
                        break;
                    } else if (samePoint(shape1.get(shape1.size() - 1), shape2.get(shape2.size() - 1))) {
                        // Here append shape1's points to the back of shape2, in reverse order.
                        for (int k = shape1.size() - 2; k >= 0; k--) {
                            // Starting at size - 2 skips shape1's last point, which is already
                            // shape2's end: [A,B,C] and [D,C] give [D,C,B,A].
                            shape2.add(shape1.get(k));
                        }
                        shape1.clear();
                        break;
                    }
                }
            }
        } catch (IndexOutOfBoundsException e) {
            // The message is built but not reported.
            String message = "IndexOutOfBoundsException, 1 x een crashreport over geweest. \n";
            if (e.getMessage() == null) message += "e.getMessage() == null"; else message += e.getMessage();
        }

        // Remove polylines that are empty or hold a single point.
        for (int i = 0; i < polylines.size();) {
            // Removing at i without advancing keeps the next line at the same index. levelValues
            // is removed at the same index, so both lists stay aligned; lines emptied by merging
            // are dropped here.
            if (polylines.get(i).size() <= 1) {
                polylines.remove(i);
                levelValues.remove(i);
            } else {
                i++;
            }
        }

        // Remove back-and-forth spikes, where a point repeats two positions later.
        for (int i = 0; i < polylines.size(); i++) {
            ArrayList<int[]> polygon = polylines.get(i);
            for (int j = 0; j < polygon.size() - 2;) {
                // Coordinates are compared directly, not with samePoint. Example: [P,A,B,A,Q] at j
                // = 1 drops A and B, giving [P,A,Q]. j is not advanced, so the new triple at j is
                // checked again.
                if (polygon.get(j)[0] == polygon.get(j + 2)[0] && polygon.get(j)[1] == polygon.get(j + 2)[1]) {
                    polygon.remove(j);
                    // The second remove at the same index takes what was j + 1, since the list
                    // shifted left.
                    polygon.remove(j);
                } else {
                    j++;
                }
            }
        }
    }

    // -8388609.0f marks a missing value.
    private void createTriangularCells(int[] origin, int gridWidth, int gridHeight, float[] values, int step, SparseArray<IsoLinesBase.Crossing[]> topSegments, SparseArray<IsoLinesBase.Crossing[]> leftSegments, SparseArray<IsoLinesBase.Crossing[]> diagSegments) {
        // Point positions come from the grid of the variable found as "SEP" in this.data, which
        // must be a KustFijnLayer.
        KustFijnLayer.Grid grid = ((KustFijnLayer) this.data).data.grids[((KustFijnLayer) this.data).findVariable("SEP").gridIndex];
        for (int row = 0; row < gridHeight; row++) {
            for (int col = 0; col < gridWidth; col++) {
                int cell = (row * gridWidth) + col;
                float value = values[cell];
                // Maps the window point into the full grid, where origin is the column and row
                // offset and step the stride. Example: origin {10,20}, step 2, grid.cols 100, row
                // 1, col 3 read cellIndex[(20+2)*100 + 10 + 6] = cellIndex[2216], the index into
                // lat and lon.
                int pointIndex = grid.cellIndex[((origin[1] + (row * step)) * grid.cols) + (origin[0] + (col * step))];
                if (col < gridWidth - 1) {
                    float rightValue = values[cell + 1];
                    if (!(value == -8388609.0f || rightValue == -8388609.0f)) {
                        if (!(Math.round(Math.floor(value / this.interval)) == Math.round(Math.floor(rightValue / this.interval)) && this.flagsValue == -1)) {
                            int rightIndex = grid.cellIndex[(grid.cols * ((row * step) + origin[1])) + origin[0] + ((col + 1) * step)];
                            // Positions are scaled by one million and truncated toward zero, e.g.
                            // 52.1234567 becomes 52123456.
                            int[] start = new int[2];
                            start[0] = (int) (grid.lat[pointIndex] * 1000000.0d);
                            start[1] = (int) (grid.lon[pointIndex] * 1000000.0d);
                            int[] end = new int[2];
                            end[0] = (int) (grid.lat[rightIndex] * 1000000.0d);
                            end[1] = (int) (grid.lon[rightIndex] * 1000000.0d);
                            // Keys rise with cell, so append always adds at the end of the
                            // SparseArray.
                            topSegments.append(cell, interpolateSegment(value, rightValue, this.extraData, this.cachedRange, this.flagsValue, start, end));
                        }
                    }
                }
                int lastRow = gridHeight - 1;
                if (row < lastRow) {
                    float belowValue = values[((row + 1) * gridWidth) + col];
                    // Same test as for the other edges, written as one condition: both values are
                    // present, and either the bands differ or flagsValue is not -1.
                    if (value != -8388609.0f && belowValue != -8388609.0f && (Math.round(Math.floor(value / this.interval)) != Math.round(Math.floor(belowValue / this.interval)) || this.flagsValue != -1)) {
                        int belowIndex = grid.cellIndex[(((origin[1] + ((row + 1) * step)) * grid.cols) + origin[0] + (col * step))];
                        int[] start = new int[2];
                        start[0] = (int) (grid.lat[pointIndex] * 1000000.0d);
                        start[1] = (int) (grid.lon[pointIndex] * 1000000.0d);
                        int[] end = new int[2];
                        end[0] = (int) (grid.lat[belowIndex] * 1000000.0d);
                        end[1] = (int) (grid.lon[belowIndex] * 1000000.0d);
                        leftSegments.append(cell, interpolateSegment(value, belowValue, this.extraData, this.cachedRange, this.flagsValue, start, end));
                    }
                }
                // The diagonal runs to the point one row down and one column right, so the last
                // row and column have none.
                if (col < gridWidth - 1 && row < lastRow) {
                    float diagonalValue = values[((row + 1) * gridWidth) + col + 1];
                    if (!(value == -8388609.0f || diagonalValue == -8388609.0f)) {
                        if (!(Math.round(Math.floor(value / this.interval)) == Math.round(Math.floor(diagonalValue / this.interval)) && this.flagsValue == -1)) {
                            int diagonalIndex = grid.cellIndex[(grid.cols * (((row + 1) * step) + origin[1])) + origin[0] + ((col + 1) * step)];
                            int[] start = new int[2];
                            start[0] = (int) (grid.lat[pointIndex] * 1000000.0d);
                            start[1] = (int) (grid.lon[pointIndex] * 1000000.0d);
                            int[] end = new int[2];
                            end[0] = (int) (grid.lat[diagonalIndex] * 1000000.0d);
                            end[1] = (int) (grid.lon[diagonalIndex] * 1000000.0d);
                            diagSegments.append(cell, interpolateSegment(value, diagonalValue, this.extraData, this.cachedRange, this.flagsValue, start, end));
                        }
                    }
                }
            }
        }
    }

    /**
     * Same edge scan as the triangular version, without diagonals. An edge whose end values differ
     * by maxDifference or more also gets no crossing. Example with interval 5 and maxDifference
     * 10: an edge from 12 to 17 is crossed, but 12 to 30 is not.
     */
    private void createRectangularCells(int[] origin, int gridWidth, int gridHeight, float[] values, int step, SparseArray<IsoLinesBase.Crossing[]> topSegments, SparseArray<IsoLinesBase.Crossing[]> leftSegments) {
        KustFijnLayer.Grid grid = ((KustFijnLayer) this.data).data.grids[((KustFijnLayer) this.data).findVariable("SEP").gridIndex];
        for (int row = 0; row < gridHeight; row++) {
            for (int col = 0; col < gridWidth; col++) {
                int cell = (row * gridWidth) + col;
                float value = values[cell];
                int pointIndex = grid.cellIndex[((origin[1] + (row * step)) * grid.cols) + (origin[0] + (col * step))];
                // The last column has no right neighbour and the last row no lower one, so those
                // points add fewer edges.
                if (col < gridWidth - 1) {
                    float rightValue = values[cell + 1];
                    if (!(value == -8388609.0f || rightValue == -8388609.0f)) {
                        if (!(Math.round(Math.floor(value / this.interval)) == Math.round(Math.floor(rightValue / this.interval)) && this.flagsValue == -1) && Math.abs(rightValue - value) < this.maxDifference) {
                            int rightIndex = grid.cellIndex[(grid.cols * ((row * step) + origin[1])) + origin[0] + ((col + 1) * step)];
                            int[] start = new int[2];
                            start[0] = (int) (grid.lat[pointIndex] * 1000000.0d);
                            start[1] = (int) (grid.lon[pointIndex] * 1000000.0d);
                            int[] end = new int[2];
                            end[0] = (int) (grid.lat[rightIndex] * 1000000.0d);
                            end[1] = (int) (grid.lon[rightIndex] * 1000000.0d);
                            topSegments.append(cell, interpolateSegment(value, rightValue, this.extraData, this.cachedRange, this.flagsValue, start, end));
                        }
                    }
                }
                if (row < gridHeight - 1) {
                    float belowValue = values[((row + 1) * gridWidth) + col];
                    if (!(value == -8388609.0f || belowValue == -8388609.0f)) {
                        if (!(Math.round(Math.floor(value / this.interval)) == Math.round(Math.floor(belowValue / this.interval)) && this.flagsValue == -1) && Math.abs(belowValue - value) < this.maxDifference) {
                            int belowIndex = grid.cellIndex[(((origin[1] + ((row + 1) * step)) * grid.cols) + origin[0] + (col * step))];
                            int[] start = new int[2];
                            start[0] = (int) (grid.lat[pointIndex] * 1000000.0d);
                            start[1] = (int) (grid.lon[pointIndex] * 1000000.0d);
                            int[] end = new int[2];
                            end[0] = (int) (grid.lat[belowIndex] * 1000000.0d);
                            end[1] = (int) (grid.lon[belowIndex] * 1000000.0d);
                            leftSegments.append(cell, interpolateSegment(value, belowValue, this.extraData, this.cachedRange, this.flagsValue, start, end));
                        }
                    }
                }
            }
        }
    }

    @Override
    protected float valueAt(int i) {
        return 0.0f;
    }

    /**
     * Draws the level number lValue / 1000000 at pt; for example, 2500000 prints "2.5". It is
     * drawn first as a translucent white stroked outline, then as a fill in the given color.
     * Drawing happens between rotateCanvas and restoreCanvas at pt, with y shifted down by half
     * the text size. The shared overlay paint is left in FILL style with the given color.
     */
    protected void drawValueLabel(Point pt, long lValue, int color)  {
        float f = (float) lValue / 1000000.0f;
        host.overlay.rotateCanvas(pt.x, pt.y);

        // Draw text as stroke.
        host.overlay.paint.setAntiAlias(true);
        host.overlay.paint.setColor(0xA0FFFFFF);
        host.overlay.paint.setTextSize(GeoUtils.spToPixels(GeoUtils.dpToPx(ForecastSources.defaultSize)));
        host.overlay.paint.setTextAlign(Paint.Align.CENTER);
        host.overlay.paint.setStyle(Paint.Style.FILL_AND_STROKE);
        host.overlay.paint.setStrokeWidth(host.overlay.scaleFloat(3.0f));
        host.overlay.paint.setStrokeJoin(Paint.Join.ROUND);

        host.overlay.canvas.drawText("" + f, (float) pt.x, ((float) pt.y) + (host.overlay.paint.getTextSize() / 2), host.overlay.paint);

        // Draw text as fill.
        host.overlay.paint.setStyle(Paint.Style.FILL);
        host.overlay.paint.setColor(color);
        host.overlay.canvas.drawText("" + f, (float) pt.x, ((float) pt.y) + (host.overlay.paint.getTextSize() / 2), host.overlay.paint);

        host.overlay.restoreCanvas();
    }

    /**
     * Resets polylines and levelValues, so each call replaces the earlier contours, then fills the
     * crossing arrays and joins them. gridSize holds the window width and then the height, and
     * values must hold width times height entries in row order. gridType is set before joining
     * because joinContours reads it.
     */
    protected void buildContours(MeteoDataSource.Parameter parameter, float[] values, int[] origin, int[] gridSize, int step, float[] levels)  {
        this.levelValues = new ArrayList<>();
        this.polylines = new ArrayList<>();
        ArrayList<int[]> edgeList = new ArrayList<>();
        ArrayList<Long> labelIndices = new ArrayList<>();
        SparseArray<IsoLinesBase.Crossing[]> topSegments = new SparseArray<>();
        SparseArray<IsoLinesBase.Crossing[]> leftSegments = new SparseArray<>();
        gridType = "rectangular";
        if ("rectangular".equals("triangular")) {
            SparseArray<IsoLinesBase.Crossing[]> diagSegments = new SparseArray<>();
            createTriangularCells(origin, gridSize[0], gridSize[1], values, step, topSegments, leftSegments, diagSegments);
            joinContours(edgeList, labelIndices, gridSize[0], gridSize[1], topSegments, leftSegments, diagSegments);
        } else if (this.gridType.equals("rectangular")) {
            // Passes null for the diagonal map, which the rectangular linker does not read.
            createRectangularCells(origin, gridSize[0], gridSize[1], values, step, topSegments, leftSegments);
            joinContours(edgeList, labelIndices, gridSize[0], gridSize[1], topSegments, leftSegments, null);
        }
    }
}
