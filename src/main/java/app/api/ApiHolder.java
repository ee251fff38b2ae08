/*
 * Immutable bundle of a zai client, its integer client id and the GoogleApi it came with, all held
 * in public final fields.
 */
package app.api;

import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.common.api.internal.zai;

public final class ApiHolder {
    public final zai client;
    public final GoogleApi<?> apiOptions;
    public final int clientId;

    public ApiHolder(zai client, int clientId, GoogleApi<?> apiOptions) {
        this.apiOptions = apiOptions;
        this.client = client;
        this.clientId = clientId;
    }
}
