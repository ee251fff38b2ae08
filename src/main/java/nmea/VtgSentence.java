/*
 * Reads course from field 1 and speed from field 5 when at least ten fields are present. An empty
 * or non-numeric field leaves that value at 0.
 */
package nmea;

public class VtgSentence {
    private final String[] fields;
    private float course, speed;
    

    public VtgSentence(String[] fields) {
        this.fields = fields;
        if (fields.length >= 10) {
            try {
                if (!fields[1].equals(""))
                    this.course = Float.parseFloat(fields[1]);
            } catch (Exception ex) {
            }

            try {
                if (!fields[5].equals(""))
                    this.speed = Float.parseFloat(fields[5]);
            } catch (Exception ignored) {

            }
        }
    }
}
