package app.actcode;

import android.content.Context;
import android.os.Handler;

/**
 * Stand-in for the Google Play licence checker (the Play licensing service is not rebuilt). It
 * always refuses: once a listener is set, it answers on the main thread with onFailure(NOT_LICENSED).
 */
public class ChartCache {
    // the refusal reason it reports (any reason but 291, "retry", means not licensed)
    private static final int NOT_LICENSED = 561;

    private final Handler mainHandler;

    public ChartCache(Context context, byte[] salt, String serviceKey, String deviceId) {
        mainHandler = new Handler(context.getMainLooper());
    }

    public void setListener(final DbHelper listener) {
        mainHandler.post(new Runnable() {
            public void run() {
                listener.onFailure(NOT_LICENSED);
            }
        });
    }

    /** The licensed user; there is none. */
    public String getUser() {
        return null;
    }
}
