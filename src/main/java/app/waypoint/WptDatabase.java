/*
 * Parses a binary waypoint database file into in-memory lists of icons, waypoints, pages and
 * record groups, and hands them to the rest of the app. verifyFile makes a quick pass over the
 * magic, fixed header, comment and language strings. loadFile repeats that pass and then reads,
 * strictly in order, icon records, waypoint records, pages and record groups, with each section's
 * count taken from the header. Later sections refer back to earlier ones: waypoints pick an icon
 * by position in, or UUID from, the waypoints list, and pages pick OverlayItem entries from the
 * images list, so the sections cannot be read out of order. Short text fields carry a one-byte
 * length counted in two-byte units.
 */
package app.waypoint;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

import app.core.DbVersion;
import app.core.GeoUtils;
import app.core.LanguageLookup;
import app.core.LocalizedStrings;
import app.core.StorageFile;

/**
 * Waypoint database read from a WPT DB file: icons, waypoints, pages and record groups.
 */
public class WptDatabase {
    /**
     * Used only to reach Resources when building drawables and to report out-of-memory in
     * addImage.
     */
    private Context context;
    /**
     * Stays null until loadFile parses the braced UUID from the header name.
     */
    private UUID databaseId;
    private boolean visible;
    private boolean enabled;
    /**
     * Zero unless the four-argument constructor sets it; loadFile never changes it.
     */
    private int version;
    private String title;
    private int layerCount;
    /**
     * Passed to every OverlayItem built in loadFile, and supplies the default marker when a
     * waypoint names no icon that can be found.
     */
    private WaypointManager config;


    private ArrayList<WaypointGroup> pages;
    private ArrayList<RecordHeader> groups;
    /**
     * Holds OverlayIcon entries built from icon records, in file order; waypoint records select an
     * icon by its position here, so entries must not be reordered before all waypoints are read.
     */
    private ArrayList<OverlayIcon> waypoints;
    /**
     * Holds OverlayItem entries built from waypoint records, in file order; page records refer to
     * them by position or UUID.
     */
    private ArrayList<OverlayItem> images;
    /**
     * Filled in loadFile from the header's string list, keyed by language code.
     */
    private LocalizedStrings strings;

    /**
     * Constructs a new empty database.
     *
     */
    public WptDatabase(WaypointManager config, Context context) {
        // Every list starts empty, both flags start true, and version and layerCount start at
        // zero; loadFile fills the lists afterwards.
        this.context = context;
        visible = true;
        version = 0;
        layerCount = 0;
        enabled = true;
        this.config = config;
        strings = new LocalizedStrings();
        pages = new ArrayList<>();
        groups = new ArrayList<>();
        waypoints = new ArrayList<>();
        images = new ArrayList<>();
    }

    public WptDatabase(WaypointManager config, Context context, int layerCount, int version) {
        // The base constructor must run first so the lists and strings exist before the counts are
        // overridden.
        this(config, context);
        this.layerCount = layerCount;
        this.version = version;
    }

    /**
     * Builds a packed ARGB color from four color bytes, alpha first.
     *
     * @return a valid argb packed int, opaque black when no bytes are given
     */
    private int parseColor(byte[] color) {
        // Each of the four bytes is widened by GeoUtils.unsignedByte before Color.argb, in the
        // order alpha, red, green, blue; callers pass the four file bytes after
        // GeoUtils.swapBytes.
        if (color != null) {
            return Color.argb(GeoUtils.unsignedByte(color[0]), GeoUtils.unsignedByte(color[1]),
                    GeoUtils.unsignedByte(color[2]), GeoUtils.unsignedByte(color[3]));
        }
        // Same value as Color.BLACK, so a missing array gives the same result as an absent color
        // field in loadFile.
        return 0xFF000000;
    }

    private Date parseDate(byte[] ldate) {
        // ByteBuffer reads big-endian by default, so the four file bytes go through
        // GeoUtils.swapBytes first; the int is then turned into a Date by GeoUtils.toTimestamp and
        // GeoUtils.toDate.
        ByteBuffer wrapped = ByteBuffer.wrap(GeoUtils.swapBytes(ldate));
        int uts = GeoUtils.toTimestamp(wrapped.getInt());
        return GeoUtils.toDate(uts);
    }

