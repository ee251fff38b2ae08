package app.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

import java.util.concurrent.atomic.AtomicInteger;

import app.draw.Canvas2;
import com.seltefen.osmdroid.views.MapView;
import config.CacheConfig;
import mapres.ViewContext;

/**
 * A layer of the map view. The view draws every overlay on each frame, a shadow pass and then the
 * normal pass, and hands each touch to the overlays from the top down; a disabled overlay decides
 * itself what it still draws or handles.
 */
public abstract class BaseOverlay {
	/**
	 * The counter is static and atomic, so ids stay unique across all overlays and threads.
	 */
	private static final AtomicInteger lastId = new AtomicInteger();

	private boolean enabled = true;

	public BaseOverlay(Context context) {
		this(new ViewContext(context));
	}

	/** The overlay takes its sizes from the subclass's own use of config. */
	public BaseOverlay(CacheConfig config) {
	}

	/** A number that no other caller gets, e.g. for a menu item or an overlay type. */
	public static int nextId() {
		return lastId.incrementAndGet();
	}

	/**
	 * Draws the drawable with its bounds about (x, y), turned by rotation degrees about that
	 * point; the shadow is drawn skewed and darkened.
	 */
	public static void drawRotated(Canvas canvas, Drawable drawable, int x, int y, boolean shadow, float rotation) {
		// Saving first lets restoreToCount undo the translate, rotate, skew and scale in one step.
		int save = canvas.save();
		canvas.translate(x, y);
		canvas.rotate(rotation);
		if (shadow) {
			// The shadow is drawn as half-transparent black.
			drawable.setColorFilter(0x7f000000, android.graphics.PorterDuff.Mode.SRC_IN);
			canvas.skew(-0.9f, 0f);
			canvas.scale(1f, 0.5f);
		}
		drawable.draw(canvas);
		if (shadow) {
			// The filter is cleared because the drawable may be shared, so the normal pass must
			// draw it in its own colours.
			drawable.clearColorFilter();
		}
		canvas.restoreToCount(save);
	}

	/** Draws the overlay; the map view calls it on every frame. */
	public void onDraw(Canvas2 canvas, MapView mapView) {
		// The shadow pass runs first, so every normal pass draws over it.
		draw(canvas, mapView, true);
		draw(canvas, mapView, false);
	}

	/** Draws in map pixels (see MapView.Projection); shadow is set on the first of the two passes. */
	protected abstract void draw(Canvas2 canvas, MapView mapView, boolean shadow);

	/** A touch event, unrotated; true takes it, so neither lower overlays nor the map see it. */
	public boolean onTouchEvent(MotionEvent event, MapView mapView) {
		// By default the event passes to lower overlays and the map.
		return false;
	}

	/** A confirmed single tap, unrotated; true takes it. */
	public boolean onSingleTap(MotionEvent event, MapView mapView) {
		return false;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/** The view whose corner ends the map area on screen, for overlays with a delete target. */
	public void setAnchorView(View view) {
	}
}
