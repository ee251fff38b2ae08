package com.seltefen.galsazo.graphview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import app.core.GeoUtils;
import app.galsazo.nav.MeteoPlotFragment;

/**
 * Graph view which keeps point style settings but draws no series.
 */
public class PointsGraphView extends GraphView {
    /**
     * This paint, the flags and the radius are only stored and returned here. drawSeries reads
     * none of them.
     */
    private final Paint backgroundPaint;

    private boolean drawBackground;
    private boolean drawDataPoints;
    private float dataPointsRadius = 10f;

    public PointsGraphView(Context context, MeteoPlotFragment parent) {
        // Uses the two-argument base constructor, which takes no title, marker position or
        // viewport loader.
        super(context, parent);

        backgroundPaint = new Paint();
        backgroundPaint.setColor(Color.rgb( 20, 40, 60 ));
        backgroundPaint.setStrokeWidth(dp(2));
        // Set after setColor because Paint.setColor also sets alpha, and Color.rgb alone is fully
        // opaque.
        backgroundPaint.setAlpha(128);
    }

    /**
     * Empty body: series handed to this view produce no lines, fill or marker.
     */
    @Override
    public void drawSeries(Canvas canvas, DataPoint[] values, float graphwidth, float graphheight, float border, double minX, double minY, double diffX, double diffY, float horstart, DataSeries.SeriesStyle style) {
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
        // Paint.setColor replaces the alpha of 128 set in the constructor with the given color's
        // own alpha.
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
