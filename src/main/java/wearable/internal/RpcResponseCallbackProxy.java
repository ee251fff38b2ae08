/*
 * Wraps an IBinder under the IRpcResponseCallback descriptor and sends one reply made of a boolean
 * and a byte array; WearableListenerRegistration.sendResponse calls it and drops any
 * RemoteException.
 */
package wearable.internal;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.internal.wearable.zza;
import com.google.android.gms.internal.wearable.zzc;

public final class RpcResponseCallbackProxy extends zza {

    RpcResponseCallbackProxy(IBinder ibinder) {
        super(ibinder, "com.google.android.gms.wearable.internal.IRpcResponseCallback");
    }

    public final void sendResponse(boolean flag, byte data[]) throws RemoteException {
        Parcel parcel = zza();
        zzc.zza(parcel, flag);
        // Null data is allowed: Parcel.writeByteArray writes a length of -1 for it.
        parcel.writeByteArray(data);
        zzH(1, parcel);
    }
}
