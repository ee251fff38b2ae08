/*
 * Draws one vessel target on a map canvas: a dead-reckoned position, a heading triangle, an
 * optional hull outline, a dashed predicted track, a range line and a text label. draw is the only
 * public entry point. It clamps heading, course and speed, moves the reported position forward by
 * the time elapsed since the report, and projects that position to pixels. It then calls the
 * private helpers in a fixed order. The helpers share preallocated points, coordinate arrays, one
 * PlotPath and the two paints passed in, so each helper overwrites the others' scratch data and
 * they run strictly one after another.
 */
package app.navigation;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import app.core.GeoUtils;
import app.core.UnitConverter;
import app.core.UnitConverter.Unit;
import app.overlay.TargetOverlay;
import com.seltefen.osmdroid.views.MapView;
import app.draw.AntiAliasPaint;
import app.draw.Canvas2;
import app.draw.DashEffect;
import app.draw.PlotPath;
import app.geo.GeoPoint;
import measure.Metrics;
import nmea.TrackPainter;
import nmea.VesselTarget;

public class HeadingOverlay
{
    private TargetOverlay settings;  // overlay display settings
    private final VesselTarget target;
    private final AntiAliasPaint fillPaint, textPaint; // paints to use

    private final Point centerPoint = new Point();
    private final Point scratchPoint = new Point(); // reused to avoid allocating new points every time
    private final Point scratchPoint2 = new Point(); // reused to avoid allocating new points every time
    private final Rect labelBounds = new Rect();

    /**
     * Dead-reckoned display position, set by draw and read later by drawConnector.
     */
    private final GeoPoint headPoint = new GeoPoint(0, 0);
    /**
     * Scratch output of destinationPoint in both draw and drawConnector.
     */
    private final GeoPoint offsetPoint = new GeoPoint(0, 0);
    private double[] pathCoords = new double[3*4]; // six projected x/y pairs

    private int radiusDp = 10; // symbol size in dp
    private double[] arrowCoords; //
    /**
     * One path reused by drawArc, drawPolygon and drawArrow; each of them resets it and reattaches
     * it to the canvas before adding points.
     */
    private PlotPath path ; // poly path
    private DashEffect dsh; // dashed line
    private final GeoPoint[] arcPoints;

    private Point tipPoint , leftPoint , rightPoint;

    /**
     * The two paints come from the caller and are shared with it; every draw changes their colour,
     * style and stroke settings.
     */
    public HeadingOverlay(TargetOverlay current, VesselTarget checked,
                          AntiAliasPaint target_cache, AntiAliasPaint label_cache)
    {
        settings = current;
        target = checked;

        fillPaint = target_cache;
        textPaint = label_cache;

        // Holds the five outline vertices; drawPolygon overwrites them in place with screen
        // coordinates on each call.
        arrowCoords = new double[2 * 5]; // five x/y pairs
        path = new PlotPath(); // used for any shape
        // Dash pattern of 10 on and 10 off, starting at phase 0.
        dsh = new DashEffect(new float[]{ 10, 10 }, 0, 1);

        // Indices 0 to 5 hold the predicted track and index 6 the connector endpoint.
        arcPoints = new GeoPoint[7];

        for (int i = 0; i < 7; i++)
            arcPoints[i] = new GeoPoint(0, 0);

        tipPoint = new Point();
        leftPoint = new Point();
        rightPoint = new Point();
    }

    /**
     * draw line from head to its projection point
     * @param projection
     * @param canvas
     * @param myOverlayItem
     * @param withArc
     */
    private void drawConnector( MapView.Projection projection,
                                Canvas2 canvas, TrackPainter myOverlayItem, boolean withArc)
    {
        // The relative bearing is converted from radians to degrees, as every destinationPoint
        // call in this class does.
        double length = target.getRange();
        float relativeRad = (float) target.getRelativeBearing(); // in radians

        // relative endpoint of CPA range line;
        float relAngleDeg = (float) (relativeRad * 180 / Math.PI);
        // Starts from headPoint, so this must run after draw has positioned it for the current
        // frame.
        GeoUtils.destinationPoint(headPoint, (float) length, relAngleDeg, offsetPoint);

        // When a predicted track was drawn, the endpoint also becomes the seventh arc point;
        // drawArc fills only indices 0 to 5.
        if (withArc)
            arcPoints[6].setCoordsE6(offsetPoint.getLatitudeE6(), offsetPoint.getLongitudeE6());

        projection.toPixels(offsetPoint, scratchPoint);
        projection.toPixels(headPoint, scratchPoint2);

        // The line is drawn, and the item marked highlighted, only when the CPA distance is at or
        // below the item's line width. Otherwise the method only computes positions.
        if (target.getCpaDistance() <= myOverlayItem.getLineWidth())
        {
            canvas.drawLine(scratchPoint2.x, scratchPoint2.y,
                    scratchPoint.x,scratchPoint.y,
                    myOverlayItem.getSecondaryPaint());

            myOverlayItem.setHighlighted(true);
        }

    }

