package jpeg2000;

/**
 * scales is read as scales[resLevel][bandIndex], and derived quantization reads only scales[0][0].
 */
public class SubbandBuffer extends SubbandBase
{
    /**
     * quantization scale factors, indexed by resolution level and subband
     */
    public float[][] scales;
    public int[][] intValues;
}
