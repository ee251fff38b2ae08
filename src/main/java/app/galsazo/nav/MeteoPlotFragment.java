/*
 * Builds a scrollable stack of time-series graphs for one location: tide heights for stations out
 * of the imported files, and forecast values (wind, current, pressure, precipitation, temperature)
 * out of the weather data sources. onCreateView sets a 24-hour window around the current minute
 * and the shared state, then onResume starts a background task that creates one graph per checked
 * station or parameter. Each graph row is queued in graphRows off the UI thread and moved into
 * graphContainer on the UI thread in onProgressUpdate. Every graph is kept in graphs, so scrolling
 * and cursor moves are applied to all of them together.
 */
package app.galsazo.nav;

import app.fragment.BaseFragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.seltefen.galsazo.graphview.GraphView;
import com.seltefen.galsazo.graphview.DataSeries;
import com.seltefen.galsazo.graphview.PointsGraphView;
import com.seltefen.galsazo.graphview.LineGraphView;
import com.seltefen.stwingpsmarinelibrary.GalsaZoActivity;

import app.weather.ForecastSources;
import app.weather.MeteoDataSource;
import app.weather.TideStore;
import app.weather.CurrentLayer;
import app.weather.PrecipitationLayer;
import app.weather.TemperatureLayer;
import app.weather.TemperatureLayer2;
import app.weather.WindSpeedLayer;
import app.weather.WindVectorLayer;

import app.overlay.MapContext;
import app.geo.GeoPoint;
import app.chartupdate.LayoutIds;
import app.chartupdate.ViewIds;
import app.chartupdate.ResourceIds;

import measure.Metrics;

import java.util.ArrayList;
import java.util.Calendar;

public class MeteoPlotFragment extends BaseFragment
{
	/**
	 * Start of the plotted window, in minutes since the epoch; set in onCreateView to 12 hours
	 * before the current minute.
	 */
	private int startMinute;
	/**
	 * End of the plotted window in epoch minutes, 12 hours after the current minute, so the window
	 * spans 1440 minutes.
	 */
	private int endMinute;
	/**
	 * Location read from the intent extras in onResume; buildMeteoSeries divides it by pi/180 to
	 * get degrees, so the extras are expected in radians.
	 */
	private double locLat, locLon;
	/**
	 * Host activity, cast in onCreateView; the background task reads its isMeteogram flag to
	 * choose which graphs to build.
	 */
	private GalsaZoActivity plotterActivity;

	/**
	 * Preferences that hold the checked state of the file and parameter trees, loaded in
	 * onCreateView before onResume runs.
	 */
	private SharedPreferences prefs;
	private LinearLayout graphContainer;
	private int plotMode = 1;
	private ScrollView scrollView;
    /**
     * Minute step between tide points; buildStationSeries sets it to 5 and fillAfterRange uses it
     * to find where the loaded data ends.
     */
    private int pointStep;
    /**
     * Every graph created here, including the primary one; guarded by its own lock because the
     * background task adds to it while the UI thread scrolls or moves the cursor.
     */
    ArrayList<GraphView> graphs = new ArrayList<>();
    final public int graphHeightPx = 60;
    /**
     * Rows built on the background thread and waiting to be attached on the UI thread; both
     * threads lock it, and onProgressUpdate empties it after each transfer.
     */
    private ArrayList<View> graphRows = new ArrayList<>();
    /**
     * Tide stations taken from the activity's imported files; buildStationSeries and
     * addStationGraph look stations up in it by index.
     */
    TideStore plotData = null;

    /**
     * Two parallel lists of epoch-millisecond times and values; add appends to both, so they stay
     * the same length and a position indexes one point in each.
     */
    public class TimeSeries
    {
        ArrayList<Long> times = new ArrayList<>();
        ArrayList<Double> values = new ArrayList<>();

        public double getValue(int pos)
        {
            return values.get(pos);
        }

        public long getTime(int pos)
        {
            return times.get(pos);
        }

        public void add(long time, double value)
        {
            times.add(time);
            values.add(value);
        }

        public int size()
        {
            return times.size();
        }
    }

