/*
 * Receives wearable events and routes each one to at most one ListenerHolder by wrapping it in a
 * notifier, while holding the intent filters and an optional token for the registration. create
 * builds an instance with a null token and sets only the data-holder holder. An event whose holder
 * is null goes to no listener, and clearListeners clears each holder and nulls its field, so later
 * events find no listener. The static sendResponse and sendRawResponse helpers answer RPC
 * callbacks for notifiers such as DataItemNotifier.
 */
package wearable.internal;

import android.content.IntentFilter;
import android.os.RemoteException;

import com.google.android.gms.common.api.internal.ListenerHolder;
import com.google.android.gms.common.data.DataHolder;

import java.util.List;

import javax.annotation.Nullable;

import common.Preconditions;

public final class WearableListenerRegistration extends WearableListenerStub {

    /**
     * The constructor requires this array to be non-null, and getIntentFilters returns this same
     * array, not a copy.
     */
    private final IntentFilter intentFilters[];
    @Nullable
    private final String token;
    private ListenerHolder dataHolderListener;
    private ListenerHolder triggerListener;
    private ListenerHolder resultListener;
    private ListenerHolder rpcListener;
    private ListenerHolder channelListener;

    private WearableListenerRegistration(IntentFilter aintentfilter[], @Nullable String s) {
        intentFilters = Preconditions.checkNotNull(aintentfilter);
        token = s;
    }

    public static WearableListenerRegistration create(ListenerHolder holder, IntentFilter aintentfilter[]) {
        WearableListenerRegistration wearablelistenerregistration = new WearableListenerRegistration(aintentfilter, null);
        wearablelistenerregistration.dataHolderListener = Preconditions.checkNotNull(holder);
        return wearablelistenerregistration;
    }

    /**
     * A RemoteException is caught and discarded, so the caller gets no sign of a failed reply;
     * DataItemNotifier uses this helper for its false replies.
     */
    static void sendResponse(RpcResponseCallbackProxy rpcresponsecallbackproxy, boolean flag, byte data[]) {
        try {
            rpcresponsecallbackproxy.sendResponse(flag, data);
        } catch (RemoteException remoteexception) {
        }
    }

    public final void clearListeners() {
        // Each holder is cleared before its field is nulled; cancelListener skips nulls, so a
        // second call finds every field null and does nothing.
        cancelListener(dataHolderListener);
        dataHolderListener = null;
        cancelListener(triggerListener);
        triggerListener = null;
        cancelListener(rpcListener);
        rpcListener = null;
        cancelListener(resultListener);
        resultListener = null;
        cancelListener(channelListener);
        channelListener = null;
    }

    // Always reports success, whatever flag is passed.
    static void sendRawResponse(RpcResponseCallbackProxy rpcresponsecallbackproxy, boolean flag, byte data[]) {
        sendResponse(rpcresponsecallbackproxy, true, data);
    }

    private static void cancelListener(ListenerHolder holder) {
        if (holder != null)
            holder.clear();
    }

    @Override
    public final void onDataHolder(DataHolder dataholder) {
        ListenerHolder listener = dataHolderListener;
        // Without a holder the DataHolder is closed at once, so an event that no listener will
        // receive does not keep it open.
        if (listener != null)
            listener.notifyListener(new DataHolderNotifier(dataholder));
        else
            dataholder.close();
    }

    @Override
    public final void onMessageInfo(MessageInfo messageinfo) {
    }

    @Override
    public final void onRequestResult(RequestParcel requestparcel) {
    }

    @Override
    public final void onServiceInfo(ServiceInfo serviceinfo) {
    }

    @Override
    public final void onRequest(RequestParcel requestparcel) {
    }

    @Override
    public final void onDataItemChanged(DataItemParcel dataitemparcel) {
        ListenerHolder listener = triggerListener;
        if (listener != null)
            listener.notifyListener(new DataItemChangedNotifier(dataitemparcel));
    }

    @Override
    public final void onPeerList(List list) {
    }

    @Override
    public final void onBridgeStructure(BridgeStructure bridgestructure) {
        ListenerHolder listener = channelListener;
        if (listener != null)
            listener.notifyListener(new BridgeNotifier(bridgestructure));
    }

    @Override
    public final void onChartCache(ChartCache chartcache) {
        ListenerHolder listener = resultListener;
        if (listener != null)
            listener.notifyListener(new ResultCallback(chartcache));
    }

    public final IntentFilter[] getIntentFilters() {
        return intentFilters;
    }

    @Nullable
    public final String getToken() {
        return token;
    }

    @Override
    public final void onDataItemRequest(DataItemParcel dataitemparcel, RpcResponseCallbackProxy rpcresponsecallbackproxy) {
        ListenerHolder listener = rpcListener;
        // The RPC callback travels with the item in a DataItemNotifier, which replies on it; with
        // no rpcListener, nothing is sent on the callback at all.
        if (listener != null)
            listener.notifyListener(new DataItemNotifier(dataitemparcel, rpcresponsecallbackproxy, null));
    }
}
