package app.concurrent;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

/** Implementation of Executor that posts to a handler. */
public class HandlerExecutor implements Executor { ///< adapts a looper to the Executor interface

    /**
     * Each instance builds its own handler, so commands posted from different executors on the
     * same looper are not ordered with respect to each other.
     */
    private final Handler handler; ///< the handler owned by this object


    public HandlerExecutor(final Looper looper) {
        handler = new Handler(looper);
    } // HandlerExecutor

    /** Posts the provided command to the handler. */
    @Override
    public final void execute(final Runnable command) {
        // Runs asynchronously on the looper's thread; the command is queued rather than run
        // inline, even when called from that thread.
        handler.post(command);
    } // execute

} // class HandlerExecutor
