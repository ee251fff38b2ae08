package jpeg2000;

import codec.DecoderContext;
import image.DataBlock;
import image.FloatDataBlock;
import app.geo.RouteSegment;
import app.geo.ZoneTypeA;
import app.geo.ZoneTypeB;
import tiles.TileRegion;

/**
 * Dequantizes the sample blocks of a component
 * into int or float data blocks.
 */
public class BlockDequantizer extends ComponentTransformBase
{
	private ZoneTypeB quantTable;
	private RouteSegment quantFlags;
	private ZoneTypeA scaleTable;
	private int dataType;
	private FloatDataBlock floatBlock;
	
	public BlockDequantizer(BlockSource source, int[] useShifts, DecoderContext context)
	{
		super(source, useShifts, context);
		
	    if (useShifts.length != source.getComponentCount()) {
	      throw new IllegalArgumentException("Invalid rb argument");
	    }
	    
	    //preFetch quantization info
	    quantTable = context.quantTable;
	    quantFlags = context.quantFlags;
	    scaleTable = context.scaleTable;
	}

	/** always zero */
	@Override
	public int getExtraBits(int c) { return 0; }
	
	/**
	 * Relies on currentTile and shifts being set by setupTile. dataType 3 means int output and 4
	 * means float output.
	 */
	@Override
	public final DataBlock dequantize(int c, final int tileIndex, int type, TileRegion region, DataBlock theBlock)
	{
		// find out if quantization is reversible and if it is derived
	    boolean isReversible = quantFlags.isReversible(currentTile, c);
	    boolean isDerived = quantFlags.isDerived(currentTile, c);
	    
	    // Get quantization parameters for the current tile
	    SubbandBuffer sbband = (SubbandBuffer) quantTable.getTileComponentValue(currentTile, c);
	    ((Integer) scaleTable.getTileComponentValue(currentTile, c)).intValue();
	    
	    dataType = theBlock.getDataType();
	    
	    // Reversible data is only handled as int, so the float branch below always scales by the
	    // step width.
	    if (isReversible && (dataType != 3)) {
	      throw new IllegalArgumentException(
	        "Reversible quantizations must use int data");
	    }
	    
	    // Get subband block
	    float[] dqeb = null;
	    int[] iqeb = null;
	    if (dataType == 3) { // int data
	    	theBlock = source.getIntBlock(c, tileIndex, type, region, theBlock);
	      	iqeb = (int[])theBlock.getData();       
	    } else if (dataType == 4) { // float data
	        // floatBlock is kept between calls and handed back to the source for reuse. theBlock
	        // copies only its geometry and is packed, with offset 0 and scanWidth equal to width.
	        floatBlock = (FloatDataBlock) source.getFloatBlock(c, tileIndex, type, region, floatBlock);
	        iqeb = floatBlock.getIntData();
	        
	        // setup the output from shared floatBlock
	        theBlock.x = floatBlock.x;
			theBlock.y = floatBlock.y;
	        theBlock.width = floatBlock.width;
	        theBlock.height = floatBlock.height;
	        theBlock.offset = 0;
	        theBlock.scanWidth = floatBlock.width;
	        theBlock.mode = floatBlock.mode;
	        
	        // reuse the output buffer if it is large enough
	    	dqeb = (float[]) theBlock.getData();
	        if(dqeb == null || dqeb.length < theBlock.width*theBlock.height)
	        {
	        	dqeb = new float[theBlock.width*theBlock.height];
	        	theBlock.setData(dqeb);
	        }
	    }
	    
	    // Get normalization adjustments
	    final float magnitude = 1 << 31 - region.magnitudeBits;
	    
	    // Dequantize data
	    {
	      // Samples are sign-magnitude: bit 31 is the sign and the magnitude sits below it, so the
	      // low 31 - magnitudeBits bits are fraction.
	      if (isReversible) { // Reversible quantization -> only drop the fraction bits

	        for (int i = iqeb.length - 1; i >= 0; i--) {    	
	        	// With magnitudeBits 10, 0x80200000 has magnitude 0x00200000, which shifted right
	        	// by 21 gives 1 and is stored as -1.
	        	int val= iqeb[i];
	        	 
	        	// due to toggled sign bit, sign the int
				if (val >= 0)
					val >>= 31 - region.magnitudeBits;
				else	
					val = -((val & 0x7fffffff) >> 31 - region.magnitudeBits);
				iqeb[i] = val;
	        }
	      } else { // Non-reversible quantization -> scale by step width
	        // Calculate effective stepwidth, derived quantization uses the root subband
	        float stepWidth;
	        if (isDerived) {
	          int lfb = source.getTile(getCurrentTile(), c).resLevel;
	          // Derived steps scale the root subband entry by 2 to the power of shifts plus
	          // gainBits plus lfb minus subLevel.
	          stepWidth = sbband.scales[0][0] * (1L << shifts[c] + region.gainBits + lfb - region.subLevel);
	        } else {
	          stepWidth = sbband.scales[region.resLevel][region.bandIndex] * (1L << shifts[c] + region.gainBits);
	        }
	        // magnitude is 1 << (31 - magnitudeBits) because - binds tighter than <<, so
	        // magnitudeBits 10 gives 2^21.
	        stepWidth/=magnitude;
	          
	        if (dataType == 3) // Out is int
	        {
	          for (int i = iqeb.length - 1; i >= 0; i--) {
	        	int val= iqeb[i];
	        	val = val < 0 ? -(val & 0x7fffffff) : val;

	        	// The cast truncates toward zero.
	        	iqeb[i] = (int)(val * stepWidth);
	          }
	        } else
	        if (dataType == 4) // Out is float
	        {
	          // The output is packed with row length th, while the input keeps floatBlock's offset
	          // and scanWidth. With th 4, tieb 2, taw 6 and offset 0, k runs from 9 down to 6 and
	          // then jumps to 3.
	          int th = theBlock.width, tieb = theBlock.height, tieo = floatBlock.offset, taw = floatBlock.scanWidth;
	          // Walk both buffers backwards, starting at the last row and column
	          int k0 = tieb * th - 1;
	          int k = tieo + (tieb - 1) * taw + th - 1;
	          int k0b = (tieb - 1) * th;
	          for (; k0 >= 0; k0b -= th) {
	            while (k0 >= k0b) {
	            	
		          int val = iqeb[k];
		          val = val < 0 ? -(val & 0x7fffffff) : val;
	              dqeb[k0--] = (float) (val * stepWidth);
	              k--;
	            }
	            k -= floatBlock.scanWidth - th;
	          }
	        }
	      }
	    }
	    
	    return theBlock;
	}

}
