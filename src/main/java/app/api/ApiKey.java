package app.api;

public final class ApiKey<O extends u0.a_2.d_2> {
    private final u0.a_2<O> api;
    private final O options;
    private final String name;
    private final int hashValue;

    /**
     * The hash is computed once here, so the fields must stay final for hashCode to remain valid.
     */
    private ApiKey(u0.a_2<O> api, O options, String name) {
        this.api = api;
        this.options = options;
        this.name = name;
        this.hashValue = x0.n_2.b(api, options, name);
    }

    public static <O extends u0.a_2.d_2> ApiKey<O> of(u0.a_2<O> api, O options, String name) {
        return new ApiKey<>(api, options, name);
    }

    /**
     * Returns the api's name, not the name field passed to the constructor.
     */
    public final String getName() {
        return this.api.d();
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
        // Equality needs all three of api, options and name to match, consistent with the cached
        // hash.
        if (!x0.n_2.a(this.api, apiKey.api) || !x0.n_2.a(this.options, apiKey.options) || !x0.n_2.a(this.name, apiKey.name)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        return this.hashValue;
    }
}
