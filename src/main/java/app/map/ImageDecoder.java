/*
 * Decodes one compressed 256 by 256 tile into 32-bit pixels in a pooled buffer, 1024 bytes per
 * row, with the colour in the upper three bytes and 0xFF as alpha in the low byte. The tile is
 * coded as 16 by 16 blocks of 16 by 16 pixels. Each block is a solid colour, a block palette with
 * run-length indices, run-length colours, or raw colours, taken as direct 24-bit values or as
 * indices into a global palette. An optional run-length mask and an optional colour key then clear
 * pixels and set three transparency flags. Rows are packed when the size is not a full tile.
 */
package app.map;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import app.util.CancelFlag;

public class ImageDecoder {
	  
    private static int readInt24(ByteBuffer input, byte[] bytes)
    {
      input.get(bytes);
      // Places the three bytes in bits 8 to 31 and leaves the low byte zero; for example, bytes 10
      // 20 30 give 0x30201000.
      return (bytes[0] & 0xFF) << 8 | (bytes[1] & 0xFF) << 16 | (bytes[2] & 0xFF) << 24;
    }

    private static int readInt32(ByteBuffer input, byte[] bytes)
    {
      input.get(bytes);
      return bytes[0] & 0xFF | (bytes[1] & 0xFF) << 8 | (bytes[2] & 0xFF) << 16 | (bytes[3] & 0xFF) << 24;
    }

    // Reads the next count bits, refilling the reader from a little-endian word when it runs short
    private static int readBits(ByteBuffer input, BitReader reader, int count, byte[] bytes)
    {
      int i = reader.bits;
      int j = reader.bitCount;
      // Unread bits sit in the top bitCount bits. Shifting by 31 - j and then by 1 moves them to
      // the bottom and gives 0 when j is 0, whereas a single shift by 32 would leave the value
      // unchanged.
      int k = i >>> 31 - j >>> 1;
      // A refill puts the new word's low bits just above the leftovers. For example, with 3 bits
      // left and count 8, the leftovers form bits 0 to 2, the word's low 5 bits form bits 3 to 7,
      // and 27 bits remain.
      if (count > reader.bitCount)
      {
        reader.bits = readInt32(input, bytes);
        k |= reader.bits << reader.bitCount;
      }
      // The modulo gives bitCount - count when no refill happened, and 0 when the word is used up
      // exactly.
      reader.bitCount = ((32 - (count - reader.bitCount)) % 32);
      return k & -1 >>> 32 - count;
    }

