/*
 * Parses an RMC sentence: time, status, latitude and longitude with hemispheres, speed in knots,
 * course in degrees and date. Coordinates go through GpsFix.parseCoordinate into signed radians.
 * Missing or malformed values keep their defaults: UNSET coordinates, 0 speed and course, empty
 * strings. GpsFix reads status, position, speed and course to build or update a fix.
 */
package nmea;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class RmcSentence {
    private String timeString, status, dateString;
    private double latitude, longitude;
    private float course, speed;

    private boolean valid;

    private final String[] fields;


    public RmcSentence(String[] fields) {
        timeString = status = "";
        longitude = latitude = GpsFix.UNSET;
        course = 0f;
        speed = 0f;
        dateString = "";
        valid = false;

        this.fields = fields;
        // Fewer than ten fields leaves every value at its default; errors thrown by coordinate
        // parsing are caught below and stop parsing of the later fields.
        if (fields.length >= 10) {
            try {
                this.timeString = fields[1];
                this.status = fields[2];
                String lat = fields[3], lon = fields[5];
                // Longitude is read only when latitude is present, so a missing latitude leaves
                // both coordinates UNSET.
                if (lat.length() > 0) {
                    this.latitude = GpsFix.parseCoordinate(fields[4].equals("S") ? "-" + lat : lat);
                    if (lon.length() > 0) {
                        this.longitude = GpsFix.parseCoordinate(fields[6].equals("W") ? "-" + lon : lon);
                    }
                }
                try {
                    if (!fields[7].equals(""))
                        this.speed = Float.parseFloat(fields[7]);
                } catch (Exception ignored) {

                }
                try {
                    if (!fields[8].equals(""))
                        this.course = Float.parseFloat(fields[8]);
                } catch (Exception ignored) {

                }
                if (!fields[9].equals("")) {
                    this.dateString = fields[9];
                }
            } catch (Exception ex) {
                new StringBuilder().append("Parsing GPRMC failed. \n").append(ex.getMessage());
            }
        }
    }

    public float getCourse() {
        return course;
    }

    /**
     * Formats in the device's default time zone; a -1 from getTimeMillis is formatted as that
     * instant.
     */
    public String formatDate() {
        return new SimpleDateFormat("dd-MM-yyyy").format(new Date(getTimeMillis()));
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public float getSpeed() {
        return speed;
    }

    public String getStatus() {
        return status;
    }

    /**
     * Joins the "ddMMyy" date with the "HHmmss" time and parses them as UTC. Trailing text such as
     * fractional seconds after the time does not stop the parse. An empty or malformed date
     * returns -1.
     */
    public long getTimeMillis() {
        String datetime = dateString + timeString;
        DateFormat df = new SimpleDateFormat("ddMMyyHHmmss");
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date date;
        try {
            date = df.parse(datetime);
        } catch (ParseException e) {
            e.printStackTrace();
            return -1;
        }
        if (date != null) {
            return date.getTime();
        } else {
            return -1;
        }

    }

    public String formatTime() {
        return new SimpleDateFormat("HH:mm:ss").format(new Date(getTimeMillis()));
    }

}
