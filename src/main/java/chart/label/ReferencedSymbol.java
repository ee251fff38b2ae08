package chart.label;

/**
 * A TCP connection (type 2) to an NMEA server at host:port.
 */
public class ReferencedSymbol extends BaseSymbol {
	public ReferencedSymbol(String name, int type, String host, int port) {
		super(name, type, host, port);
	}
}
