package chart.label;

/**
 * The phone's own GPS receiver as a connection, named "Internal GPS" (StService attributes the
 * sentences of the location provider to it).
 */
public class DefaultLabel extends BaseLabel {
	public DefaultLabel(int type, int iconResource) {
		super(type, iconResource);
		// A stored entry is matched to this one by name; under another name its saved settings are
		// dropped.
		this.code = "Internal GPS";
	}
}
