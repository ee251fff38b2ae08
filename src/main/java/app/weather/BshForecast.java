/*
 * Wraps one forecast model, chosen by a numeric model id, as a weather data source for a map
 * context. createFor registers at most one instance per id with the context. It then starts a
 * download when the model's storage folder is missing or empty, and otherwise calls prepare.
 * prepare reads the folder through a WeatherLoader in the background, then applies the time range
 * and redraws the overlay.
 */
package app.weather;

import android.content.Context;

import com.seltefen.stwingpsmarinelibrary.MainActivity;

import java.io.File;
import java.util.EnumMap;

import app.core.GeoUtils;
import app.chartupdate.ResourceIds;
import app.overlay.MapContext;

public class BshForecast extends MeteoDataSource {

	public int modelId;
	private WeatherLoader loader;
	
	public BshForecast(int modelId) {
		this.modelId=modelId;
		switch (modelId) {
		case 38: sourceType=ForecastSources.Source.bsh_ns; break;
		case 39: sourceType=ForecastSources.Source.bsh_gbi; break;
		case 43: sourceType=ForecastSources.Source.bsh_bs; break;
		case 44: sourceType=ForecastSources.Source.bsh_gba; break;
		}
	}
	
	@Override
	public long nextUpdateTime(long lastUpdated) {
	    // The next refresh is due 18 hours later: 18*60*60*1000 = 64,800,000 ms.
	    return lastUpdated + 18*60*60*1000;
	}
	
	@Override
	public void load() {
		loadFile(new File(GeoUtils.getStorageRoot() + "/seltefen/weather/BSH_" + modelId));
	}

	@Override
	public MeteoDataSource createFor(final MapContext c) {
		GeoUtils.trace();
		// An instance already registered with the same model id is returned, so the context never
		// gets a second entry for that id.
		for (MeteoDataSource dataSource0 : c.dataSources)
			if (dataSource0 instanceof BshForecast && ((BshForecast) dataSource0).modelId == modelId)
				return dataSource0;
		
		this.activity = c;
		activity.dataSources.add(this);
		version = 2;
		String folder = GeoUtils.getStorageRoot() + "/seltefen/weather/BSH_" + modelId;

		File dir = new File(folder);
		// The || short-circuits, so listFiles runs only on an existing folder; an empty folder is
		// treated like a missing one and triggers a download.
		if (!dir.exists() || dir.listFiles().length <= 0)
			onTimerTick(this);
		else
			prepare();
		
		return this;
	}
	
	@Override
	public EnumMap<Parameter,short[]> getShortRecords(int t_i) {
		return loader.getParameters(t_i);
	}

	@Override
	public void prepare() {
		
		if(MainActivity.instance!=null)MainActivity.showShortToast(MainActivity.instance.getString(ResourceIds.loading) + " " + MainActivity.instance.getString(ResourceIds.bshModelName) + "...");
		loader = new WeatherLoader(this);
		loader.loadInBackground("BSH_"+modelId, new Runnable() {
			@Override
			public void run() {
				Context context = MainActivity.instance;
				if(context!=null)MainActivity.showShortToast(context.getString(ResourceIds.loadingDone));
				BshForecast.super.applyTimeRange();
				BshForecast.this.activity.overlay.invalidate();
			}
		});
	}

	@Override
	public void onTimerTick(MeteoDataSource m) {
		new Downloader().getBshCurrents(m, modelId, null);
	}
}
