/*
 * Decodes a fixed-layout binary database header of at least 52 bytes into fields, and separately
 * keeps a comment and a list of strings that callers read from other offsets. parse stores the
 * buffer, and the private readers each pull one field from a fixed offset in it, so they are only
 * valid after parse has set nData. Most multibyte fields pass through swapBytes before being
 * decoded; the file id is the one exception.
 */
package app.waypoint;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;

import app.core.DbVersion;
import app.core.GeoUtils;

public class DbFileHeader {
    /**
     * Buffer from the last parse call; every read helper indexes into it.
     */
    private byte [] nData;
    private boolean bInitialized = false;

    private String strName;
    private String strComment = "";

    private DbVersion pMainSection;
    private DbVersion pSecondarySection;

    private long nFileId;
    private Date xCreatedDate;
    private Date xModifiedDate;

    private ArrayList<String> xStrings = new ArrayList<String>();

    private int nRecordCount;

    private short nAttrA;
    private short nAttrB;
    private short nAttrC;
    private byte nFlagByte;
    private byte nVersionByte;

    private byte readVersionByte() {
        return nData[51];
    }

    private Date readDate(int nOffset) {
        // Takes four bytes at nOffset, reorders them with swapBytes and reads them as a big-endian
        // int of seconds before converting to a Date; parse uses offsets 32 and 36.
        return GeoUtils.toDate(GeoUtils.toTimestamp(ByteBuffer.wrap(GeoUtils.swapBytes(GeoUtils.copyRange(nData, nOffset, nOffset + 4))).getInt()));
    }

    private long readFileId() {
        // wrap with offset 4 and length 8 sets the position to 4, so getLong reads bytes 4 to 11
        // in ByteBuffer's default big-endian order, without the swap the other fields get.
        ByteBuffer pBuf = ByteBuffer.wrap(nData, 4, 8);
        return pBuf.getLong();
    }

    private String readName() {
        return GeoUtils.guidToString(GeoUtils.copyRange(nData, 12, 28));
    }

    private short readAttrB() {
        return GeoUtils.bytesToShort(GeoUtils.swapBytes(GeoUtils.copyRange(nData,46, 48)));
    }

    private byte readFlagByte() {
        return nData[50];
    }

    private short readAttrC() {
        return GeoUtils.bytesToShort(GeoUtils.swapBytes(GeoUtils.copyRange(nData,48, 50)));
    }

    private short readAttrA() {
        return GeoUtils.bytesToShort(GeoUtils.swapBytes(GeoUtils.copyRange(nData, 44, 46)));
    }

    /**
     * Index 1 reads bytes 0 to 3 and index 2 reads bytes 28 to 31; any other index builds a
     * DbVersion from 0.
     */
    private DbVersion readSection(int nIndex) {
        int nSection = 0;
        if (nIndex == 1) {
            nSection = GeoUtils.bytesToInt(GeoUtils.swapBytes(GeoUtils.copyRange(nData, 0, 4)));
        } else if (nIndex == 2) {
            nSection = GeoUtils.bytesToInt(GeoUtils.swapBytes(GeoUtils.copyRange(nData, 28, 32)));
        }
        return new DbVersion(nSection);
    }

    private int readRecordCount() {
        return GeoUtils.bytesToInt(GeoUtils.swapBytes(GeoUtils.copyRange(nData, 40, 44)));
    }

    public void addString(byte [] nData, int nOffset) {
        // Appends, so repeated calls with the same offset add duplicate entries.
        xStrings.add(GeoUtils.readText(nData, nOffset));
    }

    public String getName() {
        return strName;
    }

    public short getAttrB() {
        return nAttrB;
    }

    public String getComment() {
        return strComment;
    }

    public byte getFlagByte() {
        return nFlagByte;
    }

    public ArrayList<String> getStrings() {
        return xStrings;
    }

    public short getAttrC() {
        return nAttrC;
    }

    public short getAttrA() {
        return nAttrA;
    }

    public DbVersion getMainSection() {
        return pMainSection;
    }

    public int getRecordCount() {
        return nRecordCount;
    }

    /**
     * Reads fields in offset order up to byte 51, so an array shorter than 52 bytes throws at the
     * version byte if not earlier. Returns false as soon as the 16-byte name at offset 12 decodes
     * to null, and then leaves the later fields as they were.
     */
    public boolean parse(byte [] nData) {
        this.nData = nData;

        pMainSection = readSection(1);
        nFileId = readFileId();
        strName = readName();
        if (strName == null) return false;

        pSecondarySection = readSection(2);
        xCreatedDate = readDate(32);
        xModifiedDate = readDate(36);
        nRecordCount = readRecordCount();

        nAttrA = readAttrA();
        nAttrB = readAttrB();
        nAttrC = readAttrC();

        nFlagByte = readFlagByte();
        nVersionByte = readVersionByte();

        return true;
    }

    /**
     * Replaces the comment, which otherwise stays the empty string rather than null.
     */
    public void readComment(byte [] nData, int nOffset) {
        strComment = GeoUtils.readText(nData, nOffset);
    }
}
