package app.api;

import com.google.android.gms.common.api.Scope;

import java.util.Set;

/**
 * Receives account access with scopes, and connection results.
 */
public interface ClientCallbacks {
	    void onAccess(x0.j_2 accountAccessor, Set<Scope> scopes);

	    void onResult(t0.a_2 connectionResult);
	}