    /**
     * Loads more tide data for one station graph when its view range reaches past the data it
     * already holds; setGraph must be called before either fill method.
     */
    public class ViewportLoader
    {
        GraphView graph;

        /**
         * Loads only the missing strip at one edge, so the view range and the data range end up
         * joined. Example: data covering minutes 1000 to 2440, view 2400 to 2900 and a step of 5
         * give 2900 > 2445, so minutes 2445 to 2900 are loaded.
         */
        public void fillAfterRange()
        {
            logCall();
            long[] r = graph.getViewRangeMins();
            long[] extraR = new long[2];
            boolean extra = false;

            // Data bounds are held in milliseconds and divided by 60000 to compare them with the
            // view range, which is in minutes.
            long min = graph.getMinXValue() / 60000;
            long max = graph.getMaxXValue() / 60000;

            // The left edge is checked first; when the view starts before the data, a strip on the
            // right is not loaded in the same call.
            if (r[0] < min)
            {
                extra = true;
                extraR[0] = r[0];
                extraR[1] = min;
            }
            else if (r[1] > max + pointStep)
            {
                extra = true;
                extraR[0] = max + pointStep;
                extraR[1] = r[1];
            }

            // The point step handed on is the span divided by the graph width in pixels, though
            // buildStationSeries fixes its own step of 5 minutes.
            if (extra)
            {
                TimeSeries data = buildStationSeries(graph.stationIndex, (int) extraR[0], (int) extraR[1],
                        (int) (extraR[1] - extraR[0]) / graph.getGraphWidth());
                graph.addRangeData(data);
            }

        }

        /**
         * Loads a whole view-width page next to the data instead of just the gap. Example: data
         * starting at minute 5000 and a view of 4800 to 6240 (width 1440) load minutes 3560 to
         * 5000.
         */
        public void fillBeforeRange()
        {
            logCall();
            long[] r = graph.getViewRangeMins();
            long[] extraR = new long[2];
            boolean extra = false;

            long min = graph.getMinXValue() / 60000;
            long max = graph.getMaxXValue() / 60000;

            // A page is placed before the data start when the view begins before it.
            if (r[0] < min)
            {
                extra = true;
                extraR[0] = min - (r[1] - r[0]);
                extraR[1] = min;
            }
            // Checked after the left edge, so when the view overhangs both ends this page after
            // the data end replaces the earlier one.
            if (r[1] > max)
            {
                extra = true;
                extraR[0] = max;
                extraR[1] = max + (r[1] - r[0]);
            }

            if (extra)
            {
                TimeSeries data = buildStationSeries(graph.stationIndex, (int) extraR[0], (int) extraR[1],
                        (int) (extraR[1] - extraR[0]) / graph.getGraphWidth());
                graph.addPageData(data);
            }

        }

        public void setGraph(GraphView graph)
        {
            this.graph = graph;
        }
    }


