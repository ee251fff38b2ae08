/*
 * Maps between image pixel coordinates and ellipsoidal latitude/longitude by combining a Mercator
 * or transverse Mercator projection, chosen by a Projection, with a 2D affine fit.
 * calibrateTwoPoint or calibrateThreePoint stores the tie points through init, then fits a scale
 * and rotation (fitLinear, or fitTriangle through calibrate and solveRotation). setTransforms then
 * fills the two AffineTransform instances that every later pixel/projected conversion shares.
 * Going from pixels to geography applies inverseTransform and then an inverse projection; the
 * reverse path projects and applies forwardTransform, and transformTo chains one calibration into
 * another. Static helpers convert between geodetic and earth-centred cartesian coordinates, with y
 * negated relative to longitude, and build local north/east/up frames; estimateAccuracy samples a
 * 5x5 pixel grid into cartesian points and fits their bounding sphere with the nested
 * SphereSolver.
 */
package app.map;

import java.util.Random;

import app.geo.GeoPoint;
import app.core.AffineMatrix;
import app.core.GeoUtils;
import app.core.GeometryUtils;
import app.core.LatLng;
import app.core.LatLonHeight;
import app.core.TransformUtil;
import app.core.Vec2;
import app.core.Vec3;
import app.core.Vec4;
import app.util.Accumulator;

public class GeodeticCalibration 
{    
    /**
     * Set to 2 by calibrateTwoPoint and 3 by calibrateThreePoint.
     */
    private int calibrationType;
    
    /**
     * Reference-side coordinates of the tie points in projected units; refPoint3 is a zero vector
     * after a two-point calibration.
     */
    private Vec2 refPoint1;
    private Vec2 refPoint2;
    private Vec2 refPoint3;
    
    /**
     * Pixel coordinates paired index by index with refPoint1 to refPoint3.
     */
    private Vec2 pixelPoint1;
    private Vec2 pixelPoint2;
    private Vec2 pixelPoint3;
    
    
    /**
     * Last values written by setTransforms: the per-axis scale vector itself and the rotation
     * angle in radians, taken as atan2 of the fitted sine and cosine.
     */
    private Vec2 scale;
    private double rotation;
    
    /**
     * Image size in pixels; it fixes the corner accessors and the sampling grid of
     * estimateAccuracy.
     */
    private int height;
    private int width;
    
    //pre-translation, 2x2 linear part and translation
    private class AffineTransform
    {
        /**
         * The linear part is stored row then column: applyAffine builds out.x from m00 and m01 and
         * out.y from m10 and m11.
         */
        double m00;
        double m10;
        double m01;
        double m11;
        /**
         * translation holds the very vector passed to setTransforms, so later edits to that object
         * move the transform; preTranslation is always a freshly built negated vector.
         */
        Vec2 translation;
        Vec2 preTranslation;
    }
  
    private final int calibrationTermCount = 6;
    
    /**
     * Both are written together by setTransforms so that inverseTransform is the exact inverse of
     * forwardTransform; they are read by applyAffine and applyAffineInverse.
     */
    private AffineTransform forwardTransform;
    private AffineTransform inverseTransform;
    
    //projection between latitude/longitude and projected coordinates
    private Projection projection;
    
    // true if the calibration has already been established 
    private boolean calibrated;
    
    
   
    //builds the local frame rotation from the sines and cosines of latitude and longitude,
    //translated to the given cartesian point; its columns are the north, east and up axes
    private static void setRotation(AffineMatrix v, double sinLat, double cosLat, double sinLng, double cosLng, Vec3 translation)
    {                                
        double
            sinLat_cosLng = sinLat * cosLng,
            sinLat_sinLng = sinLat * sinLng,
            cosLat_cosLng = cosLat * cosLng,
            cosLat_sinLng = cosLat * sinLng;
    
        // The north column is the derivative of the unit up vector with respect to latitude, and
        // the east column its derivative with respect to longitude divided by cos latitude, both
        // in the negated-y convention of toCartesian. Example: at latitude 0 and longitude 0 the
        // columns are north (0,0,1), east (0,-1,0) and up (1,0,0).
        v.m00 = -sinLat_cosLng;
        v.m10 = sinLat_sinLng;
        v.m20 = cosLat;
        v.m01 = -sinLng;
        v.m11 = -cosLng;
        v.m21 = 0;
        v.m02 = cosLat_cosLng;
        v.m12 = -cosLat_sinLng;
        v.m22 = sinLat;
        // The translation puts the frame origin at the given point, so the matrix maps local
        // north/east/up offsets to earth-centred positions.
        v.setTranslation(translation);
    }
                
    public static void setRotationFromGeo(AffineMatrix v, LatLonHeight geoPos)
    {                
        // The origin is the height-adjusted cartesian position, so the frame sits at the given
        // height along the normal rather than on the ellipsoid surface.
        setRotation(v, Math.sin(geoPos.lat), Math.cos(geoPos.lat), Math.sin(geoPos.lng), Math.cos(geoPos.lng), toCartesianWithHeight(geoPos, null));
    }
    
    //angle of arg1 as seen in the local frame at arg0
    public static double angleBetween(LatLng arg0, LatLng arg1)
    {
        // Both positions lie on the ellipsoid surface; no height enters the angle.
        Vec3 pTo = toCartesian(arg0);
        Vec3 pFrom = toCartesian(arg1);
        
        AffineMatrix r = new AffineMatrix();
        AffineMatrix ri = new AffineMatrix();
        
        // The frame at arg0 is built and then inverted, so transformPoint expresses arg1 as north,
        // east and up offsets from arg0; pFrom is a fresh vector, so transforming it in place is
        // harmless.
        setRotation(r, Math.sin(arg0.lat), Math.cos(arg0.lat), Math.sin(arg0.lng), Math.cos(arg0.lng), pTo);        
        TransformUtil.invert(ri, r);
        
        TransformUtil.transformPoint(pFrom, pFrom, ri);
        
        // x is the north component and y the east component, so the result is 0 when arg1 lies due
        // north, about pi/2 due east and about -pi/2 due west; the up component is ignored.
        return Math.atan2(pFrom.y, pFrom.x);
    }
             
    
    /*
    * constructor
    */
    public GeodeticCalibration()
    {  
        // Both transforms exist from construction, but their coefficients are zero and their
        // vectors null until a calibrate call runs setTransforms.
        forwardTransform = new AffineTransform();
        inverseTransform = new AffineTransform();
        
        // projection stays null until init, so pixelToGeodetic, geodeticToPixel and transformTo
        // need a prior calibrate call.
        projection = null;
        
        calibrated = false;
    }       
     
    /*
    * initialize calibration fit
    */
    private void init(int calibrationType, Vec2 refPoint1, Vec2 refPoint2, Vec2 refPoint3, Vec2 pixelPoint1, Vec2 pixelPoint2, Vec2 pixelPoint3, int width, int height, Projection p)
    {
        // Only stores its arguments; the fit methods read these fields afterwards, so init must
        // run before fitLinear or fitTriangle.
        this.calibrationType = calibrationType;
        
        this.refPoint1 = refPoint1;
        this.refPoint2 = refPoint2;
        this.refPoint3 = refPoint3;        
        
        this.pixelPoint1 = pixelPoint1;
        this.pixelPoint2 = pixelPoint2;
        this.pixelPoint3 = pixelPoint3;
        
        this.height = height;
        this.width = width;
        
        this.projection = p;
    }          

    /*
    * create coordinate mapping from pixels to geographical coords, using linear interpolation in geographical coords
    */
    private void fitLinear()
    {                    
        //scale in units per pixel
        Vec2 normalizedScale = new Vec2((refPoint2.x - refPoint1.x) / (pixelPoint2.x - pixelPoint1.x), (refPoint2.y - refPoint1.y) / -(pixelPoint2.y - pixelPoint1.y));
        
        // The two origins are refPoint1 and pixelPoint1, with sine 0 and cosine 1, so this fit has
        // no rotation. The scale is reference span over pixel span per axis, with the pixel y
        // difference negated: ref x 0 to 1000 over pixel x 0 to 100 gives 10, and ref y 0 to 500
        // over pixel y 100 to 0 gives 500 / 100 = 5. Two pixel points with equal x or equal y make
        // a division by zero.
        setTransforms(refPoint1, pixelPoint1, normalizedScale, 0, 1);
    }
      
    /*
    * create coordinate mapping from pixels to geographical units
    * uses three geographical coordinates, and the pixel coords that correspond to them
    */
    private void fitTriangle()
    throws Exception
    {
        // These accumulators receive the sine and cosine of the fitted rotation from calibrate.
        Accumulator s = new Accumulator();
        Accumulator c = new Accumulator();
        
        Vec2 pixelCenter = new Vec2();
        Vec2 refCenter = new Vec2();
        Vec2 normalizedScale = new Vec2();

        // calibrate puts the reference-point centroid into pixelCenter and the matching pixel-side
        // centroid into refCenter, and setTransforms uses them as its first and second origins; if
        // calibrate throws, setTransforms is skipped and the earlier transforms remain.
        calibrate(pixelCenter, refCenter, normalizedScale, s, c);
        setTransforms(pixelCenter, refCenter, normalizedScale, s.value(), c.value());
    }
    
