/*
 * Forwards a client's connected, suspended and failed callbacks to an attached
 * ClientConnectionHelper, adding the Api and retry flag on failure. attach must be called before
 * the client connects; until then every callback fails the null check in requireHelper.
 */
package app.api;

import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.Preconditions;

public final class ConnectionCallbackRelay implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
	/**
	 * Null until attach is called; a later attach replaces it.
	 */
	private ClientConnectionHelper helper;
    public final Api<?> api;
    private final boolean retryOnFailure;

    public ConnectionCallbackRelay(Api<?> api, boolean retryOnFailure) {
        this.api = api;
        this.retryOnFailure = retryOnFailure;
    }

    private final ClientConnectionHelper requireHelper() {
        // Throws NullPointerException with this message when no helper has been attached yet.
        Preconditions.checkNotNull(this.helper, "Callbacks must be attached to a ClientConnectionHelper instance before connecting the client.");
        return this.helper;
    }

    public final void attach(ClientConnectionHelper helper) {
        this.helper = helper;
    }

    @Override
    public final void onConnectionFailed(ConnectionResult connectionResult) {
        // Only failures carry the api and retryOnFailure fixed at construction; the other two
        // callbacks pass just their own argument.
        requireHelper().onFailure(connectionResult, this.api, this.retryOnFailure);
    }

    @Override
    public final void onConnectionSuspended(int cause) {
        requireHelper().onConnectionSuspended(cause);
    }

    @Override
    public final void onConnected(Bundle connectionHint) {
        requireHelper().onConnected(connectionHint);
    }
}
