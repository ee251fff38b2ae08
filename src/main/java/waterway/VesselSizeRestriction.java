package waterway;

/**
 * Feature of type VESSELSIZE: the largest draft, height, width and length of a vessel allowed on
 * the fairway sections that carry it.
 */
public class VesselSizeRestriction extends NavigationFeature {
	private final float draft;
	private final float height;
	private final float width;
	private final float length;

	/**
	 * All four limits are floats, so swapped arguments still compile. The values are stored as
	 * given, without checks.
	 */
	public VesselSizeRestriction(long start, long end, float draft, float height, float width, float length) {
		super(FeatureType.VESSELSIZE, start, end);
		this.draft = draft;
		this.height = height;
		this.width = width;
		this.length = length;
	}

	public float getDraft() {
		return draft;
	}

	public float getHeight() {
		return height;
	}

	public float getWidth() {
		return width;
	}

	public float getLength() {
		return length;
	}
}
