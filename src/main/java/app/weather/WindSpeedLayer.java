/*
 * Draws wind speed as contour lines: valueAt turns the wind x and y components at a grid index
 * into a scaled magnitude, and updateScale hands that field to drawOverlay once the data has been
 * interpolated.
 */
package app.weather;

import app.core.GeoUtils;
import app.overlay.MapContext;

/**Contour overlay of the wind speed.
 *
 * @see ContourBase#valueAt(int)
 * @see ContourBase#updateScale()
 */
public class WindSpeedLayer extends IsoLinesBase {

	int color=0x60000000, textSize=GeoUtils.dpToPx(5);
	/**
	 * WindVectorLayer copies its own speed factor here when this source's preference is set.
	 */
	public float speedScale=1;
	public WindSpeedLayer(MapContext map, String _name, MeteoDataSource ds) {
		super(map, _name,ds);
	}
	@Override
	public boolean updateScale(){
		GeoUtils.trace();
		boolean result=super.updateScale();
		if(!result)
			return false;
		if(data.interpolationFraction==-1)
			return false;//not ready!
		return drawOverlay(getClass().getName(),textSize, speedScale, color,edgeCorners, true);
	}
	@Override
	public float valueAt(int index) {
			float windSpeed=speedScale*data.getValue(MeteoDataSource.Parameter.WindXComp, index),
					windSpeedV=speedScale*data.getValue(MeteoDataSource.Parameter.WindYComp, index);
			
			// Components 3 and 4 with speedScale 2 give 10.
			return((float)Math.sqrt(Math.pow(windSpeed, 2)+Math.pow(windSpeedV, 2)));
	}
}
