/*
 * A DIRECTION feature between start and end, noting whether its direction is reversed.
 */
package waterway;

public class DirectionFeature extends NavigationFeature {
	private final boolean reverse;

	public DirectionFeature(long start, long end, boolean reverse) {
		super(FeatureType.DIRECTION, start, end);
		this.reverse = reverse;
	}

	public boolean isReverse() {
		return reverse;
	}
}
