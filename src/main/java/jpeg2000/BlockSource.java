package jpeg2000;

import image.DataBlock;
import tiles.ComponentContainer;
import tiles.TileRegion;

/*
 * Integer or floating point sample source for the decoder.
 */

public interface BlockSource extends ComponentContainer
{
	/**
	 * BlockDequantizer passes its previously returned float block back in as theBlock.
	 */
	public DataBlock getIntBlock(int channel, int level, int type, TileRegion requestedTile, DataBlock theBlock);
	public DataBlock getFloatBlock(int channel, int level, int type, TileRegion requestedTile, DataBlock theBlock);
}
