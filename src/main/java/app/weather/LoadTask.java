/*
 * Registers at most one current-data source per map context. The first registration sets version
 * 4, shows a progress toast when a main activity exists, creates a CurrentDatabase and loads it
 * before createFor returns. Later calls return the instance already in the list, and load does
 * nothing.
 */
package app.weather;

import app.chartupdate.ResourceIds;
import app.core.GeoUtils;
import app.overlay.MapContext;
import com.seltefen.stwingpsmarinelibrary.MainActivity;

public class LoadTask extends MeteoDataSource {
	
	CurrentDatabase sourceLoader = null;

	@Override
	public MeteoDataSource createFor(MapContext activity) {
		
		GeoUtils.trace();
		
		// return the instance that is already registered, if any
		for (MeteoDataSource instance : activity.dataSources) {
			if (instance instanceof LoadTask) {
				return instance;
			}
		}
		
		this.activity = activity;
		activity.dataSources.add(this);
		this.version = 4;
		// prepare runs only after the source is added to the context, so the database is loaded
		// inside createFor.
		prepare();
		
		return this;
	}
	@Override
	public void load() {
	}
	
	@Override
	public long nextUpdateTime(long now) {
		return 0L;
	}
	
	@Override
	public void onTimerTick(MeteoDataSource sourceKustFijn) {
		GeoUtils.trace();
	}

	@Override
	public void prepare() {
		if (MainActivity.instance != null)
			MainActivity.showShortToast(MainActivity.instance.getString(ResourceIds.progressTitle) + " " + MainActivity.instance.getString(ResourceIds.progressItem) + "...");
		sourceLoader = new CurrentDatabase();
		sourceLoader.loadDatabase();
	}
	
}