    /**
     * Finds the fraction t at which c sits along e to f and returns the point at the same fraction
     * along a to b; an affine map keeps such ratios, so this carries a point across the mapping. t
     * is measured on the longer component of f - e to avoid dividing by a near-zero value: e
     * (0,0), f (4,1), c (2,0.5) gives t = 2 / 4 = 0.5 and dest the midpoint of a and b. When e
     * equals f, both components are zero and t is not finite.
     */
    private void interpolatePoint(Vec2 dest, Vec2 a, Vec2 b, Vec2 c, Vec2 e, Vec2 f)
    {
        Vec2 p = new Vec2(f.x - e.x, f.y - e.y);
        double t = Math.abs(p.x) > Math.abs(p.y) ? (c.x - e.x) / p.x : (c.y - e.y) / p.y;

        dest.x = a.x + (b.x - a.x) * t;
        dest.y = a.y + (b.y - a.y) * t;
    }
    
    /*
    * forward mercator projection
    */
    public static double isometricLatitude(double lat)
    {
        GeodeticEllipsoid ellipsoid = GeodeticEllipsoid.getInstance();
        
        double e = ellipsoid.eccentricity;
        double s = Math.sin(lat);
        double e_s = e * s;
        // a times b to the power e (written as exp(e log b)) is ((1 + sin) / (1 - sin)) * ((1 - e
        // sin) / (1 + e sin))^e, and half its log times the semi-major axis is the Mercator
        // northing. At the equator both factors are 1 and the result is 0; at the poles 1 - s or 1
        // + s is zero and the result is not finite.
        double a = (s + 1.0) / (1.0 - s);
        double b = (1.0 - e_s) / (1.0 + e_s);
                        
        return ellipsoid.semiMajorAxis * 0.5 * Math.log(a * Math.exp(e * Math.log(b)));
    }
    
    /*
    * set up the forward and inverse affine transforms from the two origins, the scale and the rotation (given as sine s and cosine c)
    */
    private void setTransforms(Vec2 v, Vec2 fl, Vec2 r, double s, double c)
    {        
        // Keeps r itself as scale and records the angle for later readers.
        scale = r;
        rotation = Math.atan2(s, c);
        
        // The forward linear part is diag(r.x, r.y) times [[c, s], [s, -c]], a rotation combined
        // with a flip of the second axis, which the negated m11 supplies; forward maps x to M(x -
        // fl) + v.
        forwardTransform.m00 = (r.x * c);
        forwardTransform.m10 = (r.y * s);
        forwardTransform.m01 = (r.x * s);
        forwardTransform.m11 = -(r.y * c);
        // In fitLinear v is refPoint1 itself, so the forward transform shares that object.
        forwardTransform.translation = v;
        forwardTransform.preTranslation = new Vec2(-fl.x, -fl.y);
        
        // These are the closed-form inverse of the matrix above (its determinant is -r.x * r.y),
        // and the inverse maps x to M'(x - v) + fl. Example with r (10,5), s 0, c 1: forward takes
        // fl + (3,2) to v + (30,-10), and inverse takes v + (30,-10) back to fl + (3,2). A zero
        // scale component gives infinite inverse coefficients.
        inverseTransform.m00 = c / r.x;                         
        inverseTransform.m10 = s / r.x;  
        inverseTransform.m01 = s / r.y;
        inverseTransform.m11 = -c / r.y;              
        inverseTransform.translation = fl;
        inverseTransform.preTranslation = new Vec2(-v.x, -v.y);        
    }
    
    /**
     * Computes M(v + preTranslation) + translation into a new vector; v itself is not modified.
     */
    private Vec2 applyAffine(Vec2 v, AffineTransform t)
    {
        Vec2 out = new Vec2();
        
        Vec2 vs = new Vec2(v.x + t.preTranslation.x, v.y + t.preTranslation.y);
        
        out.x = (t.m00 * vs.x) + (t.m01 * vs.y) + t.translation.x;
        out.y = (t.m10 * vs.x) + (t.m11 * vs.y) + t.translation.y;                                    
        
        return out;
    }
    
     /*
     * same computation as applyAffine
     */
     private Vec2 applyAffineInverse(Vec2 v, AffineTransform t)
     {        
        // The direction comes from the transform argument, not from this method: callers pass
        // forwardTransform here and inverseTransform to applyAffine.
        Vec2 out = new Vec2();
        
        Vec2 vs = new Vec2(v.x + t.preTranslation.x, v.y + t.preTranslation.y);
        
        out.x = (t.m00 * vs.x) + (t.m01 * vs.y) + t.translation.x;
        out.y = (t.m10 * vs.x) + (t.m11 * vs.y) + t.translation.y;                                    
        
        return out;
     }
    
    /*
    * inverse mercator projection - get geographical coords from normalized mercator
    */
    private LatLng inverseMercator(Vec2 v, Projection p)
    {
        GeodeticEllipsoid ellipsoid = GeodeticEllipsoid.getInstance();
        
        // L inverts the spherical Mercator northing y = a ln tan(pi/4 + L/2); at y 0 it gives pi/2
        // - 2 atan(1) = 0.
        double L = (Math.PI / 2.0) - (2.0 * Math.atan(Math.exp(-v.y / ellipsoid.semiMajorAxis)));
        
        LatLng r = new LatLng();
        
        double s = 2.0 * L;
        double c = Math.cos(s);
        
        // A series in sin 2L, with a Horner polynomial in cos 2L over the ellipsoid's meridianCoef
        // values, moves L toward the ellipsoidal latitude; at L 0 sin 2L is zero and the latitude
        // stays 0.
        r.lat = 
            L + 
            Math.sin(s) * 
            (
            ellipsoid.meridianCoef1 + 
            c * 
            (ellipsoid.meridianCoef2 + 
            (ellipsoid.meridianCoef3 + 
            (ellipsoid.meridianCoef4 * c)) * 
            c));
        
        
        // Longitude is linear in x and exactly undoes mercatorProject's x = a * (lng -
        // centralMeridian); neither direction uses scaleFactor or latitudeOrigin.
        r.lng = v.x / ellipsoid.semiMajorAxis;
        r.lng += p.centralMeridian;

        return r;
    }
    
    /*
    * inverse transverse mercator transform - get geographical coords from transverse mercator that projection normalizes to
    */
    private LatLng inverseTransverseMercator(Vec2 v, Projection p)
    {
        GeodeticEllipsoid ellipsoid = GeodeticEllipsoid.getInstance();        
                
        //get footprint latitude
        double y = ((v.y / p.scaleFactor) + meridianArcLength(p.latitudeOrigin)) * ellipsoid.meridianInverseScale;
        // The line above removes scaleFactor, adds back the arc length to latitudeOrigin and
        // scales the total arc by meridianInverseScale to an angle; meridianCorrection turns that
        // angle into the footpoint latitude, the latitude whose meridian arc matches the northing.
        // Example: v.y 0 with latitudeOrigin 0 gives angle 0 and footpoint 0.
        y = meridianCorrection(y);
        
        double s_y = Math.sin(y);
        double c_y = Math.cos(y);
        
        // At a footpoint latitude of plus or minus pi/2 the cosine is zero, so this tangent, the
        // series below and the longitude division are not finite.
        double t_y = s_y / c_y;
        
        double n_y = ellipsoid.secondEccentricitySquared * (c_y * c_y);
        double t_y2 = (t_y * t_y);
        // n_y is the second eccentricity squared times cos squared, r_y the prime vertical radius
        // and rho_y the meridian radius at the footpoint; r2_v2_y is the easting over scaleFactor
        // times r_y, and r3_v3_y is its square, the variable of both series.
        double
            e2_s2_y = 1.0 - ellipsoid.eccentricitySquared * (s_y * s_y),
            v_y = Math.sqrt(e2_s2_y),
            r_y = ellipsoid.semiMajorAxis / v_y,
            rho_y = (ellipsoid.semiMajorAxis * (1.0 - ellipsoid.eccentricitySquared)) / (e2_s2_y * v_y),
            r2_v2_y = (v.x / (p.scaleFactor * r_y)),
            r3_v3_y = r2_v2_y * r2_v2_y;
                
        LatLng out = new LatLng();                
        double a = ellipsoid.secondEccentricitySquared;
        
        // Latitude series in even powers of r2_v2_y in Horner form, with factors 1/2, -1/24 and
        // 1/720 on successive terms; with v.x 0 every correction term vanishes and lat equals the
        // footpoint latitude.
        out.lat = y - ((t_y * r_y) / rho_y) * 
        (
            (((3.0 * t_y2) + 5.0 + (10.0 * n_y) - (4.0 * n_y * n_y) - (9.0 * a)) * -0.041666666666666664 +
            ((90.0 * t_y2) + 61.0 + (298.0 * n_y) + (45.0 * t_y2 * t_y2) - (252.0 * a) - (3.0 * n_y * n_y)) * 0.001388888888888889 * r3_v3_y) * r3_v3_y + 0.5
        ) * r3_v3_y;
                            
        // Longitude series in odd powers: r2_v2_y times (1 - r3_v3_y/6 * (...) + r3_v3_y²/120 *
        // (...)), divided by cos of the footpoint latitude; v.x 0 returns centralMeridian exactly.
        out.lng = p.centralMeridian + 
        (
            1.0 + r3_v3_y * 
            (
                (-0.16666666666666666 * (1.0 + ((2.0 *  t_y2) + n_y))) + 
                r3_v3_y * (0.008333333333333333 * (5.0 - (2.0 * n_y) + (28.0 * t_y2) - (3.0 * (n_y * n_y)) + (8.0 * a) + (24.0 * t_y2 * t_y2)))
            )                                                    
        ) * r2_v2_y / c_y;

        return out;
    }
    
