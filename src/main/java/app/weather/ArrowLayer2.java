/*
 * Draws current arrows onto the shared overlay canvas from an arrow list that subclasses build.
 * drawArrows picks a pixels-per-knot scale from the host or from preferences and sets up the
 * shared paint. For each arrow it converts the eastward and northward speed to knots, turns a
 * shaft-and-head shape to the flow direction and draws it at the arrow's screen point. Speed
 * labels follow, filtered by labelMode and, in mode 1, by labelFlags, which must run parallel to
 * the arrow list.
 */
package app.weather;

import android.graphics.Paint;
import android.graphics.Point;

import app.core.GeoUtils;
import app.geo.GeoPoint;
import app.overlay.MapContext;

import java.text.DecimalFormat;
import java.util.ArrayList;

public abstract class ArrowLayer2 extends Layer {

    public ArrowLayer2(MapContext context, String modelName, MeteoDataSource forecastSource) {
        super(context, modelName, forecastSource);
    }

    /**
     * -1 falls to the default case, so no labels are drawn until a subclass sets a mode.
     */
    protected int labelMode = -1;
    /**
     * Indexed like the arrows list passed to drawArrows, and only read in mode 1.
     */
    protected ArrayList<Boolean> labelFlags = null;

    public class Arrow {
        public GeoPoint coords;
        public double eastward, northward;
        public Point screenPoint;
        public int index;
        public Boolean labelled=false;
    }

    public void drawArrows(ArrayList<Arrow> arrows, int layerType, boolean draw, boolean textLabel) {

    // -1 on the host means unset, so the preference string is parsed instead and a failed parse
    // leaves -1. A host value is multiplied by 10 when the spinner preference is at position 1.
    // Any negative result, including the preference default of -2, falls back below to a scaled
    // default of 35.
    double currentScale = host.currentsScale;
        if (currentScale == -1) {
            currentScale = -1;
            try {
                String string = host.preferences.getString("currentsScale", "-2");
                currentScale = Double.parseDouble(string);
            } catch (Exception e) {
            }
        }
        else if (host.preferences.getInt("currentsScaleSpinnerPos", -1) == 1)
            currentScale = currentScale * 10;

    if (currentScale < 0) {
        System.err.println("Scale for currents should be set, but isn't. default used");
        currentScale = host.overlay.scaleInt(35);
    }

    double scale = GeoUtils.spToPixels((float)currentScale);

    int textSize = (int)GeoUtils.spToPixels(GeoUtils.dpToPx(ForecastSources.defaultSize));

    host.overlay.paint.setTextSize(textSize);
    host.overlay.paint.setTextAlign(Paint.Align.CENTER);

    host.overlay.paint.setStrokeJoin(Paint.Join.ROUND);
    host.overlay.paint.setStrokeCap(Paint.Cap.ROUND);
    host.overlay.paint.setStrokeWidth(host.overlay.scaleFloat(2));
    host.overlay.paint.setStyle(Paint.Style.FILL_AND_STROKE);
    host.overlay.paint.setColor(layerType);

        host.overlay.paint.setAntiAlias(true);

        Arrow arrow;
    for (int i = 0; i<arrows.size(); i++) {
        arrow = arrows.get(i);
        double e = arrow.eastward;
        double n = arrow.northward;
        double knefront; // * 1.94384 to knots (from m/s)
        double knesside; // * 1.94384 to knots (from m/s)
        // 1.94384 converts m/s to knots, so 1 m/s east gives 1.94384 knots.
        knefront = e * 1.94384;
        knesside = n * 1.94384;

        float range = (float) Math.sqrt(Math.pow(knefront, 2) + Math.pow(knesside, 2));

        // Pixel length grows with speed: at a scale of 10 px per knot, that speed gives 19 px.
        int length = (int) (range * scale);
        if (draw) {
            ArrayList<Point> points = new ArrayList<Point>();

            // The points form pairs, each pair one line: the shaft, then two head strokes from the
            // tip, all laid out along +y around the origin.
            points.add(new Point(0, -length / 2)); // tail

            points.add(new Point(0, length / 2)); // reference point

            points.add(new Point(0, length / 2));
            points.add(new Point((int) (length * -0.1), (int) (length / 2 - 0.15 * length)));
            points.add(new Point(0, length / 2));
            points.add(new Point((int) (length * 0.1), (int) (length / 2 - 0.15 * length))); // arrow head

            // Subtracting pi/2 turns the +y layout onto the flow. For eastward flow atan2 gives 0
            // and orientation becomes -pi/2, so the tip (0, L/2) lands at (L/2, 0).
            double orientation = Math.atan2(knesside, knefront);
            double rotate = Math.PI / 2;
            orientation -= rotate;

            double phi;
            double r;
            double temp1;
            double temp2;
            for (Point p : points) {
                phi = Math.atan2(p.y, p.x);
                r = Math.sqrt(p.x * p.x + p.y * p.y);
                temp1 = Math.cos(phi + orientation);
                temp2 = Math.sin(phi + orientation);
                p.x = (int) (r * temp1);
                p.y = (int) (r * temp2);
            }

            // Y is negated because screen y grows downward, then the shape is moved to the arrow's
            // point.
            for (Point p : points) {
                p.x += arrow.screenPoint.x;
                p.y = -p.y + arrow.screenPoint.y;
            }

            for (int j = 0; j < points.size(); j += 2)
                host.overlay.canvas.drawLine(points.get(j).x, points.get(j).y,
                        points.get(j + 1).x, points.get(j + 1).y, host.overlay.paint);

        }

        // Zero-length arrows, disabled labels and arrows already flagged as labelled get no
        // number.
        if (length == 0 || !textLabel || arrow.labelled) continue;

        switch (labelMode) { // 0: all numbers, 1: selected only, other: none
            case 0: break;
            case 1: if (i>=labelFlags.size() || labelFlags.get(i) == false)
                continue; break;
            default: continue;
        }
        host.overlay.paint.setStyle(Paint.Style.FILL);
        // One decimal place, so 1.94384 knots prints as 1.9.
        DecimalFormat df = new DecimalFormat("########0.0");
        String label = df.format(range);

        host.overlay.rotateCanvas(arrow.screenPoint.x, arrow.screenPoint.y);
        host.overlay.canvas.drawText(label, arrow.screenPoint.x, arrow.screenPoint.y - textSize, host.overlay.paint);
        host.overlay.restoreCanvas();

    }

    }
}
