package ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Base class for the stub pair of remote calls.
 * This class is to be used as server side entity (Binder Remote Stub)
 */
public class RemoteStub extends Binder implements IInterface {

    /**
     * Constructor. Create a new RemoteStub.
     *
     * @param descriptor interface descriptor
     */
    protected RemoteStub(String descriptor) {
        // attachInterface lets queryLocalInterface return this object to callers in the same
        // process.
        attachInterface(this, descriptor);
    }

    /**
     * IBinder
     *
     * @return this
     */
    @Override
    public final IBinder asBinder() {
        return this;
    }

    /**
     * The default handles nothing. Subclasses return true for the codes they handle.
     */
    protected boolean handleTransaction(final int code, final Parcel data, final Parcel reply, final int flags) {
        return false;
    }

    /**
     * Reads a message (transacted) sent from client
     *
     * @param code    context
     * @param data    contains a message (if any)
     * @param reply   can be written by the callee
     * @param options transaction flags
     * @return true if the message was successfully processed, otherwise false.
     */
    @Override
    public final boolean onTransact(final int code, final Parcel data, final Parcel reply, final int options)
        throws RemoteException {
        // code = the id which identifies the method which was called on the client
        if (code > IBinder.LAST_CALL_TRANSACTION) { // 16777215
            // Codes above LAST_CALL_TRANSACTION are system transactions, which Binder's default
            // handling tries first.
            if (super.onTransact(code, data, reply, options)) {
                return true;
            }
        } else {
            // This throws SecurityException when the request token does not match this stub's
            // descriptor.
            data.enforceInterface(getInterfaceDescriptor());
        }
        // System codes that Binder did not handle also reach the subclass here.
        return handleTransaction(code, data, reply, options);
    }
}
