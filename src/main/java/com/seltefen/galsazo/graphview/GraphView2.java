/*
 * A narrow vertical time axis for the activity: it keeps a viewport of viewStart plus rangeMillis,
 * clamped to the minTime/maxTime bounds, and draws time labels for it. Each onDraw calls drawGrid,
 * which rebuilds the cached label bitmap through createLabelBitmap only when the snapped start,
 * span or height changes, blurs it with stackBlur while moving fast, and then advances a fling or
 * the auto scroll. Both of these, and dragging in onTouchEvent, end in setViewStart, which clamps
 * the start and reports the centre time to the activity. setRangeMillis must be called first,
 * since setViewStart ignores calls while the range is zero.
 */
package com.seltefen.galsazo.graphview;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.seltefen.stwingpsmarinelibrary.MainActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import android.view.ScaleGestureDetector;
import app.core.GeoUtils;

public class GraphView2 extends View
{
    /**
     * Width of the whole view in dp, used for its layout params in the constructor.
     */
    public static int WIDTH_DP = 70;
    public static int LEFT_MARGIN_DP = 9;// margin at the left side to draw the scale
    /** offset of the axis relative to the left margin*/
    public static int AXIS_OFFSET_DP = 1;
    /**
     * Static and shared by every instance; it stays 0 until the first constructor runs, so scaleDp
     * and dpToPx return 0 before then.
     */
    private static double density;

    protected GraphStyle graphStyle;
    private MainActivity activity;
    private double maxY;
    private double minY;
    private long minTime;
    private long maxTime;
    /**
     * In onDraw a non-zero value also scales the auto scroll speed, but endScroll resets the
     * activity only when it is positive.
     */
    public int scrollMode; /* 0 = no auto scroll, otherwise the sign gives the auto scroll direction */
    /**
     * Set by scrollToTime so the next onDraw treats the frame interval as 0 and moves nothing by
     * time.
     */
    private boolean skipFrameTime;
    private boolean scrollable = true;
    private boolean touchDisabled = false;
    private boolean scalable = true;
    private ScaleGestureDetector gestureDetector;
    private float lastTouchY;
    protected final Paint paint;
    private final Paint framePaint;
    protected boolean enabled = true;
    private boolean flinging;
    private boolean dragging;
    private boolean directionDownWards = false;
    protected int graphWidth;
    public int graphHeight;
    /**
     * Pixels per touch move or per frame; onDraw uses it for fling decay and drawGrid uses it for
     * the blur radius.
     */
    private double velocity;
    private long lastFrameNanos; /* timestamp of the last frame */
    private int leftMargin;
    private final long maxRangeMillis = (long) 315360000 * 1000;/* 10 years max */
    private final long minRangeMillis = 10000;
    private Bitmap cachedBitmap = null;
    /**
     * drawGrid sets this to false every frame, so when a blur runs, stackBlur writes straight into
     * cachedBitmap.
     */
    private boolean bitmapCopyNeeded;
    private Bitmap spareBitmap = null;
    private long bitmapStart = 0;
    private Bitmap tempBitmap = null;
    /**
     * The constructor sets 10 dp, but drawGrid sets it to 0 before building a label bitmap, so
     * bitmaps built from drawGrid have no extra rows.
     */
    private int topPadding;
    private long placeholderTime = 0;
    private long unusedTimestamp = 0;
    private double unusedScale = 0;
    public int labelSpacing;
    /**
     * viewStart and rangeMillis are the visible window in epoch millis; its centre is the time
     * reported to the activity.
     */
    private long viewStart;
    private long rangeMillis;
    private int axisOffset;
    /**
     * Key of the label bitmap cache, compared against the snapped start and span in drawGrid.
     */
    private long lastStart = 0;
    private long lastSpan = 0;

    public GraphView2(MainActivity context)
    {
        super(context);

        GeoUtils.trace();
        this.activity = context;
        // density must be set before the dpToPx calls below, because they read this static field.
        density = this.getResources().getDisplayMetrics().density;
        graphStyle = new GraphStyle();
        graphStyle.applyThemeTextColor(activity);
        paint = new Paint();

        // scale left margin to fit density
        leftMargin = dpToPx(LEFT_MARGIN_DP);
        axisOffset = dpToPx(AXIS_OFFSET_DP);

        RelativeLayout.LayoutParams paramsG = new RelativeLayout.LayoutParams(dpToPx(WIDTH_DP), RelativeLayout.LayoutParams.MATCH_PARENT);
        this.setLayoutParams(paramsG);
        framePaint = new Paint();
        framePaint.setColor(Color.rgb(20, 40, 60));
        framePaint.setStrokeWidth(GeoUtils.dpToPx(2));
        framePaint.setAlpha(128);
        // viewStart and rangeMillis are still at their defaults here, so this passes their
        // midpoint, 0.
        long now = getCurrentTimeMillis();
        context.setGraphTime(now);
        topPadding = GeoUtils.dpToPx(10);
    }

