/*
 * Reads the satellite count from field 3; a short array or a non-numeric field is caught and
 * leaves the count at 0.
 */
package nmea;

public class QualitySentence {
    private final String[] fields;
    private int satelliteCount = 0;
    private boolean hasValue = false;

    public QualitySentence(String[] fields) {
        this.fields = fields;
        try {
            satelliteCount = Integer.parseInt(fields[3]);
        } catch (Exception ignored) {

        }
    }

    public int getSatelliteCount() {
        return satelliteCount;
    }
}
