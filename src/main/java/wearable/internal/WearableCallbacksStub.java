/*
 * Receives incoming transactions under the IWearableCallbacks descriptor and turns each one into a
 * call on the WearableCallbacks method for its code, leaving the handlers to a subclass. Each of
 * the 33 interface methods has exactly one code; codes in between, such as 21, 24, 25 and 31 to
 * 33, fall to the default branch. A handled call runs in three steps: b1_2.a is given the parcel
 * and the type's CREATOR, b1_2.b is called on the parcel, then the handler runs. An empty success
 * reply is written only after the handler returns.
 */
package wearable.internal;

import android.os.Parcel;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.data.DataHolder;
import com.google.android.gms.internal.wearable.b0_2;
import com.google.android.gms.internal.wearable.b1_2;

/**
 * Abstract because it implements none of the WearableCallbacks methods; a subclass supplies them
 * and gets the parcel decoding from here.
 */
public abstract class WearableCallbacksStub extends b0_2 implements WearableCallbacks {

    public WearableCallbacksStub() {
        super("com.google.android.gms.wearable.internal.IWearableCallbacks");
    }

    // Unmarshals the argument for each transaction code and dispatches it to the matching callback.
    @Override
    protected final boolean e(int code, Parcel parcel, Parcel reply, int flags) {
        // To add a callback, add the interface method and a new case with an unused code, passing
        // that type's CREATOR; Java rejects a repeated case label, so a code cannot map to two
        // handlers.
        switch (code) {
            default:
                // An unknown code returns false without writing anything to reply.
                return false;

            case 2:
                // The CREATOR argument and the cast name the same type in every case; keep them
                // paired when editing.
                ConnectionParcel connectionParcel = (ConnectionParcel) b1_2.a(parcel, ConnectionParcel.CREATOR);
                // In every case b1_2.b is called on the parcel after b1_2.a and before the
                // handler, so a new case should keep that order.
                b1_2.b(parcel);
                // The decoded object is passed straight on; nothing in this method keeps or closes
                // it, including the DataHolder of code 5.
                onConnection(connectionParcel);
                break;

            case 3:
                // Code 3 goes through ObjectParcelCreator, which decodes the payload with
                // zzdd.CREATOR.
                ObjectParcel objectParcel = (ObjectParcel) b1_2.a(parcel, ObjectParcel.CREATOR);
                b1_2.b(parcel);
                onObject(objectParcel);
                break;

            case 4:
                EventParcel eventParcel = (EventParcel) b1_2.a(parcel, EventParcel.CREATOR);
                b1_2.b(parcel);
                onEvent(eventParcel);
                break;

            case 5:
                DataHolder dataHolder = (DataHolder) b1_2.a(parcel, DataHolder.CREATOR);
                b1_2.b(parcel);
                onDataHolder(dataHolder);
                break;

            case 6:
                DataItemListParcel dataItemListParcel = (DataItemListParcel) b1_2.a(parcel, DataItemListParcel.CREATOR);
                b1_2.b(parcel);
                onDataItems(dataItemListParcel);
                break;

            case 7:
                MessageParcel messageParcel = (MessageParcel) b1_2.a(parcel, MessageParcel.CREATOR);
                b1_2.b(parcel);
                onMessage(messageParcel);
                break;

            case 8:
                NodeParcel nodeParcel = (NodeParcel) b1_2.a(parcel, NodeParcel.CREATOR);
                b1_2.b(parcel);
                onNode(nodeParcel);
                break;

            case 9:
                AssetParcel assetParcel = (AssetParcel) b1_2.a(parcel, AssetParcel.CREATOR);
                b1_2.b(parcel);
                onAsset(assetParcel);
                break;

            case 10:
                ChannelParcel channelParcel = (ChannelParcel) b1_2.a(parcel, ChannelParcel.CREATOR);
                b1_2.b(parcel);
                onChannel(channelParcel);
                break;

            case 11:
                Status status = (Status) b1_2.a(parcel, Status.CREATOR);
                b1_2.b(parcel);
                onStatus(status);
                break;

            case 12:
                PeerParcel peerParcel = (PeerParcel) b1_2.a(parcel, PeerParcel.CREATOR);
                b1_2.b(parcel);
                onPeer(peerParcel);
                break;

            case 13:
                CapabilityParcel capabilityParcel = (CapabilityParcel) b1_2.a(parcel, CapabilityParcel.CREATOR);
                b1_2.b(parcel);
                onCapability(capabilityParcel);
                break;

            case 14:
                SubscriptionParcel subscriptionParcel = (SubscriptionParcel) b1_2.a(parcel, SubscriptionParcel.CREATOR);
                b1_2.b(parcel);
                onSubscription(subscriptionParcel);
                break;

            case 15:
                IntParcel intParcel = (IntParcel) b1_2.a(parcel, IntParcel.CREATOR);
                b1_2.b(parcel);
                onIntValue(intParcel);
                break;

            // Same decoding as code 15; the code alone selects onIntValueUpdate instead of
            // onIntValue.
            case 16:
                IntParcel intParcelUpdate = (IntParcel) b1_2.a(parcel, IntParcel.CREATOR);
                b1_2.b(parcel);
                onIntValueUpdate(intParcelUpdate);
                break;

            case 17:
                DistanceFormat distanceFormat = (DistanceFormat) b1_2.a(parcel, DistanceFormat.CREATOR);
                b1_2.b(parcel);
                onDistance(distanceFormat);
                break;

            case 18:
                // Code 18 can carry a ParcelFileDescriptor; FileDescriptorParcelCreator leaves it
                // null when the sender wrote none.
                FileDescriptorParcel fileDescriptorParcel = (FileDescriptorParcel) b1_2.a(parcel, FileDescriptorParcel.CREATOR);
                b1_2.b(parcel);
                onFileDescriptor(fileDescriptorParcel);
                break;

            case 19:
                ContourBase contourBase = (ContourBase) b1_2.a(parcel, ContourBase.CREATOR);
                b1_2.b(parcel);
                onContour(contourBase);
                break;

            case 20:
                CurrentLayer currentLayer = (CurrentLayer) b1_2.a(parcel, CurrentLayer.CREATOR);
                b1_2.b(parcel);
                onCurrentLayer(currentLayer);
                break;

            case 22:
                AuthorityRecord authorityRecord = (AuthorityRecord) b1_2.a(parcel, AuthorityRecord.CREATOR);
                b1_2.b(parcel);
                onAuthority(authorityRecord);
                break;

            case 23:
                GeometryUtil geometryUtil = (GeometryUtil) b1_2.a(parcel, GeometryUtil.CREATOR);
                b1_2.b(parcel);
                onGeometry(geometryUtil);
                break;

            case 26:
                TransferParcel transferParcel = (TransferParcel) b1_2.a(parcel, TransferParcel.CREATOR);
                b1_2.b(parcel);
                onTransfer(transferParcel);
                break;

            case 27:
                ScheduleParcel scheduleParcel = (ScheduleParcel) b1_2.a(parcel, ScheduleParcel.CREATOR);
                b1_2.b(parcel);
                onSchedule(scheduleParcel);
                break;

            case 28:
                // Code 28 reads a BoolParcel, whose fields 2 and 3 hold the int and the boolean
                // written by BoolParcel.writeToParcel.
                BoolParcel boolParcel = (BoolParcel) b1_2.a(parcel, BoolParcel.CREATOR);
                b1_2.b(parcel);
                onBool(boolParcel);
                break;

            case 29:
                StatusParcel statusParcel = (StatusParcel) b1_2.a(parcel, StatusParcel.CREATOR);
                b1_2.b(parcel);
                onStatusChanged(statusParcel);
                break;

            case 30:
                ListParcel listParcel = (ListParcel) b1_2.a(parcel, ListParcel.CREATOR);
                b1_2.b(parcel);
                onList(listParcel);
                break;

            case 34:
                ErrorParcel errorParcel = (ErrorParcel) b1_2.a(parcel, ErrorParcel.CREATOR);
                b1_2.b(parcel);
                onError(errorParcel);
                break;

            case 35:
                ByteParcel byteParcel = (ByteParcel) b1_2.a(parcel, ByteParcel.CREATOR);
                b1_2.b(parcel);
                onBytes(byteParcel);
                break;

            case 36:
                TokenParcel tokenParcel = (TokenParcel) b1_2.a(parcel, TokenParcel.CREATOR);
                b1_2.b(parcel);
                onToken(tokenParcel);
                break;

            case 37:
                SignalParcel signalParcel = (SignalParcel) b1_2.a(parcel, SignalParcel.CREATOR);
                b1_2.b(parcel);
                onSignal(signalParcel);
                break;

            case 38:
                Projection projection = (Projection) b1_2.a(parcel, Projection.CREATOR);
                b1_2.b(parcel);
                onProjection(projection);
                break;

            case 39:
                // Code 39 is decoded by NamedValueCreator into an int and a possibly null string.
                NamedValue namedValue = (NamedValue) b1_2.a(parcel, NamedValue.CREATOR);
                b1_2.b(parcel);
                onNamedValue(namedValue);
                break;

            case 40:
                ResponseParcel responseparcel = (ResponseParcel) b1_2.a(parcel, ResponseParcel.CREATOR);
                b1_2.b(parcel);
                onResponse(responseparcel);
                break;
        }
        // Reached only after a handled case completes; if a handler throws, this line is skipped
        // and the exception leaves e without the no-exception header being written.
        reply.writeNoException();
        return true;
    }

}
