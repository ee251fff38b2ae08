package app.actcode;

/**
 * Stand-in (Google Play licence check, not rebuilt): the callback through which the licence
 * checker reports its answer to SyncClient.
 */
public interface DbHelper {
    /** The check could not be made (the app's own error, such as a bad package or key). */
    void onError(int errorCode);

    /** The user holds a licence. */
    void onSuccess(int reason);

    /** No licence; 291 asks to try again later. */
    void onFailure(int reason);
}