    /*
    * project to normalized mercator projection
    */
    public Vec2 mercatorProject(LatLng l, Projection p)
    {
            Vec2 v = new Vec2();
            
            GeodeticEllipsoid ellipsoid = GeodeticEllipsoid.getInstance();
            
            // The offset from the central meridian is not wrapped, so longitudes across the
            // antimeridian give large x.
            double d_l = l.lng - p.centralMeridian;
                            
            v.x = ellipsoid.semiMajorAxis * d_l;
            
            double s_lat = Math.sin(l.lat);
            // Same expression as isometricLatitude: half the log of ((1 + sin) / (1 - sin)) * ((1
            // - e sin) / (1 + e sin))^e, scaled by the semi-major axis.
            v.y = ellipsoid.semiMajorAxis * 0.5 * Math.log(((s_lat + 1.0) / (1.0 - s_lat)) * Math.exp(ellipsoid.eccentricity * Math.log((1.0 - (ellipsoid.eccentricity * s_lat)) / (1.0 + (ellipsoid.eccentricity * s_lat)))));
                      
            return v; 
    }
    
    /*
    * given geographical coords, and projection parameters, give projected coordinates
    */
    public Vec2 project(LatLng l, Projection p)
    {
        // Any projection type other than TRANSVERSEMERCATOR falls through to Mercator;
        // inverseProject and geodeticToPixel use the same split.
        if (p.type == Projection.ProjectionType.TRANSVERSEMERCATOR)
            return transverseMercatorProject(l, p);
        
        return mercatorProject(l, p);
    }
    
    /**
     * Adds a sine series in twice the angle, with cos 2·lat as the Horner variable over the
     * ellipsoid's footpointCoef values; inverseTransverseMercator uses it to go from a scaled arc
     * length to the footpoint latitude, and an input of 0 returns 0.
     */
    private double meridianCorrection(double lat)
    {
        GeodeticEllipsoid ellipsoid = GeodeticEllipsoid.getInstance();
        
        double s = 2.0 * lat;                    
        double c = Math.cos(s);
                        
        return lat + 
        Math.sin(s) * 
        (
            ellipsoid.footpointCoef1 + 
            c * 
            (ellipsoid.footpointCoef2 + 
            (ellipsoid.footpointCoef3 + 
            (ellipsoid.footpointCoef4 * c)) * 
            c)
        );
    }
    
     /*
     * forward transverse mercator projection for calibration
     */
     public Vec2 transverseMercatorProject(LatLng l, Projection p)
     {
        GeodeticEllipsoid ellipsoid = GeodeticEllipsoid.getInstance();
        
        // r_lat is the prime vertical radius, n_lat the second eccentricity squared times cos
        // squared, and r2_d2_lat_lng the square of the longitude offset times cos latitude; s_lng
        // is the meridian arc from the equator, not a longitude, and t_lat is not finite at the
        // poles.
        double                    
            s_lat = Math.sin(l.lat),
            c_lat = Math.cos(l.lat),
            t_lat = s_lat / c_lat,
            
            e2_s2_lat = 1.0 - (ellipsoid.eccentricitySquared * (s_lat * s_lat)),
            r_lat = ellipsoid.semiMajorAxis / Math.sqrt(e2_s2_lat),
            t_lat2 = t_lat * t_lat,
            n_lat = ellipsoid.secondEccentricitySquared * (c_lat * c_lat),
            d_lng = (l.lng) - (p.centralMeridian),
            r2_d2_lat_lng = (d_lng * c_lat) * (d_lng * c_lat),
            s_lng = meridianArcLength(l.lat);
                
        Vec2 r = new Vec2();
        
        // This is a series in (Δλ·cosφ)², with terms up to degree five in x and six in y, scaled
        // by p.scaleFactor.
        r.x = (p.scaleFactor * r_lat) * (((1.0 - t_lat2 + n_lat) * 0.16666666666666666 + (5.0 - (18.0 * t_lat2) + (t_lat2 * t_lat2) + (72.0 * n_lat) - (ellipsoid.secondEccentricitySquared * 58.0)) * 0.008333333333333333 * r2_d2_lat_lng) * r2_d2_lat_lng + 1.0) * (d_lng * c_lat);
        // Northing is the arc length from latitudeOrigin plus an even series in r2_d2_lat_lng with
        // factors 1/2, 1/24 and 1/720, all times scaleFactor. Example: on the central meridian
        // d_lng is 0, so x is 0 and y is scaleFactor times (arc(lat) - arc(latitudeOrigin)), which
        // is 0 at latitudeOrigin.
        r.y = p.scaleFactor * ((s_lng - meridianArcLength(p.latitudeOrigin)) + (r_lat * t_lat * ((((5.0 - t_lat2 + (9.0 * n_lat) + (4.0 * n_lat * n_lat)) * 0.041666666666666664 + (61.0 - (t_lat2 * 58.0) + (t_lat2 * t_lat2) + (600.0 * n_lat) - (ellipsoid.secondEccentricitySquared * 330.0)) * 0.001388888888888889 * r2_d2_lat_lng) * r2_d2_lat_lng + 0.5) * r2_d2_lat_lng)));

        return r;
    }
    
    /*
     * reflects the refpoints through t into q and stores their centroid in p
     * returns true if both coordinates of the centroid are at least tol away from zero
     */
    private boolean checkTriangle(Vec2 q[], Vec2 p, Vec2 t, double tol)
    {
        //reflect refpoints through t
        q[0].x = (t.x * 2.0) - refPoint1.x;
        // Reflecting through t, which is one of the reference points, maps that point onto itself
        // and mirrors the other two through it. Example: refpoints (0,0), (10,0), (0,10) reflected
        // through (10,0) give (20,0), (10,0), (20,-10), with centroid x (20 + 10 + 20) / 3 = 16.67
        // and y -3.33.
        q[1].x = (t.x * 2.0) - refPoint2.x;
        q[2].x = (t.x * 2.0) - refPoint3.x;
                        
        p.x = (q[0].x + q[1].x + q[2].x) * 0.3333333333333333;                
      
        // Returning here leaves stale y values in q and p; calibrate then tries the next point,
        // which overwrites them, or throws.
        if (Math.abs(p.x) < tol)
        {
            //only check in y if x nonzero
            return false;
        }      
        
        q[0].y = (t.y * 2.0) - refPoint1.y;
        q[1].y = (t.y * 2.0) - refPoint2.y;
        q[2].y = (t.y * 2.0) - refPoint3.y;                
        
        p.y = (q[0].y + q[1].y + q[2].y) * 0.3333333333333333;                        
        
        
        // Both centroid coordinates must be at least tol from zero, the same test calibrate
        // applies to the unreflected points.
        if (Math.abs(p.y) < tol)
        {
            return false;
        }
        
        return true;
    }
    

    /*
     * reflects the pixel points through reflection point
     */
    private void reflectPoints(Vec2 out[], Vec2 rp)
    {
        // Uses the pixel point matching the reference point chosen in checkTriangle. Reflecting
        // both sides through corresponding points keeps the affine relation: if ref = L·px + b and
        // r = L·p + b, then 2r - ref = L·(2p - px) + b, so the fitted map is unchanged.
        out[0].x = (rp.x * 2.0) - pixelPoint1.x;
        out[0].y = (rp.y * 2.0) - pixelPoint1.y;

        out[1].x = (rp.x * 2.0) - pixelPoint2.x;
        out[1].y = (rp.y * 2.0) - pixelPoint2.y;

        out[2].x = (rp.x * 2.0) - pixelPoint3.x;
        out[2].y = (rp.y * 2.0) - pixelPoint3.y;
    }


    /*
     * meridian arc length at the given latitude
     */
    private double meridianArcLength(double lat)
    {
        GeodeticEllipsoid ellipsoid = GeodeticEllipsoid.getInstance();

        double s = 2.0 * lat;                    
        double c = Math.cos(s);
        // Arc length from the equator is the semi-major axis times latitudeCoef1·lat plus a sine
        // series in 2·lat, with cos 2·lat as the Horner variable. It is odd in lat and 0 at the
        // equator, so the projections take differences of it to measure from latitudeOrigin.
        return ellipsoid.semiMajorAxis * ((ellipsoid.latitudeCoef1 *  lat) + (Math.sin(s) * 
            (ellipsoid.latitudeCoef2 + 
            (c * 
            (ellipsoid.latitudeCoef3 + 
            (ellipsoid.latitudeCoef4 * c))))));      
    }

