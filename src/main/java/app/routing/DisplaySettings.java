package app.routing;

/**
 * The own ship's dimensions in metres, as set in the settings. Route planning and the fairway and
 * structure labels compare them with the limits of the network; while the dimensions are switched
 * off they all read 0, so no limit is exceeded.
 */
public class DisplaySettings {
	private boolean enabled;
	private float draft;
	private float height;
	private float length;
	private float width;

	/**
	 * Switching off keeps the stored dimensions, and switching on again brings them back. The
	 * setters also work while switched off.
	 */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setDraft(float draft) {
		this.draft = draft;
	}

	public void setHeight(float height) {
		this.height = height;
	}

	public void setLength(float length) {
		this.length = length;
	}

	public void setWidth(float width) {
		this.width = width;
	}

	public float getDraft() {
		return enabled ? draft : 0.0f;
	}

	public float getHeight() {
		return enabled ? height : 0.0f;
	}

	public float getLength() {
		return enabled ? length : 0.0f;
	}

	public float getWidth() {
		return enabled ? width : 0.0f;
	}

	/** Nothing in the app sets a commercial vessel, so the planner and labels use the recreational class. */
	public boolean isCommercial() {
		return false;
	}
}
