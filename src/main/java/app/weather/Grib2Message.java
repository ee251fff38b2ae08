/*
 * Parses one GRIB edition 2 message from an InputStream into grid geometry, packing parameters, an
 * optional bitmap and packed bytes, and decodes the grid values lazily the first time getValues or
 * getBitmap is called. loadFromStream2 reads the indicator and identification sections, then
 * readSections loops on readSectionHeader and hands each section body to its reader.
 * readSectionHeader leaves the section's total length in the shared sectionLength field, which the
 * bitmap and data readers rely on, and every reader reuses readBuffer as scratch. When a second
 * product definition appears, a copy built with the copy constructor reads the rest of the stream,
 * so one call can add several messages that share the grid and the stream. readQuickInfo stops at
 * the data representation header and only reports the valid time range and corner coordinates,
 * while grids whose bitmap leaves every other row or column empty are detected after parsing and
 * compacted during decoding.
 */
package app.weather;

import static app.weather.ByteCodec.packInt24;
import static app.weather.ByteCodec.packInt32;
import static app.weather.ByteCodec.packShort;
import static app.weather.GribRecord.checkMagic;
import static app.weather.GribRecord.readInts;
import static app.weather.GribRecord.readIntsCount;

import codec.Jpeg2000Decoder;
import app.geo.GeoPoint;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Calendar;
import java.util.TimeZone;
import app.core.GeoUtils;

public class Grib2Message
{
    /**
     * Set by readBitmap: true after a section 6 bitmap was read, false when section 6 says there
     * is none; isPointPresent and thinGrid consult this flag, not whether the bitmap field is
     * null.
     */
    public boolean hasBitmap;
    private int discipline;
    private int category;
    private int surfaceType;
    /**
     * Internal id chosen in readProductDefinition from discipline, category and parameter number;
     * it stays unchanged when no mapping matches, and the values 49, 50 and 61 change later
     * processing.
     */
    public int parameterId;
    private int parameterNumber;
    /**
     * Forecast time converted to seconds by readProductDefinition according to the time unit
     * octet, then added to validTime.
     */
    public long forecastOffsetSeconds;
    /**
     * Level value of the first fixed surface: the scaled integer divided by ten to the power of
     * its scale octet, stored boxed.
     */
    private Object decimalValue;
    private int timeUnitId;
    /**
     * Data representation template; readDataRepresentation accepts only 0 (bit-packed values) and
     * 40 (JPEG 2000 stream), and decodeValues branches on it.
     */
    private long templateNumber;
    public int gridWidth;
    public int gridHeight;
    /**
     * Packing parameters from section 5; a decoded value is (referenceValue + n * 2^binaryScale) /
     * 10^decimalScale.
     */
    private float referenceValue;
    private int binaryScale;
    private int decimalScale;
    private int bitsPerValue;
    /**
     * Corner coordinates as signed integers read from section 3; getCoordinates divides them by
     * 1,000,000 and may shift the longitudes in place.
     */
    private int latitudeStart;
    private int longitudeStart;
    private int latitudeEnd;
    private int longitudeEnd;
    private int bitmapSize;
    /**
     * Scanning-mode octet; bit 0x80 reverses the column order and bit 0x40 the row order wherever
     * points are mapped to the x + y * gridWidth index.
     */
    private int scanMode;
    private int edition;

    /**
     * Set by detectGridSkips: true when the first row (or column) is the empty one, so thinGrid
     * keeps the odd rows (columns); false keeps the even ones.
     */
    private boolean rowSkipFlag;
    private boolean colSkipFlag;
    /**
     * True when the bitmap shows every other row or column empty; decodeValues then calls
     * thinGrid.
     */
    private boolean reducedGrid;

    /**
     * Section 7 body without its five header octets; null until read.
     */
    private byte[] packedData;
    /**
     * Shared with copies made by the copy constructor, so a read through any of them advances the
     * same stream position.
     */
    InputStream input;
    /**
     * Present-point flags indexed x + y * gridWidth after scan-mode reordering; once thinGrid runs
     * it is replaced by a compact BitSet, or by null when hasBitmap is false.
     */
    private BitSet bitmap = null;
    /**
     * Decoded grid, null until decodeValues runs; points absent from the bitmap hold 9.9999E24F.
     */
    private float[] values = null;
    /**
     * Both start at referenceValue / 10^decimalScale in readDataRepresentation; decodeValues only
     * raises maxValue.
     */
    private double minValue, maxValue;
    /**
     * referenceTime is the section 1 time; validTime starts equal to it and gets the forecast
     * offset added by readProductDefinition.
     */
    public Calendar validTime, referenceTime;
    public Calendar calendar = null;
    /**
     * Total length of the current section including its five header octets, as set by
     * readSectionHeader; zero for the end marker.
     */
    private int sectionLength;

    /**
     * Set once this message has read a product definition; a later section 4 is then read into a
     * copy instead of overwriting this one.
     */
    private boolean localUseSeen = false;
    /**
     * Scratch buffer reused by every reader for multi-octet fields and overwritten on each read.
     */
    int[] readBuffer = new int[8];

    /**
     * Starts a message for a further product of the same stream. It copies the stream, discipline,
     * grid geometry, scan mode and reference time, and clones the bitmap so each message owns its
     * own BitSet. Packing parameters, packed data, product fields and hasBitmap are not copied, so
     * the copy takes them from the sections it reads itself. referenceTime is the same Calendar
     * object in both messages.
     */
    public Grib2Message(Grib2Message gribMessage)
    {
        input = gribMessage.input;
        discipline = gribMessage.discipline;
        // A further product of the same message adds its own forecast time to the reference time.
        validTime = (Calendar) gribMessage.referenceTime.clone();
        referenceTime = gribMessage.referenceTime;
        gridWidth = gribMessage.gridWidth;
        gridHeight = gribMessage.gridHeight;
        latitudeStart = gribMessage.latitudeStart;
        longitudeStart = gribMessage.longitudeStart;
        latitudeEnd = gribMessage.latitudeEnd;
        longitudeEnd = gribMessage.longitudeEnd;
        bitmapSize = gribMessage.bitmapSize;
        scanMode = gribMessage.scanMode;
        if (gribMessage.bitmap != null)
            bitmap = (BitSet)gribMessage.bitmap.clone();
    }

