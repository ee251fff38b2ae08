package ipc;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Base class for the stub pair of remote calls.
 * This class is to be used as client side entity (Binder Remote Proxy)
 */
public class RemoteProxy implements IInterface {

    private final IBinder binder;

    private final String descriptor;

    /**
     * Constructor. Create a new RemoteProxy.
     *
     * @param binder     remote binder the calls are sent to
     * @param descriptor interface descriptor written into each request
     */
    protected RemoteProxy(final IBinder binder, final String descriptor) {
        this.binder = binder;
        this.descriptor = descriptor;
    }

    @Override
    public final IBinder asBinder() {
        return binder;
    }

    /**
     * Transact a message on remote side. The request parcel is always recycled.
     *
     * @param what transaction code
     * @param data Parcel to send to remote side
     * @return reply parcel of the remote side
     * @throws RemoteException if the remote call fails
     */
    protected final Parcel transact(int what, Parcel data) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            binder.transact(what, data, reply, 0);
            // readException rethrows a failure that the remote side wrote into the reply, so a
            // remote error surfaces here as an exception.
            reply.readException();
        } catch (RuntimeException e) {
            // On a runtime failure the caller never receives the reply, so it is recycled before
            // the exception is rethrown.
            reply.recycle();
            throw e;
        } finally {
            data.recycle();
        }
        // The caller owns the returned reply and must recycle it.
        return reply;
    }

    /**
     * Obtains a parcel that already carries the interface token.
     */
    protected final Parcel newRequest() {
        Parcel data = Parcel.obtain();
        // The stub checks this token with enforceInterface before it handles a call.
        data.writeInterfaceToken(descriptor);
        return data;
    }
}
