/*
 * Drives programmatic movement of a MapView: smooth and instant centering through the view's
 * scroller or scrollTo, and animated one-step zooms. zoomInAt and zoomOutAt set the pivot, claim
 * the shared animating flag, store the target level in pendingZoomLevel and start a reusable 500
 * ms animator. The update listener writes each animated scale into mapView.zoomScale and redraws.
 * When the animator ends, onZoomAnimationEnd rewrites the scroll position for the new level,
 * applies pendingZoomLevel, resets the scale to 1 and releases the flag, so a second zoom can
 * start only after that.
 */
package com.seltefen.osmdroid.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;

import app.core.Vec2;
import measure.Metrics;
import measure.Positionable;

@SuppressLint("NewApi")
public class MapAnimator implements Positionable {

    protected final MapView mapView;

    /**
     * Set to the running zoom animator when a zoom starts and cleared when it ends.
     */
    private Animator currentAnimator;
    private ValueAnimator zoomInAnimator;
    private ValueAnimator zoomOutAnimator;

    public MapAnimator(MapView mapView) {
        this.mapView = mapView;
        // Both animators are built once and reused; their values are scale factors, 1 to 2 for one
        // level in and 1 to 0.5 for one level out.
        zoomInAnimator = ValueAnimator.ofFloat(1f, 2f);
        zoomInAnimator.addListener(new ScaleAnimatorListener());
        zoomInAnimator.addUpdateListener(new ScaleUpdateListener());
        zoomInAnimator.setDuration(500);
        zoomOutAnimator = ValueAnimator.ofFloat(1f, 0.5f);
        zoomOutAnimator.addListener(new ScaleAnimatorListener());
        zoomOutAnimator.addUpdateListener(new ScaleUpdateListener());
        zoomOutAnimator.setDuration(500);
    }

    public void smoothScrollTo(int x, int y) {
        smoothScrollTo(x, y, 1000);
    }

    public void smoothScrollTo(int x0, int y0, int duration) {
        if (mapView.isInteractionLocked()) {
            return;
        }

        mapView.userScrolling = false;
        int x1 = mapView.getScrollX();
        int y1 = mapView.getScrollY();
        // startScroll takes deltas, so the target is turned into an offset from the current
        // scroll: from (100, 40) to (300, 10) gives dx 200 and dy -30.
        mapView.getScroller().startScroll(x1, y1, x0 - x1, y0 - y1, duration);
        // A Scroller only computes positions over time, so a redraw is requested for the view to
        // read them.
        mapView.postInvalidate();
    }

    public void smoothCenterOn(Metrics metrics) {
        Point p = mapView.getProjection().toPixels(metrics, null);
        smoothScrollTo(p.x, p.y);
    }

    public void smoothCenterOn(Metrics metrics, Vec2 roiCenter) {
        Point p = mapView.getProjection().toPixels(metrics, null);
        // roiCenter is measured in half view sizes: with roiCenter.x = 0.5 on a 1000 px wide view
        // the target moves 250 px left, so the point lands right of the view's centre.
        p.x -= (int) (roiCenter.x * mapView.getWidth() / 2.);
        p.y -= (int) (roiCenter.y * mapView.getHeight() / 2.);
        smoothScrollTo(p.x, p.y);
    }

    protected void onZoomAnimationEnd() {
        Rect bounds = mapView.getProjection().getVisibleRect();
        Matrix m = new Matrix();
        // Undoes the animated scale around the pivot, then the map rotation around the visible
        // centre. With zoomScale 2, pivot (100, 100), no rotation and scroll (300, 300), the new
        // scroll is 100 + (300 - 100) / 2 = 200 on each axis.
        m.setScale(1f / mapView.zoomScale, 1f / mapView.zoomScale, mapView.pivot.x, mapView.pivot.y);
        m.postRotate(-mapView.getMapOrientation(), bounds.exactCenterX(), bounds.exactCenterY());
        float[] p = new float[]{mapView.getScrollX(), mapView.getScrollY()};
        m.mapPoints(p);
        mapView.scrollTo((int) p[0], (int) p[1]);
        // The level changes only after the scroll was remapped, and zoomScale is reset only
        // afterwards, because the mapping above reads it.
        zoomStepFor(mapView.pendingZoomLevel.get());
        mapView.zoomScale = 1f;
        currentAnimator = null;
        mapView.animating.set(false);
    }

    protected void onZoomAnimationStart() {
        mapView.animating.set(true);
    }

    @Override
    public void centerOn(Metrics metrics) {
        Point p = mapView.getProjection().toPixels(metrics, null);
        mapView.scrollTo(p.x, p.y);
    }

    @Override
    public void centerOn(Metrics metrics, Vec2 roiCenter) {
        Point p = mapView.getProjection().toPixels(metrics, null);
        p.x -= (int) (roiCenter.x * mapView.getWidth() / 2.);
        p.y -= (int) (roiCenter.y * mapView.getHeight() / 2.);
        mapView.scrollTo(p.x, p.y);
    }

    public int zoomStepFor(int direction) {
        return mapView.setZoomLevel(direction);
    }

    public boolean zoomIn() {
        Point p = mapView.getProjection().toPixels(mapView.getMapCenter(), null);
        return zoomInAt(p.x, p.y);
    }

    public boolean zoomInAt(int x, int y) {
        mapView.pivot.set(x, y);
        if (mapView.canZoomIn()) {
            // getAndSet both tests and claims the flag, so a second zoom requested mid-animation
            // returns false without touching pendingZoomLevel.
            if (mapView.animating.getAndSet(true)) {
                return false;
            }
            mapView.pendingZoomLevel.set(mapView.getZoomLevel(false) + 1);
            currentAnimator = zoomInAnimator;
            zoomInAnimator.start();
            return true;
        }
        return false;
    }

    public boolean zoomOut() {
        Point p = mapView.getProjection().toPixels(mapView.getMapCenter(), null);
        return zoomOutAt(p.x, p.y);
    }

    public boolean zoomOutAt(int x, int y) {
        mapView.pivot.set(x, y);
        if (mapView.canZoomOut()) {
            if (mapView.animating.getAndSet(true)) {
                return false;
            }
            mapView.pendingZoomLevel.set(mapView.getZoomLevel(false) - 1);
            currentAnimator = zoomOutAnimator;
            zoomOutAnimator.start();
            return true;
        }
        return false;
    }

    @TargetApi(11)
    protected class ScaleAnimatorListener extends AnimatorListenerAdapter {

        @Override
        public void onAnimationEnd(Animator animation) {
            MapAnimator.this.onZoomAnimationEnd();
            super.onAnimationEnd(animation);
        }

        @Override
        public void onAnimationStart(Animator animation) {
            MapAnimator.this.onZoomAnimationStart();
            super.onAnimationStart(animation);
        }

    }

    protected class ScaleUpdateListener implements ValueAnimator.AnimatorUpdateListener {

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            // The animated value is the scale drawn for this frame; onZoomAnimationEnd turns it
            // into a real level change.
            mapView.zoomScale = (Float) animation.getAnimatedValue();
            mapView.invalidate();
        }

    }

}
