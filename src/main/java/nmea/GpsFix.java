/*
 * Holds one GPS state: bearing in radians, speed in m/s, latitude and longitude in radians, time
 * and satellite count. Fixes built from an RMC sentence, an Android Location or raw values all go
 * through update. updateFromRmc instead wraps the sentence in a temporary fix and hands it to
 * mergeFix, which copies it or blends it with the current state. Distance and bearing to a point,
 * magnetic declination and a relative vector from a wind sentence are derived on demand, with the
 * geomagnetic model cached until the position changes.
 */
package nmea;

import android.hardware.GeomagneticField;
import android.location.Location;

import app.core.GeoUtils;
import app.core.GeometryUtils;
import app.core.LatLng;
import app.geo.GeoPoint;

public class GpsFix {
    /**
     * Zero doubles as "no value" for coordinates, so a real latitude or longitude of exactly 0
     * cannot be stored through setPosition.
     */
    public static double UNSET = 0;

    private String status = "";
    /**
     * manualBearing == -1 when not set
     */
    private float manualBearing = -1f;
    private double latitude = UNSET, longitude = UNSET;
    private int satellites = 0;
    private long timeMillis = 0;
    private String note = "";
    private String tag = "";
    private String label = "";
    private String comment = "";
    private String annotation = "";
    private String remark = "";
    /**
     * Stays -1 until withRange sets it.
     */
    public double range = -1;
    private LatLng lastPosition = new LatLng();

    private float bearing = -1f;
    private float speed = -1f;
    private double julianDay = Double.MIN_VALUE;
    private boolean fixed = false;
    private float accuracy = 0;

    /**
     * Scratch point reused by distanceTo and bearingTo; each call overwrites its coordinates
     * before measuring.
     */
    private GeoPoint geoCalculator = new GeoPoint(0, 0);

    // Bearing, speed and position of the most recent incoming fix, before filtering
    public double rawLongitude = 0, rawLatitude = 0;
    public float newBearing = 0f;
    public float newSpeed = 0f;
    /**
     * angle, distance, direction and radius stay -1 until setRelativeTo fills them from a wind
     * sentence.
     */
    private float angle = -1f;
    private float distance = -1f;
    private float direction = -1f;
    private float radius = -1f;

    /**
     * Cached by getMagneticDeclination and dropped by setPosition whenever a coordinate changes,
     * so the next call rebuilds it for the new position.
     */
    private GeomagneticField magneticField = null;

    /**
     * Only status "A" loads data: course goes from degrees to radians, speed from knots to m/s
     * (x0.514444), and the time comes from the device clock, not the sentence. Passing -1
     * satellites leaves the count at 0.
     */
    public GpsFix(RmcSentence sentence) {
        this.status = sentence.getStatus();
        if (this.status.equals("A")) {
            this.update((float) (sentence.getCourse() * (Math.PI / 180)), (float) (sentence.getSpeed() * 0.514444),
                    sentence.getLatitude(), sentence.getLongitude(), this.timeMillis = System.currentTimeMillis(), -1);
        }
    }


    public GpsFix(float bearing, float speed, double latitude, double longitude, long timeMillis) {
        // Passes -2 as the satellite count; update skips only -1, so -2 is stored.
        this.update(bearing, speed, latitude, longitude, timeMillis, -2);
    }

    public GpsFix(float bearing, float speed, double latitude, double longitude, long timeMillis, int satellites) {
        this.update(bearing, speed, latitude, longitude, timeMillis, satellites);
    }

    /**
     * Each coordinate equal to UNSET is left unchanged, which lets update set latitude and
     * longitude in separate calls.
     */
    private void setPosition(double lat, double lng) {
        if (lat != UNSET) {
            latitude = lat;
            lastPosition.lat = lat;
        }
        if (lng != UNSET) {
            longitude = lng;
            lastPosition.lng = lng;
        }
        if (magneticField != null) {
            if (lat != UNSET || lng != UNSET) {
                magneticField = null;
            }
        }
    }

