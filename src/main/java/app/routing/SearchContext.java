package app.routing;

/**
 * Settings of one planning run: the planning speed, whether fairway speed limits cap it, the
 * water level that NAP clearances are measured from, how long to wait at most for a bridge or
 * lock to open, and the region mask of fairways the route may use.
 */
public class SearchContext {
    /** Water level above NAP, in metres, for clearances given against NAP. */
    float clearance;
    /** The planning speed through the water in metres per second. */
    float minDistance;
    /** Whether fairway speed limits cap the planning speed. */
    boolean limitDistance;
    /** The longest wait for an opening, in seconds. */
    int openingCode;
    /**
     * The constructor leaves lockCode and sideCode at 0.
     */
    int lockCode;
    int sideCode;
    /** Region mask of the fairways the route may use. */
    int planCode;

    /**
     * @param pendingStart whether a start state still has to be applied (the planner does not use it)
     * @param speed the route's planning speed in metres per second
     * @param cacheEnabled whether planned legs may be reused (the planner does not use it)
     * @param regionMask the route's region mask
     */
    public SearchContext(boolean pendingStart, float speed, boolean cacheEnabled, int regionMask) {
        minDistance = speed;
        // This is on by default, so fairway limits cap the planning speed.
        limitDistance = true;
        // A value of 0 puts the water level at NAP.
        clearance = 0.0f;
        // 24 * 3600 = 86400 seconds, so the planner waits up to one day for an opening.
        openingCode = 24 * 3600;
        planCode = regionMask;
    }
}
