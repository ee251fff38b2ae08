/*
 * Keeps one shared list of map labels and positions them so their rotated outlines do not overlap.
 * The three update methods find or create a label by its owning object, reset it to its default
 * placement, size and position it with layoutLabel, run placeLabel when collisions are enabled,
 * and then re-sort the list. placeLabel walks a label through the candidate positions given by
 * nextPlacement. When it meets a lower-priority label it calls displaceLabel, which moves that
 * label the same way and may recurse. setMapView must run before any update, because layout reads
 * the view's context and orientation.
 */
package app.overlay;

import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.TypedValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import app.core.GeoUtils;
import app.core.Vec2;

import app.draw.AntiAliasPaint;

import app.map.GeodeticCalibration;

import app.util.CancelFlag;
import app.util.Cursor2;

import app.waypoint.OverlayItem;
import app.waypoint.WaypointManager;

import waterway.Fairway;
import waterway.ManagedArea;
import overlays.WaterwayOverlay;

// Label placement system. Labels are of three kinds:
//   0: labels of managed areas
//   1: labels of overlay features
//   2: kilometre labels of fairways
//
// A label is moved through its candidate placements around its anchor until
// it no longer collides with a label of equal or higher priority; a colliding
// label of lower priority is displaced instead. A label that runs out of
// placements gets priority 0 and is no longer taken into account.
public class LabelPlacer {
  /**
   * Shared scratch state: fontMetrics, the two cursors and the Rect buffers are overwritten on
   * every layout or placement pass.
   */
  private final Paint.FontMetrics fontMetrics = new Paint.FontMetrics();
  private Cursor2 placementCursor = new Cursor2();
  private Cursor2 trialCursor = new Cursor2();

  private Vec2 scratchBounds = new Vec2();
  private Rect primaryScratch = new Rect();
  private Rect secondaryScratch = new Rect();

  /**
   * The saved set holds the label being placed in placeLabel and is restored if it runs out of
   * placements; the backup set does the same for the label being pushed in displaceLabel.
   */
  private Rect savedBounds = new Rect();
  private Rect savedPrimary = new Rect();
  private Rect savedSecondary = new Rect();

  private Rect backupBounds = new Rect();
  private Rect backupPrimary = new Rect();
  private Rect backupSecondary = new Rect();
  private float[] pointBuffer = new float[2];
  private CancelFlag textStyle = new CancelFlag(false);
  private static LabelPlacer instance;

  private GeodeticCalibration projection = null;
  private RectF viewBounds = new RectF();
  
  private int haloColor = 0x50ffffff;
  private int textColor = 0xffffffff;

  private int padding = GeoUtils.dpToPx(4);
  private float scale = 1;
  
  private LabelComparator comparator = new LabelComparator();
  /**
   * Re-sorted with LabelComparator after every update; placeLabel holds this list's lock while
   * scanning it for collisions.
   */
  private List<Label> labels = Collections.synchronizedList(new ArrayList<Label>());

  private com.seltefen.osmdroid.views.MapView mapView = null;

  /**
   * Both values serve in layoutLabel as minimum text sizes: a text is laid out only if its size is
   * above offsetSmall (features) or offsetLarge (areas and fairways).
   */
  private float offsetSmall = (float) GeoUtils.dpToPxExact(7.0);
  private float offsetLarge = (float) GeoUtils.dpToPxExact(8.0);

  private AntiAliasPaint featurePaint = new AntiAliasPaint();
  private AntiAliasPaint defaultPaint = new AntiAliasPaint();
  
  private WaterwayOverlay viewport;
  /**
   * Starts at 0 and is filled by setProjection; a value of 2.5 or more turns off the viewport test
   * in placeLabel and displaceLabel.
   */
  private double mapScale = 0;

  private boolean collisionEnabled = true;
  private boolean secondaryVisible = true;

  private LabelPlacer() {
  }

