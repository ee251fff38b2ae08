package app.concurrent;

import android.os.Process;

/** Wrapper for a runnable that resets the priority. */
final class PriorityRunnable implements Runnable {
    /** The wrapped runnable. */
    private final Runnable delegate;

    /** Constructs a wrapper runnable that resets the priority. */
    public PriorityRunnable(final Runnable runnable, final int priority) {
        // The priority argument is not stored; run always applies the default priority.
        delegate = runnable;
    }

    /** Runs the command. */
    @Override
    public final void run() {
        // Runs on the worker thread before the delegate, so the delegate never inherits the
        // priority of the thread that created the worker.
        Process.setThreadPriority(Process.THREAD_PRIORITY_DEFAULT);
        delegate.run();
    }
} // PriorityRunnable
