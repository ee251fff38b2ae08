package waterway;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;

import app.core.DbVersion;
import app.core.LatLng;
import app.core.Vec3;
import app.map.GeodeticCalibration;

/**
 * Writes a small waterway network in the format WaterwayReader reads (file version 3.0.0.1): four
 * junctions at the corners of a square near 52N 5E joined by four fairways, A-B (south), B-C
 * (east, with a bascule bridge half-way, 3 m high shut and 6 m open), A-D (west, Belgian region,
 * with a lock half-way) and D-C (north), and a weir on A-B at seven eighths. The bridge opens
 * daily at 09:00 and 17:00 for a quarter of an hour, and stays shut on Good Friday. A-B and B-C
 * form one waterway whose kilometre count reaches 10 at C; the first stretch of A-B has a VHF
 * sector (channel 20) and a vessel size limit (draft 2.8, height 5.5, width 9.5, length 80).
 */
public class TestNetworkFile {
    /**
     * Written into a 26-byte header field. This signature is exactly 26 ASCII characters. Shorter
     * signatures make save throw, and longer ones are cut to 26 bytes.
     */
    public static final String SIGNATURE = "Exampleco Waterway Network";
    /**
     * {latitude, longitude} in degrees, for corners A, B, C and D in that order.
     */
    static final double[][] CORNERS = {{52.00, 5.00}, {52.00, 5.03}, {52.02, 5.03}, {52.02, 5.00}};
    /** Fairways as {start corner, end corner, region byte}; region 3 is inland NL, 4 inland BE. */
    static final int[][] FAIRWAYS = {{0, 1, 3}, {1, 2, 3}, {0, 3, 4}, {3, 2, 3}};
    /** Structures as {kind byte, fairway, eighths of the fairway length}: weir, bridge, lock. */
    static final int[][] OBJECTS = {{0, 0, 7}, {1, 1, 4}, {3, 2, 4}};
    /**
     * These ids become the low half of each object's uuid.
     */
    static final long[] OBJECT_IDS = {0x100, 0x101, 0x102};
    static final long[] FAIRWAY_IDS = {0x200, 0x201, 0x202, 0x203};

    /**
     * 64 KiB is enough for this network. Writing past it throws BufferOverflowException.
     */
    private final ByteBuffer out = ByteBuffer.allocate(1 << 16).order(ByteOrder.LITTLE_ENDIAN);
    /** Whether the first stretch of A-B also has a speed limit, a VHF report and a shipping class. */
    private boolean sectionNotices;
    /** The days the bridge opens on, bit n for the weekday with ordinal n (Sunday 0): every day unless set. */
    private byte bridgeDays = 0x7F;

    public static LatLng corner(int i) {
        return new LatLng(Math.toRadians(CORNERS[i][0]), Math.toRadians(CORNERS[i][1]));
    }

    static Vec3 ecef(int corner) {
        return GeodeticCalibration.toCartesian(corner(corner));
    }

    /** Length of a fairway: the chord between its corners. */
    public static double length(int fairway) {
        Vec3 a = ecef(FAIRWAYS[fairway][0]);
        Vec3 b = ecef(FAIRWAYS[fairway][1]);
        return Math.sqrt((a.x - b.x) * (a.x - b.x) + (a.y - b.y) * (a.y - b.y) + (a.z - b.z) * (a.z - b.z));
    }

    /** Point at a distance along a fairway, in ECEF. */
    static Vec3 along(int fairway, double distance) {
        Vec3 a = ecef(FAIRWAYS[fairway][0]);
        Vec3 b = ecef(FAIRWAYS[fairway][1]);
        // Linear interpolation in ECEF keeps the point on the chord, so distances agree with
        // length().
        double f = distance / length(fairway);
        return new Vec3(a.x + (b.x - a.x) * f, a.y + (b.y - a.y) * f, a.z + (b.z - a.z) * f);
    }

    public static LatLng position(int fairway, double distance) {
        return GeodeticCalibration.cartesianToGeodetic(along(fairway, distance), null);
    }

    public static File write(File file) throws Exception {
        return new TestNetworkFile().network().save(file, SIGNATURE, new DbVersion(3, 0, 0, 1).getValue());
    }

    /**
     * The network with more on the first stretch of A-B: a speed limit of 5 m/s, a VHF report post
     * (channel 22, "Noord") for travel against the fairway's direction, and shipping class 2
     * (commercial shipping only).
     */
    public static File writeWithSectionNotices(File file) throws Exception {
        TestNetworkFile network = new TestNetworkFile();
        network.sectionNotices = true;
        return network.network().save(file, SIGNATURE, new DbVersion(3, 0, 0, 1).getValue());
    }

