package app.core;

import android.graphics.Point;

import app.util.Accumulator;
import app.util.Bearing;

/**
 * Shared geometry utility methods.
 */
public class GeometryUtils
{
    // --- Vector length ---

    public static double vectorLength(Vec2 v)
        {return Math.sqrt(v.x*v.x + v.y*v.y);}

    public static double vectorLength3D(Vec3 v)
        {return Math.sqrt(v.x*v.x + v.y*v.y + v.z*v.z);}

    public static float floatVectorLength(FloatPoint v)
        {return (float) Math.sqrt(v.x*v.x + v.y*v.y);}

    public static float floatVectorLength3D(Point3F v)
        {return (float) Math.sqrt(v.x*v.x + v.y*v.y + v.z*v.z);}

    public static double squaredVectorLength(Vec2 v)
        {return v.x*v.x + v.y*v.y;}

    public static double squaredVectorLength3D(Vec3 v)
        {return v.x*v.x + v.y*v.y + v.z*v.z;}

    // --- Linear interpolation ---

    /** Linear interpolation between two values by the factor c. */
    public static double lerp(double a, double b, double c)
        {return a + c*(b - a);}

    /** Linear interpolation between two longs. */
    public static long lerpLong(long a, long b, float c)
        {return a + (long)(c*(double)(b - a));}

    /** Linear interpolation between two Vec3s, writing result to out. */
    public static void lerp3D(Vec3 out, Vec3 a, Vec3 b, double c)
    {
        out.x = a.x + c*(b.x - a.x);
        out.y = a.y + c*(b.y - a.y);
        out.z = a.z + c*(b.z - a.z);
    }

    // --- Polygon/rectangle intersection ---

    /**
     * Test whether the segment e-f touches the quadrilateral a, b, d, c: either an end point
     * lies within the bounds a.x..b.x, a.y..c.y or the segment crosses one of the four sides.
     */
    public static boolean quadIntersectsRect(Point a, Point b, Point c, Point d, Point e, Point f)
    {
        // Bounds use a.x..b.x and a.y..c.y, so a must be the minimum corner, b must share a's y,
        // and c must share a's x.
        return pointInBounds(a.x, b.x, a.y, c.y, e) ||
            pointInBounds(a.x, b.x, a.y, c.y, f) ||
            segmentsIntersect(e, f, a, b) ||
            segmentsIntersect(e, f, b, d) ||
            segmentsIntersect(e, f, d, c) ||
            segmentsIntersect(e, f, c, a);
    }

    // --- Normalization ---

    /**
     * Return a normalized direction vector for the given vector.
     *
     * @param v The vector to normalize.
     * @return  The resulting direction vector.
     */
    public static Vec2 normalize2D(Vec2 v)
    {
        // A zero vector gives an infinite scale and NaN components.
        double scale = 1 / Math.sqrt(v.x*v.x + v.y*v.y);
        return new Vec2(v.x*scale, v.y*scale);
    }

    /**
     * Return a normalized direction vector for the given vector.
     *
     * @param out receives the resulting normalized direction vector.
     * @param v The vector to normalize.
     */
    public static void normalize3D(Vec3 out, Vec3 v)
    {
        // A zero vector gives NaN components.
        double scale = 1 / Math.sqrt(v.x*v.x + v.y*v.y + v.z*v.z);
        out.x = v.x*scale;
        out.y = v.y*scale;
        out.z = v.z*scale;
    }

    /**
     * Normalize a float vector.
     *
     * @param out    receives the normalized direction vector.
     * @param v      The vector to normalize.
     */
    public static void normalizeFloat2D(FloatPoint out, FloatPoint v)
    {
        // A zero vector gives NaN components.
        float scale = 1.0f / (float) Math.sqrt(v.x*v.x + v.y*v.y);
        out.x = v.x*scale;
        out.y = v.y*scale;
    }

    // --- Point in polygon ---

    /**
     * Determine if an int point is inside a polygon built from int edge entries.
     *
     * @param point      The point to check.
     * @param edges      Array of CornerPoint edges defining the region.
     * @param edgeCount  The number of edges to check.
     * @return           {@code true} if the point is inside the polygon.
     */
    public static boolean pointInScanPolygon(Point point, CornerPoint[] edges, int edgeCount)
    {
        int intersectionCount = 0;

        for (int i = edgeCount - 1; i >= 0; i--)
        {
            CornerPoint edge = edges[i];
            // Even-odd rule: count the edges that cross the point's scanline strictly left of the
            // point. Horizontal edges are skipped because their slope is unused. The half-open
            // test minY <= y < maxY counts a vertex shared by two edges only once.
            if (!edge.horizontal && point.y >= edge.minY && point.y < edge.maxY &&
                edge.point.x + (point.y - edge.point.y) * edge.slope < point.x)
                intersectionCount++;
        }

        // An odd crossing count means the point is inside. For example, one crossing means inside
        // and two crossings mean outside.
        return (intersectionCount & 1) != 0;
    }

