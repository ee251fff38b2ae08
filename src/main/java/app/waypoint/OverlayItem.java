/*
 * Represents one waypoint on the map: its position, text, category, index, rotation and heading,
 * plus a marker icon, hit rectangle, tags and an optional balloon RoutePoint. Editing the title,
 * info or position stamps updatedAt with the current time. Several setters call back into the
 * owning WaypointManager: setBalloon updates its selected point, and setActive changes its
 * navigation waypoint and asks it to save this item. The hit rectangle is derived from the
 * marker's size and anchor whenever setMarker is called.
 */
package app.waypoint;

import android.graphics.Rect;

import app.core.Vec2;

import app.geo.GeoPoint;

import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

public class OverlayItem {

	private  String title;
	private  String info;
	private Vec2 position;
	private UUID uuid;
	private int index;
	private String category;
	private float rotation;
	private float heading;
	private WaypointManager manager;
	private Date createdAt;
	private Date updatedAt;

	private float scale = 1.0F;
	private RoutePoint balloon;
	private boolean selected;
	private boolean draggable;
	private boolean active;
	private OverlayIcon marker;
	private Rect bounds = new Rect();

	private boolean clickable;
	private ArrayList<KeyValue> tags;

	public OverlayItem( WaypointManager manager, UUID uuid, Date createdAt, Date updatedAt, double lat, double lng, String title, String info, String category, int number, float rotation, float heading, boolean dragable, boolean clickable ) {
		this.manager = manager;
		this.heading = heading;
		this.uuid = uuid;
		this.createdAt = createdAt;
		this.updatedAt = updatedAt;
		// Stored as x = longitude and y = latitude; writePosition treats both values as radians.
		this.position = Vec2.of( lng, lat );
		this.title = title;
		this.index = number;
		this.info = info;
		this.category = category;
		this.rotation = rotation;
		this.selected = false;
		this.draggable = dragable;
		this.active = false;
		this.balloon = null;
		this.clickable = clickable;
		this.tags = new ArrayList<>();
		this.marker = null;
	}

	/**
	 * Also passes the same point to the manager as its selected point, so the item and the manager
	 * change together.
	 */
	public void setBalloon( RoutePoint balloon ) {
		this.balloon = balloon;
		this.manager.setSelectedPoint( balloon );
	}

	/**
	 * Changes the position in place, stamps updatedAt, and moves the balloon along when one is
	 * set.
	 */
	public void setPosition( double lat, double lng ) {
		this.position.y = lat;
		this.position.x = lng;
		this.updatedAt = new Date();

		if (this.balloon != null) {
			this.balloon.setPosition( lat, lng );
		}
	}

	public void setInfo( String info ) {
		this.info = info;
		this.updatedAt = new Date();
	}

	/**
	 * The bounds are relative to the anchor: a 32×48 icon with anchor (16, 48) gives (-16, -48,
	 * 16, 0). Anchors are truncated to int, and a null marker throws.
	 */
	public void setMarker( OverlayIcon marker ) {
		this.marker = marker;
		int anchorX = (int) marker.getAnchorX();
		int anchorY = (int) marker.getAnchorY();
		this.bounds.set( -anchorX, -anchorY, marker.getIconWidth() - anchorX, marker.getIconHeight() - anchorY );
	}

	public void addTag( String key, String value ) {
		KeyValue tag = new KeyValue();
		tag.setName( key );
		tag.setValue( value );
		this.tags.add( tag );
	}

	public float getHeading() {
		return this.heading;
	}

	public float getScale() {
		return this.scale;
	}

	public UUID getUuid() {
		return this.uuid;
	}

	public boolean isSelected() {
		return this.selected;
	}

	public boolean isClickable() {
		return this.clickable;
	}

	public boolean isActive() {
		return this.active;
	}

	public boolean isDraggable() {
		return this.draggable;
	}

	/**
	 * A null title, and likewise null info, reads as an empty string.
	 */
	public String getTitle() {
		return (this.title == null) ? "" : this.title;
	}

	public double getLatitude() {
		return this.position.y;
	}

	public String getCategory() {
		return this.category;
	}

	public double getLongitude() {
		return this.position.x;
	}

	public OverlayIcon getMarker() {
		return this.marker;
	}

	/**
	 * Returns the item's own Rect, so a caller that changes it changes this item's hit area.
	 */
	public Rect getBounds() {
		return this.bounds;
	}

	public int getIndex() {
		return this.index;
	}

	public RoutePoint getBalloon() {
		return this.balloon;
	}

	public void setScale( float scale ) {
		this.scale = scale;
	}

	public void setSelected( boolean selected ) {
		this.selected = selected;
	}

	/**
	 * Activating resets the manager's navigation and makes this item the navigation waypoint.
	 * Deactivating clears that waypoint and drops the balloon. In both cases the manager is then
	 * asked to save this item.
	 */
	public void setActive( boolean active ) {
		if (active) {
			this.manager.resetNavigation();
			this.manager.setNavigationWaypoint( this );
			this.active = true;
		} else {
			this.manager.setNavigationWaypoint( null );
			this.balloon = null;
			this.active = false;
		}

		manager.trySaveWaypoint(this);
	}

	/**
	 * Copies the values of bounds into this item's Rect instead of keeping the caller's object.
	 */
	public void setBounds( Rect bounds ) {
		this.bounds.set( bounds );
	}

	public void setTitle( String title ) {
		this.title = title;
		this.updatedAt = new Date();
	}

	/**
	 * Converts radians to degrees (×180/π), then to integer microdegrees, truncating toward zero.
	 * For example, 0.5 rad gives 28.6478898° and stores 28647889.
	 */
	public void writePosition(GeoPoint outputPosition) {
		int latitudeE6 = (int) (this.position.y * 57.29577951308232 * 1e6);
		int longitudeE6 = (int) (this.position.x * 57.29577951308232 * 1e6);
		outputPosition.set(latitudeE6, longitudeE6);
	}

	public String getInfo() {
		return (this.info == null) ? "" : this.info;
	}

	public Date getCreatedAt() {
		return this.createdAt;
	}

	public Date getUpdatedAt() {
		return this.updatedAt;
	}

	public float getRotation() {
		return this.rotation;
	}
}
