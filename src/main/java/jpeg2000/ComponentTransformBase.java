package jpeg2000;

import codec.DecoderContext;
import jj2000.j2k.image.CompTransfSpec;
import jj2000.j2k.image.invcomptransf.InvCompTransf;
import jj2000.j2k.wavelet.synthesis.MultiResImgDataAdapter;
import jj2000.j2k.wavelet.synthesis.SubbandSyn;
import jj2000.j2k.wavelet.synthesis.SynWTFilterSpec;
import tiles.TileTransformer;

public abstract class ComponentTransformBase extends MultiResImgDataAdapter implements TileTransformer {
	
	/** The component tranformations involving different components */
	protected static final int NONE = 0;
	protected static final int W53 = 1;
	protected static final int W97 = 2;
	
	/** The string labels for the type of component transforms. */
	private static final String[][] labels = null;
	

	  /** The codingstyle */
	  private CompTransfSpec codingStyle;

	  /** The quantization style information */
	  private SynWTFilterSpec quantStyle;

	  /** The shifts used by the component transforms */
	  protected int[] shifts = null;
	  
	  /** The downshift for each component */
	  protected int[] componentShifts = null;

	  /** The image source */
	  protected BlockSource source;

	  /** The constructor of the common data */
	  public ComponentTransformBase(BlockSource imgsrc, int[] rb, DecoderContext context) {
	    super(imgsrc);
	    // There must be exactly one shift per component; any other length throws
	    // IllegalArgumentException.
	    if (rb.length != imgsrc.getNumComps()) {
	      throw new IllegalArgumentException();
	    }
	    source = imgsrc;
	    componentShifts = rb;

	    codingStyle = context.tileParams;
	    quantStyle = context.codingParams;
	  }

	  /** Returns an array of labels for the type of component transform used */
	  public static String[][] getLabels()
	  {
	    return labels;
	  }

	  /** Returns the requested tile of the source. */
	  @Override
	  public SubbandSyn getSynSubbandTree(int tile, int level)
	  {
	    return source.getSynSubbandTree(tile, level);
	  }

	  /** Returns the number of extra bits of the specified component */
	  @Override
	  public int getShift(int c)
	  {
	    // shifts stays null until setTile has run.
	    return shifts[c];
	  }

	  /** Sets up the given tile and selects the component transformation for it */
	  @Override
	  public void setTile(int t, int level)
	  {
		source.setTile(t, level);
		// Tile index
		tIdx = getTileIdx();

	    // Get component transform specification for current tile
	    int type = ((Integer) codingStyle.getTileDef(tIdx)).intValue();

	    // Derive the transformation from the wavelet filters of the first three components
	    int sqInfo = NONE;
	    if (type != NONE) {
	        // Only the first three components decide the transform. With fewer than three, wtiCnt
	        // cannot reach 3, so a nonzero type gives W97 or throws.
	        final int csmax = source.getNumComps()>3?3:source.getNumComps();
	        int wtiCnt = 0;
	        for (int c = 0; c < csmax; c++) {
				if (quantStyle.isReversible(tIdx, c)) {
					wtiCnt++;
				}
			}

			// All three reversible selects W53 and none reversible selects W97. A mix throws.
			if (wtiCnt == 3) {
				sqInfo = W53;
			} else if (wtiCnt == 0) {
				sqInfo = W97;
			} else {
				throw new IllegalArgumentException(new StringBuffer().
						append("Wavelet transformation and component transformation not coherent in tile").
						append(tIdx).toString());
			}
	    }


	    // Switch on type
	    switch (sqInfo) {

	    // sqInfo is always NONE, W53 or W97 here, so this branch is never taken.
	    default:
	      throw new IllegalArgumentException(new StringBuffer().
		  append("Non JPEG 2000 part I component transformation for tile: ").
		  append(tIdx).toString());

		case NONE:
          // NONE shares the constructor's array itself, so a later change to either array shows in
          // both.
          shifts = componentShifts;
		  break;

	    case W53:
	      shifts = InvCompTransf.calcMixedBitDepths(componentShifts,1,null);
	      break;
	    case W97:
	      shifts = InvCompTransf.calcMixedBitDepths(componentShifts,2,null);
	      break;
	    }
	  }
}
