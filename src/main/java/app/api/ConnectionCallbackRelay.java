package app.api;

import android.os.Bundle;

/**
 * Forwards client callbacks to an attached helper; attach must come before any callback fires.
 */
public final class ConnectionCallbackRelay implements u0.f_2.b_2, u0.f_2.c_2 {
	private ClientConnectionHelper helper;
    public final u0.a_2<?> api;
    private final boolean retryOnFailure;

    public ConnectionCallbackRelay(u0.a_2<?> api, boolean retryOnFailure) {
        this.api = api;
        this.retryOnFailure = retryOnFailure;
    }

    /**
     * Fails fast with a message if no helper has been attached.
     */
    private final ClientConnectionHelper requireHelper() {
        x0.o_2.h(this.helper, "Callbacks must be attached to a ClientConnectionHelper instance before connecting the client.");
        return this.helper;
    }

    public final void attach(ClientConnectionHelper helper) {
        this.helper = helper;
    }

    @Override
    public final void e(t0.a_2 connectionResult) {
        // Failures carry the api and retry flag so the helper can decide per api.
        requireHelper().onFailure(connectionResult, this.api, this.retryOnFailure);
    }

    @Override
    public final void f(int cause) {
        requireHelper().f(cause);
    }

    @Override
    public final void i(Bundle connectionHint) {
        requireHelper().i(connectionHint);
    }
}
