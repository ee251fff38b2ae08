package encoding;

/**
 * Priority levels, from the default one to the lowest and the highest.
 */
public enum Priority {
    /**
     * Declaration order sets ordinal() and compareTo, so DEFAULT sorts first.
     */
    DEFAULT,

    VERY_LOW,

    HIGHEST
}
