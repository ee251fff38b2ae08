/*
 * Turns a folder of GRIB2 files into per-time-step grids of scaled short values for one
 * MeteoDataSource. loadInBackground reads every message of every file off the main thread and
 * groups them by valid time rounded to the minute. It fills the source's sorted timeStamps and
 * null placeholders in shortRecordsByTime. A second task then sets the grid size from one record
 * and converts all steps, while getParameters converts a step on demand if that pass has not
 * reached it. Both converting methods are synchronized on the loader, and a step's raw records are
 * dropped once converted.
 */
package app.weather;

import android.os.AsyncTask;
import android.os.Environment;
import android.util.SparseArray;

import com.seltefen.stwingpsmarinelibrary.MainActivity;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Calendar;
import java.util.EnumMap;
import java.util.HashMap;

import app.core.GeoUtils;
import app.chartupdate.ResourceIds;
import app.weather.MeteoDataSource.Parameter;

public class WeatherLoader {

	MeteoDataSource source;

	/** Contains Grib2Message records, mapping from time stamp in minutes to list of records */
	private HashMap<Integer, ArrayList<Grib2Message>> recordsByTime;
	
	public WeatherLoader(MeteoDataSource ms) {
		this.source=ms;
	}
	
	/**
	 * populates recordsByTime, source.timeStamps and the keys of source.shortRecordsByTime
	 */
	private void groupByMinute(ArrayList<Grib2Message> records) {
		recordsByTime = new HashMap<Integer, ArrayList<Grib2Message>>();

		for (Grib2Message r : records) {

			// Messages whose valid times round to the same minute share one time step; e.g. 59,999
			// ms and 60,000 ms both give index 1.
			int minuteIndex = toMinuteIndex(r.validTime.getTimeInMillis());
			if (recordsByTime.get(minuteIndex) == null) {
				ArrayList<Grib2Message> a = new ArrayList<Grib2Message>();
				a.add(r);
				recordsByTime.put(minuteIndex, a);
			} else {
				recordsByTime.get(minuteIndex).add(r);
			}
		}
		source.timeStamps = new int[recordsByTime.size()];
		Object[] timeStamps = recordsByTime.keySet().toArray();

			for (int i=0; i<timeStamps.length; i++) {
			source.timeStamps[i] = (Integer) timeStamps[i];
			}
			// Keys come from a HashMap in no fixed order, so sorting makes time index t_i ascend
			// in time.
			Arrays.sort(source.timeStamps);

		// A null value marks a step as not yet converted; getParameters and loadTimeStep test for
		// it.
		for (int minuteIndex:recordsByTime.keySet())
			source.shortRecordsByTime.put(minuteIndex, null);
	}

	public void loadDirectory(File dir,int[] startend,double[] forecastOffsetRange) {
		// Every file is passed the same time and offset ranges.
		for (File f : dir.listFiles()) {
			String closestFilePath = dir.getAbsolutePath() + "/" + f.getAbsolutePath();
			
			this.readFile(f,startend,forecastOffsetRange);
			
		}
	}
	
	/** Reads the quick info of every message in the file.
	 */
	void readFile(File file, int[] startend, double[] forecastOffsetRange) {
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
			return;
		InputStream is = null;
		try {
			FileInputStream istr = new FileInputStream(file);
			is = new BufferedInputStream(istr);

			// Each iteration reads one message's quick info; the loop ends when readQuickInfo
			// returns false, and any exception ends the file early after printing.
			while (new Grib2Message()
					.readQuickInfo(is, startend,forecastOffsetRange))
				;

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (is != null)
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
	}
	
	public synchronized EnumMap<Parameter, short[]> getParameters(int t_i) {
		if (t_i < 0 || t_i >= source.timeStamps.length)
			return null;
		// Converts the step on first access; the call is reentrant because both methods lock the
		// same loader.
		if (source.shortRecordsByTime.get(source.timeStamps[t_i]) == null)
			loadTimeStep(t_i);
		return source.shortRecordsByTime.get(source.timeStamps[t_i]);
	}

	public void loadFolder(String folder) {
		source.shortRecordsByTime = new SparseArray<>();
		String str = GeoUtils.getStorageRoot() + "/seltefen/weather/"+ folder;

		File dir = new File(str);
		dir.listFiles();
		String[] files = dir.list();
		ArrayList<Grib2Message> records = new ArrayList<Grib2Message>();

		// dir.list() returns null when the folder is missing or unreadable; that is read as an
		// empty folder.
		if (files == null) files = new String[0];
		for (String file : files) {
			String fullPath = str + "/" + file;
			System.out.println(fullPath);
			records.addAll(readRecords(fullPath));
		}

		groupByMinute(records);
		// The conversion task starts only when at least one record was read, since setupGrid takes
		// a first record.
		if (!recordsByTime.isEmpty()) new TimeStepTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,(Void[])null);
	}
	
