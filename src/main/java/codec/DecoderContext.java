package codec;

import app.geo.RouteSegment;
import app.geo.ZoneTypeA;
import app.geo.ZoneTypeB;
import jj2000.j2k.image.CompTransfSpec;
import jj2000.j2k.wavelet.synthesis.SynWTFilterSpec;

/**
 * The decoding specifications of a code stream that the dequantizer reads (JJ2000 DecoderSpecs).
 */
public class DecoderContext {
	/** Quantization step sizes (SubbandBuffer per tile and component). */
	public ZoneTypeB quantTable;
	/** Quantization type ("reversible", "derived" or "expounded") per tile and component. */
	public RouteSegment quantFlags;
	/** Guard bits (Integer) per tile and component. */
	public ZoneTypeA scaleTable;
	/** Component transformation (Integer) per tile. */
	public CompTransfSpec tileParams;
	/** Wavelet filters per tile and component. */
	public SynWTFilterSpec codingParams;
}
