package jpeg2000;

import jj2000.j2k.image.DataBlk;
import jj2000.j2k.wavelet.synthesis.MultiResImgData;
import jj2000.j2k.wavelet.synthesis.SubbandSyn;

/*
 * Integer or floating point sample source for the decoder.
 */

public interface BlockSource extends MultiResImgData
{
	/**
	 * BlockDequantizer passes its previously returned float block back in as theBlock.
	 */
	public DataBlk getIntBlock(int channel, int level, int type, SubbandSyn requestedTile, DataBlk theBlock);
	public DataBlk getFloatBlock(int channel, int level, int type, SubbandSyn requestedTile, DataBlk theBlock);
}
