package tiles;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Registers broadcast receivers for a part that holds no Context.
 */
public interface BroadcastRegistry {
	/**
	 * Returns what Context.registerReceiver returns for the filter.
	 */
	Intent register(BroadcastReceiver receiver, IntentFilter filter);

	void unregister(BroadcastReceiver receiver);
}