    /**
     * Determine if a double point is inside a polygon built from GeodesicResult edge entries.
     *
     * @param point      The point to check.
     * @param edges      Array of GeodesicResult edges defining the region.
     * @param edgeCount  The number of edges to check.
     * @return           {@code true} if the point is inside the polygon.
     */
    public static boolean pointInDoublePolygon(Vec2 point, GeodesicResult[] edges, int edgeCount)
    {
        int intersectionCount = 0;

        for (int i = edgeCount - 1; i >= 0; i--)
        {
            GeodesicResult edge = edges[i];
            // valid, distance, longitude and height are read as horizontal, minY, maxY and inverse
            // slope, as set by prepareDoubleEdges.
            if (!edge.valid && point.y >= edge.distance && point.y < edge.longitude &&
                edge.point.x + (point.y - edge.point.y) * edge.height < point.x)
                intersectionCount++;
        }

        return (intersectionCount & 1) != 0;
    }

    // --- Bounding checks ---

    public static boolean pointInBounds(int a, int b, int c, int d, Point e)
    {
        // Lower bounds are inclusive and upper bounds exclusive, so a point on the right or bottom
        // edge is outside.
        return e.x >= a && e.x < b && e.y >= c && e.y < d;
    }

    /**
     * @param box The bounding box.
     * @param p The point to test.
     * @return  {@code true} if p lies within the bounding box.
     */
    public static boolean boundingBoxContains(BoundingBox box, Vec2 p)
    {
        // Half-open like pointInBounds. A point on maxX or maxY is not contained.
        return p.x >= box.minX && p.x < box.maxX &&
            p.y >= box.minY && p.y < box.maxY;
    }

    // --- Orientation ---

    /**
     * Return the orientation of three points.
     *
     * @param p the first point.
     * @param q the second point.
     * @param r the third point.
     * @return  -1 or 1 for the two turn directions, 0 if the points are collinear.
     */
    public static int orientation(FloatPoint p, FloatPoint q, FloatPoint r)
    {
        // Cross product of q - p and r - p, with operands ordered so that its sign gives the turn
        // direction. A zero result means the points are collinear.
        float value = (q.y - p.y) * (r.x - p.x) - (q.x - p.x) * (r.y - p.y);
        return (value < 0.0f) ? -1 : ((value > 0.0f) ? 1 : 0);
    }

    // --- Edge preparation ---

    /**
     * Pre-calculate helper values for faster edge intersection tests (double edges).
     *
     * @param edges      Array of GeodesicResult edge entries with defined points.
     * @param edgeCount  The number of valid edges.
     */
    public static void prepareDoubleEdges(GeodesicResult[] edges, int edgeCount)
    {
        // Edges form a closed ring walked from the last index down to 0. Each edge pairs with the
        // entry above it, and the last entry pairs with edges[0], which closes the polygon.
        // edgeCount must be at least 1.
        GeodesicResult previous = edges[0];

        for (int i = edgeCount - 1; i >= 0; i--)
        {
            GeodesicResult edge = edges[i];

            // The GeodesicResult fields are reused for edge data. azimuth/distance hold the
            // minimum x/y, latitude/longitude hold the maximum x/y, valid marks a horizontal edge,
            // height holds the inverse slope dx/dy, and finished marks a vertical edge.
            // pointInDoublePolygon reads these fields with the same meanings.
            edge.azimuth = Math.min(edge.point.x, previous.point.x);
            edge.distance = Math.min(edge.point.y, previous.point.y);
            edge.latitude = Math.max(edge.point.x, previous.point.x);
            edge.longitude = Math.max(edge.point.y, previous.point.y);

            if (edge.point.y == previous.point.y)
            {
                edge.valid = true;
                edge.height = 0;
            }
            else
            {
                edge.valid = false;
                double delta = previous.point.y - edge.point.y;
                // This is the inverse slope dx/dy, so a scanline at y crosses the edge at point.x
                // + (y - point.y) * height. Horizontal edges are flagged instead of divided, which
                // avoids dividing by a zero delta.
                edge.height = (previous.point.x - edge.point.x) / delta;
            }

            edge.finished = edge.point.x == previous.point.x;
            previous = edge;
        }
    }

    /**
     * Pre-calculate helper values for faster edge intersection tests (int edges).
     *
     * @param edges      Array of CornerPoint edge entries with defined int points.
     * @param edgeCount  The number of valid edges.
     */
    public static void prepareIntEdges(CornerPoint[] edges, int edgeCount)
    {
        // Same ring walk as prepareDoubleEdges. Each edge pairs with the entry above it, and the
        // last entry wraps to edges[0]. This must run before pointInScanPolygon or
        // scanPolygonsIntersect, which read minY, maxY, slope and the flags set here.
        CornerPoint previous = edges[0];

        for (int i = edgeCount - 1; i >= 0; i--)
        {
            CornerPoint edge = edges[i];

            edge.minX = Math.min(edge.point.x, previous.point.x);
            edge.minY = Math.min(edge.point.y, previous.point.y);
            edge.maxX = Math.max(edge.point.x, previous.point.x);
            edge.maxY = Math.max(edge.point.y, previous.point.y);

            if (edge.point.y == previous.point.y)
            {
                edge.horizontal = true;
                edge.slope = 0;
            }
            else
            {
                edge.horizontal = false;
                int delta = previous.point.y - edge.point.y;
                // The cast to float happens before the division, so the slope is not truncated by
                // integer division. For example, dx = 3 and dy = 2 give 1.5, not 1.
                edge.slope = (float) (previous.point.x - edge.point.x) / delta;
            }

            edge.vertical = edge.point.x == previous.point.x;
            previous = edge;
        }
    }