    /*
     * fit scale and rotation to the coordinate mapping defined by the three tie points
     */
    private void calibrate(Vec2 ctrPx, Vec2 ctrRef, Vec2 scale, Accumulator a, Accumulator b)    throws Exception
    {
        // q and k hold the working reference-side and pixel-side triangles, either the inputs or
        // their reflections.
        Vec2 q[] = new Vec2[3];
        Vec2 k[] = new Vec2[3];
        
        for (int n = 0; n < 3; n++)
        {
            q[n] = new Vec2();
            k[n] = new Vec2();
        }

        //compute center of refpoints
        ctrPx.x = (refPoint1.x + refPoint2.x + refPoint3.x) * 0.3333333333333333;
        // ctrPx receives the centroid of the reference points; solveRotation intersects the
        // coordinate axes with lines from it, so it has to stay clear of both axes.
        ctrPx.y = (refPoint1.y + refPoint2.y + refPoint3.y) * 0.3333333333333333;

        //calculate error tolerance
        double ab1 = GeometryUtils.squaredDistance2D(refPoint1, refPoint2);
        double ab2 = GeometryUtils.squaredDistance2D(refPoint2, refPoint3);
        double ab3 = GeometryUtils.squaredDistance2D(refPoint3, refPoint1);

        double mind = Math.min(ab1, ab2);
        mind = Math.min(mind, ab3);

        // tol is about one sixth of the shortest triangle side: squared sides 100, 400 and 900
        // give mind 100 and tol about 1.67.
        double tol = 0.1666666716337204 * Math.sqrt(mind);

        // When the centroid is within tol of either axis, that axis passes near it and the
        // intersections are poorly conditioned, so the branches below try reflecting the triangle
        // through each reference point in turn and throw if none of them works.
        if (Math.abs(ctrPx.x) >= tol && Math.abs(ctrPx.y) >= tol)
        {
            //centroid is clear of both axes - use the points as they are
            q[0].x = refPoint1.x;
            q[0].y = refPoint1.y;

            q[1].x = refPoint2.x;
            q[1].y = refPoint2.y;

            q[2].x = refPoint3.x;
            q[2].y = refPoint3.y;

            // k shares the pixel point objects here rather than copying them; nothing in calibrate
            // writes into k.
            k[0] = pixelPoint1;
            k[1] = pixelPoint2;
            k[2] = pixelPoint3;
        }
        else if (checkTriangle(q, ctrPx, refPoint1, tol))
        {
            reflectPoints(k, pixelPoint1);

        }
        else if (checkTriangle(q, ctrPx, refPoint2, tol))
        {
            reflectPoints(k, pixelPoint2);
        }
        else if (checkTriangle(q, ctrPx, refPoint3, tol))
        {
            reflectPoints(k, pixelPoint3);
        }            
        else
        {
            //no suitable triangle found
            throw new Exception("StGeodeticCalibration::CalcParams3: No suitable calibration triangle found.");
        }

        // ctrRef is the pixel-side centroid of whichever triangle k now holds, matching ctrPx on
        // the reference side.
        ctrRef.x = (k[0].x + k[1].x + k[2].x) * 0.3333333333333333;
        ctrRef.y = (k[0].y + k[1].y + k[2].y) * 0.3333333333333333;


        //calculate scale and rotation offset along the x and y axes
        Vec2
            j1 = new Vec2(1.0, 0.0),
            j1i1 = new Vec2(),
            j1_v = new Vec2(),
            j2 = new Vec2();
        
        // Along the reference x axis (direction j1): j1i1 receives the pixel position of the
        // reference origin, j1_v the chosen axis intersection and j2 its pixel position.
        solveRotation(j1i1, j1_v, j2, j1, ctrPx, ctrRef, q, k);

        Vec2
            a1 = new Vec2(0.0, 1.0),
            a1a2 = new Vec2(),
            a1_v = new Vec2(),
            a2 = new Vec2();

        // The same for the reference y axis; a1_v has x 0, and its y is the distance along the
        // axis.
        solveRotation(a1a2, a1_v, a2, a1, ctrPx, ctrRef, q, k);

        //calculate scale in each direction from the distances to the mean of the interpolated origins
        Vec2 vc = new Vec2((a1a2.x + j1i1.x) * 0.5, (a1a2.y + j1i1.y) * 0.5);

        // vc averages the two estimates of where the reference origin lands in pixels; d_j and d_a
        // are the pixel lengths of the sampled x and y axis segments.
        double
            d_j = GeometryUtils.distance2D(vc, j2),
            d_a = GeometryUtils.distance2D(vc, a2);

        // Scale is reference units per pixel along each axis: an intersection at x 500 that lands
        // 50 pixels from vc gives scale.x 10. A zero pixel length divides by zero.
        scale.x = Math.abs(j1_v.x) / d_j;
        scale.y = Math.abs(a1_v.y) / d_a;

        // This is the pixel direction of the reference x axis; it is flipped when the sampled
        // intersection lies at negative x, so that it points toward positive reference x.
        Vec2 meanVector = new Vec2(j2.x - vc.x, j2.y - vc.y);

        if (j1_v.x < 0.0)        
        {
            meanVector.x = -meanVector.x;                    
            meanVector.y = -meanVector.y;
        }

        //normalize and accumulate sine and cosine of the rotation
        meanVector = GeometryUtils.normalize2D(meanVector);
        
        // y goes to a as the sine and x to b as the cosine, which fitTriangle passes to
        // setTransforms.
        a.add(meanVector.y);
        b.add(meanVector.x);
    }
    
    /**
     * Finds the pixel image of the reference origin (p_i) and one point on the reference axis o
     * (p_l, with pixel image p_j). The line from ctrPx through each corner is intersected with the
     * axis through the origin. Of the adjacent corner pairs that both intersect, the pair whose
     * triangle with the centroid has the largest smallest angle is kept. Both intersections are
     * then carried to the pixel side by ratio along their corner lines, and the origin is
     * interpolated between them.
     */
    private void solveRotation(Vec2 p_i, Vec2 p_l, Vec2 p_j, Vec2 o, Vec2 ctrPx, Vec2 ctrRef, Vec2[] q, Vec2[] k)
    {
        //intersect the axis o with the lines from the centroid through each corner
        boolean valid[] = new boolean[3];
        Vec2 i[] = new Vec2[3];
        Vec2 l[] = new Vec2[3];

        Vec2 lj = new Vec2();
        double  max = -1.0, n;

        for (int n1 = 2; n1 >= 0; n1--)
        {
            i[n1] = new Vec2();
            l[n1] = new Vec2();

            // valid records whether lineIntersection reported a meeting point for that corner;
            // only such corners can join a pair below.
            valid[n1] = GeometryUtils.lineIntersection(Vec2.zero(), o, ctrPx, q[n1], i[n1]);
            if (valid[n1])
            {
                lj.x = i[n1].x - ctrPx.x;
                lj.y = i[n1].y - ctrPx.y;
                // l holds unit directions from the centroid to each intersection, used in the
                // angle test.
                l[n1] = GeometryUtils.normalize2D(lj);
            }
        }

        //choose the pair of intersections with the greatest minimum angle
        Vec2
            p_i1a = null, p_i1b = null,
            q1a = null, q1b = null,
            k1a = null, k1b = null;

        for (int n1 = 2; n1 >= 0; n1--)
        {
            // n2 is the next corner cyclically, so the pairs checked are (2,0), (1,2) and (0,1).
            int n2 = (n1 + 1 <= 2 ? n1 + 1 : 0);

            if (valid[n1] && valid[n2])
            {
                //get edge tangent
                lj.x = i[n1].x - i[n2].x;
                lj.y = i[n1].y - i[n2].y;

                Vec2 tng = GeometryUtils.normalize2D(lj);

                //get intersecting angles
                double  b = GeometryUtils.angleBetween(l[n2], l[n1]),
                        c = GeometryUtils.angleBetween(l[n1], tng);

                // b is the angle at the centroid and c the interior angle at i[n1], so pi - b - c
                // is the third angle of the triangle formed by the centroid and the two
                // intersections; maximising the smallest of the three favours well-shaped
                // triangles.
                n = Math.min(b, c);
                n = Math.min(n, Math.PI - b - c);

                // max starts at -1, so the first valid pair is always taken; if no adjacent pair
                // is valid, the selections stay null.
                if (n > max)
                {
                    max = n;

                    p_i1a = i[n1];
                    p_i1b = i[n2];

                    q1a = q[n1];
                    q1b = q[n2];

                    k1a = k[n1];
                    k1b = k[n2];
                }
            }
        }
        
        //interpolate the corresponding points on the pixel side
        Vec2
            q_a = new Vec2(),
            q_b = new Vec2();

        // q_a and q_b are the pixel-side positions of the two intersections, at the same fraction
        // along ctrRef to the matching pixel corner as each intersection lies along ctrPx to its
        // reference corner.
        interpolatePoint(q_a, ctrRef, k1a, p_i1a, ctrPx, q1a);
        interpolatePoint(q_b, ctrRef, k1b, p_i1b, ctrPx, q1b);
        // The reference origin lies on the axis line through both intersections, so its pixel
        // image p_i is interpolated at the origin's fraction along p_i1a to p_i1b.
        interpolatePoint(p_i, q_a, q_b, Vec2.zero(), p_i1a, p_i1b);

        // The intersection farther from the origin is reported, giving the longer axis segment
        // that calibrate divides by.
        if (GeometryUtils.squaredVectorLength(p_i1a) > GeometryUtils.squaredVectorLength(p_i1b))
        {
            p_l.x = p_i1a.x;
            p_l.y = p_i1a.y;

            p_j.x = q_a.x;
            p_j.y = q_a.y;                                                    
        }
        else
        {
            p_l.x = p_i1b.x;
            p_l.y = p_i1b.y;

            p_j.x = q_b.x;
            p_j.y = q_b.y;                                                    
        }
    }

    
    /*
     * convert from ellipsoidal coordinates to cartesian coordinates
     */
    public static Vec3 toCartesian(LatLng l)
    {                    
        GeodeticEllipsoid ellipsoid = GeodeticEllipsoid.getInstance();
           
        double s_lat = Math.sin(l.lat);
        double c_lat = Math.cos(l.lat);
        double s_lon = Math.sin(l.lng);
        double c_lon = Math.cos(l.lng);         
        // r is the prime vertical radius N = a / sqrt(1 - e² sin² lat).
        double r = ellipsoid.semiMajorAxis / Math.sqrt(1.0 - (ellipsoid.eccentricitySquared * s_lat * s_lat));
        
        double t = r * c_lat;
        
        // y is negated, so longitude grows toward negative y: lat 0, lng 0 gives (a, 0, 0), and
        // lat 0, lng pi/2 gives (0, -a, 0); cartesianToGeodetic undoes this with atan2(-y, x).
        return new Vec3(t * c_lon, -t * s_lon, r * (1.0 - ellipsoid.eccentricitySquared) * s_lat);        
    }
    
