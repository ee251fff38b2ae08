/*
 * Holds one map label's texts, sizes, anchor and current placement, together with a four-corner
 * outline used for overlap tests. Each of the three constructors sets kind (2 fairway kilometre, 0
 * managed area, 1 feature) and exactly one of item, source or feature, leaving the other two null.
 * Layout code fills combinedBounds and then calls rotate. rotate copies those bounds into the
 * Quad, turns them and passes the corners to GeometryUtils.prepareIntEdges, so that intersects can
 * compare two labels.
 */
package app.overlay;

import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;

import app.core.CornerPoint;
import app.core.GeometryUtils;

import app.waypoint.OverlayItem;

import waterway.Fairway;
import waterway.ManagedArea;

public class Label {

  /**
   * Corners run top-left, top-right, bottom-right, bottom-left as Label.rotate sets them; the
   * Matrix and float buffer are reused so rotating allocates nothing.
   */
  public class Quad {

    private boolean dirty;
    private Matrix matrix = new Matrix();
    private CornerPoint[] corners = new CornerPoint[4];
    private float[] coords = new float[8];

    // Construct a new Quad 
    public Quad() {
      for (int k = 0; k < corners.length; k++) {
        corners[k] = new CornerPoint();
        corners[k].point = new Point();
      }
      dirty = false;
    }

    public CornerPoint[] getCorners() {
      return corners;
    }

    /**
     * Both outlines must already be filled by Label.rotate, since the test reads the corner points
     * as they stand.
     */
    public boolean intersects(Quad rhs) {
      return GeometryUtils.scanPolygonsIntersect(
        corners, 4, rhs.corners, 4);
    }

    /**
     * Converts back with an int cast, which truncates toward zero: 12.8 becomes 12 and -3.7
     * becomes -3.
     */
    public void rotate(float degrees, Point center) {
      // Transcribe vertex coordinates to float buffer
      coords[0] = corners[0].point.x;
      coords[1] = corners[0].point.y;
      coords[2] = corners[1].point.x;
      coords[3] = corners[1].point.y;
      coords[4] = corners[2].point.x;
      coords[5] = corners[2].point.y;
      coords[6] = corners[3].point.x;
      coords[7] = corners[3].point.y;

      // Apply rotation matrix to label quad coordinates
      matrix.reset();
      // Resetting first makes the matrix a pure rotation about center; with y pointing down,
      // positive degrees turn clockwise on screen.
      matrix.postRotate(degrees, (float) center.x, (float) center.y);
      matrix.mapPoints(coords);

      // Transcribe rotated vertex coordinates back to corner data
      corners[0].point.x = (int) coords[0];
      corners[0].point.y = (int) coords[1];
      corners[1].point.x = (int) coords[2];
      corners[1].point.y = (int) coords[3];
      corners[2].point.x = (int) coords[4];
      corners[2].point.y = (int) coords[5];
      corners[3].point.x = (int) coords[6];
      corners[3].point.y = (int) coords[7];
      dirty = false;
    }

    /**
     * index must lie in 0 to 3.
     */
    public void setCorner(int index, int ex, int wy) {
      corners[index].point.set(ex, wy);
      dirty = false;
    }
  }

  int kind;
  /**
   * Priority 0 marks a label that ran out of placements and is skipped in collision checks;
   * otherwise the higher value wins an overlap.
   */
  int priority;

  /**
   * placement is the current candidate position, 0 to 8 around the anchor; defaultPlacement is
   * where every update restarts and where a failed search returns.
   */
  int placement;
  int defaultPlacement;

  int itemIndex;

  float primarySize;
  float secondarySize;
  float primaryTextSize;
  float secondaryTextSize;

  String primaryText;
  String secondaryText;

  Rect anchorRect;
  Quad corners;
  Rect primaryBounds;
  Rect secondaryBounds;
  Rect combinedBounds;

  final ManagedArea source;
  final OverlayItem feature;
  final Fairway item;

