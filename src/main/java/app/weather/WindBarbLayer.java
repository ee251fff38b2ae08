/*
 * Draws tide stations from the grid loader on the overlay. Each visible station first gets its
 * name, then a vertical bar whose length is the station height at the current time times a scale
 * read from preferences. Each bar also gets a crossbar, a chevron chosen by tide type, a square at
 * its base and the height as text. Both passes stop at the first station north of the view, so
 * they rely on stations ordered by ascending latitude.
 */
package app.weather;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;

import app.core.GeoUtils;
import app.overlay.MapContext;

import java.text.DecimalFormat;
import java.util.Calendar;

public class WindBarbLayer extends Layer {

    private Calendar calendar = Calendar.getInstance();
    /**
     * Red until the constructor replaces it with the layer type setting; it is used as the drawing
     * color.
     */
    private int styleIndex = 0xFFFF0000;

    public WindBarbLayer(MapContext context, String modelName, MeteoDataSource forecastSource) {
        super(context, modelName, forecastSource);
        styleIndex = settings.layerType;
    }

    /**
     * Returns 1 when the station is south of the view or outside its longitudes, 0 when it is
     * north of the view, which ends both loops, and 2 when it is visible. When west exceeds east
     * the view spans the antimeridian.
     */
    private char getVisibility(TideStore.TideStation station) {
        if (station.location.getLatitude() < host.overlay.bounds.south)
            return 1; // south of

        if (station.location.getLatitude() > host.overlay.bounds.north)
            return 0; // completed

        // within westOffset-180/180-eastOffset bounds?
        double lon = station.location.getLongitude();
        if((host.overlay.bounds.west > host.overlay.bounds.east &&
                lon < host.overlay.bounds.west &&
                lon > host.overlay.bounds.east) ||
           (host.overlay.bounds.west < host.overlay.bounds.east &&
                (lon < host.overlay.bounds.west ||
                lon > host.overlay.bounds.east)))
            return 1; // outside

        return 2; // visible
    }

