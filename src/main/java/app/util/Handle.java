package app.util;

/**
 * The type that Singleton.getInstance hands out.
 */
public interface Handle {
}
