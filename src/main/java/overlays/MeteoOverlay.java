package overlays;

import android.content.SharedPreferences;
import android.widget.TextView;

import app.draw.Canvas2;
import app.overlay.BaseOverlay;
import app.overlay.BufferedOverlay;
import app.overlay.MapContext;
import app.weather.ForecastSources;
import app.weather.Layer;
import app.weather.MeteoDataSource;
import com.seltefen.osmdroid.views.MapView;
import config.CacheConfig;
import events.EventListener;
import events.FirstEvent;
import events.MapChangeEvent;
import events.ScrollEvent;

/**
 * The weather and tide layers on the map: the layers switched on in the weather screen's
 * preferences draw, for the map's time, into a buffered overlay that the map shows.
 */
public class MeteoOverlay extends BaseOverlay implements EventListener {
	/** While false the layers are neither drawn nor shown. */
	public boolean enabled;

	private final BufferedOverlay buffer;
	private final MapContext context;
	private long drawnTime;

	private MeteoOverlay(MapView mapView, CacheConfig config, SharedPreferences preferences) {
		super(config);
		buffer = new BufferedOverlay(null, null);
		context = new MapContext(preferences, buffer);
		// The buffer is wired to the map view here, before create loads the layers into it.
		attach(mapView);
	}

	/** The weather overlay of the map, with the layers of the weather screen's preferences. */
	public static MeteoOverlay create(MapView mapView, CacheConfig config, SharedPreferences preferences) {
		MeteoOverlay overlay = new MeteoOverlay(mapView, config, preferences);
		// Layers load after construction, so the invalidation in loadRegions reaches a buffer that
		// attach has already set up.
		overlay.loadRegions(preferences);
		return overlay;
	}

	/** The line where the forecast sources report their state. */
	public static void setLegendView(TextView view) {
		MapContext.statusText = view;
	}

	/** Draws for another map view (an Activity made again). */
	public void attach(MapView mapView) {
		// The buffer prepares itself and then calls drawLayers to fill it.
		buffer.init(mapView, buffer::prepareBuffer, this::drawLayers);
		buffer.invalidateBuffer(false);
	}

	private void drawLayers() {
		for (Layer layer : context.layers) {
			if (layer.data != null) {
				layer.updateScale();
			}
		}
		// Remembers the time that was drawn, so setTime can measure a minute from it.
		drawnTime = context.currentTime;
	}

	/** Makes the layers that the preferences switch on: built-in ones by their button, imported ones by key. */
	public void loadRegions(SharedPreferences preferences) {
		// Every old layer is released before the list is rebuilt from scratch.
		for (Layer layer : context.layers) {
			layer.release();
		}
		context.layers.clear();
		for (int id : ForecastSources.labelIds) {
			// A built-in layer is switched on by a preference keyed by its label id as a string.
			if (preferences.getBoolean("" + id, false)) {
				addLayer("" + id, ForecastSources.getSourceById(id).name());
			}
		}
		// The keys of imported layers are joined by ';'; empty pieces from doubled or trailing
		// separators are skipped.
		for (String key : preferences.getString("settingsLabelString", "").split(";")) {
			if (key.length() > 0 && preferences.getBoolean(key, false)) {
				addLayer(key, ForecastSources.getSourceNameFromId(key));
			}
		}
		buffer.invalidateBuffer(false);
	}

	private void addLayer(String label, String sourceId) {
		MeteoDataSource source = ForecastSources.createDataSource(sourceId);
		// A source or layer that cannot be made is skipped without error.
		Layer layer = source != null ? ForecastSources.createLayer(context, label, source) : null;
		if (layer != null) {
			context.layers.add(layer);
		}
	}

	/**
	 * Shows the layers at the time: a time the user picked redraws them at once, the running clock
	 * once a minute.
	 */
	public void setTime(long time, boolean userSelected) {
		context.currentTime = time;
		// Example: if 12:00:00 was drawn, a clock time 59000 ms later does nothing and one 60000
		// ms later redraws. The absolute value also covers a clock that moves back.
		if (userSelected || Math.abs(time - drawnTime) >= 60000) {
			for (Layer layer : context.layers) {
				if (layer.data != null) {
					layer.data.resetInterpolation();
				}
			}
			buffer.invalidate();
		}
	}

	@Override
	protected void draw(Canvas2 canvas, MapView mapView, boolean shadow) {
		// The flag is passed on at every draw, so a change shows from the next frame.
		buffer.enabled = enabled;
		buffer.drawOverlay(canvas, mapView, shadow);
	}

	@Override
	public boolean onOrientation(FirstEvent event) {
		buffer.invalidate();
		return false;
	}

	@Override
	public boolean onScroll(ScrollEvent event) {
		// Scrolling only calls checkBounds, whereas zoom and orientation invalidate the whole
		// buffer.
		buffer.checkBounds();
		return false;
	}

	@Override
	public boolean onZoom(MapChangeEvent event) {
		buffer.invalidate();
		return false;
	}
}
