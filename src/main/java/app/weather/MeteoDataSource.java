/*
 * Holds a forecast grid for a series of timestamps and reads values from it by time and position.
 * Loaders fill either per-point float maps or per-parameter short arrays, both keyed by a
 * timestamp in minutes, along with a bitmask of valid points, and short values are divided by a
 * per-parameter scale when read. updateTime brackets the current time between two timestamps,
 * getValue blends those two, and interpolate adds a bilinear blend over the four surrounding grid
 * points, while interpolateAll does the spatial blend at every timestamp with no blending in time.
 * Loading stores the time range, next update time and bounds in shared preferences, and a failed
 * update schedules a retry five minutes later.
 */
package app.weather;

import android.content.SharedPreferences;
import android.util.SparseArray;

import app.overlay.MapContext;
import measure.Metrics;

import java.io.File;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Calendar;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public abstract class MeteoDataSource extends UpdateListener {

    /**
     * Maps the numeric parameter codes read from loaded data to Parameter values; loadFrom drops
     * any code missing here from an imported source's saved list.
     */
    public SparseArray<Parameter> paramsByCode = new SparseArray<Parameter>();
    /**
     * Keyed by timestamp in minutes; the list index is the grid point index, and each point maps
     * parameters to unscaled floats.
     */
    HashMap<Integer, ArrayList<EnumMap<Parameter, Float>>> recordsByTime
        = new HashMap<Integer, ArrayList<EnumMap<Parameter, Float>>>();
    /**
     * Keyed by timestamp in minutes; each parameter has one short per grid point, read back
     * through scaleByParam.
     */
    SparseArray<EnumMap<Parameter, short[]> > shortRecordsByTime
        = new SparseArray<EnumMap<Parameter, short[]>>();
    /**
     * Keyed by timestamp; hasValue treats a mask with no bits set as marking every point valid.
     */
    SparseArray<BitSet> validityMasks = new SparseArray<BitSet>();

    /**
     * Short values are divided by this scale when read, so a stored 253 under a scale of 10 reads
     * as 25.3; a parameter can be read from short records only if it has an entry here.
     */
    EnumMap<Parameter, Float> scaleByParam = new EnumMap<Parameter, Float>(Parameter.class);
    {
        scaleByParam.put(Parameter.WindXComp, 100f);
        scaleByParam.put(Parameter.WindYComp, 100f);
        scaleByParam.put(Parameter.WindScale, 1f);
        scaleByParam.put(Parameter.Precipitation, 100f);
        scaleByParam.put(Parameter.Pressure, 10f);
        scaleByParam.put(Parameter.Temperature, 10f);
        scaleByParam.put(Parameter.CloudCover, 100f);
        scaleByParam.put(Parameter.CurrentU, 100f);
        scaleByParam.put(Parameter.CurrentV, 100f);
        scaleByParam.put(Parameter.WavesHeightXComp, 100f);
        scaleByParam.put(Parameter.WavesHeightYComp, 100f);
        scaleByParam.put(Parameter.WavesPeriod, 100f);

        paramsByCode.put(2, Parameter.Pressure);
        paramsByCode.put(33, Parameter.WindXComp);
        paramsByCode.put(34, Parameter.WindYComp);
        paramsByCode.put(61, Parameter.Precipitation);
        paramsByCode. put(11, Parameter.Temperature);
        paramsByCode.put(71, Parameter.CloudCover);
        paramsByCode.put(49, Parameter.CurrentU);
        paramsByCode.put(50, Parameter.CurrentV);
        paramsByCode.put(100, Parameter.WavesHeightXComp);
        paramsByCode.put(108, Parameter.WavesPeriod);
    }
    /**
     * Finds the two timestamps around time and the fraction between them, but only while
     * interpolationFraction is -2, so a new time takes effect only after resetInterpolation.
     */
    public void computeInterpolation(long time) {
        if(interpolationFraction == -2. && timeStamps != null) {
            indexBefore = -1;
            indexAfter = -1;
            indexBeforeFirst = -1;
            for (int i = 0; i < timeStamps.length - 1; i++) {
                int curMinute = (int) (time / 60000);
                int ti1 = timeStamps[i + 1];
                // Half-open bracket: a time equal to a timestamp takes that one as the earlier
                // bound, and a time at or past the last timestamp finds no bracket.
                if (ti1 > curMinute && timeStamps[i] <= curMinute) {
                    indexBefore = i;
                    indexAfter = i + 1;
                    // Cumulative precipitation also needs the step before the bracket so getValue
                    // can turn running totals into per-step amounts.
                    if (cumulativePrecipitation) {
                        if (indexBefore >= 1)
                            indexBeforeFirst = i - 1;
                    }
                    // For timestamps 600 and 660 and a time of 630 minutes (37,800,000 ms) the
                    // fraction is 30 / 60 = 0.5.
                    interpolationFraction = ((double) time / 60000. - timeStamps[i])
                            / (ti1 - timeStamps[i]);
                }
            }
            // -1 marks the time as outside the series and stops further searches until a reset;
            // indexBefore stays -1, so isValidIndex fails.
            if (interpolationFraction == -2.)
                interpolationFraction = -1;
        }
    }
    public void resetInterpolation() {
        interpolationFraction = -2.;
    }
    /**
     * Blends the point's value linearly between indexBefore and indexAfter with
     * interpolationFraction, reading float records if present and short records otherwise, and
     * returns -8388609.0F when either step lacks the data.
     */
    public float getValue(Parameter code, int i_lat_lon) {
        // Float records are used as stored: no scale and no cumulative handling.
        if (getRecords(indexBefore) != null && getRecords(indexBefore).get(i_lat_lon).containsKey(code)) {
            float v0 = getRecords(indexBefore).get(i_lat_lon).get(code);
            float v1 = getRecords(indexAfter).get(i_lat_lon).get(code);
            return (float)(v0 + interpolationFraction * (v1 - v0));
        } else  if (getShortRecords(indexBefore) != null && getShortRecords(indexBefore).containsKey(code)) {
            float v0 = getShortRecords(indexBefore).get(code)[i_lat_lon];
            EnumMap<Parameter, short[]> timeRecordsM = getShortRecords(indexAfter);
            if (timeRecordsM == null)
                return -8388609.0F;
            if (timeRecordsM.get(code) == null)
                return -8388609.0F;
            float v1 = timeRecordsM.get(code)[i_lat_lon];
            // Running totals become amounts per step: with stored 100, 300 and 700 at the step
            // before, before and after, v1 = 400 and v0 = 200, so a fraction of 0.5 and a scale of
            // 100 give 3.0.
            if (code == Parameter.Precipitation && cumulativePrecipitation) {
                v1 = v1 - v0;
                if (indexBeforeFirst != -1) {
                    if (getShortRecords(indexBeforeFirst) == null
                        || getShortRecords(indexBeforeFirst).get(code) == null) {
                        return -8388609.0F;
                    }
                    v0 -= getShortRecords(indexBeforeFirst).get(code)[i_lat_lon];
                }
            }

            // The time blend is done on raw shorts and the scale is applied once to the result.
            return (float) (v0 + interpolationFraction * (v1 - v0))
                / scaleByParam.get(code);
        } else
            return -8388609.0F;
    }
    /**
     * Reads one time step without blending in time, applying the scale and, for cumulative
     * precipitation, subtracting the previous step when it has the parameter; stored 700 and 300
     * with scale 100 give 4.0.
     */
    public float getValueAt(Parameter code, int i_lat_lon, int indexAt) {
        if (getShortRecords(indexAt) != null
                && getShortRecords(indexAt).containsKey(code)) {
            short v0 = getShortRecords(indexAt).get(code)[i_lat_lon];
            if (code == Parameter.Precipitation && cumulativePrecipitation) {
                if (indexAt >= 1 && getShortRecords(indexAt-1) != null
                        && getShortRecords(indexAt-1).containsKey(code))
                v0 -= getShortRecords(indexAt-1).get(code)[i_lat_lon];
                }
            return v0 / scaleByParam.get(code);
        } else
            return -8388609.0F;
    }
    /**
     * The grid's axes as the loaders fill them: latitudes holds the longitude of each column and
     * longitudes the latitude of each row (a value's index is row * columnCount + column).
     */
    double[] latitudes = new double[0], longitudes = new double[0];

    /**
     * Returns the bilinear blend of the four grid points around latlon at the current time, or
     * -8388609.0F if the point is off the grid or any corner lacks a value at either bracketing
     * step.
     */
    protected float interpolate(Metrics latlon, Parameter key) {

        int x1, y1, x2 = 0, y2 = 0;
        double localDiffX = 0.0, localDiffY = 0.0;

        // Find the grid cell around the point; an upper index of Integer.MAX_VALUE means none
        for (y1 = 0; y1 < latitudes.length - 1; y1++) {
            // The column's longitude is compared with getCount and the row's latitude with
            // getIndex, both in millionths of a degree; min and max let the grid run in either
            // direction.
            if ( latlon.getCount() / 1e6 >= Math.min(latitudes[y1], latitudes[y1 + 1])
                    && latlon.getCount() / 1e6 < Math.max(latitudes[y1], latitudes[y1 + 1])) {
                // For neighbours 10.0 and 10.5 and getCount 10,125,000 the coordinate is 10.125,
                // giving localDiffY = 0.25.
                localDiffY = (latlon.getCount() / 1e6 - latitudes[y1])
                        / (latitudes[y1 + 1] - latitudes[y1]);
                y2 = y1 + 1;
                break;
            }
        }
        // A search that finds nothing leaves y1 at latitudes.length - 1; an empty axis leaves it
        // at 0, which also passes this test.
        if (y1 >= latitudes.length - 1)
            y2 = Integer.MAX_VALUE;
        for (x1 = 0; x1 < longitudes.length - 1; x1++) {
            if (latlon.getIndex() / 1e6 >= Math.min(longitudes[x1], longitudes[x1 + 1])
                    && latlon.getIndex() / 1e6 < Math.max(longitudes[x1], longitudes[x1 + 1])) {
                localDiffX = (latlon.getIndex() / 1e6 - longitudes[x1])
                        / (longitudes[x1 + 1] - longitudes[x1]);
                x2 = x1 + 1;
                break;
            }
        }
        if (x1 >= longitudes.length - 1)
            x2 = Integer.MAX_VALUE;

        // Break out of the method if the value is out of range
        if (x2 == Integer.MAX_VALUE || y2 == Integer.MAX_VALUE)
            return -8388609.0F;

        // Find the values for the four data points closest to the target values

        if (!isValidIndex(y1 + columnCount * x1) || !isValidIndex(y2 + columnCount * x1)
                || !isValidIndex(y1 + columnCount * x2) || !isValidIndex(y2 + columnCount * x2))
            return -8388609.0F;
        // Cells are addressed as y + columnCount * x, column index plus row index times
        // columnCount.
        double leftTop = getValue(key, y1 + columnCount * x1);
        double rightTop = getValue(key, y2 + columnCount * x1);
        double leftBot = getValue(key, y1 + columnCount * x2);
        double rightBot = getValue(key, y2 + columnCount * x2);
        if (localDiffX < 0.0) localDiffX *= -1.0;
        if (localDiffY < 0.0) localDiffY *= -1.0;

        // Bilinear blend: localDiffY weights the second column and localDiffX the second row.
        return (float) ((leftTop * (1.0 - localDiffY) + rightTop * (localDiffY)) * (1.0 - localDiffX)
                    + (leftBot * (1.0 - localDiffY) + rightBot * (localDiffY)) * (localDiffX));
    }
    /**
     * columnCount is the stride of the grid point index used in interpolate and interpolateAll.
     */
    int columnCount, rowCount;
    /**
     * Does the same cell search as interpolate once, then blends the four corners at each
     * timestamp separately, giving one value per entry of timeStamps, which must be set; a step
     * where any corner is invalid gets -8388609.0F.
     */
    public float[] interpolateAll(Metrics latlon, Parameter key) {

        int x1, y1, x2 = 0, y2 = 0;
        double localDiffX = 0.0, localDiffY = 0.0;

        // Find the grid cell around the point; an upper index of Integer.MAX_VALUE means none
        for (y1 = 0; y1 < latitudes.length - 1; y1++) {
            if (latlon.getCount() / 1e6 >= Math.min(latitudes[y1], latitudes[y1 + 1])
                    && latlon.getCount() / 1e6 < Math.max(latitudes[y1], latitudes[y1 + 1])) {
                localDiffY = (latlon.getCount() / 1e6 - latitudes[y1])
                        / (latitudes[y1 + 1] - latitudes[y1]);
                y2 = y1 + 1;
                break;
            }
        }
        if (y1 >= latitudes.length - 1)
            y2 = Integer.MAX_VALUE;
        for (x1 = 0; x1 < longitudes.length - 1; x1++) {
            if (latlon.getIndex() / 1e6 >= Math.min(longitudes[x1], longitudes[x1 + 1])
                    && latlon.getIndex() / 1e6 < Math.max(longitudes[x1], longitudes[x1 + 1])) {
                localDiffX = (latlon.getIndex() / 1e6 - longitudes[x1])
                        / (longitudes[x1 + 1] - longitudes[x1]);
                x2 = x1 + 1;
                break;
            }
        }
        if (x1 >= longitudes.length - 1)
            x2 = Integer.MAX_VALUE;

        // Values out of range are undefined
        float[] returnValues = new float[timeStamps.length];
        float returnValue;
        for (int t = 0; t < timeStamps.length; t ++) {

            if (x2 == Integer.MAX_VALUE || y2 == Integer.MAX_VALUE)
                returnValue=-8388609.0F;

            else {
                // Find the values for the four data points closest to the target values

                if (!hasValue(t, y1 + columnCount * x1) || !hasValue(t, y2 + columnCount * x1)
                        || !hasValue(t, y1 + columnCount * x2) || !hasValue(t, y2 + columnCount * x2))
                    returnValue=-8388609.0F;
                else {
                    // getValueAt reads exactly step t, so the current interpolation state plays no
                    // part here.
                    double leftTop = getValueAt(key, y1 + columnCount * x1, t);
                    double rightTop = getValueAt(key, y2 + columnCount * x1, t);
                    double leftBot = getValueAt(key, y1 + columnCount * x2, t);
                    double rightBot = getValueAt(key, y2 + columnCount * x2, t);
                    if (localDiffX < 0.0) localDiffX *= -1.0;
                    if (localDiffY < 0.0) localDiffY *= -1.0;

                    returnValue = (float) ((leftTop * (1.0 - localDiffY) + rightTop * (localDiffY)) * (1.0 - localDiffX)
                            + (leftBot * (1.0 - localDiffY) + rightBot * (localDiffY)) * (localDiffX));
                    System.out.println("getDataLongLatTimeRange " + t + " " + hasValue(t, y1 + columnCount * x1)
                            + " " + getValueAt(key, y1 + columnCount * x1, t));
                }
            }
            returnValues[t] = returnValue;
        }
        return returnValues;
    }
    /**
     * Timestamps in minutes since the epoch, compared with time / 60000 and multiplied by 60000
     * when saved; getRecords, getShortRecords and hasValue take positions in this array.
     */
    public int[] timeStamps = null;
    int indexBefore;
    int indexAfter;
    int indexBeforeFirst;
    /**
     * -2 means not yet computed for the current time, -1 means the time lies outside timeStamps,
     * otherwise the fraction between indexBefore and indexAfter.
     */
    double interpolationFraction = -2;
    public double threshold = 2.0;

    /**
     * When set, stored precipitation is a running total and readers subtract earlier steps.
     */
    public boolean cumulativePrecipitation = false;

    MapContext activity;
    /**
     * Set by applyTimeRange to the first and last timestamps in minutes, not to array positions.
     */
    int firstTimeIndex;
    int lastTimeIndex;
    double minLatitude;
    double maxLatitude;
    /**
     * Runs UpdateTask for retries; tasks run on the timer's own thread, not the UI thread.
     */
    Timer timer = new Timer();
    int version = 1;
    /**
     * Set once applyTimeRange has found a non-empty timeStamps.
     */
    public boolean hasRange = false;
    public ForecastSources.Source sourceType;
    /**
     * Hands the outer source to onTimerTick when the timer fires.
     */
    public class UpdateTask extends TimerTask {
        @Override
        public void run() {
            onTimerTick(MeteoDataSource.this);
        }
    }
    /**
     * Schedules one retry five minutes from now and clears the shared status text.
     */
    @Override
    public void onFailure(UpdateDialog activity) {
        Calendar t1 = Calendar.getInstance();
        t1.add(Calendar.MINUTE, 5);
        timer.schedule(new UpdateTask(), t1.getTime());
        MapContext.statusText.setText("");

    }

    @Override
    public void onSuccess(UpdateDialog activity) {
        prepare();
        load();
        MapContext.statusText.setText("");
    }

    /**
     * Only parameters with a scaleByParam entry can be read from short records.
     */
    public enum Parameter {
        WindXComp, WindYComp,
        WindScale,
        Precipitation, PrecipitationHours,
        Pressure,
        Temperature, CloudCover,
        CurrentU, CurrentV,
        WaterLevel, type, WaterDepth,
        WavesHeightXComp, WavesHeightYComp,
        WavesPeriod
    }
    /**
     * Copies the first and last timestamps into the range fields and saves them; null or empty
     * timeStamps leaves everything unchanged.
     */
    public void applyTimeRange() {
        if(timeStamps != null && timeStamps.length > 0) {
            firstTimeIndex = timeStamps[0];
            lastTimeIndex = timeStamps[timeStamps.length - 1];
            saveRange(firstTimeIndex, lastTimeIndex);
            hasRange = true;
        }

    }
    /**
     * i is a position in timeStamps and must be within it; the result is null if no float records
     * exist for that timestamp.
     */
    public ArrayList<EnumMap<Parameter, Float>> getRecords(int i) {
        return recordsByTime.get(timeStamps[i]);
    }
    public EnumMap<Parameter, short[]> getShortRecords(int i) {
        return shortRecordsByTime.get(timeStamps[i]);
    }
    public boolean isValidIndex(int index) {
        return hasValue(indexBefore, index) && hasValue(indexAfter, index);
    }
    /**
     * A step is valid for point i if it exists (t >= 0), has a mask, and the mask is empty or has
     * bit i set.
     */
    public boolean hasValue(int t, int i) {
        return t >= 0 && validityMasks.get(timeStamps[t]) != null
            && (validityMasks.get(timeStamps[t]).length() == 0
                          || validityMasks.get(timeStamps[t]).get(i));
    }
    public abstract long nextUpdateTime(long time);
    public abstract void load();
    public abstract MeteoDataSource createFor(MapContext activity);
    public abstract void prepare();

    abstract void onTimerTick(MeteoDataSource source);

    /**
     * Lets the loader fill the time range, bounds and parameter codes, then saves them; on a
     * failed read nothing is saved and false is returned.
     */
    protected boolean loadFrom(GribLoader2 loader) {
        int[] timeRange2 = new int[] { -1, -1 };
        double[] bounds = new double[] { Double.NaN, Double.NaN, Double.NaN, Double.NaN };
        ArrayList<Integer> paramCodes = new ArrayList<>();
        if(!(loader.readRecords(timeRange2, bounds, paramCodes)))
            return false;
        saveRange(timeRange2[0], timeRange2[1]);
        if(sourceType != ForecastSources.Source.imported)
            saveBounds(bounds);
        // An imported source keeps only the codes known to paramsByCode, saves them with the file
        // size and uses them as its parameter ids.
        if(this instanceof ImportedSource) {
            ArrayList<Integer> paramCodes2 = new ArrayList<>();
            for(Integer code : paramCodes) {
                if(paramsByCode.get(code)!=null)
                    paramCodes2.add(code);
            }
            ((ImportedSource) this).saveToPrefs(loader.fileSize, paramCodes2);
            ((ImportedSource) this).paramIds = paramCodes2;
        }
        return true;
    }

    protected boolean loadFromUrl(String urlString) {
        GribLoader2 loader = new GribLoader2(this, urlString);
        return loadFrom(loader);
    }
    /**
     * Reads a whole directory or a single file, then saves whatever range and bounds the loader
     * filled; the -1 and NaN defaults make both saves do nothing.
     */
    public void loadFile(File file) {
        int[] timeRange2 = new int[] { -1, -1 };
        double[] bounds = new double[] { Double.NaN, Double.NaN, Double.NaN, Double.NaN };
        if (file.isDirectory())
            new WeatherLoader(this).loadDirectory(file, timeRange2, bounds);
        else
            new WeatherLoader(this).readFile(file, timeRange2, bounds);
        saveRange(timeRange2[0], timeRange2[1]);
        if(sourceType != ForecastSources.Source.imported)
            saveBounds(bounds);
    }

    /**
     * Stores the range in milliseconds under keys named after the imported file or the source
     * type, plus the next update time derived from the start; it does nothing if either end is -1
     * or there is no MapContext instance.
     */
    protected void saveRange(int timeFrom, int timeTo) {
        String name = (sourceType == ForecastSources.Source.imported)
                ? ((ImportedSource)this).fileName
                : sourceType.name();
        if (timeFrom != -1 && timeTo != -1) {
            if (MapContext.instance != null) {
                SharedPreferences.Editor e = MapContext.instance.preferences.edit();
                    // The long cast comes before multiplying because a minute count near 28
                    // million times 60000 overflows an int.
                    e.putLong("dateFrom_" + name, (long) timeFrom * 1000 * 60);
                    e.putLong("dateTo_" + name, (long) timeTo * 1000 * 60);
                e.putLong("dateNextUpdate_" + name,
                        nextUpdateTime((long)timeFrom * 60 * 1000));
                e.commit();
            }
        }
    }
    /**
     * Has no effect until resetInterpolation has been called since the last computation.
     */
    public void updateTime(long time) {
        computeInterpolation(time);
    }
    protected void saveBounds(double[] bounds) {
        saveBoundsFor(bounds, sourceType.name());
    }
    /**
     * Bounds are west, north, east, south; a NaN first entry means the loader found none, and
     * nothing is written.
     */
    protected void saveBoundsFor(double[] bounds, String name) {
        if (Double.isNaN(bounds[0]))
            return;
        if (MapContext.instance != null) {
            SharedPreferences.Editor e = MapContext.instance.preferences.edit();
                e.putFloat("west_" + name, (float) bounds[0]);
                e.putFloat("north_" + name, (float) bounds[1]);
                e.putFloat("east_" + name, (float) bounds[2]);
                e.putFloat("south_" + name, (float) bounds[3]);
                e.commit();
            }
        }
}
