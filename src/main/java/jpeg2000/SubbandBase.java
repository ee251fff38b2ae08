package jpeg2000;

/**
 * Base of the dequantization parameters of the subbands (JJ2000 DequantizerParams).
 */
public abstract class SubbandBase {
}