    /*
    * same as cartesian, but fill the destination argument or create it if it is null.
    */
    public static Vec3 toCartesianInto(LatLng l, Vec3 dest)
    {                    
        GeodeticEllipsoid ellipsoid = GeodeticEllipsoid.getInstance();
           
        double s_lat = Math.sin(l.lat);
        double c_lat = Math.cos(l.lat);
        double s_lon = Math.sin(l.lng);
        double c_lon = Math.cos(l.lng);         
        double r = ellipsoid.semiMajorAxis / Math.sqrt(1.0 - (ellipsoid.eccentricitySquared * s_lat * s_lat));
        
        double t = r * c_lat;
        
        // A null dest makes a new vector; otherwise dest is overwritten and returned, so one
        // object can be reused across calls.
        if (dest == null)
            dest = new Vec3();
        
        dest.x = t * c_lon;
        dest.y = -t * s_lon;
        dest.z = r * (1.0 - ellipsoid.eccentricitySquared) * s_lat;
        
        return dest;
    }
    
     /*
      * convert from ellipsoidal coordinates with height to cartesian coordinates
      */
     public static Vec3 toCartesianWithHeight(LatLonHeight l, Vec3 dest)
     {                    
         GeodeticEllipsoid ellipsoid = GeodeticEllipsoid.getInstance();

         double s_lat = Math.sin(l.lat);
         double c_lat = Math.cos(l.lat);
         double s_lon = Math.sin(l.lng);
         double c_lon = Math.cos(l.lng);         
         double r = ellipsoid.semiMajorAxis / Math.sqrt(1.0 - (ellipsoid.eccentricitySquared * s_lat * s_lat));

         // Height is added to N for the horizontal distance and to N(1 - e²) for z, placing the
         // point that far along the ellipsoid normal; height 0 gives the same point as
         // toCartesian.
         double t = (l.height + r) * c_lat;
         
         if (dest == null)
             dest = new Vec3();
         
         dest.x = t * c_lon;
         dest.y = -t * s_lon;
         dest.z = (r * (1.0 - ellipsoid.eccentricitySquared)) + l.height;
         dest.z *= s_lat;
         
         return dest;
     }

       /*
        * reverse of above calculation - convert from cartesian coordinates to ellipsoidal coordinates
        * on the polar axis latitude is set to +-90 degrees and longitude to 0
        */
       public static LatLng cartesianToGeodetic(Vec3 p, LatLng dest)
       {
           if (dest == null)
               dest = new LatLng();
           
           // Distance from the polar axis.
           double x2y2 = Math.sqrt((p.x * p.x) + (p.y * p.y));
           
           // A point whose horizontal distance is under 1e-10 of |z| is treated as on the axis,
           // where longitude is undefined and set to 0; the p.z test keeps the ratio from dividing
           // by zero in the equatorial plane.
           if (p.z != 0 && Math.abs(x2y2 / p.z) < 1e-10)
           {
               //on the polar axis
               if (p.z >= 0.0)
                   dest.lat = Math.PI / 2.0;
               else
                   dest.lat = -(Math.PI / 2.0);
               
               dest.lng = 0.0;
           }
           else
           {
               
            GeodeticEllipsoid ellipsoid = GeodeticEllipsoid.getInstance();

            // theta is a parametric-latitude estimate from z·a over b·distance, and one
            // closed-form step corrects it to geodetic latitude without iterating; height is not
            // returned.
            double theta = Math.atan((p.z * ellipsoid.semiMajorAxis) / (ellipsoid.semiMinorAxis * x2y2));
            double s_theta = Math.sin(theta);
            double c_theta = Math.cos(theta);

            double
                p_lat = (p.z +
                    (ellipsoid.secondEccentricitySquared * ellipsoid.semiMinorAxis * (s_theta * s_theta * s_theta))) /
                    (x2y2 - (ellipsoid.eccentricitySquared * ellipsoid.semiMajorAxis * (c_theta * c_theta * c_theta)));

           
               dest.lat = Math.atan(p_lat);
               // Negating y undoes the sign convention of toCartesian.
               dest.lng = Math.atan2(-p.y, p.x);               
           }
           
           return dest;
       }
       
       /*
        * same as cartesianToGeodetic, but just update an existing geopoint
        */
         public static void cartesianToGeodeticInto(Vec3 p, GeoPoint dest)
         {

             // Same computation as cartesianToGeodetic, but the results are converted to degrees
             // and written through the GeoPoint setters.
             double x2y2 = Math.sqrt((p.x * p.x) + (p.y * p.y));

             if (p.z != 0 && Math.abs(x2y2 / p.z) < 1e-10)
             {
                 //on the polar axis
                 if (p.z >= 0.0)
                     dest.setLatitude(Math.toDegrees(Math.PI / 2.0));
                 else
                     dest.setLatitude(Math.toDegrees(-(Math.PI / 2.0)));

                 dest.setLongitude(0);
             }
             else
             {

              GeodeticEllipsoid ellipsoid = GeodeticEllipsoid.getInstance();

              double theta = Math.atan((p.z * ellipsoid.semiMajorAxis) / (ellipsoid.semiMinorAxis * x2y2));
              double s_theta = Math.sin(theta);
              double c_theta = Math.cos(theta);

              double
                  p_lat = (p.z +
                      (ellipsoid.secondEccentricitySquared * ellipsoid.semiMinorAxis * (s_theta * s_theta * s_theta))) /
                      (x2y2 - (ellipsoid.eccentricitySquared * ellipsoid.semiMajorAxis * (c_theta * c_theta * c_theta)));


                 dest.setLatitude(Math.toDegrees(Math.atan(p_lat)));
                 dest.setLongitude(Math.toDegrees(Math.atan2(-p.y, p.x)));
             }
         }
       
        /*
        * calculate calibration using two reference/pixel point pairs, direct translation and linear scale, no rotation
        */
        public void calibrateTwoPoint(Vec2 u0, Vec2 u1, Vec2 v0, Vec2 v1, int width, int height, Projection p)
        {
            // The third points are zeros because fitLinear reads only the first two pairs;
            // calibrated is set only once the fit has run.
            init(2, u0, u1, Vec2.zero(), v0, v1, Vec2.zero(), width, height, p);
            fitLinear();            

            calibrated = true;
        }

        /*
         * calculate calibration using three reference/pixel point pairs
         */
        public void calibrateThreePoint(Vec2 u0, Vec2 u1, Vec2 u2, Vec2 v0, Vec2 v1, Vec2 v2, int width, int height, Projection p)
        throws Exception
        {
            // init overwrites the stored points before fitTriangle runs, so if it throws, the
            // fields hold the new points while the transforms and calibrated keep their earlier
            // values.
            init(3, u0, u1, u2, v0, v1, v2, width, height, p);
            fitTriangle();

            calibrated = true;
        }

       /*
        * return geographical coordinates for a pixel coordinate
        */
        public LatLng pixelToGeodetic(Vec2 v)
        {
            // inverseTransform subtracts the first origin given to setTransforms and adds the
            // second; the result is then run through the inverse of whichever projection is set.
            Vec2 xy = applyAffine(v, inverseTransform);            

            if (projection.type == Projection.ProjectionType.TRANSVERSEMERCATOR)
                return inverseTransverseMercator(xy, projection);
            
            return inverseMercator(xy, projection);
        }
       
       /*
        * same as pixelToGeodetic with the result converted to cartesian
        */
        public Vec3 pixelToCartesian(Vec2 v)
        {                        
            LatLng geoPos = pixelToGeodetic(v);
            // The result lies on the ellipsoid surface, with height 0.
            return toCartesian(geoPos);                        
        }