    // --- Intersection tests ---

    /**
     * Test whether the two input polygons intersect or one contains the other.
     *
     * @param edges1     Array of the first polygon's edges.
     * @param edgeCount1 The number of edges in the first polygon.
     * @param edges2     Array of the second polygon's edges.
     * @param edgeCount2 The number of edges in the second polygon.
     * @return           {@code true} if the two polygons intersect or one contains the other.
     */
    public static boolean scanPolygonsIntersect(
        CornerPoint[] edges1,
        int edgeCount1,
        CornerPoint[] edges2,
        int edgeCount2)
    {
        Point previousPoint1 = edges1[0].point;

        for (int i = edgeCount1 - 1; i >= 0; i--)
        {
            CornerPoint edge1 = edges1[i];
            Point point1 = edge1.point;

            // Skip degenerate edges whose points are the same, as they would lead to
            // divisions by zero in the segment test
            if (point1 != previousPoint1)
            {
                Point previousPoint2 = edges2[0].point;
                for (int j = edgeCount2 - 1; j >= 0; j--)
                {
                    CornerPoint edge2 = edges2[j];
                    Point point2 = edge2.point;
                    if (point2 != previousPoint2)
                    {
                        // The cheap bounding-box overlap test runs first, so the costlier segment
                        // test only runs for edges whose boxes overlap.
                        if (edge1.maxX >= edge2.minX && edge1.minX <= edge2.maxX &&
                            edge1.maxY >= edge2.minY && edge1.minY <= edge2.maxY &&
                            segmentsIntersect(point1, previousPoint1, point2, previousPoint2))
                            return true;
                    }
                    previousPoint2 = point2;
                }
            }
            previousPoint1 = point1;
        }

        // If no edges cross, the polygons can only touch when one lies wholly inside the other.
        // Testing one vertex of each against the other polygon covers both cases.
        if (pointInScanPolygon(edges1[0].point, edges2, edgeCount2))
            return true;

        if (pointInScanPolygon(edges2[0].point, edges1, edgeCount1))
            return true;

        return false;
    }

    /**
     * Test whether a bounding box intersects a polygon or vice versa.
     *
     * @param box        The bounding box to check.
     * @param edgeCount  The number of edges in the polygon.
     * @param edges      Array of GeodesicResult edges defining the polygon.
     * @return           {@code true} if the bounding box intersects the polygon.
     */
    public static boolean boundingBoxIntersectsPolygon(
        BoundingBox box,
        int edgeCount,
        GeodesicResult[] edges)
    {
        // The box and the polygon overlap when a polygon vertex is in the box, a box corner is in
        // the polygon, or an edge crosses a box side. The checks run from cheapest to costliest.
        for (int i = edgeCount - 1; i >= 0; i--)
        {
            if (boundingBoxContains(box, edges[i].point))
                return true;
        }

        // Create the four corners of the bounding box
        Vec2[] rectangle =
            {
                box.minCorner(),
                new Vec2(box.maxX, box.minY),
                box.maxCorner(),
                new Vec2(box.minX, box.maxY)
            };

        if (pointInDoublePolygon(rectangle[0], edges, edgeCount) ||
            pointInDoublePolygon(rectangle[1], edges, edgeCount) ||
            pointInDoublePolygon(rectangle[2], edges, edgeCount) ||
            pointInDoublePolygon(rectangle[3], edges, edgeCount))
            return true;

        // Check if any of the rectangle segments intersect any of the polygon segments
        for (int i = edgeCount - 1; i >= 0; i--)
        {
            for (int j = 3; j >= 0; j--)
            {
                // A new receiver is made on each pass. Its value is discarded, since only the
                // boolean result is used.
                Vec2 intersection = new Vec2();
                // The modulo wraps the last index back to 0, so the closing side of the rectangle
                // and the closing edge of the polygon are both tested.
                if (segmentIntersection(rectangle[(j + 1) % 4], rectangle[j],
                    edges[(i + 1) % edgeCount].point, edges[i].point, intersection))
                    return true;
            }
        }

        return false;
    }

    // --- Angle operations ---

    /** Wrap angle to -PI..PI interval. */
    public static double wrapAngle(double a)
    {
        // Values already within -PI..PI are returned unchanged, without any floating-point work.
        if (Math.abs(a) > Math.PI)
        {
            // Subtracts the nearest whole number of turns. For example, a = 7 gives floor(7 *
            // 0.159 + 0.5) = 1 and 7 - 6.283 = 0.717. The follow-up checks catch rounding at
            // exactly +-PI.
            a -= (long)Math.floor(a*INV_TWO_PI + 0.5) * DOUBLE_TWO_PI;
            if (a < -Math.PI)
                a += DOUBLE_TWO_PI;
            else if (a > Math.PI)
                a -= DOUBLE_TWO_PI;
        }

        return a;
    }