    /** The network with the bridge open on the given days only. */
    public static File writeWithBridgeDays(File file, byte days) throws Exception {
        TestNetworkFile network = new TestNetworkFile();
        network.bridgeDays = days;
        return network.network().save(file, SIGNATURE, new DbVersion(3, 0, 0, 1).getValue());
    }

    public static File write(File file, String signature, int version) throws Exception {
        return new TestNetworkFile().network().save(file, signature, version);
    }

    private File save(File file, String signature, int version) throws Exception {
        // 26 signature bytes followed by a 4-byte version.
        ByteBuffer header = ByteBuffer.allocate(30).order(ByteOrder.LITTLE_ENDIAN);
        header.put(signature.getBytes(StandardCharsets.US_ASCII), 0, 26).putInt(version);
        try (FileOutputStream stream = new FileOutputStream(file)) {
            stream.write(header.array());
            // Only the bytes written so far go out, not the whole 64 KiB buffer.
            stream.write(out.array(), 0, out.position());
        }
        return file;
    }

    /**
     * The fields follow one another with no tags, so their order and counts must match what the
     * reader expects.
     */
    private TestNetworkFile network() {
        uuid(1);
        out.putInt(0);
        out.putInt(4).putInt(4).putInt(1).putInt(3).putInt(1);
        for (int i = 0; i < 4; i++) {
            uuid(0x300 + i);
            point(ecef(i));
        }
        for (int f = 0; f < 4; f++) {
            fairway(f);
        }
        uuid(0x400);
        // The notice count must match the records that follow: a VHF sector and a size limit, plus
        // two more with sectionNotices.
        out.putInt(2).putInt(sectionNotices ? 4 : 2).put((byte) 0);
        string("Waterway A-C");
        out.putInt(0).putInt(1);
        out.put((byte) 6).putDouble(0).putDouble(0).putInt(20);
        string("Oost");
        // The size limit is written as length 80, width 9.5, draft 2.8 and height 5.5.
        out.put((byte) 0).putDouble(0).putDouble(0).putFloat(80f).putFloat(9.5f).putFloat(2.8f).putFloat(5.5f);
        if (sectionNotices) {
            out.put((byte) 5).putDouble(0).putDouble(0).put((byte) 2).putInt(22);
            string("Noord");
            out.put((byte) 2).putDouble(0).putDouble(0).put((byte) 2);
        }
        out.put((byte) 18);
        // Ten area strings. The fifth is the phone number and the tenth the city that the tests
        // read back.
        for (String s : new String[] {"Rijkswaterstaat", "RWS", "", "", "0800-8002", "", "info@rws.example", "", "Postbus 1", "Utrecht"}) {
            string(s);
        }
        weir();
        bridge();
        lock();
        return this;
    }

    private void fairway(int f) {
        double length = length(f);
        // The last matching structure wins. In this table each fairway has at most one.
        int object = -1;
        for (int o = 0; o < OBJECTS.length; o++) {
            if (OBJECTS[o][1] == f) {
                object = o;
            }
        }
        uuid(FAIRWAY_IDS[f]);
        out.putInt(FAIRWAYS[f][0]).putInt(FAIRWAYS[f][1]).putInt(2);
        point(along(f, length / 2));
        // Reach around the origin, then the length.
        out.putDouble(length).putDouble(length).put((byte) FAIRWAYS[f][2]).putInt(object < 0 ? 1 : 3);
        string("Fairway " + f);
        point(ecef(FAIRWAYS[f][0])).putDouble(0).putInt(-1);
        // Only B-C carries a kilometre mark, 10000 m at C.
        point(ecef(FAIRWAYS[f][1])).putDouble(length).putInt(f == 1 ? 10000 : -1);
        if (object < 0) {
            section(0, length, -1);
        } else {
            // In eighths of the length: the weir at 7/8 of A-B, the bridge and the lock at 4/8.
            double at = length * OBJECTS[object][2] / 8;
            // Only A-B's first section gets the speed limit and notices. Its notice count must
            // equal the waterway's count written in network().
            section(0, at, -1, f == 0 && sectionNotices ? 5f : 1E37f, f == 0 ? (sectionNotices ? 4 : 2) : 0);
            // A zero-length section at the structure itself, between the two open sections.
            section(at, at, object);
            section(at, length, -1);
        }
    }