    /**
     * draw the dashed predicted track
     */
    private void drawArc( MapView.Projection projection,
                          Canvas2 canvas, int color, float knots, float relBearingRad)
    {
        // start at the target position
        arcPoints[0].setCoordsE6((int) (1E6 * Math.toDegrees(target.getLatitudeRadians())),
                (int) (1E6 * Math.toDegrees(target.getLongitudeRadians())));

        // Each of the five steps extends the previous point by 10*knots*60/5 = 120*knots along the
        // same bearing, so the six points lie on one straight line. For example, knots 2 gives 240
        // per step and 1200 in total.
        for (int step = 1; step < 6; step++)
        {
            double length = 10 * knots * 60 / 5; // distance per step

            float relativeBearingDeg = (float) (relBearingRad * 180 / Math.PI);

            GeoUtils.destinationPoint(arcPoints[step-1], (float) length, relativeBearingDeg, arcPoints[step]);
        }

        // The arc array is handed to the target and the target is marked active; draw marks it
        // inactive whenever no track is drawn.
        target.setHistory(arcPoints);

        target.setActive(true);


        // black dot on each point
        for (int i = 0; i < 2*6; i += 2)
        {
            // The loop steps through the coordinate array two values at a time, so i/2 selects arc
            // point 0 to 5. Each projected point is stored and marked with a 2 dp black dot.
            projection.toPixels(arcPoints[i / 2], scratchPoint);

            pathCoords[i] = scratchPoint.x;
            pathCoords[i + 1] = scratchPoint.y;

            fillPaint.setColor(Color.BLACK);
            fillPaint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(scratchPoint.x, scratchPoint.y, GeoUtils.dpToPx(2), fillPaint); // center dot
        }

        // The path is rebuilt from the stored pixels; close() joins the last point back to the
        // first.
        path.reset();
        path.attachTo(canvas);

        path.moveTo(pathCoords[0], pathCoords[1]);
        path.lineTo(pathCoords[2], pathCoords[3]);
        path.lineTo(pathCoords[4], pathCoords[5]);
        path.lineTo(pathCoords[6], pathCoords[7]);
        path.lineTo(pathCoords[8], pathCoords[9]);
        path.lineTo(pathCoords[10], pathCoords[11]);
        path.close();

        // These stroke settings change the shared paint; only the dash effect is cleared
        // afterwards, so colour, style, cap and the 1 dp width stay on the paint.
        fillPaint.setColor(color);
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.STROKE);
        fillPaint.setPathEffect(dsh);
        fillPaint.setStrokeCap(Paint.Cap.SQUARE);
        fillPaint.setStrokeWidth(GeoUtils.dpToPx(1));
        canvas.drawPath(path, fillPaint);
        fillPaint.setPathEffect(null);
    }

    private void drawLabel( Canvas2 canvas, float graphX, float graphY,
                            float knots, Unit speedUnit, float scroll_x, float mapRotation)
    {
        String endString = target.getSubtitle();
        String speedString = "";
        // Speed text appears only for a positive speed with showSpeed on; the speed arrives in m/s
        // and is converted to the chosen unit.
        boolean withSpeed = knots >  0 && settings.showSpeed;
        if (withSpeed)
        {
            double speed;
            speed = UnitConverter.convertFloat(knots, Unit.MPS, speedUnit);
            String speedUnitName = UnitConverter.symbolOf(speedUnit);
            speedString =  String.format("%.1f", speed).replace(",",".") + " " + speedUnitName; // decimal point
        }

        if (endString.equals("") && speedString.equals(""))
            return; // no text to draw -> quit

        textPaint.setColor(Color.argb(70, 255, 255, 255));
        textPaint.setStyle(Paint.Style.FILL);

        // label location below the symbol
        float relativeTextX = graphX;
        // The label sits 1.5 symbol radii below the centre; for example, if dpToPx(10) returns 20,
        // the offset is 30 px.
        float labelOffset = (float) (1.5d * GeoUtils.dpToPx(radiusDp)) ;
        float relativeTextY = graphY + labelOffset;


        String topString = "";

        // With tracking on, the label is the trimmed subtitle with the speed appended in
        // parentheses; otherwise it is the speed alone. An empty result draws nothing.
        if (settings.trackingEnabled)
        {
            if (!(endString.trim().equals("")))
                topString = endString.trim();
            if (withSpeed)
                topString += " (" + speedString + ")";
        } else // speed only
        {
            if (withSpeed)
                topString = speedString;
        }


        if (topString.isEmpty())    return;

        // The state is saved so that the rotation, which counter-turns the map orientation around
        // the symbol centre, is undone by restore and does not affect later drawing.
        canvas.save();

        if (mapRotation != 0)
            canvas.rotate(mapRotation, graphX, graphY);

        // calculate text size
        textPaint.setTextSize(scroll_x);
        // Half the measured width, so the box and the text are centred on graphX.
        float textWidth = textPaint.measureText(topString) / 2;
        float graphYBuf = textPaint.getTextSize() + 2; // top buffer
        int edgeBufferDp = 3;
        int edgeBufferPx = GeoUtils.dpToPx(edgeBufferDp);

        // The box covers the text plus a 3 dp margin on each side. Vertically it runs from the
        // label offset down by one text height plus 2 px, and it is filled with white at alpha 70.
        labelBounds.set((int) (graphX - textWidth -  edgeBufferPx), (int) (graphY  + labelOffset -  edgeBufferPx),
                (int) (graphX + textWidth + edgeBufferPx), (int) (graphY  + labelOffset + graphYBuf +  edgeBufferPx));
        canvas.drawRect(labelBounds, textPaint);

        textPaint.setColor(Color.DKGRAY);
        textPaint.setStyle(Paint.Style.STROKE);
        textPaint.setStrokeWidth(1);
        // The leader line runs from the symbol centre down to 3 px above the top of the label.
        canvas.drawLine(relativeTextX, graphY, relativeTextX, relativeTextY - 3, textPaint);

        textPaint.setColor(Color.BLACK);
        textPaint.setStyle(Paint.Style.FILL);
        // The baseline lands at graphY + labelOffset + text size, which is the bottom of the text
        // area inside the box.
        canvas.drawText(topString, relativeTextX - textWidth, relativeTextY + graphYBuf - 2, textPaint);
        canvas.restore();
    }

    /**
     *  ship outline polygon from the reference position offsets
     * @param centerX
     * @param centerY
     */
    private void drawPolygon(MapView.Projection projection,
                             Canvas2 canvas, int fillcolor, int centerX,
                             int centerY, float rotRad, int flags[])
    {
        // Pixels per meter at the screen centre; it scales the outline offsets, which treats them
        // as meters.
        float resolution = computeScale(projection,
                canvas.getWidth(), canvas.getHeight());

        // When only flags 1 and 3 are nonzero, they are used as bow and stern distances, giving a
        // symmetric pointed outline. For example, 10 and 5 give (0,-15), (5,-10), (5,10), (-5,10),
        // (-5,-10), with the point at negative y.
        if (      flags[0] == 0 &&       flags[2] == 0 &&
                 flags[1] != 0 &&                 flags[3] != 0)
        {
            int to_bow = flags[1];
            int to_stern = flags[3];
            arrowCoords[0] = 0;
            arrowCoords[1] = -( to_bow + to_stern);
            arrowCoords[2] = to_stern;
            arrowCoords[3] =   -to_bow;
            arrowCoords[4] = to_stern;
            arrowCoords[5] = to_bow;
            arrowCoords[6] = -to_stern;
            arrowCoords[7] = to_bow;
            arrowCoords[8] = -to_stern;
            arrowCoords[9] =   -to_bow;

        } else
        {

            // Otherwise the flags are read as bow, stern, port and starboard distances. For
            // example, 10, 20, 4, 6 give dx=1, dy=5, ay=5 and the points (1,-10), (6,-5), (6,20),
            // (-4,20), (-4,-5). Integer division truncates odd sums.
            int to_starboard = flags[3];
            int to_bow = flags[0]; // bow along the negative y axis
            int to_port = flags[2];
            int to_stern = flags[1];

            int dx = (to_starboard - to_port) / 2;
            int dy = (to_port + to_starboard) / 2;
            int ay = to_bow - dy;

            arrowCoords[0] = dx;
            arrowCoords[1] = -to_bow;
            arrowCoords[2] = to_starboard;
            arrowCoords[3] = -ay;
            arrowCoords[4] = to_starboard;
            arrowCoords[5] = to_stern;
            arrowCoords[6] = -to_port;
            arrowCoords[7] = to_stern;
            arrowCoords[8] = -to_port;
            arrowCoords[9] = -ay;
        }

        // Each pair is rotated by rotRad with the standard 2D rotation, then scaled and shifted in
        // place, so arrowCoords holds screen pixels after the loop.
        double sinValue = Math.sin(rotRad);
        double cosValue = Math.cos(rotRad);


        for (int i = 0; i < 2 * 5; i += 2) // x/y pairs
        {

            double xi = arrowCoords[i];
            double eta = arrowCoords[i + 1];

            // rotate, scale and move to the screen position
            double rotatedX = xi * cosValue + -sinValue * eta;
            double rotatedY = xi * sinValue + eta * cosValue;

            arrowCoords[i] = rotatedX * resolution + centerX;
            arrowCoords[i + 1] = resolution * rotatedY + centerY;

        }

        path.reset();
        path.attachTo(canvas);

        path.moveTo(arrowCoords[0], arrowCoords[1]);
        path.lineTo(arrowCoords[2], arrowCoords[3]);
        path.lineTo(arrowCoords[4], arrowCoords[5]);
        path.lineTo(arrowCoords[6], arrowCoords[7]);
        path.lineTo(arrowCoords[8], arrowCoords[9]);
        path.close();

        // half transparent fill
        int alpha = 127;
        int r = Color.red(fillcolor);
        int g = Color.green(fillcolor);
        int b = Color.blue(fillcolor);
        // The fill keeps the colour's RGB at half alpha; the black outline that follows uses
        // whatever stroke width the shared paint currently has.
        int transparentColor = Color.argb(alpha, r, g, b);
        fillPaint.setColor(transparentColor);
        fillPaint.setStyle(Paint.Style.FILL);

        canvas.drawPath(path, fillPaint);

        fillPaint.setStyle(Paint.Style.STROKE);
        fillPaint.setColor(Color.BLACK);
        canvas.drawPath(path, fillPaint);
    }



    /**
     * triangle symbol around the screen position
     * @param graphX
     * @param graphY
     */
    private void drawArrow(Canvas2 canvas, int fillcolor, int linelength,
                           int graphX,
                           int graphY, float speed,
                           float heading, boolean isVirtual)
    {
        // Unrotated triangle: the tip is two radii above the centre and the base corners are one
        // radius below it and one to each side.
        tipPoint.set(0, (int) (-2 * linelength));
        leftPoint.set(-linelength, linelength);
        rightPoint.set(linelength, linelength);

        // screen y axis points down, so rotating by the heading turns clockwise from north

        double cosValue = Math.cos(heading);
        double sinValue = Math.sin(heading);
        // The rotation truncates to whole pixels. For example, linelength 10 and heading π/2 turn
        // the tip (0,-20) into (20,0), so it points east.
        tipPoint.set((int) (cosValue * tipPoint.x + -sinValue * tipPoint.y),
                (int) (sinValue * tipPoint.x + cosValue * tipPoint.y));
        leftPoint.set((int) (cosValue * leftPoint.x + -sinValue * leftPoint.y),
                (int) (sinValue * leftPoint.x + cosValue * leftPoint.y));
        rightPoint.set((int) (cosValue * rightPoint.x + -sinValue * rightPoint.y),
                (int) (sinValue * rightPoint.x + cosValue * rightPoint.y));

        tipPoint.offset(graphX, graphY);
        leftPoint.offset(graphX, graphY);
        rightPoint.offset(graphX, graphY);

        path.reset();
        path.attachTo(canvas);

        path.moveTo(tipPoint.x, tipPoint.y);
        path.lineTo(leftPoint.x, leftPoint.y);
        path.lineTo(rightPoint.x, rightPoint.y);
        path.close();

        fillPaint.setColor(fillcolor);
        fillPaint.setStyle(Paint.Style.FILL);

        canvas.drawPath(path, fillPaint);

        fillPaint.setStyle(Paint.Style.STROKE);
        // The outline is cyan for virtual targets and black otherwise.
        fillPaint.setColor(isVirtual ? Color.CYAN : Color.BLACK);
        canvas.drawPath(path, fillPaint);
    }

    // pixels per meter around the screen center
    private float computeScale(MapView.Projection projection, int width, int height)
    {
        int centerX = width / 2;
        int centerY = height / 2;
        int delta = 100; // hundred pixels left and right of the center

        float resolution = 1; // just a fallback

        // Converts two screen points 200 px apart on the centre row to geo positions and divides
        // 200 by their distance; for example, 400 m gives 0.5 px/m.
        Metrics geoBiasStart = projection.fromPixels(centerX - delta, centerY);
        Metrics geoBiasEnd = projection.fromPixels(centerX + delta, centerY);
        int pixelLength = ((GeoPoint) geoBiasStart).distanceTo(geoBiasEnd);
        // A zero distance keeps the fallback of 1 and avoids dividing by zero.
        if (pixelLength > 0)
            resolution = (float) (2 * delta) / pixelLength;

        return resolution;
    }

    public void draw(MapView mapView, Canvas2 canvas, Unit speedUnit, TrackPainter myOverlayItem, float textSize)
    {
        // A heading outside [0, 2π) is treated as 0, and a course outside that range falls back to
        // the clamped heading. A speed that is not positive or not below the upper bound becomes
        // 0.
        final float heading_rad = target.getHeading();

            // limited to < 360°
            final float heading1 = (heading_rad >= 0 && heading_rad < (2 * Math.PI)) ? heading_rad : 0;
            MapView.Projection projection = mapView.getProjection(); // for conversion

            // limit heading and course
            final float course = (target.getCourse() >= 0 && target.getCourse() < (2 * Math.PI)) ?
                    target.getCourse() : heading1;

            // limit ais speed
            final float speed = (target.getSpeed() < 55.14785236347939 && target.getSpeed() > 0) ?
                    target.getSpeed() : 0; // meters per second

            // A nonnegative symbol code replaces the target colour with its symbol category value.
            int fillcolor = target.getColor();

            if (target.getSymbolCode() >= 0)
                fillcolor = target.getSymbolCategory();

            // The position is dead-reckoned using the clamped speed and heading.
            long timeElapsedSecs = (System.currentTimeMillis() - target.getTimestamp()) / 1000;
            // Elapsed time is truncated to whole seconds; for example, 5 m/s over 30 s moves the
            // shown position 150 m along the heading.
            float traveledDistance = speed * timeElapsedSecs;

            // headPoint is refilled from the target's position on each draw before any offset is
            // added. At 0.1 m/s or below it stays at the reported position.
            target.copyPositionTo(headPoint);
            if (speed > 0.1)
            {
                // move the displayed head position by the distance travelled since the last report
                GeoUtils.destinationPoint(headPoint, traveledDistance, (float) (heading1 * 180 / Math.PI), offsetPoint);
                headPoint.setCoordsE6(offsetPoint.getLatitudeE6(), offsetPoint.getLongitudeE6());
            }

            // centerPoint is the pixel anchor for the outline, the arrow and the label.
            projection.toPixels(headPoint, centerPoint);

            // draw the ship outline polygon
            if (settings.showLabels && target.getFlags() != null)
                drawPolygon(projection, canvas, fillcolor, centerPoint.x, centerPoint.y, course, target.getFlags());

            // The triangle is always drawn and, like the outline, is turned by course rather than
            // heading.
            int linelength = GeoUtils.dpToPx(radiusDp);
            drawArrow(canvas, fillcolor, linelength, centerPoint.x, centerPoint.y, speed, course, target.isVirtual());


            // arc
            boolean withArc = false;
        // The predicted track follows heading rather than course and needs a speed above 0.1 with
        // showCourse on; otherwise the target is marked inactive.
        if (speed > 0.1 && settings.showCourse)
            {
                withArc = true;
                drawArc(projection, canvas, Color.DKGRAY, speed, heading1);
            } else
                target.setActive(false);

            // Runs after drawArc, so the connector endpoint can fill arc point 6.
            if (settings.highlight && speed > 0.1)
                drawConnector(projection, canvas, myOverlayItem, withArc);

        // draw text label only if the speed filter allows it
        if (!settings.filterBySpeed || (settings.filterBySpeed && speed > settings.getMinSpeed()))
            drawLabel(canvas, centerPoint.x, centerPoint.y, speed, speedUnit,
                    textSize, -mapView.getMapOrientation());
    }
}
