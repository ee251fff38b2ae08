package app.routing;

import waterway.ManagedArea;
import waterway.TimeMatch;

/** defines the position and time of a vessel at a point along its route */
public class RoutePoint { ///< specifies the point in the graph that corresponds to the vessel's planned location
    /**
     * -1 and null mean the point is not set.
     */
    public long time = -1;
    public ManagedArea node = null;
    public int index = -1;
    public float weight = -1;
    public TimeMatch stop = null;

    RoutePoint() {
    } // RoutePoint

    // Set all members.
    void set(long t, ManagedArea n, int i, float d, TimeMatch m) {
        time = t;
        node = n;
        index = i;
        weight = d;
        stop = m;
    }

    // Copy state from another instance.
    void copyFrom(RoutePoint rhs) {
        // A shallow copy: both objects refer to the same node and stop.
        time = rhs.time;
        node = rhs.node;
        index = rhs.index;
        weight = rhs.weight;
        stop = rhs.stop;
    }
    
} // RoutePoint