    /**
     * Called for every touch event that the view handles, so any touch halts a fling and auto
     * scroll and also stops live mode in the activity.
     */
    private void endScroll()
    {
        if (flinging == true)
            velocity = 0;/* end scroll by velocity */
        /* if auto scroll mode is active, stop it */
        if (scrollMode > 0)
        {
            activity.resetGraphStep();
            velocity = 0;
            invalidate();
        }
        activity.stopGraphLive();
    }

    public static double scaleDp(double dp)
    {
        return dp * density;
    }

    /**
     * Truncates toward zero, so 0.7 dp at density 1 gives 0 px.
     */
    public static int dpToPx(float dp)
    {
        return (int) (dp * density);
    }

    /**
     * Specify whether touch input on the chart should be ignored.
     *
     * @param disabled true if the touch of the chart should be disabled
     */
    public void setDisableTouch(boolean disabled)
    {
        touchDisabled = disabled;
    }

    /**
     * Approximate unit lengths: a month is 30 days and a year is 365 days. Calendar.DATE and
     * DAY_OF_MONTH are the same constant, so day steps match the DATE case. Any other unit gives
     * 0.
     */
    private long unitToMillis(int unit)
    {
        switch (unit)
        {
            case Calendar.YEAR:
                return 24 * 60 * 60 * 1000 * 365L;
            case Calendar.MONTH:
                return 24 * 60 * 60 * 1000 * 30L;
            case Calendar.DATE:
                return 24 * 60 * 60 * 1000L;
            case Calendar.MINUTE:
                return 60 * 1000L;
            case Calendar.SECOND:
                return 1000L;
            default:
            {
                return 0;
            }
        }
    }

    /**
     * Turns a pixel distance into millis with integer division: a range of 86,400,000 ms over 864
     * px gives 100,000 ms per pixel, so a 10 px drag moves the start by 1,000,000 ms. graphHeight
     * is assigned only in onDraw.
     */
    private void scrollBy(float distY)
    {
        GeoUtils.trace();
        // When time runs upward the sign flips, so in both orientations the labels follow the
        // finger.
        if (!directionDownWards)
        {
            distY *= -1;
        }
        // millis per pixel on screen
        long millisPerPixel = rangeMillis / graphHeight;
        setViewStart(viewStart - (long) (distY * millisPerPixel), true);
        // redraw
        redraw();
    }

