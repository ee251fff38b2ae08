package jpeg2000;

import codec.DecoderContext;
import jj2000.j2k.image.DataBlk;
import jj2000.j2k.image.DataBlkInt;
import jj2000.j2k.wavelet.synthesis.SubbandSyn;
import app.geo.RouteSegment;
import app.geo.ZoneTypeA;
import app.geo.ZoneTypeB;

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
	private DataBlkInt floatBlock;
	
	public BlockDequantizer(BlockSource source, int[] useShifts, DecoderContext context)
	{
		super(source, useShifts, context);
		
	    if (useShifts.length != source.getNumComps()) {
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
	 * Relies on tIdx and shifts being set by setTile. dataType 3 means int output and 4
	 * means float output.
	 */
	@Override
	public final DataBlk dequantize(int c, final int tileIndex, int type, SubbandSyn region, DataBlk theBlock)
	{
		// find out if quantization is reversible and if it is derived
	    boolean isReversible = quantFlags.isReversible(tIdx, c);
	    boolean isDerived = quantFlags.isDerived(tIdx, c);
	    
	    // Get quantization parameters for the current tile
	    SubbandBuffer sbband = (SubbandBuffer) quantTable.getTileCompVal(tIdx, c);
	    ((Integer) scaleTable.getTileCompVal(tIdx, c)).intValue();
	    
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
	        floatBlock = (DataBlkInt) source.getFloatBlock(c, tileIndex, type, region, floatBlock);
	        iqeb = floatBlock.getDataInt();
	        
	        // setup the output from shared floatBlock
	        theBlock.ulx = floatBlock.ulx;
			theBlock.uly = floatBlock.uly;
	        theBlock.w = floatBlock.w;
	        theBlock.h = floatBlock.h;
	        theBlock.offset = 0;
	        theBlock.scanw = floatBlock.w;
	        theBlock.progressive = floatBlock.progressive;
	        
	        // reuse the output buffer if it is large enough
	    	dqeb = (float[]) theBlock.getData();
	        if(dqeb == null || dqeb.length < theBlock.w*theBlock.h)
	        {
	        	dqeb = new float[theBlock.w*theBlock.h];
	        	theBlock.setData(dqeb);
	        }
	    }
	    
	    // Get normalization adjustments
	    final float magnitude = 1 << 31 - region.magbits;
	    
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
					val >>= 31 - region.magbits;
				else	
					val = -((val & 0x7fffffff) >> 31 - region.magbits);
				iqeb[i] = val;
	        }
	      } else { // Non-reversible quantization -> scale by step width
	        // Calculate effective stepwidth, derived quantization uses the root subband
	        float stepWidth;
	        if (isDerived) {
	          int lfb = source.getSynSubbandTree(getTileIdx(), c).resLvl;
	          // Derived steps scale the root subband entry by 2 to the power of shifts plus
	          // gainBits plus lfb minus subLevel.
	          stepWidth = sbband.scales[0][0] * (1L << shifts[c] + region.anGainExp + lfb - region.level);
	        } else {
	          stepWidth = sbband.scales[region.resLvl][region.sbandIdx] * (1L << shifts[c] + region.anGainExp);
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
	          int th = theBlock.w, tieb = theBlock.h, tieo = floatBlock.offset, taw = floatBlock.scanw;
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
	            k -= floatBlock.scanw - th;
	          }
	        }
	      }
	    }
	    
	    return theBlock;
	}

}
