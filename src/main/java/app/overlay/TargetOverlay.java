/*
 * Draws vessel targets on the map and reports taps on them. A TargetFilterTask on the thread pool
 * copies the service's targets that pass the speed, age, visibility and distance filters into
 * targets. draw shows nothing until a filter run succeeds, then draws each target through a
 * HeadingOverlay cached by getMmsi(). Scroll, zoom and refresh start a new filter run and cancel
 * one still running. A tap is matched against each target's position projected forward by speed
 * and time since its fix, and a hit is posted to the handler.
 */
package app.overlay;

import android.annotation.TargetApi;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;

import config.CacheConfig;
import app.core.GeoUtils;
import app.core.UnitConverter;
import events.FirstEvent;
import events.EventListener;
import events.MapChangeEvent;
import events.ScrollEvent;
import app.geo.BoundingBox;
import app.geo.GeoPoint;
import app.draw.AntiAliasPaint;
import app.draw.Canvas2;
import app.navigation.HeadingOverlay;
import app.navigation.OverlayCache;
import com.seltefen.osmdroid.views.MapView;
import com.seltefen.services.StService;
import com.seltefen.stwingpsmarinelibrary.MainActivity;
import nmea.TrackPainter;
import nmea.VesselTarget;

import java.util.ArrayList;

public class TargetOverlay extends BaseOverlay implements EventListener  {

    public boolean filterBySpeed = false;
    public boolean showNames = true;
    public boolean highlight;
    public boolean showTrail;
    public boolean showCourse;
    /** Labels of moving targets add their speed. */
    public boolean showSpeed = true;


    private ArrayList<VesselTarget> targets;

    private MapView mapView;
    /**
     * The default of -0.1 lets targets with speed 0 pass even when filterBySpeed is on.
     */
    private float minSpeed = -0.1F;
    private boolean filtered;
    private AntiAliasPaint linePaint;
    private AntiAliasPaint textPaint;
    /**
     * Recomputed from the view's context on every draw and handed to each HeadingOverlay.
     */
    private float minSpeedRange = 10f;
    private UnitConverter.Unit speedUnit = UnitConverter.Unit.MPS;
    private TargetFilterTask filterTask;
    private Handler handler;
    /**
     * Six minutes (360000 ms); the filter drops targets whose last timestamp is older than this.
     */
    private int timeoutMillis = 60000 * 6;
    private final TrackPainter tracker;
    public boolean showSymbols = true;
    public boolean showLabels;
    public boolean trackingEnabled;
    public boolean filterByDistance;
    public float distance;

    public TargetOverlay(MapView mapView, CacheConfig config, Handler handler, UnitConverter.Unit unit, TrackPainter tracker) {
        super(config);
        this.mapView = mapView;
        this.handler = handler;
        this.filtered = false;

        speedUnit = unit;
        targets = new ArrayList<VesselTarget>();
        minSpeed = -0.1f;
        linePaint = new AntiAliasPaint();
        linePaint.setStrokeWidth(GeoUtils.dpToPx(1));
        linePaint.setAntiAlias(true);
        textPaint = new AntiAliasPaint();
        textPaint.setColor(Color.BLACK);
        textPaint.setAntiAlias(true);
        this.tracker = tracker;

        filterBySpeed = false;
        showNames = true;
    }

    public float getMinSpeed() {
        return minSpeed;
    }


    public void setTimeoutMinutes(int minutes) {
        // Example: 10 minutes gives 600000 ms.
        timeoutMillis = minutes * 60 * 1000;
    }

    public void setTrackingEnabled(boolean en) {
        trackingEnabled = en;
    }


    public void setHighlight(boolean en) {
        highlight = en;
    }

    public void setDistance(float value) {
        distance = value;
    }

    public void setFilterByDistance(boolean en) {
        filterByDistance = en;
    }


    public void setFilterBySpeed(boolean en) {
        filterBySpeed = en;
    }

    public void setShowNames(boolean en) {
        showNames = en;
    }


