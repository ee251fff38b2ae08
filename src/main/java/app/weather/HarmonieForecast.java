/*
 * Provides a forecast kept in a single GRIB file as a weather data source. createFor keeps one
 * instance per map context: it downloads the file when it is absent and otherwise calls prepare.
 * prepare loads the file asynchronously through a GribLoader2; on completion it prepares the
 * loader, applies the time range and redraws the overlay.
 */
package app.weather;

import com.seltefen.stwingpsmarinelibrary.MainActivity;

import java.io.File;

import app.core.GeoUtils;
import app.chartupdate.ResourceIds;
import app.overlay.MapContext;

public class HarmonieForecast extends MeteoDataSource {

	GribLoader2 loader;
	
	public HarmonieForecast() {
		sourceType = ForecastSources.Source.harmonie;
	}

	@Override
	public long nextUpdateTime(long lastUpdated) {
	    // 12 hours in milliseconds after the last update.
	    return lastUpdated + 12*60*60*1000;
	}

	@Override
	public void load() {
		// Uses a local loader, separate from the field that prepare fills.
		GribLoader2 loader = new GribLoader2("/seltefen/weather/harmonie.grb", this);
		loadFrom(loader);		
	}
	
	@Override
	public MeteoDataSource createFor(final MapContext context) {
		activity = context;
		GeoUtils.trace();
		// Any existing instance of this class is returned whatever its state, so a context holds
		// at most one.
		for (MeteoDataSource dataSource0 : activity.dataSources)
			if (dataSource0 instanceof HarmonieForecast)
				return dataSource0;
		this.sourceType = ForecastSources.Source.harmonie;
		activity.dataSources.add(this);
		this.version = 4;
		
		if (!new File(GeoUtils.getStorageRoot() + "/seltefen/weather/harmonie.grb").exists())
			onTimerTick(this);
		else prepare();
		
		return this;
	}

	@Override
	public void prepare() { 
		if(MainActivity.instance!=null)MainActivity.showShortToast(MainActivity.instance.getString(ResourceIds.loading) + " " + MainActivity.instance.getString(ResourceIds.harmonieModelName) + "...");
		loader = new GribLoader2("/seltefen/weather/harmonie.grb", this);
		
		loader.loadAsync(new Runnable() {
			@Override
			public void run() {
				MainActivity.showShortToast(MainActivity.instance.getString(ResourceIds.loadingDone));
				loader.prepare();
				HarmonieForecast.this.applyTimeRange();
				activity.overlay.invalidate();
			}
		});
	}
	
	
	@Override
	public void onTimerTick(final MeteoDataSource m) {
		GeoUtils.trace();
		new Downloader().getHarmonie(m, null);
	}
}
