/*
 * Loads one tile as a Bitmap: reads a block of bytes from the tile source's file into a pooled
 * buffer, decodes them with ImageDecoder into 32-bit pixels, and copies those pixels into a reused
 * or new ARGB_8888 bitmap. The TileKey supplies every number: getTimestamp is the file offset,
 * getZoom the byte count, and getX and getY the width and height. Each failure, a cancel, or an
 * empty decode returns null, never an exception. The level table is shared by all instances and
 * filled in the constructor before any decode.
 */
package app.map.tiles;

import android.graphics.Bitmap;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import app.map.BitmapPool;
import app.map.BufferPool;
import app.map.ImageDecoder;
import app.map.request.TileKey;

import source.TileSource;

import app.util.CancelFlag;

import config.CacheConfig;

public class TileRenderer extends TileSource {

    public static final CacheConfig.CacheMode cacheMode = CacheConfig.CacheMode.offline_mode;

    /**
     * Static and indexed by any 16-bit value; every constructor call fills it again with the same
     * entries.
     */
    private static byte[] levelTable = new byte[0x10000];

    protected TileRenderer(int minZoom, int maxZoom, int tileSize) {
        super("DKW2Tiles", cacheMode, minZoom, maxZoom, tileSize, ".png");
        initLevelTable();
    }

    public static TileRenderer create() {
        // Tiles 256 pixels wide for zooms 6 to 18.
        return new TileRenderer(6, 18, 256);
    }

    private int rowStride(int imageWidth, int bits) {
        // Rounds the row's bit count up to a multiple of 32 and turns it into bytes: width 256 at
        // 32 bits gives 1024, and width 3 at 1 bit gives 32 bits, which is 4 bytes.
        return (imageWidth * bits + 31 & 0xffffffe0) >>> 3;
    }

    // Number of bits needed for each 16-bit value (at least 1).
    private void initLevelTable() {
        // Entry i is the bit length of i, with 0 also given 1; for example 5 maps to 3 and 256 to
        // 9.
        levelTable[0]= 1; levelTable[1]= 1; int i;
        for (i= 2; i < 4;  i++) { levelTable[i]= 2; }
        for (i= 4; i < 8;  i++) { levelTable[i]= 3; }
        for (i= 8; i < 16; i++) { levelTable[i]= 4; }
        for (i= 16; i < 32; i++) { levelTable[i]= 5; }
        for (i= 32; i < 64; i++) { levelTable[i]= 6; }
        for (i= 64; i < 128; i++) { levelTable[i]= 7; }
        for (i= 128; i < 256; i++) { levelTable[i]= 8; }
        for (i= 256; i < 512; i++) { levelTable[i]= 9; }
        for (i= 512; i < 1024; i++) { levelTable[i]= 10; }
        for (i= 1024; i < 2048; i++) { levelTable[i]= 11; }
        for (i= 2048; i < 4096; i++) { levelTable[i]= 12; }
        for (i= 4096; i < 8192; i++) { levelTable[i]= 13; }
        for (i= 8192; i < 16384; i++) { levelTable[i]= 14; }
        for (i= 16384; i < 32768; i++) { levelTable[i]= 15; }
        for (i= 32768; i < 65536; i++) { levelTable[i]= 16; }
    }

    public Bitmap loadTile(TileKey tileKey, BufferPool.Buffer2 decodeBuffer,
                           CancelFlag decodeCancel, CancelFlag memoryPressureFlag) {
        FileInputStream is;
        try {
            is = new FileInputStream(tileKey.getSource().file);
            FileChannel fc = is.getChannel();
            try {
                // Reads getZoom bytes starting at offset getTimestamp into the little-endian
                // buffer, then rewinds it so the decoder starts at its first byte.
                fc.position(tileKey.getTimestamp());
                decodeBuffer.littleEndianBuffer.clear();
                decodeBuffer.littleEndianBuffer.limit(tileKey.getZoom());
                fc.read(decodeBuffer.littleEndianBuffer);
                decodeBuffer.littleEndianBuffer.rewind();
                is.close();
            } catch (IOException e) {
                new StringBuilder().append("Error reading from file: ")
                        .append(tileKey).append(", ").append(e);
                return null;
            }
        } catch (FileNotFoundException e) {
            new StringBuilder().append("Error getting tile stream: ")
                    .append(tileKey).append(", ").append(e);
            return null;
        }
        try {
            ByteBuffer byteBuffer;
            // Row stride is derived from getX at 32 bits per pixel, which matches the ARGB_8888
            // bitmap filled below; a fresh, uncancelled flag is passed for the second flag.
            byteBuffer = ImageDecoder.decodeImage(
                    tileKey.getX(),
                    tileKey.getY(),
                    rowStride(tileKey.getX(), 32),
                    levelTable,
                    0,
                    decodeBuffer,
                    tileKey.getZoom(),
                    tileKey.isScaled(),
                    decodeCancel,
                    new CancelFlag(false),
                    memoryPressureFlag,
                    tileKey.getTileSize());
            // A cancel seen after decoding discards the result, even if pixels were produced.
            if (decodeCancel.isCancelled()) return null;
            Bitmap bitmap = null;
            if (byteBuffer != null) {
                byteBuffer.rewind();
                // A pooled bitmap of the same size is reused when one is available, and a new one
                // is made only otherwise.
                bitmap = BitmapPool.getInstance().obtain(tileKey.getX(), tileKey.getY());
                if (bitmap == null) {
                    bitmap = Bitmap.createBitmap(
                            tileKey.getX(),
                            tileKey.getY(),
                            Bitmap.Config.ARGB_8888);
                }
                // The buffer was rewound first because copyPixelsFromBuffer reads from its current
                // position.
                bitmap.copyPixelsFromBuffer(byteBuffer);
            }
            if (bitmap != null) {
                return bitmap;
            }
            return null;
        } catch (Throwable e) {
            new StringBuilder().append("Error creating tile: ").append(tileKey).append(", ").append(e);
        }
        return null;
    }
}
