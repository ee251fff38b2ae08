/*
 * A COMMERCEEXCEPT feature between start and end that holds length, beam, height and draft limits;
 * the argument named tonnage becomes the draft limit.
 */
package waterway;

public class CommerceException extends NavigationFeature {
	private final float maxLength;
	private final float maxBeam;
	private final float maxHeight;
	private final float maxDraft;

	public CommerceException(long start, long end, float length, float beam, float height, float tonnage) {
		super(FeatureType.COMMERCEEXCEPT, start, end);
		this.maxLength = length;
		this.maxBeam = beam;
		this.maxHeight = height;
		this.maxDraft = tonnage;
	}

}
