package app.util;

/**
 * A mutable boolean; set by one side (for example to cancel a task) and read by the other.
 */
public class CancelFlag {
    /**
     * The field is volatile, so a value set on one thread is seen by a reader on another thread
     * without locking.
     */
    private volatile boolean value;

    public CancelFlag() {
    }

    public CancelFlag(boolean value) {
        this.value = value;
    }

    public boolean isSet() {
        return value;
    }

    public void setSet(boolean value) {
        this.value = value;
    }

    public boolean get() {
        return value;
    }

    public void set(boolean value) {
        this.value = value;
    }

    public boolean getValue() {
        return value;
    }

    public void setValue(boolean value) {
        this.value = value;
    }

    public boolean isCancelled() {
        return value;
    }
}