  private Label findFeatureLabel(OverlayItem key) {
    try {
      for (Label l : labels) {
        if (l.kind == 1 && l.feature == key) {
          return l;
        }
      } 
    } catch (NullPointerException e) {
      e.toString();
    }
    return null;
  }

  private Label findItemLabel(Fairway item, int itemIndex) {
    for (Label l : labels) {
      if (l.kind == 2 && l.item == item && l.itemIndex == itemIndex) {
        return l;
      }
    }
    return null;
  }

  private Label findSourceLabel(ManagedArea key) {
    for (Label l : labels) {
      if (l.kind == 0 && l.source == key) {
        return l;
      }
    }
    return null;
  }

  /**
   * Lazily creates the single shared placer; the method is synchronized so two first calls can't
   * create two instances.
   */
  public static synchronized LabelPlacer getInstance() {
    if (instance == null) {
      instance = new LabelPlacer();
    }
    return instance;
  }

  // Advances the cursor to the next candidate placement; false when none is left
  private boolean nextPlacement(int kind, int initialPlacement, Cursor2 c) {
    // Area labels follow a fixed chain ending at 0: starting at 7 the order is 1, 5, 3, 6, 2, 8,
    // 0, then false; 4 or any value outside the table fails at once.
    if (kind == 0) {
      switch (c.value()) {
        case 1:
          c.set(5);
          break;
        case 2:
          c.set(8);
          break;
        case 3:
          c.set(6);
          break;
        case 5:
          c.set(3);
          break;
        case 6:
          c.set(2);
          break;
        case 7:
          c.set(1);
          break;
        case 8:
          c.set(0);
          break;
        default:
          return false;
      }
      return true;
    }
    // Other kinds cycle 4, 5, 3, 7, 1, 6, 2, 8, 0 and back to 5, stopping when the cursor returns
    // to the default. Trace from default 3: 7, 1, 6, 2, 8, 0, 5, then 3 equals the default and
    // false is returned. From default 4 the cycle ends at 0, because 5 never leads back to 4.
    switch (c.value()) {
      case 0:
        if (initialPlacement == 4) {
          return false;
        }
        c.set(5);
        break;
      case 1:
        c.set(6);
        break;
      case 2:
        c.set(8);
        break;
      case 3:
        c.set(7);
        break;
      case 4:
        c.set(5);
        break;
      case 5:
        c.set(3);
        break;
      case 6:
        c.set(2);
        break;
      case 7:
        c.set(1);
        break;
      case 8:
        c.set(0);
        break;
      default:
        return false;
    }
    return (c.value() != initialPlacement);
  }

