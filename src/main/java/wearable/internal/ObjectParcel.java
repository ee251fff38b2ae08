/*
 * Writes its int and its payload as one safe-parcel object so that WearableCallbacksStub can hand
 * the rebuilt copy to onObject for transaction code 3.
 */
package wearable.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.android.gms.wearable.internal.zzdd;

/**
 * Parcelable wrapper pairing an int with a zzdd; field ids 2 and 3 must match
 * ObjectParcelCreator.
 */
public final class ObjectParcel extends AbstractSafeParcelable {

    public static final Parcelable.Creator<ObjectParcel> CREATOR = new ObjectParcelCreator();
    public final int count;
    public final zzdd payload;

    public ObjectParcel(int count, zzdd payload) {
        this.count = count;
        this.payload = payload;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int header = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeInt(parcel, 2, count);
        // The payload is written through its own writeToParcel with the same flags; with the last
        // argument false, a null payload leaves field 3 out entirely and reads back as null.
        SafeParcelWriter.writeParcelable(parcel, 3, payload, flags, false);
        SafeParcelWriter.finishObjectHeader(parcel, header);
    }
}
