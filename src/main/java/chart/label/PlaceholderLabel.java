/*
 * A label for when there is no connection: by default it reads "No connection" at size 9, and its
 * code and status getters always return a dash.
 */
package chart.label;

public class PlaceholderLabel extends BaseLabel {
	public PlaceholderLabel(String info, int size, int layer) {
		super(size, layer);
		this.code = info;
	}

	@Override
	public String getCode() {
		return "-";
	}

	@Override
	public String getStatus() {
		return "-";
	}

	public PlaceholderLabel(String info, int layer) {
		this(info, 9, layer);
	}

	public PlaceholderLabel(int layer) {
		this("No connection", layer);
	}
}