    /**
     * Empty message; loadFromStream2 or readQuickInfo must fill it before any getter is used.
     */
    public Grib2Message()
    {
    }

    /**
     * Detects a thinned grid in the bitmap. If row 0 is empty, data is assumed on the odd rows and
     * rows 2, 4, ... are tested; if instead row 1 is empty, rows 3, 5, ... are tested. Up to five
     * further rows must all be empty for c to stay true, and columns are tested the same way into
     * d. Without a bitmap nothing is detected and reducedGrid keeps its value. Example: with 10
     * rows and row 0 empty, rows 2, 4, 6 and 8 are tested, then the loop stops because p reaches
     * 10.
     */
    private void detectGridSkips()
    {
        if (bitmap == null)
            return;

        // scan for reduced grid
        int p = 0;
        boolean a = checkRowBits(p, gridWidth, bitmap);

        if (a) // first row empty
        {
            rowSkipFlag = true;
            p = 2;
        } else
        {
            a = checkRowBits(1, gridWidth, bitmap);
            if (a) { // second row empty
                rowSkipFlag = false;
                p = 3;
            } else {
                p = 0; // row skipping not discovered
            }
        }

        boolean c = false;
        // If p already reaches gridHeight the loop does not run and c keeps the true set just
        // before it; e.g. a two-row grid with row 1 empty gives p = 3 and c = true.
        if (p > 0) {
            a = true;
            int i = 0;
            while ((a == true) && (i < 5) && (p < gridHeight)) {
                a = checkRowBits(p, gridWidth, bitmap);
                i++;
                p += 2;
            }
            c = a;
        }

        int q = 0;
        a = checkStrideBits(0, gridHeight, gridWidth, bitmap);

        if (a)
        { // first column empty
            colSkipFlag = true;
            q = 2;
        } else
        {
            a = checkStrideBits(1, gridHeight, gridWidth, bitmap);
            if (a)
            { // second column empty
                q = 3;
                colSkipFlag = false;
            } else
                q = 0;
        }

        boolean d = false;
        if (q > 0) {
            a = true;
            int i = 0;
            // Same test over columns; here the width bound is checked inside the loop, so a break
            // keeps the last tested result in a.
            while (a && i < 5)
            {
                if (q < gridWidth) {
                    a = checkStrideBits(q, gridHeight, gridWidth, bitmap);
                    i++;
                    q += 2;
                } else {
                    break;
                }
            }
            d = a;
        }

        // Either direction alone triggers thinning, and thinGrid then halves both width and height
        // whichever direction was found.
        reducedGrid = c || d;
    }

    // Check all values of stride (columns with row skip), return true if all bits in that stride not set
    private boolean checkStrideBits(int columnOffset, int amount, int stride,
            BitSet bitmap)
    {
        boolean a = true;
        int i = 0;
        while ((a == true) && (i < amount))
        {
            // The bit for row i of the column is columnOffset + i * stride; e.g. column 2 of a
            // 5-wide grid visits 2, 7, 12, and the loop stops at the first set bit.
            a = bitmap.get(columnOffset + i * stride) ? false : true;
            i++;
        }
        return a;
    }

    // Check all values of row, return true if all bits in row not set
    private boolean checkRowBits(int rowNr, int amount, BitSet bitmap)
    {
        int i = 0;
        boolean a = true;
        while ((a == true) && (i < amount))
        {
            // Row rowNr covers indexes rowNr * amount to rowNr * amount + amount - 1; e.g. row 3
            // of a 4-wide grid is 12 to 15.
            a = bitmap.get(i + rowNr * amount) ? false : true;
            i++;
        }
        return a;
    }