    /**
     * Draws every tick, divider and label for startTime..startTime+timeSpan into a new transparent
     * bitmap. A time maps to y as its fraction of timeSpan times mDrawHeight, measured from the
     * bottom unless the direction is downward. On OutOfMemoryError or invalid sizes (such as zero)
     * it returns a 1x1 bitmap.
     */
    protected Bitmap createLabelBitmap(int mDrawHeight, int mDrawWidth, long startTime,
                                       long
            timeSpan)
    {
        bitmapStart = startTime;
        Bitmap startBitmap;
        try
        {
            startBitmap = Bitmap.createBitmap(mDrawWidth, mDrawHeight + 2 * topPadding, Bitmap.Config.ARGB_8888);
        }
        catch (OutOfMemoryError outOfMemoryError)
        {
            GeoUtils.handleOutOfMemory(getContext(), outOfMemoryError);
            return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        }
        catch (IllegalArgumentException i)
        {
            i.toString();
            return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        }
        startBitmap.eraseColor(Color.TRANSPARENT);

        final Canvas bitmapCanvas = new Canvas(startBitmap);
        // Calendar fields from coarse to fine, used to truncate the start. HOUR is not among them,
        // so finer fields stay cleared and their time is folded into the count of the matched
        // unit.
        int units[] = {Calendar.YEAR, Calendar.MONTH, Calendar.DATE,
                Calendar.MINUTE, Calendar.SECOND};
        class TickStep
        {
            long stepMillis;
            int unit, amount;

            TickStep(long stepDistance, int calendarUnit, int calendarAmount)
            {
                stepMillis = stepDistance;
                unit = calendarUnit;
                amount = calendarAmount;
            }
        }
        //1sec 5sec 10sec; 1min 5min 10min 30min; 1h 3h 6h 12h;
        // 1days, 2days, 1week, 1month, 3months, 1year, 10years
        TickStep[] steps = {
                new TickStep(1000, Calendar.SECOND, 1),
                new TickStep(5000, Calendar.SECOND, 5),
                new TickStep(10000, Calendar.SECOND, 10),
                new TickStep(60000, Calendar.MINUTE, 1),
                new TickStep(5 * 60000, Calendar.MINUTE, 5),
                new TickStep(10 * 60000, Calendar.MINUTE, 10),
                new TickStep(30 * 60000, Calendar.MINUTE, 30),
                new TickStep(60 * 60000, Calendar.MINUTE, 60),
                new TickStep(180 * 60000, Calendar.MINUTE, 180),
                new TickStep(360 * 60000, Calendar.MINUTE, 360),
                new TickStep(720 * 60000, Calendar.MINUTE, 720),
                new TickStep(24 * 60 * 60000, Calendar.DAY_OF_MONTH, 1),
                new TickStep(2 * 24 * 60 * 60000, Calendar.DAY_OF_MONTH, 2),
                new TickStep(7 * 24 * 60 * 60000, Calendar.DAY_OF_MONTH, 7),
                new TickStep(30 * 24 * 60 * 60000L, Calendar.MONTH, 1),
                new TickStep(90 * 24 * 60 * 60000L, Calendar.MONTH, 3),
                new TickStep(365 * 24 * 60 * 60000l, Calendar.YEAR, 1),
                new TickStep(10 * 365 * 24 * 60 * 60000l, Calendar.YEAR, 10)
        };
        // The spacing is the time covered by 20 dp: a 1000 px span of 86,400,000 ms at density 2
        // gives 86,400 ms per px and 3,456,000 ms per 40 px. The first step above that is one hour
        // (index 7).
        int minDistance = dpToPx(20);
        long minDistanceTimeMS = (long) ((double) minDistance * (timeSpan / mDrawHeight));
        TickStep step = steps[steps.length - 1];
        int i2 = 0;
        for (; i2 < steps.length; i2++)
        {
            if (steps[i2].stepMillis > minDistanceTimeMS)
            {
                step = steps[i2];
                break;
            }
        }
        // When no step is large enough, the 10-year step stays selected and i2 points to it so the
        // divider logic can use the step before it.
        if (i2 >= steps.length)
        {
            i2 = steps.length - 1;
        }
        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(startTime);
        Calendar startOfStep = Calendar.getInstance();
        // clear() zeroes every field, including the hour, before the coarse fields are copied from
        // the start.
        startOfStep.clear();
        startOfStep.set(Calendar.YEAR, start.get(Calendar.YEAR));
        int rounedTo = units[4];
        // Every TickStep unit appears in units, so this loop always reaches the else branch and
        // sets rounedTo to the index of the step's unit.
        for (int i = 0; i < 5; i++)
        {
            if (units[i] != step.unit)
            {
                startOfStep.set(units[i], start.get(units[i]));
                // reset all smaller units
                for (int j = i + 1; j < 5; j++)
                {
                    // The day of the month starts at 1, while month, minute and second start at 0.
                    if (units[j] == Calendar.DATE)
                    {
                        startOfStep.set(units[j], 1);
                    }
                    else
                    {
                        startOfStep.set(units[j], 0);
                    }
                }
            }
            else
            {
                rounedTo = i;
                // Counts whole units from the truncated origin and rounds down to a multiple of
                // the step. For start 14:37:20 and a 60-minute step, 877 minutes since midnight
                // become 840, giving 14:00.
                long currentUnit = (start.getTimeInMillis() - startOfStep.getTimeInMillis()) / unitToMillis(step.unit);

                currentUnit -= (currentUnit % step.amount);
                startOfStep.add(units[i], (int) currentUnit);
                break;
            }
        }
        ArrayList<TickLabel> timeDistanceList = new ArrayList<>();
        // Dividers use the next finer step, so there is none at index 0. With a one-hour step, one
        // divider falls on each half hour between two labels.
        boolean showDivider = i2 > 0;
        // collect labels until the end of the range has been passed, then draw them
        for (; ; )
        {
            // Each pass moves one step forward. The truncated origin lies at or before startTime,
            // so the first label is the first step boundary after it.
            Calendar lastStartOfStep = (Calendar) startOfStep.clone();
            startOfStep.add(step.unit, step.amount);

            if (showDivider)
            {
                // detect passage of units and add dividers
                Calendar startOfSubStep = (Calendar) lastStartOfStep.clone();
                TickStep subStep = steps[i2 - 1];
                startOfSubStep.add(subStep.unit, subStep.amount);
                while (startOfSubStep.before(startOfStep))
                {
                    TickLabel tl = new TickLabel();
                    tl.divider = true;
                    tl.time = (Calendar) startOfSubStep.clone();
                    timeDistanceList.add(tl);
                    subStep = steps[i2 - 1];
                    startOfSubStep.add(subStep.unit, subStep.amount);
                }
            }
            // Once the next boundary lies past the end, all collected labels and dividers are
            // drawn and the loop ends. This boundary itself gets no label.
            if (startOfStep.getTimeInMillis() > startTime + timeSpan)
            {
                int distance = dpToPx(20);
                int distanceHalf = distance / 2;
                int textDist = distance;
                paint.setStrokeWidth(dpToPx(1));
                for (int i = 0; i < timeDistanceList.size(); i++)
                {
                    TickLabel timeLabel = timeDistanceList.get(i);
                    paint.setColor(Color.DKGRAY);
                    // Example: a label 1,360,000 ms after the start, with a span of 86,400,000 ms
                    // and a height of 1000 px, lands at y 15, or 985 when time runs upward.
                    int yPos = (int) (mDrawHeight * ((double) (timeLabel.time.getTimeInMillis() - startTime) / (double) timeSpan));
                    if (!directionDownWards)
                    {
                        yPos = mDrawHeight - yPos;
                    }
                    paint.setColor(graphStyle.getTextColor());
                    if (timeLabel.divider)
                    {
                        paint.setColor(Color.GRAY);
                        bitmapCanvas.drawLine(0, yPos + topPadding, distanceHalf, yPos + topPadding, paint);
                        bitmapCanvas.drawLine(mDrawWidth - distanceHalf, yPos + topPadding,
                                mDrawWidth, yPos + topPadding, paint);
                    }
                    else
                    {
                        paint.setTextAlign(Paint.Align.CENTER);
                        int symbolUnit;
                        // Major labels sit where the next coarser unit changed, so they use that
                        // coarser unit's format and a larger black font. With a minute step, a new
                        // day shows the weekday and the date instead of a time.
                        if (!timeLabel.major)
                        {
                            paint.setColor(Color.DKGRAY); /* regular ticks are dark grey */
                            paint.setTextSize(dpToPx(12));
                            symbolUnit = units[rounedTo];
                        }
                        else
                        {
                            paint.setColor(Color.BLACK); /* ticks at a larger unit boundary are black */
                            paint.setTextSize(dpToPx(15));
                            symbolUnit = units[rounedTo - 1];
                        }
                        String labelValue = timeDistanceList.get(i).format2(symbolUnit);

                        Rect textBounds = new Rect();
                        paint.getTextBounds(labelValue, 0, labelValue.length(), textBounds);
                        // Two lines of text: with a text height of 20 the weekday's baseline sits
                        // 1 px above the tick and the date's baseline sits 21 px below it.
                        if (symbolUnit == Calendar.DATE)
                        {
                            SimpleDateFormat format1 = new SimpleDateFormat("EEE");
                            String h = format1.format
                                    (timeLabel.time.getTime());
                            bitmapCanvas.drawText(h, mDrawWidth / 2,
                                    yPos + topPadding - (textBounds.height() * 2 + 2) / 2 + textBounds.height(), paint);
                            bitmapCanvas.drawText(labelValue, mDrawWidth / 2,
                                    yPos + topPadding + (textBounds.height() * 2 + 2) / 2, paint);
                        }
                        else
                        {
                            bitmapCanvas.drawText(labelValue, mDrawWidth / 2,
                                    yPos + topPadding + textBounds.height() / 2, paint);
                        }

                        paint.setColor(Color.DKGRAY);
                        // Tick lines are at most 20 dp but stop 3 dp short of the text. With a
                        // width of 140 px, text of 60 px and density 2, that gives min(40, 34) =
                        // 34 px.
                        textDist = Math.min(distance, (mDrawWidth - textBounds.width()) / 2 - dpToPx(3));
                        bitmapCanvas.drawLine(0, yPos + topPadding, textDist, yPos + topPadding, paint);
                        bitmapCanvas.drawLine(mDrawWidth, yPos + topPadding,
                                mDrawWidth - textDist,
                                yPos + topPadding, paint);
                    }
                }
                break;
            }
            TickLabel lastTickLabel = new TickLabel();
            lastTickLabel.time = (Calendar) startOfStep.clone();
            // rounedTo >= 1 keeps units[rounedTo - 1] in range, so year steps never produce major
            // labels.
            if (rounedTo >= 1 && startOfStep.get(units[rounedTo - 1]) > lastStartOfStep.get(units[rounedTo - 1]))
            {
                lastTickLabel.major = true;
            }
            timeDistanceList.add(lastTickLabel);
        }

        return startBitmap;
    }

