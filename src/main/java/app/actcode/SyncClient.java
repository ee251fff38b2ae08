/*
 * Opens a ChartCache connection to the service address named in resources and turns its callbacks
 * into a result code plus message 1234 posted to the caller's Handler. The handler should read
 * getResultCode once that message arrives. connecting is true from construction until any
 * callback.
 */
package app.actcode;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import app.core.R;

public class SyncClient {
    // placeholder key
    private static final byte[] key = new byte[20];
    private SyncListener listener;
    private Handler handler;
    private boolean connecting = false;
    /**
     * Is 0 until a callback sets it: 1001 on success, 2111 or 2112 on failure, and 3000 plus the
     * code on error.
     */
    private int resultCode = 0;
    private ChartCache client;

    public SyncClient(Context context, DeviceId did, Handler handler) {
        this.handler = handler;
        listener = new SyncListener();
        String service_addr = context.getResources().getString(R.string.ActCodeService);
        connecting = true;
        client = new ChartCache(context, key, service_addr, did.buildShortId());
        client.setListener(listener);
    }

    public int getResultCode() {
        return resultCode;
    }

    private class SyncListener implements DbHelper {
        @Override
        public void onError(int errorCode) {
            // For example, errorCode 5 gives 3005.
            resultCode = 3000+errorCode;
            connecting = false;
            SyncClient.this.handler.sendMessage(SyncClient.this.handler.obtainMessage(1234));
        }

        @Override
        public void onSuccess(int userId) {
            resultCode = 1001;
            connecting = false;
            Message msgObj = SyncClient.this.handler.obtainMessage(1234);
            Bundle b = new Bundle();
            // Only the success message carries data: the client's user, under "Gebruiker".
            b.putString("Gebruiker", SyncClient.this.client.getUser());
            msgObj.setData(b);
            SyncClient.this.handler.sendMessage(msgObj);
        }

        @Override
        public void onFailure(int errorCode) {
            // Only errorCode 291 maps to 2111; every other failure maps to 2112.
            resultCode = (errorCode == 291) ? 2111 : 2112;
            connecting = false;
            SyncClient.this.handler.sendMessage(SyncClient.this.handler.obtainMessage(1234));
        }
    }
}
