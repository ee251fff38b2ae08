/*
 * Supplies wave forecasts, one instance per source type, each read from a GRIB file whose name
 * sourceName derives from that type. createFor returns any registered source of the same type.
 * Otherwise it registers itself, then loads the file if it exists or downloads it. prepare loads
 * the file in the background. When loading finishes, it prepares the loader, applies the time
 * range and redraws the overlay. Updates are due every 12 hours.
 */
package app.weather;

import android.content.Context;

import app.chartupdate.ResourceIds;
import app.core.GeoUtils;
import app.overlay.MapContext;

import com.seltefen.stwingpsmarinelibrary.MainActivity;

import java.io.File;

public class WaveModelSource extends MeteoDataSource {
    GribLoader2 loader;

    /**
     * The source type sets both the file name and the key createFor uses to find an existing
     * instance.
     */
    public WaveModelSource(ForecastSources.Source sourceType) {
        this.sourceType = sourceType;
    }

    /**
     * Unlisted source types map to an empty name, which produces the path "/seltefen/weather/.grb".
     */
    public static String sourceName(ForecastSources.Source sourceType) {
        switch (sourceType) {
            case rwswaves_ns:
                return "swan_dcsm";
            case rwswaves_ym:
                return "waves_ijsselmeer_fews";
            case rwswaves_mm:
                return "waves_markermeer_fews";
            case rwswaves_vrm:
                return "waves_veluwerandmeren_harmonie_fews";
        }
        return "";
    }

    @Override
    public long nextUpdateTime(long fromTime) {
        // 12 h = 43,200,000 ms.
        return fromTime + 12 * 3600 * 1000L;
    }

    @Override
    public void load() {
        // This builds its own local loader for loadFrom and leaves the loader field untouched.
        GribLoader2 loader = new GribLoader2("/seltefen/weather/" + sourceName(sourceType) + ".grb", this);
        loadFrom(loader);
    }

    @Override
    public MeteoDataSource createFor(MapContext activity) {
        GeoUtils.trace();
        for (MeteoDataSource source : activity.dataSources) {
            if (!(source instanceof WaveModelSource))
                continue;
            // At most one source per type is kept in the activity's list.
            if (((WaveModelSource)source).sourceType == sourceType)
                return source;
        }

        // activity is set before prepare or onTimerTick, because prepare's callback redraws
        // activity.overlay.
        this.activity = activity;
        activity.dataSources.add(this);
        version = 4;
        if (new File(GeoUtils.getStorageRoot() + "/seltefen/weather/" + sourceName(sourceType) + ".grb").exists()) {
            prepare();
        } else {
            onTimerTick(this);
        }
        return this;
    }


    @Override
    public void prepare() {
        if (MainActivity.instance != null) {
            MainActivity.showShortToast(MainActivity.instance.getString(ResourceIds.loadingPrefix) + " " + MainActivity.instance.getString(ResourceIds.waveForecastName) + "...");
        }

        // Each call replaces the loader field, which the completion callback then prepares.
        loader = new GribLoader2("/seltefen/weather/" + sourceName(sourceType) + ".grb", this);
        loader.loadAsync(new Runnable() {
            @Override
            public void run() {
                Context context = MainActivity.instance;
                if (context != null) {
                    MainActivity.showShortToast(context.getString(ResourceIds.loadingFinished));
                }

                // The data is prepared before the time range is applied, and the overlay is
                // redrawn last so it shows the loaded frames.
                loader.prepare();
                WaveModelSource.super.applyTimeRange();

                activity.overlay.invalidate();
            }
        });

    }

    @Override
    public void onTimerTick(MeteoDataSource source) {
        // Downloads this model's region file, the file that load and prepare read.
        new Downloader().downloadRegionFile(source, null, sourceName(sourceType));
    }
}
