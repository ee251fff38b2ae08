package app.util;

/**
 * A mutable String that a method fills in for its caller.
 */
public class Flag {
    /**
     * The value is null until it is set.
     */
    private String value;

    public Flag() {
    }

    public Flag(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
