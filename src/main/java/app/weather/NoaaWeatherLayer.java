/*
 * Supplies NOAA weather forecast data to a map context, keeping at most one instance per context.
 * createFor either registers a new instance and starts a download when the cache folder is missing
 * or empty, or goes to prepare. prepare loads the cached records on a background WeatherLoader
 * keyed "NOAA", and its completion callback applies the time range and redraws the overlay.
 * getShortRecords depends on that loader.
 */
package app.weather;

import android.content.Context;

import app.chartupdate.ResourceIds;
import app.core.GeoUtils;
import app.overlay.MapContext;

import com.seltefen.stwingpsmarinelibrary.MainActivity;

import java.io.File;
import java.util.EnumMap;
import java.util.Iterator;

public class NoaaWeatherLayer extends MeteoDataSource {
    WeatherLoader loader;

    @Override
    public long nextUpdateTime(long time) {
        // Schedules the next update a fixed interval after the given time.
        return 43200000 + time;
    }

    @Override
    public void load() {
        loadFile(new File(GeoUtils.getStorageRoot() + "/seltefen/weather/NOAA"));
    }

    public NoaaWeatherLayer() {
        this.sourceType = ForecastSources.Source.noaa;
    }

    @Override
    public MeteoDataSource createFor(MapContext mapContext) {
        GeoUtils.trace();
        // An existing NoaaWeatherLayer in the context is returned as is, and this instance is then
        // not registered.
        Iterator it = mapContext.dataSources.iterator();
        while (it.hasNext()) {
            MeteoDataSource meteoDataSource = (MeteoDataSource) it.next();
            if (meteoDataSource instanceof NoaaWeatherLayer) {
                return meteoDataSource;
            }
        }
        // Set first because onTimerTick and the prepare callback both go through activity.overlay.
        this.activity = mapContext;
        mapContext.dataSources.add(this);
        this.version = 4;
        // Same folder as load() reads, so a download is triggered only when load would find
        // nothing.
        File file = new File(GeoUtils.getStorageRoot() + "/seltefen/weather/NOAA");
        // listFiles() returns null on a non-directory, and that would throw here.
        if (!file.exists() || file.listFiles().length == 0) {
            onTimerTick(this);
        } else {
            prepare();
        }
        return this;
    }

    @Override
    public EnumMap<Parameter, short[]> getShortRecords(int index) {
        // Needs the loader from prepare; before prepare runs, loader is unset.
        return this.loader.getParameters(index);
    }

    @Override
    public void prepare() {
        if (MainActivity.instance != null) {
            MainActivity.showShortToast(MainActivity.instance.getString(ResourceIds.loading) + " " + MainActivity.instance.getString(ResourceIds.noaaWeather) + "...");
        }
        this.loader = new WeatherLoader(this);
        // The key selects what WeatherLoader reads; the Runnable runs after loading finishes.
        this.loader.loadInBackground("NOAA", new Runnable() {
            @Override
            public void run() {
                Context context = MainActivity.instance;
                if (context != null) {
                    MainActivity.showShortToast(context.getString(ResourceIds.loadingDone));
                }
                // Calls the base applyTimeRange, then invalidates the overlay so the new data is
                // drawn.
                NoaaWeatherLayer.super.applyTimeRange();
                NoaaWeatherLayer.this.activity.overlay.invalidate();
            }
        });
    }

    @Override
    public void onTimerTick(MeteoDataSource meteoDataSource) {
        // A download is requested only while the overlay has a map view; otherwise the tick does
        // nothing.
        if (this.activity.overlay.mapView != null) {
            new Downloader().getNoaaGribForView(meteoDataSource, this.activity.overlay.mapView);
        }
    }
}
