/*
 * Encodes a 40 by 30 grayscale image as a lossless, tiled JPEG 2000 code stream with the
 * jai-imageio writer. It then checks that Jpeg2000Decoder gives back the same samples, and that
 * bytes which are not a code stream leave samples null.
 */
package codec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;

import org.junit.Test;

import com.github.jaiimageio.jpeg2000.J2KImageWriteParam;
import com.github.jaiimageio.jpeg2000.impl.J2KImageWriterSpi;

public class Jpeg2000DecoderTest {

    /** A lossless, tiled code stream decodes to the samples it was made from, as Grib2Message calls it. */
    @Test
    public void decodesTiledLosslessCodeStream() throws Exception {
        int w = 40, h = 30;
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
        int[] expected = new int[w * h];
        for (int i = 0; i < expected.length; i++) {
            // The largest value is 39*3 + 29*2 = 175, which fits in a byte sample. For example, i
            // = 41 is column 1, row 1, so 3 + 2 = 5.
            expected[i] = (i % w) * 3 + (i / w) * 2; // smooth, as gridded values are
        }
        img.getRaster().setSamples(0, 0, w, h, 0, expected);
        ImageWriter writer = new J2KImageWriterSpi().createWriterInstance();
        J2KImageWriteParam p = (J2KImageWriteParam) writer.getDefaultWriteParam();
        p.setLossless(true);
        // Writes only the raw code stream, without the JP2 file wrapper around it.
        p.setWriteCodeStreamOnly(true);
        p.setTilingMode(J2KImageWriteParam.MODE_EXPLICIT);
        // Tiles of 16 by 16 from the origin give 3 columns and 2 rows of tiles over 40 by 30, with
        // partial tiles at the right and bottom edges.
        p.setTiling(16, 16, 0, 0);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        MemoryCacheImageOutputStream out = new MemoryCacheImageOutputStream(bytes);
        writer.setOutput(out);
        writer.write(null, new IIOImage(img, null, null), p);
        // Closing flushes the cached stream into bytes before toByteArray reads them.
        out.close();

        Jpeg2000Decoder decoder = new Jpeg2000Decoder(new String[] {"-rate", "8", "-verbose", "off"});
        decoder.decode(bytes.toByteArray());
        assertArrayEquals(expected, decoder.samples);

        Jpeg2000Decoder broken = new Jpeg2000Decoder(new String[0]);
        // Three bytes are no code stream; decode must return normally and leave samples null.
        broken.decode(new byte[] {1, 2, 3});
        assertNull(broken.samples);
    }
}
