/*
 * Casts the registered listener to ChannelApi.ChannelListener and passes it to the held zzax's
 * zza; WearableListenerRegistration.onChartCache creates this notifier for resultListener.
 */
package wearable.internal;

import com.google.android.gms.common.api.internal.ListenerHolder;
import com.google.android.gms.wearable.ChannelApi;
import com.google.android.gms.wearable.internal.zzax;

final class ResultCallback implements ListenerHolder.Notifier {

    final zzax cache;

    ResultCallback(zzax chartcache) {
        cache = chartcache;
    }

    @Override
    public final void notifyListener(Object obj) {
        ChannelApi.ChannelListener listener = (ChannelApi.ChannelListener) obj;
        cache.zza(listener);
    }

    /**
     * Delivery failure is ignored here.
     */
    @Override
    public final void onNotifyListenerFailed() {
    }
}
