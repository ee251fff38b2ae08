/*
 * Chooses which current points to draw as arrows at the host's current time and passes them to
 * drawArrows. Points are scanned from the first one at or north of the view's south edge until one
 * passes the north edge. A point is skipped when it lies outside the view's longitudes or has no
 * data, and the rest are thinned on a grid of 30 dp cells, where each cell keeps only its first
 * point.
 */
package app.weather;

import android.graphics.Point;

import app.core.GeoUtils;
import app.overlay.MapContext;

import java.util.ArrayList;
import java.util.Calendar;

public class CurrentsLayer extends ArrowLayer2 {

    private Calendar calendar = Calendar.getInstance();
    private int styleIndex;
    private boolean useShading;

    public CurrentsLayer(MapContext context, String modelName, MeteoDataSource forecastSource) {
        super(context, modelName, forecastSource);
        // The layer type setting is passed to drawArrows as the paint color, and showLabels as its
        // label switch.
        styleIndex = settings.layerType;
        useShading = settings.showLabels;
    }

    @Override
    public boolean updateScale() {

        ArrayList<CurrentDatabase.CurrentPoint> points = ((LoadTask)data).sourceLoader.points;

        // labelFlags is created only in mode 1 ("selected only"); in other modes it is cleared.
        if ((labelMode = host.preferences.getInt("numberDensityPos", -1))==1)
            labelFlags = new ArrayList<Boolean>();
        else
            labelFlags = null;

        calendar.setTimeInMillis(host.currentTime);

        ArrayList<Arrow> arrows = new ArrayList<Arrow>();

        int dp = GeoUtils.dpToPx(30);
        // One cell more than fits, so a partial cell at the edge still has a slot: 1080 px at 90
        // px per cell gives 13.
        int cp = host.overlay.bufferRect.width()/dp + 1;
        int cr = host.overlay.bufferRect.height()/dp + 1;
        boolean cache[][] = new boolean[cp][cr]; // columns, rows
        for (int c=0; c<cache[0].length; c++) {
            for (int r = 0; r < cache.length; r++) {
                cache[r][c] = false;
            }
        }

        // first point not south of the view; 0 if there is none
        int startIndex=0;
        // This scan and the break at the north edge rely on points being ordered by ascending
        // latitude.
        for (int i=0; i<points.size(); i++) {
            if (points.get(i).position.getLatitude() >= host.overlay.bounds.south) {
                startIndex = i;
                break;
            }
        }

        // Cell indexes count on a grid anchored at projected pixel 0, offset by the cell derived
        // from the buffer position of that pixel. With 90 px cells, p.x 500 and pixelZero.x 3, col
        // is 5 - 3 = 2.
        Point pixelZero = new Point(
                host.overlay.toBufferX(0),
                host.overlay.toBufferY(0));
        pixelZero.x = (int)Math.round(Math.floor(-pixelZero.x / (double)dp));
        pixelZero.y = (int)Math.round(Math.floor(-pixelZero.y / (double)dp));

        for (int i=startIndex; i<points.size(); i++) {
            CurrentDatabase.CurrentPoint point = points.get(i);
            if (point.position.getLatitude() > host.overlay.bounds.north)
                break;

            double lon = point.position.getLongitude();
            // within westOffset-180/180-eastOffset bounds?
            if ((host.overlay.bounds.west > host.overlay.bounds.east &&
                    lon < host.overlay.bounds.west &&
                    lon > host.overlay.bounds.east) ||
                    (host.overlay.bounds.west < host.overlay.bounds.east &&
                            (lon < host.overlay.bounds.west ||
                            lon > host.overlay.bounds.east)))
                continue;

            if (point.getCurrent(calendar) == null)
                continue;

            Point current = new Point();
            Point p = host.overlay.projectToPixel(point.position);

            int px = host.overlay.toBufferX(p.x);
            int py = host.overlay.toBufferY(p.y);

            current.x = px;
            current.y = py;

            int col = Math.max(0,(int)Math.round(Math.floor(p.x /(double)dp))-pixelZero.x);
            int row = Math.max(0,(int)Math.round(Math.floor(p.y /(double)dp))-pixelZero.y);
            // Negative cells were clamped to 0 above, and cells past the grid are dropped.
            if (row >= cache[0].length || col >= cache.length)
                continue;
            if (cache[col][row]) // cell occupied ? -> skip
                continue;
            cache[col][row] = true; // cell free -> occupy

            Arrow arrow = new Arrow();
            arrow.screenPoint = current;
            // Index 0 is the eastward component and index 1 the northward one.
            arrow.eastward  = point.getCurrent(calendar)[0];
            arrow.northward = point.getCurrent(calendar)[1];

            arrows.add(arrow);
            // One true flag per arrow keeps labelFlags parallel, so in mode 1 every drawn arrow is
            // labelled.
            if (labelFlags != null)
                labelFlags.add(true);
        }

        drawArrows(arrows, styleIndex, true, useShading);
        return true;
    }
}