	class LoadTask extends AsyncTask<Void, Void, Void> {
		
		String path;
		Runnable loadcompleted;
		Boolean notenough = false;
		
		LoadTask(String path, Runnable loadcompleted) {
			this.path = path;
			this.loadcompleted = loadcompleted;
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
			loadFolder(path);
			}
			catch(OutOfMemoryError e){
				e.printStackTrace();
				notenough=true;
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(final Void result) {
			// Runs on the main thread after the background load; after a memory failure the source
			// is reset to zero time steps instead of calling back.
			if(!notenough)
			loadcompleted.run();
			else {
				MainActivity.showLongToast(MainActivity.instance.getString(ResourceIds.notEnoughMemory));
				source.shortRecordsByTime.clear();
				source.timeStamps=new int[0];
				if (recordsByTime != null) recordsByTime.clear();
			}
			super.onPostExecute(result);
		}
		
	}
	
	class TimeStepTask extends AsyncTask<Void, Void, Void> {
		
		/**
		 * Kept so an out-of-memory error from the background pass is rethrown on the main thread.
		 */
		OutOfMemoryError err=null;

		@Override
		protected Void doInBackground(Void... params) {
			try {
			for (int k=0; k<source.timeStamps.length; k++)
				loadTimeStep(k);
			}
			catch (OutOfMemoryError e) {
				e.printStackTrace();
				err=e;
			}
			return null;
		}
		
		@Override
		protected void onPreExecute() {
			// Grid dimensions must be known before any step is converted, as every array is sized
			// columnCount*rowCount.
			setupGrid();
			super.onPreExecute();
		}
		
		@Override
		protected void onPostExecute(final Void result) {
			if (err!=null)
				throw err;
			super.onPostExecute(result);
		}
		
	}
	
