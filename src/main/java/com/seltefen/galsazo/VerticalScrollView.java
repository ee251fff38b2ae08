/*
 * A ScrollView that does not take over touches while a pinch-scale gesture runs. It also lets a
 * drag go to child views once the drag has moved farther sideways than up and down. Otherwise,
 * normal ScrollView interception decides.
 */
package com.seltefen.galsazo;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ScrollView;

/**
 * VerticalScrollView intercepts touch events to detect mostly horizontal
 * (swipe) gestures, preventing vertical scrolling when a swipe is in progress.
 */
public class VerticalScrollView extends ScrollView {
    private float horizontalDistance;
    private float verticalDistance;
    private float lastX;
    private float lastY;

    private ScaleGestureDetector scaleDetector;

    public VerticalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Every event goes to the detector, even ones this view then declines, so that it can
        // follow multi-finger state.
        scaleDetector.onTouchEvent(ev);
        //test for scaling in progress and block vertical scrolling if it is
        if (scaleDetector.isInProgress()) {
            return false;
        }

        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE:
                float curX = ev.getX();
                float curY = ev.getY();
                // Both totals add up absolute per-move steps since ACTION_DOWN. For example, moves
                // of (5,2) then (3,4) give 8 horizontally against 6 vertically, so interception is
                // declined.
                horizontalDistance += Math.abs(curX - lastX);
                verticalDistance += Math.abs(curY - lastY);
                lastX = curX;
                lastY = curY;
                if (horizontalDistance > verticalDistance) {
                    return false;
                }
                break;

            case MotionEvent.ACTION_DOWN:
                // Resetting on each new touch keeps totals from an earlier gesture out of this
                // one's decision.
                verticalDistance = 0;
                horizontalDistance = 0;
                lastX = ev.getX();
                lastY = ev.getY();
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }
}
