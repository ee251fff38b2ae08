package app.util;

/**
 * A mutable int that a method fills in for its caller (an index, a position or a count).
 */
public class Cursor2 {
    /**
     * Every getter and setter works on this one int, so index, position and value are the same
     * thing. It starts at 0.
     */
    private int value;

    public Cursor2() {
    }

    public Cursor2(int value) {
        this.value = value;
    }

    public int get() {
        return value;
    }

    public void set(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public int getPosition() {
        return value;
    }

    public void setPosition(int value) {
        this.value = value;
    }

    public int getIndex() {
        return value;
    }

    public void setIndex(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }

    public int index() {
        return value;
    }
}