    /**
     * Draws the centre line, a line at the current wall-clock time and the cached label bitmap,
     * all shifted right by leftMargin plus axisOffset.
     */
    protected void drawGrid(Canvas canvas, int mDrawHeight, int mDrawWidth, long startTime, long endTime)
    {
        long mSpan = endTime - startTime;
        long millisPerPixel = (mSpan / mDrawHeight);
        // Snapping the start down to a whole pixel of time lets sub-pixel scrolling reuse the
        // cached bitmap: with 86,400 ms per px, a start of 200,000 becomes 172,800.
        long startDraw = (startTime - startTime % millisPerPixel);
        paint.setColor(Color.DKGRAY);
        paint.setStrokeWidth(dpToPx(2));
        // The middle row matches getCurrentTimeMillis, the centre of the viewport.
        int nullPoint = (mDrawHeight + 1) / 2;
        canvas.drawLine(leftMargin + axisOffset, nullPoint,
                leftMargin + axisOffset + mDrawWidth, nullPoint, paint);
        // Semi-transparent blue line at the current clock time, truncated to whole seconds and
        // placed relative to the snapped start.
        paint.setColor(0x880000FF);
        paint.setStrokeWidth(dpToPx(2));
        long currentUpdateTime = Calendar.getInstance().getTimeInMillis();
        currentUpdateTime -= (currentUpdateTime % (1000));
        long yPos = (int) (mDrawHeight * ((double) (currentUpdateTime - startDraw) / mSpan));
        if (!directionDownWards)
            yPos = mDrawHeight - yPos;
        canvas.drawLine(leftMargin + axisOffset, yPos, leftMargin + axisOffset + mDrawWidth, yPos, paint);
        bitmapCopyNeeded = false;
        topPadding = 0;
        // The label bitmap is rebuilt when the snapped start, the span, the height or the direction changes.
        if (startDraw != lastStart || mSpan != lastSpan || cachedBitmap == null
                || cachedBitmap.getHeight() != mDrawHeight)
        {
            cachedBitmap = createLabelBitmap(mDrawHeight, mDrawWidth, startDraw, mSpan);
        }
        lastStart = startDraw;
        lastSpan = mSpan;
        Bitmap bmpScreen = this.cachedBitmap;
        // Blur starts only when |velocity| exceeds 50: a velocity of 150 gives 9 - 3 = 6, which
        // scaleDp turns into a radius of 12 px at density 2.
        double blurRadius = Math.abs(velocity * 0.06) - 3;
        if (blurRadius > 0)
        {
            try
            {
                if (bitmapCopyNeeded)
                    bmpScreen = stackBlur(bmpScreen.copy(bmpScreen.getConfig(), true), (int) scaleDp(blurRadius));
                else
                    bmpScreen = stackBlur(bmpScreen, (int) scaleDp(blurRadius));
            }
            catch (OutOfMemoryError e)
            {
                GeoUtils.handleOutOfMemory(getContext(), e);
                bmpScreen = cachedBitmap;
            }
        }
        canvas.drawBitmap(bmpScreen, leftMargin + axisOffset, 0, null);
    }