	/**
	 * @param t_i the time index 
	 */
	public synchronized void loadTimeStep(int t_i) {
		GeoUtils.trace();
		System.out.println("loadDataS: ts_i: " + t_i);
		int ts=source.timeStamps[t_i];
		// Steps already converted, e.g. by an earlier getParameters call, are left as they are.
		if (source.shortRecordsByTime.get(ts) != null) 
			return;
		if (recordsByTime==null) return;
		ArrayList<Grib2Message> records = recordsByTime.get(ts);
		
		EnumMap<Parameter,short[]> parameters = new EnumMap<>(Parameter.class);
		
		// Allocates one grid-sized array per parameter present; parameter id 107 yields the two
		// wave components instead of a mapped entry.
		for (Grib2Message r : records) {
			
			Parameter p = source.paramsByCode.get(r.parameterId);
			if (p!=null) 
				parameters.put(p, new short[source.columnCount*source.rowCount]);
			else if (r.parameterId==107) {
				p=Parameter.WavesHeightXComp;
				parameters.put(p, new short[source.columnCount*source.rowCount]);
				p=Parameter.WavesHeightYComp;
				parameters.put(p, new short[source.columnCount*source.rowCount]);
			}
		}
		
		// Always allocated, since precipitation handling writes the accumulation length here.
		parameters.put(Parameter.PrecipitationHours, new short[source.columnCount*source.rowCount]);
	
		// Convert records into short array slices 
		if (records.get(0).hasBitmap) source.validityMasks.put(ts, records.get(0).getBitmap());
		else source.validityMasks.put(ts, new BitSet());
		BitSet validMask = source.validityMasks.get(ts);
		Grib2Message monoCurlRecord = null;
		// The EnumMap copy holds the same arrays and is stored instead if conversion runs out of
		// memory, so the step is not retried.
		EnumMap<Parameter,short[]> backUpRecords = new EnumMap<> (parameters);
		try {
		for (int i=0; i<source.columnCount*source.rowCount; i++) {
			if (validMask!=null && validMask.length()!=0 && !validMask.get(i)) continue;
			
			for (Grib2Message r : records) {
				
				switch (r.parameterId) {
					case 2:
					{
						Parameter p = Parameter.Pressure;
						parameters.get(p)[i] = (short) (r.getValues()[i] / 100f * source.scaleByParam.get(p));
					}
					break;
					case 11:
					{
						Parameter p = Parameter.Temperature;
						// 273.15 is subtracted before scaling, so a raw 283.15 with scale 10
						// becomes 100.
						parameters.get(p)[i] = (short) ((float) (r.getValues()[i]-273.15)* source.scaleByParam.get(p));
					}
					break;
					case 61:
					{
						Parameter p = Parameter.Precipitation;
						parameters.get(p)[i] = Short.MIN_VALUE; // marker: no value yet
						if (r.calendar !=null) {
						// Both times are rounded to whole hours; calendar holds the time that
						// readRecords moved out of validTime.
						int hours_start = (int)Math.round(r.calendar.getTimeInMillis()/(1000*60*60d)); 
						int hours_end = (int)Math.round(r.validTime.getTimeInMillis()/(1000*60*60d));
						
						// accumulation period known: store its length in hours
						if (hours_start!=hours_end) {
							parameters.get(Parameter.PrecipitationHours)[i] = (short) (hours_end-hours_start);
							parameters.get(p)[i] = (short) (r.getValues()[i] * source.scaleByParam.get(p));
						}
						}
						
						if (parameters.get(p)[i] == Short.MIN_VALUE) {
							parameters.get(Parameter.PrecipitationHours)[i] = -1; // marker: period unknown
							// E.g. a raw 6.0 with scale 10 stores 20.
							parameters.get(p)[i] = (short) (r.getValues()[i]/3f * source.scaleByParam.get(p));
						}
					}
					break;
					case 71:
					{
						Parameter p = Parameter.CloudCover;
						parameters.get(p)[i] = (short) (r.getValues()[i] * source.scaleByParam.get(p));
					}
					break;
					case 33:
					{
						Parameter p = Parameter.WindXComp;
						parameters.get(p)[i] = (short) (r.getValues()[i] * source.scaleByParam.get(p));
					}
					break;
					case 34:
					{
						Parameter p = Parameter.WindYComp;
						parameters.get(p)[i] = (short) (r.getValues()[i] * source.scaleByParam.get(p));
					}
					break;
					case 49:
					{
						Parameter p = Parameter.CurrentU;
						parameters.get(p)[i] = (short) (r.getValues()[i] * source.scaleByParam.get(p));
					}
					break;
					case 50:
					{
						Parameter p = Parameter.CurrentV;
						parameters.get(p)[i] = (short) (r.getValues()[i] * source.scaleByParam.get(p));
					}
					break;
					case 107:
					{
						if (monoCurlRecord==null) // find the amplitude record (parameter 100)
							for (Grib2Message r0 : records)
								if (r0.parameterId==100) {
									monoCurlRecord = r0;
									break;
								}
						// Direction in degrees and the amplitude give u = amp·sin(dir) and v =
						// amp·cos(dir); for 90° and amplitude 2, u is 2 and v about 0.
						double curldir = r.getValues()[i];
						double curlamp = monoCurlRecord.getValues()[i];
						curldir=(float) Math.toRadians(curldir);
						float u = (float) ( curlamp * Math.sin(curldir) );
						float v = (float) ( curlamp * Math.cos(curldir) );
						Parameter p = Parameter.WavesHeightXComp;
						parameters.get(p)[i] = (short) ( u * source.scaleByParam.get(p));
						p = Parameter.WavesHeightYComp;
						parameters.get(p)[i] = (short) ( v * source.scaleByParam.get(p));
					}
					break;
					case 108:
					{
						Parameter p = Parameter.WavesPeriod;
						parameters.get(p)[i] = (short) ( r.getValues()[i] * source.scaleByParam.get(p));
					}
				}
			}
		}
		source.shortRecordsByTime.put(ts, parameters);
		}
		catch (OutOfMemoryError e) {
			GeoUtils.handleOutOfMemory(MainActivity.instance, e);
			source.shortRecordsByTime.put(ts, backUpRecords);
		}
			
		// release the raw records of this time step
		recordsByTime.put(ts, null);
		
		if (parameters.containsKey(Parameter.Precipitation)) {
			//convert precipitation
			int notempty=0;
			try {
			// notempty becomes the index of the first valid cell, or 0 when the mask is empty, and
			// is used to read the step's accumulation length.
			if (source.validityMasks.get(ts).length()>0) {
			notempty=-1;
			for (int n=0; n < source.validityMasks.get(ts).length(); n++)
				if (source.validityMasks.get(ts).get(n)) {
					notempty=n;
					break;
				}
			}
			}
			catch (NullPointerException e) {
				String ex = e.toString();
				notempty=0;
			}
			// Conversion runs only when that cell's accumulation length is known, not -1.
			if (notempty!=-1 && parameters.get(Parameter.PrecipitationHours)[notempty] != -1) {
				for (int i=0; i<source.columnCount*source.rowCount; i++) {
					// For a 6-hour accumulation with a previous step, three times that step's
					// stored value is subtracted first; e.g. 90 now and 10 before gives 60, then
					// /3 stores 20. getParameters converts the previous step first if needed, and
					// every cell is divided by 3 either way.
					if (source.hasValue(t_i, i) && source.hasValue(t_i-1, i) && parameters.get(Parameter.PrecipitationHours)[notempty] == 6 && t_i > 0) 
					try {
						parameters.get(Parameter.Precipitation)[i] -= 3 * getParameters(t_i-1).get(Parameter.Precipitation)[i];
					}
						catch (Exception e) {
							String em = e.toString();
						}
					parameters.get(Parameter.Precipitation)[i] /= 3;
				}
			}
		}
	}
	
