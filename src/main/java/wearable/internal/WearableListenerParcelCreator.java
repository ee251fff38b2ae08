/*
 * Reads a WearableListenerParcel back from safe-parcel form: field 1 gives the int, field 2 the
 * binder, and other ids are skipped until the header's end offset. The WearableListenerParcel
 * constructor then resolves the listener from the binder.
 */
package wearable.internal;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import safeparcel.SafeParcelReader;

public final class WearableListenerParcelCreator implements Parcelable.Creator {

    public WearableListenerParcelCreator() {
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        // Ids here start at 1, unlike BoolParcelCreator and IntParcelCreator, which start at 2;
        // they must match WearableListenerParcel.writeToParcel.
        int count = 0;
        // Stays null without a field 2, which the constructor turns into a null listener.
        IBinder ibinder = null;
        do {
            if (parcel.dataPosition() >= end)
                break;
            int header = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(header)) {
                case 1:
                    count = SafeParcelReader.readInt(parcel, header);
                    break;
                case 2:
                    ibinder = SafeParcelReader.readIBinder(parcel, header);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(parcel, header);
                    break;
            }
        } while (true);
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new WearableListenerParcel(count, ibinder);
    }

    @Override
    public final Object[] newArray(int size) {
        return new WearableListenerParcel[size];
    }
}
