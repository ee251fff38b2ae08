package app.routing;

/** describes the search limits the planning algorithm is exploring. */
public class Bounds { ///< specifies the bounds used while searching for a plan
    /** First lower value. */
    public float minX;

    /** Second lower value. */
    public float minY;

    /** First upper value. */
    public float maxX;

    /** Second upper value. */
    public float maxY;


    // Initialize the members
    public Bounds(float lowerLng, float lowerLat, float upperLng, float upperLat) {
        // X holds the lower longitude and Y the lower latitude; the same mapping applies to the
        // upper values.
        minX = lowerLng;
        minY = lowerLat;
        maxX = upperLng;
        maxY = upperLat;
    } // Bounds

    // Initialize the members
    public Bounds() {
        minX = 0.0f;
        minY = 0.0f;
        maxX = 0.0f;
        maxY = 0.0f;
    }
    
    // Initialize the members from other bounds
    public Bounds(Bounds b) {
        // Copies the values, so later changes to b do not affect this object.
        minX = b.minX;
        minY = b.minY;
        maxX = b.maxX;
        maxY = b.maxY;
    } // Bounds

    // Initialize the members
    public void set(float lowerLng, float lowerLat, float upperLng, float upperLat) {
        // Updates the values in place so the object can be reused without allocating a new one.
        minX = lowerLng;
        minY = lowerLat;
        maxX = upperLng;
        maxY = upperLat;
    } // set

    // copy other bounds into this one
    public void copyFrom(Bounds b) {
        // Same field mapping as the copy constructor; reusing this object avoids an allocation.
        minX = b.minX;
        minY = b.minY;
        maxX = b.maxX;
        maxY = b.maxY;
    } // copyFrom

} // class Bounds
