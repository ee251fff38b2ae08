/*
 * Rebuilds a BoolParcel by reading safe-parcel fields up to the end offset taken from the object
 * header, matching each field by id and skipping ids it does not know.
 */
package wearable.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class BoolParcelCreator implements Parcelable.Creator {

    public BoolParcelCreator() {
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        // end is the absolute offset just past this object, so the loop stops there even if more
        // data follows in the same Parcel.
        int end = SafeParcelReader.validateObjectHeader(parcel);
        // Defaults stand when a field is missing: a parcel holding only field 2 = 5 yields
        // BoolParcel(5, false).
        boolean flag = false;
        int count = 0;
        do {
            if (parcel.dataPosition() >= end) break;
            int header = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(header)) {
                case 2:
                    count = SafeParcelReader.readInt(parcel, header);
                    break;
                case 3:
                    flag = SafeParcelReader.readBoolean(parcel, header);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(parcel, header);
                    break;
            }
        } while (true);
        // Fails the read when the position after the loop is not exactly end.
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new BoolParcel(count, flag);
    }

    @Override
    public final Object[] newArray(int size) {
        return new BoolParcel[size];
    }
}