    /**
     * Runs a triangle-weighted blur along columns only, which smears the labels in the scroll
     * direction. It writes the result back into the given bitmap, so that bitmap must be mutable,
     * and returns the same object. A radius below 1 returns the input unchanged.
     */
    public Bitmap stackBlur(Bitmap sentBitmap, int radius)
    {
        if (radius < 1)
        {
            return (sentBitmap);
        }

        Bitmap bitmap = sentBitmap;

        int w = bitmap.getWidth();
        int h = bitmap.getHeight();

        int[] pix = new int[w * h];
        bitmap.getPixels(pix, 0, w, 0, 0, w, h);

        int hm = h - 1;
        int wh = w * h;
        int div = radius + radius + 1;

        int[] a = new int[wh];
        int[] r = new int[wh];
        int[] g = new int[wh];
        int[] b = new int[wh];
        int rsum, gsum, bsum, asum, x, y, i, p, yp, yi;
        int vmin[] = new int[Math.max(w, h)];

        // divsum is (radius+1)^2, the sum of the triangle weights. For radius 2 the weights are
        // 1,2,3,2,1, which sum to 9. dv turns a weighted sum into an average by table lookup, and
        // its 256 * divsum entries cover every possible sum of 0..255 channel values.
        int divsum = (div + 1) >> 1;
        divsum *= divsum;
        int dv[] = new int[256 * divsum];
        for (i = 0; i < 256 * divsum; i++)
        {
            dv[i] = (i / divsum);
        }

        int[][] stack = new int[div][4];
        int stackpointer;
        int stackstart;
        int[] sir;
        int rbs;
        int r1 = radius + 1;
        int routsum, goutsum, boutsum, aoutsum;
        int rinsum, ginsum, binsum, ainsum;

        for (i = 0; i < wh; i++)
        {
            int alpha = pix[i] & 0xFF000000;
            // The unsigned shift keeps alpha in the range 0..255 despite the sign bit.
            a[i] = (alpha) >>> 24;
            r[i] = ((pix[i] & 0x00FF0000) >> 16);
            g[i] = ((pix[i] & 0x0000FF00) >> 8);
            b[i] = (pix[i] & 0x000000FF);
        }

        for (x = 0; x < w; x++)
        {

            rsum = gsum = bsum = asum = 0;
            routsum = goutsum = boutsum = aoutsum = 0;
            rinsum = ginsum = binsum = ainsum = 0;
            // The window starts radius rows above the top, and Math.max clamps those rows to row
            // 0, so the edge pixel is repeated.
            yp = -radius * w;
            for (i = -radius; i <= radius; i++)
            {
                p = x + Math.max(0, yp);

                sir = stack[i + radius];
                sir[3] = a[p];
                sir[0] = r[p];
                sir[1] = g[p];
                sir[2] = b[p];

                rbs = r1 - Math.abs(i);
                asum += a[p] * rbs;
                rsum += r[p] * rbs;
                gsum += g[p] * rbs;
                bsum += b[p] * rbs;

                if (i > 0)
                {
                    ainsum += sir[3];
                    rinsum += sir[0];
                    ginsum += sir[1];
                    binsum += sir[2];
                }
                else
                {
                    aoutsum += sir[3];
                    routsum += sir[0];
                    goutsum += sir[1];
                    boutsum += sir[2];
                }

                // For images shorter than the radius, yp stops at the last row, so the bottom edge
                // repeats.
                if (i < hm)
                {
                    yp += w;
                }
            }

            yi = x;
            stackpointer = radius;

            // Each row writes the current average, then slides the window down one row: the
            // outgoing half is subtracted, the new bottom pixel is added to the incoming half, and
            // the stack slot moves between the halves.
            for (y = 0; y < h; y++)
            {
                pix[yi] = (dv[asum] << 24) | (dv[rsum] << 16) | (dv[gsum] << 8) | dv[bsum];

                rsum -= routsum;
                gsum -= goutsum;
                bsum -= boutsum;
                asum -= aoutsum;

                stackstart = stackpointer - radius + div;
                sir = stack[stackstart % div];

                routsum -= sir[0];
                goutsum -= sir[1];
                boutsum -= sir[2];
                aoutsum -= sir[3];

                // The entering row index is the same for every column, so it is computed on the
                // first column and reused. It is clamped to the last row.
                if (x == 0)
                {
                    vmin[y] = Math.min(y + r1, hm) * w;
                }
                p = x + vmin[y];

                sir[3] = a[p];
                sir[0] = r[p];
                sir[1] = g[p];
                sir[2] = b[p];

                ainsum += sir[3];
                rinsum += sir[0];
                ginsum += sir[1];
                binsum += sir[2];

                asum += ainsum;
                rsum += rinsum;
                gsum += ginsum;
                bsum += binsum;

                stackpointer = (stackpointer + 1) % div;
                sir = stack[(stackpointer) % div];

                aoutsum += sir[3];
                routsum += sir[0];
                goutsum += sir[1];
                boutsum += sir[2];

                ainsum -= sir[3];
                rinsum -= sir[0];
                ginsum -= sir[1];
                binsum -= sir[2];

                yi += w;
            }
        }
        bitmap.setPixels(pix, 0, w, 0, 0, w, h);
        return (bitmap);
    }

