package app.overlay;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import app.draw.Canvas2;
import app.map.ChartSettings;
import app.map.request.CachedTileProvider;
import app.map.request.ZoomTileKey;
import com.seltefen.osmdroid.views.MapView;
import config.CacheConfig;
import geometry.TileMath;
import tiles.MapProvider;

/**
 * The tile layer at the bottom of the map. It draws on a plain Canvas in map pixels; this base
 * draws the online layers that the chart settings switch on (ESRI topographic, NOAA charts), in
 * Web Mercator tiles, while the map view may use the data connection.
 */
public abstract class BaseOverlay2 extends BaseOverlay {
	/** Layer number of the NOAA chart tiles; other layers are ESRI's. */
	private static final int NOAA = 1, ESRI = 0;

	protected final MapProvider tileProvider;

	public BaseOverlay2(CachedTileProvider tileProvider, CacheConfig config) {
		super(config);
		this.tileProvider = tileProvider;
	}

	/**
	 * This is final, so subclasses override the plain-Canvas draw below instead.
	 */
	@Override
	protected final void draw(Canvas2 canvas, MapView mapView, boolean shadow) {
		draw(canvas.getCanvas(), mapView, shadow);
	}

	protected void draw(Canvas canvas, MapView mapView, boolean shadow) {
		ChartSettings settings = ChartSettings.getInstance();
		// Tiles are drawn only in the normal pass, and nothing is drawn without settings or a data
		// connection.
		if (shadow || settings == null || !mapView.useDataConnection()) {
			return;
		}
		if (settings.isUseOsm()) {
			// The ESRI layer is drawn first, so NOAA tiles lie on top when both layers are on.
			drawLayer(canvas, mapView, ESRI);
		}
		if (settings.isUseNoaa()) {
			drawLayer(canvas, mapView, NOAA);
		}
	}

	private void drawLayer(Canvas canvas, MapView mapView, int layer) {
		int zoom = mapView.getZoomLevel();
		// At zoom 3 there are 8 tiles across; half shifts map pixels centred on 0 into tile pixels
		// counted from the world's top-left corner.
		int tiles = 1 << zoom;
		int half = TileMath.mapSize(zoom) >> 1;
		int size = TileMath.TILE_SIZE;
		Rect visible = mapView.getVisibleRect(null);
		// floorDiv keeps columns left of the world negative (pixel -1 gives column -1, not 0), and
		// floorMod below wraps them.
		int minX = Math.floorDiv(visible.left + half, size), maxX = Math.floorDiv(visible.right + half, size);
		// Rows are clamped to the world, because the map does not repeat north or south.
		int minY = Math.max(0, (visible.top + half) / size), maxY = Math.min(tiles - 1, (visible.bottom + half) / size);
		for (int y = minY; y <= maxY; y++) {
			for (int x = minX; x <= maxX; x++) {
				// Columns past the antimeridian repeat the world.
				Drawable tile = tileProvider.getTile(new ZoomTileKey(layer, zoom, y, Math.floorMod(x, tiles)));
				if (tile != null) {
					// Opacity is a percentage, and multiplying before dividing keeps precision;
					// for example, 60 gives alpha 153.
					tile.setAlpha(tileProvider.getOpacity() * 255 / 100);
					// The bounds use the unwrapped x, so a repeated tile is placed at its repeat
					// rather than on the original.
					tile.setBounds(x * size - half, y * size - half, (x + 1) * size - half, (y + 1) * size - half);
					tile.draw(canvas);
				}
			}
		}
	}
}