  /**
   * Moves trial until its outline passes the viewport check and no overlapping label has equal or
   * higher priority; on exhaustion trial gets priority 0 and the geometry saved here.
   */
  private void placeLabel(Label trial) {
    int placed;

    savedBounds.set(trial.combinedBounds);
    savedPrimary.set(trial.primaryBounds);
    savedSecondary.set(trial.secondaryBounds);

    // With no other labels only the viewport check applies: while mapScale is below 2.5 and
    // viewport.permits accepts the outline, the label steps to its next placement; a null viewport
    // or a refused outline ends the search at the current spot.
    if (labels.size() == 0) {
      while (mapScale < 2.5) {
        if (viewport == null || viewport.permits(trial.corners.getCorners()) != true) {
          return;
        }
        placementCursor.set(trial.placement);
        if (!nextPlacement(trial.kind, trial.defaultPlacement, placementCursor)) {
          trial.priority = 0;
          trial.placement = trial.defaultPlacement;
          trial.combinedBounds.set(savedBounds);
          trial.primaryBounds.set(savedPrimary);
          trial.secondaryBounds.set(savedSecondary);
          return;          
        }          
        trial.placement = placementCursor.value();
        layoutLabel(trial);
      }
    } else {
      for (;;) {
        // The viewport test is repeated before each collision scan, so a placement reached after a
        // collision must also pass it.
        if (mapScale < 2.5 && viewport != null && viewport.permits(trial.corners.getCorners())) {
          placementCursor.set(trial.placement);
          if (!nextPlacement(trial.kind, trial.defaultPlacement, placementCursor)) {
            trial.priority = 0;
            trial.placement = trial.defaultPlacement;
            trial.combinedBounds.set(savedBounds);
            trial.primaryBounds.set(savedPrimary);
            trial.secondaryBounds.set(savedSecondary);
            return;
          }           
          trial.placement = placementCursor.value();
          layoutLabel(trial);
          continue;
        }
        placed = 1;
        synchronized (labels) {
          for (Label l : labels) {
            if (l.priority == 0 || trial == l) {
              continue;
            }
            if (trial.corners.intersects(l.corners) == true) {
              // Equal priority counts as a loss for trial, so the label already there keeps its
              // spot. After moving, the break restarts the whole scan, since the new position may
              // hit labels already checked.
              if (trial.priority <= l.priority) { 
                placementCursor.set(trial.placement);
                if (!nextPlacement(trial.kind, trial.defaultPlacement, placementCursor)) {
                  trial.priority = 0;
                  trial.placement = trial.defaultPlacement;
                  trial.combinedBounds.set(savedBounds);
                  trial.primaryBounds.set(savedPrimary);
                  trial.secondaryBounds.set(savedSecondary);
                  return;
                }
                trial.placement = placementCursor.value();
                layoutLabel(trial);
                placed = 0;
                break;
              } else {
                // A lower-priority label is pushed away and the scan goes on with trial unchanged.
                displaceLabel(l, trial);
              }
            }
          }
        }
        if (placed != 0) {
          break;
        }
      }
    }
  }

  /**
   * Pushes l to new placements until it passes the viewport test, clears trial and no longer loses
   * to other labels, recursing on any lower label it overlaps. It always returns true; running out
   * of placements restores l's saved bounds and sets its priority to 0.
   */
  private boolean displaceLabel(Label l, Label trial) {
    boolean placed;
    boolean processed;
    boolean collides;
    boolean onscreen;

    new StringBuilder().append("Placing lower label: ").append(l).append(", because of higher label: ").append(trial);
    backupBounds.set(l.combinedBounds);
    backupPrimary.set(l.primaryBounds);
    backupSecondary.set(l.secondaryBounds);

    // processed tells whether l has already moved for this round; clearing it makes the loop
    // advance l once more.
    processed = false;
    for (;;) {
      if (processed != true) {
        trialCursor.set(l.placement);
        if (!nextPlacement(l.kind, l.defaultPlacement, trialCursor)) {
          l.priority = 0;
          l.placement = l.defaultPlacement;
          l.combinedBounds.set(backupBounds);
          l.primaryBounds.set(backupPrimary);
          l.secondaryBounds.set(backupSecondary);
          return true;          
        }          
        l.placement = trialCursor.value();
        layoutLabel(l);
        processed = true;
      }
      onscreen = ((mapScale < 2.5) && (viewport != null) && viewport.permits(l.corners.getCorners())) ? true : false;
      collides = l.corners.intersects(trial.corners);

      if (onscreen == false && collides == false) {
        placed = true;
        // This loop has no synchronized block of its own, but displaceLabel is reached only from
        // placeLabel's synchronized scan or from itself, so the list lock is held.
        for (Label ll : labels) {
          if (ll.priority == 0 || ll == l) {
            continue;
          }
          if (l.corners.intersects(ll.corners) == true) {
            // As in placeLabel, l yields to equal or higher labels and restarts; processed stays
            // true so the newly chosen placement is checked rather than skipped.
            if (l.priority <= ll.priority) {
              trialCursor.set(l.placement);
              if (!nextPlacement(l.kind, l.defaultPlacement, trialCursor)) {
                l.priority = 0;
                l.placement = l.defaultPlacement;
                l.combinedBounds.set(backupBounds);
                l.primaryBounds.set(backupPrimary);
                l.secondaryBounds.set(backupSecondary);
                return true;
              }
              l.placement = trialCursor.value();
              layoutLabel(l);
              processed = true;
              placed = false;
              break;
            } else {
              displaceLabel(ll, l);
            }
          }
        }
        if (placed == true) {
          return true;
        }
        continue;
      }
      // Still blocked or colliding: try the next placement
      processed = false;
    }
  }