    public long getCurrentTimeMillis()
    {
        return viewStart + (rangeMillis / 2);
    }

    /**
     * @return the width of the graph surface
     */
    public int getGraphWidth()
    {
        if (graphWidth == 0)
            return 1;/* prevent division by zero */
        return graphWidth;
    }

    protected double getMaxY()
    {
        return maxY;
    }

    protected double getMinY()
    {
        return minY;
    }

    public long[] getViewPort()
    {

        return new long[]{viewStart, rangeMillis};
    }

    /**
     * Floor division to whole minutes, so both ends drop any seconds.
     */
    public long[] getViewRangeMins()
    {
        return new long[]{viewStart / (60 * 1000), (viewStart + rangeMillis) / (60 * 1000)};

    }

    /**
     * @param forceEnd specify true if the last data should be forced
     * @return the maximum x-value of the data
     */
    protected long getEndTime(boolean forceEnd)
    {
        // Before a range is set, or when forced, this returns the data bound maxTime rather than
        // the viewport end.
        if (forceEnd || rangeMillis == 0)
            return (maxTime);
        else
            return viewStart + rangeMillis;
    }

    /**
     * @param forceStart specify true if the first data should be forced
     * @return the minimum x-value of the data
     */
    protected long getStartTime(boolean forceStart)
    {
        if (forceStart || rangeMillis == 0)
            return (minTime);
        else
            return viewStart;
    }

    @Override
    public void invalidate()
    {
        super.invalidate();
        // Also repaints activity.drawerLayout together with this view.
        activity.drawerLayout.invalidate();
    }

    public void redraw()
    {
        invalidate();
    }

    /**
     * @return true if the touch function for the chart is disabled
     */
    public boolean isTouchDisabled()
    {
        return touchDisabled;
    }

    public boolean isScrollable()
    {
        return scrollable;
    }

