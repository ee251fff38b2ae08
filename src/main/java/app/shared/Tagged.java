/*
 * Something that exposes an integer tag and an enabled flag.
 */
package app.shared;

public interface Tagged {
    int getTag();

    boolean isEnabled();
}