    /**
     * Create a drawable from the normal and shadow pixel arrays. The bitmaps
     * are created as ARGB_8888 without scaling. The shadow is only drawn
     * when requested.
     *
     * @param pixels the normal icon pixels
     * @param opixels the shadow icon pixels
     * @param width integer width
     * @param height integer height
     * @param owidth shadow width integer
     * @param oheight shadow height integer
     * @param hotx x of the hot spot
     * @param hoty y of the hot spot
     * @param withShadow whether to draw the shadow
     * @return the icon drawable (either plain or combined with shadow)
     */
    private Drawable createDrawable(byte[] pixels, byte[] opixels, int width, int height, int owidth, int oheight, float hotx, float hoty, boolean withShadow) {
        // Padding, in pixels, added on each side of the icon so that a shadow centred on the hot
        // spot has room on the canvas.
        int leftOffset = 0;
        int topOffset = 0;
        int rightOffset = 0;
        int downOffset = 0;
        // GeoUtils.toIntArray supplies one int per pixel, row by row, so pixels must hold width
        // times height times four bytes.
        Bitmap bmp = Bitmap.createBitmap(GeoUtils.toIntArray(pixels), width, height, Bitmap.Config.ARGB_8888);
        if (withShadow) {
            // Top-left corner at which the shadow is drawn, centring it on the hot spot; owidth /
            // 2 is integer division, so hotx 3 with owidth 10 gives xx = -2.
            float xx = hotx - (owidth / 2);
            float yy = hoty - (oheight / 2);
            // Expand the bitmap on each side where the hot spot is too close
            // to the edge to hold the shadow icon
            if (hoty <= (oheight / 2)) { topOffset = oheight; }
            // The bottom gets half the shadow height while the top gets the full height; for
            // height 16, oheight 8 and hoty 14, 14 >= 12 holds, so downOffset is 4.
            if (hoty >= (height - (oheight / 2))) downOffset = oheight / 2;
            // For hotx 3 and owidth 10, 3 <= 5 holds, so five columns are added on the left.
            if (hotx <= owidth / 2) {
                leftOffset = owidth / 2;
            }
            if (hotx >= (width - (owidth / 2))) {
                rightOffset = owidth / 2;
            }
            // Canvas size is the icon plus all padding; with the examples above a 16 by 16 icon
            // becomes 21 by 20.
            Bitmap result = Bitmap.createBitmap(width + leftOffset + rightOffset, height + topOffset + downOffset, bmp.getConfig());
            Canvas canvas = new Canvas(result);
            // The icon is placed after the left and top padding.
            canvas.drawBitmap(bmp, leftOffset, topOffset, null);
            int[] oicon = GeoUtils.toIntArray(opixels);
            // The shadow is drawn after the icon, so it lands on top of it; stride owidth means
            // opixels is read as owidth columns per row, with alpha honoured.
            canvas.drawBitmap(oicon, 0, owidth, xx, yy, owidth, oheight, true, null);
            return new BitmapDrawable(context.getResources(), result);
        }
        // Without a shadow the unpadded bitmap is wrapped directly.
        return new BitmapDrawable(context.getResources(), bmp);
    }

