/*
 * A BANK navigation feature between start and end, noting whether it concerns the left bank.
 */
package waterway;

public class BankFeature extends NavigationFeature {
	private final boolean leftBank;

	public BankFeature(long start, long end, boolean leftSide) {
		super(FeatureType.BANK, start, end);
		this.leftBank = leftSide;
	}

}
