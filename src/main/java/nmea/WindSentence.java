/*
 * Parses the comma fields of an MWV wind sentence, keeping angle and speed only for relative ("R")
 * readings and converting speed to metres per second. Fields that are missing or fail to parse
 * leave the defaults set at the start of the constructor.
 */
package nmea;

public class WindSentence {

    public WindSentence(String[] nmea)
    {
        this.fields = nmea;
        valid = false;
        // -1 marks a value that was not parsed; it also stays when there are fewer than six fields
        // or the reference is not "R".
        angle = -1.0f;
        speed = -1.0f;
        status = "";
        if (fields.length>=6) {
            try {
                reference=fields[2];

                // Only relative wind readings are parsed
                if (!reference.equals("R")) {
                    return;
                }

                try {
                    angle = Float.parseFloat(fields[1]);
                } catch (Exception e) {
                }

                try {
                    speed = Float.parseFloat(fields[3]);
                } catch (Exception e) {
                }

                speedUnit = fields[4];

                // Convert speed to metres per second
                if (speedUnit.equals("K")) {
                    // For example, 36 km/h times 1/3.6 gives 10 m/s. "N" multiplies knots by
                    // 0.51444, and "S" uses the mile-per-hour factor; any other unit, such as "M",
                    // is left unchanged.
                    speed = (float) (speed * 0.2777777777777778);
                } else if (speedUnit.equals("N")) {
                    speed = (float) (speed * 0.51444444444);
                } else if (speedUnit.equals("S")) {
                    speed = (float) (speed * 0.44704);
                }

                // Keeps only the first character of the status field; an empty field makes
                // substring throw, and the outer catch then leaves status as "".
                status = fields[5].substring(0, 1);

            } catch (Exception e) {
            }
        }
    }

    private final String[] fields;
    private String reference;
    private float angle;
    private float speed;
    private String speedUnit;
    private boolean valid;
    private String status;

    public String getReference() {
        return reference;
    }

    public String getStatus() {
        return status;
    }

    public float getAngle() {
        return angle;
    }

    public float getSpeed() {
        return speed;
    }
}
