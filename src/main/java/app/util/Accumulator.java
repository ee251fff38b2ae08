package app.util;

/**
 * A mutable double that a method fills in or adds to for its caller.
 */
public class Accumulator {
    /**
     * Every getter and setter reads or writes this one value, and add changes it in place. It
     * starts at 0.
     */
    private double value;

    public Accumulator() {
    }

    public Accumulator(double value) {
        this.value = value;
    }

    public double get() {
        return value;
    }

    public void set(double value) {
        this.value = value;
    }

    public double getValue() {
        return value;
    }

    public void setValue(double value) {
        this.value = value;
    }

    public void add(double amount) {
        value += amount;
    }

    public double total() {
        return value;
    }

    public double value() {
        return value;
    }
}
