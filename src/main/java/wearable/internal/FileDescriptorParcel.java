/*
 * Carries an int and an optional ParcelFileDescriptor through a Parcel as safe-parcel fields 2 and
 * 3; FileDescriptorParcelCreator reads it back, and WearableCallbacksStub passes it to
 * onFileDescriptor for code 18.
 */
package wearable.internal;

import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;

import javax.annotation.Nullable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class FileDescriptorParcel extends AbstractSafeParcelable {

    public static final Parcelable.Creator<FileDescriptorParcel> CREATOR = new FileDescriptorParcelCreator();
    public final int count;
    @Nullable
    public final ParcelFileDescriptor descriptor;

    public FileDescriptorParcel(int count, @Nullable ParcelFileDescriptor descriptor) {
        this.count = count;
        this.descriptor = descriptor;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int header = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeInt(parcel, 2, count);
        // With the last argument false, a null descriptor writes no field 3 at all, so the
        // creator's default of null comes back; flags are passed on to the descriptor's own
        // writeToParcel.
        SafeParcelWriter.writeParcelable(parcel, 3, descriptor, flags, false);
        SafeParcelWriter.finishObjectHeader(parcel, header);
    }
}
