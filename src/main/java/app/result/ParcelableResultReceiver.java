/*
 * A Parcelable that carries a result callback across processes as a binder. When it is first
 * written to a parcel it creates a ResultCallbackBinder, whose incoming onReceiveResult calls
 * deliverResult. That call is posted to the handler when one is set, and otherwise runs directly
 * on the calling binder thread. A copy read back from a parcel holds whatever asInterface returned
 * and has no handler. deliverResult does nothing here, so subclasses override it to act on
 * results.
 */
package app.result;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;

@SuppressLint({"BanParcelableUsage"})
public class ParcelableResultReceiver implements Parcelable {
    // Rebuilds an instance by reading the strong binder through the parcel constructor.
    public static final Creator<ParcelableResultReceiver> CREATOR = new Creator<ParcelableResultReceiver>() {
        public ParcelableResultReceiver createFromParcel(Parcel parcel) {
            return new ParcelableResultReceiver(parcel);
        }

        public ParcelableResultReceiver[] newArray(int size) {
            return new ParcelableResultReceiver[size];
        }
    };

    final Handler handler;
    final boolean local;
    // Null until the first write to a parcel, or set to the interface obtained from a parcel.
    ResultCallback receiver;

    // Captures the code and data so that they can be delivered later on the handler's thread.
    class ResultDispatch implements Runnable {
        final int resultCode;
        final Bundle resultData;

        ResultDispatch(int i, Bundle bundle) {
            this.resultCode = i;
            this.resultData = bundle;
        }

        public void run() {
            ParcelableResultReceiver.this.deliverResult(this.resultCode, this.resultData);
        }
    }

    class ResultCallbackBinder extends ResultCallback.ResultCallbackStub {
        ResultCallbackBinder() {
        }

        public void onReceiveResult(int resultCode, Bundle resultData) {
            ParcelableResultReceiver parcelableResultReceiver = ParcelableResultReceiver.this;
            if (parcelableResultReceiver.handler != null) {
                parcelableResultReceiver.handler.post(parcelableResultReceiver.new ResultDispatch(resultCode, resultData));
            } else {
                parcelableResultReceiver.deliverResult(resultCode, resultData);
            }
        }
    }

    protected void deliverResult(int resultCode, Bundle resultData) {
    }

    public int describeContents() {
        return 0;
    }

    // asInterface gives the local stub when the binder lives in this process and a proxy
    // otherwise. A null binder leaves receiver null, and writeToParcel then replaces it with a new
    // local binder.
    ParcelableResultReceiver(Parcel parcel) {
        this.local = false;
        this.handler = null;
        this.receiver = ResultCallback.ResultCallbackStub.asInterface(parcel.readStrongBinder());
    }

    public void writeToParcel(Parcel parcel, int i) {
        // Synchronized, so concurrent writes create only one binder and every parcel carries the
        // same one.
        synchronized (this) {
            if (this.receiver == null) {
                this.receiver = new ResultCallbackBinder();
            }
            parcel.writeStrongBinder(this.receiver.asBinder());
        }
    }
}
