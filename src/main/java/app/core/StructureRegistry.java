package app.core;

/** Style ids (R.style): each constant is {@code static final int name = R.style.name;}. */
public final class StructureRegistry {
    /** The theme of the chart storage dialogs. */
    public static final int a = R.style.a;
}
