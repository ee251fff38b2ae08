/*
 * Parses a GLL position sentence: fields 1 and 2 hold latitude and its N/S hemisphere, fields 3
 * and 4 longitude and its E/W hemisphere, then time and status. A south or west hemisphere
 * prefixes '-' before GpsFix.parseCoordinate, which yields a negative value in radians.
 */
package nmea;

public class GllSentence {

    private double latitude;
    private double longitude;
    private String time;
    private String status;
    private boolean flag;

    private final String[] fields;

    public GllSentence(String[] fields) {

        longitude = latitude = GpsFix.UNSET;
        time = "";
        status = "";
        flag = false;

        this.fields = fields;
        if (fields.length >= 6) {
            try {
                String lat = fields[1], lon = fields[3];
                // Longitude is parsed only when latitude is present; an empty latitude leaves both
                // coordinates at GpsFix.UNSET.
                if (lat.length() > 0) {
                    this.latitude = GpsFix.parseCoordinate(fields[2].equals("S") ? "-" + lat : lat);
                    if (lon.length() > 0) {
                        this.longitude = GpsFix.parseCoordinate(fields[4].equals("W") ? "-" + lon : lon);
                    }
                }
                time = fields[5];
                status = fields[6];
            } catch (Exception ex) {
                new StringBuilder().append("Parsing GPGLL failed. \n")
                        .append(ex.getMessage());
            }
        }
    }

}