  /**
   * Measures the texts, positions their boxes around the anchor centre for the current placement,
   * stores their union grown by 5 pixels in combinedBounds, and rotates the outline. Returns
   * false, with the label's bounds untouched, for an unknown kind or when neither text size
   * exceeds the kind's threshold.
   */
  private boolean layoutLabel(Label label) {
    float secondOffset;
    Point rotationCenter;
    
    label.primaryTextSize = 0;
    label.secondaryTextSize = 0;
    String primaryText = label.primaryText;
    String secondaryText = label.secondaryText;

    rotationCenter = new Point((label.anchorRect.left + (label.anchorRect.width()/2)), 
      (label.anchorRect.top + (label.anchorRect.height()/2)) );
 
    switch (label.kind) {
      case 0:
      // Areas and fairways share defaultPaint, sized in setMapView, so both texts get the same
      // size and the secondary box reuses the primary line height.
      case 2:
        secondOffset = offsetLarge;
        label.primaryTextSize = defaultPaint.getTextSize();
        label.secondaryTextSize = defaultPaint.getTextSize();
        defaultPaint.getFontMetrics(fontMetrics);
        float primaryWidth = defaultPaint.measureText(primaryText);
        float primaryHeight = fontMetrics.descent - fontMetrics.ascent;
        secondaryScratch.setEmpty();
        primaryScratch.set(0, 0, (int) (Math.ceil(primaryWidth)), (int) (Math.ceil((double) primaryHeight)));       
        if (secondaryText.length() > 0) {
          float secondaryWidth = defaultPaint.measureText(secondaryText);
          secondaryScratch.set(0, 0, (int) (Math.ceil(secondaryWidth)), (int) (Math.ceil((double) primaryHeight)));      
        }
        break;
      case 1:
        secondOffset = offsetSmall;

        // Feature text size comes from the marker: alignment for the primary text or flags for the
        // secondary, times the feature scale times 1.7, cut to an int and capped at 18 sp; e.g. 3
        // × 2 × 1.7 = 10.2 gives 10 sp.
        if (label.primarySize > 0) {
          float textSize = GeoUtils.applyDimension(mapView.getContext(), TypedValue.COMPLEX_UNIT_SP,
              (int) Math.min(label.feature.getMarker().getAlignment() * label.feature.getScale() * 1.7f, 18));
          label.primaryTextSize = textSize;
          featurePaint.setTextSize(textSize);
          featurePaint.getFontMetrics(fontMetrics);
          primaryWidth = featurePaint.measureText(primaryText);
          primaryHeight = fontMetrics.descent - fontMetrics.ascent;
          primaryScratch.set(0, 0, (int) (Math.ceil(primaryWidth)), (int) (Math.ceil((double) primaryHeight)));
        }
        if (label.secondarySize > 0) {
          float textSize = GeoUtils.applyDimension(mapView.getContext(), TypedValue.COMPLEX_UNIT_SP,
              (int) Math.min(label.feature.getMarker().getFlags() * label.feature.getScale() * 1.7f, 18));
          label.secondaryTextSize = textSize;
          featurePaint.setTextSize(textSize);
          if (secondaryText.length() > 0) {
            featurePaint.getFontMetrics(fontMetrics);
            float secondaryWidth = featurePaint.measureText(secondaryText);
            float secondaryHeight = fontMetrics.descent - fontMetrics.ascent;
            secondaryScratch.set(0, 0, (int) (Math.ceil(secondaryWidth)), (int) (Math.ceil((double) secondaryHeight)));
          }
        }
        break;
      default:
        return false;
    }
// Labels whose text is too small to read are not placed
    if (label.primaryTextSize <= secondOffset && label.secondaryTextSize <= secondOffset) {
      return false;
    }

// Move the text boxes to the anchor centre
    primaryScratch.offsetTo(rotationCenter.x, rotationCenter.y);
    secondaryScratch.offsetTo(rotationCenter.x, rotationCenter.y);

    // Half the anchor size keeps text clear of the anchor itself; e.g. a 20 × 20 anchor at
    // (100,100) has centre (110,110) and offsets of 10.
    int xoffset = Math.round(label.anchorRect.width()/2);
    int yoffset = Math.round(label.anchorRect.height()/2);

    // Placements form a 3 × 3 grid: 0 to 2 sit left of the anchor, 3 to 5 centred, 6 to 8 right;
    // in each column the first is above, the second vertically centred, the third below. The
    // secondary box always sits directly under the primary.
    int dy;
    switch (label.placement) {
      case 0:   // Place above and to the left of the item center
        dy = Math.round( -primaryScratch.height() - secondaryScratch.height() - 
          ((yoffset + padding) * scale ));
        primaryScratch.offset( -primaryScratch.width() - xoffset - padding, dy);
        secondaryScratch.offset( -secondaryScratch.width() - xoffset - padding, dy + primaryScratch.height());
        break;
      case 1:   // Place label on the left of the item center, vertically centered
        dy = -(primaryScratch.height() + secondaryScratch.height())/2;
        primaryScratch.offset(-primaryScratch.width() - xoffset - padding, dy);
        secondaryScratch.offset(
          -secondaryScratch.width() - xoffset - padding, 
          dy + primaryScratch.height());
        break;
      case 2:   // Place label  below-left of item center
        dy = Math.round((yoffset + padding) * scale);
        primaryScratch.offset(-primaryScratch.width() - xoffset - padding, dy);
        secondaryScratch.offset(-secondaryScratch.width() - xoffset - padding, 
          dy + primaryScratch.height());
        break;
      case 3:   // Place above item center
        dy = Math.round( -primaryScratch.height() - secondaryScratch.height() - 
          ((yoffset + padding) * scale ));
        primaryScratch.offset( -primaryScratch.width()/2,  dy);
        secondaryScratch.offset(-secondaryScratch.width()/2, dy + primaryScratch.height());
        break;
      case 4:   // Place label centered on the item center, primary text above 
        dy = -(primaryScratch.height() + secondaryScratch.height())/2;
        primaryScratch.offset(-primaryScratch.width()/2, dy);
        secondaryScratch.offset(-secondaryScratch.width()/2, dy + primaryScratch.height());
        break;
      case 5:   // Place below item center
        dy = Math.round((yoffset + padding) * scale);
        primaryScratch.offset(-primaryScratch.width()/2, dy);
        secondaryScratch.offset(-secondaryScratch.width()/2, dy + primaryScratch.height());
        break;
      case 6:   // Place label above and to the right of the item center
        dy = Math.round( -primaryScratch.height() - secondaryScratch.height() - 
          ((yoffset + padding) * scale));
        primaryScratch.offset(xoffset + padding, dy);
        secondaryScratch.offset(xoffset + padding, dy + primaryScratch.height());
        break;
      case 7:   // Place label on the right of the item center, vertically centered
        // With that anchor, padding 8 and a 50 × 16 primary box with an empty secondary, dy = -(16
        // + 0)/2 = -8, so the primary spans (128,102)-(178,118) and the 5-pixel growth makes
        // combinedBounds (123,97)-(183,123).
        dy = -(primaryScratch.height() + secondaryScratch.height())/2;
        primaryScratch.offset(xoffset + padding, dy);
        secondaryScratch.offset(xoffset + padding, dy + primaryScratch.height());
        break;
      case 8:   // Place label below and to the right of the item center
        dy = (int) Math.round((yoffset + padding) * scale);
        primaryScratch.offset(xoffset + padding, dy);
        secondaryScratch.offset(xoffset + padding, dy + primaryScratch.height());
        break;
    }     

    boolean labelPlaced = false;
    // A text joins combinedBounds only if it is non-empty and its size exceeds the threshold; when
    // only the secondary qualifies, it alone defines the bounds.
    if (primaryText.length() > 0 && label.primaryTextSize > secondOffset) {
      label.primaryBounds.set(primaryScratch);
      label.combinedBounds.set(primaryScratch);
      labelPlaced = true;
    } 
    if (secondaryText.length() > 0 && label.secondaryTextSize > secondOffset) {
      label.secondaryBounds.set(secondaryScratch);
      if (labelPlaced == true) {
        label.combinedBounds.union(secondaryScratch);
      } else {
        label.combinedBounds.set(secondaryScratch);
      }
    }
    // The negative inset grows the box by 5 pixels on every side, giving labels a margin in
    // overlap tests.
    label.combinedBounds.inset(-5, -5);
    // Corners are turned by the negated map orientation about the anchor centre; combinedBounds
    // itself stays axis-aligned.
    label.rotate( (-mapView.getMapOrientation()), rotationCenter ); 
    return true;
  }

