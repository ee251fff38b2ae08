package chart.label;

/**
 * Symbol built from a code, a size, a terminal code and a pattern number, passed on unchanged.
 */
public class ReferencedSymbol extends BaseSymbol {
	public ReferencedSymbol(String symbolCode, int size, String terminalCode, int tubeCandlePattern) {
		super(symbolCode, size, terminalCode, tubeCandlePattern);
	}
}
