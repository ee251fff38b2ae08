package chart.label;

/**
 * A UDP connection (type 4): NMEA datagrams that arrive at the port.
 */
public class RangedSymbol extends BaseSymbol {
	public RangedSymbol(String name, int type, int port) {
		super(name, type, port);
	}
}