    /**
     * Turns the source's grid values at one position into one value per time step for the chosen
     * type, keeping the marker value -8.388609E06F unchanged wherever the first component carries
     * it; buildMeteoSeries then drops those entries. Types not handled here give null.
     */
    private float[] valuesForType(MeteoDataSource source, int type, Metrics pos)
    {
        float[] result = null;
        logCall();
        new StringBuilder().append("dataFromValues ").append(source.sourceType);
        System.out.println("nullcheck "+(source.timeStamps==null));
        if(type == ResourceIds.WIND_SPEED)
        {

            // The X and Y components are interpolated separately and combined by index, so both
            // arrays are assumed to cover the same time steps.
            float[] pu = source.interpolateAll(pos,MeteoDataSource.Parameter.WindXComp);
            float[] pv = source.interpolateAll(pos,MeteoDataSource.Parameter.WindYComp);

            result = new float[pu.length];
            for(int p = 0; p<result.length; p++)
            {
                // Only the first component is tested for the marker; a marked entry passes
                // straight through to the result.
                if(pu[p] != -8.388609E06F)
                {
                    // Magnitude of the vector, scaled to knots. Example: 3 and 4 m/s give 5 m/s,
                    // which is about 9.72 knots.
                    float value = (float) Math.sqrt(Math.pow(pu[p], 2) + Math.pow(pv[p], 2));
                    // m/s to knots
                    value *= 1.94384F;
                    result[p] = value;
                    System.out.println("dataFromValues "+value);
                }
                else
                {
                    result[p] = -8.388609E06F;
                }
            }
        }
        else if(type == ResourceIds.WIND_DIRECTION)
        {
            float[] pu = source.interpolateAll(pos,MeteoDataSource.Parameter.WindXComp);
            float[] pv = source.interpolateAll(pos,MeteoDataSource.Parameter.WindYComp);
            result = new float[pu.length];
            for(int p=0; p<result.length; p++)
            {
                if(pu[p] != -8.388609E06F)
                {
                    // atan2 lies in (-pi, pi], so after subtracting 3pi/2 the angle lies in
                    // (-5pi/2, -pi/2]; up to two additions of 2pi are needed to reach (0, 2pi].
                    double value = Math.atan2(pv[p], pu[p]) - Math.PI / 2.0 - Math.PI;
                    if (value <= 0.0)
                    {
                        value += 2.0 * Math.PI;
                    }
                    // A second correction is needed because one addition only lifts the angle to
                    // (-pi/2, 3pi/2].
                    if (value <= 0)
                    {
                        value += 2.0 * Math.PI;
                    }
                    // The angle is mirrored and converted to degrees. Example: a vector pointing
                    // north (0, 1) gives atan2 = pi/2, then -pi, then pi after correction, so 180
                    // degrees; (1, 0) gives 270 degrees.
                    value = (2.0 * Math.PI - value) / (2.0 * Math.PI) * 360.0;
                    result[p] = (float)value;
                }
                else
                {
                    result[p] = -8.388609E06F;
                }
            }
        }
        else if(type == ResourceIds.PRESSURE)
        {
            // Scalar parameters are returned exactly as interpolated, with no unit conversion.
            result = source.interpolateAll(pos, MeteoDataSource.Parameter.Pressure);
        }
        else if(type == ResourceIds.PRECIPITATION)
        {
            result = source.interpolateAll(pos, MeteoDataSource.Parameter.Precipitation);
        }
        else if(type == ResourceIds.TEMPERATURE)
        {
            result = source.interpolateAll(pos, MeteoDataSource.Parameter.Temperature);
        }
        else if(type == ResourceIds.CURRENT_SPEED)
        {
            float[] pu = source.interpolateAll(pos,MeteoDataSource.Parameter.CurrentU);
            float[] pv = source.interpolateAll(pos,MeteoDataSource.Parameter.CurrentV);

            result = new float[pu.length];
            for(int p = 0; p<result.length; p++)
            {
                if(pu[p] != -8.388609E06F)
                {
                    float value = (float) Math.sqrt(Math.pow(pu[p], 2) + Math.pow(pv[p], 2));
                    // m/s to knots
                    value *= 1.94384F;
                    result[p] = value;
                }
                else
                {
                    result[p] = -8.388609E06F;
                }
            }
        }
        else if(type == ResourceIds.CURRENT_DIRECTION)
        {
            float[] pu = source.interpolateAll(pos,MeteoDataSource.Parameter.CurrentU);
            float[] pv = source.interpolateAll(pos,MeteoDataSource.Parameter.CurrentV);
            result = new float[pu.length];
            for(int p=0; p<result.length; p++)
            {
                if(pu[p] != -8.388609E06F)
                {
                    // Unlike wind, no extra pi is subtracted, so the result differs by 180
                    // degrees: a northward current (0, 1) gives pi/2 - pi/2 = 0, then 2pi after
                    // correction, and so 0 degrees.
                    double value = Math.atan2(pv[p], pu[p]) - Math.PI / 2.0;
                    if (value <= 0.0)
                    {
                        value += 2.0 * Math.PI;
                    }
                    // The single correction already yields (0, 2pi], so the degrees fall in [0,
                    // 360).
                    value = (2.0 * Math.PI - value) / (2.0 * Math.PI) * 360.0;
                    result[p] = (float)value;
                }
                else
                {
                    result[p] = -8.388609E06F;
                }
            }
        }

        return result;

    }

