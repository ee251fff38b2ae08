/*
 * Carries one int through a Parcel as safe-parcel field 2; IntParcelCreator reads it back, and
 * WearableCallbacksStub uses it for both code 15 (onIntValue) and code 16 (onIntValueUpdate).
 */
package wearable.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class IntParcel extends AbstractSafeParcelable {

    public static final Parcelable.Creator<IntParcel> CREATOR = new IntParcelCreator();
    public final int value;

    public IntParcel(int value) {
        this.value = value;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int header = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeInt(parcel, 2, value);
        SafeParcelWriter.finishObjectHeader(parcel, header);
    }
}