	ArrayList<Grib2Message> readRecords(String filePath) {
		ArrayList<Grib2Message> records = new ArrayList<Grib2Message>();
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
			return records;
		InputStream is = null;
		try {
			File file = new File(filePath);
			FileInputStream istr = new FileInputStream(file);
			is = new BufferedInputStream(istr);
			BitSet[] currentBitmap = {null};
			while (new Grib2Message().loadFromStream2(records, is, currentBitmap));
			
			// only the first record that is not precipitation is used
			for (Grib2Message r0 : records)
				if (r0.parameterId != 61) {
					// Only the first id-61 record is changed: its old valid time moves to
					// calendar, and its valid time becomes the reference time plus r0's forecast
					// offset; e.g. 10,800 s puts it 3 hours after the reference time.
					for (Grib2Message r : records)
						if (r.parameterId == 61) {
							r.calendar = r.validTime;
							r.forecastOffsetSeconds = r0.forecastOffsetSeconds;
							r.validTime = r.referenceTime;
							r.validTime.add(Calendar.SECOND, (int) r0.forecastOffsetSeconds);
							break;
						}
					break;
				}
			System.out.println("nr. of records: " + records.size());

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (is != null)
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
		return records;
	}

	int toMinuteIndex(long timeL) {
		// Milliseconds to minutes, rounded to nearest; the int result holds about 4,000 years of
		// epoch time.
		return (int) Math.round(timeL/(1000*60d));
	}
	
	void setupGrid() {
		GeoUtils.trace();
		// The first record of whichever group the HashMap lists first is taken as the grid for all
		// steps.
		Grib2Message r0 = recordsByTime.get(recordsByTime.keySet().toArray()[0]).get(0);
		r0.getValues();// values are read before the grid size fields
		int nLat = r0.gridWidth ;
		int nLon = r0.gridHeight;

		// A grid narrower than 2 in either direction leaves the source's grid fields untouched.
		if (nLat<2 || nLon<2)
			return;

		double[] grid0 = r0.getCoordinates();

		source.latitudes = new double[nLat];
		source.longitudes = new double[nLon];

		// Coordinates are read as pairs: latitude i comes from index 2i and longitude i from
		// 2·i·nLat+1, e.g. nLat 3 gives latitudes from 0, 2, 4 and longitudes from 1, 7, 13.
		for (int i = 0; i < nLat; i++)
			source.latitudes[i] = (grid0[2 * i]);
		for (int i = 0; i < nLon; i++)
			source.longitudes[i] = (grid0[2 * i * nLat + 1]);
		source.minLatitude = Math.abs(source.latitudes[1] - source.latitudes[0]);
		source.maxLatitude = Math.abs(source.longitudes[1] - source.longitudes[0]);
		source.columnCount = nLat;
		source.rowCount = nLon;
	}

	public void loadInBackground(final String path, final Runnable loaded) {
		// The thread pool lets several loaders run at once instead of queueing on AsyncTask's
		// serial executor.
		new LoadTask(path, loaded).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
	}

}
