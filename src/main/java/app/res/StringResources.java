package app.res;

/**
 * Final holder of one compile-time int constant, stringRes.
 */
public final class StringResources {
   public static final int stringRes = 2131034121;
}
