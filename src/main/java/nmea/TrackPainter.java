package nmea;

import android.graphics.Color;
import android.graphics.Paint;

import app.core.GeoUtils;
import app.draw.AntiAliasPaint;

/**
 * Holds the drawing settings for a track: two anti-aliased paints, a default color and an alert
 * color, a line width, a length, and flags for visibility and trail. setHighlighted switches the
 * primary paint between the two colors. VesselTarget.isWithinLimit compares its closest-approach
 * distance with getLineWidth.
 */
public class TrackPainter {
   /**
    * Starts at 0. Until setLineWidth raises it, VesselTarget.isWithinLimit is true only for a
    * distance of 0 or less.
    */
   private float lineWidth = 0.0F;
   private int length = 600;
   private AntiAliasPaint secondaryPaint;
   private AntiAliasPaint primaryPaint;
   private int defaultColor;
   private int alertColor;
   private boolean visible;
   private GpsFix highlighter;
   private boolean highlighted;
   private boolean showTrail;

   /**
    * The this(...) call runs first, so defaultColor already holds argb(255, 0, 180, 0) when the
    * primary paint reads it below.
    */
   public TrackPainter() {
      this(new AntiAliasPaint(), new AntiAliasPaint());
      this.primaryPaint.setColor(this.defaultColor);
      // Only the primary paint is given the stroke style. The secondary paint keeps whatever style
      // AntiAliasPaint starts with.
      this.primaryPaint.setStyle(Paint.Style.STROKE);
      this.primaryPaint.setStrokeWidth(GeoUtils.dpToPx(1));
      this.primaryPaint.setAntiAlias(true);
      this.secondaryPaint.setColor(-65281);
      this.secondaryPaint.setStrokeWidth(GeoUtils.dpToPx(1));
      this.secondaryPaint.setAntiAlias(true);
   }

   /**
    * This constructor changes no paint properties, so paints passed in keep their own color and
    * stroke until setHighlighted is called.
    */
   public TrackPainter(AntiAliasPaint primaryPaint, AntiAliasPaint secondaryPaint) {
      this.defaultColor = Color.argb(255, 0, 180, 0);
      this.alertColor = -65281;
      this.visible = true;
      this.highlighter = null;
      this.highlighted = false;
      this.showTrail = true;
      this.primaryPaint = primaryPaint;
      this.secondaryPaint = secondaryPaint;
   }

   public AntiAliasPaint getPrimaryPaint() {
      return this.primaryPaint;
   }

   public float getLineWidth() {
      return this.lineWidth;
   }

   public boolean isShowTrail() {
      return this.showTrail;
   }

   public boolean isVisible() {
      return this.visible;
   }

   public AntiAliasPaint getSecondaryPaint() {
      return this.secondaryPaint;
   }

   public void setHighlighted(boolean highlighted) {
      this.highlighted = highlighted;
      // Only the primary paint changes color; the secondary paint is left as it is.
      if (highlighted) {
         this.primaryPaint.setColor(this.alertColor);
      } else {
         this.primaryPaint.setColor(this.defaultColor);
      }

   }

   public void setLineWidth(float lineWidth) {
      this.lineWidth = lineWidth;
   }

   public void setShowTrail(boolean showTrail) {
      this.showTrail = showTrail;
   }

   public void setVisible(boolean visible) {
      this.visible = visible;
   }

   public void setLength(int length) {
      this.length = length;
   }
}
