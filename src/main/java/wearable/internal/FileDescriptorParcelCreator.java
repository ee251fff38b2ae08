/*
 * Rebuilds a FileDescriptorParcel by walking safe-parcel fields up to the end offset from the
 * object header: field 2 is the int, field 3 is decoded with ParcelFileDescriptor.CREATOR, and any
 * other id is skipped.
 */
package wearable.internal;

import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class FileDescriptorParcelCreator implements Parcelable.Creator {

    public FileDescriptorParcelCreator() {
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        int count = 0;
        // Stays null when field 3 is absent, as happens when the writer had a null descriptor.
        ParcelFileDescriptor parcelfiledescriptor = null;
        do {
            // The loop exits only here, once the position reaches end; each branch advances past
            // the field it reads.
            if (parcel.dataPosition() >= end) break;
            int header = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(header)) {
                case 2:
                    count = SafeParcelReader.readInt(parcel, header);
                    break;
                case 3:
                    parcelfiledescriptor = SafeParcelReader.createParcelable(parcel, header, ParcelFileDescriptor.CREATOR);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(parcel, header);
                    break;
            }
        } while (true);
        // Fails the read if the fields did not finish exactly at end.
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new FileDescriptorParcel(count, parcelfiledescriptor);
    }

    @Override
    public final Object[] newArray(int size) {
        return new FileDescriptorParcel[size];
    }
}