    public static float wrapAngleFloat(float a)
    {
        if (Math.abs(a) > (float) Math.PI)
        {
            // The int cast limits the turn count to the int range. This is the float version of
            // wrapAngle.
            a -= (int) Math.floor(a*FLOAT_INV_TWO_PI + 0.5f) * FLOAT_TWO_PI;
            if (a < -(float) Math.PI)
                a += FLOAT_TWO_PI;
            else if (a > (float) Math.PI)
                a -= FLOAT_TWO_PI;
        }

        return a;
    }

    /** Wrap angle and return the result in the range [0.0, PI*2]. */
    public static double positiveAngle(double a)
    {
        a = wrapAngle(a);
        // A wrapped result in -PI..0 is shifted by one turn. For example, -PI/2 becomes 3*PI/2.
        return a < 0 ? a + DOUBLE_TWO_PI : a;
    }

    /**
     * Rotate a vector by an angle.
     *
     * @param out  receives the rotated vector.
     * @param v    vector to rotate.
     * @param sin  sine of the angle.
     * @param cos  cosine of the angle.
     */
    public static void rotateVector(FloatPoint out, FloatPoint v, float sin, float cos)
    {
        // The inputs are copied first, so out may be the same object as v.
        float x = v.x;
        float y = v.y;
        // Multiply by rotation matrix using passed sine and cosine
        out.x = x*cos - y*sin;
        out.y = x*sin + y*cos;
    }

    // --- Misc. ---

    /** Returns the angle in radians between two unit vectors. */
    public static double angleBetween(Vec2 a, Vec2 b)
    {
        double value = a.x*b.x + a.y*b.y;

        // Rounding can push the dot product of unit vectors slightly past +-1, where acos would
        // return NaN, so the value is clamped first.
        if (value >= 1)
            return 0;
        return value <= -1 ? Math.PI : Math.acos(value);
    }

    public static double sinSquared(double a)
    {
        double sine = Math.sin(a);
        return sine*sine;
    }

    /** Returns true if value lies between start and end, inclusive, in either order. */
    public static boolean isBetween(float start, float end, float value)
    {
        return start < end ? value >= start && value <= end : value >= end && value <= start;
    }

    public static double square(double a)
    {
        return a*a;
    }

    /**
     * Calculate the midpoint between two double points.
     *
     * @param out  receives the midpoint coordinates.
     * @param p1   first vector to calculate the midpoint from.
     * @param p2   second vector to calculate the midpoint from.
     * @return     half distance as a squared distance.
     */
    public static double midpoint3D(Vec3 out, Vec3 p1, Vec3 p2)
    {
        out.x = 0.5 * (p1.x + p2.x);
        out.y = 0.5 * (p1.y + p2.y);
        out.z = 0.5 * (p1.z + p2.z);
        // Returns the squared distance from the midpoint to p1, which is the squared half-length.
        // For example, p1 = (0,0,0) and p2 = (2,0,0) give 1.
        return squaredDistance3D(out, p1);
    }

    /**
     * Calculate the circumcenter of the triangle p1, p2, shift. The points are made relative
     * to shift before the calculation.
     *
     * @param center   receives the circumcenter coordinates.
     * @param p1       first point to calculate the circumcenter from.
     * @param p2       second point to calculate the circumcenter from.
     * @param shift    third point, used as origin for the other points.
     * @return         squared radius.
     */
    public static double circumsphereRadiusSquared(Vec3 center, Vec3 p1, Vec3 p2, Vec3 shift)
    {
        Vec3 p = new Vec3();
        // Working relative to shift keeps the magnitudes small, and the result is moved back by
        // adding shift at the end.
        p.setDifference(p1, shift);
        double magnitude1 = squaredVectorLength3D(p);

        Vec3 q = new Vec3();
        q.setDifference(p2, shift);
        double magnitude2 = squaredVectorLength3D(q);

        Vec3 vector = new Vec3();
        crossProduct3D(vector, p, q);

        Vec3 centerTemp = new Vec3();
        // p and q are scaled in place, so magnitude1 and magnitude2 must be read before this step.
        // The cross product in vector must also be computed before it.
        p.scale(magnitude2);
        q.scale(magnitude1);
        Vec3 difference = new Vec3();
        difference.setDifference(q, p);
        crossProduct3D(centerTemp, difference, vector);
        // The cross product is zero when p1, p2 and shift are collinear, and the division then
        // yields infinite or NaN coordinates. The factor 2 comes from the circumcentre formula
        // ((|p|^2 q - |q|^2 p) x (p x q)) / (2 |p x q|^2).
        centerTemp.divide(squaredVectorLength3D(vector) * 2);

        center.setSum(centerTemp, shift);

        // The squared radius is measured to p1. Any of the three points would give the same value.
        return squaredDistance3D(center, p1);
    }

