package app.util;

/**
 * A mutable float that a method fills in for its caller (a bearing, an angle or a distance).
 */
public class Bearing {
    /**
     * Every name reads or writes this one value, and getRadians and setRadians do no conversion.
     */
    private float value;

    public Bearing() {
    }

    public Bearing(float value) {
        this.value = value;
    }

    public float get() {
        return value;
    }

    public void set(float value) {
        this.value = value;
    }

    public float getValue() {
        return value;
    }

    public void setValue(float value) {
        this.value = value;
    }

    public float getRadians() {
        return value;
    }

    public void setRadians(float value) {
        this.value = value;
    }
}
