/*
 * Callbacks for a connection being made or suspended with a cause.
 */
package app.api;

import android.os.Bundle;

public interface ConnectionCallbacks {
    void onConnected(Bundle connectionHint);

    void onConnectionSuspended(int cause);
}