    /**
     * While rangeMillis is 0 the call does nothing. Otherwise the start is clamped to the bounds:
     * with bounds 0..100,000 and a range of 30,000, a start of 80,000 becomes 70,000.
     */
    public void setViewStart(long start, boolean allowNoScroll)
    {
        if (rangeMillis == 0)
            return;
        viewStart = start;
        /* check for a leftOut value or rightOut value. */
        long left = getStartTime(true);
        long right = getEndTime(true);
        if (viewStart < left)
            viewStart = left;
        else
        {
            if (viewStart + rangeMillis > right)
                viewStart = right - rangeMillis;
        }
        // Reports the centre time; allowNoScroll is passed through to the activity unchanged.
        activity.updateTimeDisplay(getCurrentTimeMillis(), allowNoScroll);
    }

    /**
     * Scroll chart to given time
     */
    public void centerOnTime(long timeMillis, boolean isMovingHands)
    {
        // An unset range defaults to one day, so centring on time T shows T minus 12 hours to T
        // plus 12 hours.
        if (rangeMillis <= 0)
        {
            rangeMillis = 24 * 60 * 60 * 1000;
        }
        // specify the new scroll position
        long newViewStart = timeMillis - rangeMillis / 2;
        scrollToTime(newViewStart, isMovingHands);
    }

    /**
     * Sizes come from the current layout each frame, the grid is drawn, and only then is motion
     * advanced. Fling and auto scroll both call invalidate through their redraws, which keeps
     * frames coming while they run.
     */
    @Override
    protected void onDraw(Canvas canvas)
    {
        paint.setAntiAlias(true);
        graphHeight = this.getHeight();
        paint.setStrokeWidth(0);
        int mDrawWidth = this.getWidth();/* paddings are not present */
        long end = getEndTime(false);
        long start = getStartTime(false);
        // Width left after removing leftMargin from both sides; drawGrid draws the labels at this
        // width.
        graphWidth = mDrawWidth - leftMargin * 2;/* remove paddings from draw width */
        labelSpacing = dpToPx(100);
        drawGrid(canvas, graphHeight, graphWidth, start, end);
        long currentFrameNanos = System.nanoTime();
        /* if skipFrameTime is set, use the minimum time possible to prevent auto scroll
         * because the frame is not drawn completely */
        long frameTimeDiff = skipFrameTime ? 0
                : (currentFrameNanos - lastFrameNanos);
        // lastFrameNanos starts at 0, so the first drawn frame sees the whole time since
        // nanoTime's origin unless skipFrameTime is set.
        lastFrameNanos = currentFrameNanos;
        if (scrollMode == 0)
        {
            /* velocity decrease of 50 dp/s */
            double velocityDecrease = scaleDp(50) * (frameTimeDiff / 1000000000.0);
            // This test comes before the decay, so flinging stops on the frame after the velocity
            // falls to 1 or below.
            if (Math.abs(velocity) <= 1)
                flinging = false;/* stop flinging when velocity is zero */
            /* we need to reduce the velocity and changes view by velocity
             * Only if velocity is not 0. Setting a viewport start to amount to
             * the same location results in a new viewportchange
             */
            if (flinging)
            {
                // The decay moves toward zero without crossing it: at density 2 and a 16.7 ms
                // frame, about 1.67 is removed.
                velocity = (velocity > 0) ? Math.max(0, velocity - velocityDecrease) :
                        Math.min(0, velocity + velocityDecrease);
                // The cast truncates, so a velocity below 1 in magnitude scrolls by 0 px.
                scrollBy((int) velocity);
            }
        }
        else
        {
            /* automatic scroll by 5% of the visible span per second in the scroll mode's direction */
            double span = end - start;
            // Example: a span of 86,400,000 ms, scrollMode 1 and a 16 ms frame shift the time by
            // 69,120 ms.
            int shiftAmount = (int) (scrollMode * 0.05 * span * (frameTimeDiff / 1000000000.0));
            // Pixel equivalent of the shift, used only for the blur: 69,120 / 86,400,000 * 1000 px
            // is about 0.8.
            velocity = shiftAmount / span * graphHeight;
            centerOnTime(getCurrentTimeMillis() + shiftAmount, true);
        }
        // This clearing runs after centerOnTime, so it also drops the flag that its scrollToTime
        // just set, and the next auto scroll frame measures a real interval.
        if (skipFrameTime)
            skipFrameTime = false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        GeoUtils.trace();
        if (isScrollable() && !isTouchDisabled())
        {
            boolean consumed = false;
            // endScroll runs on every event, so it also zeroes velocity on moves; fling speed
            // comes only from the last move before the finger lifts.
            endScroll();/* end a running scroll, if started */
            // While a scale gesture is in progress the event counts as consumed and dragging is
            // cancelled in the else branch.
            if (scalable && gestureDetector != null)
            {
                gestureDetector.onTouchEvent(event);
                if (gestureDetector.isInProgress())
                    consumed = true;
            }
            if (!consumed)
            {
                if ((event.getAction() & MotionEvent.ACTION_DOWN) == MotionEvent.ACTION_DOWN
                        && (event.getAction() & MotionEvent.ACTION_MOVE) == 0)
                {
                    dragging = true;
                    consumed = true;
                }
                if ((event.getAction() & MotionEvent.ACTION_UP) == MotionEvent.ACTION_UP)
                {
                    dragging = false;
                    lastTouchY = 0;
                    flinging = true;
                    consumed = true;
                }
                if ((event.getAction() & MotionEvent.ACTION_MOVE) == MotionEvent.ACTION_MOVE
                        && dragging)
                {
                    // A lastTouchY of 0 means there is no earlier sample, so the first move only
                    // records its position.
                    if (lastTouchY != 0)
                    {
                        // The last move's delta becomes the velocity that onDraw decays after
                        // ACTION_UP sets flinging.
                        velocity = event.getY() - lastTouchY;
                        scrollBy((float) velocity);
                    }
                    lastTouchY = event.getY();
                    consumed = true;
                }
            }
            else
            {/* disable dragging while scaling */
                dragging = false;
                lastTouchY = 0;
            }
            return consumed;
        }
        return super.onTouchEvent(event);
    }

