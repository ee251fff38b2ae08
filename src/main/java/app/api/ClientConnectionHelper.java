/*
 * Connection callbacks plus a failure hook that also gets the failing Api and whether to retry.
 */
package app.api;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

public interface ClientConnectionHelper extends GoogleApiClient.ConnectionCallbacks {
    void onFailure(ConnectionResult result, Api<?> api, boolean retryOnFailure);
}