    /**
     * Calculate circumsphere center for 4 point vectors.
     *
     * @param center   receives the circumsphere center coordinates.
     * @param origin   first triangle corner to calculate the circumsphere center from.
     * @param triangle2 second triangle corner to calculate the circumsphere center from.
     * @param triangle3 third triangle corner to calculate the circumsphere center from.
     * @param neighbor fourth tetrahedron neighbor to calculate the circumsphere exact center from.
     * @return         squared radius.
     */
    public static double circumsphereCenter(
        Vec3 center,
        Vec3 origin,
        Vec3 triangle2,
        Vec3 triangle3,
        Vec3 neighbor)
    {
        double magnitude0 = squaredVectorLength3D(origin);
        double magnitude1 = squaredVectorLength3D(triangle2);
        double magnitude2 = squaredVectorLength3D(triangle3);
        double magnitude3 = squaredVectorLength3D(neighbor);

        double x1 = origin.x;
        double x2 = triangle2.x;
        double x3 = triangle3.x;
        double x4 = neighbor.x;
        double y1 = origin.y;
        double y2 = triangle2.y;
        double y3 = triangle3.y;
        double y4 = neighbor.y;
        double z1 = origin.z;
        double z2 = triangle2.z;
        double z3 = triangle3.z;
        double z4 = neighbor.z;

        // magnitude0 - magnitude1 is used by all three centre terms, so it is computed once here.
        double magnitudeDiff = magnitude0 - magnitude1;
        double negMagnitude3 = -magnitude3;

        // The determinant is zero when the four points lie in one plane, and then every centre
        // coordinate divides by zero and becomes infinite or NaN. Each centre term is a cofactor
        // expansion of the same 4x4 system, so the sign factors 0.5, -0.5 and 0.5 must stay paired
        // with the term order used here.
        double determinant = -x4*((z1 - z2)*y3 - (y1 - y2)*z3 + (y1*z2 - z1*y2)) +
            ((z1 - z2)*x3 - (x1 - x2)*z3 + (x1*z2 - z1*x2))*y4 -
            ((y1 - y2)*x3 - (x1 - x2)*y3 + (x1*y2 - y1*x2))*z4 +
            ((y1*z2 - z1*y2)*x3 - (x1*z2 - z1*x2)*y3 + (x1*y2 - y1*x2)*z3);

        center.x = (((z1 - z2)*y3 - (y1 - y2)*z3 + (y1*z2 - z1*y2))*negMagnitude3 +
            ((z1 - z2)*magnitude2 - z3*magnitudeDiff + (magnitude0*z2 - z1*magnitude1))*y4 -
            ((y1 - y2)*magnitude2 - y3*magnitudeDiff + (magnitude0*y2 - y1*magnitude1))*z4 +
            ((y1*z2 - z1*y2)*magnitude2 - (magnitude0*z2 - z1*magnitude1)*y3 +
                (magnitude0*y2 - y1*magnitude1)*z3)) * 0.5 / determinant;
        center.y = (((z1 - z2)*x3 - (x1 - x2)*z3 + (x1*z2 - z1*x2))*negMagnitude3 +
            x4*((z1 - z2)*magnitude2 - z3*magnitudeDiff + (magnitude0*z2 - z1*magnitude1)) -
            z4*((x1 - x2)*magnitude2 - x3*magnitudeDiff + (magnitude0*x2 - x1*magnitude1)) +
            ((x1*z2 - z1*x2)*magnitude2 - x3*(z2*magnitude0 - z1*magnitude1) +
                z3*(magnitude0*x2 - x1*magnitude1))) * -0.5 / determinant;
        center.z = (negMagnitude3*((y1 - y2)*x3 - (x1 - x2)*y3 + (x1*y2 - y1*x2)) +
            x4*((y1 - y2)*magnitude2 - y3*magnitudeDiff + (magnitude0*y2 - y1*magnitude1)) -
            y4*((x1 - x2)*magnitude2 - x3*magnitudeDiff + (magnitude0*x2 - x1*magnitude1)) +
            ((x1*y2 - y1*x2)*magnitude2 - x3*(y2*magnitude0 - y1*magnitude1) +
                y3*(magnitude0*x2 - x1*magnitude1))) * 0.5 / determinant;

        // The centre is equidistant from all four points, so the distance to origin gives the
        // squared radius.
        return squaredDistance3D(center, origin);
    }

    /**
     * Computes the cross product.
     *
     * @param  out  receives the resulting cross product between vectors 1 and 2.
     * @param  v1   the first vector.
     * @param  v2   the second vector.
     */
    public static void crossProduct3D(Vec3 out, Vec3 v1, Vec3 v2)
    {
        out.x = v1.y*v2.z - v2.y*v1.z;
        out.y = v1.z*v2.x - v2.z*v1.x;
        out.z = v1.x*v2.y - v2.x*v1.y;
    }

    /** Return distance between 2 double points. */
    public static double distance2D(Vec2 p1, Vec2 p2)
    {
        double dx = p1.x - p2.x;
        double dy = p1.y - p2.y;
        return Math.sqrt(dx*dx + dy*dy);
    }

    /** Return distance between 2 3D double points. */
    public static double distance3D(Vec3 p1, Vec3 p2)
    {
        double dx = p1.x - p2.x;
        double dy = p1.y - p2.y;
        double dz = p1.z - p2.z;
        return Math.sqrt(dx*dx + dy*dy + dz*dz);
    }

    /** Return distance between 2 float points. */
    public static float floatDistance2D(FloatPoint p1, FloatPoint p2)
    {
        float dx = p1.x - p2.x;
        float dy = p1.y - p2.y;
        return (float) Math.sqrt(dx*dx + dy*dy);
    }

