/*
 * Shades the map with precipitation values once the base scaling succeeds and an interpolation
 * fraction other than -1 exists.
 */
package app.weather;

import app.core.GeoUtils;
import app.overlay.MapContext;

public class PrecipitationLayer extends IsoLinesBase {

    public PrecipitationLayer(MapContext context, String modelName, MeteoDataSource forecastSource) {
        super(context, modelName, forecastSource);
    }

    @Override
    public boolean updateScale() {
        GeoUtils.trace();
        // A false from either check skips drawing and is returned to the caller.
        if (!super.updateScale())
            return false;

        if (data.interpolationFraction == -1)
            return false;

        int px = GeoUtils.dpToPx(15);
        return drawOverlay(getClass().getName(),px, 1.0f, 0x60000000, colorStops, false);
    }

    @Override
    protected float valueAt(int index) {
        return data.getValue(MeteoDataSource.Parameter.Precipitation, index);
    }

}