  // Construct an instance for a fairway kilometre label
  Label(int side, 
    Fairway item, 
    int itemIndex,
    float textSize,
    Rect anchorRect) {
    this.placement = side;
    this.defaultPlacement = side;
    this.primarySize = textSize;
    this.secondarySize = textSize;
    this.primaryTextSize = 0;
    this.priority = 1;
    // Integer division of itemIndex: 12345 gives "km 12".
    this.primaryText = "km " + (itemIndex/1000);
    this.secondaryText = "";
    this.kind = 2;
    this.anchorRect = new Rect(anchorRect);
    this.corners = new Quad();
    this.primaryBounds = new Rect();
    this.secondaryBounds = new Rect();
    this.combinedBounds = new Rect();
    this.item = item;
    this.itemIndex = itemIndex;
    this.source = null;
    this.feature = null;
  }

  // Construct an instance for a managed area label
  Label(int side, String source, String date, float textSize, 
    Rect anchorRect, ManagedArea owner) {
    this.placement = side;
    this.defaultPlacement = side;
    this.primarySize = textSize;
    this.secondarySize = textSize;
    this.primaryTextSize = 0;
    this.priority = 1;
    this.primaryText = source;
    this.secondaryText = date;
    this.kind = 0;
    this.anchorRect = new Rect(anchorRect);
    this.corners = new Quad();
    this.primaryBounds = new Rect();
    this.secondaryBounds = new Rect();
    this.combinedBounds = new Rect();
    this.item = null;
    this.itemIndex = 0;
    this.source = owner;
    this.feature = null;
  }

  // Construct an instance for a feature label
  Label(int side, 
    String primary, 
    String secondary, 
    float primaryTextSize,
    float secondaryTextSize,
    Rect anchorRect, 
    OverlayItem feature) {
    this.placement = side;
    this.defaultPlacement = side;
    this.primarySize = primaryTextSize;
    this.secondarySize = secondaryTextSize;
    this.primaryTextSize = 0;
    // Features with rotation 10 or more get priority 2 and push aside overlapping priority-1
    // labels.
    this.priority = (feature.getRotation() >= 10) ? 2 : 1;
    this.primaryText = primary;
    this.secondaryText = secondary;
    this.kind = 1;
    this.anchorRect = new Rect(anchorRect);
    this.corners = new Quad();
    this.primaryBounds = new Rect();
    this.secondaryBounds = new Rect();
    this.combinedBounds = new Rect();
    this.item = null;
    this.itemIndex = 0;
    this.source = null;
    this.feature = feature;
  }

  /**
   * Corners are rebuilt from combinedBounds on every call, so successive rotations never
   * accumulate.
   */
  public void rotate(float degrees, Point center) {
    corners.setCorner(0, combinedBounds.left, combinedBounds.top);
    corners.setCorner(1, combinedBounds.right, combinedBounds.top);
    corners.setCorner(2, combinedBounds.right, combinedBounds.bottom);
    corners.setCorner(3, combinedBounds.left, combinedBounds.bottom);
    if (degrees != 0) {
      corners.rotate(degrees, center);
    }
    GeometryUtils.prepareIntEdges(corners.corners, 4);
  }

  @Override
  public boolean equals(Object that) {
    if (this == that) {
      return true;
    }
    if (!(that instanceof Label)) {
      return false;
    }

    Label l = (Label) that;
    if (this.kind != l.kind) {
      return false;
    }
    // Equality uses reference identity of the owning object; fairway labels must also share
    // itemIndex, so two kilometre marks on one fairway stay distinct.
    if (kind == 2) {
      return (item != l.item || itemIndex != l.itemIndex) ? false : true;
    } else if (kind == 0) {
      return (source != l.source) ? false : true;
    } else if (kind == 1) {
      return (feature != l.feature) ? false : true;
    } else {
      return false;
    }
  }

  @Override
  public String toString() {
    return primaryText;
  }
}
