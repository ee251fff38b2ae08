package com.seltefen.galsazo.graphview;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import app.galsazo.nav.MeteoPlotFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * One graph of the data plotter over a horizontal time axis (times in ms since 1970). The graph
 * without a title shows the time labels; a graph with a title draws its series (drawSeries) and the
 * value at the middle of the window. Dragging scrolls all graphs of the fragment; pinching zooms
 * this one. A graph with a viewport loader asks it for the data of a range it scrolls to.
 */
public abstract class GraphView extends View {

    /** A data point: a time in ms and a value. */
    public static class SimpleDataPoint implements DataPoint {
        private final long x;
        private final double y;

        public SimpleDataPoint(long x, double y) {
            this.x = x;
            this.y = y;
        }

        @Override
        public long getX() {
            return x;
        }

        @Override
        public double getY() {
            return y;
        }
    }

    protected final Paint paint = new Paint();
    /** Whether the value at the middle of the window is marked. */
    protected boolean showMarker;
    /** The tide station a station graph shows, an index in the fragment's tide store. */
    public int stationIndex = -1;
    public boolean noData;

    private final String title;
    private final MeteoPlotFragment parent;
    private final MeteoPlotFragment.ViewportLoader viewportLoader;
    private final GraphStyle style = new GraphStyle();
    private final ArrayList<DataSeries> series = new ArrayList<>();
    /**
     * The extremes mean no data; the first extendBounds sets both.
     */
    private long minX = Long.MAX_VALUE, maxX = Long.MIN_VALUE;
    /**
     * viewSize stays at least 1 ms, since drawing and dragging divide by it.
     */
    private long viewStart, viewSize = 1;
    private ScaleGestureDetector scaleDetector;
    /**
     * NaN means no drag, so a move without a preceding down does not scroll.
     */
    private float lastTouchX = Float.NaN;

    /** The graph of the time labels. */
    public GraphView(Context context, MeteoPlotFragment parent) {
        this(context, null, 0, parent, null);
    }

    /**
     * A graph with a title; markerPos is its position in the fragment's list of graphs, and the
     * viewport loader (or null) loads the data of ranges it scrolls to.
     */
    public GraphView(Context context, String title, int markerPos, MeteoPlotFragment parent,
            MeteoPlotFragment.ViewportLoader viewportLoader) {
        super(context);
        this.title = title;
        this.parent = parent;
        this.viewportLoader = viewportLoader;
        showMarker = title != null;
        if (viewportLoader != null)
            viewportLoader.setGraph(this);
        style.applyThemeTextColor(context);
        paint.setAntiAlias(true);
        // The fragment's graph height counts in dp here, so that graphs keep their size on dense
        // screens.
        setMinimumHeight((int) dp(title == null ? parent.graphHeightPx * 2 / 3 : parent.graphHeightPx * 3 / 2));
    }