    /**
     * specify the new bounds
     */
    public void setTimeBounds(long maxTime, long minTime)
    {
        // The parameter order is max then min. The viewport is not clamped here; the next
        // setViewStart clamps it.
        this.maxTime = maxTime;
        this.minTime = minTime;
    }

    /**
     * @param left the view start time to scroll to
     */
    public void scrollToTime(long left, boolean isMovingHands)
    {
        // Setting the flag keeps the next onDraw from applying a frame interval to this jump.
        this.skipFrameTime = true;
        setViewStart(left, isMovingHands);
        redraw();
    }

    public void setDirectionDownWards(boolean isDirectionDownWards)
    {
        this.directionDownWards = isDirectionDownWards;
        // Clearing the cache forces drawGrid to rebuild the labels for the new orientation even
        // when the start and span are unchanged.
        cachedBitmap = null;
        invalidate();
    }

    public void setGraphViewStyle(GraphStyle otherStyle)
    {
        this.graphStyle = otherStyle;
    }

    public void setRangeMillis(long rangeMillis)
    {
        // The viewport is not clamped and no redraw is scheduled here; until this is non-zero,
        // setViewStart and scrollBy do not move the view.
        this.rangeMillis = rangeMillis;
    }

    public synchronized void setScalable(boolean scalable)
    {
        this.scalable = scalable;

        // The detector is created at most once. Turning scalable off keeps it, but onTouchEvent
        // then skips it through the scalable check.
        if (scalable && gestureDetector == null)
        {
            this.scrollable = true;/* scalable graphs need also to be scrollable */
            gestureDetector = new ScaleGestureDetector(this.getContext(),
                    new ScaleGestureDetector.OnScaleGestureListener()
                    {
                        @Override
                        public boolean onScaleBegin(ScaleGestureDetector detector)
                        {

                            return true;
                        }

                        @Override
                        public boolean onScale(ScaleGestureDetector scaleGestureDetector)
                        {
                            return false;
                        }

                        @Override
                        public void onScaleEnd(ScaleGestureDetector scaleGestureDetector)
                        {

                        }
                    });
        }
    }

    public void setScrollable(boolean scrollable)
    {
        this.scrollable = scrollable;
    }

    /**
     * One entry collected by createLabelBitmap: dividers only carry a time, and major picks the
     * coarser unit and the larger font.
     */
    class TickLabel
    {
        Calendar time;
        boolean major = false;
        boolean divider = false;

        /**
         * Formats the time in the default locale and time zone: SECOND gives, for example, "37s"
         * and MINUTE gives "14:00".
         */
        String format2(int symbolUnit)
        {
            switch (symbolUnit)
            {
                case Calendar.SECOND:
                {
                    SimpleDateFormat format1 = new SimpleDateFormat("s");
                    return format1.format(time.getTime()) + "s";
                }
                case Calendar.MINUTE:
                {
                    SimpleDateFormat format1 = new SimpleDateFormat("HH:mm");
                    return format1.format(time.getTime());
                }
                case Calendar.DATE:
                {
                    SimpleDateFormat format1 = new SimpleDateFormat("d-M");
                    return format1.format(time.getTime());
                }
                case Calendar.MONTH:
                {
                    SimpleDateFormat format1 = new SimpleDateFormat("MMM");
                    return (String) format1.format(time.getTime());
                }
                case Calendar.YEAR:
                    SimpleDateFormat format1 = new SimpleDateFormat("yyyy");
                    return format1.format(time.getTime());
            }
            // Reached for any unit not listed above, such as HOUR.
            return "Error";
        }
    }

}
