/*
 * Keeps an off-screen image of overlay drawing, sized to the visible map plus a margin on every
 * side, and blits it onto the map canvas. drawOverlay decides when a redraw is due and calls
 * startRedraw, which runs the prepare runnable and then the draw runnable, either on the AsyncTask
 * thread pool or inline on the calling thread. prepareBuffer points canvas at backBitmap and sets
 * origin, bounds and the per-pixel scales that drawing code reads. RedrawTask.onPostExecute swaps
 * the two bitmaps and copies origin into bitmapPos, the spot where the image is blitted.
 */
package app.overlay;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.AsyncTask;

import app.core.GeoUtils;
import app.geo.BoundingBox;
import app.geo.GeoPoint;
import app.draw.AntiAliasPaint;
import app.draw.Canvas2;
import com.seltefen.osmdroid.views.MapView;

public class BufferedOverlay {

	/**
	 * Geographic edges of the whole buffer in degrees, margin included, filled in by
	 * prepareBuffer.
	 */
	public class Bounds {
		public double north;
		public double south;
		public double east;
		public double west;
	}
	public MapView mapView;
	/**
	 * Recreated by prepareBuffer around backBitmap on each redraw, so drawing code writes into the
	 * hidden buffer while the front bitmap is shown.
	 */
	public Canvas canvas;											// area to draw on
	/**
	 * Degrees per screen pixel for the current view, computed in prepareBuffer and used there to
	 * widen bounds by the margin.
	 */
	public double lonPerPixel;
	public double latPerPixel;
	/**
	 * bufferWidth and bufferHeight track the back bitmap's size so prepareBuffer can tell whether
	 * to erase and reuse it; lastZoom is the zoom level of the last settled redraw.
	 */
	private int bufferWidth, bufferHeight, lastZoom;
	private boolean invalidated;
	private Bitmap bitmap = null;
	/**
	 * Screen position where the front bitmap is drawn; it is also the monitor that onPostExecute
	 * and drawOverlay lock, so a swap and a blit do not interleave.
	 */
	private Point bitmapPos = new Point();
	/**
	 * while our worker thread is rendering bitmap, we use this one to draw on
	 */
	private Bitmap backBitmap = null;

	/**
	 * The worker thread
	 */
	private RedrawTask task;

	/**
	 * Global origin
	 */
	private Point origin = new Point();
	/**
	 * The pixel size of the projection at current zoom
	 */
	private int mapSize = 0;

	/**
	 * the margin for which we will oversize our buffers
	 */
	public int margin = 200;
	/**
	 * Our visible area + margin is the total buffer
	 */
	public Rect bufferRect = new Rect();
	public Bounds bounds = new Bounds();
	/**
	 * the paint to use
	 */
	public AntiAliasPaint paint = new AntiAliasPaint();
	/**
	 * Tracked by hand because the inline path calls doInBackground and onPostExecute directly, so
	 * the task's own AsyncTask status would not change.
	 */
	private AsyncTask.Status taskStatus = AsyncTask.Status.FINISHED;
	/**
	 * Start of the current redraw, reset to 0 when it finishes; startRedraw starts another redraw
	 * anyway once this is 10 s old.
	 */
	private long lastStartTime = 0;
	/**
	 * the screen density
	 */
	public float density = 1;
	/**
	 * draw the actual overlay
	 */
	private Runnable drawAction;
	private Runnable prepareAction;
	/**
	 * Only execute overlays when enabled
	 */
	public boolean enabled = false;

	/**
	 * Only stores the runnables; mapView stays null until init, and invalidate, startRedraw and
	 * drawOverlay dereference it.
	 */
	public BufferedOverlay(Runnable prepare, Runnable draw) {
		drawAction = draw;
		prepareAction = prepare;
	}
	
	/**
	 * Reads the screen density for the scale helpers and drops the front bitmap, so the next
	 * drawOverlay allocates both buffers again.
	 */
	public void init(MapView view, Runnable prepare, Runnable draw) {
		drawAction = draw;
		prepareAction = prepare;
		mapView = view;
		density = view.getResources().getDisplayMetrics().density;
		bitmap = null;
	}

	/**
	 * Invalidate buffer + view
	 */
	public void invalidate() {
		invalidateBuffer(true);
	}

	/**
	 * Marks the buffer stale so the next drawOverlay starts a redraw; with view true it also asks
	 * the map to repaint so that pass comes soon.
	 */
	public void invalidateBuffer(boolean view) {
		invalidated = true;
		if (view)
			mapView.invalidate();
	}
	/**
	 * Cancelling an executed task makes AsyncTask call onCancelled instead of onPostExecute, so no
	 * swap happens and taskStatus is reset.
	 */
	public void cancelTask() {
		if (task != null)
			task.cancel(true);
	}
	/**
	 * Arguments come as lon, lat but GeoPoint takes lat, lon, so the order is swapped here.
	 */
	public Point geoToPixel(double lon, double lat) {
		return projectToPixel(new GeoPoint(lat, lon));
	}
	