  /**
   * An existing label keyed by fairway and itemIndex is reset to its default placement and
   * priority 1 before layout; a new one starts at placement 3. A new label that fails layout is
   * not added, and an existing one that fails is removed.
   */
  public void updateItem(Fairway item, int itemIndex, Rect anchorRect, float textSize) {
    boolean added = true;
    Label label = findItemLabel(item, itemIndex);
    if (label == null) {
      label = new Label(3, item, itemIndex, textSize, anchorRect);
    } else {
      added = false;
      label.anchorRect.set(anchorRect);
      label.placement = label.defaultPlacement;
      label.priority = 1;
    }
    if (layoutLabel(label) == true) {
      if (added == true) {
        labels.add(label);
      }
    } else if (added == false) {
//  An existing label that can no longer be laid out is dropped
      labels.remove(label);
    }

    if (isCollisionEnabled() == true) {
      placeLabel(label);
    }
    Collections.sort(labels, comparator);
  }

  public void updateSource(ManagedArea area, Rect anchorRect) {
    boolean added = true;
    String name;
    String secondary;

    String detail = area.describeLabel(1.0f, WaypointManager.getInstance().getDisplaySettings(), textStyle);
    // If describeLabel returns "A\nB", the label gets primary "A" and secondary "B" when
    // secondaryVisible is set, else primary "B" and no secondary; a single line "A" gives primary
    // "A" alone in the first case and nothing in the second, so the method returns early.
    String[] details = detail.split("\\n");
    String first = details.length > 0 ? details[0] : "";
    if (details.length > 1) {
      name = details[1];
    } else {
      name = "";
    }
    if (secondaryVisible == false) {
      secondary = "";
    } else {
      secondary = name;
      name = first;
    }
    if (name.length() == 0 && secondary.length() == 0) {
      return;
    }
    Label label = findSourceLabel(area);
    if (label == null) {
      label = new Label(7, name, secondary,
        12, anchorRect, area);
    } else {
      added = false;
      label.anchorRect.set(anchorRect);
      label.placement = label.defaultPlacement;
      label.priority = 1;
    }
    if (layoutLabel(label) == true) {
      if (added == true) {
        labels.add(label);
      }
    } else if (added == false) {
      labels.remove(label);
    }
    if (isCollisionEnabled() == true) {
      placeLabel(label);
    }
    Collections.sort(labels, comparator);
  }

