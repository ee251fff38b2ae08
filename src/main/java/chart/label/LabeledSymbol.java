package chart.label;

/**
 * Symbol built from a position, a size and a layer given as text.
 */
public class LabeledSymbol extends BaseSymbol {
	public LabeledSymbol(String position, int size, String layer) {
		super(position, size, layer);
	}
}
