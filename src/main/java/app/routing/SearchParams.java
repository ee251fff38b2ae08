package app.routing;

import app.core.LatLng;
import app.core.Vec3;

/**
 * The planner's state at a point of the search: the heading of travel, the speed limit there
 * (1E37 for none), the current along the heading, the position, the distance and time reached,
 * and the restriction state carried along.
 */
public class SearchParams {
    private float heading;
    private float maxDistance;
    private float ramp;
    private Vec3 spatialPoint;
    private LatLng planarPoint;
    private DistanceTime distanceTime;
    private SearchPoint restriction;

    public SearchParams(float heading, float maxDistance, float ramp, Vec3 spatialPoint, LatLng planarPoint,
                        DistanceTime distanceTime) {
        update(heading, maxDistance, ramp, spatialPoint, planarPoint, distanceTime);
        // This is a fresh restriction state, and copies made from this object share it.
        restriction = new SearchPoint();
    }

    /** A copy of sp whose time is set to the given time. */
    public SearchParams(SearchParams sp, long time) {
        // absorb copies the distance-time, so setting its time here leaves sp unchanged.
        absorb(sp);
        distanceTime.time = time;
    }

    public float getHeading() {
        return heading;
    }

    public float getMaxDistance() {
        return maxDistance;
    }

    public float getRamp() {
        return ramp;
    }

    public Vec3 getSpatialPoint() {
        return spatialPoint;
    }

    public LatLng getPlanarPoint() {
        return planarPoint;
    }

    public DistanceTime getDistanceTime() {
        return distanceTime;
    }

    public SearchPoint getRestriction() {
        return restriction;
    }

    /** Moves the state to a new point; the position and distance-time are copied. */
    public void update(float heading, float maxDistance, float ramp, Vec3 spatialPoint, LatLng planarPoint,
                       DistanceTime distanceTime) {
        this.heading = heading;
        this.maxDistance = maxDistance;
        this.ramp = ramp;
        // These are copies, so the caller may keep changing its own objects after the call.
        this.spatialPoint = new Vec3(spatialPoint);
        this.planarPoint = new LatLng(planarPoint);
        this.distanceTime = new DistanceTime(distanceTime);
    }

    /** Moves the state to a new point and takes on the restriction state reached there. */
    public void advance(float heading, float maxDistance, float ramp, Vec3 spatialPoint, LatLng planarPoint,
                        DistanceTime distanceTime, SearchPoint restriction) {
        update(heading, maxDistance, ramp, spatialPoint, planarPoint, distanceTime);
        // The restriction state is taken by reference, not copied.
        this.restriction = restriction;
    }

    /** Takes over the whole state of sp. */
    public void absorb(SearchParams sp) {
        update(sp.heading, sp.maxDistance, sp.ramp, sp.spatialPoint, sp.planarPoint, sp.distanceTime);
        // This shares sp's restriction state rather than copying it.
        restriction = sp.restriction;
    }
}
