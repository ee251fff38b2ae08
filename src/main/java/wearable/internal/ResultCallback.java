package wearable.internal;

import com.google.android.gms.common.api.internal.ListenerHolder;

/**
 * Delivers a ChartCache result to a registered listener; a failed delivery is ignored.
 */
final class ResultCallback implements ListenerHolder.Notifier {

    final ChartCache cache;

    ResultCallback(ChartCache chartcache) {
        cache = chartcache;
    }

    @Override
    public final void notifyListener(Object obj) {
        l1.d_2.a_2 listener = (l1.d_2.a_2) obj;
        // The cache itself handles the callback.
        cache.onResult(listener);
    }

    @Override
    public final void onNotifyListenerFailed() {
    }
}
