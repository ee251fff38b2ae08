package app.overlay;

import android.content.SharedPreferences;
import android.widget.TextView;

import java.util.ArrayList;

import app.weather.ForecastSources;
import app.weather.Layer;
import app.weather.MeteoDataSource;

/**
 * What the weather layers and forecast sources of a map share: the weather screen's preferences
 * ("Seltefen.Navigation.MeteoTides"), the forecast sources and layers in use, the time the map
 * shows and the buffered overlay the layers draw into.
 */
public class MapContext {
	/** The map's context; the forecast sources keep the range of their data in its preferences. */
	public static MapContext instance;
	/** The line on the map where the forecast sources report their state; set by the map's screen. */
	public static TextView statusText;

	public final SharedPreferences preferences;
	public final ArrayList<MeteoDataSource> dataSources = new ArrayList<>();
	public final ArrayList<Layer> layers = new ArrayList<>();
	/** The time the layers show, in ms since 1970. */
	public long currentTime = System.currentTimeMillis();
	/** The current arrows' scale, -1 to read it from the preferences. */
	public double currentsScale = -1;
	/** Pixels per knot that the first wind layer of a drawing pass sets for the others; -1 before. */
	public double referenceScale = -1;
	public final BufferedOverlay overlay;

	public MapContext(SharedPreferences preferences, BufferedOverlay overlay) {
		this.preferences = preferences;
		this.overlay = overlay;
		// The newest context replaces instance, and the static hooks act only on it.
		instance = this;
	}

	/**
	 * A download of the source has finished: its range is read again (for the weather screen's
	 * labels) and the map's source of it loads the new data.
	 */
	public static void onSourceUpdated(ForecastSources.Source source) {
		ForecastSources.refreshSource(source.name());
		// Without a map context, only the source's range is read again.
		if (instance != null)
			for (MeteoDataSource s : instance.dataSources)
				if (s.sourceType == source)
					s.prepare();
	}
}