        public Vec2 pixelToProjected(Vec2 v)
        {
            // Same first step as pixelToGeodetic, without the inverse projection.
            return applyAffine(v, inverseTransform);
        }
        
        
        /**
         * Carries a pixel of this calibration to the matching pixel of other through projected
         * coordinates, going through latitude/longitude only when the two projections differ.
         */
        public Vec2 transformTo(GeodeticCalibration other, Vec2 srcPx)
        {
            Vec2
                xySrc = pixelToProjected(srcPx),
                xyDest;
            
            //if the projections are different, convert and reproject
            if (projection.sameProjection(other.getProjection()))
            {
                // Equal projections share coordinates, so the round trip through
                // latitude/longitude is skipped.
                xyDest = xySrc;
            }
            else
            {
                LatLng geoPos = inverseProject(xySrc, projection);
                xyDest = project(geoPos, other.getProjection());                                                
            }
            
            // mapToPixel uses other's forwardTransform, so the result is in other's pixel space.
            return other.mapToPixel(xyDest); 
        }
        
        //use the projection members to do project/inverse
        public LatLng inverseProject(Vec2 v, Projection p)
        {
            // Mirror of project: the same two-way split on the projection type.
            if (p.type == Projection.ProjectionType.TRANSVERSEMERCATOR)
                return inverseTransverseMercator(v, p);
            
            return inverseMercator(v, p);
        }

        public Vec2 mapToPixel(Vec2 xy)
        {            
            // forwardTransform subtracts the second origin given to setTransforms and adds the
            // first, the reverse of what pixelToProjected applies.
            return applyAffineInverse(xy, forwardTransform);            
        }       
 
        public Vec2 geodeticToPixel(LatLng l)
        {
            Vec2 normalized = null;
            // Same dispatch as project, written inline.
            if (projection.type == Projection.ProjectionType.TRANSVERSEMERCATOR)
                normalized = transverseMercatorProject(l, projection);
            else
                normalized = mercatorProject(l, projection);
            
            return applyAffineInverse(normalized, forwardTransform);
        }

        public Vec2 cartesianToPixel(Vec3 p)
        {
            // Any height in p is dropped by cartesianToGeodetic.
            return geodeticToPixel(cartesianToGeodetic(p, null));
        }
    
    /*
    * fit a bounding sphere to a 5x5 grid of pixel positions converted to cartesian
    * returns the sphere radius and writes the sphere centre into the argument
    */
    public double estimateAccuracy(Vec3 earthCenter)
    {
        double sphereRadius;
        // Capacity matches the 25 samples added below; add does not grow the buffer.
        SphereSolver ss = new SphereSolver(5 * 5);

        Vec2 u = new Vec2();
        Vec3 x = null;

        for (int i = 0; i < 5; i++)
            for (int j = 0; j < 5; j++)
            {
                // Samples run from -0.5 to size - 0.5, the outer edges used by the corner
                // accessors: width 1000 gives columns -0.5, 249.5, 499.5, 749.5 and 999.5.
                u.x = ((double)j / (5.0 - 1.0)) * width - 0.5;
                u.y = ((double)i / (5.0 - 1.0)) * height - 0.5;

                x = pixelToCartesian(u);
                ss.add(x);
            }

        // earthCenter receives the sphere centre, and the returned radius includes the solver's
        // tolerance.
        sphereRadius = ss.solve(earthCenter);               
        
        return sphereRadius;
    }
    
    /*
    * write the pixel centre into c
    */
    public void getCenterInto(Vec2 c)
    {
        // Pixel centres sit on integers and edges on half-integers, so width 100 gives centre x
        // 49.5, between pixels 49 and 50.
        c.x = ((double)width / 2.0) - 0.5;
        c.y = ((double)height / 2.0) - 0.5; 
    }

    /*
    * pixel corner and centre accessors
    */
    public Vec2 getBottomLeft()
    {
        // Corners are outer pixel edges at -0.5 and size - 0.5.
        return new Vec2(-0.5, (double)height - 0.5);
    }

    public Vec2 getBottomRight()
    {
        return new Vec2((double)width - 0.5, (double)height - 0.5);
    }

    public Vec2 getCenter()
    {
        return new Vec2(((double)width / 2.0) - 0.5, ((double)height / 2.0) - 0.5);
    }

    public int getHeight()
    {
        return height;
    }

    public int getWidth()
    {
        return width;
    }

    public Projection getProjection()
    {
        return projection;
    }

    public Vec2 getTopLeft()
    {        
        return new Vec2(-0.5, -0.5);
    }

    public Vec2 getTopRight()
    {
        
        return new Vec2((double)width - 0.5, -0.5);
    }

    public boolean isCalibrated()
    {
        return calibrated;
    }
    
    //return distance between the points half a pixel either side of pixel coordinate v along the direction given by o
    public double pixelDistance(Vec2 v, Vec2 o)
    {
        //orient unit vector
        Vec2 u = GeometryUtils.normalize2D(o);
        
        // s and e are one pixel apart along the unit direction and centred on v; their distance is
        // taken along the great circle between their geographic positions.
        Vec2 s = new Vec2(v.x - (u.x * 0.5), v.y - (u.y * 0.5));
        Vec2 e = new Vec2(v.x + (u.x * 0.5), v.y + (u.y * 0.5));
        
        LatLng latSt = pixelToGeodetic(s);
        LatLng latEn = pixelToGeodetic(e);
        
        return GreatCircle.greatCircleDistance(latSt, latEn);
    }

    /*
     * return maximal pixel distance at pixel coordinate u
     */
    public double maxPixelDistance(Vec2 u)
    {
        double max = 0, distance;
        Vec2 v = new Vec2();

        //sample six directions 30 degrees apart
        for (int i = 6 - 1; i >= 0; i--)
        {
            // Angles are 150, 120, 90, 60, 30 and 0 degrees; the opposite direction swaps s and e
            // and gives the same distance, so half a turn covers every sampled orientation.
            v.x = Math.cos((Math.PI / 6) * i);
            v.y = Math.sin((Math.PI / 6) * i);

            distance = pixelDistance(u, v);

            if (distance > max)
                max = distance;
        }

        return max;        
    }
    
    /*
     * randomized incremental bounding sphere of a set of points
     */
    private class SphereSolver 
    {

        /**
         * Axis-aligned bounds whose min and max are filled by copying, so widening them never
         * changes the point they started from.
         */
        private class BoundingBox 
        {
            public Vec3 min = new Vec3();
            public Vec3 max = new Vec3();           

            public void setMin(Vec3 p)
            {
                min.x = p.x;
                min.y = p.y;
                min.z = p.z;
            }
            
            public void setMax(Vec3 p)
            {
                max.x = p.x;
                max.y = p.y;
                max.z = p.z;
            }
        }
        
        /**
         * Keeps radius and squared radius side by side; the set methods update both, and
         * containment uses radius plus a tolerance.
         */
        private class BoundingSphere 
        {
            public Vec3 center;
            public double radius;
            public double radiusSquared;
            
            BoundingSphere()
            {
                center = new Vec3();
                radius = 0;
                radiusSquared = 0;
            }
                        
            /**
             * center is stored by reference, not copied.
             */
            BoundingSphere(Vec3 center, double radius)
            {
                this.center = center;
                this.radius = radius;
                this.radiusSquared = radius * radius;
            }

            BoundingSphere(Vec3 a, Vec3 b, Vec3 c, boolean selfTest)
            {
                center = new Vec3();
                radius = 0;
                radiusSquared = 0;
                
                // selfTest widens the radius to reach the defining points, as in
                // setFromThreePoints.
                setFromThreePoints(a, b, c, selfTest);
            }
            
            void copyFrom(BoundingSphere s)
            {
                center.x = s.center.x;
                center.y = s.center.y;
                center.z = s.center.z;
                radius = s.radius;
                radiusSquared = s.radiusSquared;
            }

            boolean contains(Vec3 p, double tolerance) 
            {
                // Compares squared distance with (radius + tolerance)² to avoid a square root;
                // tolerance 0 gives the exact test.
                return (GeometryUtils.squaredDistance3D(center, p) <= GeometryUtils.square(radius + tolerance));
            }

            void setFromFourPoints(Vec3 a, Vec3 b, Vec3 c, Vec3 d, boolean selfTest)
            {
                // The helper's return value is taken as the squared radius for the center it is
                // handed.
                radiusSquared = GeometryUtils.circumsphereCenter(center, a, b, c, d);
                
                // With selfTest the radius grows to at least the distance to b, c and d, so
                // rounding in the helper cannot leave a defining point outside; a is not
                // rechecked.
                if (selfTest)
                {
                    radiusSquared = Math.max(radiusSquared, GeometryUtils.squaredDistance3D(center, b));
                    radiusSquared = Math.max(radiusSquared, GeometryUtils.squaredDistance3D(center, c));
                    radiusSquared = Math.max(radiusSquared, GeometryUtils.squaredDistance3D(center, d));
                }
                
                radius = Math.sqrt(radiusSquared);     
            }