    private void section(double start, double end, int object) {
        section(start, end, object, 1E37f, 0);
    }

    /** A section with a speed limit (m/s, 1E37 for none) and the first notices of its waterway. */
    private void section(double start, double end, int object, float speed, int notices) {
        out.putDouble(start).putDouble(end).putFloat(speed).putInt(notices).putInt(object);
        // The indices 0 to notices-1 refer to the waterway's first notices.
        for (int i = 0; i < notices; i++) {
            out.putInt(i);
        }
    }

    private void header(int o, String description, String name, String vhf) {
        int f = OBJECTS[o][1];
        double at = length(f) * OBJECTS[o][2] / 8;
        out.put((byte) OBJECTS[o][0]).put((byte) 1);
        uuid(OBJECT_IDS[o]);
        point(along(f, at)).putInt(f).putDouble(at);
        string(description);
        string(name);
        out.putInt(0);
        // The vhf string goes in the fifth of the six slots.
        for (String s : new String[] {"", "", "", "", vhf, ""}) {
            string(s);
        }
        out.putInt(0);
    }

    private void weir() {
        header(0, "Stuw Zuid", "Zuid", "");
        out.put((byte) 0).put((byte) 1).putInt(1);
        out.putInt(0);
        level(0, 0);
        level(3, 3.0f);
        out.putFloat(10f);
        string("");
    }

    private void bridge() {
        header(1, "Brug Oost", "Oost", "18");
        string("");
        string("Brug Oost");
        out.put((byte) 2).putInt(1).putInt(1);
        out.putInt(0x0C1F0101);
        string("");
        out.putInt(1);
        // Each slot is {start hour, start minute, end hour, end minute}.
        slots(bridgeDays, new int[][] {{9, 0, 9, 15}, {17, 0, 17, 15}});
        // Good Friday: no operation on the same day.
        out.put((byte) 1).put((byte) 0).put((byte) 0).putShort((short) 0).put((byte) 0).putShort((short) 0);
        out.put((byte) 0).put((byte) 1).putInt(1);
        out.put((byte) 1).putShort((short) 0).put((byte) 0);
        out.put((byte) 0).putInt(1);
        out.put((byte) 1).putInt(0);
        level(3, 3.0f);
        level(3, 6.0f);
        level(3, 3.5f);
        // The span width, shown as W8.0 in the label.
        out.putFloat(8f);
        string("1");
        string("");
    }

    private void lock() {
        header(2, "Sluis West", "West", "20");
        string("");
        string("Sluis West");
        out.put((byte) 2).putInt(0).putInt(0);
        // The lift height of 2 m.
        out.putFloat(2f).put((byte) 1).putInt(1);
        out.putFloat(0).putFloat(0).putFloat(0).putFloat(6f);
        level(3, 3.0f);
        level(3, 3.0f);
        level(3, 3.0f);
        out.put((byte) 0);
        level(0, 0);
        // The 40 is the chamber length shown as L40 in the label.
        out.putFloat(40f).putFloat(38f).putFloat(6f).putInt(0);
        string("");
        string("Kolk");
        string("");
    }

    private void slots(byte days, int[][] slots) {
        out.put(days).putInt(slots.length);
        for (int[] s : slots) {
            string("");
            // End time in the high 16 bits and start time in the low 16. For example, {9, 0, 9,
            // 15} gives 0x090F0900.
            out.put((byte) 1).put((byte) 0).putInt((s[2] << 8 | s[3]) << 16 | s[0] << 8 | s[1]);
        }
    }

    private void level(int type, float level) {
        // Every level record is 10 bytes: float, byte, float, byte.
        out.putFloat(level).put((byte) type).putFloat(0).put((byte) 0);
    }

    private void uuid(long low) {
        // The high 8 bytes are the same for every id, so uuids differ only by the low value.
        out.putLong(0x5445535400000000L).putLong(low);
    }

    private ByteBuffer point(Vec3 p) {
        return out.putDouble(p.x).putDouble(p.y).putDouble(p.z);
    }

    private void string(String s) {
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        // The length prefix counts UTF-8 bytes, not characters. An empty string writes only the 0.
        out.putInt(bytes.length).put(bytes);
    }

    /** Local time in milliseconds. */
    public static long time(int year, int month, int day, int hour, int minute) {
        // Uses the default time zone. clear() zeroes seconds and milliseconds, and the month is
        // 1-based here but 0-based for Calendar.
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, day, hour, minute);
        return c.getTimeInMillis();
    }
}
