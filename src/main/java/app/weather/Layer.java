package app.weather;

import app.core.GeoUtils;
import app.overlay.MapContext;
import java.util.ArrayList;

/**
 * Base for map overlays drawn from one MeteoDataSource. Settings are restored from the
 * "settings-<name>" preference.
 */
public abstract class Layer {

	double scaleX;
	double scaleY;
	LayerSettings settings = new LayerSettings();
	public MeteoDataSource data = null;
	public int dataIndex = -1;
	MapContext host;
	public String name;

	public Layer(MapContext host, String name, MeteoDataSource source) {
		this.host = host;
		this.name = name;
		settings = new LayerSettings(name, host.preferences.getString("settings-" + name, ""));

		// With a null source, data stays null, and updateScale and findVisibleIndices will then
		// throw.
		if (source != null)
			this.data = source.createFor(host);
	}

	public void release() {
	}

	public boolean updateScale() {
		data.updateTime(host.currentTime);
		// The grid step is read from the fields minLatitude (column step) and maxLatitude (row
		// step), not from true extents. The scale is grid cells per pixel.
		scaleX = data.minLatitude / host.overlay.lonPerPixel;
		scaleY = data.maxLatitude / host.overlay.latPerPixel;
		return true;
	}

	protected Layer findLayer(String name) {
		for (Layer l : host.layers) {
			if (l.name.equals(name))
				return l;
		}
		return null;
	}

	/**
	 * Finds indices of data points that have coordinates that are roughly
	 * visible on a map.
	 *
	 * @param scaleX
	 *            Horizontal scale; every ((int) scaleX + 1)th column is checked
	 * @param scaleY
	 *            Vertical scale; every ((int) scaleY + 1)th row is checked
	 * @return Array of visible data points.
	 */
	int[] findVisibleIndices(double scaleX, double scaleY) {
		ArrayList<Integer> xs = new ArrayList<Integer>();
		ArrayList<Integer> ys = new ArrayList<Integer>();
		// Taking one point every lod cells keeps about one point per pixel. For example scaleX 2.7
		// gives lod 3.
		int lod = (int) scaleX + 1;
		int lody = (int) scaleY + 1;
		for (int i = 0; i < data.columnCount; i += lod) {
			// The bounds are widened by one sampling step on each side so that symbols just
			// outside the edge still show. The check wraps across the antimeridian.
			if (GeoUtils.isBetweenLongitudes(data.latitudes[i], GeoUtils.normalizeLongitude(host.overlay.bounds.west - data.minLatitude * lod), GeoUtils.normalizeLongitude(host.overlay.bounds.east + data.minLatitude * lod)))
				xs.add(i);
		}
		for (int j = 0; j < data.rowCount; j += lody) {
			if ((data.longitudes[j] + data.maxLatitude * lody) >= host.overlay.bounds.south && (data.longitudes[j] - data.maxLatitude * lody) <= host.overlay.bounds.north) {
				ys.add(j);
			}
		}
		// The result is the row-major cross product of the visible columns and rows, index = y *
		// columnCount + x.
		int[] indices = new int[xs.size() * ys.size()];
		int j = 0;
		for (int y : ys)
			for (int x : xs)
				indices[j++] = (y * data.columnCount + x);

		return indices;
	}
}
