package chart.label;

/**
 * Symbol built from a position, a size and an integer layer, passed on unchanged.
 */
public class RangedSymbol extends BaseSymbol {
	public RangedSymbol(String position, int size, int layer) {
		super(position, size, layer);
	}
}