	/**
	 * Maps a displayed parameter label back to its resource id by comparing it with the localized
	 * strings, including labels built as group plus " - " plus parameter; a name matching nothing
	 * gives 0, which valuesForType does not handle.
	 */
	private int typeIdFromName(String name)
	{
		if(name.equals(getResources().getString(ResourceIds.WIND_SPEED)))
			return ResourceIds.WIND_SPEED;
		if(name.equals(getResources().getString(ResourceIds.WIND_DIRECTION)))
			return ResourceIds.WIND_DIRECTION;
		if(name.equals(getResources().getString(ResourceIds.PRESSURE)))
			return ResourceIds.PRESSURE;
		if(name.equals(getResources().getString(ResourceIds.PRECIPITATION)))
			return ResourceIds.PRECIPITATION;
		if(name.equals(getResources().getString(ResourceIds.TEMPERATURE)))
			return ResourceIds.TEMPERATURE;
        if(name.equals(getResources().getString(ResourceIds.CURRENT_GROUP)+" - "+getResources().getString(ResourceIds.CURRENT_SPEED)))
            return ResourceIds.CURRENT_SPEED;
        if(name.equals(getResources().getString(ResourceIds.CURRENT_GROUP)+" - "+getResources().getString(ResourceIds.CURRENT_DIRECTION)))
            return ResourceIds.CURRENT_DIRECTION;
        if(name.equals(getResources().getString(ResourceIds.WIND_GROUP)+" - "+getResources().getString(ResourceIds.CURRENT_SPEED)))
            return ResourceIds.CURRENT_SPEED;
        if(name.equals(getResources().getString(ResourceIds.WIND_GROUP)+" - "+getResources().getString(ResourceIds.CURRENT_DIRECTION)))
            return ResourceIds.CURRENT_DIRECTION;
        if(name.equals(getResources().getString(ResourceIds.SECONDARY_GROUP)+" - "+getResources().getString(ResourceIds.CURRENT_SPEED)))
            return ResourceIds.CURRENT_SPEED;
        if(name.equals(getResources().getString(ResourceIds.SECONDARY_GROUP)+" - "+getResources().getString(ResourceIds.CURRENT_DIRECTION)))
            return ResourceIds.CURRENT_DIRECTION;
        if(name.equals(getResources().getString(ResourceIds.TERTIARY_GROUP)+" - "+getResources().getString(ResourceIds.CURRENT_SPEED)))
            return ResourceIds.CURRENT_SPEED;
        if(name.equals(getResources().getString(ResourceIds.TERTIARY_GROUP)+" - "+getResources().getString(ResourceIds.CURRENT_DIRECTION)))
            return ResourceIds.CURRENT_DIRECTION;




        // 0 is the fallback id for labels without a match.
        return 0;
	}

    /**
     * Lists the value types plotted for a map layer, identified by its fully qualified class name;
     * both wind layers get speed and direction.
     */
    private int[] typesForClass(String name)
    {
        if(name.equals(WindVectorLayer.class.getName()))
            return new int[] { ResourceIds.WIND_SPEED, ResourceIds.WIND_DIRECTION };
        if(name.equals(WindSpeedLayer.class.getName()))
            return new int[] { ResourceIds.WIND_SPEED, ResourceIds.WIND_DIRECTION };
        if(name.equals(TemperatureLayer.class.getName()))
            return new int[] { ResourceIds.PRESSURE };
        if(name.equals(PrecipitationLayer.class.getName()))
            return new int[] { ResourceIds.PRECIPITATION };
        if(name.equals(TemperatureLayer2.class.getName()))
            return new int[] { ResourceIds.TEMPERATURE };
        if(name.equals(CurrentLayer.class.getName()))
            return new int[] { ResourceIds.CURRENT_SPEED, ResourceIds.CURRENT_DIRECTION };

        // An unknown layer class gives an empty array, so onResume adds no graphs for it.
        return new int[]{};
    }

