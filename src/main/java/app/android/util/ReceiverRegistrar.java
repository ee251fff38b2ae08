/*
 * Adapts the BroadcastRegistry interface to an Android Context, so callers register and unregister
 * broadcast receivers through the registry instead of holding the Context themselves.
 */
package app.android.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import tiles.BroadcastRegistry;

public class ReceiverRegistrar implements BroadcastRegistry {

    private final Context context;
    public ReceiverRegistrar(Context context) {
        this.context = context;
    }

    @Override
    public void unregister(BroadcastReceiver receiver) {
        context.unregisterReceiver(receiver);
    }

    @Override
    public Intent register(BroadcastReceiver receiver, IntentFilter filter) {
        // Passes back what Context.registerReceiver returns, which is the matching sticky Intent
        // or null.
        return context.registerReceiver(receiver, filter);
    }
}
