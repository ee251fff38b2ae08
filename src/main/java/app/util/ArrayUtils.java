/*
 * Linear membership checks over arrays that treat a null array as empty.
 */
package app.util;

import java.util.Objects;

public final class ArrayUtils {

    /**
     * Compares primitives with ==, returning false for a null array.
     */
    public static boolean contains(int[] array, int value) {
        if (array == null) {
            return false;
        }
        for (int item : array) {
            if (item == value) {
                return true;
            }
        }
        return false;
    }

    /**
     * Matches by Objects.equals, so a null value finds a null element; stops at the first match.
     */
    public static <T> boolean containsItem(T[] array, T value) {
        int count = array != null ? array.length : 0;
        for (int i = 0; i < count; i++) {
            // Null elements and null values are compared through Objects.equals rather than by
            // reference.
            if (Objects.equals(array[i], value)) {
                return i >= 0;
            }
        }
        return false;
    }
}