	/**
	 * Creates a data source for the forecast source, waits for it to load, interpolates the chosen
	 * type at the stored location, and converts the result into a TimeSeries. Null is returned
	 * when there is no map context, the source is unknown, loading does not finish, or the type
	 * gives no values.
	 */
	private TimeSeries buildMeteoSeries(ForecastSources.Source source, int measuringType,
										int startMinute, int endMinute, int pointStep)
	{
		logCall();

		// The data source is created for the shared map context, so there is nothing to read
		// without one.
		if (MapContext.instance == null)
			return null;


		MeteoDataSource data = ForecastSources.createDataSource(source.name());
		if(data == null)
			return null;
		data = data.createFor(MapContext.instance);
		long started = System.currentTimeMillis();
		// Polls every 100 ms for up to 120 seconds; this blocks the calling thread, so this method
		// is only called from the background task.
		while (data.hasRange == false && System.currentTimeMillis() < started + 120000 ) {
			try {
				Thread.sleep( 100, 0 );
			} catch( InterruptedException e ) {
				e.printStackTrace();
			}
		}
		// A source that is still loading after the timeout, or has no time stamps, yields no graph
		// data.
		if(data.timeStamps == null || data.hasRange == false)
            return null;
		new StringBuilder().append("source: ").append(data.sourceType.toString());

		// The stored location is converted from radians to degrees by dividing by pi/180.
		float data_[] = valuesForType(data, measuringType,
				new GeoPoint(locLat / 0.017453292519943295, locLon / 0.017453292519943295));

		if(data_ == null)
			return null;
		// list data
		TimeSeries result = new TimeSeries();

		// Marked entries are skipped, so the series can hold fewer points than the source has time
		// stamps, with gaps left where data was missing.
		for(int i = 0; i < data_.length; i++)
		{
			if(data_[i] == -8.388609E06F)
				continue;
			// Source time stamps are in minutes and are converted to milliseconds, the unit used
			// by the graphs.
			long time = data.timeStamps[i] * 60L * 1000L;
			result.add(time, data_[i]);
			new StringBuilder().append("getMeteoTimeSeries ").append(data.timeStamps[i]).append(" ").append(time).append(" ").append(data_[i]);
		}

		return result;

	}

	/**
	 * Maps a position in the parameter tree (group s, child p) to a forecast source. Example: (4,
	 * 5) gives bsh_ns, (5, 2) gives bsh_exp_wb, and (4, 9) falls through to case 5 and gives null.
	 */
	private ForecastSources.Source sourceForIndex(int pos, int subPos)
	{
		switch (pos)
		{
			case 0:
				return ForecastSources.Source.ugrib;
			case 1:
				return ForecastSources.Source.noaa;
			case 2:
				return ForecastSources.Source.yrno_ne;
			case 3:
				return ForecastSources.Source.yrno_ce;
			case 4:
				switch (subPos)
				{
					case 0:
					case 1:
						return ForecastSources.Source.bsh_bs;
					case 2:
					case 3:
						return ForecastSources.Source.bsh_gbi;
					case 4:
					case 5:
						return ForecastSources.Source.bsh_ns;
					case 6:
					case 7:
						return ForecastSources.Source.bsh_gba;

				}
				// other sub-indices fall through to case 5
			case 5:
				// Reached both for group 5 and for group 4 sub-indices outside 0 to 7.
				if(subPos == 0 || subPos == 1)
					return ForecastSources.Source.bsh_exp_gb;
				if(subPos == 2 || subPos == 3)
					return ForecastSources.Source.bsh_exp_wb;
				break;
		}
		// Group indices past 5, and sub-indices that no case handles, give null.
		return null;
	}

	/**
	 * Samples the station's tide height every 5 minutes from the start minute, rounded down to a
	 * multiple of 5, up to but excluding the end minute. Example: 1003 to 1020 give points at
	 * 1000, 1005, 1010 and 1015.
	 */
	private TimeSeries buildStationSeries(int station, int startMinute, int endMinute, int pointStep)
	{
		logCall();
		long min = startMinute;
		TimeSeries result = new TimeSeries();
		TideStore.TideStation tides = plotData.tides.get(station);

		// The step is stored in the field so that fillAfterRange measures the end of the loaded
		// data with the same 5-minute step.
		this.pointStep = 5;

		for(int pos=(int)min-(int)min%this.pointStep; pos<endMinute; pos+=this.pointStep)
		{
			Calendar c = Calendar.getInstance();
			// The minute is widened to long before multiplying, so the millisecond value cannot
			// overflow int.
			long r = pos*1000L*60L;
			c.setTimeInMillis(r);
			double d = tides.heightAt(c, null);
			result.add(r, d);
		}

		return result;

	}

