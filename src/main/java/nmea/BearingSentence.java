/*
 * Parses a bearing sentence already split into fields: field 1 is the bearing, fields 2 and 3 an
 * offset and its E/W direction, fields 4 and 5 a variation and its E/W direction. Each number is
 * parsed on its own, so one malformed field leaves only that value at 0. With fewer than six
 * fields all numbers stay 0 and both directions stay empty.
 */
package nmea;

public class BearingSentence {


    private boolean valid = false;

    private final String[] fields;
    private float bearing, offset, variation;
    private String offsetDirection, variationDirection;

    public BearingSentence(String[] fields) {
        this.fields = fields;
        bearing = offset = variation = 0f;
        offsetDirection = variationDirection = "";

        if (fields.length >= 6) {
            try {
                this.bearing = Float.parseFloat(fields[1]);
            } catch (Exception ignored) {
            }
            try {
                this.offset = Float.parseFloat(fields[2]);
            } catch (Exception ignored) {
            }
            this.offsetDirection = fields[3];
            try {
                this.variation = Float.parseFloat(fields[4]);
            } catch (Exception ignored) {

            }
            this.variationDirection = fields[5];
        }
    }


    /**
     * E adds the offset and W subtracts it; any other direction, including the empty default,
     * returns the raw bearing unchanged. Example: bearing 100, offset 3, direction "W" gives 97.
     */
    public float getTrueBearing() {
        if (offsetDirection.equals("E"))
            return bearing + offset;
        if (offsetDirection.equals("W")) {
            return bearing - offset;
        }
        return bearing;
    }

    /**
     * Applies the variation on top of getTrueBearing with the same sign rule, so true bearing 97
     * plus variation 5 "E" gives 102.
     */
    public float getMagneticBearing() {
        if (variationDirection.equals("E"))
            return getTrueBearing() + variation;
        if (variationDirection.equals("W")) {
            return getTrueBearing() - variation;
        }
        return bearing;
    }

    public boolean isZeroVariation() {
        return this.variation == 0;
    }
}
