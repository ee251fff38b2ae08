/*
 * Draws water-depth contour lines from the grid of the "SEP" variable, which may be curved. It
 * reads each cell's depth in the view's latitude band and thins the grid by a power-of-two step
 * chosen from the average on-screen cell spacing. The readings go into a raster, and the inherited
 * buildContours turns that raster into polylines and levelValues. The level equal to own-ship
 * depth plus tolerance is swapped to the end and drawn in red. Each line is stroked and labelled,
 * and with labels on, spaced depth readings are printed on top. updateScale selects the time frame
 * for "waterDepth" before any of this runs.
 */
package app.weather;

import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

import app.core.GeoUtils;
import app.geo.GeoPoint;
import app.overlay.MapContext;
import app.settings.SettingsStore;

import java.util.ArrayList;
import java.util.Arrays;

public class CurvedGridIsoLayer extends ContourLayer {
    /**
     * Replaced in the constructor by settings.layerType. It colours the point labels and any
     * contour level that colorForLevel does not match.
     */
    private int defaultColor = 0xFF000000;

    public CurvedGridIsoLayer(MapContext chartView, String key, MeteoDataSource dataSource) {
        super(chartView, key, dataSource);
        defaultColor = settings.layerType;
        // These are the levels 0, 2, 5 and 10 that colorForLevel gives their own colours.
        cachedRange = new int[] {0,2,5,10};
        ((KustFijnLayer)data).updateSourceFlags(this);
    }

