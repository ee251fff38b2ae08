/*
 * Reads GRIB records from a file on external storage and turns them into per-time arrays of scaled
 * shorts stored on the MeteoDataSource. loadFile, called directly or through load or loadAsync,
 * fills the record list. prepare then groups the records by valid time in minutes, writes sorted
 * time stamps and empty frame slots into the source, and starts a background task that sets the
 * grid size on the UI thread and builds each frame. getFieldData builds a missing frame on demand,
 * and buildFrame is synchronized so on-demand and background building never overlap on one loader.
 * prepare empties the record list, so it must follow a load.
 */
package app.weather;

import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import app.chartupdate.ResourceIds;
import app.core.GeoUtils;
import app.weather.MeteoDataSource.Parameter;

import com.seltefen.stwingpsmarinelibrary.MainActivity;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.EnumMap;
import java.util.HashMap;

public class GribLoader2 {
	/**
	 * Stays -1 until readRecords sets it from the file length.
	 */
	public long fileSize = -1;
	MeteoDataSource source;
	private String path;
	private ArrayList<GribRecord> records;
	/**
	 * Maps a valid time in minutes to its records; buildFrame replaces each list with null once
	 * that frame is built.
	 */
	protected HashMap<Integer, ArrayList<GribRecord>> recordsByTime;
	
	/** create grib loader for the given file path */
	public GribLoader2(String filePath, MeteoDataSource source) {
		this(source);
		this.path = filePath;
	}
	
	/** create grib loader for the default grib file with the given name */
	public GribLoader2(MeteoDataSource source, String fileName) {
		this(source);				
        // The path is relative: readRecords and loadFile prefix it with GeoUtils.getStorageRoot().
        this.path = "/seltefen/weather/grib_" + fileName + ".grb";	
	}
	
	private GribLoader2(MeteoDataSource source) {
		this.source = source;
		
		// initalize AsyncTask => has to be called on UI Thread 
		Handler handler = new Handler(Looper.getMainLooper());
		// Posting to the main looper makes the class load run on the UI thread even when the
		// loader is built on a background thread.
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					Class.forName("android.os.AsyncTask");
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * t is an index into source.timeStamps, not a time in minutes; for example, with timeStamps
	 * {0, 180, 360}, t = 1 returns the frame keyed 180. An out-of-range index returns null, and an
	 * unbuilt frame is built synchronously before it is returned.
	 */
	public EnumMap<Parameter, short[]> getFieldData(int t) {
		if (t < 0 || t >= source.timeStamps.length)
			return null;
		
		// prepare puts a null placeholder for every time, so null here means the frame has not
		// been built yet.
		if (source.shortRecordsByTime.get(source.timeStamps[t]) == null)
			buildFrame(source.timeStamps[t]);
		
		return source.shortRecordsByTime.get(source.timeStamps[t]);
	}
	
	/** Loads records, without actual values !
	 * The main purpose is to know the world bounds. */
	public boolean readRecords(int[] outRegionIndex, double[] outRegion, ArrayList<Integer> outParameterIDs) {
		int count = 0;
		
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
		    
			try {
				File file = new File(GeoUtils.getStorageRoot() + path);
				fileSize = file.length();
			    InputStream inputStream = new BufferedInputStream(new FileInputStream(file));
			    
			    while (true) {
			    	if (!GribRecord.readBounds(inputStream, outRegionIndex, outRegion, outParameterIDs))
			    		break;
			    	
			    	count ++;
			    }
			    
			    inputStream.close();
			} 
			catch (Exception e) {
			    e.printStackTrace();
			}		
		}
		
		return (count > 0);
	}