	public Point projectToPixel(GeoPoint geo) {
		Point pixel = new Point();
		MapView.Projection proj = mapView.getProjection();
		proj.toPixels(geo, pixel);
		return pixel;
	}
	
	/**
	 * The result is relative to the origin set by the last prepareBuffer.
	 */
	public Point geoToBufferPixel(double lon, double lat) {
		return projectToBufferPixel(new GeoPoint(lat, lon));
	}
	
	public Point projectToBufferPixel(GeoPoint geo) {
		Point pixel = projectToPixel(geo);
		pixel.x = toBufferX(pixel.x);
		pixel.y = toBufferY(pixel.y);
		return pixel;
	}
	
	/**
	 * Run the worker thread
	 * @param unlimited run on the thread pool instead of synchronously on the calling thread
	 */
	@SuppressLint("NewApi")
	public void startRedraw(boolean unlimited) {
		long now = System.currentTimeMillis();
		long runningTime = now - lastStartTime; 
		// Example: a call 3 s into a running redraw only sets invalidated; a call 12 s in starts a
		// new task.
		if(taskStatus!=AsyncTask.Status.RUNNING || runningTime>=10000) {
			taskStatus = AsyncTask.Status.RUNNING;
			lastStartTime=System.currentTimeMillis();
			task = new RedrawTask(); 
			prepareAction.run();
			// When disabled nothing is drawn, and the next call may start a redraw at once.
			if (!enabled) {
				taskStatus = AsyncTask.Status.FINISHED;
				return;
			}

			// The pool path returns at once and swaps later; the inline path finishes the swap
			// before drawOverlay blits, so a settled zoom shows the new image in the same pass.
			if (unlimited) task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null); else { task.doInBackground(); task.onPostExecute(null); }
		} else {
			// the running redraw may miss what changed since it began: redraw once it is done
			invalidated = true;
		}
	}

	public double scaleDouble(double value) {
		return value * density; 
	}
	
	public float scaleFloat(float value) {
		return value * density; 
	}

	/**
	 * The cast truncates: 10 at density 1.5 gives 15, 3 at 1.5 gives 4.
	 */
	public int scaleInt(int value) {
		return (int)(value * density); 
	}

	class RedrawTask extends 
		AsyncTask<Void, Void, Void> {
		protected Void doInBackground(Void... params) {
			drawAction.run();
			return null;
		}

		protected void onPostExecute(Void v) {
			synchronized (bitmapPos) {
				synchronized (origin) {
					// swap buffers
					Bitmap temp = bitmap;
					bitmapPos.x = origin.x;
					bitmapPos.y = origin.y;
					bitmap = backBitmap;
					backBitmap = temp;
					taskStatus = AsyncTask.Status.FINISHED;
					lastStartTime = 0;
					mapView.invalidate();
					Rect visible = mapView.getVisibleRect(null);
					// Zero when the view still starts exactly margin pixels inside the buffer,
					// e.g. visible.left 500, margin 200, bitmapPos.x 300; any other value means
					// the map moved during the redraw, so another one is queued.
					int offset = Math.max(Math.abs(visible.left - margin- bitmapPos.x), Math
							.abs(visible.top - margin- bitmapPos.y));
					if (offset > 0) {
						invalidate();
					}
				}
			}
		}

		/**
		 * Redraw was cancelled
		 */
		protected void onCancelled() {
			// Without this reset, startRedraw would refuse new redraws for up to 10 s.
			taskStatus = AsyncTask.Status.FINISHED;
		}

	}

	

	
	/**
	 * overlays' main method
	 */
	public void drawOverlay(Canvas2 canvas, MapView view, boolean shadow) {
		if (shadow) return;
		long now = System.nanoTime();
		startNanos = now;
		// bitmap is null after construction or init.
		if (bitmap == null) allocateBuffers();
		int zoom = view.getZoomLevel();
		boolean zooming = view.isZooming();
		boolean unlimited = true;
		// zoom level settled: redraw synchronously
		if (lastZoom != zoom && !zooming) {
			lastZoom = zoom;
			invalidated = true;
			unlimited = false;
		}
		if (invalidated) {
			invalidated = false;
			startRedraw(unlimited);
		}
		// The redraw bookkeeping above still runs when disabled; only the blit is skipped.
		if (!enabled) return;
		if (bitmap != null) {
			synchronized (bitmapPos) {
				canvas.drawBitmap(bitmap, bitmapPos.x, bitmapPos.y, null);
			}
		}
	}

	private long startNanos = 0;

	/**
	 * Example: a 1080x1920 screen with margin 200 gives two 1480x2320 ARGB_8888 bitmaps.
	 */
	void allocateBuffers() {
		bufferWidth = mapView.getScreenWidth() + margin * 2;
		bufferHeight = mapView.getScreenHeight() + margin * 2;
		backBitmap = Bitmap.createBitmap(bufferWidth, bufferHeight, Bitmap.Config.ARGB_8888);
		bitmap = Bitmap.createBitmap(bufferWidth, bufferHeight, Bitmap.Config.ARGB_8888);
	}

	/**
	 * Prepares and clears offscreen buffer & associated data
	 */
	public void prepareBuffer() {
		GeoUtils.beginFrame();
		Rect visible = mapView.getVisibleRect(null);
		BoundingBox bbox = mapView.getBoundingBox();
		bufferRect.left = visible.left - margin;
		bufferRect.right = visible.right + margin;
		bufferRect.top = visible.top - margin;
		bufferRect.bottom = visible.bottom + margin;
		// Top-left of the buffer in screen pixels; toBufferX and toBufferY subtract it and
		// onPostExecute copies it to bitmapPos.
		origin = new Point(bufferRect.left, bufferRect.top);
		mapSize = mapView.getMapSize();
		// Spans are in millionths of a degree; e.g. a 360000 span over 1080 px gives 0.36 / 1080,
		// about 0.00033 degrees per pixel.
		lonPerPixel = (((double) GeoUtils.lonSpan(bbox)) / 1000000) / visible.width();
		latPerPixel = (((double) bbox.getLatitudeSpan()) / 1000000) / visible.height();
		bounds.west = bbox.getWest() / 1000000.0 - lonPerPixel * margin;
		bounds.east = bbox.getEast() / 1000000.0 + lonPerPixel * margin;
		bounds.north = bbox.getNorth() / 1000000.0 + latPerPixel * margin;
		bounds.south = bbox.getSouth() / 1000000.0 - latPerPixel * margin;
		// Same size as the current back bitmap: erase it to transparent and reuse it instead of
		// allocating.
		if ((bufferRect.right - bufferRect.left) == bufferWidth && (bufferRect.bottom - bufferRect.top) == bufferHeight) {
			if (backBitmap!=null) backBitmap.eraseColor(Color.TRANSPARENT);
		}
		else // size changed, cannot reuse
		{
			bufferWidth = bufferRect.right - bufferRect.left;
			bufferHeight = bufferRect.bottom - bufferRect.top;
			backBitmap = Bitmap.createBitmap(bufferWidth, bufferHeight, Bitmap.Config.ARGB_8888);
		}
		canvas = new Canvas(backBitmap);
	}

	public int toBufferX(int px) {
		/* the center of the buffer */
		int center = origin.x + bufferWidth / 2;
		int westOffset;
		int westDist;
		int eastOffset;
		if (px < center) {
			westOffset = px - center;
			westDist = -westOffset;
			eastOffset = mapSize + westOffset;
		} else {
			eastOffset = px - center;
			westOffset = eastOffset - mapSize;
			westDist = -westOffset;
		}
		// use the nearer copy of the wrapped map
		if (westDist < eastOffset)
			return westOffset + bufferWidth / 2;
		else
			return eastOffset + bufferWidth / 2;
	}

	public int toBufferY(int py) {
		// Only X wraps around the world; Y is a plain shift by the origin.
		int result = py - origin.y;
		return result;
	}

	public void checkBounds() {
		Rect visible = mapView.getVisibleRect(null);
		int center = visible.centerX();
		// If the blitted buffer's center is nearer the view center through the wrap, bitmapPos.x
		// moves by one world width so the old image is shown at the nearer copy.
		int pol1 = bitmapPos.x + bufferWidth / 2;
		if (pol1 < center) {
			if ((pol1 - (center - mapSize)) < (center - pol1)) {
				bitmapPos.x = bitmapPos.x + mapSize;
			}
		} else {
			if (((center + mapSize) - pol1) < (pol1 - center)) {
				bitmapPos.x = bitmapPos.x - mapSize;
			}
		}
		int offset = Math.max(Math.abs(visible.left - margin- bitmapPos.x), Math
				.abs(visible.top - margin - bitmapPos.y));
		// A redraw is queued only when the view has drifted more than the margin, i.e. past the
		// buffered area.
		if (offset > margin) {
			invalidate();
		}
	}

	/** restores the canvas if it has saved state */
	public void restoreCanvas() {
		// Restores only when the save count is positive; an IllegalStateException from restore is
		// printed and ignored.
		int count = canvas.getSaveCount(); 
		if (count > 0) {
			try {
				canvas.restore();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Counter-rotates by the map orientation about (x, y); the save is meant to be undone by
	 * restoreCanvas.
	 */
	public void rotateCanvas(float x, float y) {
		canvas.save(); 
		canvas.rotate(-mapView.getMapOrientation(), x, y);    			
	}

}
