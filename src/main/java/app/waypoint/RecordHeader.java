/*
 * Decodes a 52-byte record header into a name, two dates, a scale, x and y offsets, two 16-bit
 * codes and a 64-bit timestamp, and holds child RecordHeader2 items added afterwards.
 */
package app.waypoint;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;

import app.core.GeoUtils;

public class RecordHeader {
    private String name;
    private String text;
    private Date createdDate;
    private Date modifiedDate;

    private float offsetX;
    private float offsetY;

    private double scale;
    private int count;
    private int typeCode;
    private long timestamp;

    private ArrayList<RecordHeader2> items;

    private Date readDate(byte [] nSeconds) {
        return GeoUtils.toDate(GeoUtils.toTimestamp(ByteBuffer.wrap(GeoUtils.swapBytes(nSeconds)).getInt()));
    }

    private int readIntB(byte [] nEint) {
        return GeoUtils.shortToInt(GeoUtils.bytesToShort(GeoUtils.swapBytes(nEint)));
    }

    private String readString(byte [] nRaw) {
        return GeoUtils.bytesToString(nRaw);
    }

    private int readIntA(byte [] nEint) {
        return GeoUtils.shortToInt(GeoUtils.bytesToShort(GeoUtils.swapBytes(nEint)));
    }

    private double readDouble(byte [] nRaw) {
        return GeoUtils.bytesToDouble(nRaw);
    }

    /**
     * readHeader must have run with a positive count first, because the list is only created then.
     */
    public void addItem(RecordHeader2 item) {
        items.add(item);
    }

    public int getCount() {
        return count;
    }

    /**
     * Fields sit at fixed offsets: name at 0 to 15, dates at 16 and 20, scale at 24, offsets at 32
     * and 36, count at 40, type code at 42 and timestamp at 44 to 51. Only the dates and the two
     * 16-bit values are byte-swapped; the double, the floats and the long are decoded as they lie.
     */
    public void readHeader(byte[] nData) {
        name = readString(GeoUtils.copyRange(nData,0, 16));

        createdDate = readDate(GeoUtils.copyRange(nData, 16, 20));
        modifiedDate = readDate(GeoUtils.copyRange(nData, 20, 24));

        scale = readDouble(GeoUtils.copyRange(nData, 24, 32));

        offsetX = GeoUtils.bytesToFloat(GeoUtils.copyRange(nData, 32, 36));
        offsetY = GeoUtils.bytesToFloat(GeoUtils.copyRange(nData, 36, 40));

        count = readIntA(GeoUtils.copyRange(nData, 40, 42));
        typeCode = readIntB(GeoUtils.copyRange(nData, 42, 44));
        timestamp = GeoUtils.bytesToLong(GeoUtils.copyRange(nData, 44, 52));

        if (this.count> 0) {
            items = new ArrayList<RecordHeader2>();
        }
    }

    public void readText(byte [] nData, int nOffset) {
        text = GeoUtils.readText(nData, nOffset);
    }
}
