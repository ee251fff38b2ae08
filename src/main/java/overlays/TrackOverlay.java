package overlays;

import android.graphics.Color;
import android.graphics.Point;

import java.util.ArrayList;

import app.core.GeoUtils;
import app.draw.AntiAliasPaint;
import app.draw.Canvas2;
import app.overlay.BaseOverlay;
import app.overlay.CompassOverlay;
import app.track.TrackFile;
import com.seltefen.osmdroid.views.MapView;
import config.CacheConfig;
import nmea.GpsFix;

/** Recorded tracks on the map, each as a line in its own colour, with its title at its end if asked. */
public class TrackOverlay extends BaseOverlay {
	/** While false the overlay draws nothing. */
	public boolean visible = true;

	private ArrayList<TrackFile> tracks = new ArrayList<>();
	private final AntiAliasPaint linePaint = new AntiAliasPaint();
	private final AntiAliasPaint textPaint = new AntiAliasPaint();
	private final Point tmp = new Point();
	private MapView mapView;
	private boolean showArrows;

	private TrackOverlay(CacheConfig config) {
		super(config);
		linePaint.setStyle(android.graphics.Paint.Style.STROKE);
		linePaint.setStrokeCap(android.graphics.Paint.Cap.ROUND);
		textPaint.setColor(Color.BLACK);
		textPaint.setTextSize(GeoUtils.dpToPx(12));
	}

	/** A track overlay on the map, above the overlays it already has. */
	public static TrackOverlay create(MapView mapView, CacheConfig config) {
		TrackOverlay overlay = new TrackOverlay(config);
		overlay.attach(mapView);
		return overlay;
	}

	/** Puts the overlay on another map view (an Activity made again). */
	public void attach(MapView view) {
		if (mapView != null) {
			// The overlay leaves the old view first, so it is never in two views' overlay lists.
			mapView.getOverlays().remove(this);
		}
		mapView = view;
		view.getOverlays().add(this);
		view.invalidate();
	}

	public ArrayList<TrackFile> getTracks() {
		return tracks;
	}

	public void setTracks(ArrayList<TrackFile> tracks) {
		this.tracks = tracks;
	}

	/** Writes each track's title at its last point. */
	public void setShowArrows(boolean show) {
		showArrows = show;
	}

	public void refresh() {
		if (mapView != null) {
			mapView.invalidate();
		}
	}

	@Override
	protected void draw(Canvas2 canvas, MapView view, boolean shadow) {
		if (shadow || !visible || !isEnabled()) {
			return;
		}
		MapView.Projection projection = view.getProjection();
		// Points are projected at zoom 22; offset is half the map size in pixels at that zoom.
		int offset = geometry.TileMath.mapSize(22) >> 1;
		// Drawing runs over a copy, so changes to the list do not disturb this loop.
		for (TrackFile track : new ArrayList<>(tracks)) {
			if (track.size() == 0) {
				continue;
			}
			// A lineWidth of zero or less means the default of 2 dp.
			linePaint.setStrokeWidth(track.lineWidth > 0 ? track.lineWidth : GeoUtils.dpToPx(2));
			CompassOverlay.drawTrail(canvas, view, track, linePaint, tmp);
			// An empty title draws no label.
			if (showArrows && track.title.length() > 0) {
				GpsFix last = track.get(track.size() - 1);
				CompassOverlay.projectToPoint(last, offset, tmp);
				// Example: at zoom 15 the shift is 7, so an x of 1280 at zoom 22 is drawn at 10.
				int shift = 22 - projection.getZoomLevel();
				canvas.drawText(track.title, (tmp.x >> shift) + GeoUtils.dpToPx(6), tmp.y >> shift, textPaint);
			}
		}
	}
}
