/*
 * A square view that draws a compass rose turned with the map's orientation and a needle rotated
 * by its own orientation field; touching it resets the map orientation to zero. The constructor
 * fixes the size at 80 dp through layout params and reads display metrics, with dpi overrides for
 * two device models. mapView is optional: without it the rose is not rotated and touches change
 * nothing.
 */
package app.overlay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Display;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import java.lang.reflect.Field;

import app.core.DrawableResources;
import app.core.GeoUtils;
import app.drawable.DrawableCache;
import com.seltefen.osmdroid.views.MapView;

public class CompassView extends android.view.View {

    private float orientation;
    /**
     * Size in dp, converted once in the constructor into drawSize pixels.
     */
    private static int size = 80;
    private MapView mapView;

    /**
     * strokeDp is in dp and strokeWidth in pixels.
     */
    int strokeDp = 2, strokeWidth = 2;

    private Paint strokePaint;
    private Paint auxPaint;
    private Paint labelPaint;

    public float dpiX, dpiY;
    public int screenWidth, screenHeight;


    final int padding = 12;
    private final Rect bounds = new Rect();
    private int drawSize;
    private Context context;

    public CompassView(Context ctx, float orientation) {
        super(ctx);

        context = ctx;
        this.orientation = orientation;
        strokePaint = new Paint();
        strokePaint.setColor(Color.BLACK);
        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.STROKE);

        strokePaint.setAlpha(255);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeWidth(strokeWidth = GeoUtils.dpToPx(strokeDp));
        auxPaint = null;
        labelPaint = new Paint();
        labelPaint.setColor(Color.BLACK);
        labelPaint.setAntiAlias(true);
        labelPaint.setStyle(Paint.Style.FILL);
        labelPaint.setAlpha(255);
        labelPaint.setTextSize(12);

        // Taken from display metrics, then replaced below for two specific models.
        dpiX = context.getResources().getDisplayMetrics().xdpi;
        dpiY = context.getResources().getDisplayMetrics().ydpi;
        screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        screenHeight = context.getResources().getDisplayMetrics().heightPixels;
        String manufacturer = null;
        // If reading Build.MANUFACTURER by reflection fails, manufacturer stays null and neither
        // model branch below matches.
        try {
            @SuppressWarnings("rawtypes")
            Class buildClass = android.os.Build.class;
            Field field = buildClass.getField("MANUFACTURER");
            manufacturer = (String) field.get(null);
        } catch (Exception ignored) {
        }

        // For this model dpi is derived by dividing the pixel dimensions by fixed figures, swapped
        // when the display rotation is non-zero.
        if ("motorola".equals(manufacturer)
                && "DROIDX".equals(android.os.Build.MODEL)) {
            WindowManager wm = (WindowManager) context
                    .getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            int rot = display.getOrientation();
            if (rot > 0) {
                dpiX = (float) (screenWidth / 3.75);
                dpiY = (float) (screenHeight / 2.1);
            } else {
                dpiX = (float) (screenWidth / 2.1);
                dpiY = (float) (screenHeight / 3.75);
            }
        } else if ("motorola".equals(manufacturer)
                && "Droid".equals(android.os.Build.MODEL)) {
            dpiX = 264;
            dpiY = 264;
        }

        drawSize = GeoUtils.dpToPx(size);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(drawSize, drawSize);
        this.setLayoutParams(params);
        strokeWidth = GeoUtils.dpToPx(strokeDp);

    }

    @Override
    public void onDraw(Canvas canvas) {

        // When the map asks to hide the compass, nothing is drawn.
        if (mapView != null && mapView.getHideCompassView()) return;

        int width = drawSize;
        int height = drawSize;

        bounds.set(0, 0, width, height);

        canvas.save();
        // The view is square, so width / 2 serves as the center on both axes.
        if (mapView != null)
            canvas.rotate(mapView.getMapOrientation(), width / 2, width / 2);

        try {
            Drawable compassRose = DrawableCache.get(context, DrawableResources.compassRose);
            // A missing rose drawable returns early without a needle; the finally block still
            // restores the canvas first.
            if (compassRose != null) {

                compassRose.setBounds(bounds);
                compassRose.draw(canvas);

            }
            else
                return;
        } catch (OutOfMemoryError e) {
            GeoUtils.handleOutOfMemory(context, e);
        } finally {
            // Restoring here keeps the map rotation off the needle, which has its own rotation.
            canvas.restore();
        }

        try {

            Bitmap tneedle = BitmapFactory.decodeResource(getResources(),
                    DrawableResources.compassNeedle);
            // Keeps the needle's aspect ratio at the view width, e.g. a 100x50 image in an 80 px
            // view scales to 80x40.
            double factor = tneedle.getHeight() / (double) tneedle.getWidth();
            height = (int) (width * factor);
            Bitmap needle;
            // A zero or negative size would make createScaledBitmap fail, so drawing stops
            // instead.
            if (width > 0 && height > 0) {
                needle = Bitmap.createScaledBitmap(tneedle, width, height, true);

            } else
                return;
            // Moves the needle's center to the origin, rotates it there, then moves it to the view
            // center, so it spins in place.
            Matrix matrix = new Matrix();
            matrix.postTranslate(-needle.getWidth() / 2,
                    -needle.getHeight() / 2);
            // orientation is in radians: 0 gives 90 degrees, pi/2 gives 0 degrees.
            double angle = 90 - Math.toDegrees(orientation);
            matrix.postRotate((float) angle);
            matrix.postTranslate(width / 2, width / 2);

            canvas.drawBitmap(needle, matrix, null);
        } catch (OutOfMemoryError e) {
            GeoUtils.handleOutOfMemory(context, e);
        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false while hidden lets the touch reach views below; otherwise every event is
        // consumed.
        if (mapView != null && mapView.getHideCompassView())
            return false;
        // mapView may not be set yet; a touch before setMapView leaves the orientation alone.
        if (mapView != null)
            this.mapView.setMapOrientation(0);
        return true;
    }

    public void setLineWidth(float lineWidth) {
        // The cast truncates, e.g. 2.7 becomes 2.
        strokeWidth = (int) lineWidth;

    }

    public void setMapView(MapView mapView) {
        this.mapView = mapView;

    }

    /**
     * Takes effect on the next draw; no repaint is requested here.
     */
    public void setOrientation(float orientation) {
        this.orientation = orientation;

    }

    public void setTextSize(float size) {
        labelPaint.setTextSize(size);

    }

}
