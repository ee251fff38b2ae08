/*
 * Declares one handler for each reply type a wearable service can send back, each taking a single
 * parcelable. WearableCallbacksStub maps every method to exactly one transaction code and builds
 * the argument with that type's CREATOR before the call.
 */
package wearable.internal;

import android.os.IInterface;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.data.DataHolder;

/**
 * Callback interface for wearable commands.
 */
public interface WearableCallbacks extends IInterface {
    void onProjection(Projection projection);

    void onPeer(PeerParcel peer);

    void onNamedValue(NamedValue namedValue);

    void onConnection(ConnectionParcel connection);

    void onAuthority(AuthorityRecord authority);

    void onGeometry(GeometryUtil geometry);

    void onFileDescriptor(FileDescriptorParcel fileDescriptor);

    void onTransfer(TransferParcel transfer);

    void onSubscription(SubscriptionParcel subscription);

    void onAsset(AssetParcel asset);

    void onSchedule(ScheduleParcel schedule);

    void onNode(NodeParcel node);

    void onResponse(ResponseParcel response);

    void onToken(TokenParcel token);

    void onMessage(MessageParcel message);

    void onError(ErrorParcel error);

    void onEvent(EventParcel event);

    void onContour(ContourBase contour);

    void onChannel(ChannelParcel channel);

    void onSignal(SignalParcel signal);

    void onCapability(CapabilityParcel capability);

    /**
     * Code 15 in WearableCallbacksStub; both this and onIntValueUpdate take an IntParcel, so only
     * the transaction code tells them apart.
     */
    void onIntValue(IntParcel value);

    void onIntValueUpdate(IntParcel value);

    /**
     * Takes the library Status from code 11, distinct from onStatusChanged, which takes a
     * StatusParcel from code 29.
     */
    void onStatus(Status status);

    void onBytes(ByteParcel bytes);

    void onBool(BoolParcel value);

    void onDataHolder(DataHolder dataHolder);

    void onDataItems(DataItemListParcel dataItems);

    void onDistance(DistanceFormat distance);

    void onCurrentLayer(CurrentLayer layer);

    void onStatusChanged(StatusParcel status);

    void onList(ListParcel list);

    void onObject(ObjectParcel object);
}
