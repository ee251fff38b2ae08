/*
 * Reads a magnitude from field 1 and a status flag from field 2; isActive is true only when the
 * flag is exactly "T". An unparsable magnitude stays 0.
 */
package nmea;

public class StatusSentence {
    private final String[] fields;

    private float magnitude;
    private String status;
    private boolean flag;

    public StatusSentence(String[] fields) {
        magnitude = 0f;
        flag = false;

        this.fields = fields;
        // Fewer than three fields leave status null, so isActive then returns false.
        if (fields.length >= 3) {
            try {
                this.magnitude = Float.parseFloat(fields[1]);
            } catch (Exception ignored) {

            }
            try {
                this.status = fields[2];
            } catch (Exception ignored) {

            }
        }
    }

    public boolean isActive() {
        return "T".equals(this.status);
    }

    public float getMagnitude() {
        return magnitude;
    }
}
