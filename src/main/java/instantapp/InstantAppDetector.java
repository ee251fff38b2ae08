/*
 * Reports whether the app runs as an instant app, caching the answer together with the application
 * context it was computed for.
 */
package instantapp;

import android.content.Context;

import com.google.android.gms.common.util.PlatformVersion;

public class InstantAppDetector {
    private static Context APP_CONTEXT;
    private static Boolean INSTANT_APP;
    
    public static synchronized boolean isInstantApp2(final Context context) {
	    final Context appContext = context.getApplicationContext();
	    // Recomputes when nothing is cached or a different application context is passed;
	    // synchronized keeps both cached fields consistent.
	    if (InstantAppDetector.APP_CONTEXT == null || InstantAppDetector.INSTANT_APP == null || InstantAppDetector.APP_CONTEXT != appContext) {
	        InstantAppDetector.INSTANT_APP = null;
	        // From Android O the package manager answers directly; earlier, the answer is whether
	        // the instant-apps runtime class can be loaded.
	        if (PlatformVersion.isAtLeastO()) {
		        InstantAppDetector.INSTANT_APP = appContext.getPackageManager().isInstantApp();
	        }
	        else {
		        try {
		            context.getClassLoader().loadClass("com.google.android.instantapps.supervisor.InstantAppsRuntime");
		            InstantAppDetector.INSTANT_APP = true;
		        }
		        catch (ClassNotFoundException cnfe) {
		            InstantAppDetector.INSTANT_APP = false;
		        }
	        }
	        InstantAppDetector.APP_CONTEXT = appContext;
	    }
	    return InstantAppDetector.INSTANT_APP;
    }
}
