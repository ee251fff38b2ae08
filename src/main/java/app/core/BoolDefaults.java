package app.core;

/** Bool resource ids (R.bool): each constant is {@code static final int name = R.bool.name;}. */
public final class BoolDefaults {
    /**
     * These are ids of the default values; read them with Resources.getBoolean.
     */
    public static final int unitsNautical = R.bool.unitsNautical;
    public static final int loadWWNetwork = R.bool.loadWWNetwork;
}