    public static ByteBuffer decodeImage(int width, int height, int stride, byte[] indexBits, Integer integer, BufferPool.Buffer2 buffers, int flags, boolean hasMask, CancelFlag allTransparent, CancelFlag allOpaque, CancelFlag hasKeyed, int colorKey)
    {
      ByteBuffer output = buffers.buffer;
      ((Buffer) output).clear();
      ByteBuffer input = buffers.littleEndianBuffer;
      byte[] rgb = new byte[3];
      byte[] word = new byte[4];
      // Scratch space for a block palette, indexed up to 252, so it must hold at least 253
      // entries.
      int[] blockPalette = buffers.histogram;
      BitReader reader = new BitReader();
      // Unsigned 16-bit size of the global palette; 0 selects direct 24-bit colours.
      int paletteSize = input.getShort() & 0xFFFF;
      if (paletteSize == 0)
      {
        for (int blockRow = 0; blockRow < 16; blockRow++)
          for (int blockCol = 0; blockCol < 16; blockCol++)
          {
            // Direct mode restarts the bit reader for each block and drops leftover bits, so each
            // block's bit stream starts at a fresh 32-bit word after its byte-aligned kind and
            // palette.
            reader.bits = 0;
            reader.bitCount = 0;
            // Byte offset of the block's top-left pixel. Pixel p lands at block row p >> 4 and
            // column p % 16; for example, block row 1, column 2, p = 17 gives 16512 + 1028 =
            // 17540, which is tile row 17, column 33.
            int base = (blockRow << 4) * 256 * 4 + blockCol * 4 * 16;
            // The block kind is 0 for one colour, 1 to 253 for a block palette of that many
            // colours, 254 for run-length colours, and 255 for raw colours.
            int count = input.get() & 0xFF;
            if (count == 0)
            {
              int color = readInt24(input, rgb) | 0xFF;
              for (int p = 0; p < 256; p++)
                output.putInt((p >> 4) * 1024 + base + p % 16 * 4, color);
            } else if (count <= 253) {
              for (int p = 0; p < count; p++)
                blockPalette[p] = (readInt24(input, rgb) | 0xFF);
              count--;
              // The index width in bits is taken from indexBits at the palette size minus one.
              byte bits = indexBits[count];
              int p = 0;
              while (p < 256)
              {
                // Each run is a 1-bit flag and an 8-bit length covering length + 1 pixels. Flag 0
                // means that many separate indices follow; flag 1 means one index repeated. For
                // example, flag 1 with length 3 fills four pixels.
                int repeat = readBits(input, reader, 1, word) & 0xFF;
                int run = readBits(input, reader, 8, word);
                if (repeat == 0)
                {
                  for (int n = 0; n <= run; n++)
                  {
                    int color = blockPalette[readBits(input, reader, bits, word) & 0xFF];
                    output.putInt((p >> 4) * 1024 + base + p % 16 * 4, color);
                    p++;
                  }
                  continue;
                }
                int color = blockPalette[readBits(input, reader, bits, word) & 0xFF];
                for (int n = 0; n <= run; n++)
                {
                  output.putInt((p >> 4) * 1024 + base + p % 16 * 4, color);
                  p++;
                }
              }
            } else if (count == 254) {
              int p = 0;
              while (p < 256)
              {
                int repeat = readBits(input, reader, 1, word) & 0xFF;
                int run = readBits(input, reader, 8, word);
                if (repeat == 0)
                {
                  for (int n = 0; n <= run; n++)
                  {
                    int color = readBits(input, reader, 24, word) << 8 | 0xFF;
                    output.putInt((p >> 4) * 1024 + base + p % 16 * 4, color);
                    p++;
                  }
                  continue;
                }
                int color = readBits(input, reader, 24, word) << 8 | 0xFF;
                for (int n = 0; n <= run; n++)
                {
                  output.putInt((p >> 4) * 1024 + base + p % 16 * 4, color);
                  p++;
                }
              }
            }
            else {
              for (int p = 0; p < 256; p++)
              {
                int color = readBits(input, reader, 24, word) << 8 | 0xFF;
                output.putInt((p >> 4) * 1024 + base + p % 16 * 4, color);
              }
            }
          }
      }
      else {
        int[] palette = new int[paletteSize];
        for (int p = 0; p < paletteSize; p++)
          palette[p] = (readInt24(input, rgb) | 0xFF);
        // Here indexBits is read at the palette size itself. The reader is reset only once, so the
        // stream, including each block's 8-bit kind, runs on across all blocks.
        byte bits = indexBits[paletteSize];
        reader.bits = 0;
        reader.bitCount = 0;

        for (int blockRow = 0; blockRow < 16; blockRow++)
          for (int blockCol = 0; blockCol < 16; blockCol++) {
            int base = (blockRow << 4) * 256 * 4 + blockCol * 4 * 16;
            int count = readBits(input, reader, 8, word) & 0xFF;
            if (count == 0)
            {
              int color = palette[readBits(input, reader, bits, word)];
              if ((color & 0xFF) != 255)
                new StringBuilder().append("Non tranparent pixel in MASTER/RLE: ").append(color);
              for (int p = 0; p < 256; p++)
                output.putInt((p >> 4) * 1024 + base + p % 16 * 4, color);
            } else if (count <= 253) {
              // Block palette entries are global indices, resolved to colours once before the
              // pixels are read.
              for (int p = 0; p < count; p++)
                blockPalette[p] = palette[readBits(input, reader, bits, word)];
              count--;
              byte blockBits = indexBits[count];
              int p = 0;
              while (p < 256)
              {
                int repeat = readBits(input, reader, 1, word) & 0xFF;
                int run = readBits(input, reader, 8, word);
                if (repeat == 0)
                {
                  for (int n = 0; n <= run; n++)
                  {
                    int color = blockPalette[readBits(input, reader, blockBits, word) & 0xFF];
                    output.putInt((p >> 4) * 1024 + base + p % 16 * 4, color);
                    p++;
                  }
                  continue;
                }
                int color = blockPalette[readBits(input, reader, blockBits, word) & 0xFF];
                for (int n = 0; n <= run; n++)
                {
                  output.putInt((p >> 4) * 1024 + base + p % 16 * 4, color);
                  p++;
                }
              }
            } else if (count == 254) {
              int p = 0;
              while (p < 256)
              {
                int repeat = readBits(input, reader, 1, word) & 0xFF;
                int run = readBits(input, reader, 8, word);
                if (repeat == 0)
                  for (int n = 0; n <= run; n++)
                  {
                    int color = palette[readBits(input, reader, bits, word)];
                    output.putInt((p >> 4) * 1024 + base + p % 16 * 4, color);
                    p++;
                  }
                else {
                  int color = blockRow == 15 && blockCol == 15 ? palette[readBits(input, reader, bits, word)] : palette[readBits(input, reader, bits, word)];
                  for (int n = 0; n <= run; n++)
                  {
                    output.putInt((p >> 4) * 1024 + base + p % 16 * 4, color);
                    p++;
                  }
                }
              }
            }
            else {
              for (int p = 0; p < 256; p++)
              {
                int color = palette[readBits(input, reader, bits, word)];
                output.putInt((p >> 4) * 1024 + base + p % 16 * 4, color);
              }
            }
          }

      }

      input.position();
      int writeOffset;
      if (hasMask)
      {
        allTransparent.set(true);
        allOpaque.set(true);
        int offset = 0;
        int pixel = 0;
        // Run-length alpha mask: the high bit marks an opaque run, otherwise a transparent one
        while (pixel < 65536)
        {
          // Each 16-bit word is one run, and reading stops once 65536 pixels are covered. For
          // example, 0x8064 keeps 100 pixels and 0x0010 sets the next 16 to 0, dropping their
          // colour.
          int runWord = input.getShort() & 0xFFFF;
          if (runWord >= 32768)
          {
            int last = (runWord & 0x7FFF) - 1;

            for (int n = 0; n <= last; n++)
            {
              output.putInt(offset, output.getInt(offset) | 0xFF);
              offset += 4;
              pixel++;
            }
            // Any opaque run clears allTransparent, and any transparent run, even of length zero,
            // clears allOpaque.
            allTransparent.set(false);
          }
          else {
            for (int n = 0; n < runWord; n++)
            {
              output.putInt(offset, 0);
              offset += 4;
              pixel++;
            }
            allOpaque.set(false);
          }

        }
        writeOffset = 0;
      }

      else {
        writeOffset = 0;
        allOpaque.set(true);
        allTransparent.set(false);
      }
      // The key is compared with the whole 32-bit value, alpha byte included. Pixels already set
      // to 0 by the mask never match a nonzero key, so they clear allTransparent.
      if (colorKey != 0)
      {
        hasKeyed.set(false);
        allTransparent.set(true);
        int offset = 0;
        for (int n = 65535; n >= 0; n--)
        {
          if (output.getInt(offset) == colorKey)
          {
            output.putInt(offset, 0);
            allOpaque.set(false);
            hasKeyed.set(true);
          }
          else {
            allTransparent.set(false);
          }
          offset += 4;

        }

      }
      // This path returns with position 0, because only absolute gets and puts were used after
      // clear.
      if ((width == 256) && (height == 256) && (stride == width * 4))
        return output;
      // Copies height rows of width * 4 bytes from 1024-byte rows, top to bottom. With width at
      // most 256 the write offset never passes the read offset, so no unread row is overwritten.
      // For example, width 100 moves row k from 1024k to 400k. Stride only selects the fast path,
      // and position ends after the last packed row.
      int rowBytes = width * 4;
      byte[] row = new byte[rowBytes];
      int readOffset = 0;
      for (int y = height - 1; y >= 0; y--)
      {
        ((Buffer) output).position(readOffset);
        output.get(row);
        ((Buffer) output).position(writeOffset);
        output.put(row);
        readOffset += 1024;
        writeOffset += rowBytes;
      }
      return output;
    }

    private static class BitReader {
      int bits;
      int bitCount;
    }
  }
