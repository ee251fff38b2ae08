/*
 * Draws a wave marker (triangle arrow, label, or both) at each visible grid point of the wave
 * data. maxWaveHeight and prevMaxWave are static, so all WaveLayer instances share them.
 * updateScale moves a nonzero maxWaveHeight into prevMaxWave and clears it, then collects the
 * largest period-derived length of this pass in the instance field maxWave. release folds maxWave
 * into maxWaveHeight, so each pass sizes its arrows from the maximum of earlier passes.
 */
package app.weather;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

import java.util.ArrayList;

import app.core.GeoUtils;
import app.draw.AntiAliasPaint;
import app.geo.GeoPoint;
import app.overlay.MapContext;

public class WaveLayer extends Layer {
    private double stepX, stepY;
    private static float maxWaveHeight, prevMaxWave;
    private float maxWave = 0;
    private Point lastPoint = new Point();
    /**
     * gridSpacing is defaultSpacing, scaled by the overlay once at construction.
     */
    private int gridSpacing, defaultSpacing = 60;
    private int strokeWidth = 2;
    private int color = 0xff0080c0;
    private boolean showArrows, showLabels;
    boolean showDebug = false;
    private float scale = 1;

    public WaveLayer(MapContext mc, String id, MeteoDataSource met) {
        super(mc, id, met);
        // Settings fields map as follows: layerType gives the stroke colour, visible switches
        // arrows, showLabels switches labels, and speedFactor gives the user factor scale.
        color = settings.layerType;
        showArrows = settings.visible;
        showLabels = settings.showLabels;
        scale = settings.speedFactor;
        gridSpacing = mc.overlay.scaleInt(defaultSpacing);
    }

    @Override
    public boolean updateScale() {
        GeoUtils.trace();
        // Hands the maximum gathered by release into prevMaxWave for this pass's arrow sizing. A
        // zero maximum leaves the previous value in place.
        if (maxWaveHeight != 0) {
            prevMaxWave = maxWaveHeight;
            maxWaveHeight = 0;
        }
        if (super.updateScale() && data.interpolationFraction != -1) {
            // Grid step in data units, so sampled points land about gridSpacing pixels apart.
            stepX = gridSpacing / scaleX;
            stepY = gridSpacing / scaleY;
            // Column comes from index % columnCount and gives the latitude; row comes from index /
            // columnCount and gives the longitude.
            int[] indices = findVisibleIndices(stepX, stepY);
            int[] latitudes = new int[indices.length], longitudes = new int[indices.length];
            int[] directionsX = new int[indices.length], directionsY = new int[indices.length];
            int[] peakDurations = new int[indices.length];
            boolean[] indexIsValid = new boolean[indices.length];
            for (int i = 0; i < indices.length; i++) {
                int index = indices[i];
                if (data.isValidIndex(index)) {
                    // Coordinates and components are stored as integers scaled by 1e6 and divided
                    // back before use. The user scale factor is applied when sizing the arrows.
                    latitudes[i] = (int)(data.latitudes[index % data.columnCount] * 1000000);
                    longitudes[i] = (int)(data.longitudes[index / data.columnCount] * 1000000);
                    directionsX[i] = (int)(data.getValue(MeteoDataSource.Parameter.WavesHeightXComp, index) * 1000000);
                    directionsY[i] = (int)(data.getValue(MeteoDataSource.Parameter.WavesHeightYComp, index) * 1000000);
                    peakDurations[i] = (int)(data.getValue(MeteoDataSource.Parameter.WavesPeriod, index) * 1000000);
                    indexIsValid[i] = true;
                }
                else
                    indexIsValid[i] = false;
            }
            for (int i = 0; i < indexIsValid.length; i++)
                if (indexIsValid[i]) {
                    // Example: period 8 s with scale 1 gives 64 × 1.5613 ≈ 99.9.
                    float peakDuration = peakDurations[i] / 1000000.0f * scale;
                    // wave length derived from the period
                    float length = (float)(peakDuration * peakDuration * 1.5613099917314934);
                    if (length > maxWave)
                        maxWave = length;
                }
            // Sizes arrows so the previous pass's longest one spans 0.6 of gridSpacing when scale
            // is 1. For example, 60 / 100 × 0.6 = 0.36, and 100 × 0.36 = 36 pixels.
            double arrowScale = gridSpacing / prevMaxWave * 0.6;
            if (showArrows || showLabels)
                for (int i = 0; i < latitudes.length; i++)
                    if (indexIsValid[i]) {
                        // The GeoPoint is built from the 1e6-scaled integers, longitude first.
                        Point p = host.overlay.projectToBufferPixel(new GeoPoint(longitudes[i], latitudes[i]));
                        lastPoint = p;
                        drawArrow(directionsX[i] / 1000000.0,
                                directionsY[i] / 1000000.0, peakDurations[i] / 1000000.0, p.x, p.y, arrowScale);
                    }
            return true;
        }
        else
            return false;
    }