    /**
     * Returns false, drawing nothing, when there is no "SEP" variable, when findSortedRange finds
     * nothing inside the view's south and north bounds, or when the mean spacing is NaN. Otherwise
     * it draws the lines and labels and returns true.
     */
    private boolean buildDepthLines(KustFijnLayer.WeatherData weatherData) {
        KustFijnLayer data = (KustFijnLayer)this.data;
        KustFijnLayer.Variable separationV = data.findVariable("SEP");
        if (separationV == null)
            return false;

        KustFijnLayer.Grid separationG = weatherData.grids[separationV.gridIndex];
        int[] separationRange = new int[2];
        if (!separationG.findSortedRange(separationRange, host.overlay.bounds.south, host.overlay.bounds.north))
            return false;
        double meanDensityPx = separationG.averageEdgeLength(host.overlay, separationRange[0], separationRange[1]);
        if (Double.isNaN(meanDensityPx))
            return false;

        new StringBuilder().append("LayerLevelCurvedGrid meanDensityPx ").append(meanDensityPx);
        // The step is the number of cells needed to span about 20 px, rounded up to a power of two
        // by the empty loop. For example, 6 px gives (int)3.33 + 1 = 4, so the step is 4. A
        // spacing of 3 px gives 7, so the step is 8. Spacings of 20 px or more give a step of 1.
        int stepG = (int) (20 / meanDensityPx) + 1;
        int stepGState = 1;
        for (stepGState = 1; stepGState < stepG; stepGState *= 2) {
        }

        int[] offset = new int[2];
        int[] size = new int[2];
        // selectCells fills offset with the first selected column and row and size with the
        // raster's width and height. The returned indices are row-major positions in the full
        // grid.
        ArrayList<Integer> gridIndices = separationG.selectCells(host.overlay, stepGState, separationRange[0], separationRange[1], offset, size);
        int spacingPx = GeoUtils.dpToPx(60);
        ArrayList<Point> labelPoint = new ArrayList<>();
        ArrayList<Float> labelLevel = new ArrayList<>();

        float[] values = new float[size[0] * size[1]];
        // Every raster slot starts at this fill value, so slots that get no reading, because the
        // cell was not selected or held NaN, keep it when contouring.
        Arrays.fill(values,-8.388609E06F);
        // The extremes start inverted so the first valid reading sets both.
        float[] minMax = new float[]{Float.MAX_VALUE,-Float.MAX_VALUE};
        for (Integer gridIndex : gridIndices) {
            int dataIndex = separationG.cellIndex[gridIndex];
            int cellX = gridIndex % separationG.cols;
            int cellY = gridIndex / separationG.cols;
            // Maps a full-grid column and row onto the thinned raster. For example, with offset 10
            // and step 4, column 18 becomes (18 - 10) / 4 = 2.
            cellX = (cellX - offset[0]) / stepGState;
            cellY = (cellY - offset[1]) / stepGState;

            // NaN depths are skipped entirely. They leave the fill value in the raster and affect
            // neither minMax nor the labels.
            float separationValue = data.waterDepthAt(dataIndex);
            if (Float.isNaN(separationValue))
                continue;
            values[cellX + cellY * size[0]] = separationValue;
            if (separationValue < minMax[0])
                minMax[0] = separationValue;
            if (separationValue > minMax[1])
                minMax[1] = separationValue;

            if (!settings.showLabels)
                continue;

            // r is the label stride in columns, and 256 when there is no left neighbour to
            // measure. Otherwise it is spacingPx / distance rounded up to a power of two. For
            // example, 150 px over a 20 px step gives 7 + 1 = 8, so r is 8.
            int r = 256;
            Point scrPos1 = null;
            // The left neighbour exists only when the cell is not in column 0 and its cellIndex
            // entry is not -1.
            if (gridIndex % separationG.cols != 0 && separationG.cellIndex[gridIndex - 1] != -1) {
                int neighborPointIndex = separationG.cellIndex[gridIndex - 1];
                scrPos1 = host.overlay.projectToPixel(new GeoPoint(separationG.lon[dataIndex], separationG.lat[dataIndex]));
                Point scrPosN = host.overlay.projectToPixel(new GeoPoint(separationG.lon[neighborPointIndex], separationG.lat[neighborPointIndex]));
                float distance = (float) Math.sqrt(Math.pow(scrPos1.x - scrPosN.x, 2) + Math.pow(scrPos1.y - scrPosN.y, 2));
                int limit = (int)(spacingPx / distance) + 1;
                for (r = 1; r < limit; r *= 2) {}
            }

            int s = 256;
            // This is the same measurement using the cell one row up, which requires a row above
            // 0. It reuses the first projection when there is one.
            if (gridIndex / separationG.cols != 0 && separationG.cellIndex[gridIndex - separationG.cols] != -1) {
                int neighborPointIndex = separationG.cellIndex[gridIndex - separationG.cols];
                if (scrPos1 == null) {
                    scrPos1 = host.overlay.projectToPixel(new GeoPoint(separationG.lon[dataIndex], separationG.lat[dataIndex]));
                }
                Point scrPosN = host.overlay.projectToPixel(new GeoPoint(separationG.lon[neighborPointIndex], separationG.lat[neighborPointIndex]));
                float distance = (float) Math.sqrt(Math.pow(scrPos1.x - scrPosN.x, 2) + Math.pow(scrPos1.y - scrPosN.y, 2));
                int limit = (int)(spacingPx / distance) + 1;
                for (s = 1; s < limit; s *= 2) {}
            }

            // The minimum of 2 keeps r / 2 above zero, so the shifted test below still skips
            // columns.
            if (((KustFijnLayer)data).hasCombinedSources) {
                r = Math.max(2,r);
                s = Math.max(2,s);
            }

            // With combined sources, labels fall halfway between stride multiples. For r = 8, that
            // is columns 4, 12, 20 rather than 0, 8, 16.
            boolean labelled = ((KustFijnLayer)data).hasCombinedSources ?
                    (gridIndex % separationG.cols % r == r / 2 &&
                            gridIndex / separationG.cols % s == s / 2) :
                    gridIndex % separationG.cols % r == 0 &&
                            gridIndex / separationG.cols % s == 0;
            if (!labelled)
                continue;

            if (scrPos1 == null) {
                scrPos1 = host.overlay.projectToPixel(new GeoPoint(separationG.lon[dataIndex], separationG.lat[dataIndex]));
            }
            // The label point is stored in buffer coordinates for the drawing pass at the end.
            Point scrPos2 = new Point(host.overlay.toBufferX(scrPos1.x), host.overlay.toBufferY(scrPos1.y));
            // Depths below -0.049 get no label. Values between -0.049 and 0 are shown as 0.00.
            if (separationValue < -0.049)
                continue;
            if (separationValue < 0)
                separationValue = 0;

            labelPoint.add(scrPos2);
            labelLevel.add(separationValue);
        }

        // Levels are kept as longs in millionths. For example, an own-ship depth of 2.5 with a
        // tolerance of 0.3 gives flagsValue 2800000, which colorForLevel colours red.
        interval = 1;
        extraData = Math.round(interval * 1000000);
        flagsValue = Math.round((SettingsStore.getInstance().getOwnShipDepth() + SettingsStore.getInstance().getOwnShipMinDepthTolerance()) * 1000000);

        // line color: -8223424 ,-3563748, -16720933, -16734746, -6908266
        buildContours(MeteoDataSource.Parameter.WaterDepth,values,offset,size,stepGState,minMax);

        // the highlighted level is moved to the end so it is drawn last
        for (int i = 0; i < polylines.size(); i++) {
            // Each matching entry is swapped with the last one in both polylines and levelValues.
            // This keeps each polyline paired with its level at the same index.
            if (levelValues.get(i) != flagsValue)
                continue;
            ArrayList<int[]> ring = polylines.get(polylines.size()-1);
            polylines.set(polylines.size()-1,polylines.get(i));
            polylines.set(i, ring);

            long nodeA = levelValues.get(levelValues.size()-1);
            levelValues.set(levelValues.size()-1,levelValues.get(i));
            levelValues.set(i,nodeA);
        }

        // There is one slot per polyline. buildPath may store a label position in slot i, and
        // slots left null get no label.
        Point[] labelCandidates = new Point[polylines.size()];
        for (int i = 0; i < polylines.size(); i++) {
            ArrayList<int[]> ring = polylines.get(i);
            // Polylines with fewer than two points are neither stroked nor labelled.
            if (ring.size() <= 1) {
                continue;
            }
            Path landPath = buildPath(host.overlay.canvas, host.overlay.mapView, ring,labelCandidates,i);

            int color = colorForLevel(levelValues.get(i));

            host.overlay.paint.setColor(color);
            host.overlay.paint.setStrokeWidth(host.overlay.scaleFloat(1.5f));
            host.overlay.paint.setStrokeCap(Paint.Cap.ROUND);
            host.overlay.paint.setStyle(Paint.Style.STROKE);
            host.overlay.paint.setAntiAlias(true);
            host.overlay.canvas.drawPath(landPath, host.overlay.paint);
        }

        for (int i = 0; i < polylines.size(); i++) {
            if (i >= labelCandidates.length)
                continue;
            Point ringLabel = labelCandidates[i];
            if (ringLabel == null) {
                continue;
            }

            drawValueLabel(ringLabel,levelValues.get(i),colorForLevel(levelValues.get(i)));
        }

        // These labels are drawn after the contour lines, so they sit on top of them.
        if (settings.showLabels) {
            for (int i = 0; i < labelPoint.size(); i++) {
                Point scrPos2 = labelPoint.get(i);
                host.overlay.paint.setTextSize(GeoUtils.spToPixels(GeoUtils.dpToPx(ForecastSources.defaultSize)));
                host.overlay.paint.setTextAlign(Paint.Align.CENTER);
                host.overlay.paint.setColor(defaultColor);
                host.overlay.paint.setAntiAlias(true);
                host.overlay.paint.setStyle(Paint.Style.FILL);

                String text = String.format("%.2f", labelLevel.get(i));

                // The rotation is undone right after the text, so it never carries over to the
                // next draw.
                host.overlay.rotateCanvas(scrPos2.x, scrPos2.y);
                host.overlay.canvas.drawText(text, scrPos2.x, scrPos2.y, host.overlay.paint);
                host.overlay.restoreCanvas();
            }
        }
        return true;
    }