    /** Return the minimum distance to a line, together with a percentage indicating at which
     *  position on the line the closest point is located. */
    public static float distanceToLine(FloatPoint a, FloatPoint b, FloatPoint point, Bearing percentage)
    {
        // Calculate the temporary line coordinates and vector
        FloatPoint d = new FloatPoint(b.x - a.x, b.y - a.y);
        FloatPoint v = new FloatPoint(point.x - a.x, point.y - a.y);

        // Determine the percentage, and create a point of projection on line
        float t = floatDot2D(v, d) / floatDot2D(d, d);
        FloatPoint p = FloatPoint.of(a.x + t * d.x, a.y + t * d.y);

        // Return distance from requested point to line
        percentage.set(t);
        return floatDistance2D(point, p);
    }

    /**
     * Return distance between 2 3D float points.
     *
     * @param p1 the first 3D point.
     * @param p2 the second 3D point.
     * @return   the distance between the two 3D points in 3D space.
     */
    public static float floatDistance3D(Point3F p1, Point3F p2)
    {
        // The differences are widened to double before squaring.
        double dx = p1.x - p2.x;
        double dy = p1.y - p2.y;
        double dz = p1.z - p2.z;
        return (float)Math.sqrt(dx*dx + dy*dy + dz*dz);
    }

    /**
     * Return squared distance between 2 double vectors. This saves a sqrt and is much faster for
     * applications that compare distances with a fixed value.
     */
    public static double squaredDistance2D(Vec2 p1, Vec2 p2)
    {
        double dx = p1.x - p2.x;
        double dy = p1.y - p2.y;
        return dx*dx + dy*dy;
    }

    /** Return squared distance between two double points. */
    public static double squaredDistance3D(Vec3 p1, Vec3 p2)
    {
        double dx = p1.x - p2.x;
        double dy = p1.y - p2.y;
        double dz = p1.z - p2.z;
        return dx*dx + dy*dy + dz*dz;
    }

    /** Return squared distance between 2 float points. */
    public static float floatSquaredDistance2D(FloatPoint p1, FloatPoint p2)
    {
        float dx = p1.x - p2.x;
        float dy = p1.y - p2.y;
        return dx*dx + dy*dy;
    }

    /**
     * Calculate the closest distance between a line segment and a point.
     *
     * @param a       first line segment point.
     * @param b       second line segment point.
     * @param point   the point to check the distance to.
     * @param percentage receives the percentage where along the line the closest point is located.
     * @return        the distance from the point to the line segment.
     */
    public static double segmentDistance2D(Vec2 a, Vec2 b, Vec2 point, Accumulator percentage)
    {
        // Build line and project vectors
        Vec2 line = new Vec2(b.x - a.x, b.y - a.y);
        Vec2 point0 = new Vec2(point.x - a.x, point.y - a.y);
        // This is the unnormalised projection. Comparing it with 0 and with |line|^2 before
        // dividing picks the end clamps without a division.
        double t = dot2D(point0, line);

        if (t <= 0)
        {
            percentage.set(0);
            return distance2D(point, a);
        }
        else
        {
            double dot2 = dot2D(line, line);
            // t >= |line|^2 means the projection lies at or beyond b. A zero-length line with t >
            // 0 cannot occur, because t would then be 0 and handled above.
            if (dot2 <= t)
            {
                percentage.set(1);
                return distance2D(point, b);
            }
            else
            {
                t /= dot2;
                point0 = Vec2.of(a.x + t * line.x, a.y + t * line.y);
                percentage.set(t);
                return distance2D(point, point0);
            }
        }
    }

    /**
     * Calculate the closest distance between a double line segment and a point.
     *
     * @param a       first line segment point.
     * @param b       second line segment point.
     * @param point   the 3D point to check the distance to.
     * @param percentage receives the percentage where along the line the closest point is located.
     * @return        the distance from the 3D point to the line segment.
     */
    public static double segmentDistance3D(Vec3 a, Vec3 b, Vec3 point, Accumulator percentage)
    {
        // Build line and project vectors
        Vec3 line = new Vec3(b.x - a.x, b.y - a.y, b.z - a.z);
        Vec3 point0 = new Vec3(point.x - a.x, point.y - a.y, point.z - a.z);
        // Same clamped projection as segmentDistance2D, in three dimensions.
        double t = dot3D(point0, line);

        if (t <= 0)
        {
            percentage.set(0);
            return distance3D(point, a);
        }
        else
        {
            double dot2 = dot3D(line, line);
            if (dot2 <= t)
            {
                percentage.set(1);
                return distance3D(point, b);
            }
            else
            {
                t /= dot2;
                point0 = Vec3.of(a.x + t * line.x, a.y + t * line.y, a.z + t * line.z);
                percentage.set(t);
                return distance3D(point, point0);
            }
        }
    }

    /**
     * Calculate the closest distance between a line segment and a point.
     *
     * @param a       first line segment point.
     * @param b       second line segment point.
     * @param point   the point to check the distance to.
     * @param percentage receives the percentage where along the line the closest point is located.
     * @return        the distance from the point to the line segment.
     */
    public static float floatSegmentDistance2D(FloatPoint a, FloatPoint b, FloatPoint point, Bearing percentage)
    {
        // Build line and project vectors
        FloatPoint line = new FloatPoint(b.x - a.x, b.y - a.y);
        FloatPoint point0 = new FloatPoint(point.x - a.x, point.y - a.y);
        // Same clamped projection as segmentDistance2D, in float.
        float dot2 = floatDot2D(point0, line);

        if (dot2 <= 0)
        {
            percentage.set(0);
            return floatDistance2D(point, a);
        }
        else
        {
            float len2 = floatDot2D(line, line);
            if (len2 <= dot2)
            {
                percentage.set(1);
                return floatDistance2D(point, b);
            }
            else
            {
                float t = dot2 / len2;
                point0 = FloatPoint.of(a.x + t * line.x, a.y + t * line.y);
                percentage.set(t);
                return floatDistance2D(point, point0);
            }
        }
    }

