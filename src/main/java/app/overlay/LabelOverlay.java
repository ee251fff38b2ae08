/*
 * Draws the text labels held by the shared LabelPlacer onto the map, then lets the attached
 * waterway and waypoint overlays draw their selection on top. Each draw pass holds the placer's
 * lock for the whole pass. It drops labels that are not fully inside a padded view rectangle, that
 * belong to an attached overlay's current item, or that have priority 0. Each remaining label is
 * turned about its anchor against the map orientation, and it gets an optional translucent box and
 * up to two text lines. setOverlays supplies the two overlays; while they are null, only labels
 * are drawn.
 */
package app.overlay;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import com.seltefen.osmdroid.views.MapView;
import com.seltefen.osmdroid.views.MapView.Projection;

import config.CacheConfig;
import app.draw.AntiAliasPaint;
import app.draw.Canvas2;
import events.EventListener;
import events.FirstEvent;
import events.MapChangeEvent;
import events.ScrollEvent;

import java.util.Iterator;
import overlays.WaterwayOverlay;

public class LabelOverlay extends BaseOverlay implements EventListener {
  /**
   * Filled just before each drawText, so the baseline can be lifted by the font's descent.
   */
  private final Paint.FontMetrics fontMetrics = new Paint.FontMetrics();
  private Point textOffset = new Point();

  private AntiAliasPaint backgroundPaint = new AntiAliasPaint();
  private AntiAliasPaint primaryTextPaint;
  private AntiAliasPaint secondaryTextPaint;

  /**
   * Scratch copy, so insetting it leaves the label's combinedBounds untouched.
   */
  private Rect labelBoundsTemp;
  private Rect viewBounds;

  private final LabelPlacer labels;

  private boolean labelsEnabled;

  private WaterwayOverlay primaryOverlay = null;
  private WaypointOverlay secondaryOverlay = null;

  public LabelOverlay(final CacheConfig cacheConfig) {
    super(cacheConfig);

    backgroundPaint.setStyle(Paint.Style.FILL);
    // Alpha 128 of 255 gives a half-transparent white fill.
    backgroundPaint.setARGB(128, 255, 255, 255);

    primaryTextPaint = new AntiAliasPaint();
    primaryTextPaint.setColor(Color.BLACK);
    primaryTextPaint.setAntiAlias(true);

    secondaryTextPaint = new AntiAliasPaint();
    secondaryTextPaint.setColor(Color.BLACK);
    secondaryTextPaint.setAntiAlias(true);

    labelBoundsTemp = new Rect();
    viewBounds = new Rect();

    // A shared instance, which the draw pass also uses as its lock.
    labels = LabelPlacer.getInstance();
    labelsEnabled = true;
  }

