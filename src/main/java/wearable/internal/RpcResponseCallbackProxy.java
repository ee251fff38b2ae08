package wearable.internal;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.internal.wearable.b1_2;

/**
 * Client-side binder proxy for the remote IRpcResponseCallback interface.
 */
public final class RpcResponseCallbackProxy extends com.google.android.gms.internal.wearable.a_2 {

    RpcResponseCallbackProxy(IBinder ibinder) {
        super(ibinder, "com.google.android.gms.wearable.internal.IRpcResponseCallback");
    }

    /**
     * Sends the success flag and payload as transaction code 1; data may be null. Throws
     * RemoteException if the remote side is gone.
     */
    public final void sendResponse(boolean flag, byte data[]) throws RemoteException {
        Parcel parcel = i();
        b1_2.c(parcel, flag);
        parcel.writeByteArray(data);
        f(1, parcel);
    }
}