	/** Assigns all records to time frames. A frame is defined by the record's forecast time in minutes. */
	public HashMap<Integer, ArrayList<GribRecord>> groupByTime() {
		ArrayList<GribRecord> arr;
		
		HashMap<Integer, ArrayList<GribRecord>> result = new HashMap<Integer, ArrayList<GribRecord>>();
		
		// Checked before locking, because synchronizing on a null reference throws.
		if (records == null)
			return result;
		
		synchronized (records) {
			if (records == null || records.size() == 0)
		    	return result;
			
			// The copy is taken and the field cleared under the lock, so a second call returns an
			// empty map until loadFile runs again.
			arr = new ArrayList<GribRecord>(records);
			records = null;
		}
		
		for (GribRecord record : arr) {
			System.out.println("time: " + record.product.validTime.getTimeInMillis() + " \t" + toMinutes(record.product.validTime.getTimeInMillis()));
			
			// The key is the valid time rounded to whole minutes since the epoch, so records
			// within the same minute share a list.
			int cat = toMinutes(record.product.validTime.getTimeInMillis());
			
			if (!result.containsKey(cat)) {
				ArrayList<GribRecord> values = new ArrayList<GribRecord>();
				values.add(record);
				
				result.put(cat, values);
			}
			else {
				result.get(cat).add(record);
			}
		}
		
		return result;
	}
	
