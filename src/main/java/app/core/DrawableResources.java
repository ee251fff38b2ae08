package app.core;

/** Drawable ids (R.drawable): each constant is {@code static final int name = R.drawable.file_name;}. */
public final class DrawableResources {
    public static final int waypoint = R.drawable.waypoint;
}
