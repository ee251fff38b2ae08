package app.routing;

import java.util.ArrayList;
import java.util.Date;

import app.core.LatLng;
import waterway.Fairway;

/** The planning network of a route: one Endpoint per waypoint and one RouteLeg between each pair. */
public class Grid {
    /** When the route starts; the first leg is timed from here. */
    public final Date startDate;
    /**
     * Endpoints are kept in the order they are added, and nothing here ties them to the legs.
     */
    private final ArrayList<Endpoint> endpoints = new ArrayList<>();
    private final ArrayList<RouteLeg> legs = new ArrayList<>();
    /**
     * This holds every leg whose planning has run, in the order addPlannedLeg was called,
     * including blocked or failed ones.
     */
    private final ArrayList<RouteLeg> plannedLegs = new ArrayList<>();

    public Grid(long startMillis) {
        startDate = new Date(startMillis);
    }

    public Endpoint addEndpoint(String name, int index, LatLng position, Fairway fairway, double distance) {
        Endpoint endpoint = new Endpoint(name, index, position, fairway, distance);
        endpoints.add(endpoint);
        return endpoint;
    }

    /** Adds the leg from a to b, in route order. */
    public RouteLeg connect(Endpoint a, Endpoint b) {
        // Legs are stored in call order, so connect must be called in route order for getLeg(i) to
        // be the i-th leg.
        RouteLeg leg = new RouteLeg(this, a, b);
        legs.add(leg);
        return leg;
    }

    public int getEndpointCount() {
        return endpoints.size();
    }

    public int getLegCount() {
        return legs.size();
    }

    public RouteLeg getLeg(int index) {
        return legs.get(index);
    }

    /** Records a leg whose planning has run, whatever its outcome. */
    void addPlannedLeg(RouteLeg leg) {
        plannedLegs.add(leg);
    }
}