    /**
     * Takes a level in millionths. The own-ship level comes first, and the rest are rounded to
     * whole units. For example, 4600000 rounds to 5 and gives -16734746, and -400000 rounds to 0
     * and gives -3563748. -1500000 rounds to -1 and falls in the first branch. 3000000 rounds to
     * 3, matches nothing and gets defaultColor.
     */
    private int colorForLevel(long level) {
        if (level == flagsValue) {
            return 0xFFFF0000;
        }
        level = Math.round(level / (float)1000000);
        if (level <= -1) {
            return -8223424;
        } else if (level <= 0) {
            return -3563748;
        } else if (level == 2) {
            return -16720933;
        } else if (level == 5) {
            return -16734746;
        } else if (level == 10) {
            return -6908266;
        }
        return defaultColor;
    }

    /**
     * Returns false when no data is loaded, when selectTimeFrame leaves frameIndex at -1 because
     * no frame matches the current time, or when building the lines fails.
     */
    @Override
    public boolean updateScale() {
        KustFijnLayer data = (KustFijnLayer)this.data;
        KustFijnLayer.WeatherData weatherData = data.data;
        if (weatherData == null)
            return false;

        KustFijnLayer.Variable waterDepthVariable = data.findVariable("waterDepth");
        data.selectTimeFrame(waterDepthVariable, host.currentTime);
        if (data.frameIndex == -1)
            return false;

        if (!buildDepthLines(weatherData)) {
            return false;
        }

        return true;
    }

}