    public void setShowCourse(boolean en) {
        showCourse = en;
    }

    public void setMinSpeed(float minSpeed) {
        this.minSpeed = minSpeed;
    }

    /**
     * Scratch point reused by findTargetAt for every target, so no point is allocated per target.
     */
    private final GeoPoint tmpGeoPoint = new GeoPoint(0, 0);

    public void setShowLabels(boolean checked) {
        showLabels = checked;
    }

    public void setShowSymbols(boolean checked) {
        this.showSymbols = checked;

    }

    /**
     * Returns the first target in list order within 30 px of the touch; draw paints in reverse
     * order, so among overlapping targets the one drawn on top is the one chosen.
     */
    private VesselTarget findTargetAt(MapView view, float x, float y) {
        MapView.Projection proj = view.getProjection();
        Rect vpRect = proj.getScreenRect();
        Point p = new Point();
        for (VesselTarget t : targets) {
            t.copyPositionTo(tmpGeoPoint);
            if (t.getSpeed() > .1) {
                // project the position forward by the time since the last fix
                long msfixed = System.currentTimeMillis() - t.getTimestamp();
                // msfixed / 1000 is integer division, so only whole seconds count: speed 4 after
                // 2.9 s gives 8.
                float travelled = t.getSpeed() * (msfixed / 1000);
                // Heading is converted from radians to degrees for destinationPoint; a heading that
                // is not available (negative) projects north.
                float theta = (float) (Math.max(t.getHeading(), 0) * 180.0F / Math.PI);
                GeoPoint dst = tmpGeoPoint.destinationPoint(travelled, theta);
                proj.toPixels(dst, p);
            } else {
                proj.toPixels(tmpGeoPoint, p);
            }
            int r = 30;

            // Touch coordinates are offset by the screen rect's top-left so they match the
            // projected pixel coordinates.
            if (isInRadius(p.x, p.y, r, vpRect.left + x, vpRect.top + y))
                return t;
        }

        return null;

    }

    private boolean isInRadius(int x, int y, int r, float px, float py) {
        float dx = (x - px);
        float dy = (y - py);
        // Compares squared distances to avoid a square root: dx 18, dy 24 gives 900, exactly the
        // 30 px radius squared, so it is a hit.
        float d = dx * dx + dy * dy;
        int sq = r * r;
        return d <= sq;
    }

    private void drawTarget(Canvas2 canvas, VesselTarget t, MapView mv) {

        // Targets with negative speed are not drawn.
        if (t.getSpeed() >= 0) {

            // The overlay is created once per target and reused on later frames.
            HeadingOverlay overlay = OverlayCache.getInstance().get(t.getMmsi());
            if (overlay == null) {

                overlay = new HeadingOverlay(this, t,
                        linePaint, textPaint);
                OverlayCache.getInstance().put(t.getMmsi(), overlay);
            }

            overlay.draw(mv, canvas, speedUnit, this.tracker, minSpeedRange);
        }

    }

