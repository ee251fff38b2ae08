package chart.label;

/**
 * A network connection given by name, type and host, with no port.
 */
public class LabeledSymbol extends BaseSymbol {
	public LabeledSymbol(String name, int type, String host) {
		super(name, type, host);
	}
}
