/*
 * Callbacks that receive either an account accessor with its requested scopes, or a
 * ConnectionResult.
 */
package app.api;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.internal.IAccountAccessor;

import java.util.Set;

public interface ClientCallbacks {
	    void onAccess(IAccountAccessor accountAccessor, Set<Scope> scopes);

	    void onResult(ConnectionResult connectionResult);
	}
