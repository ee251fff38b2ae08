/*
 * Sends a WearableListener across a Parcel as a binder plus an int, and turns a received binder
 * back into a listener. Writing puts the int in field 1 and listener.asBinder() in field 2;
 * WearableListenerParcelCreator reads those and calls the package-private constructor, which
 * unwraps the binder or wraps it in a proxy.
 */
package wearable.internal;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;

import safeparcel.AbstractSafeParcelable;
import safeparcel.SafeParcelWriter;

public final class WearableListenerParcel extends AbstractSafeParcelable {

    public static final Parcelable.Creator<WearableListenerParcel> CREATOR = new WearableListenerParcelCreator();
    public final WearableListener listener;
    final int count;

    WearableListenerParcel(int i, IBinder ibinder) {
        count = i;
        if (ibinder != null) {
            // Use the local listener when the binder lives in this process, otherwise wrap it in a proxy.
            IInterface iinterface = ibinder.queryLocalInterface("com.google.android.gms.wearable.internal.IWearableListener");
            if (iinterface instanceof WearableListener)
                listener = (WearableListener) iinterface;
            else
                listener = new WearableListenerProxy(ibinder);
        } else {
            // A null binder gives a null listener, matching writeToParcel, which writes a null
            // binder for a null listener.
            listener = null;
        }
    }

    public WearableListenerParcel(WearableListener wearablelistener) {
        // Always 1 when built from a listener; the binder-based constructor keeps whatever int was
        // read.
        count = 1;
        listener = wearablelistener;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int header = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeInt(parcel, 1, count);
        IBinder ibinder;
        if (listener == null)
            ibinder = null;
        else
            ibinder = listener.asBinder();
        SafeParcelWriter.writeIBinder(parcel, 2, ibinder, false);
        SafeParcelWriter.finishObjectHeader(parcel, header);
    }
}
