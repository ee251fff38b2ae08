package app.util;

/**
 * A mutable long that a method fills in for its caller.
 */
public class Accumulator2 {
    /**
     * getValue, getMask and getPosition all return this one value, which starts at 0.
     */
    private long value;

    public Accumulator2() {
    }

    public Accumulator2(long value) {
        this.value = value;
    }

    public long getValue() {
        return value;
    }

    public void setValue(long value) {
        this.value = value;
    }

    public long getMask() {
        return value;
    }

    public long getPosition() {
        return value;
    }

    public void setPosition(long value) {
        this.value = value;
    }
}
