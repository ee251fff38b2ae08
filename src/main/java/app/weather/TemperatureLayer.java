/*
 * Draws contour lines built from the Pressure parameter, then a whole-number value near the end of
 * each line. Each polyline with at least two points becomes a path. buildPath receives lastPoints
 * and the line index, and the labels use whatever point it leaves in each slot. Labels are drawn
 * in a second pass so they sit above every line.
 */
package app.weather;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

import app.core.GeoUtils;
import app.overlay.MapContext;

import java.util.ArrayList;

public class TemperatureLayer extends IsoLinesBase {

    private int textColor = Color.BLACK;

    public TemperatureLayer(MapContext context, String modelName, MeteoDataSource forecastSource) {
        super(context, modelName, forecastSource);
        // The layer type setting replaces the black default as the line and text color.
        textColor = settings.layerType;
    }

    @Override
    public boolean updateScale() {
        GeoUtils.trace();

        if (!super.updateScale())
            return false;

        if (data.interpolationFraction == -1)
            return false;

        steps = new int[] { 1, 2, 5 };
        buildContours(MeteoDataSource.Parameter.Pressure, 0);
        // Slots of lines with fewer than two points stay null, so those lines get no label.
        Point[] lastPoints = new Point[polylines.size()];
        for (int i=0; i< polylines.size(); i++) {
            ArrayList polyline = polylines.get(i);
            if ( polyline.size() > 1) {
                Path path = buildPath(host.overlay.canvas,host.overlay.mapView,polyline,lastPoints,i);

                host.overlay.paint.setColor(textColor);
                host.overlay.paint.setStrokeWidth(host.overlay.scaleFloat(1.5f));
                host.overlay.paint.setStrokeCap(Paint.Cap.ROUND);
                host.overlay.paint.setStyle(Paint.Style.STROKE);
                host.overlay.paint.setAntiAlias(true);
                host.overlay.canvas.drawPath(path,host.overlay.paint);
            }
        }

        for (int i=0;i<polylines.size();i++)
            if (lastPoints[i] != null) {
                // Divides by one million, so a level of 1013000000 prints as 1013.
                int labelTemperature = (int)(levelValues.get(i)/1000000L);
                drawLabel(lastPoints[i], labelTemperature);
            }

        return true;
    }

    @Override
    protected float valueAt(int index) {
        // Constant 0 for every index; the contours above are built from the Pressure parameter
        // instead.
        return 0.0F;
    }

    /**
     * Draws the number twice at the same spot: first filled and thickly stroked in textColor as an
     * outline, then filled white on top. Half the text size is added to y to move the baseline
     * down toward the point.
     */
    protected void drawLabel(Point point, int label) {
        host.overlay.rotateCanvas(point.x, point.y);
        host.overlay.paint.setAntiAlias(true);
        host.overlay.paint.setColor(textColor);
        host.overlay.paint.setTextSize(GeoUtils.spToPixels(host.overlay.scaleInt(15)));
        host.overlay.paint.setTextAlign(Paint.Align.CENTER);
        host.overlay.paint.setStyle(Paint.Style.FILL_AND_STROKE);
        host.overlay.paint.setStrokeWidth(host.overlay.scaleFloat(3.5f));
        host.overlay.paint.setStrokeJoin(Paint.Join.ROUND);
        host.overlay.canvas.drawText("" + label, point.x, point.y + host.overlay.paint.getTextSize()/2.0f, host.overlay.paint);
        host.overlay.paint.setStyle(Paint.Style.FILL);
        host.overlay.paint.setColor(Color.WHITE);
        host.overlay.canvas.drawText("" + label, point.x, point.y + host.overlay.paint.getTextSize()/2.0f, host.overlay.paint);
        host.overlay.restoreCanvas();
    }

}
