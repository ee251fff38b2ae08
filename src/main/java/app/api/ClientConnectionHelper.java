package app.api;

/**
 * Adds failure handling with the api and retry flag to the base callbacks.
 */
public interface ClientConnectionHelper extends u0.f_2.b_2 {
    void onFailure(t0.a_2 result, u0.a_2<?> api, boolean retryOnFailure);
}