	/**
	 * Must run after the records are loaded. It resets the masks and frames on the source, then
	 * fills timeStamps with every grouped time, and BuildTask builds the frames in the background.
	 */
	public void prepare() {
		GeoUtils.trace();
		
		source.validityMasks.clear();
		source.shortRecordsByTime = new SparseArray<EnumMap<Parameter, short[]>>();
		
		// fetch all loaded record data
		recordsByTime = groupByTime();
		
		source.timeStamps = new int[recordsByTime.size()];
		
		Object[] keys = recordsByTime.keySet().toArray();
		for (int i = 0; i < keys.length; i ++)
			source.timeStamps[i] = (int)keys[i];
		
		// HashMap key order is unspecified, so the sort makes index 0 the earliest time, which
		// getFieldData relies on.
		Arrays.sort(source.timeStamps);
		
		for (int t : recordsByTime.keySet())
			source.shortRecordsByTime.put(t, null);
		
		// build all frames in the background
		(new BuildTask()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	/**
	 * Requires a non-empty record list for t and a grid size already set by initGridSize. For each
	 * supported parameter it allocates a columnCount*rowCount array, converts each record value
	 * with source.scaleByParam, stores the frame on the source and releases the raw records.
	 */
	public synchronized void buildFrame(int t) {
		GeoUtils.trace();
		
		if (source.shortRecordsByTime.get(t) != null)
			return;		// already built
		
		ArrayList<GribRecord> values = recordsByTime.get(t);
		EnumMap<Parameter, short[]> shorts = new EnumMap<Parameter, short[]>(Parameter.class);
		
		for (GribRecord r : values) {
			Parameter p = source.paramsByCode.get(r.product.parameter);
			
			if (p == null)
				continue;	// parameter is not loaded/supported
			
			shorts.put(p, new short[source.columnCount * source.rowCount]);
			
			// Case 107 writes both WavesHeightXComp and WavesHeightYComp, so parameter 100 also
			// gets a WavesHeightYComp array.
			if (r.product.parameter == 100) {
				Parameter p2 = Parameter.WavesHeightYComp;
				shorts.put(p2, new short[source.columnCount * source.rowCount]);
				
			}
		}
		
		// The mask comes from the frame's first record. An empty BitSet means no restriction,
		// because the loop below only filters when length() > 0.
		if (values.get(0).product.hasBitmap) {
			// this frame is only valid for the flagged area
			source.validityMasks.put(t, values.get(0).bitmask);
		}
		else {
			source.validityMasks.put(t, new BitSet());
		}

		GribRecord wavesDir = null;
		
		// transfer fields
		for (int y = 0; y < source.columnCount * source.rowCount; y ++) {
			if (source.validityMasks != null 						// Cleanup already performed ?
					&& source.validityMasks.get(t) != null			// No mask for this frame
					&& source.validityMasks.get(t).length() > 0 	// Don't restrict if no flags
					&& !source.validityMasks.get(t).get(y)) 		// Data point valid ?
				continue;
			
			for (GribRecord r : values) {
				try {
					switch (r.product.parameter) {
						case 2: 
							// The value is divided by 100 before scaling, so 101325 becomes
							// 1013.25.
							shorts.get(Parameter.Pressure)[y] = (short)(r.getValues()[y] / 100 * source.scaleByParam.get(Parameter.Pressure));
							break;
							
						case 11: 
							// Kelvin to Celsius before scaling: 288.15 becomes 15.0.
							shorts.get(Parameter.Temperature)[y] = (short)(((float)(r.getValues()[y] - 273.15)) * source.scaleByParam.get(Parameter.Temperature));
							break;
		
						case 33: 
							shorts.get(Parameter.WindXComp)[y] = (short)( r.getValues()[y] * source.scaleByParam.get(Parameter.WindXComp));
							break;
							
						case 34: 
							shorts.get(Parameter.WindYComp)[y] = (short)( r.getValues()[y] * source.scaleByParam.get(Parameter.WindYComp));
							break;
		
						case 61: 
							// The value is divided by 3 before scaling, so 6 becomes 2.
							shorts.get(Parameter.Precipitation)[y] = (short)(r.getValues()[y] / 3 * source.scaleByParam.get(Parameter.Precipitation));
							break;
							
						case 71: 
							shorts.get(Parameter.CloudCover)[y] = (short)( r.getValues()[y] * source.scaleByParam.get(Parameter.CloudCover));
							break;
		
						case 49: 
							shorts.get(Parameter.CurrentU)[y] = (short)( r.getValues()[y] * source.scaleByParam.get(Parameter.CurrentU));
							break;
							
						case 50: 
							shorts.get(Parameter.CurrentV)[y] = (short)( r.getValues()[y] * source.scaleByParam.get(Parameter.CurrentV));
							break;					
		
						case 107: 
							Parameter p = Parameter.WavesHeightXComp;
							
							// The first time case 107 is reached, it only finds the parameter 100
							// record and writes nothing for that point. Later records and points
							// reuse that reference from wavesDir.
							if (wavesDir == null) {
		
								// find the related waves height record
								for (GribRecord record : values) {
									if (record.product.parameter == 100) {
										wavesDir = record;
										break;
									}
								}
								
								break;
							}
							
							// val comes from the parameter 100 record held in wavesDir. Direction
							// 90 with val 2 gives x = 2 and y1 ≈ 0; direction 0 gives x = 0 and y1
							// = 2.
							float dir = r.getValues()[y];			// direction
							float val = wavesDir.getValues()[y];	// height 
							float rad = (float)Math.toRadians(dir);
							float x = (float)(Math.sin(rad) * val);	
							float y1 = (float)(Math.cos(rad) * val);
							
							shorts.get(p)[y] = (short)(x * source.scaleByParam.get(p));	
		
							p = Parameter.WavesHeightYComp;
							shorts.get(p)[y] = (short)(y1 * source.scaleByParam.get(p)); 
							break;
							
						case 108: 
							shorts.get(Parameter.WavesPeriod)[y] = (short)( r.getValues()[y] * source.scaleByParam.get(Parameter.WavesPeriod));
							
							break;
		
		
						default:
							
					}
				}
				catch (OutOfMemoryError e) {
					GeoUtils.handleOutOfMemory(source.activity.overlay.mapView != null ? source.activity.overlay.mapView.getContext() : null, e);
					// suppress error
				}
			}
		}
		
		// A non-null entry marks the frame as built for getFieldData and later buildFrame calls;
		// the null releases the raw records for this time.
		source.shortRecordsByTime.put(t, shorts);
		recordsByTime.put(t, null);
	}
	
	public void load() {
		loadFile("");
	}
	
	/** Loads all records from the file. 
	 *  When no path is specified, the default path is loaded. */
	public void loadFile(String _path) {
		if (_path.length() == 0)
			_path = GeoUtils.getStorageRoot() + path;
		
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state)) 
			return;
		    
		try {
			File file = new File(_path);
		    InputStream inputStream = new BufferedInputStream(new FileInputStream(file));
		    // The same one-element array goes to every GribRecord.load call, so whatever one call
		    // stores there is visible to the next.
		    BitSet outDefinedPoints[] = new BitSet[] { null };
		    
	    	records = new ArrayList<GribRecord>();
		    
		    while (true) {
		    	GribRecord record = GribRecord.load(inputStream, outDefinedPoints);
		    	
		    	if (record == null || !record.valid)
		    		break;	// end of file or invalid record
			    	
	    		records.add(record);
		    }
		    
		    System.out.println("nr. of records: " + records.size());
		    
		    DateFormat df = new SimpleDateFormat();
		    System.out.println("date: " + df.format(records.get(0).product.referenceTime.getTime()));
		    
		    inputStream.close();
		} 
		catch (Exception e) {
		    e.printStackTrace();
		}		
	}
	
