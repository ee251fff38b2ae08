/*
 * Computes ellipsoid constants once, in the private constructor, and exposes them as public fields
 * on one shared instance returned by getInstance. From the flattening it derives the semi-minor
 * axis and the eccentricities. It then builds three groups of four series coefficients: the
 * meridian and latitude groups are polynomials in the squared eccentricity, and the footpoint
 * group is a polynomial in the third flattening n. meridianInverseScale is added as well. Nothing
 * recomputes the derived fields if semiMajorAxis or inverseFlattening are changed afterwards.
 */
package app.map;

/**
 * WGS84 ellipsoid parameters and the series coefficients derived from them.
 */
public class GeodeticEllipsoid {
  
  /**
   * Synchronized, so concurrent first calls still build only one instance; later calls return that
   * same instance.
   */
  public static synchronized GeodeticEllipsoid getInstance() {
    if (instance == null) instance = new GeodeticEllipsoid();
    return instance;
  }
  
  private GeodeticEllipsoid() {
    // f = 1/298.257223563 ≈ 0.00335281, which gives a semi-minor axis of about 6356752.314.
    double flat = 1.0 / 298.257223563;
    flattening = flat;
    semiMinorAxis = 6.378137E06 - flat * 6.378137E06;
    // The assignment inside the argument stores e² = 2f − f² ≈ 0.00669438 before eccentricity
    // takes its root, ≈ 0.0818192.
    eccentricity = Math.sqrt(eccentricitySquared = flat * 2.0 - flat * flat);
    double e2 = eccentricitySquared;
    secondEccentricitySquared = e2 / (1.0 - e2);

    double meridianTerm3 = (0.07232142857142858 * e2 + 0.058333333333333334) * e2 * e2 * e2;
    double meridianTerm4 = 0.026531498015873015 * e2 * e2 * e2 * e2;
    meridianCoef1 = (((0.03611111111111111 * e2 + 0.08333333333333333) * e2 + 0.20833333333333334) * e2 + 0.5) * e2 - meridianTerm3;
    meridianCoef2 = ((0.07039930555555556 * e2 + 0.12083333333333333) * e2 + 0.14583333333333334) * e2 * e2 * 2.0 - meridianTerm4 * 4.0;
    meridianCoef3 = meridianTerm3 * 4.0;
    meridianCoef4 = meridianTerm4 * 8.0;

    // third flattening n
    double n = (1.0 - Math.sqrt(1.0 - e2)) / (Math.sqrt(1.0 - eccentricitySquared) + 1.0);
    // Equals f/(2 − f), about 0.00167922 here.
    double nSquared = n * n;
    double footpointTerm3 = 1.5729166666666667 * nSquared * n;
    double footpointTerm4 = 2.142578125 * nSquared * nSquared;
    footpointCoef1 = (1.5 - 0.84375 * nSquared) * n - footpointTerm3;
    footpointCoef2 = (1.3125 - 1.71875 * nSquared) * nSquared * 2.0 - footpointTerm4 * 4.0;
    footpointCoef3 = footpointTerm3 * 4.0;
    footpointCoef4 = footpointTerm4 * 8.0;

    double es = eccentricitySquared;
    latitudeCoef1 = 1.0 - ((es * 0.01953125 + 0.046875) * es + 0.25) * es;
    double latitudeTerm4 = -(0.011393229166666666 * es * es * es);
    latitudeCoef2 = -(((es * 0.0439453125 + 0.09375) * es + 0.375) * es) - latitudeTerm4;
    latitudeCoef3 = (0.0439453125 * es + 0.05859375) * es * es * 2.0 - 0.0;
    latitudeCoef4 = latitudeTerm4 * 4.0;

    // Field initializers run before the constructor body, so semiMajorAxis already holds its
    // value. The bracket is the same polynomial as latitudeCoef1, so this equals
    // 1/(semiMajorAxis·latitudeCoef1).
    meridianInverseScale = 1.0 / (semiMajorAxis * (1.0 - ((0.01953125 * es + 0.046875) * es + 0.25) * es));
  }
  private static GeodeticEllipsoid instance;
  
  public double semiMajorAxis = 6378137;
  public double inverseFlattening = 298.257223563;

  public double flattening;
  public double semiMinorAxis;
  public double eccentricitySquared;
  public double eccentricity;
  public double secondEccentricitySquared;
  public double meridianCoef1;
  public double meridianCoef2;
  public double meridianCoef3;
  public double meridianCoef4;
  public double footpointCoef1;
  public double footpointCoef2;
  public double footpointCoef3;
  public double footpointCoef4;
  public double latitudeCoef1;
  public double latitudeCoef2;
  public double latitudeCoef3;
  public double latitudeCoef4;
  public double meridianInverseScale;
}
