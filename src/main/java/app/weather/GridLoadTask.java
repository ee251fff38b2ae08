/*
 * Registers at most one grid-loading data source per map context. The first registration shows a
 * progress toast when a main activity exists and creates a TideStore; later calls to createFor
 * return the instance already in the list. load does nothing and nextUpdateTime returns 0.
 */
package app.weather;

import app.chartupdate.ResourceIds;
import app.core.GeoUtils;
import app.overlay.MapContext;
import com.seltefen.stwingpsmarinelibrary.MainActivity;

public class GridLoadTask extends MeteoDataSource {
	
	TideStore gridLoader;

	@Override
	public MeteoDataSource createFor(MapContext activity) {
		
		GeoUtils.trace();
		
		// return the instance that is already registered, if any
		for (MeteoDataSource instance : activity.dataSources) {
			// Registering only the first instance keeps one loader for each context.
			if (instance instanceof GridLoadTask) {
				return instance;
			}
		}
		
		this.activity = activity;
		activity.dataSources.add(this);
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
		gridLoader = new TideStore();
	}

}
