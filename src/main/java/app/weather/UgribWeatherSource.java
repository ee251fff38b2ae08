/*
 * Supplies forecast data for the "ugrib" model from a GRIB file under the storage root. createFor
 * returns any registered source with the same model name. Otherwise it registers itself, then
 * downloads the file if it is absent or loads it through prepare. prepare reads the file with
 * GribLoader2 in the background. When loading finishes, it prepares the loader, applies the time
 * range and redraws the overlay.
 */
package app.weather;

import android.content.Context;

import app.chartupdate.ResourceIds;
import app.core.GeoUtils;
import app.overlay.MapContext;

import com.seltefen.stwingpsmarinelibrary.MainActivity;

import java.io.File;
import java.util.EnumMap;

public class UgribWeatherSource extends MeteoDataSource {
    GribLoader2 loader;
    String modelName = "ugrib";

    @Override
    public long nextUpdateTime(long fromTime) {
        // The next update falls 240 + 45 + 360 = 645 minutes, or 10 h 45 min, after fromTime.
        return fromTime + 240 * 60000L + 45 * 60000L + 360 * 60000L;
    }

    public UgribWeatherSource() {
        this.sourceType = ForecastSources.Source.ugrib;
    }

    @Override
    public void load() {
        loadFromUrl(modelName);
    }

    @Override
    public MeteoDataSource createFor(MapContext activity) {
        GeoUtils.trace();
        // At most one source per model name is kept in the activity's list, and an existing one is
        // returned in place of this instance.
        for (MeteoDataSource source : activity.dataSources) {
            if (!(source instanceof UgribWeatherSource))
                continue;
            if (modelName.equals(((UgribWeatherSource)source).modelName))
                return source;
        }

        // activity must be set before onTimerTick or prepare runs, because both reach
        // activity.overlay.
        this.activity = activity;
        activity.dataSources.add(this);
        version = 4;
        File dataFile = new File(GeoUtils.getStorageRoot() + "/seltefen/weather/grib_" + modelName + ".grb");
        if (!dataFile.exists()) {
            onTimerTick(this);
        } else {
            prepare();
        }
        return this;
    }

    /**
     * Reads from the loader that prepare creates.
     */
    @Override
    public   EnumMap<Parameter,short[]> getShortRecords(int fieldIndex) {
        return loader.getFieldData(fieldIndex);
    }



    @Override
    public void prepare() {
        if (MainActivity.instance != null) {
            MainActivity.showShortToast(MainActivity.instance.getString(ResourceIds.loadingPrefix) + " " + MainActivity.instance.getString(ResourceIds.ugribForecastName) + "...");
        }

        // Each call replaces the previous loader with a fresh one.
        loader = new GribLoader2(this,modelName);
        loader.loadAsync(new Runnable() {
            @Override
            public void run() {
                Context context = MainActivity.instance;
                if (context != null) {
                    MainActivity.showShortToast(context.getString(ResourceIds.loadingFinished));
                }

                // The order matters: the loaded data is prepared first, then the time range is
                // applied to it, and only then is the overlay redrawn to show it.
                loader.prepare();
                UgribWeatherSource.super.applyTimeRange();
                activity.overlay.invalidate();
            }
        });

    }

    @Override
    public void onTimerTick(MeteoDataSource source) {
        GeoUtils.trace();
        // Without a map view no download is started, and the file stays missing until a later
        // tick.
        if (activity.overlay.mapView != null) {
            new Downloader().updateGribForView(source, modelName, activity.overlay.mapView);
        }
    }
}