  public void updateFeature(OverlayItem feature, Rect anchorRect, String toplabel, String bottomlabel, float primaryTextSize, float secondaryTextSize) {
    // Nothing happens when neither text would show; an existing label for this feature is then
    // left as it was.
    if ( (toplabel.length() == 0 || primaryTextSize == 0) &&
        (bottomlabel.length() == 0 || secondaryTextSize == 0) ) {
      return;
    }
    boolean added = true;
    Label label = findFeatureLabel(feature);
    if (label == null) {
      // A new feature label takes feature.getIndex() as its default placement; values outside 0 to
      // 8 make nextPlacement fail at once and leave the text boxes with their top-left corner at
      // the anchor centre.
      label = new Label(feature.getIndex(), toplabel, bottomlabel, primaryTextSize, secondaryTextSize, anchorRect, feature);
    } else {
      added = false;
      // An existing label keeps its original texts and sizes; only anchor, placement and priority
      // are refreshed.
      label.anchorRect.set(anchorRect);
      label.placement = label.defaultPlacement;
      label.priority = (feature.getRotation() >= 10) ? 2 : 1;
    }
    if (layoutLabel(label) == true) {
      if (added == true) {
        labels.add(label);
      }
    } else if (added == false) {
      labels.remove(label);
    }

    if (isCollisionEnabled() == true) {
      placeLabel(label);
    }
    Collections.sort(labels, comparator);
  }

