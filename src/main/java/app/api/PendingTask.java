/*
 * Mutable holder for one Runnable, set and read directly.
 */
package app.api;

public final class PendingTask {
    public Runnable runnable;
}