    @Override
    public boolean updateScale() {
        double tideScale = -1.0;
        try {
            String string = host.preferences.getString("tideScale", "-1.0");
            tideScale = Double.parseDouble(string);
        } catch (Exception e) {}
        float sequenceBoost = (float) (GeoUtils.spToPixels(1.0f) * 0.8);

        // Pixels per unit of height. Where dp and sp both double, a tideScale of 10 gives 20 px
        // times a boost of 1.6, so 32, and a height of 1.5 draws a 48 px bar.
        double scale = GeoUtils.dpToPixelsDouble(tideScale);
        scale *= sequenceBoost;
        int diameter = (int) (scale);

        calendar.setTimeInMillis(host.currentTime);
        Point p;

        // One-slot array that heightAt fills with the type code read by the chevron drawing below.
        int[] tideType = new int[1];

        host.overlay.paint.setAntiAlias(true);
        float textSize = GeoUtils.dpToPx(15);
        textSize = GeoUtils.spToPixels(textSize);

        float strokeWidth = GeoUtils.dpToPx(2);
        strokeWidth *= sequenceBoost;
        float tick = GeoUtils.dpToPx(20);
        tick *= sequenceBoost;
        float box = GeoUtils.dpToPx(12);
        box *= sequenceBoost;

        host.overlay.paint.setTextSize(textSize);
        host.overlay.paint.setTextAlign(Paint.Align.CENTER);

        host.overlay.paint.setStrokeJoin(Paint.Join.ROUND);
        host.overlay.paint.setStrokeCap(Paint.Cap.ROUND);
        host.overlay.paint.setStrokeWidth(strokeWidth*2);

        // Names
        for (TideStore.TideStation tide : ((GridLoadTask)data).gridLoader.tides) {
            if (getVisibility(tide) == 0) // completed
                break;

            if (getVisibility(tide) == 1) // not visible
                continue;

            p = host.overlay.projectToBufferPixel(tide.location);

            // Names are filled in the layer color unless the stroke width is zero, which gives
            // white filled and stroked text. Anti-aliasing is off only while the name is drawn.
            if (0f == strokeWidth) {
                host.overlay.paint.setColor(Color.WHITE);
                host.overlay.paint.setStyle(Paint.Style.FILL_AND_STROKE);
            } else {
                host.overlay.paint.setColor(styleIndex);
                host.overlay.paint.setStyle(Paint.Style.FILL);
            }

            host.overlay.paint.setAntiAlias(false);
            host.overlay.rotateCanvas(p.x,p.y);
            // The name sits 1.2 text sizes below the station.
            host.overlay.canvas.drawText(tide.label,
                    p.x,
                    p.y + 1.2f*textSize,
                    host.overlay.paint);
            host.overlay.restoreCanvas();
            host.overlay.paint.setAntiAlias(true);
        }

        // Barbs, values
        for (TideStore.TideStation tide : ((GridLoadTask)data).gridLoader.tides) {
            if (getVisibility(tide) == 0) // completed
                break;
            if (getVisibility(tide) == 1) // not visible
                continue;

            float value = tide.heightAt(calendar, tideType);
            p = host.overlay.projectToBufferPixel(tide.location);

            DecimalFormat df = new DecimalFormat("########0.0");
            String label = df.format(value);

            host.overlay.rotateCanvas(p.x,p.y);
            // Two passes over the same shapes: the first at full stroke width in white, the second
            // at width 0 in the layer color on top, so each mark gets a white outline.
            float[] penWidths = {strokeWidth, 0f};
            for (int w = 0; w < 2; w++) {

                float penWidth = penWidths[w];

                if (penWidth == strokeWidth) {
                    host.overlay.paint.setColor(Color.WHITE);
                    host.overlay.paint.setStyle(Paint.Style.FILL_AND_STROKE);
                } else {
                    host.overlay.paint.setColor(styleIndex);
                    host.overlay.paint.setStyle(Paint.Style.FILL);
                }

                // A negative height gives a negative length, so the bar then extends below the
                // station.
                int length = (int)(diameter * value);
                host.overlay.paint.setStrokeWidth((float) (GeoUtils.dpToPixelsDouble(1.5) + penWidth*2));
                host.overlay.canvas.drawLine(p.x,p.y,p.x,p.y - length, host.overlay.paint);

                host.overlay.canvas.drawLine(p.x - tick/2,p.y - length, p.x + tick/2,p.y - length, host.overlay.paint);

                    // Screen y grows downward, so type 2 joins two points below the bar end to it,
                    // making an upward chevron, and type 1 makes a downward one; other types get
                    // none.
                    if (tideType[0] == 2) {
                        host.overlay.canvas.drawLine(p.x - tick/2, p.y - length + tick/2, p.x, p.y - length, host.overlay.paint);
                        host.overlay.canvas.drawLine(p.x + tick/2, p.y - length + tick/2, p.x, p.y - length, host.overlay.paint);
                    } else if (tideType[0] == 1) {
                        host.overlay.canvas.drawLine(p.x - tick/2, p.y - length - tick/2, p.x, p.y - length, host.overlay.paint);
                        host.overlay.canvas.drawLine(p.x + tick/2, p.y - length - tick/2, p.x, p.y - length, host.overlay.paint);
                    }

                host.overlay.paint.setStrokeWidth(penWidth*2);
                host.overlay.canvas.drawRect(p.x-box/2,p.y-box/2,p.x+box/2,p.y+box/2, host.overlay.paint);

                // The value is written only in the second pass, left-aligned just right of the
                // crossbar and near the bar end.
                if (penWidth == 0) {
                    host.overlay.paint.setTextAlign(Paint.Align.LEFT);
                    host.overlay.paint.setAntiAlias(false);
                    host.overlay.canvas.drawText(label,
                            p.x+tick/2+10.0f,
                            p.y - length + textSize/2.0f,
                            host.overlay.paint);
                    host.overlay.paint.setAntiAlias(true);
                }
            }
            host.overlay.restoreCanvas();

        }
        return true;
    }


}
