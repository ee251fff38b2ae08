package app.api;

/**
 * Receives a single connection result.
 */
public interface ResultListener {
    void onResult(t0.a_2 connectionResult);
}
