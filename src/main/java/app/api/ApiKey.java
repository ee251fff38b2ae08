/*
 * Immutable key that identifies an Api together with its options and a name, for use in hash-based
 * maps; equals compares all three fields and the hash is computed once.
 */
package app.api;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.internal.Objects;

public final class ApiKey<O extends Api.ApiOptions> {
    private final Api<O> api;
    private final O options;
    private final String name;
    private final int hashValue;

    private ApiKey(Api<O> api, O options, String name) {
        this.api = api;
        this.options = options;
        this.name = name;
        // Computed once here; every field is final, so the hash always agrees with equals.
        this.hashValue = Objects.hashCode(api, options, name);
    }

    public static <O extends Api.ApiOptions> ApiKey<O> of(Api<O> api, O options, String name) {
        return new ApiKey<>(api, options, name);
    }

    public final String getName() {
        // Returns the api's zad() value, not the name field stored in this key.
        return this.api.zad();
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof ApiKey)) {
            return false;
        }
        ApiKey<?> apiKey = (ApiKey<?>) obj;
        // Objects.equal is null-aware, so a null option or name matches only another null.
        if (!Objects.equal(this.api, apiKey.api) || !Objects.equal(this.options, apiKey.options) || !Objects.equal(this.name, apiKey.name)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        return this.hashValue;
    }
}