  @Override protected void draw(final Canvas2 canvas, final MapView mapView, final boolean shadow) {
    // The shadow pass draws nothing.
    if (shadow || !isEnabled()) return;

    final Projection projection = mapView.getProjection();

    mapView.getVisibleRect(viewBounds);
    // Negative insets grow the rectangle by 20 px on each side, so (0,0,480,800) becomes
    // (-20,-20,500,820). A label is drawn only if contains() finds its whole combined bounds
    // inside this area.
    viewBounds.inset(-20, -20);

    // The lock is held through both the label loop and the selection drawing that follows it.
    synchronized(labels) {
      for (Iterator<Label> iterator = labels.labelIterator(); iterator.hasNext();) {
        Label label = iterator.next();
        if (!viewBounds.contains(label.combinedBounds)) continue;
        // labels belonging to the attached overlays' current items are skipped here
        if (label.kind == 0 &&
            primaryOverlay != null && label.source == primaryOverlay.getSource()) continue;
        if (label.kind == 1 &&
            secondaryOverlay != null && label.feature == secondaryOverlay.getSelectedWaypoint()) continue;

        if (label.priority == 0) continue;

        canvas.save();
        // Undoes the map's orientation about the anchor centre. The restore at the end of the loop
        // body balances this save.
        canvas.rotate(-mapView.getMapOrientation(), label.anchorRect.centerX(), label.anchorRect.centerY());

        // The box appears only when the placer's collision handling and labelsEnabled are both on.
        if (labels.isCollisionEnabled() && labelsEnabled) {
          labelBoundsTemp.set(label.combinedBounds);
          // Shrinks the box by 5 px on the left and right and 7 px on the top and bottom, so a
          // 100x40 label gets a 90x26 box.
          labelBoundsTemp.inset(5, 7);

          canvas.drawRect(labelBoundsTemp, backgroundPaint);
        }

        String primaryText = label.primaryText;
        String secondaryText = label.secondaryText;

        if (primaryText.length() > 0) {
          textOffset.x = label.primaryBounds.left;
          textOffset.y = label.primaryBounds.bottom;

          // Kinds 0 and 2 use the fixed black paint. Every other kind reads a colour through
          // label.feature.
          if (label.kind == 0 || label.kind == 2) {
            primaryTextPaint.setTextSize(label.primarySize);
            primaryTextPaint.getFontMetrics(fontMetrics);

            // drawText takes a baseline, and fontMetrics.bottom is positive. With a bounds bottom
            // of 200 and a bottom of 4, the baseline is 196, which keeps descenders inside the
            // bounds.
            canvas.drawText(primaryText, textOffset.x, textOffset.y - fontMetrics.bottom, primaryTextPaint);
          } else {
            secondaryTextPaint.setColor(label.feature.getMarker().getMinZoom());
            secondaryTextPaint.setTextSize(label.primarySize);
            secondaryTextPaint.getFontMetrics(fontMetrics);

            canvas.drawText(primaryText, textOffset.x, textOffset.y - fontMetrics.bottom, secondaryTextPaint);
          }
        }

        if (secondaryText.length() > 0) {
          textOffset.x = label.secondaryBounds.left;
          textOffset.y = label.secondaryBounds.bottom;

          // Only kind 0 uses the black paint for the second line, so kind 2 also goes through
          // label.feature here.
          if (label.kind == 0) {
            primaryTextPaint.setTextSize(label.secondarySize);
            primaryTextPaint.getFontMetrics(fontMetrics);

            canvas.drawText(secondaryText, textOffset.x, textOffset.y - fontMetrics.bottom, primaryTextPaint);
          } else {
            secondaryTextPaint.setColor(label.feature.getMarker().getPriority());
            secondaryTextPaint.setTextSize(label.secondarySize);
            secondaryTextPaint.getFontMetrics(fontMetrics);

            canvas.drawText(secondaryText, textOffset.x, textOffset.y - fontMetrics.bottom, secondaryTextPaint);
          }
        }

        canvas.restore();
      }

      // The route drawn by the waterway overlay comes first. The waypoint selection is tried only
      // if no route was drawn, and route labels only if neither drew.
      boolean selectionDrawn = false;

      if (primaryOverlay != null) {
        selectionDrawn = primaryOverlay.drawRoute(canvas, projection);
      }

      if (!selectionDrawn && secondaryOverlay != null) {
        selectionDrawn = secondaryOverlay.drawSelected(canvas);
      }

      if (!selectionDrawn && primaryOverlay != null) {
        primaryOverlay.drawRouteLabels(canvas, projection);
      }
    }
  }

  /**
   * Either overlay may be null, and the draw pass then skips that overlay's filtering and
   * selection steps.
   */
  public void setOverlays(WaterwayOverlay primaryOverlay, WaypointOverlay secondaryOverlay) {
    this.primaryOverlay = primaryOverlay;
    this.secondaryOverlay = secondaryOverlay;
  }

  /**
   * Turning labels off hides only the background boxes; the text is still drawn.
   */
  public void setLabelsEnabled(final boolean enabled) {
    labelsEnabled = enabled;
  }

  // ======================================================================
  // Event listener
  // ======================================================================
  @Override
  public boolean onZoom(final MapChangeEvent event) {
    // None of the event callbacks act on the event, and each returns false.
    return false;
  }

  @Override
  public boolean onScroll(final ScrollEvent event) {
    return false;
  }

  @Override
  public boolean onOrientation(final FirstEvent event) {
    return false;
  }
}