    /**
     * Merges newLoc into this fix. Without filtering its bearing, speed and position are copied;
     * with filtering, speed and course are blended as velocity vectors and the position moves only
     * part way toward the new one. The filter is skipped when disabled, when the new bearing is
     * unset (-1), when either raw coordinate is 0, or when the new time is not later than the
     * stored one.
     */
    private void mergeFix(GpsFix newLoc, boolean newLocationFilterEnabled) {
        long newTime = newLoc.timeMillis;
        // A fix from updateFromRmc carries time -1, so the current clock stands in for it.
        if (newTime <= 0L) {
            newTime = System.currentTimeMillis();
        }
        newBearing = newLoc.bearing;
        newSpeed = newLoc.speed;
        rawLatitude = newLoc.latitude;
        rawLongitude = newLoc.longitude;
        if (!newLocationFilterEnabled || newBearing == -1 || rawLatitude == 0 || rawLongitude == 0 || newTime <= timeMillis) {
            // No filter
            if (newBearing != -1) {
                setBearing(newBearing);
            }
            if (newLoc.speed != -1) {
                setSpeed(newLoc.speed);
            }
            setPosition(newLoc.latitude, newLoc.longitude);
        } else {
            // Apply filter
            try {
                float filteredSog;
                float filteredCog;
                StringBuilder log = new StringBuilder();
                log.append("newLoc.sat ").append(newLoc.satellites);
                float dsecs = ((newTime - timeMillis) / 1000f);
                if (bearing != Float.NaN && speed != Float.NaN && newLoc.bearing != Float.NaN && newLoc.speed != Float.NaN) {
                    // Weight of the new velocity grows with elapsed time and reaches 1 at 5 s; for
                    // example 2 s gives 0.4 new and 0.6 old.
                    double aP = Math.min(dsecs / 5.0, 1.0);
                    // Each velocity is split into an east part (sin) and a north part (cos), so
                    // the vectors can be averaged without wrap-around trouble at north.
                    double a = Math.sin(bearing) * speed;
                    double b = Math.cos(bearing) * speed;
                    double c = Math.sin(newLoc.bearing) * newLoc.speed;
                    double d = Math.cos(newLoc.bearing) * newLoc.speed;

                    double mittelX = (1 - aP) * a + aP * c;
                    double mittelY = (1 - aP) * b + aP * d;
                    filteredSog = (float) Math.sqrt(Math.pow(mittelX, 2) + Math.pow(mittelY, 2));
                    if (newLoc.speed < 0.25) {
                        filteredCog = bearing; //use last good cog rather than new cog which at low speed has a large error
                        filteredSog = 0;
                    } else {
                        // Turns the averaged east/north vector back into a compass bearing
                        // measured clockwise from north, then wraps it into 0 to 2π.
                        filteredCog = (float) (-1.0 * Math.atan2(mittelY, mittelX) + 0.5 * Math.PI);
                    }
                    if (filteredCog < 0f) {
                        filteredCog = (float) (filteredCog + 2 * Math.PI);
                    } else if (filteredCog >= 2 * Math.PI) {
                        filteredCog = (float) (filteredCog - 2 * Math.PI);
                    }
                } else {
                    filteredCog = 0f;
                    filteredSog = 0f;
                }
                double dist2Go = distanceTo(new GeoPoint(Math.toDegrees(newLoc.latitude), Math.toDegrees(newLoc.longitude)));
                // With at most 5 s since the last fix, a jump of 100 m or more drops the new fix
                // entirely and keeps the old time.
                if (dsecs <= 5 && dist2Go >= 100) {
                    return;
                }
                // Position filter time constant C = 2/v seconds, with v floored at 0.25 so C is at
                // most 8 s. Example: 2 m/s gives C = 1 s; 0.5 s since the last fix gives aP = 0.5,
                // so the position moves halfway toward the new fix.
                double v = Math.max(filteredSog, 0.25);
                double C = 2.0 / v;
                double aP = Math.min((dsecs / C), 1.0);
                double mittlereLatitude = latitude + (newLoc.latitude - latitude) * aP;
                double mittlereLongitude = longitude + (newLoc.longitude - longitude) * aP;
                log.append("StLocation: filter parameters: dTs ").append(dsecs).append(" old sog ").append(speed).append(" new sog ").append(newLoc.speed)
                        .append(" filtered sog ").append(filteredSog).append(" old cog ").append(bearing).append(" new cog ").append(newLoc.bearing)
                        .append(" filtered cog ").append(filteredCog).append(" v ").append(v).append(" Sog-dep time const of latlon filter ").append(C)
                        .append(" aP ").append(aP).append(" old lat ").append(latitude).append(" new lat ").append(newLoc.latitude).append(" filtered lat ")
                        .append(mittlereLatitude).append(" old lon ").append(longitude).append(" new lon ").append(newLoc.longitude).append(" filtered lon ").append(mittlereLongitude);
                setBearing(filteredCog);
                setSpeed(filteredSog);
                setPosition(mittlereLatitude, mittlereLongitude);
            } catch (Exception e) {
                e.printStackTrace();
                if (newLoc.bearing != -1) {
                    setBearing(newLoc.bearing);
                }
                if (newLoc.speed != -1) {
                    setSpeed(newLoc.speed);
                }
                setPosition(newLoc.latitude, newLoc.longitude);
            }
        }
        // Time always takes the new fix's time, so a fix starting at 0 gets a time on its first merge.
        if (newTime > 0) {
            setTimeMillis(newTime);
        }
        // -1 (as passed by updateFromRmc) and -2 (from the five-argument constructor) both keep
        // the previous count.
        if (newLoc.satellites >= 0) {
            satellites = newLoc.satellites;
        }
    }