    /** Pixels for a length in density-independent pixels. */
    public static float dp(double value) {
        // Uses the system display, not the view's; at density 2, dp(4) is 8 px.
        return (float) (value * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * minX and diffX are the window's start and length in ms, minY and diffY the lowest shown
     * value and the value range; it runs while the series lock is held.
     */
    public abstract void drawSeries(Canvas canvas, DataPoint[] values, float graphwidth, float graphheight,
            float border, double minX, double minY, double diffX, double diffY, float horstart,
            DataSeries.SeriesStyle style);

    /** Shows the series in this graph (from any thread). */
    public void addSeries(Context context, DataSeries data) {
        // Locked because data arrives from worker threads while onDraw reads the list;
        // postInvalidate, unlike invalidate, may be called from them.
        synchronized (series) {
            series.add(data);
            data.addView(this);
            for (DataPoint p : data.dataPoints)
                extendBounds(p.getX());
        }
        postInvalidate();
    }

    /** Merges the data of a range into the graph's series. */
    public void addRangeData(MeteoPlotFragment.TimeSeries data) {
        synchronized (series) {
            // Range data goes into the first series only; without a series it is dropped.
            if (series.isEmpty() || data.size() == 0)
                return;
            series.get(0).mergeData(data);
            // Only the first and last times widen the bounds, so the data must be in time order.
            extendBounds(data.getTime(0));
            extendBounds(data.getTime(data.size() - 1));
        }
        postInvalidate();
    }

    /** Adds the data of a page before or after the graph's series. */
    public void addPageData(MeteoPlotFragment.TimeSeries data) {
        synchronized (series) {
            if (series.isEmpty() || data.size() == 0)
                return;
            // An empty series takes the page as it is.
            if (series.get(0).dataPoints.isEmpty())
                series.get(0).replaceData(data);
            else
                series.get(0).prependData(data);
            extendBounds(data.getTime(0));
            extendBounds(data.getTime(data.size() - 1));
        }
        postInvalidate();
    }

    private void extendBounds(long time) {
        minX = Math.min(minX, time);
        maxX = Math.max(maxX, time);
    }

    /** The times of the first and last data (Long.MAX_VALUE and Long.MIN_VALUE for none). */
    public void setMinMaxX(long min, long max) {
        minX = min;
        maxX = max;
    }

    public long getMinXValue() {
        return minX;
    }

    public long getMaxXValue() {
        return maxX;
    }

    /** The window shown: its start and its length in ms. */
    public void setViewPort(long start, long size) {
        viewStart = start;
        // Kept at 1 ms or more so nothing divides by zero.
        viewSize = Math.max(1, size);
    }

    /** The window shown, in minutes since 1970: first and last minute. */
    public long[] getViewRangeMins() {
        // Integer division floors: start 90 000 ms and length 60 000 ms give {1, 2}.
        return new long[] {viewStart / 60000, (viewStart + viewSize) / 60000};
    }

    /** The width of the drawing area in pixels; before layout, the width of the screen. */
    public int getGraphWidth() {
        // getWidth() is 0 before layout; the fallback keeps drag maths from dividing by zero.
        return getWidth() > 0 ? getWidth() : Math.max(1, getResources().getDisplayMetrics().widthPixels);
    }

    /** Whether a pinch zooms the time axis (the plot makes its graphs on a worker thread). */
    public void setScalable(boolean scalable) {
        // The main-looper Handler lets this run on a thread without a Looper, which the detector's
        // default constructor needs.
        scaleDetector = !scalable ? null : new ScaleGestureDetector(getContext(),
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        // Zooms around the centre, never below one minute: spreading by a factor 2
                        // turns a 2 h window into 1 h with the same middle.
                        long centre = viewStart + viewSize / 2;
                        viewSize = Math.max(60000, (long) (viewSize / detector.getScaleFactor()));
                        viewStart = centre - viewSize / 2;
                        if (viewportLoader != null)
                            viewportLoader.fillBeforeRange();
                        invalidate();
                        return true;
                    }
                }, new Handler(Looper.getMainLooper()));
    }

    /** Shows the window from the time on, loading its data through the viewport loader. */
    public void scrollTo(long start) {
        // Does not redraw by itself; redraw() does.
        viewStart = start;
        if (viewportLoader != null)
            viewportLoader.fillAfterRange();
    }

    /** Puts the time in the middle of the window, where the value is marked. */
    public void setCursor(long time) {
        // For example, with a 6 h window, 12:00 starts the window at 09:00.
        scrollTo(time - viewSize / 2);
    }

