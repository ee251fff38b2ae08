package app.api;

import com.google.android.gms.common.api.internal.e1_2;

/**
 * Immutable bundle of a client, its id and its options.
 */
public final class ApiHolder {
    public final e1_2 client;
    public final u0.e_2<?> apiOptions;
    public final int clientId;

    public ApiHolder(e1_2 client, int clientId, u0.e_2<?> apiOptions) {
        this.apiOptions = apiOptions;
        this.client = client;
        this.clientId = clientId;
    }
}
