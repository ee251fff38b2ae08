/*
 * Draws water-level iso lines from the grid of the "SEP" variable. It thins the grid by the same
 * power-of-two step taken from the on-screen cell spacing. The values read through sepAt fill a
 * raster. The contour interval is the first of steps that keeps the level count below
 * defaultLevel, and maxDifference is scaled by the step before buildContours runs. buildIsoLines
 * also prints spaced point values when labels are on. updateScale then strokes every polyline in
 * defaultColor over those labels and adds the line labels.
 */
package app.weather;

import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

import app.core.GeoUtils;
import app.geo.GeoPoint;
import app.overlay.MapContext;

import java.util.ArrayList;
import java.util.Arrays;

public class RectangularWaterLevelLayer extends ContourLayer {
    private String gridName = "kustFijnRectangular";
    /**
     * Replaced in the constructor by settings.layerType. It is used for the lines, the line labels
     * and the point labels alike.
     */
    private int defaultColor = 0xFF000000;

    public RectangularWaterLevelLayer(MapContext chartView, String key, MeteoDataSource dataSource) {
        super(chartView, key, dataSource);
        defaultColor = settings.layerType;
        ((KustFijnLayer)data).updateSourceFlags(this);
    }

    /**
     * Returns false when there is no "SEP" variable, no grid rows fall within the view's latitude
     * bounds, or the mean spacing is NaN. Otherwise it fills polylines and levelValues and returns
     * true.
     */
    protected boolean buildIsoLines(KustFijnLayer.WeatherData weatherData) {
        KustFijnLayer data = (KustFijnLayer)this.data;
        KustFijnLayer.Variable separationV = data.findVariable("SEP");
        if (separationV == null)
            return false;

        KustFijnLayer.Grid separationG = weatherData.grids[separationV.gridIndex];
        int[] separationRange = new int[2];
        if (!separationG.findSortedRange(separationRange,host.overlay.bounds.south,host.overlay.bounds.north))
            return false;
        double meanDensityPx = separationG.averageEdgeLength(host.overlay,separationRange[0],separationRange[1]);
        if (Double.isNaN(meanDensityPx))
            return false;

        new StringBuilder().append("LayerLevelCurvedGrid meanDensityPx ").append(meanDensityPx);
        // This rounds 20 px worth of cells up to a power of two. For example, a mean spacing of 3
        // px gives (int)6.67 + 1 = 7, so the step is 8.
        int stepG = (int)(20 / meanDensityPx) + 1;
        int stepGState = 1;
        for (stepGState = 1; stepGState < stepG; stepGState *= 2) {
        }

        int[] offset = new int[2];
        int[] size = new int[2];
        ArrayList<Integer> gridIndices = separationG.selectCells(host.overlay,stepGState,separationRange[0],separationRange[1],offset,size);
        int spacingPx = GeoUtils.dpToPx(60);
        ArrayList<Point> labelPoint = new ArrayList<>();
        ArrayList<Float> labelLevel = new ArrayList<>();

        float[] values = new float[size[0] * size[1]];
        // The fill value marks raster slots that receive no reading.
        Arrays.fill(values,-8.388609E06F);
        float[] minMax = new float[]{Float.MAX_VALUE,-Float.MAX_VALUE};
        for (Integer gridIndex : gridIndices) {
            int dataIndex = separationG.cellIndex[gridIndex];
            int cellX = gridIndex % separationG.cols;
            int cellY = gridIndex / separationG.cols;
            // This converts the full-grid column and row to raster coordinates, relative to offset
            // and divided by the step.
            cellX = (cellX - offset[0]) / stepGState;
            cellY = (cellY - offset[1]) / stepGState;

            float separationValue = data.sepAt(dataIndex);
            if (Float.isNaN(separationValue))
                continue;
            values[cellX + cellY * size[0]] = separationValue;
            if (separationValue < minMax[0])
                minMax[0] = separationValue;
            if (separationValue > minMax[1])
                minMax[1] = separationValue;

            if (!settings.showLabels)
                continue;

            // r and s are power-of-two label strides that keep point labels about 60 dp apart.
            // They default to 256 when the left or upper neighbour is missing.
            int r = 256;
            Point scrPos1 = null;
            if (gridIndex % separationG.cols != 0 && separationG.cellIndex[gridIndex - 1] != -1) {
                int neighborPointIndex = separationG.cellIndex[gridIndex - 1];
                scrPos1 = host.overlay.projectToPixel(new GeoPoint(separationG.lon[dataIndex], separationG.lat[dataIndex]));
                Point scrPosN = host.overlay.projectToPixel(new GeoPoint(separationG.lon[neighborPointIndex], separationG.lat[neighborPointIndex]));
                float distance = (float) Math.sqrt(Math.pow(scrPos1.x - scrPosN.x, 2) + Math.pow(scrPos1.y - scrPosN.y, 2));
                int limit = (int)(spacingPx / distance) + 1;
                for (r = 1; r < limit; r *= 2) {}
            }

            int s = 256;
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

            if (((KustFijnLayer)data).hasCombinedSources) {
                r = Math.max(2,r);
                s = Math.max(2,s);
            }

            // With combined sources, labels are shifted half a stride, for example to columns 4,
            // 12 and 20 for r = 8. Otherwise they sit on multiples of the stride.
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
            // Negative values are labelled as they are.
            Point scrPos2 = new Point(host.overlay.toBufferX(scrPos1.x), host.overlay.toBufferY(scrPos1.y));
            labelPoint.add(scrPos2);
            labelLevel.add(separationValue);
        }

        // pick the first step that keeps the number of levels below defaultLevel
        interval = 0.1f;
        // For example, readings from 0.2 to 1.4 with steps {0.1, 0.25, 0.5} and defaultLevel 10
        // give 12 levels at 0.1, then 4.8 at 0.25, so 0.25 is kept. If no step fits, the last one
        // stays. With no readings the span is negative, so the first step is taken.
        if (steps != null) {
            for (int i = 0; i < steps.length; ++i) {
                interval = steps[i];
                if ((minMax[1]-minMax[0])/interval < defaultLevel) {
                    break;
                }
            }
        }
        // The interval is passed on in millionths, truncated. For example, 0.25 becomes 250000.
        extraData = (long)(interval * 1000000);
        // This grows with the thinning step. For example, step 1 gives 1.0 * 0.2 = 0.2, and step 4
        // gives 1.3 * 0.2 = 0.26.
        maxDifference = 0.9f + 0.1f * stepGState;
        maxDifference *= 0.2f;
        buildContours(MeteoDataSource.Parameter.WaterLevel,values,offset,size,stepGState,minMax);

        if (settings.showLabels) {
            for (int i = 0; i < labelPoint.size(); i++) {
                Point scrPos2 = labelPoint.get(i);
                host.overlay.paint.setTextSize(GeoUtils.spToPixels(GeoUtils.dpToPx(ForecastSources.defaultSize)));
                host.overlay.paint.setTextAlign(Paint.Align.CENTER);
                host.overlay.paint.setColor(defaultColor);
                host.overlay.paint.setAntiAlias(true);
                host.overlay.paint.setStyle(Paint.Style.FILL);

                String text = String.format("%.2f", labelLevel.get(i));
                host.overlay.rotateCanvas(scrPos2.x, scrPos2.y);
                // The baseline is moved down by the text size plus 1 dp, so the value prints below
                // its grid point.
                host.overlay.canvas.drawText(text, scrPos2.x, scrPos2.y + GeoUtils.dpToPx(1) + host.overlay.paint.getTextSize(), host.overlay.paint);
                host.overlay.restoreCanvas();
            }
        }
        return true;
    }

