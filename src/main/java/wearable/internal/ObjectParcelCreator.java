/*
 * Reads a safe-parcel object back into an ObjectParcel, taking the int from field 2 and the
 * payload from field 3, and skipping unknown ids so that extra fields from a writer do not break
 * the read.
 */
package wearable.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.wearable.internal.zzdd;

public final class ObjectParcelCreator implements Parcelable.Creator {

    public ObjectParcelCreator() {
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        int count = 0;
        // Null until field 3 is seen, so an object written without a payload yields a null
        // payload.
        zzdd payload = null;
        do {
            if (parcel.dataPosition() >= end) break;
            int header = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(header)) {
                case 2:
                    count = SafeParcelReader.readInt(parcel, header);
                    break;
                case 3:
                    // The payload is rebuilt with zzdd's own creator.
                    payload = SafeParcelReader.createParcelable(parcel, header, zzdd.CREATOR);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(parcel, header);
                    break;
            }
        } while (true);
        // Fails the read if the position after the loop is not exactly end.
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new ObjectParcel(count, payload);
    }

    @Override
    public final Object[] newArray(int size) {
        return new ObjectParcel[size];
    }
}