    @TargetApi(11)
    private void startFilter() {

        if (filterTask != null && !filterTask.isCancelled() && filterTask.getStatus() != AsyncTask.Status.FINISHED)
            filterTask.cancel(true);

        MainActivity mainActivity = MainActivity.instance;
        if (mainActivity == null)
            return;

        StService stService = mainActivity.stService;
        // With no targets no task starts; if no run has succeeded yet, each draw keeps calling
        // startFilter and draws nothing.
        if (stService == null || stService.getTargets() == null || stService.getTargets().size() == 0) return;

        // Width and height are captured now so the task can check them off the UI thread.
        this.filterTask = new TargetFilterTask(mapView, mapView.getWidth(), mapView.getHeight());
        this.filterTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    @Override
    protected void draw(Canvas2 canvas, MapView view, boolean shadow) {
        if (!isEnabled()) return;
        if (shadow) return;
        // Until the first filter run succeeds, draw only starts filtering.
        if (!filtered) {
            startFilter();
            return;
        }
        // The filter task swaps in a new list rather than changing this one, so iterating a copy
        // of the current list is unaffected by it.
        ArrayList<VesselTarget> _targets = new ArrayList<VesselTarget>(targets);
        minSpeedRange = GeoUtils.applyDimension(view.getContext(), 2, 12);
        tracker.setHighlighted(false);
        // Reverse order draws the first-listed targets last, on top, matching findTargetAt's hit
        // order.
        for (int i = _targets.size() - 1; i >= 0; --i) {

            VesselTarget t = _targets.get(i);

            drawTarget(canvas, t, view);

        }


    }

    private class TargetFilterTask extends AsyncTask<Void, Void, Boolean> {

        private int width;
        private int height;
        private MapView mapView;
        private Rect bounds;

        public TargetFilterTask(MapView mapView, int width, int height) {
            this.width = width;
            this.height = height;
            this.mapView = mapView;
            bounds = new Rect();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // A zero size returns false, which leaves filtered unset.
            if (width == 0 || height == 0) return false;
            ArrayList<VesselTarget> tmpTargets = new ArrayList<VesselTarget>();

            BoundingBox bbox = mapView.getBoundingBox();
            GeoPoint pos = new GeoPoint(0, 0);
            StService stService = MainActivity.instance.stService;
            if (stService != null && stService.getTargets() != null) {
                for (VesselTarget t : stService.getTargets()) {
                    // The speed check applies only when filterBySpeed is on; the age check always
                    // applies.
                    if ((!filterBySpeed || t.getSpeed() >= minSpeed)
                            && System.currentTimeMillis() - t.getTimestamp() < timeoutMillis) {
                        t.copyPositionTo(pos);
                        boolean trackVisible = false;
                        // History is checked only for active targets; any history point inside the
                        // box keeps a target whose current position is off screen.
                        if (t.getHistory() != null && t.isActive())
                            for (GeoPoint h : t.getHistory())
                                if (h != null && bbox.contains(h)) {

                                    trackVisible = true;
                                    break;

                                }
                        if (bbox.contains(pos) || trackVisible) {

                            // The distance filter is skipped when there is no nav data.
                            if (filterByDistance && stService.getNavData() != null  && stService.getNavData().distanceTo(pos) > distance) continue;

                            tmpTargets.add(t);
                            if (tmpTargets.size() >= Integer.MAX_VALUE)
                                break;

                        }
                    }
                    // Cancellation is checked after each target; a cancelled run returns without
                    // replacing targets.
                    if (isCancelled())
                        return false;
                }
            }

            // The whole list is replaced by one reference assignment from the worker thread.
            targets = tmpTargets;
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // filtered is only ever set to true, so after the first success later runs replace the
            // list without blocking draw.
            if (result)
                filtered = true;
        }

    }

    @Override
    public boolean onOrientation(FirstEvent event) {
        return false;
    }

    @Override
    public boolean onScroll(ScrollEvent event) {
        // The overlay follows the event's map view before refiltering for its new area.
        mapView = event.getSource();
        startFilter();
        return false;
    }

    @Override
    public boolean onZoom(MapChangeEvent event) {
        mapView = event.getSource();
        startFilter();
        return false;
    }

    public void refresh() {
        startFilter();
    }

    public void setShowTrail(boolean checked) {
        showTrail = checked;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e, MapView mapView) {

        if (isEnabled()) {
            // Taps are ignored while the overlay is disabled.
            VesselTarget t = findTargetAt(mapView, e.getX(), e.getY());
            if (t != null && this.handler != null) {
                Message msg = Message.obtain();
                msg.what = 50; // target tapped
                msg.obj = t;

                // The tap is consumed only when a handler exists to receive the target; otherwise
                // the base overlay handles it.
                this.handler.sendMessage(msg);
                return true;
            }
        }
        return super.onTouchEvent(e, mapView);
    }


    public void setSpeedUnit(UnitConverter.Unit unit) {
        this.speedUnit = unit;
    }

}