            void setFromThreePoints(Vec3 a, Vec3 b, Vec3 c, boolean selfTest)
            {
                radiusSquared = GeometryUtils.circumsphereRadiusSquared(center, a, b, c);
         
                if (selfTest)
                {
                    radiusSquared = Math.max(radiusSquared, GeometryUtils.squaredDistance3D(center, b));
                    radiusSquared = Math.max(radiusSquared, GeometryUtils.squaredDistance3D(center, c));
                }
               
                radius = Math.sqrt(radiusSquared);                                 
            }

            void setFromTwoPoints(Vec3 a, Vec3 b, boolean selfTest)
            {
                // midpoint3D's return value is taken as the squared radius of the sphere centred
                // between a and b.
                radiusSquared = GeometryUtils.midpoint3D(center, a, b);
                
                if (selfTest)
                    radiusSquared = Math.max(radiusSquared, GeometryUtils.squaredDistance3D(center, b));

                radius = Math.sqrt(radiusSquared); 
            }
            
            /**
             * Keeps radius and radiusSquared consistent; updateSupport passes Double.MAX_VALUE
             * here to mark that no candidate has been found yet.
             */
            void setRadiusSquared(double r)
            {
                radius = Math.sqrt(r);
                radiusSquared = r;
            }
        }
        
        /**
         * points keeps the inputs as added; shuffled holds their box-relative copies in random
         * order for solve.
         */
        private Vec3[] points;        
        private Vec3[] shuffled;
      
        //number of points in point buffer
        private int count = 0;  
                
        /**
         * Both are set in solve from the spread of the points and are 0 before that.
         */
        private double tolerance = 0;
        private double squaredTolerance = 0;
        
        SphereSolver(int size) 
        {
            this.points = new Vec3[size];            
            this.shuffled = new Vec3[size];
        }
        
        void add(Vec3 p)
        {
            // There is no bounds check: adding more points than the constructor size throws
            // ArrayIndexOutOfBoundsException.
            points[count++] = p;
        }
        
        /**
         * A point this close to a support point adds nothing, so solve skips it instead of
         * building a degenerate sphere through nearly equal points.
         */
        private boolean isNear(Vec3[] s, int count, Vec3 p)
        {
            //is within squared distance tolerance of one of the first count points
            for (int i = count - 1; i >= 0; i--)
                if (GeometryUtils.squaredDistance3D(s[i], p) <= squaredTolerance)
                    return true;
            
            return false;
        }
        
        /**
         * True when p is within tolerance of the plane through q, a and b; updateSupport then
         * skips the four-point sphere, which is ill-conditioned for nearly coplanar points.
         */
        private boolean isNearPlane(Vec3 q, Vec3 a, Vec3 b, Vec3 p)
        {
            //get plane from three points
            Vec4 plane = new Vec4();
            GeometryUtils.planeFromPoints(plane, q, a, b);            
            double d = GeometryUtils.planeSignedDistance(plane, p);
            
            return (Math.abs(d) < tolerance);
        }
        
        //finds the smallest sphere through p and the support points that holds the others
        //updates the support points and returns their new count
        private int updateSupport(BoundingSphere candidate, Vec3[] support, int count, Vec3 p)            
        {
            //index of the best trial sphere, -1 while none fits
            int choice = -1;
            BoundingSphere trial;
            
            // count is the current number of support points, held in the first count slots of
            // support. Each case first looks for the smallest sphere through p and fewer support
            // points that still contains the rest, then rewrites support so the points defining
            // the new sphere come first.
            switch (count)
            {
                // Two support points: keep whichever one lets a two-point sphere with p contain
                // the other; if neither does, all three points are needed.
                case 2:
                    candidate.setFromTwoPoints(support[0], p, true);
                    if
                    (
                        candidate.contains(support[1], tolerance)
                    )
                    {
                        support[1] = p;
                        return count;
                    }

                    // This test is negated: when the sphere on support[1] and p misses support[0],
                    // the three-point sphere is used; otherwise support[1] and p suffice.
                    candidate.setFromTwoPoints(support[1], p, true);
                    if
                    (
                        !candidate.contains(support[0], tolerance)
                    )
                    {
                        candidate.setFromThreePoints(support[0], support[1], p, true);
                        support[2] = p;
                        return 3;
                    }

                    support[0] = p;
                    return count;
                // Three support points: first the three two-point spheres with p, then the three
                // three-point spheres, then the four-point sphere when p is off the support plane,
                // with smaller spheres winning.
                case 3:
                    candidate.setFromTwoPoints(support[0], p, true);
                    if
                    (
                        candidate.contains(support[1], tolerance) &&
                        candidate.contains(support[2], tolerance)
                    )
                    {
                        support[1] = p;
                        return 2;
                    }

                    candidate.setFromTwoPoints(support[1], p, true);
                    if
                    (
                        candidate.contains(support[0], tolerance) &&
                        candidate.contains(support[2], tolerance)
                    )
                    {
                        support[0] = p;
                        return 2;
                    }

                    candidate.setFromTwoPoints(support[2], p, true);
                    if
                    (
                        candidate.contains(support[0], tolerance) &&
                        candidate.contains(support[1], tolerance)
                    )
                    {
                        // support[2] moves to slot 0 so that the kept pair sits at indices 0 and
                        // 1.
                        support[0] = support[2];
                        support[1] = p;
                        return 2;
                    }

                    // MAX_VALUE lets the first fitting trial win the size comparisons below.
                    candidate.radiusSquared = Double.MAX_VALUE;
                    
                    // The first trial has no size check because candidate is still at MAX_VALUE.
                    trial = new BoundingSphere(support[0], support[1], p, true);
                    if
                    (
                        trial.contains(support[2], tolerance)
                    )
                    {
                        candidate.copyFrom(trial);
                        choice = 0;
                    }
                    
                    trial.setFromThreePoints(support[0], support[2], p, true);
                    if
                    (                                       
                        trial.radiusSquared < candidate.radiusSquared &&
                        trial.contains(support[1], tolerance)
                    )
                    {
                        candidate.copyFrom(trial);
                        choice = 1;
                    }
                    
                    trial.setFromThreePoints(support[1], support[2], p, true);
                    if
                    (
                        trial.radiusSquared < candidate.radiusSquared &&
                        trial.contains(support[0], tolerance)
                    )
                    {
                        candidate.copyFrom(trial);
                        choice = 2;
                    }
                        
                    // The four-point sphere passes through every support point and p, so it needs
                    // no containment check.
                    if
                    (
                        !isNearPlane(support[0], support[1], support[2], p)
                    )
                    {
                        trial.setFromFourPoints(support[0], support[1], support[2], p, true);
                        if
                        (
                            trial.radiusSquared < candidate.radiusSquared
                        )
                        {
                            candidate.copyFrom(trial);
                            choice = 3;
                        }
                    }
                   
                    // Each choice replaces the support point not on the chosen sphere with p;
                    // choice -1 leaves support unchanged, candidate at MAX_VALUE and the count as
                    // it was.
                    switch (choice)
                    {
                        case 0:
                            support[2] = p;
                            break;
                        case 1:
                            support[1] = p;
                            break;
                        case 2:   
                            support[0] = p;
                            break;
                        case 3:
                            support[3] = p;
                            return 4;
                        default:                               
                    }
                    
                    return count;
                // Four support points: four two-point spheres, six three-point spheres and four
                // four-point spheres, each of which must contain the support points it leaves out.
                case 4:
                    candidate.setFromTwoPoints(support[0], p, true);
                    if
                    (
                        candidate.contains(support[1], tolerance) &&
                        candidate.contains(support[2], tolerance) &&
                        candidate.contains(support[3], tolerance)
                    )
                    {
                        support[1] = p;
                        return 2;
                    }

                    candidate.setFromTwoPoints(support[1], p, true);
                    if
                    (
                        candidate.contains(support[0], tolerance) &&
                        candidate.contains(support[2], tolerance) &&
                        candidate.contains(support[3], tolerance)
                    )
                    {
                        support[0] = p;
                        return 2;
                    }

                    candidate.setFromTwoPoints(support[2], p, true);
                    if
                    (
                        candidate.contains(support[0], tolerance) &&
                        candidate.contains(support[1], tolerance) &&
                        candidate.contains(support[3], tolerance)
                    )
                    {
                        support[0] = support[2];
                        support[1] = p;
                        return 2;
                    }

                    candidate.setFromTwoPoints(support[3], p, true);
                    if
                    (
                        candidate.contains(support[0], tolerance) &&
                        candidate.contains(support[1], tolerance) &&                            
                        candidate.contains(support[2], tolerance)
                    )
                    {
                        support[0] = support[3];
                        support[1] = p;
                        return 2;
                    }

                    //reset radius before trying the three and four point spheres
                    candidate.setRadiusSquared(Double.MAX_VALUE);
                    
                    trial = new BoundingSphere(support[0], support[1], p, true);
                    if
                    (
                        trial.contains(support[2], tolerance) &&
                        trial.contains(support[3], tolerance)
                    )
                    {
                        candidate.copyFrom(trial);
                        choice = 0;
                    }
                    
                    trial.setFromThreePoints(support[0], support[2], p, true);
                    if 
                    (
                        trial.radiusSquared < candidate.radiusSquared &&
                        trial.contains(support[1], tolerance) &&
                        trial.contains(support[3], tolerance)
                    )
                    {
                        candidate.copyFrom(trial);
                        choice = 1;
                    }
                        
                    trial.setFromThreePoints(support[0], support[3], p, true);
                    if 
                    (
                        trial.radiusSquared < candidate.radiusSquared &&
                        trial.contains(support[1], tolerance) &&
                        trial.contains(support[2], tolerance)
                    )
                    {
                        candidate.copyFrom(trial);
                        choice = 2;
                    }
                    
                    trial.setFromThreePoints(support[1], support[2], p, true);
                    if 
                    (
                        trial.radiusSquared < candidate.radiusSquared &&
                        trial.contains(support[0], tolerance) &&
                        trial.contains(support[3], tolerance)
                    )
                    {
                        candidate.copyFrom(trial);
                        choice = 3;
                    }
                    
                    trial.setFromThreePoints(support[1], support[3], p, true);
                    if 
                    (
                        trial.radiusSquared < candidate.radiusSquared &&
                        trial.contains(support[0], tolerance) &&
                        trial.contains(support[2], tolerance)
                    )
                    {
                        candidate.copyFrom(trial);
                        choice = 4;
                    }
                    
                    trial.setFromThreePoints(support[2], support[3], p, true);
                    if 
                    (
                        trial.radiusSquared < candidate.radiusSquared &&
                        trial.contains(support[0], tolerance) &&
                        trial.contains(support[1], tolerance)
                    )
                    {
                        candidate.copyFrom(trial);
                        choice = 5;
                    }
                    
                    if
                    (
                        !isNearPlane(support[0], support[1], support[2], p)
                    )
                    {
                        trial.setFromFourPoints(support[0], support[1], support[2], p, true);
                        if
                        (
                            trial.radiusSquared < candidate.radiusSquared &&
                            trial.contains(support[3], tolerance)
                        )
                        {    
                            candidate.copyFrom(trial);
                            choice = 6;
                        }
                    }                                    
                    
                    if
                    (
                        !isNearPlane(support[0], support[1], support[3], p)
                    )
                    {
                        trial.setFromFourPoints(support[0], support[1], support[3], p, true);
                        if
                        (
                            trial.radiusSquared < candidate.radiusSquared &&
                            trial.contains(support[2], tolerance)
                        )
                        {
                            candidate.copyFrom(trial);
                            choice = 7;
                        }
                    }
                    
                    if
                    (
                        !isNearPlane(support[0], support[2], support[3], p)
                    )
                    {
                        trial.setFromFourPoints(support[0], support[2], support[3], p, true);
                        if
                        (
                            trial.radiusSquared < candidate.radiusSquared &&
                            trial.contains(support[1], tolerance)
                        )
                        {    
                            candidate.copyFrom(trial);
                            choice = 8;
                        }
                    }
                    
                    if
                    (
                        !isNearPlane(support[1], support[2], support[3], p)
                    )
                    {
                        trial.setFromFourPoints(support[1], support[2], support[3], p, true);
                        if
                        (
                            trial.radiusSquared < candidate.radiusSquared &&
                            trial.contains(support[0], tolerance)
                        )
                        {    
                            candidate.copyFrom(trial);
                            choice = 9;
                        }
                    }
                    
                    // support is rewritten so the chosen sphere's points fill the first 3 or 4
                    // slots: for example, choice 2, the sphere on support[0], support[3] and p,
                    // moves support[3] to slot 1 and p to slot 2. Three-point choices return 3,
                    // and four-point choices keep 4.
                    switch (choice)
                    {
                        case 0:
                            support[2] = p;
                            return 3;
                        case 1:
                            support[1] = p;
                            return 3;
                        case 2:   
                            support[1] = support[3];
                            support[2] = p;
                            return 3;
                        case 3:
                            support[0] = p;
                            return 3;
                        case 4:
                            support[0] = support[3];
                            support[2] = p;
                            return 3;
                        case 5:
                            support[0] = support[3];
                            support[1] = p;
                            return 3;
                        case 6:
                            support[3] = p;
                            return count;
                        case 7:
                            support[2] = p;
                            return count;
                        case 8:
                            support[1] = p;
                            return count;
                        case 9:
                            support[0] = p;
                            return count;
                        default:                               
                            return count;
                    }
                // With one support point, support[0] and p define the new two-point sphere.
                default:
                    candidate.setFromTwoPoints(support[0], p, true);
                    support[1] = p;
                    return 2;
            }
        }
        
