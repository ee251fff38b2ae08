package tileio;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether tiles can be fetched from the network now.
 */
public class ContextTileStore {
	private final ConnectivityManager connectivity;

	public ContextTileStore(Context context) {
		// The service is looked up once here, and every later isOnline call reuses it.
		connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	public boolean isOnline() {
		// This is null when no network is active, which counts as offline.
		NetworkInfo info = connectivity.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
