/*
 * A CURRENT feature between start and end that gives the current's speed and whether it runs in
 * the reverse direction.
 */
package waterway;

public class CurrentFeature extends NavigationFeature {
	private final float speed;
	private final boolean reverse;

	public CurrentFeature(long start, long end, float speed, boolean reverse) {
		super(FeatureType.CURRENT, start, end);
		this.speed = speed;
		this.reverse = reverse;
	}

	public float getSpeed() {
		return speed;
	}

	public boolean isReverse() {
		return reverse;
	}

}
