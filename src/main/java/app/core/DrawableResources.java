package app.core;

/** Drawable ids (R.drawable): each constant is {@code static final int name = R.drawable.file_name;}. */
public final class DrawableResources {
    /**
     * These are ids only; the Java names are camel case while the file names use underscores.
     */
    public static final int waypoint = R.drawable.waypoint;
    public static final int defaultIcon = R.drawable.default_icon;
    public static final int connTypeOneIcon = R.drawable.conn_type_one_icon;
    public static final int connTypeTwoIcon = R.drawable.conn_type_two_icon;
    public static final int typeOneDeviceIcon = R.drawable.type_one_device_icon;
    public static final int compassRose = R.drawable.compass_rose;
    public static final int compassNeedle = R.drawable.compass_needle;
}