    /**
     * Quick check of the file: verifies the magic and reads the header,
     * comment and strings into the given header.
     *
     * @param storageFile file to validate
     * @param header header to fill
     * @return true if the file is valid
     */
    static boolean verifyFile(StorageFile storageFile, DbFileHeader header) {
        // A null header fails before the file is opened.
        if (header == null) return false;
        InputStream ism = null;
        try {
            ism = new BufferedInputStream(new FileInputStream(storageFile.file));
            // Scratch buffer for text; a one-byte length is at most 255 units, so 510 bytes, which
            // fits.
            byte[] ionly = new byte[512];

            // Read in the magic and bounce out if invalid
            byte[] magic = new byte[12];
            int bytesRead = ism.read(magic, 0, 12);
            // Only a read of nothing or a magic mismatch rejects here; checkMagic handles the byte
            // comparison.
            if (bytesRead <= 0 || !checkMagic(magic)) {
                return false;
            }

            // Read in the rest of the db header to discover relevant numbers
            byte[] headerBytes = new byte[52];
            bytesRead = ism.read(headerBytes, 0, 52);
            if (bytesRead > 0) {
                // A header that parse refuses makes the file invalid; if nothing was read the
                // parse is skipped.
                if(!header.parse(headerBytes)) {
                    return false;
                }
            }

            // InputStream.read returns -1 at end of stream, which doubles to -2 and fails the test
            // below, so no comment is read; a length byte of 20 reads 40 bytes.
            int magnitude = ism.read();
            magnitude *=2;

            if (magnitude > 0) {
                if (ism.read(ionly, 0, magnitude) > 0) {
                    header.readComment(ionly, magnitude);
                }
            }

            // The header's flag byte is the number of language strings that follow, each with its
            // own one-byte length in two-byte units.
            for (int count = 0; count < header.getFlagByte(); count++) {
                magnitude = ism.read();
                magnitude *=2;
                if (magnitude > 0) {
                    if (ism.read(ionly, 0, magnitude) > 0) {
                        header.addString(ionly, magnitude);
                    }
                }
            }
        } catch (IOException i) {
            // Any read failure, including a missing file, counts as invalid.
            return false; // file error so just return invalid
        } finally {
            // A return inside finally replaces the pending result, so a failed close turns an
            // otherwise valid file into false.
            try {
                if (ism != null) ism.close();
            } catch (IOException ignore) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks the 12 byte file magic.
     */
    private static Boolean checkMagic(byte[] magic) {
        // Boxed Boolean values are used, so the loop condition unboxes valid on every pass.
        Boolean valid = Boolean.FALSE;
        byte[] control = new byte[12];
        // The expected bytes come from String.getBytes with the platform default charset; only the
        // first 12 of them are compared.
        byte[] magiccast = "SeltefenWptDB".getBytes();
        // An array that is not exactly 12 bytes long is rejected without comparing.
        if (magic.length == 12) {
            valid = Boolean.TRUE;
            String test = "";
            // The loop stops at the first byte that differs.
            for (int binma = 0; binma < 12 && valid; binma++) {
                if (magic[binma] == magiccast[binma]) {
                    test = test + Byte.toString(magic[binma]);
                    control[binma] = magic[binma];
                } else valid = Boolean.FALSE;
            }
        }
        return valid;
    }

    public void addPage(WaypointGroup page) {
        pages.add(page);
    }

    public void addGroup(RecordHeader group) {
        groups.add(group);
    }

    public void addWaypoint(OverlayIcon ico) {
        waypoints.add(ico);
    }

    /**
     * Adds an image; running out of memory is reported instead of thrown.
     *
     * @param ico the image to add
     */
    public void addImage(OverlayItem ico) {
        // An OutOfMemoryError while growing the list is passed to GeoUtils.handleOutOfMemory and
        // the item is then not in the list.
        try {
            images.add(ico);
        } catch (OutOfMemoryError oom) {
            GeoUtils.handleOutOfMemory(context, oom);
        }
    }

    public boolean isVisible() {
        return visible;
    }

    public UUID getDatabaseId() {
        return databaseId;
    }

    public int getPageCount() {
        return pages.size();
    }

    /**
     * Returns the live list, so callers see and affect later changes.
     */
    public ArrayList<WaypointGroup> getPages() {
        return pages;
    }

    public int getVersion() {
        return version;
    }

    public String getString(final LanguageLookup.Language language) {
        return strings.getString(language);
    }

    public int getLayerCount() {
        return layerCount;
    }

    public OverlayIcon findWaypoint(UUID uuid) {
        // Linear search in list order; the first icon with an equal UUID wins, and null means no
        // match.
        for (OverlayIcon ico : waypoints)
            if (ico.getUuid().equals(uuid))
                return ico;

        return null;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public ArrayList<OverlayItem> getImages() {
        return images;
    }


    /**
     * Reads the database file: header, icons, waypoints, pages and record
     * groups.
     *
     * @return false when the file is missing, unreadable or truncated
     */
    boolean loadFile(StorageFile storageFile) {
        // Returns true only after every section has been read; partial results stay in the lists
        // when it returns false part-way.
        InputStream ism = null;
        int bocount;
        int bcount;
        int magnitude = 0;
        int opt;
        int stringLength = 0;
        // Shared 512-byte scratch buffer for all one-byte-length texts, large enough for the
        // 510-byte maximum.
        byte[] ionly = new byte[512];
        try {
            byte[] headerBytes = new byte[52];
            byte[] dblong = new byte[8];
            byte[] inc = new byte[4];
            byte[] dbshort = new byte[2];
            ism = new BufferedInputStream(new FileInputStream(storageFile.file));
            bocount = 0;

            byte[] magic = new byte[12];
            int bytesRead = ism.read(magic, 0, 12);
            // The magic is only checked when at least one byte was read.
            if (bytesRead > 0)
                if (!checkMagic(magic))
                    return false;

            DbFileHeader header = new DbFileHeader();
            bytesRead = ism.read(headerBytes, 0, 52);
            // The parse result is not acted on here.
            if (bytesRead > 0)
                header.parse(headerBytes);

            String name = header.getName();
            // The header name is a UUID in braces; substring drops the first and last characters,
            // and a malformed value makes UUID.fromString throw IllegalArgumentException, which
            // none of the catches below handle.
            databaseId = UUID.fromString(name.substring(1, name.length() - 1));

            // End of stream gives -1, doubled to -2, so the comment is skipped rather than read.
            magnitude = ism.read();
            magnitude *= 2;
            if (magnitude > 0) {
                if (ism.read(ionly, 0, magnitude) > 0) {
                    header.readComment(ionly, magnitude);
                }
            }

            title = header.getComment();

            // Same layout as in verifyFile: one length byte, then that many two-byte units,
            // repeated for each language string.
            for (int count2 = 0; count2 < header.getFlagByte(); count2++) {
                magnitude = ism.read() * 2;
                if (magnitude > 0) {
                    if (ism.read(ionly, 0, magnitude) > 0) {
                        header.addString(ionly, magnitude);
                    }
                }
            }

            ArrayList<String> stringsList = header.getStrings();
            for (int index = 0; index < stringsList.size(); index++) {
                // The string at list position i is stored under language code i + 1, so the first
                // string goes to code 1.
                strings.setString(LanguageLookup.Language.fromCode(index + 1), stringsList.get(index));
            }

            // Icons
            for (int baseIndex = 0; baseIndex < header.getAttrA(); baseIndex++) {
                bytesRead = ism.read(headerBytes, 0, 39);
                if (bytesRead == 39) {
                    // Calculate the object globally unique ID
                    String id = GeoUtils.guidToString(GeoUtils.copyRange(headerBytes, 0, 16));
                    // guidToString yields a braced form, so the braces are stripped before
                    // parsing.
                    UUID packageId = UUID.fromString(id.substring(1, id.length() - 1));

                    Date created = parseDate(GeoUtils.copyRange(headerBytes, 16, 20));
                    Date updated = parseDate(GeoUtils.copyRange(headerBytes, 20, 24));

                    float hotx = GeoUtils.bytesToFloat(GeoUtils.swapBytes(GeoUtils.copyRange(headerBytes, 24, 28)));
                    float hoty = GeoUtils.bytesToFloat(GeoUtils.swapBytes(GeoUtils.copyRange(headerBytes, 28, 32)));
                    // Java bytes are signed, so a stored size of 200 arrives as -56 and is then
                    // forced to 1 below.
                    int width = headerBytes[32];
                    int height = headerBytes[33];
                    int owidth = headerBytes[34];
                    int oheight = headerBytes[35];
                    byte plot = headerBytes[36];
                    byte poot = headerBytes[37];
                    byte reduction = headerBytes[38];
                    // The shadow flag is only present from version 0.2.1.2 on
                    boolean withShadow = false;
                    if (header.getMainSection().compareTo(new DbVersion(0,2,1,2)) >= 0) {
                        if (ism.read(dbshort, 0, 1) > 0) {
                            withShadow = dbshort[0] == 1;
                        }
                    }

                    int opacity = 0;
                    if (ism.read(dbshort, 0, 2) > 0) {
                        // Two-byte flag word read unsigned; bit 0x1000 decides whether a shadow is
                        // drawn, and bits 0x200, 0x400 and 0x800 mark which colors follow the
                        // title.
                        opacity = GeoUtils.unsignedShort(GeoUtils.bytesToShort(GeoUtils.swapBytes(dbshort)));
                    }
                    // Dimensions of 0 or less are read as 1
                    if (width <= 0) width = 1;
                    if (height <= 0) height = 1;
                    if (owidth <= 0) owidth = 1;
                    if (oheight <= 0) oheight = 1;
                    // Four bytes per pixel, so a 16 by 16 icon needs 1024 bytes and an 8 by 8
                    // shadow 256; the shadow pixels are always read, even when not drawn.
                    byte[] pixels = new byte[width * height * 4];
                    ism.read(pixels, 0, width * height * 4);
                    byte[] npixels = new byte[owidth * oheight * 4];
                    ism.read(npixels, 0, owidth * oheight * 4);
                    boolean isScale = (opacity & 0x1000) == 0x1000;
                    // Drawing the shadow follows the 0x1000 flag bit, while the shadow byte read
                    // above is what the OverlayIcon is given.
                    Drawable drawable = createDrawable(pixels, npixels, width, height, owidth, oheight, hotx, hoty, isScale);
                    int magni2 = ism.read();
                    magnitude = magni2 * 2;
                    // A local title that hides the field; only the icon receives it.
                    String title = "";
                    if (magnitude > 0) {
                        if (ism.read(ionly, 0, magnitude) > 0) {
                            title = GeoUtils.readText(ionly, magnitude);
                        }
                    }

                    // Optional colors, opaque black when absent
                    int hueLine = Color.BLACK;
                    if ((opacity & 0x200) == 0x200) {
                        // Each color is four bytes present only when its bit is set, read in line,
                        // fill, glow order; a read of nothing falls back to black.
                        hueLine = (ism.read(inc, 0, 4) > 0) ? parseColor(GeoUtils.swapBytes(inc)) : Color.BLACK;
                    }

                    int hueFill = Color.BLACK;
                    if ((opacity & 0x400) == 0x400) {
                        hueFill = (ism.read(inc, 0, 4) > 0) ? parseColor(GeoUtils.swapBytes(inc)) : Color.BLACK;
                    }

                    int hueGlow = Color.BLACK;
                    if ((opacity & 0x800) == 0x800) {
                        hueGlow = (ism.read(inc, 0, 4) > 0) ? parseColor(GeoUtils.swapBytes(inc)) : Color.BLACK;
                    }
                    OverlayIcon ico = new OverlayIcon(packageId, title, created, updated, drawable, hotx, hoty, plot, hueLine, poot, hueFill, reduction, hueGlow, withShadow);
                    // Appending keeps file order, so the icon's position is the index that
                    // waypoint records use below.
                    addWaypoint(ico);
                } else {
                    // A short fixed part aborts the whole load.
                    return false;
                }
            }

            // Waypoints
            for (int baseIndex = 0; baseIndex < header.getRecordCount(); baseIndex++) {

                // The fixed part is followed by optional fields selected by
                // the attribute flags
                bytesRead = ism.read(headerBytes, 0, 42);
                if (bytesRead == 42) {

                    String id = GeoUtils.guidToString(GeoUtils.copyRange(headerBytes, 0, 16));
                    UUID packageId = UUID.fromString(id.substring(1, id.length() - 1));

                    Date created = parseDate(GeoUtils.copyRange(headerBytes, 16, 20));
                    Date updated = parseDate(GeoUtils.copyRange(headerBytes, 20, 24));

                    Double longitude = GeoUtils.bytesToDouble(GeoUtils.swapBytes(GeoUtils.copyRange(headerBytes, 24, 32)));
                    Double latitude = GeoUtils.bytesToDouble(GeoUtils.swapBytes(GeoUtils.copyRange(headerBytes, 32, 40)));

                    // Every optional field below is present only when its bit is set, and they
                    // follow one another in exactly the order tested below; for example opt 0x0003
                    // means an 8-byte altitude, then a remark text, so changing the order of the
                    // tests shifts all later reads.
                    opt = GeoUtils.unsignedShort(GeoUtils.bytesToShort(GeoUtils.swapBytes(GeoUtils.copyRange(headerBytes, 40, 42))));

                    magnitude = ism.read() * 2;
                    String title = "";
                    if (magnitude > 0) {
                        bocount = ism.read(ionly, 0, magnitude);
                        if (bocount > 0) {
                            title = GeoUtils.readText(ionly, magnitude);
                        }
                    }

                    // The altitude is read but not used
                    if ((opt & 0x01) == 0x01) {
                        bocount = ism.read(dblong, 0, 8);
                        if (bocount > 0) {
                            Double altitude = GeoUtils.bytesToDouble(GeoUtils.swapBytes(dblong));
                        }
                    }

                    String remarkString = "";
                    if ((opt & 0x02) == 0x02) {
                        magnitude = ism.read() * 2;
                        if (magnitude > 0) {
                            bocount = ism.read(ionly, 0, magnitude);
                            if (bocount > 0) {
                                remarkString = GeoUtils.readText(ionly, magnitude);
                            }
                        }
                    }

                    // Clamp value used when bit 0x400 is absent.
                    byte clampFlag = (byte) 0x05;
                    if ((opt & 0x400) == 0x400) {
                        bcount = ism.read(dbshort, 0, 1);
                        clampFlag = dbshort[0];
                    }

                    // Skipped fields
                    if ((opt & 0x04) == 0x04) {
                        // Bits 0x04, 0x800 and 0x08 each consume four bytes that are not kept,
                        // only to stay aligned.
                        ism.read(inc, 0, 4);
                    }

                    if ((opt & 0x800) == 0x800) {
                        ism.read(inc, 0, 4);
                    }

                    float ghostAngle = 0.0f;
                    if ((opt & 0x4000) == 0x4000) {
                        bcount = ism.read(inc, 0, 4);
                        if (bcount > 0) {
                            ghostAngle = GeoUtils.bytesToFloat(GeoUtils.swapBytes(inc));
                        }
                    }

                    if ((opt & 0x8) == 0x8) {
                        ism.read(inc, 0, 4);
                    }

                    float abMarginNm = 0.0f;
                    if ((opt & 0x1000) == 0x1000) {
                        bcount = ism.read(inc, 0, 4);
                        if (bcount > 0) {
                            abMarginNm = GeoUtils.bytesToFloat(GeoUtils.swapBytes(inc));
                        }
                    }

                    String abName = null;
                    if ((opt & 0x2000) == 0x2000) {
                        bcount = ism.read();
                        bcount *= 2;
                        if (bcount > 0) {
                            if (ism.read(ionly, 0, bcount) > 0) {
                                abName = GeoUtils.readText(ionly, bcount);
                            }
                        }
                    }

                    // This text is read but not used
                    if ((opt & 0x10) == 0x010) {
                        ism.read(inc, 0, 4);
                        // This text has a four-byte length, in two-byte units, instead of the
                        // one-byte length used elsewhere; a length above the bytes the stream
                        // reports as available aborts the whole load.
                        stringLength = GeoUtils.bytesToInt(GeoUtils.swapBytes(inc));
                        stringLength = stringLength * 2;
                        if (stringLength > 0) {
                            if (stringLength > ism.available()) {
                                GeoUtils.log("Error! stringLength: " + stringLength + " at index: " + baseIndex);
                                return false;
                            }
                            byte[] array = new byte[stringLength];
                            bcount = ism.read(array, 0, stringLength);
                            if (bcount > 0) {
                                GeoUtils.bytesToString(array);
                            }
                        }
                    }

                    // Icon by index or by UUID
                    OverlayIcon ico = null;
                    if ((opt & 32) == 0x020) {
                        bcount = ism.read(inc, 0, 4);
                        if (bcount > 0) {
                            int index = GeoUtils.bytesToInt(GeoUtils.swapBytes(inc));
                            // An icon index outside the icons read so far aborts the whole load.
                            if (index < 0 || index >= waypoints.size()) return false;
                            ico = waypoints.get(index);
                        }
                    }

                    if ((opt & 0x040) == 0x40) {
                        // If both icon bits are set, this UUID lookup runs second and its result
                        // replaces the index choice; an unknown UUID leaves ico null.
                        bcount = ism.read(headerBytes, 0, 16);
                        if (bcount > 0) {
                            id = GeoUtils.guidToString(headerBytes);
                            UUID iconId = UUID.fromString(id.substring(1, id.length() - 1));
                            ico = findWaypoint(iconId);
                        }
                    }

                    // The item is built before the tags are read so the tags can be attached to
                    // it; note latitude is passed before longitude although the file stores
                    // longitude first.
                    OverlayItem img = new OverlayItem(config, packageId, created, updated, latitude, longitude, title, remarkString, abName, clampFlag, abMarginNm, ghostAngle, false, false);
                    if (ico != null) {
                        // A null icon falls back to the manager's default symbol type.
                        img.setMarker(ico);
                    } else {
                        img.setMarker(config.getDefaultSymbolType());
                    }
                    addImage(img);

                    // Key-value tags
                    if ((opt & 0x080) == 0x80) {
                        // The tag count is one signed byte, so a stored count above 127 becomes
                        // negative and no tags are read.
                        byte an_count = 0;
                        bcount = ism.read(dbshort, 0, 1);
                        if (bcount > 0) {
                            an_count = dbshort[0];
                        }
                        for (int xvs = 0; xvs < an_count; xvs++) {
                            byte[] bkey = new byte[0];
                            byte[] bval = new byte[0];
                            ism.read(inc, 0, 4);
                            stringLength = GeoUtils.bytesToInt(GeoUtils.swapBytes(inc));
                            stringLength = stringLength * 2;
                            if (stringLength > 0) {
                                // Key and value lengths are four-byte counts of two-byte units
                                // capped at 5000 bytes; a count of 3000 gives 6000 and stops the
                                // tag loop for this waypoint, while the load itself continues.
                                if (stringLength > 5000) {
                                    GeoUtils.log("Error! stringLength: " + stringLength + " at index: " + baseIndex);
                                    break;
                                }
                                bkey = new byte[stringLength];
                                ism.read(bkey, 0, stringLength);
                            }
                            ism.read(inc, 0, 4);
                            stringLength = GeoUtils.bytesToInt(GeoUtils.swapBytes(inc));
                            stringLength = stringLength * 2;
                            if (stringLength > 0) {
                                if (stringLength > 5000) {
                                    GeoUtils.log("Error! stringLength: " + stringLength + " at index: " + baseIndex);
                                    break;
                                }
                                bval = new byte[stringLength];
                                ism.read(bval, 0, stringLength);
                            }

                            // An empty key or value arrives as a zero-length array.
                            img.addTag(GeoUtils.bytesToString(bkey), GeoUtils.bytesToString(bval));
                        }
                    }

                    // Skipped one-byte fields
                    if ((opt & 0x100) == 0x100) {
                        // Bits 0x100 and 0x200 each consume one byte that is not kept.
                        bcount = ism.read(dbshort, 0, 1);
                    }
                    if ((opt & 0x200) == 0x200) {
                        bcount = ism.read(dbshort, 0, 1);
                    }
                } else {
                    // A short fixed part aborts the whole load.
                    return false;
                }
            }

            // Pages with their waypoints, by index and by UUID
            for (int baseIndex = 0; baseIndex < header.getAttrB(); baseIndex++) {

                // Each page is a 32-byte header, a label, a list of four-byte waypoint indices and
                // a list of 16-byte waypoint UUIDs; the counts come from the group after
                // readHeader.
                WaypointGroup group = new WaypointGroup(this);
                bytesRead = ism.read(headerBytes, 0, 32);
                if (bytesRead > 0) {
                    group.readHeader(headerBytes);
                }

                bytesRead = ism.read();
                // End of stream gives -1, doubled to -2, so no label is read.
                int stringMagnitude = bytesRead * 2;
                if (stringMagnitude > 0) {
                    bytesRead = ism.read(ionly, 0, stringMagnitude);
                    if (bytesRead > 0) {
                        group.readLabel(ionly, stringMagnitude);
                    }
                }

                for (int count2 = 0; count2 < group.getPointCount(); count2++) {
                    bcount = ism.read(inc, 0, 4);
                    if (bcount > 0) {
                        int index = GeoUtils.bytesToInt(GeoUtils.swapBytes(inc));
                        // Indices point into images, so an index outside it aborts the whole load.
                        if (index < 0 || index >= images.size()) return false;
                        group.addWaypoint(images.get(index));
                    }

                }

                for (int count2 = 0; count2 < group.getTrackCount(); count2++) {
                    bcount = ism.read(headerBytes, 0, 16);
                    if (bcount > 0) {
                        String dbid = GeoUtils.guidToString(headerBytes);
                        // The first item whose braced UUID string matches is added; a UUID with no
                        // match is silently skipped.
                        for (OverlayItem item : images) {
                            // guidToString keeps its braces, so the item's id gets them too.
                            if (dbid.equals("{" + item.getUuid() + "}")) {
                                group.addWaypoint(item);
                                break;
                            }
                        }
                    }
                }
                addPage(group);
            }

            // Record groups with their items and optional item fields
            for (int baseIndex = 0; baseIndex < header.getAttrC(); baseIndex++) {

                // Each record group is a 52-byte header, a label, then as many items as
                // rec.getCount reports.
                RecordHeader rec = new RecordHeader();

                bytesRead = ism.read(headerBytes, 0, 52);
                if (bytesRead > 0) {
                    rec.readHeader(headerBytes);
                }
                magnitude = ism.read();
                magnitude = magnitude * 2;
                if (magnitude > 0) {
                    bytesRead = ism.read(ionly, 0, magnitude);
                    if (bytesRead > 0) {
                        rec.readText(ionly, magnitude);
                    }
                }

                for (int count2 = 0; count2 < rec.getCount(); count2++) {

                    RecordHeader2 item = new RecordHeader2();
                    // The fixed item header is 50 bytes (parseHeader reads up to byte 49).
                    bytesRead = ism.read(headerBytes, 0, 50);
                    if (bytesRead > 0) {
                        item.parseHeader(headerBytes);
                    }
                    stringLength = ism.read();
                    stringLength = stringLength * 2;
                    if (stringLength > 0) {
                        bytesRead = ism.read(ionly, 0, stringLength);
                        if (bytesRead > 0) {
                            item.setTitle(ionly, stringLength);
                        }
                    }

                    // The item's count value serves as its flag word; bits 0x1, 0x2, 0x4, 0x8,
                    // 0x10 and 0x20 add 8, 4, 16, 24, 16 and 16 bytes in that order.
                    if ((item.getCount() & 0x1) == 0x01) {
                        bytesRead = ism.read(dblong, 0, 8);
                        if (bytesRead > 0) {
                            item.setAltitude(GeoUtils.swapBytes(dblong));
                        }
                    }
                    if ((item.getCount() & 0x2) == 0x2) {
                        bytesRead = ism.read(inc, 0, 4);
                        if (bytesRead > 0) {
                            item.setLevel(GeoUtils.swapBytes(inc));
                        }
                    }

                    if ((item.getCount() & 0x4) == 0x4) {
                        bytesRead = ism.read(headerBytes, 0, 16);
                        if (bytesRead > 0) {
                            item.setLabel(headerBytes);
                        }
                    }

                    if ((item.getCount() & 0x8) == 0x8) {
                        bytesRead = ism.read(headerBytes, 0, 24);
                        if (bytesRead > 0) {
                            item.parseDescriptionAndDistance(headerBytes);
                        }
                    }
                    if ((item.getCount() & 0x10) == 0x010) {
                        bytesRead = ism.read(headerBytes, 0, 16);
                        if (bytesRead > 0) {
                            item.setAuthor(headerBytes);
                        }
                    }

                    if ((item.getCount() & 0x20) == 0x020) {
                        bytesRead = ism.read(headerBytes, 0, 16);
                        if (bytesRead > 0) {
                            item.setUrl(headerBytes);
                        }
                    }

                    // Bits 0x600 choose at most one trailing field: 0x200 alone adds a 12-byte
                    // duration, 0x400 alone a 4-byte height, and both or neither add nothing.
                    if ((item.getCount() & 0x600) == 0x200) {
                        bytesRead = ism.read(headerBytes, 0, 12);
                        if (bytesRead > 0) {
                            item.parseDuration(headerBytes);
                        }
                    } else if ((item.getCount() & 0x600) == 0x400) {
                        bytesRead = ism.read(inc, 0, 4);
                        if (bytesRead > 0) {
                            item.setHeight(GeoUtils.swapBytes(inc));
                        }
                    }

                    // The item is added whether or not its optional reads returned data.
                    rec.addItem(item);
                }
                // Groups are appended in file order.
                addGroup(rec);
            }

        } catch (FileNotFoundException fi) {
            // FileNotFoundException must be caught before its superclass IOException or the code
            // would not compile.
            GeoUtils.log("File not found.");
            return false;
        } catch (IOException i) {
            GeoUtils.log(i);
            return false;
        } finally {
            try {
                // A return inside finally replaces the pending result, so a failed close makes the
                // load report false even after every section was read.
                if (ism != null) ism.close();
            } catch (IOException closeError) {
                GeoUtils.log(closeError);
                return false;
            }
        }
        return true;
    }

    public void setVisible(boolean visible) {
        // Only stores the flag.
        this.visible = visible;
    }

    public void setEnabled(boolean enabled) {
        // Only stores the flag.
        this.enabled = enabled;
    }

}
