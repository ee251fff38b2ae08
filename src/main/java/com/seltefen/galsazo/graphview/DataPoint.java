package com.seltefen.galsazo.graphview;

/**
 * a data point with a time (x) and a value (y)
 */
public interface DataPoint {
    /**
     * DataSeries.mergeData uses -1 internally to mean no time, so -1 cannot be told apart from
     * that.
     */
    long getX();

    double getY();
}
