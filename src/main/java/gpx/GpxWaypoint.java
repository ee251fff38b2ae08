/*
 * Holds one point's data as plain mutable fields with getters and setters; the constructor sets
 * the name and position, while the description and time stay null until they are set.
 */
package gpx;

import java.util.Date;

/**
 * A GPX point (wpt, rtept or trkpt): position in degrees, with an optional name, description and
 * time.
 */
public class GpxWaypoint {
	private String name;
	private String description;
	private double latitude;
	private double longitude;
	/**
	 * Null when the point has no time; a null time, name or description is left out when GpxWriter
	 * writes the point.
	 */
	private Date time;

	public GpxWaypoint(String name, float latitude, float longitude) {
		this.name = name;
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public Date getTime() {
		return time;
	}

	public void setTime(Date time) {
		this.time = time;
	}
}
