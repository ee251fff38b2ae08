/*
 * Carries an int and a boolean through a Parcel in safe-parcel form; BoolParcelCreator rebuilds
 * it, and WearableCallbacksStub hands it to onBool for transaction code 28.
 */
package wearable.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class BoolParcel extends AbstractSafeParcelable {

    public static final Parcelable.Creator<BoolParcel> CREATOR = new BoolParcelCreator();
    public final int count;
    public final boolean flag;

    public BoolParcel(int count, boolean flag) {
        this.count = count;
        this.flag = flag;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        // Field ids 2 and 3 must match the cases in BoolParcelCreator, or a value falls into its
        // skip branch and reads back as its default.
        int header = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeInt(parcel, 2, count);
        SafeParcelWriter.writeBoolean(parcel, 3, flag);
        SafeParcelWriter.finishObjectHeader(parcel, header);
    }
}
