/*
 * Reports a disabled flag that is always false here.
 */
package app.util;

public class Defaults {

    public static boolean isDisabled() {
        return false;
    }
}