    /**
     * Fills values in the stream's scan order: (i, j) walk rows and columns as stored, and the
     * scan-mode bits turn them into the target (x, y). Only points present in the bitmap consume
     * packed data, so bitOffset and Offnr advance once per present point. Example for template 0
     * with referenceValue 100, binaryScale 1, decimalScale 1 and packed n = 5: (100 + 5 * 2) / 10
     * = 11.0.
     */
    private void decodeValues()
    {
        values = new float[gridWidth * gridHeight];
        double d = 0;

        // init decoder
        Jpeg2000Decoder decoder = null;
        // JPEG 2000 data is decoded in one pass before the loop, with bitsPerValue passed as the
        // rate argument; the loop then takes decoder.samples in order, one per present point.
        if (templateNumber == 40)
        {
            String[] arg = new String[4];
            arg[0] = "-rate";
            arg[1] = Integer.toString(bitsPerValue);
            arg[2] = "-verbose";
            arg[3] = "off";
            decoder = new Jpeg2000Decoder(arg);
            decoder.decode(packedData);
        }

        int Offnr = 0; // index of the next decoded sample
        int bitOffset = 0; // bit position of the next packed value
        int ix;
        for (int i = 0, y; i < gridHeight; i++)
        {
            for (int j = 0, x; j < gridWidth; j++)
            {
                if ((scanMode & 0x80) == 0x80)
                {  // columns scanned in reverse
                    x = gridWidth - 1 - j;
                } else
                {
                    x = j;
                }
                if ((scanMode & 0x40) == 0x40)
                {  // rows scanned in reverse
                    y = gridHeight - 1 - i;
                } else
                {
                    y = i;
                }
                ix = x + y * gridWidth; // target index
                if (isPointPresent(x, y))
                {
                    if (templateNumber == 0)
                    {
                        // extractBits reads bitsPerValue bits from bitOffset, most significant
                        // first, as an unsigned number.
                        float n = extractBits(packedData, bitOffset, bitsPerValue);

                        double c = referenceValue + n * Math.pow(2.0, binaryScale);
                        d = (float)(c / Math.pow(10, decimalScale));
                    } else if (templateNumber == 40)
                    {
                        // When the decoder yields fewer samples than there are present points, the
                        // remaining points get 0.
                        if (decoder.samples != null && Offnr < decoder.samples.length)
                        {
                            int c1 = decoder.samples[Offnr];
                            double c2 = referenceValue + c1 * Math.pow(2.0, binaryScale);
                            d = (float)(c2 / Math.pow(10, decimalScale));
                        } else
                        {
                            d = 0;
                        }
                        Offnr++;
                    } else
                    {
                        d = 9.9999E24F;
                    }
                    values[ix] = (float)d;
                    // Only maxValue is updated here; minValue keeps the value set from the
                    // reference value.
                    if (d > maxValue)
                        maxValue = d;
                    // Advanced only for present points, because the packed stream holds no values
                    // for points the bitmap marks absent.
                    bitOffset += bitsPerValue;
                } else
                {
                    // Absent points get the same 9.9999E24F marker as unsupported templates and
                    // take no packed bits.
                    values[ix] = 9.9999E24F;
                }
            }
        }
        // Thinning runs after decoding because the target indexes above assume the full gridWidth.
        if (reducedGrid)
        {
            thinGrid();
        }
    }

/**
 * Reads the section 6 body after its header. Indicator 255 means no bitmap and succeeds, 0 means a
 * bitmap follows, and any other value or end of stream fails. The bitmap body is sectionLength - 6
 * octets (five header octets plus the indicator) and must hold at least one bit per grid point;
 * e.g. a 10 by 10 grid needs (100 + 7) / 8 = 13 octets.
 */
private boolean readBitmap(BitSet[] auxBitSets) throws IOException {
        int f = input.read();
        if (f == -1) {
            return false;
        }
        if (f == 255) {
            hasBitmap = false;
            return true;
        }
        if (f != 0) {
            System.err.println("value of BitMapID unsupported");
            return false;
        }
        int length = sectionLength - 6;
        if (length < 0) {
            return false;
        }
        byte[] data = new byte[length];
        if (!readFully(data, length)) {
            return false;
        }
        bitmapSize = gridWidth * gridHeight;
        if (length < (bitmapSize + 7) / 8) {
            System.err.println("bitmap section too short");
            return false;
        }

        BitSet aux = new BitSet(bitmapSize);

        boolean isOdd;
        int jIdx, iIdx;
        for (int i = 0; i < gridHeight; i++) {
            for (int j = 0; j < gridWidth; j++) {
                int k = i * gridWidth + j;
                int l = k / 8;
                int m = k % 8;
                // Bits are taken most significant first: point k is bit 7 - k % 8 of octet k / 8,
                // so k = 10 is bit 5 of octet 1.
                isOdd = (((data[l] >>> (7 - m)) & 1) == 1) ? true : false;
                jIdx = j;

                // Stored at the same scan-mode-reversed index that decodeValues writes values to,
                // so isPointPresent(x, y) lines up with values[x + y * gridWidth].
                if ((scanMode & 0x80) == 0x80) {
                    jIdx = gridWidth - 1 - j;
                }

                iIdx = i;
                if ((scanMode & 0x40) == 0x40) {
                    iIdx = gridHeight - 1 - i;
                }

                aux.set(jIdx + iIdx * gridWidth, isOdd);

                if (i >= 6) {
                    int rowLimit = gridHeight - 7;
                }
            }
        }

        // Replaces any bitmap inherited through the copy constructor.
        bitmap = aux;
        hasBitmap = true;
        return true;
    }

