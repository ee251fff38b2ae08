/*
 * Rebuilds a NamedValue from a safe-parcel object using the reader in the safeparcel package:
 * field 2 gives an int, field 3 a String, and other ids are skipped until the header's end offset.
 */
package wearable.internal;

import android.os.Parcel;
import android.os.Parcelable;

import safeparcel.SafeParcelReader;

public final class NamedValueCreator implements Parcelable.Creator {

    public NamedValueCreator() {
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        int value = 0;
        // Stays null if field 3 is missing, so the NamedValue constructor can receive a null
        // string.
        String s = null;
        do {
            if (parcel.dataPosition() >= end) break;
            int header = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(header)) {
                case 2:
                    value = SafeParcelReader.readInt(parcel, header);
                    break;
                case 3:
                    s = SafeParcelReader.createString(parcel, header);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(parcel, header);
                    break;
            }
        } while (true);
        // Fails the read if the position after the loop is not exactly end.
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new NamedValue(value, s);
    }

    @Override
    public final Object[] newArray(int size) {
        return new NamedValue[size];
    }
}