    /**
     * Runs between passes so the maximum of this pass is ready for the next updateScale.
     */
    @Override
    public void release() {
        maxWaveHeight = Math.max(maxWaveHeight, maxWave);
        maxWave = 0;
    }

    /**
     * x1 and y1 are the wave components, and their magnitude is shown as metres. The triangle has
     * a base half-width of 7 × magnitude × scale × arrowScale. Its apex lies along local +y at
     * length × scale² × arrowScale.
     */
    void drawArrow(double x1, double y1, double peakDuration, int x2, int y2, double scale) {
        Paint paint = new AntiAliasPaint();
        paint.setAntiAlias(true);
        paint.setStrokeCap(Paint.Cap.ROUND);
        double speed = Math.sqrt(Math.pow(x1, 2) + Math.pow(y1, 2));
        double length = (float) (peakDuration * peakDuration * 1.5613099917314934);
        if (showArrows)
        {
            float leadingLine = (float)(speed * this.scale * scale) * 7.0F;
            ArrayList<Vector2> arrow = new ArrayList<>();
            arrow.add(new Vector2(-leadingLine,0));
            arrow.add(new Vector2(0,(float)(length * this.scale * this.scale * scale)));
            arrow.add(new Vector2(leadingLine,0));
            double angle = Math.atan2(y1, x1);
            // Each vertex is rotated by converting to polar form and adding this angle. The apex
            // ends up pointing opposite to (x1,y1): components (1,0) put it at (-L,0), which is to
            // the left on screen.
            double rotation = angle - Math.PI / 2 + Math.PI;
            for (Vector2 v : arrow)
            {
                double arrowAngle = Math.atan2(v.y, v.x);
                double arrowLength = Math.sqrt(v.x * v.x + v.y * v.y);
                v.x = (float)(Math.cos(rotation + arrowAngle) * arrowLength);
                v.y = (float)(Math.sin(rotation + arrowAngle) * arrowLength);
            }
            for (Vector2 v : arrow) {
                v.x += x2;
                // Flips y for screen space, where y grows downward, and moves the triangle to the
                // grid point.
                v.y = y2 - v.y;
            }

            paint.setColor(color);
            Path p = new Path();
            p.moveTo(arrow.get(0).x, arrow.get(0).y);
            for (int i = 1; i < arrow.size(); i++)
                p.lineTo(arrow.get(i).x, arrow.get(i).y);
            // The closed triangle is stroked as an outline, not filled.
            p.close();
            paint.setDither(true);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(Paint.Join.BEVEL);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeWidth(host.overlay.scaleFloat(1.5f));
            host.overlay.canvas.drawPath(p, paint);
        }
        if (showLabels) {
            paint.setStrokeWidth(host.overlay.scaleFloat(0.5f));
            paint.setStyle(Paint.Style.FILL);
            paint.setTextSize(GeoUtils.spToPixels(host.overlay.scaleInt(ForecastSources.defaultSize)));
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setColor(Color.BLACK);
            host.overlay.rotateCanvas(x2, y2);
            // String.format follows the default locale, so the decimal separator can vary. The
            // period is truncated to whole seconds: magnitude 1.24 and period 8.7 show "1.2m 8s",
            // one text size above the point.
            host.overlay.canvas.drawText("" + String.format("%.1f", speed) + "m " + (int)peakDuration + "s", x2, y2 - paint.getTextSize(), paint);
            host.overlay.restoreCanvas();
        }
    }

    /**
     * A mutable point that drawArrow rotates and translates in place.
     */
    class Vector2 {
        float x, y;

        public Vector2(float x2, float v) {
            x = x2;
            y = v;
        }
    }
}
