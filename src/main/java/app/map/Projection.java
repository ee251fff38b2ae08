package app.map;

/**
 * Geographic projection parameters of a chart: the projection type
 * (Mercator or TransverseMercator), central meridian, latitude origin
 * and scale factor.
 */
public class Projection
{
	public enum ProjectionType { MERCATOR, TRANSVERSEMERCATOR };
	public ProjectionType type = ProjectionType.MERCATOR;
	public double centralMeridian = 0.0;
	public double latitudeOrigin = 0.0;
	public double scaleFactor = 0.0;

	/**
	 * Mercator projections match on type alone; transverse Mercator also compares central meridian
	 * and latitude origin exactly. The scale factor is never compared.
	 */
	public boolean sameProjection(Projection p)
	{
		if (p.type != type) {
			return false;
		}
		if (type == ProjectionType.TRANSVERSEMERCATOR) {
			return p.centralMeridian == centralMeridian && p.latitudeOrigin == latitudeOrigin;
		}
		return true;
	}
}
