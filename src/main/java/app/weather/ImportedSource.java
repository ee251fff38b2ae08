/*
 * A forecast source backed by a file imported into the weather/imported folder. createFor
 * registers one instance per file name in the map context and, if the file exists, prepare loads
 * it in the background with a GribLoader2. When loading finishes, it builds the frames and applies
 * the time range. Frames are served through the loader's getFieldData, and load picks GRIB or
 * GRIB2 handling from the file extension.
 */
package app.weather;

import android.content.SharedPreferences;

import app.chartupdate.ResourceIds;
import app.core.GeoUtils;
import app.overlay.MapContext;

import com.seltefen.stwingpsmarinelibrary.MainActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.EnumMap;

/**
 * Weather source that loads its data from an imported file.
 */
public class ImportedSource extends MeteoDataSource {
	
	/**
	 * Set by prepare; getShortRecords needs prepare to have run first.
	 */
	GribLoader2 reader;
	
	public String fileName = "";
	public final String path;
	
	public ArrayList<Integer> paramIds = new ArrayList<Integer>();
	
	public ImportedSource(String fileName) {
		super.sourceType = ForecastSources.Source.imported;
		this.fileName = fileName;
		path = "/seltefen/weather/imported/" + this.fileName;
	}

	/**
	 * Writes nothing when no MapContext instance exists. The ids are joined with semicolons, so
	 * [2, 11, 33] is stored as "2;11;33".
	 */
	void saveToPrefs(long lastModified, ArrayList<Integer> paramIds) {
		MapContext context = MapContext.instance;
		
		if (context != null) {
			SharedPreferences.Editor editor = context.preferences.edit();
			
			// save lastModified to prefs
			editor.putLong("importedFile_" + fileName, lastModified);

			// save parameter IDs
			String str = "";
			for (int i : paramIds)
				str += ";" + i;
			if (str.length() > 1)
				str = str.substring(1);
			
			editor.putString("importedFile_" + fileName + "_paramIDs", str);
			
			editor.commit();
		}
	}
	
	@Override
	public long nextUpdateTime(long lastUpdateTime) {
		return 0;
	}

	@Override
	public void load() {
		// Without a dot, lastIndexOf returns -1 and the whole name becomes the extension; an
		// extension not matched below loads nothing.
		String ext = fileName.substring(fileName.lastIndexOf(".") + 1);
		
		if (ext.equals("grb") || ext.equals("grib")) {
			loadFrom(new GribLoader2(path, this));
		}
		else if (ext.equals("grib2") || ext.equals("grb2")) {
			loadFile(new File(GeoUtils.getStorageRoot() + path));			
		}
	}

	@Override
	public MeteoDataSource createFor(MapContext context) {
		GeoUtils.trace();

		// check if source is already in list	
		for (MeteoDataSource s : context.dataSources) {
			if (s instanceof ImportedSource 
				&& fileName.equals(((ImportedSource)s).fileName))
				return s;		// return existing instance
		}
	
		// create new
		super.activity = context;
		context.dataSources.add(this);

		super.version = 4;	

		File f = new File(GeoUtils.getStorageRoot() + path);
		
		if (f.exists())
			prepare();
				
		return this;
	}
	
	@Override
	public EnumMap<Parameter, short[]> getShortRecords(int index) {
		return reader.getFieldData(index);
	}

	@Override
	public void onTimerTick(MeteoDataSource s) {
		GeoUtils.trace();
	}

	@Override
	public void prepare() {
		// show "loading file" message
		if (MainActivity.instance != null)
			MainActivity.showShortToast(MainActivity.instance.getString(ResourceIds.loadingFile) + " " + fileName + "...");
		
		reader = new GribLoader2(path, this);
		
		// Runs on the UI thread after the background load; reader.prepare there starts the frame
		// building.
		reader.loadAsync(new Runnable() {
			public void run() {
				MainActivity.showShortToast(MainActivity.instance.getString(ResourceIds.fileLoaded));
				
				reader.prepare();
				ImportedSource.super.applyTimeRange();
				activity.overlay.invalidate();
			}});
	}
}
