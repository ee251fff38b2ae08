package codec;

import java.awt.Point;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import com.github.jaiimageio.jpeg2000.impl.J2KImageReadParamJava;

import jj2000.j2k.codestream.HeaderInfo;
import jj2000.j2k.codestream.reader.BitstreamReaderAgent;
import jj2000.j2k.codestream.reader.HeaderDecoder;
import jj2000.j2k.decoder.DecoderSpecs;
import jj2000.j2k.image.DataBlkInt;
import jj2000.j2k.image.ImgDataConverter;
import jj2000.j2k.image.invcomptransf.InvCompTransf;
import jj2000.j2k.io.RandomAccessIO;
import jj2000.j2k.util.ISRandomAccessIO;
import jj2000.j2k.wavelet.synthesis.InverseWT;

/**
 * Decodes a JPEG-2000 code stream (GRIB2 data template 5.40) through JJ2000 into the integer
 * samples of its first component, row by row.
 */
public class Jpeg2000Decoder {

	/** The decoded samples; null until a code stream was decoded. */
	public int[] samples;

	private final J2KImageReadParamJava param = new J2KImageReadParamJava();

	/** Takes decoder options in pairs: "-rate" (bits per pixel to decode); others are ignored. */
	public Jpeg2000Decoder(String[] args) {
		// An option without a value at the end is ignored; a rate that is not a number throws
		// NumberFormatException.
		for (int i = 0; i + 1 < args.length; i += 2) {
			if ("-rate".equals(args[i])) {
				param.setDecodingRate(Double.parseDouble(args[i + 1]));
			}
		}
	}

	/** Decodes the code stream; samples stays null when it cannot be read. */
	public void decode(byte[] codeStream) {
		try {
			RandomAccessIO in = new ISRandomAccessIO(new ByteArrayInputStream(codeStream));
			HeaderInfo info = new HeaderInfo();
			HeaderDecoder header = new HeaderDecoder(in, param, info);
			DecoderSpecs specs = header.getDecoderSpecs();
			// The original bit depth of each component, for the dequantizer and the level shift
			// below.
			int[] depth = new int[header.getNumComps()];
			for (int c = 0; c < depth.length; c++) {
				depth[c] = header.getOriginalBitDepth(c);
			}
			BitstreamReaderAgent reader = BitstreamReaderAgent.createInstance(in, header, param, specs, false, info);
			InverseWT wavelet = InverseWT.createInstance(header.createDequantizer(
					header.createROIDeScaler(header.createEntropyDecoder(reader, param), param, specs), depth, specs), specs);
			wavelet.setImgResLevel(reader.getImgRes());
			// 0 fractional bits: the converter hands on integer samples.
			InvCompTransf image = new InvCompTransf(new ImgDataConverter(wavelet, 0), specs, depth);

			int width = image.getImgWidth();
			// One int per pixel of the whole image, so 1000 × 800 gives 800 000.
			int[] out = new int[width * image.getImgHeight()];
			// Unsigned samples are coded around zero: add the level shift back.
			int levelShift = header.isOriginalSigned(0) ? 0 : 1 << (depth[0] - 1);
			Point tiles = image.getNumTiles(null);
			DataBlkInt block = new DataBlkInt();
			for (int ty = 0; ty < tiles.y; ty++) {
				for (int tx = 0; tx < tiles.x; tx++) {
					image.setTile(tx, ty);
					block.ulx = 0;
					block.uly = 0;
					block.w = image.getTileCompWidth(image.getTileIdx(), 0);
					block.h = image.getTileCompHeight(image.getTileIdx(), 0);
					// The block returned may be another object pointing into the decoder's buffer,
					// hence the reassignment and the use of offset and scanw.
					block = (DataBlkInt) image.getInternCompData(block, 0);
					// Where the current tile starts in the output, relative to the image origin.
					int x0 = image.getCompULX(0) - image.getImgULX();
					int y0 = image.getCompULY(0) - image.getImgULY();
					for (int y = 0; y < block.h; y++) {
						for (int x = 0; x < block.w; x++) {
							// Rows in the block are scanw apart, which may exceed w.
							out[(y0 + y) * width + x0 + x] = block.data[block.offset + y * block.scanw + x] + levelShift;
						}
					}
				}
			}
			samples = out;
		} catch (IOException e) {
			samples = null;
		}
	}
}
