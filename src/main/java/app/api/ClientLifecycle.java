package app.api;

import android.os.Bundle;

/**
 * Lifecycle of a client connection: start, stop, suspend, restore, plus executing or enqueueing
 * calls.
 */
public interface ClientLifecycle {
    void start();

    <A extends u0.a_2.b_2, T extends com.google.android.gms.common.api.internal.b_2<? extends u0.j_2, A>> T execute(T t);

    <A extends u0.a_2.b_2, R extends u0.j_2, T extends com.google.android.gms.common.api.internal.b_2<R, A>> T enqueue(T t);

    void fail(t0.a_2 connectionResult, u0.a_2<?> api, boolean retryOnFailure);

    boolean isConnected();

    void restore(Bundle bundle);

    void stop();

    void suspend(int i);
}
