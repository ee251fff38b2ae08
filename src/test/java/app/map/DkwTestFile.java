package app.map;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

import app.core.LatLng;
import app.core.Vec2;

/**
 * Writes a small .dkw2 chart in the layout DkwMapLoader reads: one 256x256 tile of one colour,
 * Mercator calibration with 10 m pixels whose top-left pixel lies at (LAT, LON).
 */
final class DkwTestFile {
    static final double LAT = 53.4, LON = 5.0;
    static final long CHART_ID = 0x30034;
    static final int NATION = 3;
    /**
     * 2 + 256 × 4 = 1026: a two-byte lead then 256 entries of four bytes, as write fills them.
     */
    static final int TILE_BYTES = 2 + 256 * 4;

    /**
     * Room for header, sections and one tile; a larger section or mask would need more than 8192
     * bytes.
     */
    private final ByteBuffer out = ByteBuffer.allocate(8192).order(ByteOrder.LITTLE_ENDIAN);

    /** Writes the chart; rgb is the colour of its only tile. */
    static File write(File file, String signature, int version, int rgb) throws IOException {
        return write(file, signature, version, rgb, CHART_ID);
    }

    static File write(File file, String signature, int version, int rgb, long chartId) throws IOException {
        return write(file, signature, version, rgb, chartId, null, false);
    }

    /**
     * legend, when not null, is the name of the chart's legend file (its file resource); with mask,
     * the tile ends in an alpha mask that keeps all its pixels, as charts off the selection are read.
     */
    static File write(File file, String signature, int version, int rgb, long chartId, String legend, boolean mask) throws IOException {
        // The mask is three shorts, 6 bytes.
        int tileBytes = TILE_BYTES + (mask ? 6 : 0);
        DkwTestFile w = new DkwTestFile();
        ByteBuffer b = w.out;
        b.put(signature.getBytes(StandardCharsets.US_ASCII)).putInt(version);
        int header = b.position();
        // The fixed header area stays empty here and is filled once the section offsets are known.
        b.position(header + 0xa8);
        int nodes = b.position();
        // Node of tile 0: 8-byte offset, an int, then the tile's size: 16 bytes.
        b.putLong(0).putInt(0).putInt(tileBytes);                       // tile 0: offset filled below
        // Sections follow each other in this order; each start is kept for the table in the
        // header.
        int headerTable = w.section(w.payload(p -> {
            w.string(p, "Test revision");
            for (int i = 0; i < 3; i++) p.putShort((short) 2020).put((byte) 5).put((byte) 17).put(new byte[5]);
        }));
        int points = w.section(w.payload(p -> p.putInt(0)));
        int info = w.section(w.payload(p -> {
            // The chart id is written twice, as a long and cut to an int.
            p.putLong(0x1234L).putLong(chartId).putInt((int) chartId).putInt(NATION);
            for (String s : new String[] {"1810.1", "Test chart", "BE", "(c) test", "Wadden", "Noord"}) w.string(p, s);
            p.putShort((short) 25000);
            w.string(p, "WGS84");
            p.putShort((short) 2020).put((byte) 5).put((byte) 17);
            // Each empty string is just a zero length.
            for (int i = 0; i < 9; i++) w.string(p, "");
            p.put((byte) 0);
            w.string(p, "description");
            if (legend == null) {
                p.putInt(0);
            } else {
                p.putInt(1).put((byte) 0);
                w.string(p, legend);
                w.string(p, "legend");
            }
            p.put((byte) 3);
            Projection mercator = new Projection();
            GeodeticCalibration g = new GeodeticCalibration();
            // Top-left pixel at (LAT, LON) in projected coordinates.
            Vec2 origin = g.project(LatLng.of(Math.toRadians(LAT), Math.toRadians(LON)), mercator);
            double[][] px = {{0, 0}, {255, 0}, {0, 255}};
            for (double[] v : px) p.putDouble(v[0]).putDouble(v[1]);
            // 10 projected units per pixel; y goes down as the pixel row grows, so row 255 is 2550
            // below the origin.
            for (double[] v : px) p.putDouble(origin.x + v[0] * 10).putDouble(origin.y - v[1] * 10);
            p.put((byte) 0);
        }));
        // The tile follows the info section at once, so the info length is tile - info.
        int tile = b.position();
        b.putShort((short) 0);
        for (int i = 0; i < 256; i++) b.put((byte) 0).put((byte) rgb).put((byte) (rgb >> 8)).put((byte) (rgb >> 16));
        if (mask) b.putShort((short) 0xFFFF).putShort((short) 0xFFFF).putShort((short) 0x8002); // 65536 opaque pixels
        // An absolute put: fills tile 0's offset without moving the position.
        b.putLong(nodes, tile);
        // Section lengths are each next start minus the start, so they include the 4-byte CRC;
        // nodes + 16 is just past tile 0's node.
        long[] h = {0, 0, nodes, 1, 1, 0, 0, nodes + 16, 0, 0, nodes + 16, 0, 0,
            headerTable, points - headerTable, points, info - points, info, tile - info};
        // The header is written last, after every offset is known.
        b.position(header);
        for (long v : h) b.putLong(v);
        b.putInt(256).putInt(256).putInt(1).putInt(0);
        try (FileOutputStream f = new FileOutputStream(file)) {
            // The position was moved back to the header, so the length is taken from the tile's
            // start.
            f.write(b.array(), 0, tile + tileBytes);
        }
        return file;
    }

    private interface Filler {
        void fill(ByteBuffer p);
    }

    private ByteBuffer payload(Filler filler) {
        // A section payload must fit in 2048 bytes.
        ByteBuffer p = ByteBuffer.allocate(2048).order(ByteOrder.LITTLE_ENDIAN);
        filler.fill(p);
        // Flipped so section() reads from the start up to what was written.
        p.flip();
        return p;
    }

    /** Appends the payload XOR-ed with 0xa6, 0xa7, ... and its CRC-32; returns where it starts. */
    private int section(ByteBuffer payload) {
        int start = out.position();
        // The key grows with each byte and wraps through the byte cast: at byte 90 it is 0xa6 + 90
        // = 256, so 0.
        for (int i = 0; payload.hasRemaining(); i++) out.put((byte) (payload.get() ^ (0xa6 + i)));
        CRC32 crc = new CRC32();
        // The CRC covers the XOR-ed bytes as stored, not the plain payload.
        crc.update(out.array(), start, out.position() - start);
        out.putInt((int) crc.getValue());
        return start;
    }

    private void string(ByteBuffer p, String s) {
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        // The length is the UTF-8 byte count, which differs from the char count for non-ASCII
        // text.
        p.putInt(bytes.length).put(bytes);
    }
}