  public void clear() {
    labels.clear();
  }

  // Remove all area and fairway labels from the list
  public void removeItemLabels() {
    // k advances only when nothing was removed, because removal shifts the next element into slot
    // k.
    for (int k = 0; k < labels.size(); ) {
      if (labels.get(k).kind == 0 || labels.get(k).kind == 2) {
        labels.remove(k);
      } else {
        k++;
      }
    }
  }
  
  // Remove all feature labels from the list
  public void removeFeatureLabels() {
    for (int k = 0; k < labels.size(); ) {
      if (labels.get(k).kind == 1) {
        labels.remove(k);
      } else {
        k++;
      }
    }
  }

  public Iterator<Label> labelIterator() {
    return labels.iterator();
  }

  public float getOffsetLarge() {
    return offsetLarge;
  }

  public boolean isCollisionEnabled() {
    return collisionEnabled;
  }

  public void setProjection(GeodeticCalibration projection) {
    if (projection.isCalibrated() == true) {
      this.projection = projection;
      viewBounds.left = (float) -0.5f;
      viewBounds.top = (float) -0.5f;
      viewBounds.right = projection.getWidth();
      viewBounds.bottom = this.projection.getHeight();
      this.projection.getCenterInto(scratchBounds);
      mapScale = this.projection.maxPixelDistance(scratchBounds);
    }
  }

  /**
   * Must be called before any update, since layoutLabel reads this view's context and orientation;
   * it also passes 12 sp through GeoUtils.applyDimension to set defaultPaint's text size.
   */
  public void setMapView(com.seltefen.osmdroid.views.MapView view) {
    mapView = view;
    defaultPaint.setTextSize(
      GeoUtils.applyDimension(mapView.getContext(), TypedValue.COMPLEX_UNIT_SP, 12f) );
  }

  public void setViewport(WaterwayOverlay permits) {
    viewport = permits;
  }

  public void setCollisionEnabled(boolean enable) {
    if (enable != collisionEnabled) {
      collisionEnabled = enable;
    }
  }

  public void setSecondaryVisible(boolean visible) {
    if (visible != secondaryVisible) {
      secondaryVisible = visible;
    }
  }

// Orders labels by priority, then by primary and secondary text
  private class LabelComparator implements Comparator<Label> {
    /**
     * Ascending priority puts priority-0 labels first and priority-2 labels last; equal priorities
     * fall back to primary text, then secondary text, in String.compareTo order.
     */
    @Override
    public int compare(Label lhs, Label rhs) {
      if (lhs.priority < rhs.priority) {
        return -1;
      } else if (lhs.priority > rhs.priority) {
        return 1;
      } else {
        return ((lhs.primaryText.compareTo(rhs.primaryText) == 0) ?
          lhs.secondaryText.compareTo(rhs.secondaryText) :
          lhs.primaryText.compareTo(rhs.primaryText));
      }
    }
  }     
}