    /**
     * Calculate the signed distance between a plane and a point. The sign of the distance carries
     * information about the half-space in which the point lies relative to the plane.
     *
     * @param plane the plane, of which the xyz values represent a normal to the plane and w the
     *              signed distance to the plane (the dot product between the point position and
     *              the plane's normal vector.
     * @param point the point to check against the plane.
     * @return      the signed distance between the point and the plane. The return value is
     *              positive if the point p is in the half-space into which the plane's normal
     *              vector extends.
     */
    public static double planeSignedDistance(Vec4 plane, Vec3 point)
    {
        // The result is a true distance only when the plane's normal has unit length, as
        // planeFromNormal produces.
        return plane.x*point.x + plane.y*point.y + plane.z*point.z + plane.w;
    }

    /** Return double dot product between 2 double points. */
    public static double dot2D(Vec2 p1, Vec2 p2)
    {
        return p1.x*p2.x + p1.y*p2.y;
    }

    /** Return double dot product between 2 3D double vectors. */
    public static double dot3D(Vec3 v1, Vec3 v2)
    {
        return v1.x*v2.x + v1.y*v2.y + v1.z*v2.z;
    }

    /** Return float dot product between 2 float points. */
    public static float floatDot2D(FloatPoint p1, FloatPoint p2)
        {return p1.x*p2.x + p1.y*p2.y;}

    /**
     * Return the geometrical plane defined by a normal vector and a point in the plane.
     *
     * @param plane    4-element Vec4 which receives x, y, z components of the normal and the
     *                 signed distance w to the point.
     * @param point    the point in the plane.
     * @param normal   the normal to the plane.
     */
    public static void planeFromNormal(Vec4 plane, Vec3 point, Vec3 normal)
    {
        Vec3 normalizedNormal = new Vec3();
        // The normal is normalised so that w, and planeSignedDistance, are in real distance units.
        normalize3D(normalizedNormal, normal);

        plane.copyFrom(normalizedNormal);
        // w is the negated dot product of the normal and a point in the plane, so points in the
        // plane give a signed distance of 0.
        plane.w = -(normalizedNormal.x*point.x + normalizedNormal.y*point.y +
            normalizedNormal.z*point.z);
    }

    /**
     * Return the geometrical plane defined by the three argument points.
     *
     * @param plane    4-element Vec4 which receives x, y, z components of the normal and the
     *                 signed distance w to the point.
     * @param point0   the first point defining the plane.
     * @param point1   the second point defining the plane.
     * @param point2   the third point defining the plane.
     */
    public static void planeFromPoints(Vec4 plane, Vec3 point0, Vec3 point1, Vec3 point2)
    {
        Vec3 line0 = new Vec3(point1.x - point0.x, point1.y - point0.y, point1.z - point0.z);
        Vec3 line1 = new Vec3(point2.x - point0.x, point2.y - point0.y, point2.z - point0.z);

        Vec3 normal = new Vec3();
        // The normal direction follows the order of point0, point1 and point2. Swapping two points
        // flips the sign of every distance. Collinear points give a zero normal, which produces
        // NaN.
        crossProduct3D(normal, line0, line1);

        planeFromNormal(plane, point0, normal);
    }

    /**
     * Check whether the two segments of two integer points intersect.
     *
     * @param point0   start point of the first line segment.
     * @param point1   end point of the first line segment.
     * @param point2   start point of the second line segment.
     * @param point3   end point of the second line segment.
     * @return         true if the two line segments intersect, the method can handle numerical
     *                 problems and returns false if said problems occur.
     */
    public static boolean segmentsIntersect(Point point0, Point point1, Point point2, Point point3)
    {
        int ax = point1.x - point0.x;
        int ay = point1.y - point0.y;
        int bx = point3.x - point2.x;
        int by = point3.y - point2.y;

        // Avoid numerical problems by dividing by the larger component
        float h, i, j, k;
        // Dividing by the larger of the two components keeps k within -1..1 for a non-zero
        // segment.
        if (Math.abs(ay) <= Math.abs(ax))
        {
            k = (float)ay / ax;
            h = point2.y - point0.y + (point0.x - point2.x) * k;
            i = by;
            j = bx * k;
        }
        else
        {
            k = (float)ax / ay;
            h = point2.x - point0.x + (point0.y - point2.y) * k;
            i = bx;
            j = by * k;
        }

        // t is the position along the second segment, where 0 is point2 and 1 is point3. A
        // parallel pair gives j - i = 0 and a non-finite t, which fails the range test.
        float t = h / (j - i);

        if (t >= 0 && t <= 1)
        {
            if (Math.abs(by) <= Math.abs(bx))
            {
                k = (float)by / bx;
                h = point0.y - point2.y + (point2.x - point0.x) * k;
                i = ay;
                j = ax * k;
            }
            else
            {
                k = (float)bx / by;
                h = point0.x - point2.x + (point2.y - point0.y) * k;
                i = ax;
                j = ay * k;
            }

            // s is the position along the first segment. Both positions must lie within 0..1 for
            // the segments themselves to cross, not merely the lines through them.
            float s = h / (j - i);

            if (s >= 0 && s <= 1)
            {
                int x = (int)(point2.x + bx * t);
                int y = (int)(point2.y + t * by);

                // Check whether this is a valid result
                if (Float.isInfinite(x) || Float.isNaN(x) || Float.isInfinite(y) || Float.isNaN(y))
                    return false;

                return true;
            }
        }

        return false;
    }

