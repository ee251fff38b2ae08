/*
 * Base for fairway features, each with a FeatureType and a start and an end held as long values.
 */
package waterway;

public class NavigationFeature {
	public enum FeatureType {
		DIRECTION,
		SHIPPINGCLASS,
		VESSELSIZE,
		VHFREPORT,
		VHFSECTOR,
		PERMIT,
		CURRENT,
		BANK,
		COMMERCEEXCEPT,
		INFORMATION
	}

	protected final FeatureType type;
	protected final long end;
	protected final long start;

	public NavigationFeature(FeatureType type, long start, long end) {
		this.type = type;
		this.end = end;
		this.start = start;
	}

	/**
	 * Every feature ranks 0 whatever the date; no subclass shown here overrides this.
	 */
	public int rank(long highDate) {
		return 0;
	}

	public FeatureType getType() {
		return type;
	}

}
