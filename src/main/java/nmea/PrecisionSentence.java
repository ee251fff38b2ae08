/*
 * Reads PDOP, HDOP and VDOP from fields 1 to 3, each parsed on its own so a bad field leaves only
 * that value at 0. With fewer than four fields all three stay 0.
 */
package nmea;

public class PrecisionSentence {
    private final String[] fields;

    private float pdop;
    private float hdop;
    private float vdop;

    public PrecisionSentence(String[] fields) {
        this.fields = fields;
        if (fields.length >= 4) {
            try {
                this.pdop = Float.parseFloat(fields[1]);
            } catch (Exception ignored) {

            }
            try {
                this.hdop = Float.parseFloat(fields[2]);
            } catch (Exception ignored) {

            }
            try {
                this.vdop = Float.parseFloat(fields[3]);
            } catch (Exception ignored) {

            }
        }
    }

    public float getPdop() {
        return pdop;
    }
}
