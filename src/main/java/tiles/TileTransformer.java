package tiles;

import jj2000.j2k.image.DataBlk;
import jj2000.j2k.wavelet.synthesis.MultiResImgData;
import jj2000.j2k.wavelet.synthesis.SubbandSyn;

/**
 * Source of dequantized code-blocks for the inverse wavelet transform (JJ2000 CBlkWTDataSrcDec).
 */
public interface TileTransformer extends MultiResImgData {

	/** Number of bits of the nominal range of component c. */
	int getShift(int c);

	/** Number of fraction bits of the data of component c. */
	int getExtraBits(int c);

	/** Returns the dequantized code-block (m, n) of subband sb in component c. */
	DataBlk dequantize(int c, int m, int n, SubbandSyn sb, DataBlk block);
}
