/*
 * Replays lifecycle steps on a callback, reading the state's level and saved bundle through static
 * LifecycleState accessors and calling each step the level has reached.
 */
package app.api;

import com.google.android.gms.common.api.internal.LifecycleCallback;

final class LifecycleCallbackRunnable implements Runnable {
    final LifecycleCallback callback;
    final String key;
    final LifecycleState state;

    LifecycleCallbackRunnable(LifecycleState state, LifecycleCallback callback, String key) {
        this.state = state;
        this.callback = callback;
        this.key = key;
    }

    // Brings the callback up to the state already reached.
    @Override
    public final void run() {
    	// Levels are cumulative: at level 3, f, j and h run in that order; at level 0 nothing
    	// runs.
    	if (LifecycleState.getState(this.state) >= 1) {
            // Passes the sub-bundle saved under this key, or null when no bundle was saved.
            this.callback.f(LifecycleState.getSavedBundle(this.state) != null ? LifecycleState.getSavedBundle(this.state).getBundle(key) : null);
        }
        if (LifecycleState.getState(this.state) >= 2) {
            this.callback.j();
        }
        if (LifecycleState.getState(this.state) >= 3) {
            this.callback.h();
        }
        if (LifecycleState.getState(this.state) >= 4) {
            this.callback.k();
        }
        if (LifecycleState.getState(this.state) >= 5) {
            this.callback.g();
        }
    }
}
