package app.routing;

/** describes the distance traveled and time of a vessel at a point along its route */
public class DistanceTime { ///< describes the time and location of a ship along its route
    /** The distance traveled to reach this point. */
    public double distance;

    /** The time in milliseconds at this point. */
    public long time;

    DistanceTime() {
        distance = 0.0;
        time = 0;
    } // DistanceTime

    /**
     * Copies both fields, so the new object does not depend on that afterwards.
     */
    DistanceTime(DistanceTime that) {
        distance = that.distance;
        time = that.time;
    } // DistanceTime

    DistanceTime(double dist, long ms) {
        set(dist, ms);
    } // DistanceTime

    /**
     * Distance is in the route's distance unit and ms is in milliseconds; neither value is
     * checked.
     */
    void set(double dist, long ms) {
        this.distance = dist;
        this.time = ms;
    } // set

    void copyFrom(DistanceTime that) {
        this.distance = that.distance;
        this.time = that.time;
    } // copyFrom
}
