/*
 * Holds the display state of one node in a tree of charts belonging to a MapProjection: boolean
 * flags, depth, weight, a cached coordinate array, and two separate lists of child and referenced
 * nodes. Changing visibility or enablement calls setPaused(true) on the shared ChartManager; the
 * other setters only store their value. markDirty raises the dirty flag and only setCoords clears
 * it.
 */
package app.map;

import java.util.ArrayList;

public class ChartNode {

	
	private boolean dirty;
	
	private boolean flagged;
	
	private boolean selected;
	
	private boolean visible;
	
	private boolean locked;
	
	private boolean marked;
	
	private boolean enabled;
	
	private boolean highlighted;
	
	private boolean expanded;
	
	private int depth;
	
	private double weight;
	
	private double scale;
	
	/**
	 * Never checked for null here, yet toString calls its toString, so a node built with null
	 * throws when printed.
	 */
	private MapProjection owner;
	
	/* Child nodes */
	private ArrayList<ChartNode> children;
	
	private ArrayList<ChartNode> references;
	
	private boolean pinned;
	
	/**
	 * Stays null until setCoords is called, so callers of getCoords must handle null.
	 */
	private float[] coords;

	/**
	 * Visible, enabled and expanded start true and every other flag starts false. Dirty and marked
	 * get only the Java default.
	 */
	ChartNode(MapProjection param) {
		owner = param;
		children = new ArrayList<ChartNode>();
		references = new ArrayList<ChartNode>();
		coords = null;
		flagged = false;
		scale = 0.0;
		pinned = false;
		selected = false;
		expanded = true;
		highlighted = false;
		visible = true;
		enabled = true;
		depth = 0;
		locked = false;
		weight = 0.0;
	}

	public void setSelected(boolean paramBoolean)
	  {
	    this.selected = paramBoolean;
	  }

	  public void setVisible(boolean paramBoolean)
	  {
	    // ChartManager is paused only on a real change, so setting the same value again does
	    // nothing.
	    if (this.visible != paramBoolean)
	    {
	      this.visible = paramBoolean;
	      ChartManager.getInstance().setPaused(true);
	    }
	  }

	  public void setEnabled(boolean paramBoolean)
	  {
	    if (this.enabled != paramBoolean)
	    {
	      this.enabled = paramBoolean;
	      ChartManager.getInstance().setPaused(true);
	    }
	  }

	  public void setHighlighted(boolean paramBoolean)
	  {
	    this.highlighted = paramBoolean;
	  }

	  /**
	   * Collapsed is stored as the inverse of expanded, so isCollapsed and isExpanded always
	   * return opposite values.
	   */
	  public void setCollapsed(boolean paramBoolean)
	  {
	    this.expanded = (!paramBoolean);
	  }

	  public void setDepth(int paramInt)
	  {
	    this.depth = paramInt;
	  }

	  public void setLocked(boolean paramBoolean)
	  {
	    this.locked = paramBoolean;
	  }

	  public void setMarked(boolean paramBoolean)
	  {
	    this.marked = paramBoolean;
	  }

	  public void setWeight(double paramDouble)
	  {
	    this.weight = paramDouble;
	  }

	  /**
	   * Appends without a null or duplicate check, so one node can appear twice and is then
	   * counted twice by getChildCount.
	   */
	  public void addChild(ChartNode paramChartCollection)
	  {
	    this.children.add(paramChartCollection);
	  }

	  public void addReference(ChartNode paramChartCollection)
	  {
	    this.references.add(paramChartCollection);
	  }

	  public void clearChildren()
	  {
	    this.children.clear();
	  }

	  public void clearReferences()
	  {
	    this.references.clear();
	  }

	  public boolean isDirty()
	  {
	    return this.dirty;
	  }

	  public MapProjection getOwner()
	  {
	    return this.owner;
	  }

	  public boolean isVisible()
	  {
	    return this.visible;
	  }

	  /**
	   * Uses ArrayList.get, so an index outside 0 to getReferenceCount() - 1 throws
	   * IndexOutOfBoundsException.
	   */
	  public ChartNode getReference(int paramInt)
	  {
	    return (ChartNode)this.references.get(paramInt);
	  }

	  public int getReferenceCount()
	  {
	    return this.references.size();
	  }

	  public ChartNode getChild(int paramInt)
	  {
	    return (ChartNode)this.children.get(paramInt);
	  }

	  public int getChildCount()
	  {
	    return this.children.size();
	  }

	  public float[] getCoords()
	  {
	    return this.coords;
	  }

	  public boolean isFlagged()
	  {
	    return this.flagged;
	  }

	  public boolean isSelected()
	  {
	    return this.selected;
	  }

	  public boolean isExpanded()
	  {
	    return this.expanded;
	  }

	  /**
	   * True only when both flags hold; for example, a visible but disabled node is not
	   * renderable.
	   */
	  public boolean isRenderable()
	  {
	    return (this.enabled) && (this.visible);
	  }

	  public boolean isEnabled()
	  {
	    return this.enabled;
	  }

	  public boolean isHighlighted()
	  {
	    return this.highlighted;
	  }

	  public boolean isCollapsed()
	  {
	    return !this.expanded;
	  }

	  public int getDepth()
	  {
	    return this.depth;
	  }

	  public String toString()
	  {
	    return this.owner.toString();
	  }

	  public boolean isLocked()
	  {
	    return this.locked;
	  }

	  public boolean isMarked()
	  {
	    return this.marked;
	  }

	  public double getWeight()
	  {
	    return this.weight;
	  }

	  public void markDirty()
	  {
	    this.dirty = true;
	  }

	  /**
	   * Keeps the caller's array itself rather than a copy, and clears dirty even when the array
	   * is null.
	   */
	  public void setCoords(float[] paramArrayOfFloat)
	  {
	    this.coords = paramArrayOfFloat;
	    this.dirty = false;
	  }

	  public void setFlagged(boolean paramBoolean)
	  {
	    this.flagged = paramBoolean;
	  }
}
