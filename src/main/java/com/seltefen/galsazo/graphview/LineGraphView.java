package com.seltefen.galsazo.graphview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import app.core.GeoUtils;
import app.galsazo.nav.MeteoPlotFragment;

/**
 * Line Graph View. This draws a chart with lines, optionally filling the area below them.
 */
public class LineGraphView extends GraphView {
    /**
     * Fill paint for the area under the line.
     */
    private final Paint backgroundPaint;
    private boolean drawBackground;
    private boolean drawDataPoints;
    /**
     * Used as a drawCircle radius, so it is in pixels and not scaled by dp.
     */
    private float dataPointsRadius = 10f;

    public LineGraphView(Context context, String title, int markerPos, MeteoPlotFragment parent, MeteoPlotFragment.ViewportLoader viewportLoader) {
        super(context, title, markerPos, parent, viewportLoader);

        backgroundPaint = new Paint();
        backgroundPaint.setColor(Color.rgb( 20, 40, 60 ));
        backgroundPaint.setStrokeWidth(dp(2));
        // Set after setColor because Paint.setColor also sets alpha, and Color.rgb is fully
        // opaque. 128 of 255 is about half transparent.
        backgroundPaint.setAlpha(128);
    }

    /**
     * @param canvas canvas
     * @param values data points
     * @param graphwidth Width of the graph (without paddings)
     * @param graphheight Height of the graph (without paddings)
     * @param border top offset of the graph area
     * @param minX lowest x value
     * @param minY lowest y value
     * @param diffX x difference
     * @param diffY y difference
     * @param horstart horizontal offset of the graph area
     * @param style series style
     */
    @Override
    public void drawSeries(Canvas canvas, DataPoint[] values, float graphwidth, float graphheight, float border, double minX, double minY, double diffX, double diffY, float horstart, DataSeries.SeriesStyle style) {

        paint.setStrokeWidth(style.thickness);
        paint.setColor(style.color);

        // draw data points of the visible area
        double lastEndY = 0d;
        double lastEndX = 0d;
        Path polygon = null;
        if(drawBackground) polygon = new Path();
        float polygonStartX = 0;

        int i=0;
        while (i < values.length) {
            // Maps data to pixels: y = graphheight * (Y - minY) / diffY, then flipped because
            // canvas y grows downward. For example, minY 10, diffY 20, graphheight 200 and value
            // 15 give y 50 and a screen y of border + 150.
            double valY = values[i].getY() - minY;
            double ratY = valY / diffY;
            double y = graphheight * ratY;

            double valX = values[i].getX() - minX;
            double ratX = valX / diffX;
            double x = graphwidth * ratX;

            // A segment is drawn once its end point is reached, so point 0 only seeds lastEnd. A
            // single point draws nothing.
            if (i > 0) {
                // draw data point as line
                double startX = (float) lastEndX + (1 + horstart);
                double startY = (float) (border - lastEndY) + graphheight;
                double endX = (float) x + (1 + horstart);
                double endY = (float) (border - y) + graphheight;

                if(drawDataPoints)
                    canvas.drawCircle((float)startX, (float)startY, dataPointsRadius, paint);
                canvas.drawLine((float)startX, (float)startY, (float)endX, (float)endY, paint);
                if(polygon != null) {
                    // The fill outline starts at the first segment's start and then follows every
                    // segment end.
                    if(i==1) {
                        polygon.moveTo((float)startX, (float)startY);
                        polygonStartX = (float)startX;
                    }
                    polygon.lineTo((float)endX, (float)endY);
                }
            }

            lastEndY = y;
            lastEndX = x;
            i++;
        }

        // The outline is closed by dropping to the bottom edge (border + graphheight) and running
        // back along it to polygonStartX.
        if(polygon != null) {

            // For polygon, drawn at the end (to be above points, lines)

            polygon.lineTo((float) lastEndX + (1 + horstart), border + graphheight);
            polygon.lineTo(polygonStartX, border + graphheight);
            polygon.close();
            canvas.drawPath(polygon, backgroundPaint);
        }


        // Needs two points to interpolate. The marker time is the window centre, truncated to
        // long: minX 1000 and diffX 600 give 1300.
        if(showMarker && (values.length >= 2)) {

            // Display value at marker position, at the center of time window.

            long timepos = (long)(minX + diffX/2);

            // Only if data available.
            if((timepos >= values[0].getX()) && (timepos <= values[values.length-1].getX())) {

                // draw marker line
                float markerX = (float) ((((double) timepos - minX) / diffX) * graphwidth + (1 + horstart));
                // The paint is switched only after all lines and the fill are drawn, so those keep
                // the series color.
                paint.setColor(Color.BLACK);
                paint.setStyle(Paint.Style.FILL);
                canvas.drawLine(markerX, border, markerX, border + graphheight, paint);

                // calc interpolated position
                DataPoint valuePre = null;
                DataPoint valuePost = null;
                int timeIdx = 0;
                // Finds the first pair of neighbours whose times enclose timepos. Values must be
                // ascending in time.
                while (timeIdx < values.length) {
                    if ((timepos >= values[timeIdx].getX()) && (timepos <= values[timeIdx + 1].getX())) {
                        valuePre = values[timeIdx];
                        valuePost = values[timeIdx + 1];
                        break;
                    }
                    timeIdx++;
                }
                double dt = timepos - valuePre.getX();
                double dtot = valuePost.getX() - valuePre.getX();
                // Linear interpolation: pre (100, 2.0), post (200, 4.0) and timepos 150 give 3.0.
                double value = valuePre.getY() + (dt / dtot) * (valuePost.getY() - valuePre.getY());

                double reald = border -(value - minY) / diffY * graphheight + graphheight;
                // The dot has a 2 dp radius. The label baseline sits 5 dp below it, kept at least
                // 14 dp under the top and 2 dp above the bottom edge.
                canvas.drawCircle(markerX, (float) reald, dp(2), paint);

                // display number
                double labelY = Math.min((border+graphheight)-dp(2),Math.max(reald + dp(5), border+dp(14)));
                // String.format uses the default locale, so the decimal separator may be a comma.
                canvas.drawText(String.format("%.2f",value), (float) ((float)markerX + dp(6)),(float)labelY, paint);
            }
        }
    }

    public int getBackgroundColor() {
        return backgroundPaint.getColor();
    }

    public float getDataPointsRadius() {
        return dataPointsRadius;
    }

    public boolean getDrawBackground() {
        return drawBackground;
    }

    /**
     * @return true if there are drawn indicators for the data points on the line
     * @see #setDrawDataPoints(boolean)
     */
    public boolean getDrawDataPoints() {
        return drawDataPoints;
    }

    /**
     * set the color for the background area under the graph line
     * @param color any color
     */
    @Override
    public void setBackgroundColor(int color) {
        // Paint.setColor replaces the alpha of 128 from the constructor with the given color's own
        // alpha.
        backgroundPaint.setColor(color);
    }

    public void setDataPointsRadius(float dataPointsRadius) {
        this.dataPointsRadius = dataPointsRadius;
    }

    /**
     * set if the area under the graph should be filled or not
     * @param drawBackground true if it should paint the background
     */
    public void setDrawBackground(boolean drawBackground) {
        this.drawBackground = drawBackground;
    }

    /**
     * set if the graph should have indicators (circles) for the values or not
     * @param drawDataPoints true if there should be drawn indicators
     */
    public void setDrawDataPoints(boolean drawDataPoints) {
        this.drawDataPoints = drawDataPoints;
    }
}
