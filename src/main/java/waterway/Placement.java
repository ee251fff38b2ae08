/*
 * Placement data made of an angle, a location, a rectangle of dimensions, a minimum and maximum
 * scale, and four edge offsets.
 */
package waterway;

import app.core.LatLng;
import app.core.Vec3;

public class Placement {
	float minimum;
	float maximum;
	private final double angle;
	private final LatLng rectangle;
	private final Vec3 point;
	float offsetLeft;
	float offsetTop;
	float offsetRight;
	float offsetBottom;

	/**
	 * Mapping: maxScale goes to maximum, minScale to minimum, offsetGtViaIis to bottom,
	 * offsetGtViaIv to right, offsetLtViaIis to top, and offsetLtViaIv to left.
	 */
	public Placement(double offsetAngle, Vec3 internal0, LatLng dimensions, float maxScale, float minScale,
			float offsetGtViaIis, float offsetGtViaIv, float offsetLtViaIis, float offsetLtViaIv) {
		this.angle = offsetAngle;
		// New Vec3 and LatLng objects are built from the arguments instead of keeping the caller's
		// references.
		this.point = new Vec3(internal0);
		this.rectangle = new LatLng(dimensions);
		this.maximum = maxScale;
		this.minimum = minScale;
		this.offsetBottom = offsetGtViaIis;
		this.offsetRight = offsetGtViaIv;
		this.offsetTop = offsetLtViaIis;
		this.offsetLeft = offsetLtViaIv;
	}

	public float getMinimum() {
		return minimum;
	}

	public float getMaximum() {
		return maximum;
	}

	public double getAngle() {
		return angle;
	}

	public LatLng getRectangle() {
		return rectangle;
	}

	public Vec3 getLocation() {
		return point;
	}

	public float getOffsetLeft() {
		return offsetLeft;
	}

	public float getOffsetTop() {
		return offsetTop;
	}

	public float getOffsetRight() {
		return offsetRight;
	}

	public float getOffsetBottom() {
		return offsetBottom;
	}
}