    // Converts an NMEA "dddmm.mmm" value (optionally prefixed with '-') to radians
    public static double parseCoordinate(String data) {
        int sign = (data.charAt(0) == '-') ? -1 : 1;
        int separator = data.indexOf(".");
        String hoursString = data.substring(0, separator - 2);
        String minutesString = data.substring(separator - 2);
        double coordinate = GpsFix.UNSET;
        try {
            double minutes = sign * Double.parseDouble(minutesString);
            coordinate = (Math.PI / 180d) * (Double.parseDouble(hoursString) + minutes / 60);
        } catch (Exception ex) {
            new StringBuilder().append("Parsing RMC coordinates failed. Result = 0 \n")
                    .append(ex.getLocalizedMessage());
        }
        return coordinate;
    }

    public static GpsFix fromLocation(Location loc) {
        if (loc == null) {
            return null;
        } else {
            return new GpsFix(loc);
        }
    }

    /**
     * Returns null when both coordinates are 0 or UNSET, which is the case for any sentence whose
     * status is not "A", because the constructor then loads nothing.
     */
    public static GpsFix fromRmc(RmcSentence sentence) {
        GpsFix location = new GpsFix(sentence);
        if ((location.getLongitude() == 0 || location.getLongitude() == GpsFix.UNSET || location.getLongitude() == Double.MIN_VALUE)
                && (location.getLatitude() == 0 || location.getLatitude() == GpsFix.UNSET || location.getLatitude() == Double.MIN_VALUE)) {
            return null;
        }
        return location;
    }

    /**
     * Sets the public range and returns this fix, so it can be chained after construction.
     */
    public GpsFix withRange(double range) {
        this.range = range;
        return this;
    }

    /**
     * NaN skips bearing, speed or a coordinate, a non-positive time is ignored, and a satellite
     * count of -1 keeps the current one. Latitude and longitude are set in two calls, each passing
     * UNSET for the other coordinate.
     */
    public void update(float bearing, float speed, double latitude, double longitude, long timeMillis, int satellites) {
        if (!Float.isNaN(bearing)) {
            setBearing(bearing);
        }
        if (!Float.isNaN(speed)) {
            setSpeed(speed);
        }
        if (!Double.isNaN(latitude)) {
            setPosition(latitude, GpsFix.UNSET);
        }
        if (!Double.isNaN(longitude)) {
            setPosition(GpsFix.UNSET, longitude);
        }
        if (timeMillis > 0L) {
            setTimeMillis(timeMillis);
        }
        if (satellites != -1) {
            this.satellites = satellites;
        }
    }

    /**
     * Turns the wind angle from degrees to radians, adds π to reverse it and adds the own bearing
     * to make it absolute. The resulting wind vector is added to the own velocity vector in
     * cos/sin parts; distance is the length of the sum and direction its atan2 angle. A null
     * sentence leaves the previous values.
     */
    public void setRelativeTo(WindSentence sentence) {
        if (sentence != null) {
            radius = sentence.getSpeed();
            angle = GeometryUtils.wrapAngleFloat(GeometryUtils.wrapAngleFloat(sentence.getAngle() * 0.017453292F + (float) Math.PI) + bearing);
            float a = (float) Math.cos(angle) * radius + (float) Math.cos(bearing) * speed;
            float b = (float) Math.sin(angle) * radius + (float) Math.sin(bearing) * speed;
            distance = (float) Math.sqrt(a * a + b * b);
            direction = (float) Math.atan2(b, a);
        }
    }

    /**
     * Status is always "V" for Location-based fixes. Latitude, longitude and bearing are turned
     * from degrees into radians; speed is taken as is. The satellite count is read from the
     * "satellites" extra when extras exist.
     */
    public GpsFix(Location loc) {
        int satellites = 0;
        this.status = "V";
        if (loc != null) {
            if (loc.getExtras() != null) {
                satellites = loc.getExtras().getInt("satellites");
            }
            this.update((float) (loc.getBearing() * (Math.PI / 180)), loc.getSpeed(), loc.getLatitude() * (Math.PI / 180),
                    loc.getLongitude() * (Math.PI / 180), loc.getTime(), satellites);
        }
    }