	/**
	 * Adds the scalable points graph to the holder in the inflated layout; it runs in
	 * onCreateView, so startMinute and endMinute must already be set.
	 */
	private void addPrimaryGraph(View view)
	{
		logCall();

		// Add graph view
		LinearLayout holder = (LinearLayout) view.findViewById(ViewIds.GRAPH_HOLDER);
		LinearLayout layout = new LinearLayout(getActivity());
		layout.setLayoutParams(new FrameLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT,
				Gravity.CENTER));
		holder.addView(layout);
		GraphView graph = new PointsGraphView(getActivity(), MeteoPlotFragment.this);
		graphs.add(graph);
		// The bounds start inverted (min above max), so any real data value lies below the min and
		// above the max.
		graph.setMinMaxX(Long.MAX_VALUE, Long.MIN_VALUE);
		new DataSeries(
				new GraphView.SimpleDataPoint[] { });
		// The viewport takes a start and a width, both in milliseconds. Example: a 1440-minute
		// window is 86,400,000 ms wide.
		graph.setViewPort(startMinute * 1000L * 60L, (endMinute - startMinute) * 1000L * 60L);
		graph.setScalable(true);

		layout.addView(graph);
	}

	/**
	 * Rebuilds every graph each time the fragment resumes: the container is emptied on the UI
	 * thread, then the graphs are built in the background and attached as each one is ready.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		System.out.println("DPFragment.onResume()");

		logCall();

		// The location must be supplied as LocLat and LocLon extras on the activity's intent.
		Bundle extras = this.getActivity().getIntent().getExtras();
		this.locLat = extras.getDouble("LocLat");
		this.locLon = extras.getDouble("LocLon");

		// Rows from an earlier resume are removed before the new ones are queued.
		graphContainer.removeAllViews();
		graphContainer.invalidate();


		// Runs on the thread pool so this long task does not hold up other AsyncTasks; each
		// publishProgress call moves the rows queued so far into the container.
		new AsyncTask<Void, Void, Void>()
		{
			@Override
			protected Void doInBackground(Void... arg0)
			{

				// Outside meteogram mode the checked items of the file tree and the parameter tree
				// decide which graphs are built.
				if (!plotterActivity.isMeteogram)
				{
					GalsaZoActivity.loadChecks(prefs, GalsaZoActivity.fileTree);
					GalsaZoActivity.OptionNode fileRoot = GalsaZoActivity.fileTree.children.get(0);

					// The first child of the file tree holds the files; each checked one gets its
					// own tide graph, named by its label.
					for (int s = 0; s < fileRoot.children.size(); s++) {
						if (fileRoot.children.get(s).checked) {
							String stationName = fileRoot.children.get(s).label;
							addStationGraph(startMinute, endMinute, stationName);
							publishProgress((Void)null);

						}
					}

					try {
						GalsaZoActivity.OptionNode paramRoot = GalsaZoActivity.parameterTree;
						GalsaZoActivity.loadChecks(prefs, paramRoot);

						// The group index and child index are passed to sourceForIndex, so their
						// order in the tree decides which source is used.
						for(int s=0; s<paramRoot.children.size(); s++)
						{
							for (int p = 0; p < paramRoot.children.get(s).children.size(); p++)
							{
								if (paramRoot.children.get(s).children.get(p).checked)
								{
									// Once the fragment is detached, its resources cannot be read,
									// so the remaining parameters are skipped.
									if (isAdded() == false)
										continue;
									String parameterName = paramRoot.children.get(s).children.get(p).label;
									// The graph title joins the group label and the parameter
									// label with " - ".
									ForecastSources.Source source = sourceForIndex(s, p);
									int parameterIndex = typeIdFromName(parameterName);
									String title = paramRoot.children.get(s).label + " - " + parameterName;
									addMeteoGraph(startMinute, endMinute, source, parameterIndex, title);
									publishProgress((Void)null);
								}

							}
						}
					}
					catch(Exception e)
					{
						e.getMessage();
					}
				}
				else
				{
					// In meteogram mode the layers switched on in this preferences file, keyed by
					// layer id as a string, decide which graphs are built.
					SharedPreferences holder = getActivity().getSharedPreferences("Seltefen.Navigation.MeteoTides", Context.MODE_PRIVATE);
					for (int layerKey : ForecastSources.labelIds)
					{
						if(holder.getBoolean(String.valueOf(layerKey), false)) {
							System.out.println("add plots for layer: "+layerKey+" "+ForecastSources.getLayerClassName(""+layerKey));
							ForecastSources.Source source = ForecastSources.getSourceById(layerKey);
							// Each enabled layer gets one graph per value type of its layer class,
							// titled with the source title and the type name.
							int[] results = typesForClass(ForecastSources.getLayerClassName(""+layerKey));
							for(int result: results) {
								String title = ForecastSources.getSourceTitle(getResources(), source.name()) + " - " + getResources().getString(result);
								addMeteoGraph(startMinute, endMinute, source, result, title);
								publishProgress((Void) null);
							}
						}
					}

				}



				return null;
			}

			@Override
			protected void onProgressUpdate(Void... values)
			{
				super.onProgressUpdate(values);
				// Runs on the UI thread; rows are attached and the queue emptied under the same
				// lock the background thread uses to add rows, so no row is added twice or lost.
				synchronized (graphRows)
				{
					for (View addRow : graphRows)
						graphContainer.addView(addRow);
					graphRows.clear();
				}
				graphContainer.invalidate();
			}

		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{null});



	}

	/**
	 * Queues a row holding a new line graph, then fills it with forecast values; called on the
	 * background thread, so the row only appears once onProgressUpdate attaches it.
	 */
	protected void addMeteoGraph(int startMinute, int endMinute, ForecastSources.Source source, int parameterIndex, String title)
	{
		new StringBuilder().append("addMeteoGraph ").append(title).append(" ").append(source.toString());

		final LinearLayout layout = new LinearLayout(getActivity());
		layout.setLayoutParams(new FrameLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT,
				Gravity.CENTER));
		// The id is the graph's index in graphs, taken just before it is appended.
		int id = graphs.size();
		GraphView graph = new LineGraphView(getActivity(), title, id, this, null);
		synchronized (graphs) {
			graphs.add(graph);
		}
		layout.addView(graph);
		// The row is queued before loading, so when the series is null an empty graph still shows.
		synchronized (graphRows) {
			graphRows.add(layout);
		}
		graph.setMinMaxX(Long.MAX_VALUE, Long.MIN_VALUE);
		DataSeries data = new DataSeries(
				new GraphView.SimpleDataPoint[]{});
		graph.setViewPort(startMinute * 1000L * 60L, (endMinute - startMinute) * 1000L * 60L);
		graph.setScalable(true);

		// One point per pixel. Example: 1440 minutes over a 720-pixel graph gives a step of 2
		// minutes.
		int pointStep = (endMinute - startMinute) / graph.getGraphWidth();

		if(locLat != Double.NaN)
		{
			TimeSeries series = buildMeteoSeries(source, parameterIndex,
					startMinute, endMinute, pointStep);
			// When no series is loaded, the graph keeps its empty viewport.
			if (series == null)
				return;

			data.replaceData(series);

			graph.addSeries(getActivity(), data);
		}
		else
		{
			graph.noData = true;
		}
	}

	/**
	 * Queues a row holding a tide graph for the named station, gives it a ViewportLoader for later
	 * loads, and fills it for the current window.
	 */
	protected void addStationGraph(int startMinute, int endMinute, String stationName)
	{
		logCall();

		final LinearLayout layout = new LinearLayout(getActivity());
		layout.setLayoutParams(new FrameLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT,
				Gravity.CENTER));
		// The row is queued before the station lookup, so an unknown name still leaves an empty
		// row in the queue.
		synchronized (graphRows) {
			graphRows.add(layout);
		}

		// Add graph view

		int id = graphs.size();

		// Stations are matched by file name; the first match is used.
		int station = -1;
		for(int p=0; p<plotData.tides.size(); p++)
		{
			if(plotData.tides.get(p).fileName.equals(stationName))
			{
				station = p;
				break;
			}
		}
		// An unknown station name adds no graph.
		if(station == -1)
			return;
		String s1 = plotData.tides.get(station).fileName;
		String title = String.format(getResources().getString(ResourceIds.STATION_FORMAT), plotData.tides.get(station).title)+' '+s1;
		// The title is the localized station format filled with the station title, followed by its
		// file name.
		GraphView graph = new LineGraphView(getActivity(), title, id, this,
				new ViewportLoader());

		synchronized (graphs) {
			graphs.add(graph);
		}
		graph.setMinMaxX(Long.MAX_VALUE, Long.MIN_VALUE);
		graph.stationIndex = station;
		DataSeries data = new DataSeries(
				new GraphView.SimpleDataPoint[]{ });
		graph.setViewPort(startMinute*1000L*60L, (endMinute-startMinute)*1000L*60L);
		graph.setScalable(true);

		// The graph is attached to its row on the UI thread, while the data is loaded below on
		// this background thread.
		getActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				layout.addView(graph);

			}
		});

		// The step computed here is passed on, though buildStationSeries samples every 5 minutes.
		int pointStep = (endMinute-startMinute)/graph.getGraphWidth();
		TimeSeries series = buildStationSeries(graph.stationIndex, startMinute, endMinute, pointStep);

		data.replaceData(series);
		graph.addSeries(getActivity(), data);

	}

	/**
	 * Every graph is scrolled first and redrawn afterwards, so they all show the same time; the
	 * lock keeps the background task from adding graphs during the loops.
	 */
	public void scrollToTime(long newPos)
	{
		logCall();
		System.out.println("newPos: "+newPos);
		synchronized (graphs)
		{
			// All graphs get the same position, including the primary points graph.
			for(GraphView graph: this.graphs)
			{
				graph.scrollTo(newPos);

			}
			for(GraphView graph: this.graphs)
			{
				graph.redraw();
			}
		}
	}

	public void moveCursorTo(long newPos)
	{
		synchronized (graphs)
		{
			for(GraphView graph: this.graphs)
			{
				graph.setCursor(newPos);
			}
			for(GraphView graph: this.graphs)
			{
				graph.redraw();
			}
		}
	}

	/**
	 * Places the cursor on the given date at noon local time; the month is zero-based as in
	 * Calendar, which is the form the date picker passes.
	 */
	public void moveCursorToDate(int year, int month, int day)
	{
		Calendar c = Calendar.getInstance();
		// Clearing to 0 first zeroes the milliseconds, because Calendar.set does not change them.
		c.setTimeInMillis(0);
		c.set(year, month, day, 12, 0, 0);
		moveCursorTo(c.getTimeInMillis());
	}

	public void moveCursorToNow()
	{
		moveCursorTo(System.currentTimeMillis());
	}

	/**
	 * Inflates the layout, sets the window and the shared state that onResume's background task
	 * reads; runs before onResume in the fragment lifecycle.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState)
	{
		logCall();
		View view = inflater.inflate(LayoutIds.METEO_PLOT_LAYOUT, container, false);
		graphContainer = (LinearLayout) view.findViewById(ViewIds.GRAPH_CONTAINER);
		FrameLayout contentFrame = (FrameLayout) view.findViewById(ViewIds.CONTENT_FRAME);
		scrollView = (ScrollView) view.findViewById(ViewIds.SCROLL_VIEW);

        // Current time in whole minutes since the epoch; the window runs 720 minutes to either
        // side.
        int curTime = (int) (System.currentTimeMillis() / 60 / 1000);
        startMinute = curTime-60*12;
        endMinute = curTime+60*12;

        // Must follow the window setup, because the primary graph's viewport is computed from
        // startMinute and endMinute.
        addPrimaryGraph(view);

		// Preferences and tide data are taken here because the background task in onResume reads
		// prefs and plotData.
		prefs = getActivity().getSharedPreferences("Seltefen.Navigation.GalsaZo", Context.MODE_PRIVATE);
        plotData = ((GalsaZoActivity)getActivity()).importedFiles;



		this.plotterActivity = ((GalsaZoActivity)getActivity());

		return view;


	}
}