    /**
     * Reads the section 5 body after its header: a four-octet field, the template number (only 0
     * or 40), the reference value, binary and decimal scale factors, bits per value and one more
     * octet, plus two octets for template 40. It consumes this fixed layout rather than
     * sectionLength, so the next header lines up only when the section has exactly these octets:
     * 21 in all for template 0, 23 for template 40.
     */
    private boolean readDataRepresentation() throws IOException {
        if (readIntsCount(input, readBuffer, 4) == -1) {
            return false;
        }
        packInt32(readBuffer[0], readBuffer[1], readBuffer[2], readBuffer[3]);

        if (readIntsCount(input, readBuffer, 2) == -1) {
            return false;
        }
        templateNumber = packShort(readBuffer[0], readBuffer[1]);
        if ((templateNumber != 0) && (templateNumber != 40)) {
            System.err.println("unsupported value of mDataTemplateNumber");
            return false;
        }
        if (readIntsCount(input, readBuffer, 4) == -1) {
            return false;
        }
        // The four octets are joined big-endian into IEEE 754 float bits; e.g. 42 C8 00 00 gives
        // 100.0.
        int n = readBuffer[3] & 0xFF | (readBuffer[2] & 0xFF) << 8
                | (readBuffer[1] & 0xFF) << 16
                | (readBuffer[0] & 0xFF) << 24;
        referenceValue = Float.intBitsToFloat(n);

        if (readIntsCount(input, readBuffer, 2) == -1) {
            return false;
        }

        // sign-magnitude 16 bit value
        int f = packShort(readBuffer[0], readBuffer[1]);
        // Bit 15 is the sign and the low 15 bits are the magnitude, so 0x8003 becomes -3 and
        // 0x0003 stays 3.
        boolean negative = (f & 0x8000) == 0x8000;
        f = (f & 0x7FFF);
        if (negative) {
            f *= -1;
        }
        binaryScale = f;

        if (readIntsCount(input, readBuffer, 2) == -1) {
            return false;
        }

        // The decimal scale uses the same sign-magnitude rule as the binary scale.
        int g = packShort(readBuffer[0], readBuffer[1]);
        negative = (g & 0x8000) == 0x8000;
        g = (g & 0x7FFF);
        if (negative) {
            g *= -1;
        }
        decimalScale = g;
        // Starting bounds before decoding; e.g. referenceValue 2730 with decimalScale 1 gives
        // 273.0.
        minValue = maxValue = referenceValue
            / Math.pow(10.0, decimalScale);
        // Bits per packed value; it is also the rate given to the JPEG 2000 decoder and the step
        // between values for extractBits.
        bitsPerValue = input.read();
        if (bitsPerValue == -1) {
            return false;
        }
        int h = input.read();
        if (h == -1) {
            return false;
        }
        if (templateNumber == 40) { // JPEG 2000 template has two more octets
            int i = input.read();
            if (i == -1) {
                return false;
            }
            int j = input.read();
            if (j == -1) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reads the packed body, sectionLength - 5 octets after the header, into packedData, after
     * checking the template number again.
     */
    private boolean readDataSection() throws IOException
    {
        if ((templateNumber != 0) && (templateNumber != 40))
        {
            System.err.println("version unsupported");
            return false;
        }
        // A section holding only its header leaves packedData as it was; for a fresh message or a
        // copy it stays null, and extractBits then returns 0 for every point.
        if (sectionLength <= 5)
            return true;
        packedData = new byte[sectionLength - 5];
        if (!readFully(packedData, sectionLength - 5))
            return false;
        return true;
    }

    /**
     * Loops because InputStream.read may return fewer bytes than asked; returns false if the
     * stream ends first, and true at once for len 0.
     */
    private boolean readFully(byte[] buf, int len) throws IOException
    {
        int off = 0;
        while (off < len)
        {
            int n = input.read(buf, off, len - off);
            if (n == -1)
                return false;
            off += n;
        }
        return true;
    }


    /**
     * Reads the section 3 body after its header. The source octet, the two octets after the point
     * count and the template number must all be 0, or the message is rejected. The remaining
     * fields are read in a fixed order, most of them dropped; width, height, first and last point
     * and the scanning mode are kept. gridWidth and gridHeight are assigned only after every field
     * has been read and checked.
     */
    private boolean readGridDefinition() throws IOException
    {
        int f = input.read();
        if (f == -1) {
            return false;
        }
        if (f != 0)
        {
            System.err.println("gridDefinition != 0");
            return false;
        }

        // grid is specified
        if (readIntsCount(input, readBuffer, 4) == -1) {
            return false;
        }
        packInt32(readBuffer[0], readBuffer[1], readBuffer[2], readBuffer[3]);
        int firstOctet = input.read();
        if (firstOctet == -1) {
            return false;
        }
        int secondOctet = input.read();
        if (secondOctet == -1) {
            return false;
        }
        if ((firstOctet != 0) || (secondOctet != 0))
        {
            System.err.println("erFileVersionUnsupported");
            return false;
        }
        if (readIntsCount(input, readBuffer, 2) == -1) {
            return false;
        }
        int gridModel = (int)packShort(readBuffer[0], readBuffer[1]);
        if (gridModel != 0) {
            System.err.println("erFileVersionUnsupported");
            return false;
        }
        if (input.read() == -1) {
            return false;
        }
        if (input.read() == -1) {
            return false;
        }
        if (readIntsCount(input, readBuffer, 4) == -1) {
            return false;
        }
        packInt32(readBuffer[0], readBuffer[1], readBuffer[2], readBuffer[3]);
        if (input.read() == -1) {
            return false;
        }
        if (readIntsCount(input, readBuffer, 4) == -1) {
            return false;
        }
        packInt32(readBuffer[0], readBuffer[1], readBuffer[2], readBuffer[3]);
        if (input.read() == -1) {
            return false;
        }
        if (readIntsCount(input, readBuffer, 4) == -1) {
            return false;
        }
        packInt32(readBuffer[0], readBuffer[1], readBuffer[2], readBuffer[3]);
        if (readIntsCount(input, readBuffer, 4) == -1) {
            return false;
        }
        int width = (int)packInt32(readBuffer[0], readBuffer[1], readBuffer[2], readBuffer[3]);
        if (readIntsCount(input, readBuffer, 4) == -1) {
            return false;
        }
        int height = (int)packInt32(readBuffer[0], readBuffer[1], readBuffer[2], readBuffer[3]);
        if (readIntsCount(input, readBuffer, 4) == -1) {
            return false;
        }
        packInt32(readBuffer[0], readBuffer[1], readBuffer[2], readBuffer[3]);
        if (readIntsCount(input, readBuffer, 4) == -1) {
            return false;
        }
        packInt32(readBuffer[0], readBuffer[1], readBuffer[2], readBuffer[3]);
        if (readIntsCount(input, readBuffer, 4) == -1) {
            return false;
        }
        long y = packInt32(readBuffer[0], readBuffer[1], readBuffer[2], readBuffer[3]);
        // Sign-magnitude: when the long has bit 31 and every higher bit set, the low 31 bits are
        // negated; e.g. a sign-extended 0x80000005 gives -5.
        boolean negative = (y & ~0x7FFFFFFFL) == -2147483648L;
        y = (y & 0x7FFFFFFFL);
        if (negative) // most significant bit is set
        {
            y *= -1;
        }
        latitudeStart = (int)y;
        if (readIntsCount(input, readBuffer, 4) == -1) {
            return false;
        }
        y = packInt32(readBuffer[0], readBuffer[1], readBuffer[2], readBuffer[3]);
        negative = (y & ~0x7FFFFFFFL) == -2147483648L;
        y = (y & 0x7FFFFFFFL);
        if (negative) // most significant bit is set
        {
            y *= -1;
        }
        longitudeStart = (int)y;
        if (input.read() == -1) {
            return false;
        }

        GeoPoint endPoint = new GeoPoint(0, 0);

        if (readIntsCount(input, readBuffer, 4) == -1) {
            return false;
        }
        y = packInt32(readBuffer[0], readBuffer[1], readBuffer[2], readBuffer[3]);
        negative = (y & ~0x7FFFFFFFL) == -2147483648L;
        y = (y & 0x7FFFFFFFL);
        if (negative) {
            y *= -1;
        }
        endPoint.setLatitude((int)y);
        latitudeEnd = (int)y;
        if (readIntsCount(input, readBuffer, 4) == -1) {
            return false;
        }
        y = packInt32(readBuffer[0], readBuffer[1], readBuffer[2], readBuffer[3]);
        negative = (y & ~0x7FFFFFFFL) == -2147483648L;
        y = (y & 0x7FFFFFFFL);
        if (negative) {
            y *= -1;
        }
        endPoint.setLongitude((int)y);
        longitudeEnd = (int)y;

        if (readIntsCount(input, readBuffer, 4) == -1) {
            return false;
        }
        packInt32(readBuffer[0], readBuffer[1], readBuffer[2], readBuffer[3]);
        if (readIntsCount(input, readBuffer, 4) == -1) {
            return false;
        }
        packInt32(readBuffer[0], readBuffer[1], readBuffer[2], readBuffer[3]);

        scanMode = input.read();
        if (scanMode == -1) {
            return false;
        }
        // Keeps gridWidth * gridHeight * 2, the array length used by getCoordinates, within an
        // int; e.g. 40000 by 40000 needs 3.2 billion and is rejected.
        if (width <= 0 || height <= 0 || (long)width * height * 2 > Integer.MAX_VALUE) {
            System.err.println("grid size unsupported");
            return false;
        }
        gridWidth = width;
        gridHeight = height;
        return true;
    }

    /**
     * Compacts a grid whose every other row and column is empty. It keeps rows (or columns) 1, 3,
     * 5, ... when the matching skip flag is true and 0, 2, 4, ... otherwise. An odd dimension
     * gains one extra kept line only when starting at 0; e.g. width 7 keeps columns 0, 2, 4, 6
     * (maxW 4) or 1, 3, 5 (maxW 3). Values, bitmap, gridWidth and gridHeight are all replaced, so
     * the full-grid dimensions are gone afterwards.
     */
    private void thinGrid()
    {
        int maxW = (gridWidth / 2);
        int maxH = (gridHeight / 2);
        if (gridWidth % 2 == 1)
        {
            if (colSkipFlag == false)
                maxW += 1;
        }
        if (gridHeight % 2 == 1)
        {
            if (rowSkipFlag == false)
                maxH += 1;
        }
        int aux_size = (maxW * maxH);
        float[] aux_values = new float[aux_size];
        float foo = 0;
        BitSet aux_bitmap = null;
        // Without a bitmap the replacement bitmap is null.
        if (hasBitmap)
            aux_bitmap = new BitSet(aux_size);
        int l = rowSkipFlag ? 1 : 0;
        for (int i = 0; i < maxH; i++, l += 2)
        {
            int k = colSkipFlag ? 1 : 0;
            for (int j = 0; j < maxW; j++, k += 2)
            {
                if (hasBitmap)
                aux_bitmap.set(j + (i * maxW), bitmap.get(k + l * gridWidth));
                foo = 0;
                // Source indexes past the decoded array give 0 instead of throwing.
                if ((j + (i * maxW)) < aux_size)
                {
                if (((k + l * gridWidth) < values.length))
                    foo = values[k + l * gridWidth];
                }

                aux_values[j + (i * maxW)] = foo;
            }
        }

        values = aux_values;
        gridWidth = maxW;
        gridHeight = maxH;
        bitmap = aux_bitmap;

    }

    /**
     * Reads section 1 in full. The length comes from the last three of the first four octets, the
     * section number must be 1, and the reference time is picked out of the fixed 21-octet layout;
     * octets past 21 are skipped. sectionLength here is a local and leaves the field used by the
     * other readers unchanged.
     */
    boolean readIdentification() throws IOException
    {
        if (readIntsCount(input, readBuffer, 4) < 0)
            return false;
        int u, v;
        int sectionLength = (int)packInt24(readBuffer[1], readBuffer[2], readBuffer[3]);
        u = input.read();
        if (u == -1)
            return false;
        if (u != 1)
        {
            System.err.println("sectionNr != 1");
            return false;
        }
        if (readIntsCount(input, readBuffer, 2) < 0)
            return false;
        if (readIntsCount(input, readBuffer, 2) < 0)
            return false;
        v = input.read();
        if (v == -1)
            return false;
        if (input.read() == -1)
            return false;
        if (input.read() == -1)
            return false;
        if (readIntsCount(input, readBuffer, 2) == -1)
            return false;
        int year = (int)packShort(readBuffer[0], readBuffer[1]);
        int month = input.read();
        if (month == -1)
            return false;
        int day = input.read();
        if (day == -1)
            return false;
        int hour = input.read();
        if (hour == -1)
            return false;
        int minute = input.read();
        if (minute == -1)
            return false;
        int second = input.read();
        if (second == -1)
            return false;
        // GRIB times are UTC.
        referenceTime = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // Calendar months start at 0, so month octet 1 becomes January.
        referenceTime.set(year, month - 1, day, hour, minute, second);
        // A separate Calendar, so readProductDefinition can add the forecast offset without
        // changing referenceTime.
        validTime = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        validTime.set(year, month - 1, day, hour, minute, second);
        if (input.read() == -1)
            return false;
        if (input.read() == -1)
            return false;
        if (sectionLength > 21)
            if (readIntsCount(input, readBuffer, sectionLength - 21) == -1)
                return false;

        return true;
    }

    /**
     * Reads section 0: checkMagic must succeed and two octets are skipped. Then the discipline
     * octet is kept, the edition must be 2, and the last eight octets are read and dropped.
     * discipline is assigned before the end-of-stream check, so it can be -1 after a failed read.
     */
    boolean readIndicatorSection() throws IOException
    {
        if (!checkMagic(input))
            return false;
        if (readInts(input, new int[2]) < 0)
            return false;
        int number = input.read();
        discipline = number;
        if (number == -1)
            return false;
        number = input.read();
        edition = number;
        if (number == -1)
            return false;
        if (number != 2)
        {
            System.err.println("mGribEdition != 2");
            return false;
        }
        if (readIntsCount(input, readBuffer, 8) < 0)
            return false;
        return true;
    }

    // read the multiple rest sections. returns true if sections were read, false if sections invalid.
    boolean readSections(ArrayList<Grib2Message> collection, BitSet[] auxBitSets) throws IOException
    {
        boolean quit = false;
        // The first header is read before the loop; each pass dispatches on it and then reads the
        // next one, ending at the end marker or a section id 8. Unknown ids, including -1 from end
        // of stream or section 2, go to default and fail.
        int sectionID = readSectionHeader();

        while (!quit)
        {
            switch (sectionID)
            {
                case 3:
                    if (readGridDefinition() == false)
                        {
                            return false;
                        }
                    break;

                case 4:
                    // The first section 4 fills this message; a later one means a second product
                    // on this grid, so a copy takes over the remaining sections.
                    if (localUseSeen == false)
                    {
                        if (readProductDefinition() == false)
                        {
                            return false;
                        }
                        localUseSeen = true;
                    } else // load additional prodDefs by copy constructor
                    {
                        // The copy inherits the grid and bitmap read so far and continues on the
                        // shared stream, recursing for any further section 4.
                        Grib2Message aux = new Grib2Message(this);

                        if (aux.readProductDefinition() == false)
                        {
                            return false;
                        }
                        aux.localUseSeen = true;

                        quit = aux.readSections(collection, auxBitSets);

                        if (!quit)
                            {
                                return false;
                            }
                        // The copy has already read up to the end marker, so this loop ends
                        // without reading another header.
                        quit = true;
                    }
                    break;

                case 5:
                    if (readDataRepresentation() == false)
                        {
                            return false;
                        }
                    break;

                case 6:
                    if (readBitmap(auxBitSets) == false)
                    {
                        return false;
                    }
                    break;

                case 7:
                    if (readDataSection() == false)
                    {
                        return false;
                    }
                    break;

                case 8:
                    quit = true;
                    break;

                default:
                    System.err.println("Section ID invalid");
                    return false;
            }

            if (!quit)
            {
                sectionID = readSectionHeader();
                // Setting quit here keeps the end marker from being dispatched to case 8 again.
                if (sectionID == 8)
                    quit = true;
            }
        }

        // Only these parameter ids are checked for thinned grids, and only once the bitmap has
        // been read.
        if (parameterId == 49 ||
            parameterId == 50)
        {
                detectGridSkips();
        }
        // A copy made in case 4 adds itself inside its own readSections first, so later products
        // enter the collection before this one. A false return from this chain adds no message.
        collection.add(this);
        return true;
    }

    /**
     * Entry point for a full read: sections 0 and 1 come first, then all remaining sections. The
     * stream is kept in input for later copies, and reading stops at the first failure.
     */
    public boolean loadFromStream2(ArrayList<Grib2Message> collection, InputStream stream, BitSet[] auxBitSets) throws IOException
    {
        System.out.println("Grib2: loadFromStream()");
        input = stream;
        if (readIndicatorSection() == false) return false;
        if (readIdentification() == false) return false;
        boolean b = readSections(collection, auxBitSets);
        return b;
    }

    /**
     * Returns BitCount bits of data starting at bit StartBit, counted from the most significant
     * bit of data[0], as an unsigned number. It returns 0 for a zero count, null data, a negative
     * start or a range past the array. Each octet gives its in-range bits, shifted left by the
     * number of bits still to come. Example: data {0xAB, 0xCD}, StartBit 4, BitCount 8: octet 0
     * gives 0xB shifted by 4 (0xB0), octet 1 is shifted right by 4 to 0xC, and the result is 0xBC.
     */
    long extractBits(byte[] data, int StartBit, int BitCount)
    {
        long result = 0;
        if (BitCount == 0) return 0L;
        int byteNrA = StartBit % 8;
        int byteNrB = StartBit / 8;
        int iByteCount;
        int byteNr = byteNrB;
        int EndByteA = StartBit + BitCount - 1;
        int EndByteB = EndByteA / 8;
        if (data == null || StartBit < 0 || EndByteA < 0 || EndByteB >= data.length) return 0L;
        while (byteNr <= EndByteB)
        {
            long q = data[byteNr];
            int InByteStart;
            if (byteNr == byteNrB)
                {
                    InByteStart = byteNrA;
                } else
                {
                    InByteStart = 0;
                }
            int i, j;
            if (byteNr == EndByteB)
            {
                // iByteCount is how many leading bits of the last octet fall in range; the shift
                // below drops the bits after them.
                iByteCount = !(EndByteA % 8 == 7) ? (EndByteA % 8) + 1 : 8;
                j = iByteCount - InByteStart;
                q = q >> (8 - iByteCount);
            } else
            {
                j = 8 - InByteStart;
            }
            BitCount -= j;
            // Mask of j low bits; it also clears the sign-extended high bits from widening a
            // negative byte to long.
            i = 0xFF >> (8 - j);
            q = q & i;
            result = result | (q << (BitCount));
            byteNr++;
        }
        return result;
    }

    /**
     * Decoding runs first because thinGrid replaces the bitmap, so the result matches the
     * dimensions of getValues.
     */
    public BitSet getBitmap()
    {
        if (values == null) decodeValues();
        return bitmap;
    }

    /**
     * Returns longitude, latitude pairs, two doubles per point in the loop's row-then-column
     * order. Positions are spaced evenly between the first and last grid points, and scan-mode
     * bits reverse the index. Grids with one row or column get an all-zero array.
     */
    public double[] getCoordinates()
    {
        double[] foo = new double[gridWidth * gridHeight * 2];
        double oom = 1000000.;

        if ((gridWidth <= 1) || (gridHeight <= 1)) return foo;

        // These shifts change the fields in place; e.g. start 350000000 and end 10000000 become
        // start -10000000, so with 21 columns dX is 1000000 per step, one degree after dividing by
        // oom.
        if (longitudeStart > longitudeEnd)
        {
            longitudeStart -= 360 * oom;
        }
        if (longitudeStart > 180*oom)
        {
            longitudeStart -= 360 * oom;
            longitudeEnd -= 360 * oom;
        }

        float dX = (float)(longitudeEnd - longitudeStart) / (gridWidth - 1);
        float dY = (float)(latitudeEnd - latitudeStart) / (gridHeight - 1);
        int iX, iY;
        int k = 0;
        for (int i = 0; i < gridHeight; i++ )
            for  (int j = 0; j < gridWidth; j++)
            {
                    iX = j;
                    if ((scanMode & 0x80) == 0x80)
                    {// columns scanned in reverse
                        iX =  gridWidth - 1 - j;
                    }
                    iY = i;
                    if ((scanMode & 0x40) == 0x40)
                        {
                            iY =  gridHeight - 1 - i;
                    }
                    // Positions are divided by 1,000,000; the longitude is then passed through
                    // GeoUtils.normalizeLongitude, and the latitude is used as computed.
                    foo[k] = (longitudeStart + dX * iX) / oom;
                    k++;
                    foo[k] = (latitudeStart + dY * iY) / oom;
                    k++;
                    foo[k - 2] = GeoUtils.normalizeLongitude(foo[k - 2]);
            }
        return foo;
    }


    /**
     * Reads only up to the header of section 5, accepting sections 3 and 4 on the way; a bitmap,
     * data or end section before it fails. It then widens times[0] and times[1], which hold
     * minutes since the epoch or -1 for unset, and fills geo with the first and last points. Grid
     * and product fields come from the same readers as a full load.
     */
    public boolean readQuickInfo(InputStream stream, int times[], double geo[]) throws IOException
    {
        System.out.println("Grib2: getQuickInfo()");
        input = stream;
        if (readIndicatorSection() == false) return false;
        if (readIdentification() == false) return false;

        // read sections up to the data representation section
        boolean valSection534Decoded = false;
        while (valSection534Decoded == false)
        {
            // read size of next Section / data block
            int sectionID = readSectionHeader();
            switch (sectionID)
            {
                case 3:
                if (readGridDefinition() == false) return false;
                    break;

                case 4:
                    if (readProductDefinition() == false) return false;
                    break;

                case 5:
                    valSection534Decoded = true;
                    break;

                default:
                    System.err.println("Section ID invalid");
                    return false;
            }
        }
        int minutes;
        double[] coords;

        // Parameter id 61 returns success without touching times or geo.
        if (parameterId == 61)
        {
            return true;
        }

        // Example: times {-1, -1} with minutes 1000 becomes {1000, 1000}, and a later 940 makes it
        // {940, 1000}.
        minutes = (int)Math.round(validTime.getTimeInMillis() / 60000.);
        times[0] = (int)(times[0] == -1 ? minutes : Math.min(minutes, times[0]));
        times[1] = (int)(times[1] != -1 ? Math.max(minutes, times[1]) : minutes);

        // getCoordinates may shift longitudeStart and longitudeEnd in place.
        coords = getCoordinates();
        geo[0] = coords[0];
        geo[1] = coords[1];
        geo[2] = coords[coords.length - 2];
        geo[3] = coords[coords.length - 1];

        // Ensures geo[1] holds the larger corner latitude and geo[3] the smaller; e.g. first 10
        // and last 50 give geo[1] = 50 and geo[3] = 10.
        if (geo[1] > geo[3])
        {
            geo[1] = coords[1];
            geo[3] = coords[coords.length - 1];
        } else
        {
            geo[1] = coords[coords.length - 1];
            geo[3] = coords[1];
        }

        return true;
    }

    /**
     * Decoded once and then cached; after a thinned decode, gridWidth and gridHeight describe the
     * compact array.
     */
    public float[] getValues()
    {
        if (values == null) decodeValues();
        return values;
    }

    /**
     * With no bitmap every point counts as present; the index matches how readBitmap stored the
     * bits.
     */
    boolean isPointPresent(int x, int y)
    {
        boolean d = true;
        if (hasBitmap) {
            int h = x + y * gridWidth;
            d = bitmap.get(h);
        }
        return d;
    }

    /**
     * Reads the section 4 body after its header, for templates 0 and 8 only. It maps category and
     * parameter number to parameterId, converts the forecast time to seconds, keeps the first
     * fixed surface and its scaled value, and requires the second surface octet to be 255. For
     * template 8 it also reads and checks the statistical period fields. It ends by adding the
     * offset to validTime, so readIdentification or the copy constructor must have set validTime
     * first.
     */
    public boolean readProductDefinition() throws IOException
    {
        int definitionTemplate, i;

        if (readIntsCount(input, readBuffer, 2) == -1)
            return false;
        if (readIntsCount(input, readBuffer, 2) == -1)
            return false;
        definitionTemplate = (int)packShort(readBuffer[0], readBuffer[1]);
        if (definitionTemplate != 0 && definitionTemplate != 8) {
            System.err.println("value of definitionTemplate not supported");
            return false;
        }

        category = input.read();
        if (category == -1)
            return false;

        int j = input.read();
        parameterNumber = j;
        if (j == -1)
            return false;

        // map discipline, category and parameter number to the internal parameter id
        if (discipline == 10) {
            if (category == 1) {
                if (j == 2)
                    parameterId = 49;

                if (j == 3)
                    parameterId = 50;

            }

            if (category == 0) {
                if (j == 3)
                    parameterId = 100;

                if (j == 10)
                    parameterId = 107;

                if (j == 11)
                    parameterId = 108;
            }

        } else if (discipline == 0) {

            if (category == 0 && j == 0)
                parameterId = 11;
            if (category == 1 && j == 8)
                parameterId = 61;
            if (category == 2) {
                if (j == 2)
                    parameterId = 33;

                if (j == 3)
                    parameterId = 34;

            }
            if (category == 3) {
                if (j == 1)
                    parameterId = 2;
            }
        }
        if (input.read() == -1)
            return false;
        if (input.read() == -1)
            return false;
        if (input.read() == -1)
            return false;
        i = readIntsCount(input, readBuffer, 2);
        if (i == -1)
            return false;

        int mTypeOfGeneratingProcess = (int)packShort(readBuffer[0], readBuffer[1]);
        if (input.read() == -1)
            return false;
        int mTimeRangeID = input.read();
        timeUnitId = mTimeRangeID;
        if (mTimeRangeID == -1)
            return false;
        i = readIntsCount(input, readBuffer, 4);
        if (i == -1)
            return false;
        long v = packInt32(readBuffer[0], readBuffer[1], readBuffer[2], readBuffer[3]);

        // Converts the forecast time to seconds by its unit code; e.g. unit 1 with value 6 gives
        // 21600, unit 13 keeps the value, and unknown codes fail.
        switch (mTimeRangeID)
        {
            case 0:
                v = v * 60;
                break;
            case 1:
                v = v * 60 * 60;
                break;
            case 2:
                v = v * 60 * 60 * 24;
                break;
            case 10:
                v = v * 3 * 60 * 60;
                break;
            case 11:
                v = v * 6 * 60 * 60;
                break;
            case 12:
                v = v * 12 * 60 * 60;
                break;
            case 13:
                v = v;
                break;
            default:
                System.err.println("Value of mTimeRangeID not supported");
                return false;
        }

        forecastOffsetSeconds = v;

        int xm = input.read();
        surfaceType = xm;
        if (xm == -1)
            return false;
        xm = input.read();

        if (xm == -1)
            return false;
        i = readIntsCount(input, readBuffer, 4);
        if (i == -1)
            return false;
        v = packInt32(readBuffer[0], readBuffer[1], readBuffer[2], readBuffer[3]);

        // e.g. scaled value 20 with scale octet 1 gives 2.0, and 850 with scale 0 gives 850.0.
        decimalValue = v / Math.pow(10, xm);

        int mFixedSurfaceType2 = input.read();
        if (mFixedSurfaceType2 == -1)
            return false;
        if (mFixedSurfaceType2 != 255)
        {
            System.err.println("no second fixed types supported right now");
            return false;
        }
        int mScaleFactor2 = input.read();
        if (mScaleFactor2 == -1)
            return false;
        i = readIntsCount(input, readBuffer, 4);
        if (i == -1)
            return false;
        v = packInt32(readBuffer[0], readBuffer[1], readBuffer[2], readBuffer[3]);
        if (definitionTemplate == 8)
        {
            i = readIntsCount(input, readBuffer, 2);
            if (i == -1)
                return false;

            int mTermType = (int)packShort(readBuffer[0], readBuffer[1]);

            if (input.read() == -1)
                return false;
            if (input.read() == -1)
                return false;
            if (input.read() == -1)
                return false;
            if (input.read() == -1)
                return false;
            if (input.read() == -1)
                return false;
            i = (int)input.read();
            if (i == -1)
                return false;
            // Only zero or one time range is accepted, and the process octet read below must be 1.
            if (i > 1)
            {
                System.err.println("timeRangeNumbers > 1");
                return false;
            }
            if (readIntsCount(input, readBuffer, 4) == -1)
                return false;
            v = packInt32(readBuffer[0], readBuffer[1], readBuffer[2], readBuffer[3]);

            i = input.read();
            if (i == -1)
                return false;
            if (i != 1)
            {
                System.err.println("processType != 1");
                return false;
            }

            if (input.read() == -1)
                return false;
            if (input.read() == -1)
                return false;

            i = readIntsCount(input, readBuffer, 4);
            if (i == -1)
                return false;
            v = packInt32(readBuffer[0], readBuffer[1], readBuffer[2], readBuffer[3]);

            if (input.read() == -1)
                return false;
            i = readIntsCount(input, readBuffer, 4);
            if (i == -1)
                return false;
            v = packInt32(readBuffer[0], readBuffer[1], readBuffer[2], readBuffer[3]);
        }

        // Added once per product; a copy starts from a clone of referenceTime, so offsets do not
        // add up across products.
        validTime.add(Calendar.SECOND, (int)forecastOffsetSeconds);

        System.out.println("mForecastTimeOffset: " + forecastOffsetSeconds);
        System.out.println("mValidTime: " + new SimpleDateFormat().format(validTime.getTime()));

        return true;
    }

    /**
     * Reads a four-octet section start. Four 0x37 octets are the end marker, reported as 8 with
     * sectionLength 0; otherwise the last three octets give the section length and the next octet
     * the section number. Section 2 and end of stream give -1, which callers treat as invalid.
     * Example: length octets 00 00 00 15 give sectionLength 21.
     */
    int readSectionHeader() throws IOException
    {
        if (readIntsCount(input, readBuffer, 4) == -1)
            return -1;
        if ((readBuffer[0] == 0x37) && (readBuffer[1] == 0x37)
                && (readBuffer[2] == 0x37) && (readBuffer[3] == 0x37))
        {
            sectionLength = 0;
            return 8;
        } else
        {
            sectionLength = (int)packInt24(readBuffer[1], readBuffer[2], readBuffer[3]);
            int sectionId = input.read();

            if (sectionId == -1)
                return -1;

            if (sectionId == 2)
            {
                System.err.println("File version not supported (sectionNr == 2)");
                return -1;
            }
            return sectionId;
        }
    }
}
