/*
 * Delivers a data item's host, path and data to a listener and turns its answer into a reply on an
 * RPC callback. A null answer replies false with no data at once; otherwise a SendResponseNotifier
 * wrapping the same callback is passed to the answer's b.
 */
package wearable.internal;

import com.google.android.gms.common.api.internal.ListenerHolder;

final class DataItemNotifier implements ListenerHolder.Notifier {

    final DataItemParcel dataItem;
    final RpcResponseCallbackProxy callback;

    DataItemNotifier(DataItemParcel dataItemParcel, RpcResponseCallbackProxy rpcResponseCallbackProxy, byte unused[]) {
        dataItem = dataItemParcel;
        callback = rpcResponseCallbackProxy;
    }

    @Override
    public final void notifyListener(Object obj) {
        k1.d_2 response = ((l1.m_2) obj).a(dataItem.getHost(), dataItem.getPath(), dataItem.getData());
        if (response == null) {
            WearableListenerRegistration.sendResponse(callback, false, null);
            return;
        } else {
            RpcResponseCallbackProxy rpcCallback = callback;
            response.b(new SendResponseNotifier(rpcCallback, null));
            return;
        }
    }

    @Override
    public final void onNotifyListenerFailed() {
        // A failed delivery gets the same reply as a null answer: false with no data.
        WearableListenerRegistration.sendResponse(callback, false, null);
    }
}
