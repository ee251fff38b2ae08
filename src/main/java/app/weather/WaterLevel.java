/*
 * Grid forecast source for the yrno_ne or yrno_ce label, registered once per map context.
 * createFor reuses a matching source or registers this one, then downloads the grid file when it
 * is absent or prepares it when it exists. prepare loads the file through GribLoader2
 * asynchronously, and getShortRecords reads fields from that loader, which stays null until
 * prepare has run.
 */
package app.weather;

import android.content.Context;

import app.chartupdate.ResourceIds;
import app.core.GeoUtils;
import app.overlay.MapContext;
import com.seltefen.stwingpsmarinelibrary.MainActivity;

import java.io.File;
import java.util.EnumMap;

public class WaterLevel extends MeteoDataSource {
    String sourceLabel;
    GribLoader2 gribLoader;

    public WaterLevel(String sourceLabel) {
        this.sourceLabel = sourceLabel;
        // Any other label only prints a message and leaves sourceType unset.
        if (!sourceLabel.equals("yrno_ne") && !sourceLabel.equals("yrno_ce")) {
            System.out.println("Label for Yr.no source invalid");
        }
        if (sourceLabel.equals("yrno_ne"))
            sourceType = ForecastSources.Source.yrno_ne;
        if (sourceLabel.equals("yrno_ce"))
            sourceType = ForecastSources.Source.yrno_ce;
    }

    @Override
    public long nextUpdateTime(long time) {
        // The next update is 14 hours after the given time: 14 × 3600000 ms = 50400000 ms.
        return time + 14 * 3600000L;
    }

    @Override
    public void load() {
        loadFromUrl(sourceLabel);
    }

    @Override
    public MeteoDataSource createFor(MapContext context) {
        GeoUtils.trace();
        // An existing source with the same label is returned, so each label is registered and
        // loaded once per context.
        for (MeteoDataSource mds : context.dataSources)
            if (mds instanceof WaterLevel)
                if (sourceLabel.equals(((WaterLevel) mds).sourceLabel))
                    return mds;
        activity = context;
        activity.dataSources.add(this);
        version = 4;

        // download if the file doesn't exist
        File file = new File(GeoUtils.getStorageRoot() + "/seltefen/weather/grib_" + sourceLabel + ".grb");
        // A missing file triggers a download through onTimerTick instead of a load.
        if (!file.exists())
            onTimerTick(this);
        else
            prepare();
        cumulativePrecipitation = true;

        return this;
    }

    @Override
    public EnumMap<Parameter, short[]> getShortRecords(int fieldTime) {
        return gribLoader.getFieldData(fieldTime);
    }

    @Override
    public void prepare() {
        if (MainActivity.instance != null) {
            if (sourceLabel.equals("yrno_ne")) {
                MainActivity.showShortToast(MainActivity.instance.getString(ResourceIds.loadingPrefix)
                        + " " + MainActivity.instance.getString(ResourceIds.yrnoNeName) + "...");
            }
            if (sourceLabel.equals("yrno_ce")) {
                MainActivity.showShortToast(MainActivity.instance.getString(ResourceIds.loadingPrefix)
                        + " " + MainActivity.instance.getString(ResourceIds.yrnoCeName) + "...");
            }
        }
        gribLoader = new GribLoader2(this, sourceLabel);

        // The callback runs after the async load: the loader prepares its data, then the time
        // range is applied and the overlay redrawn.
        gribLoader.loadAsync(new Runnable() { // then read out
            @Override
            public void run() {
                Context context = MainActivity.instance;
                if (context != null)
                    MainActivity.showShortToast(context.getString(ResourceIds.loadingDone));
                gribLoader.prepare();
                // The super qualifier calls the base class method from inside the anonymous
                // Runnable.
                WaterLevel.super.applyTimeRange();
                activity.overlay.invalidate();
            }
        });
    }

    @Override
    public void onTimerTick(final MeteoDataSource source) {
        GeoUtils.trace();
        (new Downloader()).getYrnoForecast(source, sourceLabel, null);
    }

}
