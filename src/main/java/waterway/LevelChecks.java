package waterway;

import app.util.Bearing;

public class LevelChecks {

    // True when the level minus the given draught is not below zero.
    // Unknown and NAP levels always pass.
    public static boolean isLevelReached(float maxdraught, WaterLevel wl) {
        boolean result = true;
        switch (wl.levelType) {
            case UNKNOWN:
                result = true;
                break;
            case NAP:
                result = true;
                break;
            default:
                // The negated form also fails a level that is NaN.
                if (!(wl.level - maxdraught >= 0.0))
                    result = false;
        }
        return result;
    }

    // Stores the clearance for the water level in t and returns whether it is at least vertEps.

    public static boolean applyLevelClearance(Bearing t, WaterLevel wl, float vertEps, float navmapVip) {
        boolean result = true;
        boolean clearanceReached;
        switch (wl.levelType) {
            case UNKNOWN:
                // Only UNKNOWN breaks out of the switch; every other case returns inside it.
                t.setValue(1E37F);  // no height limit
                break;
            case NAP:
                switch (wl.napMode) {
                    case NAPDEFAULT:
                        t.setValue(wl.level - navmapVip);
                        clearanceReached = (t.getValue() - vertEps >= 0.0);
                        return clearanceReached && result;
                    case NAPWATERLEVEL:                            // upper limit is wl.level - clearance
                        t.setValue(wl.level - wl.clearance);
                        clearanceReached = (t.getValue() - vertEps >= 0.0);
                        return clearanceReached && result;
                    case CLEARANCE:
                        t.setValue(wl.clearance);
                        clearanceReached = (t.getValue() - vertEps >= 0.0);
                        return clearanceReached && result;
                    default:   // all other NapModes, including UNKNOWN
                        t.setValue(1E37F);         // no height limit
                        clearanceReached = (t.getValue() - vertEps >= 0.0);
                        return clearanceReached && result;
                }
            default:
                t.setValue(wl.level);
                clearanceReached = (t.getValue() - vertEps >= 0.0);
                return clearanceReached && result;
        }
        // Reached only from UNKNOWN, where the check against 1E37F passes for all finite vertEps.
        clearanceReached = (t.getValue() - vertEps >= 0.0);
        return clearanceReached && result;
    }

}