    /**
     * Check whether the two segments of four points intersect.
     *
     * @param line0    start point of the first line segment.
     * @param line1    end point of the first line segment.
     * @param line2    start point of the second line segment.
     * @param line3    end point of the second line segment.
     * @param intersection receives the intersection point, or unchanged in case of no intersection.
     * @return         true if the two line segments intersect, the method can handle numerical
     *                 problems and returns false if said problems occur.
     */
    public static boolean segmentIntersection(Vec2 line0, Vec2 line1, Vec2 line2, Vec2 line3, Vec2 intersection)
    {
        double s1x = line1.x - line0.x;
        double s1y = line1.y - line0.y;
        double s2x = line3.x - line2.x;
        double s2y = line3.y - line2.y;

        // Avoid numerical problems by dividing by the larger component
        double h, i, j, k;
        // Dividing by the larger component keeps k within -1..1 for a non-zero segment. A
        // zero-length first segment gives NaN, which then fails the range tests.
        if (Math.abs(s1y) <= Math.abs(s1x))
        {
            k = s1y / s1x;
            h = line2.y - line0.y + (line0.x - line2.x) * k;
            i = s2y;
            j = s2x * k;
        }
        else
        {
            k = s1x / s1y;
            h = line2.x - line0.x + (line0.y - line2.y) * k;
            i = s2x;
            j = s2y * k;
        }

        // t locates the crossing on segment line2-line3, with 0 at line2 and 1 at line3. t is
        // outside 0..1 when the lines meet beyond that segment.
        double t = h / (j - i);

        if (t >= 0 && t <= 1)
        {
            if (Math.abs(s2y) <= Math.abs(s2x))
            {
                k = s2y / s2x;
                h = line0.y - line2.y + (line2.x - line0.x) * k;
                i = s1y;
                j = s1x * k;
            }
            else
            {
                k = s2x / s2y;
                h = line0.x - line2.x + (line2.y - line0.y) * k;
                i = s1x;
                j = s1y * k;
            }

            // s locates the crossing on segment line0-line1. The intersection point is written
            // only when both t and s lie within 0..1.
            double s = h / (j - i);

            if (s >= 0 && s <= 1)
            {
                intersection.x = line2.x + s2x * t;
                intersection.y = line2.y + s2y * t;

                // Check whether this is a valid result
                if (Double.isInfinite(intersection.x) || Double.isNaN(intersection.x) ||
                    Double.isInfinite(intersection.y) || Double.isNaN(intersection.y))
                    return false;

                return true;
            }
        }

        return false;
    }

    /**
     * Find the intersection between lines defined by two segments of four points.
     *
     * @param line0    first point of the first line.
     * @param line1    second point of the first line.
     * @param line2    first point of the second line.
     * @param line3    second point of the second line.
     * @param intersection point that receives the intersection point.
     * @return         {@code true} if the two lines intersect.
     */
    public static boolean lineIntersection(Vec2 line0, Vec2 line1, Vec2 line2, Vec2 line3, Vec2 intersection)
    {
        Vec2 one = new Vec2(line0.x - line1.x, line0.y - line1.y);
        Vec2 two = new Vec2(line2.x - line3.x, line2.y - line3.y);

        double determinantOne = line0.x * line1.y - line0.y * line1.x;
        double determinantTwo = line2.x * line3.y - line2.y * line3.x;
        // The denominator is zero for parallel lines. The result is then infinite, or NaN for
        // coincident lines, and NaN is not rejected by the check below.
        double denominator = one.x * two.y - one.y * two.x;

        // Intersection of the infinite lines, not the segments, so a result outside either segment
        // is still accepted.
        intersection.x = (determinantOne * two.x - one.x * determinantTwo) / denominator;
        intersection.y = (determinantOne * two.y - one.y * determinantTwo) / denominator;

        // Check whether this is a valid result
        if (Double.isInfinite(intersection.x) || Double.isInfinite(intersection.y))
            return false;

        return true;
    }

    private static final double DOUBLE_TWO_PI = Math.PI * 2;
    /**
     * INV_TWO_PI is 1 / (2 * PI). It lets the code multiply instead of divide.
     */
    private static final double INV_TWO_PI = 0.15915494309189535;
    /**
     * These are the float counterparts used by wrapAngleFloat.
     */
    private static final float FLOAT_TWO_PI = 6.2831855f;
    private static final float FLOAT_INV_TWO_PI = 0.15915494f;
}
