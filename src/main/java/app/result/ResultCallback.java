/*
 * A binder interface for delivering an int result code and an optional Bundle. ResultCallbackStub
 * is the receiving side: it registers itself under a descriptor and, in onTransact, unpacks
 * transaction code 1 into onReceiveResult. asInterface returns the local object when the binder
 * lives in this process, and otherwise wraps it in ResultCallbackProxy.
 */
package app.result;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ResultCallback extends IInterface {
    void onReceiveResult(int resultCode, Bundle resultData);

    public abstract class ResultCallbackStub extends Binder implements ResultCallback {
        /**
         * Both sides must use this exact string, because it is checked by enforceInterface and
         * returned for the descriptor query.
         */
        private static final String DESCRIPTOR = "android.support.v4.os.IResultReceiver";

        private static class ResultCallbackProxy implements ResultCallback {
            private IBinder remote;

            ResultCallbackProxy(IBinder iBinder) {
                this.remote = iBinder;
            }

            public IBinder asBinder() {
                return this.remote;
            }

            public void onReceiveResult(int i, Bundle bundle) {
            }
        }

        public ResultCallbackStub() {
            // Registering the descriptor lets queryLocalInterface return this object to callers in
            // the same process, so they skip the proxy.
            attachInterface(this, DESCRIPTOR);
        }

        public static ResultCallback asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            // A local interface of another type also falls back to a proxy rather than a failed
            // cast.
            return (queryLocalInterface == null || !(queryLocalInterface instanceof ResultCallback)) ? new ResultCallbackProxy(iBinder) : (ResultCallback) queryLocalInterface;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int i, Parcel parcel, Parcel parcel2, int i2) throws RemoteException {
            // For the code checked next, the stub writes its descriptor into the reply. Any other
            // code besides 1 goes to Binder's default handling.
            if (i != 1) {
                if (i != 1598968902) {
                    return super.onTransact(i, parcel, parcel2, i2);
                }
                parcel2.writeString(DESCRIPTOR);
                return true;
            }
            // Throws SecurityException if the parcel's interface token does not match the
            // descriptor.
            parcel.enforceInterface(DESCRIPTOR);
            // The layout is the result code, then an int flag, and a Bundle follows only when the
            // flag is nonzero. For example, code 5 with flag 0 calls onReceiveResult(5, null).
            onReceiveResult(parcel.readInt(), parcel.readInt() != 0 ? Bundle.CREATOR.createFromParcel(parcel) : null);
            return true;
        }
    }
}