        /**
         * Returns the radius of a sphere holding every added point within tolerance and writes its
         * centre into center. The points are moved relative to their bounding-box centre, shuffled
         * and scanned; any point outside the current sphere triggers updateSupport and a restart
         * from the first point. The loop ends only after a full pass finds every point inside the
         * sphere or next to a support point.
         */
        double solve(Vec3 center)
        {            
            // Empty input gives centre (0,0,0) and radius 0.
            if (count == 0)
            {
                //no item 
                center.x = center.y = center.z = 0;
                return 0;
            }
            
            BoundingBox bb = new BoundingBox();
            bb.setMin(points[0]);
            bb.setMax(points[0]);
                        
            for (int i = 1; i < count; i++)
            {                
                Vec3 m = points[i];
                // else-if is enough, because a value below the current minimum cannot also exceed
                // the current maximum.
                if (m.x < bb.min.x)
                    bb.min.x = m.x;
                else if (m.x > bb.max.x)
                    bb.max.x = m.x;
                
                if (m.y < bb.min.y)
                    bb.min.y = m.y;
                else if (m.y > bb.max.y)
                    bb.max.y = m.y;
                
                if (m.z < bb.min.z)
                    bb.min.z = m.z;
                else if (m.z > bb.max.z)
                    bb.max.z = m.z;
            }                                       
            
            //derive center of bounding box
            Vec3 ctr = new Vec3(0.5 * (bb.max.x + bb.min.x), 0.5 * (bb.max.y + bb.min.y), 0.5 * (bb.max.z + bb.min.z));
                        
            //tolerance is a small fraction of the distance from the center to the box corner
            tolerance = GeometryUtils.distance3D(ctr, bb.max);
            // Tolerance is 1e-8 of the half-diagonal: a half-diagonal of 1e6 gives tolerance 0.01
            // and squared tolerance 1e-4.
            tolerance = tolerance * 1e-08;
            squaredTolerance = GeometryUtils.square(tolerance);
            
            //move the points to relative positions from calculated centroid for stability
            for (int i = count - 1; i >= 0; i--)
            {
                // Coordinates relative to the box centre are small, so the circumsphere arithmetic
                // loses less precision than it would with large absolute coordinates.
                shuffled[i] = new Vec3();
                shuffled[i].setDifference(points[i], ctr);
            }
            
            // Unseeded, so the visiting order changes from call to call.
            Random     rgen = new Random();                        
                        
            int n1, n2;

            {
                //shuffle the points
                n1 = count;
                for (int i = n1 - 1; i > 0; i--)
                {
                    // Each position from the end swaps with a random index anywhere in the array;
                    // self-swaps are skipped.
                    int j = rgen.nextInt(count);

                    if (i != j)
                    {
                        //swap points
                        Vec3 t = shuffled[i];
                        shuffled[i] = shuffled[j];
                        shuffled[j] = t;
                    }
                }
            }
            
            Vec3[] supportPoints = new Vec3[4];
            supportPoints[0] = shuffled[0];                                                                
            // The starting sphere has zero radius at a copy of the first shuffled point, so that
            // support point is not moved when bs changes.
            BoundingSphere bs = new BoundingSphere(new Vec3(supportPoints[0].x, supportPoints[0].y, supportPoints[0].z), 0.0);
                    
            //n1 is the current point, n2 the number of support points
            n1 = 1;
            n2 = 1;
            
            while (n1 < count)
            {                                
                // A point near a support point, or inside bs within tolerance, needs no update.
                boolean intersect_test = isNear(supportPoints, n2, shuffled[n1]);
                if                    
                (
                    intersect_test || bs.contains(shuffled[n1], tolerance)
                )
                {                    
                    n1++;
                }
                else
                {                    
                    BoundingSphere s = new BoundingSphere();

                    // updateSupport builds the new sphere in s and returns the new support count.
                    n2 = updateSupport(s, supportPoints, n2, shuffled[n1]);
                    
                    // bs never shrinks: a smaller s moves the centre but keeps the old radius.
                    if (s.radiusSquared > bs.radiusSquared)
                    {                                                
                        bs.copyFrom(s);

                    }
                    else 
                    {
                        bs.center.x = s.center.x;
                        bs.center.y = s.center.y;
                        bs.center.z = s.center.z;                                                
                    }
                                        
                    //after each change of the sphere, restart from the first point
                    n1 = 0;
                }
            }
            

            //move the center back from relative to absolute position
            center.setSum(bs.center, ctr);
                        
            // The centre is shifted back by the box centre above, and the added tolerance makes
            // the returned radius cover points that were accepted by the tolerant containment
            // test.
            return Math.sqrt(bs.radiusSquared) + tolerance;
        }
    }   
    
}
