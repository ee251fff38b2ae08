package com.seltefen.galsazo.graphview;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.galsazo.nav.MeteoPlotFragment.TimeSeries;

/**
 * a series of data points which can be shown in several graph views
 */
public class DataSeries {

    // copy of the data as list to modify it better
    ArrayList<DataPoint> dataPoints;

    /**
     * Views registered through addView. Nothing here removes them or tells them about data
     * changes.
     */
    private final List<GraphView> views;

    final String title;

    /**
     * color and thickness of the series line
     */
    public static class SeriesStyle {
        public int color = 0xFF0077CC;
        public int thickness = (int)(GraphView.dp(1.5));
    }

    final SeriesStyle style;

    /**
     * Series is for storing and reusing the data in different views
     *
     * @param values values for the graphview
     */
    public DataSeries(DataPoint[] values) {
        // This constructor always leaves title null.
        this.title = null;
        this.style = new SeriesStyle();

        views = new ArrayList<>();

        // copy data
        dataPoints = new ArrayList<>(Arrays.asList(values));
    }

    /**
     * Keeps the TimeSeries order and does not sort. An empty series gives an empty list.
     */
    private ArrayList<DataPoint> convertData(TimeSeries dataPoints) {

        ArrayList<DataPoint> newData = new ArrayList<>();
        for(int i=0; i<dataPoints.size(); i++) {
            newData.add(new GraphView.SimpleDataPoint(dataPoints.getTime(i),dataPoints.getValue(i)));
        }

        return newData;
    }

    public void addView(GraphView view) {
        views.add(view);
    }

    /**
     * Add new data at the beginning of the existing series,
     * or at its end if the new data starts later than the existing series.
     */
    public void prependData(TimeSeries newData) {

        // Only the two first times are compared. If the new data starts later than the existing
        // first point, it goes after all existing points; otherwise it goes in front. There is no
        // sort or overlap check. Both lists must be non-empty.
        int insertPos = 0;
        if(newData.getTime(0) > dataPoints.get(0).getX()) {
            insertPos = dataPoints.size();
        }

        dataPoints.addAll(insertPos,convertData(newData));
    }

    /**
     * Merge a new dataset into the existing one in time order.
     * Where both have a point at the same time, the existing value is kept.
     */
    public void mergeData(TimeSeries newData) {

        ArrayList<DataPoint> newDataPoints = new ArrayList<>();

        // Walks both lists as two pointers, which needs both ascending by time. -1 marks a list
        // that is used up.
        int oldIdx = 0;
        int newIdx = 0;

        while(true) {
            long oldTime = -1;
            long newTime = -1;

            if(oldIdx < dataPoints.size()) {
                oldTime = dataPoints.get(oldIdx).getX();
            }
            if(newIdx < newData.size()) {
                newTime = newData.getTime(newIdx);
            }
            if((oldTime == -1) && (newTime == -1)) {
                // The merged list replaces the field only here, so dataPoints stays intact while
                // the loop reads it.
                dataPoints = newDataPoints;
                return;
            }
            // Advance OLD series as appropriate.
            else if(newTime == -1) {
                // new series over
                newDataPoints.add(new GraphView.SimpleDataPoint(oldTime,dataPoints.get(oldIdx).getY()));
                oldIdx++;
            } else if(oldTime != -1) {
                if(oldTime == newTime) {
                    // For equal times the existing value wins and both sides advance, so that time
                    // appears once.
                    newDataPoints.add(new GraphView.SimpleDataPoint(oldTime, dataPoints.get(oldIdx).getY()));
                    oldIdx++;
                    newIdx++;
                } else if(oldTime >= newTime) {
                    newDataPoints.add(new GraphView.SimpleDataPoint(newTime, newData.getValue(newIdx)));
                    newIdx++;
                } else  {
                    newDataPoints.add(new GraphView.SimpleDataPoint(oldTime, dataPoints.get(oldIdx).getY()));
                    oldIdx++;
                }
            } else {
                // old series over
                newDataPoints.add(new GraphView.SimpleDataPoint(newTime,newData.getValue(newIdx)));
                newIdx++;
            }

        }
    }

    /**
     * replace the data with new values
     */
    public void replaceData(TimeSeries newData) {
        // Swaps in a new list. The old points are dropped, not merged.
        dataPoints = convertData(newData);
    }

}
