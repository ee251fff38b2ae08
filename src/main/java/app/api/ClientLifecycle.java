/*
 * Lifecycle contract for a client: start, stop, suspend with a cause code, restore from a Bundle,
 * report failures, check connection, and hand API method calls to execute or enqueue.
 */
package app.api;

import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.internal.BaseImplementation;

public interface ClientLifecycle {
    void start();

    <A extends Api.AnyClient, T extends BaseImplementation.ApiMethodImpl<? extends Result, A>> T execute(T t);

    <A extends Api.AnyClient, R extends Result, T extends BaseImplementation.ApiMethodImpl<R, A>> T enqueue(T t);

    void fail(ConnectionResult connectionResult, Api<?> api, boolean retryOnFailure);

    boolean isConnected();

    void restore(Bundle bundle);

    void stop();

    void suspend(int i);
}
