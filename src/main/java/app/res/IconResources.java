package app.res;

/**
 * Final holder of one compile-time int constant, iconRes.
 */
public final class IconResources {
   public static final int iconRes = 2130837517;
}
