/*
 * Describes a map marker image and how it is placed: the drawable, its anchor point, zoom range,
 * alignment, opacity, priority and flags. The icon's pixel size is read once from the drawable
 * during construction. OverlayItem.setMarker combines that size with the anchor to compute a hit
 * rectangle. Apart from highlighted, which starts true and can be toggled, no value can change
 * after construction.
 */
package app.waypoint;

import android.graphics.drawable.Drawable;

import java.util.Date;
import java.util.UUID;

public class OverlayIcon {
	private UUID uuid;
	private String title;
	private Date startDate;
	private Date endDate;
	private Drawable icon;
	private float anchorX;
	private float anchorY;
	private int iconWidth;
	private int iconHeight;
	private byte alignment;
	private int minZoom;
	private byte opacity;
	private int maxZoom;
	private byte flags;
	private int priority;
	private boolean enabled;
	private boolean selectable = true;
	private boolean visible = true;

	private boolean highlighted;
	public OverlayIcon( UUID uuid, String title, Date startDate, Date endDate, Drawable icon, float anchorX, float anchorY, byte alignment, int minZoom, byte opacity, int maxZoom, byte flags, int priority, boolean enabled ) {
		this.uuid = uuid;
		this.title = title;
		this.startDate = startDate;
		this.endDate = endDate;
		this.icon = icon;
		this.anchorX = anchorX;
		this.anchorY = anchorY;
		// Caches the drawable's intrinsic size, so later changes to the drawable do not update it.
		// Android reports -1 for a drawable without an intrinsic size, and a null icon throws
		// here.
		this.iconWidth = this.icon.getIntrinsicWidth();
		this.iconHeight = this.icon.getIntrinsicHeight();
		this.alignment = alignment;
		this.minZoom = minZoom;
		this.opacity = opacity;
		this.maxZoom = maxZoom;
		this.flags = flags;
		this.priority = priority;
		this.enabled = enabled;
		// Every icon starts highlighted, whatever the constructor arguments say.
		this.highlighted = true;
	}

	public boolean isEnabled() {
		return this.enabled;
	}

	public int getMinZoom() {
		return this.minZoom;
	}

	public int getPriority() {
		return this.priority;
	}

	public byte getAlignment() {
		return this.alignment;
	}

	public byte getFlags() {
		return this.flags;
	}

	public UUID getUuid() {
		return this.uuid;
	}

	public int getIconHeight() {
		return this.iconHeight;
	}

	public Drawable getIcon() {
		return this.icon;
	}

	public float getAnchorX() {
		return this.anchorX;
	}

	public float getAnchorY() {
		return this.anchorY;
	}

	public String getTitle() {
		return this.title;
	}

	public boolean isHighlighted() {
		return this.highlighted;
	}

	public int getIconWidth() {
		return this.iconWidth;
	}

	public void setHighlighted( boolean highlighted ) {
		this.highlighted = highlighted;
	}
}
