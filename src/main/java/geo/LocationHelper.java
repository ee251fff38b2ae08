package geo;

import android.location.Location;
import android.location.LocationManager;

/** Location look-ups that StService starts from. */
public class LocationHelper {

    /** The newest last known location of any provider, or null when none has one. */
    public static Location getLastKnownLocation(LocationManager locationManager) {
        Location newest = null;
        // Asks every provider, enabled or not.
        for (String provider : locationManager.getAllProviders()) {
            Location location = locationManager.getLastKnownLocation(provider);
            // Compares fix times in milliseconds; on a tie the provider seen first is kept.
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        return newest;
    }
}