    /**
     * buildIsoLines must run first: it fills polylines and levelValues and has already drawn the
     * point labels, so the strokes below land on top of them.
     */
    @Override
    public boolean updateScale() {
        KustFijnLayer data = (KustFijnLayer)this.data;
        KustFijnLayer.WeatherData weatherData = data.data;
        if (weatherData == null)
            return false;

        KustFijnLayer.Variable variable = data.findVariable("SEP");
        data.selectTimeFrame(variable,host.currentTime);
        if (data.frameIndex == -1)
            return false;

        if (!buildIsoLines(weatherData)) {
            return false;
        }

        // One slot per polyline. buildPath may fill slot i with a label position, and null slots
        // are skipped.
        Point[] labelCandidates = new Point[polylines.size()];
        for (int i = 0; i < polylines.size(); i++) {
            ArrayList<int[]> ring = polylines.get(i);
            // Polylines with fewer than two points are neither drawn nor labelled.
            if (ring.size() <= 1) {
                continue;
            }
            Path landPath = buildPath(host.overlay.canvas, host.overlay.mapView, ring,labelCandidates,i);

            host.overlay.paint.setColor(defaultColor);
            host.overlay.paint.setStrokeWidth(host.overlay.scaleFloat(1.5f));
            host.overlay.paint.setStrokeCap(Paint.Cap.ROUND);
            host.overlay.paint.setStyle(Paint.Style.STROKE);
            host.overlay.paint.setAntiAlias(true);
            host.overlay.canvas.drawPath(landPath, host.overlay.paint);
        }

        for (int i = 0; i < polylines.size(); i++) {
            Point ringLabel = labelCandidates[i];
            if (ringLabel == null) {
                continue;
            }

            drawValueLabel(ringLabel,levelValues.get(i),defaultColor);
        }
        return true;
    }

}