    public void redraw() {
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (scaleDetector != null) {
            // During a pinch the drag is reset, so the view does not jump when one finger lifts.
            scaleDetector.onTouchEvent(event);
            if (scaleDetector.isInProgress()) {
                lastTouchX = Float.NaN;
                return true;
            }
        }
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            lastTouchX = event.getX();
            // Returning true on down is what keeps the move events coming.
            return true;
        case MotionEvent.ACTION_MOVE:
            if (!Float.isNaN(lastTouchX)) {
                // Pixels to ms: a 100 px drag to the left on a 1000 px graph with a 6 h window
                // moves it 36 min later.
                long shift = (long) ((lastTouchX - event.getX()) / getGraphWidth() * viewSize);
                parent.scrollToTime(viewStart + shift);
            }
            lastTouchX = event.getX();
            return true;
        default:
            lastTouchX = Float.NaN;
            return true;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float textSize = style.getTextSize();
        paint.setTextSize(textSize);
        paint.setStrokeWidth(0);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(style.getTextColor());
        float width = getGraphWidth();
        if (title == null) {
            drawTimeLabels(canvas, width, textSize);
            return;
        }
        canvas.drawText(title, dp(4), textSize, paint);
        // The title band on top, with 2 dp kept free at the bottom.
        float border = textSize + dp(4);
        float height = getHeight() - border - dp(2);
        synchronized (series) {
            for (DataSeries s : series) {
                // The points in the window and one on each side of it, so lines reach the edges.
                ArrayList<DataPoint> shown = new ArrayList<>();
                // -Double.MAX_VALUE, not Double.MIN_VALUE, which is the smallest positive double.
                double minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
                int n = s.dataPoints.size();
                for (int i = 0; i < n; i++) {
                    long x = s.dataPoints.get(i).getX();
                    boolean inside = x >= viewStart && x <= viewStart + viewSize;
                    // Looks at its neighbour, so points must be in time order; the outside points
                    // also count towards the shown minimum and maximum.
                    boolean before = x < viewStart && i + 1 < n && s.dataPoints.get(i + 1).getX() >= viewStart;
                    boolean after = x > viewStart + viewSize && i > 0 && s.dataPoints.get(i - 1).getX() <= viewStart + viewSize;
                    if (inside || before || after) {
                        DataPoint p = s.dataPoints.get(i);
                        shown.add(p);
                        minY = Math.min(minY, p.getY());
                        maxY = Math.max(maxY, p.getY());
                    }
                }
                if (shown.isEmpty())
                    continue;
                // A flat series gets a range of 1, avoiding division by zero.
                double diffY = maxY > minY ? maxY - minY : 1;
                drawSeries(canvas, shown.toArray(new DataPoint[0]), width, height, border, viewStart, minY,
                        viewSize, diffY, 0, s.style);
                // drawSeries may have changed the shared paint.
                paint.setColor(style.getTextColor());
                paint.setStyle(Paint.Style.FILL);
                // Set back to left below, since the title and time labels are drawn left-aligned
                // with this paint.
                paint.setTextAlign(Paint.Align.RIGHT);
                canvas.drawText(String.format("%.1f", maxY), width - dp(2), border + textSize, paint);
                canvas.drawText(String.format("%.1f", minY), width - dp(2), border + height, paint);
                paint.setTextAlign(Paint.Align.LEFT);
            }
        }
    }

    /** Hours (or days, when zoomed out) along the time axis, and a line in the middle. */
    private void drawTimeLabels(Canvas canvas, float width, float textSize) {
        long step = 0;
        // The shortest step leaving at least 60 dp between labels; when none does, 168 h stays.
        // For 24 h over 1000 px at density 1, 1 h gives about 42 px and 3 h 125 px, so 3 h.
        for (long hours : new long[] {1, 3, 6, 12, 24, 48, 168}) {
            step = hours * 3600000;
            if (step / (double) viewSize * width >= dp(60))
                break;
        }
        // Day-month labels for steps of a day or more.
        SimpleDateFormat format = new SimpleDateFormat(step >= 86400000 ? "d-M" : "HH:mm");
        Calendar c = Calendar.getInstance();
        // Offset at the window's start only; after a clock change inside the window the ticks fall
        // off the local hour by the change.
        long offset = c.getTimeZone().getOffset(viewStart);
        // Rounds down to a local step boundary, so ticks sit on local hours or midnights; the
        // first may lie left of the graph.
        for (long t = (viewStart + offset) / step * step - offset; t <= viewStart + viewSize; t += step) {
            float x = (float) ((t - viewStart) / (double) viewSize * width);
            c.setTimeInMillis(t);
            canvas.drawLine(x, getHeight() - dp(6), x, getHeight(), paint);
            canvas.drawText(format.format(c.getTime()), x + dp(2), textSize, paint);
        }
        // The middle line marks the time that setCursor centres.
        canvas.drawLine(width / 2, 0, width / 2, getHeight(), paint);
    }
}
