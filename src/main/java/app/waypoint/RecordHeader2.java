/*
 * Decodes fields of a binary record header from byte arrays using GeoUtils helpers. parseHeader
 * reads a fixed 50-byte layout of doubles, floats, two BarrierStructure values and a two-byte
 * count. Every other method decodes one field, or a pair of fields, from its own slice. Only the
 * count has a getter.
 */
package app.waypoint;

import app.core.GeoUtils;

public class RecordHeader2 {
	private double minLon;
	private double minLat;
	private float zoom;
	private GeoUtils.BarrierStructure createdAt;
	private float radius;
	private GeoUtils.BarrierStructure updatedAt;
	private float heading;
	private float tilt;
	private int count;
	private String title;
	private double altitude;
	private int level;
	private String label;
	private String description;
	private double distance;
	private String author;
	private String url;
	private double duration;
	private int width;
	private int height;

	// Reads the two bytes as a little-endian unsigned short
	private int decodeCount(byte[] data) {
		return GeoUtils.readUnsignedShort(GeoUtils.setLittleEndian(GeoUtils.toBuffer(data)));
	}

	public int getCount() {
		return this.count;
	}

	/**
	 * Layout: minLon 0–8, minLat 8–16, zoom 16–20, createdAt 20–28, radius 28–32, updatedAt 32–40,
	 * heading 40–44, tilt 44–48, count 48–50. The data is therefore expected to hold at least 50
	 * bytes.
	 */
	public void parseHeader(byte[] data) {
		this.minLon = GeoUtils.bytesToDouble(GeoUtils.copyRange(data, 0, 8));
		this.minLat = GeoUtils.bytesToDouble(GeoUtils.copyRange(data, 8, 16));
		this.zoom = GeoUtils.bytesToFloat(GeoUtils.copyRange(data, 16, 20));
		this.createdAt = GeoUtils.readBarrierStructure(GeoUtils.copyRange(data, 20, 28));
		this.radius = GeoUtils.bytesToFloat(GeoUtils.copyRange(data, 28, 32));
		this.updatedAt = GeoUtils.readBarrierStructure(GeoUtils.copyRange(data, 32, 40));
		this.heading = GeoUtils.bytesToFloat(GeoUtils.copyRange(data, 40, 44));
		this.tilt = GeoUtils.bytesToFloat(GeoUtils.copyRange(data, 44, 48));
		this.count = decodeCount(GeoUtils.copyRange(data, 48, 50));
	}

	public void setAltitude(byte[] data) {
		this.altitude = GeoUtils.bytesToDouble(data);
	}

	public void setUrl(byte[] data) {
		this.url = GeoUtils.bytesToString(data);
	}

	/**
	 * Unlike the other text setters, passes an end offset to readText instead of a slice that is
	 * already cut to size.
	 */
	public void setTitle(byte[] data, int endOffset) {
		this.title = GeoUtils.readText(data, endOffset);
	}

	public void setAuthor(byte[] data) {
		this.author = GeoUtils.bytesToString(data);
	}

	/**
	 * Expects at least 12 bytes: an 8-byte double duration at 0–8, then a 4-byte int width at
	 * 8–12.
	 */
	public void parseDuration(byte[] data) {
		this.duration = GeoUtils.bytesToDouble(GeoUtils.copyRange(data, 0, 8));
		this.width = GeoUtils.bytesToInt(GeoUtils.copyRange(data, 8, 12));
	}

	public void setHeight(byte[] data) {
		this.height = GeoUtils.bytesToInt(data);
	}

	/**
	 * Reads a fixed 16-byte description string first, then an 8-byte double distance at 16–24.
	 */
	public void parseDescriptionAndDistance(byte[] data) {
		this.description = GeoUtils.bytesToString(GeoUtils.copyRange(data, 0, 16));
		this.distance = GeoUtils.bytesToDouble(GeoUtils.copyRange(data, 16, 24));
	}

	public void setLevel(byte[] data) {
		this.level = GeoUtils.bytesToInt(data);
	}

	public void setLabel(byte[] data) {
		this.label = GeoUtils.bytesToString(data);
	}

}