    /**
     * Only bearing, speed, position, time and satellites carry over; status, manual bearing, range
     * and the wind-relative values return to their field defaults.
     */
    @Override
    public GpsFix clone() {
        return new GpsFix(this.bearing, this.speed, this.latitude, this.longitude, this.timeMillis, this.satellites);
    }

    /**
     * The stored radians are turned into degrees and then into integer microdegrees, truncating
     * below 1e-6 degree; a null target returns 0.
     */
    public double distanceTo(GeoPoint geo) {
        this.geoCalculator.setCoordsE6((int) (Math.toDegrees(this.latitude) * 1e6),
                (int) (Math.toDegrees(this.longitude) * 1e6));
        return geo != null ? this.geoCalculator.distanceTo(geo) : 0;
    }

    public float getBearing() {
        return bearing;
    }

    /**
     * A manual bearing of 0 or more overrides the GPS bearing; the -1 default or any negative
     * value falls back to it.
     */
    public float getCourse() {
        float manual = manualBearing;
        return manual >= 0 ? manual : bearing;
    }

    public double getRange() {
        return range;
    }

    public double bearingTo(GeoPoint geo) {
        this.geoCalculator.setCoordsE6((int) (Math.toDegrees(this.latitude) * 1e6),
                (int) (Math.toDegrees(this.longitude) * 1e6));
        return geo != null ? this.geoCalculator.bearingTo(geo) : 0;
    }

    public GeoPoint getLatLng() {
        return new GeoPoint(Math.toDegrees(this.latitude), Math.toDegrees(this.longitude));
    }

    public float getUserBearing() {
        return this.manualBearing >= 0 ? this.manualBearing : Float.NaN;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /**
     * Builds the geomagnetic model at altitude 0 for the current position and the current clock
     * time, then reuses it until setPosition clears it.
     */
    public float getMagneticDeclination() {
        if (magneticField == null) {
            magneticField = new GeomagneticField((float) Math.toDegrees(this.getLatitude()), (float) Math.toDegrees(this.getLongitude()), 0, System.currentTimeMillis());
        }
        return magneticField != null ? magneticField.getDeclination() : 0f;
    }

    public LatLng getLastPosition() {
        return lastPosition;
    }

    public float getSpeed() {
        return speed;
    }

    public String getStatus() {
        return status;
    }

    public double getJulianDay() {
        if (julianDay <= 0 && timeMillis > 0) {
            julianDay = GeoUtils.toJulianDay(timeMillis);
        }
        return julianDay;
    }

    public long getTimeMillis() {
        return timeMillis;
    }

    /**
     * Adds π to reverse the vector direction from setRelativeTo and normalises the result through
     * GeometryUtils.positiveAngle.
     */
    public float getDirection() {
        return (float) GeometryUtils.positiveAngle(direction + ((float) Math.PI));
    }

    public float getDistance() {
        return distance;
    }

    /**
     * Removes the own bearing from the absolute angle and adds π back, giving the wind angle
     * relative to the heading.
     */
    public float getRelativeAngle() {
        return GeometryUtils.wrapAngleFloat(angle - bearing + ((float) Math.PI));
    }

    public float getRadius() {
        return radius;
    }

    public void setBearing(float bearingRad) {
        this.bearing = bearingRad;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    /**
     * Keeps the Julian day in step with every time change.
     */
    public void setTimeMillis(long timeMillis) {
        this.timeMillis = timeMillis;
        this.julianDay = GeoUtils.toJulianDay(timeMillis);
    }

    public void setAccuracy(float accuracyMeters) {
        this.accuracy = accuracyMeters;
    }

    /**
     * Takes degrees and stores radians, so 90 becomes π/2; a negative input stays negative and
     * getCourse ignores it.
     */
    public void setManualBearing(float manualBearing) {
        this.manualBearing = (float) (manualBearing * Math.PI / 180d);
    }

    public void setFixed(boolean fixed) {
        this.fixed = fixed;
    }

    /**
     * A status other than "A" only updates the status. Otherwise the temporary fix carries time -1
     * and satellites -1, so mergeFix uses the current clock and keeps the old satellite count.
     */
    public void updateFromRmc(RmcSentence sentence, boolean filter) {
        this.status = sentence.getStatus();
        if (this.status.equals("A")) {
            this.mergeFix(new GpsFix((float) (sentence.getCourse() * (Math.PI / 180)), (float) (sentence.getSpeed() * 0.514444),
                    sentence.getLatitude(), sentence.getLongitude(), -1L, -1), filter);
        }
    }
}