	/**
	 * Runs load on the thread pool; the callback runs on the UI thread afterwards unless loading
	 * ran out of memory.
	 */
	public void loadAsync(Runnable callback) {
		(new LoadTask(callback)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[] { null });
	}
	
	class LoadTask extends AsyncTask<Void, Void, Void> {
		Runnable callback;
		boolean failed = false;
		
		public LoadTask(Runnable callback) {
			this.callback = callback;
		}
		
		protected Void doInBackground(Void... data) {
			
			try {
				load(); 
			}
			catch (OutOfMemoryError e) {
				GeoUtils.handleOutOfMemory(source.activity.overlay.mapView.getContext(), e);
				failed = true;
			}
			
			return null;
		}
		
		/**
		 * Runs on the UI thread: the callback on success, otherwise a load-failed toast.
		 */
		protected void onPostExecute(Void v) {
			if (!failed)
				callback.run();
			else
				MainActivity.showLongToast(MainActivity.instance.getString(ResourceIds.loadFailed));
			
			super.onPostExecute(v);
		}
	}
	
	/**
	 * onPreExecute runs on the UI thread and sets the grid size before doInBackground builds the
	 * frames. Frames already built by getFieldData are skipped by buildFrame's own check.
	 */
	class BuildTask extends AsyncTask<Void, Void, Void> {
		protected Void doInBackground(Void... data) {
			for (int t : recordsByTime.keySet())
				buildFrame(t);
			
			return null;
		}
		
		protected void onPreExecute() {
			initGridSize();
			
			super.onPreExecute();
		}
	}
		
	/**
	 * Takes the grid from the first record under the first key in map order. The previous sizes
	 * are kept when the grid is smaller than 2x2 or has no coordinates.
	 */
	public void initGridSize() {
		GeoUtils.trace();
		
		if (recordsByTime.size() == 0)
			return;
			
		int firstTimeStamp = (int)recordsByTime.keySet().toArray()[0];
		
		GribRecord.GridDefinition grid = recordsByTime.get(firstTimeStamp).get(0).grid;
		int x = grid.columns;
		int y = grid.rows;
		
		if (x < 2 || y < 2)
			return;
		
		double[] pts = grid.getCoordinates();
		
		if (pts.length == 0)
			return;
		
		source.latitudes = new double[x];
		source.longitudes = new double[y];
		
		// the points are stored as pairs, row by row
		for (int i = 0; i < x; i ++) 
			source.latitudes[i] = pts[i * 2];
		// Each row holds x coordinate pairs, so with x = 3 the longitude for row 1 sits at index
		// 1*3*2+1 = 7.
		for (int j = 0; j < y; j ++)
			source.longitudes[j] = pts[j * x * 2 + 1];

		// These fields receive the spacing of the first two latitudes and the first two
		// longitudes; for example, 10.0 and 10.5 give 0.5.
		source.minLatitude = Math.abs(source.latitudes[1] - source.latitudes[0]);
		source.maxLatitude = Math.abs(source.longitudes[1] - source.longitudes[0]);
		
		source.columnCount = x; 
		source.rowCount = y;
	}
	
	/**
	 * Rounds to the nearest minute, so 90000 ms, which is 1.5 minutes, becomes 2.
	 */
	int toMinutes(long mSeconds) {
		return (int)Math.round((double)mSeconds / 60000);	
	}
}
