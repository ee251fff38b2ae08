/*
 * Supplies NOAA wave forecast data to a map context. createFor reuses any instance already in the
 * context; otherwise it registers this one and either starts a download, when the cache folder is
 * absent or empty, or loads the cached data. prepare loads records in the background through a
 * WeatherLoader, then applies the time range and redraws the overlay. getShortRecords reads
 * through that loader.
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

public class NoaaWavesLayer extends MeteoDataSource {
    /**
     * Relative to GeoUtils.getStorageRoot(); used both by the empty-cache check and by load().
     */
    public static String cachePath = "/seltefen/weather/NOAAWaves";
    public static String layerKey = "NOAAWaves";
    WeatherLoader loader;

    @Override
    public long nextUpdateTime(long time) {
        // The next update is a fixed interval after time, whatever the data holds.
        return 43200000 + time;
    }

    @Override
    public void load() {
        loadFile(new File(GeoUtils.getStorageRoot() + cachePath));
    }

    public NoaaWavesLayer() {
        this.sourceType = ForecastSources.Source.noaawaves;
    }

    @Override
    public MeteoDataSource createFor(MapContext mapContext) {
        GeoUtils.trace();
        // Returning the first NoaaWavesLayer already registered keeps one instance per map
        // context.
        Iterator it = mapContext.dataSources.iterator();
        while (it.hasNext()) {
            MeteoDataSource meteoDataSource = (MeteoDataSource) it.next();
            if (meteoDataSource instanceof NoaaWavesLayer) {
                return meteoDataSource;
            }
        }
        // activity must be set before onTimerTick or prepare runs, since both read
        // activity.overlay.
        this.activity = mapContext;
        mapContext.dataSources.add(this);
        this.version = 4;
        File file = new File(GeoUtils.getStorageRoot() + cachePath);
        // listFiles() returns null when the path is not a directory.
        if (!file.exists() || file.listFiles().length == 0) {
            onTimerTick(this);
        } else {
            prepare();
        }
        return this;
    }

    @Override
    public EnumMap<Parameter, short[]> getShortRecords(int index) {
        // loader is created in prepare, so this needs prepare to have run first.
        return this.loader.getParameters(index);
    }

    @Override
    public void prepare() {
        if (MainActivity.instance != null) {
            MainActivity.showShortToast(MainActivity.instance.getString(ResourceIds.loading) + " " + MainActivity.instance.getString(ResourceIds.noaaWaves) + "...");
        }
        this.loader = new WeatherLoader(this);
        this.loader.loadInBackground(layerKey, new Runnable() {
            @Override
            public void run() {
                Context context = MainActivity.instance;
                if (context != null) {
                    MainActivity.showShortToast(context.getString(ResourceIds.loadingDone));
                }
                // Runs once the background load completes. super calls the base applyTimeRange
                // rather than any override in this class.
                NoaaWavesLayer.super.applyTimeRange();
                NoaaWavesLayer.this.activity.overlay.invalidate();
            }
        });
    }

    @Override
    public void onTimerTick(MeteoDataSource meteoDataSource) {
        // Without a map view, no download is started.
        if (this.activity.overlay.mapView != null) {
            new Downloader().getNoaaWavesForView(meteoDataSource, this.activity.overlay.mapView);
        }
    }
}
