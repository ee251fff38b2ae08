/*
 * Holds one forecast entry's time span, label, title, location and id; both times start as the
 * current time.
 */
package app.weather;

import app.geo.GeoPoint;

import java.util.Calendar;
import java.util.UUID;

public class ForecastEntry {
    public Calendar startTime = Calendar.getInstance();
    public Calendar endTime = Calendar.getInstance();
    public String label;
    public String title;
    public GeoPoint location;
    public UUID uuid;
}
