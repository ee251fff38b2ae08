/*
 * Builds and draws current arrows for the visible part of the data grid. The constructor scales
 * the arrow spacing for the overlay and copies drawing options from the layer settings.
 * updateScale picks grid indices spaced that far apart and makes one Arrow for each valid index,
 * taking eastward and northward values from CurrentU and CurrentV. It optionally marks which
 * arrows get labels, projects each arrow to buffer pixels and hands the list to drawArrows.
 */
package app.weather;

import app.core.GeoUtils;
import app.geo.GeoPoint;
import app.overlay.MapContext;

import java.util.ArrayList;

public class CurrentLayer extends ArrowLayer2 {
    private double arrowSpacing = 35.0d;
    ArrayList<Arrow> arrows = new ArrayList<>();
    private int color = -16744448;
    private boolean filled;
    private boolean showHeads;
    private boolean showLabels;

    public CurrentLayer(MapContext mapContext, String name, MeteoDataSource meteoDataSource) {
        super(mapContext, name, meteoDataSource);
        // Spacing is converted to overlay scale once here; updateScale then divides it by scaleX
        // and scaleY for each axis.
        this.arrowSpacing = mapContext.overlay.scaleDouble(this.arrowSpacing);
        LayerSettings layerSettings = this.settings;
        this.color = layerSettings.layerType;
        this.showLabels = layerSettings.visible;
        this.showHeads = layerSettings.showLabels;
        this.filled = layerSettings.reversed;
    }

    @Override
    public boolean updateScale() {
        GeoUtils.trace();
        // When the base update fails or interpolationFraction is -1, nothing is rebuilt or drawn.
        if (!super.updateScale() || this.data.interpolationFraction == -1.0d) {
            return false;
        }
        int[] visibleIndices = findVisibleIndices(this.arrowSpacing / ((double) this.scaleX), this.arrowSpacing / ((double) this.scaleY));
        this.labelMode = host.preferences.getInt("numberDensityPos", -1);
        if (this.labelMode == 1) {
            // labelFlags is only built in mode 1. In other modes it is dropped, so no flags
            // are appended to an earlier list.
            this.labelFlags = new ArrayList<>();
        } else {
            this.labelFlags = null;
        }
        this.arrows.clear();
        for (int i : visibleIndices) {
            if (this.data.isValidIndex(i)) {
                Arrow arrow = new Arrow();
                MeteoDataSource source = this.data;
                // Row i / columnCount picks from longitudes and column i % columnCount from
                // latitudes, each scaled by one million. For example, columnCount 10 and i = 23
                // use longitudes[2] and latitudes[3].
                arrow.coords = new GeoPoint((int) (source.longitudes[i / source.columnCount] * 1000000.0d), (int) (source.latitudes[i % source.columnCount] * 1000000.0d));
                arrow.eastward = this.data.getValue(MeteoDataSource.Parameter.CurrentU, i);
                arrow.northward = this.data.getValue(MeteoDataSource.Parameter.CurrentV, i);
                this.arrows.add(arrow);
                // One flag is added for each arrow added, so labelFlags stays index-aligned with
                // arrows.
                ArrayList<Boolean> flags = this.labelFlags;
                if (flags != null) {
                    int columns = this.data.columnCount;
                    int column = i % columns;
                    int row = i / columns;
                    // Label every fourth arrow, in a staggered pattern.
                    if (((column % 4 == 0 && row % 4 == 0) || (column % 4 == 2 && row % 4 == 2))) {
                        // Example: column 6, row 2 is labelled; column 2, row 0 is not.
                        flags.add(Boolean.valueOf(true));
                    } else {
                        flags.add(Boolean.valueOf(false));
                    }
                }
            }
        }
        // Screen points are recomputed from the stored coords on each update.
        for (Arrow arrow : this.arrows) {
            arrow.screenPoint = host.overlay.projectToBufferPixel(arrow.coords);
        }
        drawArrows(this.arrows, this.color, this.showLabels, this.showHeads);
        return true;
    }
}
