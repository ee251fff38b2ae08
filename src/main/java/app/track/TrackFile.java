/*
 * Reads and writes a binary track file that holds a list of GPS fixes with a title, a colour and a
 * line width. The layout is a signature, a version int and header fields. The first point follows
 * at full width, then one delta-encoded record per later point, then a 16-byte trailer with end
 * time, total distance in decimetres and point count. load opens the file and hands the channel to
 * readTrack, which calls readHeader first; readHeader jumps to the trailer and back. save always
 * writes the version 7 layout to a .tmp file and moves it into place. Each fix's range holds the
 * cumulative distance in metres from the first point, which add and computeDistance keep up to
 * date.
 */
package app.track;

import android.os.Environment;

import app.geo.GeoPoint;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import app.core.ChannelReader;
import app.core.DbVersion;
import app.core.GeoUtils;

import nmea.GpsFix;

import gpx.GpxWaypoint;
import gpx.Route;

/**
 * The track is the list itself; each GpsFix carries latitude and longitude in radians, a time and
 * a range used as the running distance in metres.
 */
public class TrackFile extends ArrayList<GpsFix> {

    /**
     * readHeader reads this signature's length plus 4 bytes in one buffer, so the version int must
     * follow the signature directly.
     */
    private static String HEADER = "WGPS4L_TrackFile";
    /**
     * readHeader accepts VERSION_3 through VERSION_8 inclusive, using DbVersion.compareTo, while
     * save always writes VERSION_7.
     */
    public static final DbVersion VERSION_1 = new DbVersion(0,0,0,1),
                                  VERSION_2 = new DbVersion(1,0,0,1),
                                  VERSION_3 = new DbVersion(0,0,1,1), // oldest version that can be read
                                  VERSION_4 = new DbVersion(0,0,2,1),
                                  VERSION_5 = new DbVersion(0,0,3,1), // track colour
                                  VERSION_6 = new DbVersion(0,0,4,1), // integer line width
                                  VERSION_7 = new DbVersion(0,0,5,1), // float line width
                                  VERSION_8 = new DbVersion(0,0,6,1);
    /**
     * getDistance recomputes from the points and does not read this value.
     */
    private double storedDistance = -1.0; // Total distance read from the file, or -1.0 if not defined
    /**
     * Taken from the trailer's last int; readTrack replaces it with the number of points actually
     * read when it is below 2 and at least 2 were read.
     */
    public int declaredPointCount; // in file
    /**
     * Set by readTrack to the records read, or -1 when a record failed to read; the Route
     * constructor sets it to the list size.
     */
    private int pointCount;
    private Boolean saving;
    private String fileName = "";
    public String title = "";
    public boolean hasTimes;
    /**
     * readHeader fills this from an unsigned 32-bit field for version 5 and later.
     */
    public long color;
    public float lineWidth;

    /**
     * The title field is always empty at this point, so a new track is titled with its creation
     * time as formatted by formatTimestamp.
     */
    public TrackFile() {
        hasTimes = true;
        saving = false;
        color = 0xFFFF0000;
        lineWidth = 1.0F;
        declaredPointCount = 0;
        if (title.equals("")) {
            title = TrackFile.formatTimestamp(System.currentTimeMillis());
        }
    }

    // Positions are stored as radians * 6.378137e7
    private static GpsFix buildPoint(double timeInRDays, int latInTicks,
                                     int longInTicks, int rangeInDmetres) {
        // 1.567855942887398e-08 is the reciprocal of 6.378137e7, turning stored ticks back into
        // radians, e.g. 63781370 ticks gives 1.0 rad; the range goes from decimetres to metres by
        // multiplying by 0.1.
        return new GpsFix(Float.NaN, Float.NaN,
                (double) latInTicks * 1.567855942887398e-08,
                (double) longInTicks * 1.567855942887398e-08,
                GeoUtils.dayNumberToDate(timeInRDays).getTime()
        ).withRange(0.1 * (double) rangeInDmetres);
    }

    /**
     * The pattern uses dots rather than colons in the time, so the result can serve as a title
     * that becomes a file name; a new formatter is made per call and uses the default time zone.
     */
    public static String formatTimestamp(long millis) {
        SimpleDateFormat fileFormat = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss");
        return fileFormat.format(new Date(millis));
    }

    public static void deleteFile(String fileName) {
        if (!(new File(GeoUtils.getStorageRoot() + "/seltefen/xtrack/" + fileName).delete())) {
            new StringBuilder("Error deleting " + fileName);
        }
    }

    /**
     * Needs at least one point: on an empty list get(-1) throws IndexOutOfBoundsException.
     */
    public long getDuration() {
        return (get(size() - 1).getTimeMillis() - get(0).getTimeMillis());
    }

    /**
     * For an empty list computeDistance gets -1, its loop does not run, and 0 is returned; a
     * single point also gives 0.
     */
    public float getDistance() {
        return (float)computeDistance(size() - 1);
    }

    /**
     * Sums leg lengths from point 0 up to fromIndex and writes the running total into each point's
     * range, e.g. legs of 100 m and 50 m give ranges 100 and 150 and return 150; point 0's range
     * is left as it is. distanceTo takes a GeoPoint in degrees, hence the toDegrees calls on the
     * radian fields.
     */
    private double computeDistance(int fromIndex) {
        if (fromIndex == 0) return 0.0;
        double currentDistMetres = 0.0;
        for (int i = 1; i <= fromIndex; i++) {
            currentDistMetres +=
                get(i - 1).distanceTo(new GeoPoint(Math.toDegrees(get(i).getLatitude()),
                        Math.toDegrees(get(i).getLongitude())));
            get(i).withRange(currentDistMetres);
        }
        new StringBuilder("StNavTrack distance m " + currentDistMetres);
        return currentDistMetres;
    }

    /**
     * Creates the track directory if it is missing; with the flag set only the one fixed file name
     * is checked for, otherwise every regular file in the directory is listed and subdirectories
     * are skipped.
     */
    public static ArrayList<String> listFiles(boolean onlyWinGPS4LTrackFile) {
        File file = new File(GeoUtils.getStorageRoot() + "/seltefen/xtrack/");
        if (!file.exists()) {
            file.mkdirs();
        }
        ArrayList<String> results = new ArrayList<String>();
        if (onlyWinGPS4LTrackFile) {
            if (new File(file, "WinGPSMLTrackFile.trk").exists()) {
                results.add("WinGPSMLTrackFile.trk");
            }
        } else {
            String[] entries = file.list();
            // File.list returns null when the directory cannot be read, which gives an empty
            // result.
            if (entries == null) {
                return new ArrayList<String>(0);
            }
            for (String entry : entries) {
                if (new File(GeoUtils.getStorageRoot() + "/seltefen/xtrack/" + entry).isFile()) {
                    results.add(entry);
                }
            }
        }
        return results;
    }

    public String getFileName() {
        // The derived name is cached, so a later title change does not alter the name save writes
        // to.
        if (fileName.equals("")) {
            fileName = GeoUtils.toFileName(title) + ".trk";
        }
        return fileName;
    }

    /**
     * Returns null when external storage is not mounted, when readHeader rejects the file or when
     * any exception is thrown; the stream is closed in finally on every path. The given name is
     * kept so a later save rewrites the same file.
     */
    public static TrackFile load(String fileName) {
        TrackFile trackFile = null;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            FileInputStream in = null;
            FileChannel channel;
            try {
                in = new FileInputStream(GeoUtils.getStorageRoot() + "/seltefen/xtrack/"
                        + fileName);
                channel = in.getChannel();
                trackFile = readTrack(channel);
                if (trackFile != null) {
                    trackFile.fileName = fileName;
                    new StringBuilder("Loaded track file: " + trackFile.fileName);
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            } finally {
                if (trackFile == null) {
                    new StringBuilder("Error loading track file: " + fileName);
                }
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return trackFile;
    }

    /**
     * readHeader leaves the channel just after the header, where the full-width first point
     * starts.
     */
    private static TrackFile readTrack(FileChannel channel) throws IOException {

        TrackFile trackFile = new TrackFile();
        boolean headerOK; // Title assigned in header
        headerOK = readHeader(channel, trackFile);
        if (!headerOK) return null;
        // When the file has no times this stays 0.0, and every point gets that day number.
        double timeJDays = 0.0; // dates in file, if hasTimes is true
        int latInTicks = 0, longInTicks = 0, rangeInDmetres = 0;
        if (trackFile.hasTimes) timeJDays = GeoUtils.readDouble(channel);
        latInTicks = GeoUtils.readInt(channel);
        longInTicks = GeoUtils.readInt(channel);
        // The first point's range is 0, and later range deltas accumulate from it.
        rangeInDmetres = 0;
        // Long first point:
        trackFile.add(buildPoint(timeJDays, latInTicks, longInTicks, rangeInDmetres));
        int entries = 1;
        GpsFix newPoint;
        // Now read the remaining entries, up to the 16-byte trailer:
        int tempCurrentQualityBool;
        while (true) {
            try {
                // Records end where the 16-byte trailer begins; an error reading the position also
                // ends the loop.
                if (channel.position() >= channel.size() - 16) break;
            } catch (IOException e) {
                break;
            }
            try {
                // The time field is an unsigned short: 0xFFFF means a full double day number
                // follows, anything else is a step in 5 ms units, e.g. 200 adds 200 × 5 ms = 1 s.
                if (trackFile.hasTimes) {
                    tempCurrentQualityBool = GeoUtils.readUnsignedShort(channel);
                    if (tempCurrentQualityBool == 0xFFFF) {
                        timeJDays = GeoUtils.readDouble(channel);
                    } else {
                        // time step in units of 1/1.728e7 days (5 ms)
                        timeJDays += ((double) tempCurrentQualityBool) * 5.787037037037037e-08;
                    }
                }
                // The same local holds each field in turn; here it is a signed latitude delta,
                // where Short.MAX_VALUE signals two full ints, e.g. latitude 1000 with delta -5
                // becomes 995.
                tempCurrentQualityBool = GeoUtils.readShort(channel);
                if (tempCurrentQualityBool == Short.MAX_VALUE) {
                    latInTicks = GeoUtils.readInt(channel);
                    longInTicks = GeoUtils.readInt(channel);
                } else {
                    latInTicks += tempCurrentQualityBool;
                    longInTicks += GeoUtils.readShort(channel);
                }
                // The range field is an unsigned decimetre delta; 0xFFFF signals a full int that
                // replaces the running range instead of adding to it.
                tempCurrentQualityBool = GeoUtils.readUnsignedShort(channel);
                if (tempCurrentQualityBool == 0xFFFF) {
                    rangeInDmetres = GeoUtils.readInt(channel);
                } else {
                    rangeInDmetres += tempCurrentQualityBool;
                }
                // buildPoint already sets a range, so the overridden add only recomputes it when
                // that range is exactly -1.0.
                newPoint = buildPoint(timeJDays, latInTicks, longInTicks, rangeInDmetres);
                trackFile.add(newPoint);
                entries++;
            } catch (IOException e) {
                entries = -1;
                break;
            }
        }
        trackFile.pointCount = entries;
        if (trackFile.declaredPointCount < 2 && entries >= 2)
            // fall back to the number of points actually read
            trackFile.declaredPointCount = entries;
        return trackFile;
    }

    /**
     * Version 3 reads the title with ChannelReader and always has times; later versions read the
     * title with GeoUtils and then a hasTimes byte. Colour is read from version 5 on, an int line
     * width in version 6 and a float in versions 7 and 8. Returns false for a bad signature or a
     * version out of range.
     */
    public static boolean readHeader(FileChannel channel, TrackFile trackFile) throws IOException {
        String tempStr = new String();
        ByteBuffer buf = GeoUtils.readBuffer(channel, HEADER.length() + 4);
        if (!GeoUtils.checkSignature(HEADER, buf)) return false;
        int version = buf.getInt();
        DbVersion trackVersion = new DbVersion(version);
        // Files older than VERSION_3 or newer than VERSION_8 are refused.
        if (trackVersion.compareTo(VERSION_3) < 0 || trackVersion.compareTo(VERSION_8) > 0)
            return false;
        if (trackVersion.equals(VERSION_3)) {
            tempStr = ChannelReader.readString(channel);
            trackFile.title = tempStr;
            trackFile.hasTimes = true;
        } else {
            tempStr = GeoUtils.readString(channel); // title
            trackFile.title = tempStr;
            trackFile.hasTimes = GeoUtils.readByte(channel) != 0; // hasTimes
        }
        if (trackVersion.compareTo(VERSION_5) < 0) {
            trackFile.color = 0xFFFF0000;
        } else {
            trackFile.color = GeoUtils.readUnsignedInt(channel); // color
        }
        if (trackVersion.compareTo(VERSION_6) < 0) {
            trackFile.lineWidth = 1.0F; // old files, size 1
        }
        if (trackVersion.equals(VERSION_6)) {
            trackFile.lineWidth = GeoUtils.readInt(channel); // integer line width
        }
        if (trackVersion.equals(VERSION_7) || trackVersion.equals(VERSION_8)) {
            trackFile.lineWidth = GeoUtils.readFloat(channel); // float line width
        }
        // The position is saved so that, after the trailer is read, readTrack can continue with
        // the first point.
        long pos = channel.position();
        // Skip to end to read the total distance and the point count
        channel.position(channel.size() - 16);
        int temp  = 0;
        // The two trailer layouts differ: version 3 stores distance before end time and rejects a
        // negative distance, while later versions store end time first and treat a negative
        // distance as unknown. For example, 12345 decimetres becomes 1234.5 m.
        if (trackVersion.equals(VERSION_3)) {
            temp = GeoUtils.readInt(channel); // decimetres, end
            GeoUtils.readDouble(channel); // end time
            if (temp < 0) {
                return false; // negative distance: file is corrupt
            }
            trackFile.storedDistance = ((double) temp) * 0.1;
        } else {
            GeoUtils.readDouble(channel); // end time
            temp = GeoUtils.readInt(channel); // decimetres, end
            if (temp >= 0) {
                trackFile.storedDistance = 0.1 * ((double) temp);
            } else {
                trackFile.storedDistance = -1.0; // to be recalculated
            }
        }
        // The point count is the last 4 bytes of the file in both layouts.
        trackFile.declaredPointCount = GeoUtils.readInt(channel);
        channel.position(pos);
        return true;
    }

    // Set a new title and save, renaming the file to match the title. If saving fails and the
    // rename did not succeed, the file is renamed back.
    public static String renameTrack(String oldFileName, String newTitle) {
    // Returns "" on success or an error message. The fixed WinGPSMLTrackFile.trk keeps its name,
    // so for it only the title changes.
    String error = "";
    Boolean js_success = false;
        TrackFile trackFile = TrackFile.load(oldFileName);
        if (trackFile == null) return "Error loading file.";
        trackFile.title = newTitle;
        if (!oldFileName.equals("WinGPSMLTrackFile.trk")) {
            trackFile.fileName = GeoUtils.toFileName(trackFile.title) + ".trk";
        }
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File origFil = new File(GeoUtils.getStorageRoot()
                    + "/seltefen/xtrack/" + oldFileName);
            File newFil = new File(GeoUtils.getStorageRoot()
                    + "/seltefen/xtrack/" + trackFile.fileName);
            // The file is renamed before saving so that save, which writes to the new fileName,
            // overwrites the renamed file rather than leaving a copy under the old name.
            js_success = origFil.renameTo(newFil);
        }
        error = trackFile.save();
        if ((error.length() > 0) && (!js_success)
                && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // Save failed; reverse
            File origFil = new File(GeoUtils.getStorageRoot()
                    + "/seltefen/xtrack/" + trackFile.fileName);
            File newFil = new File(GeoUtils.getStorageRoot()
                    + "/seltefen/xtrack/" + oldFileName);
            js_success = origFil.renameTo(newFil);
        }
        return error;
    }

    @Override
    public boolean add(GpsFix newEntry) {
        int size = size();
        if (size == 0 && newEntry.getRange() == -1.0) {
            newEntry.withRange(0.0);
        }
        if (size() > 0 && newEntry.getRange() == -1.0) {
            GpsFix previousEntry = get(size() - 1);
            double latestRange = previousEntry.getRange(), range = 0.0;
            // The negated comparison also treats a NaN previous range as 0.
            if (!(latestRange < 0.0)) range = latestRange; // a negative previous range counts as 0
            newEntry.withRange(range + previousEntry.distanceTo(new GeoPoint(
                Math.toDegrees(newEntry.getLatitude()),
                Math.toDegrees(newEntry.getLongitude())
            )));
        }
        return super.add(newEntry);
    }

    @Override
    public GpsFix get(int i) {
        return super.get(i);
    }

    /**
     * Returns "" on success or an error text, and refuses fewer than 2 points. hasTimes is taken
     * from the first point, so a track whose first time is -1 is saved without any time fields.
     */
    public String save() {
        new StringBuilder("saving to trk-file: " + size());
        saving = true;
        if (size() < 2) return "Not enough datapoints.";
        double currentDayNumber;
        int currentRange = 0;
        int currentQualityBool = 0;
        FileOutputStream out = null;
        hasTimes = get(0).getTimeMillis() > 0;
        // Create directory where file will be stored
        File binFile = new File(GeoUtils.getStorageRoot() + "/seltefen/xtrack/");
        if (!binFile.exists()) {
            binFile.mkdirs();
        }
        // Create new File
        if (fileName.equals("")) {
            fileName = GeoUtils.toFileName(title) + ".trk";
        }
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            String filePath = GeoUtils.getStorageRoot() + "/seltefen/xtrack/" + fileName;
            // The temp name swaps everything after the last dot for .tmp, so the fixed .trk name
            // becomes a sibling .tmp file.
            String tmpFilePath = filePath.substring(0, filePath.lastIndexOf(".")) + ".tmp";
            FileChannel channel;
            try {
                // Write to temp file until complete
                out = new FileOutputStream(tmpFilePath);
                channel = out.getChannel();
                // Written as version 7:
                GeoUtils.writeTag(channel, HEADER);
                // The fields below follow the version 7 branch of readHeader: string title,
                // hasTimes byte, colour and then a float line width.
                GeoUtils.writeInt(channel, VERSION_7.toInt());
                GeoUtils.writeString(channel, title); // title
                GeoUtils.writeByte(channel, hasTimes? (byte)1: (byte)0); // hasTimes
                GeoUtils.writeUnsignedInt(channel, color); // color
                GeoUtils.writeFloat(channel, lineWidth); // line width as float
                if (hasTimes) GeoUtils.writeDouble(channel, get(0).getJulianDay()); // startDate
                // Radians times 6.378137e7, truncated to int, e.g. 0.9 rad gives 57403233 ticks.
                int latInTicks = (int) (get(0).getLatitude()
                        * 6.378137000000001E07);
                int longInTicks = (int) (get(0).getLongitude()
                        * 6.378137000000001E07);
                // Long first point:
                currentDayNumber = get(0).getJulianDay();
                GeoUtils.writeInt(channel, latInTicks);
                GeoUtils.writeInt(channel, longInTicks);
                // Now save the remaining entries:
                for (int i = 1; i < size(); i++) {
                    int newLatInTicks = (int) ((get(i).getLatitude())
                        * 6.378137000000001E07);
                    int newLongInTicks = (int) ((get(i).getLongitude())
                        * 6.378137000000001E07);
                    // Range is in metres, stored in decimetres
                    double range = get(i).getRange();
                    // A range of -1.0 means unknown, so it is rebuilt from the previous stored
                    // range (decimetres, hence 0.1) plus the leg length.
                    if (range == -1.0) range = (0.1 * currentRange) + get(i).distanceTo(
                            new GeoPoint(
                                Math.toDegrees(get(i - 1).getLatitude()),
                                Math.toDegrees(get(i - 1).getLongitude())
                            )
                    );
                    // The range is stored as truncated decimetres.
                    int currentDmRange = (int) (range * 10.0);
                    int newRange = currentDmRange;
                    double newDayNumber = get(i).getJulianDay();
                    // The time step is rounded to 5 ms units; a step of 0xFFFF or more is written
                    // as the 0xFFFF escape plus the full day number, because the reader treats
                    // 0xFFFF as the escape.
                    currentQualityBool = (int) Math.round((get(i).getJulianDay() - currentDayNumber) * 1.728E07);
                    if (hasTimes) {
                        if (currentQualityBool >= 0xFFFF) {
                            GeoUtils.writeUnsignedShort(channel, 0xFFFF);
                            GeoUtils.writeDouble( channel, newDayNumber);
                        } else {
                            GeoUtils.writeUnsignedShort(channel, currentQualityBool);
                        }
                    }
                    // The strict comparison keeps deltas below Short.MAX_VALUE, so a real delta
                    // never equals the escape value the reader checks for; e.g. a latitude change
                    // of 40000 ticks is written as the escape plus two full ints.
                    if (Math.abs(newLatInTicks - latInTicks) < Short.MAX_VALUE
                            && Math.abs(newLongInTicks - longInTicks) < Short.MAX_VALUE) {
                        // diff is small enough for a delta
                        GeoUtils.writeShort(
                            channel,
                            (short) (newLatInTicks - latInTicks)
                        );
                        GeoUtils.writeShort(
                            channel,
                            (short) (newLongInTicks - longInTicks)
                        );
                    } else {
                        // difference is too big (offset >= Short.MAX_VALUE). Store full data
                        GeoUtils.writeShort(channel, Short.MAX_VALUE);
                        GeoUtils.writeInt(channel, newLatInTicks);
                        GeoUtils.writeInt(channel, newLongInTicks);
                    }
                    // A range step of 0xFFFF or more is written as the escape plus the absolute
                    // decimetre range, which the reader assigns rather than adds.
                    if (newRange - currentRange >= 0xFFFF) {
                        GeoUtils.writeUnsignedShort(channel, 0xFFFF);
                        GeoUtils.writeInt(channel, (int) newRange);
                    } else {
                        GeoUtils.writeUnsignedShort(channel, (int) (newRange - currentRange));
                    }
                    // These baselines advance after each record, matching the running sums
                    // readTrack keeps.
                    currentRange = newRange;
                    currentDayNumber = newDayNumber;
                    latInTicks = newLatInTicks;
                    longInTicks = newLongInTicks;
                }
                // These 16 bytes form the trailer in the order readHeader expects for versions
                // after 3, and readTrack stops reading records where they begin.
                GeoUtils.writeDouble(channel, currentDayNumber); // endDate
                GeoUtils.writeInt(channel, currentRange); // dmetres, end
                GeoUtils.writeInt(channel, size()); // save total number of datapoints

                // The stream is closed before the rename so every byte is written out first.
                out.close();
                // Move the temp file over the old file
                File tempFile = new File(tmpFilePath);
                // The .tmp file takes the .trk name only after all records and the trailer were
                // written, so a failure partway leaves an existing .trk untouched.
                tempFile.renameTo(new File(filePath));
            } catch (Exception e) {
                e.printStackTrace();
                return "Error writing file.";
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            return "Error writing file.";
        }
        saving = false;
        new StringBuilder("saved to : " + fileName);
        return "";
    }

    // Creates an empty track bound to the given file name
    public TrackFile(String fileName) {
        this();
        this.fileName = fileName;
    }

    /**
     * Waypoint degrees are converted to radians and a missing time becomes -1. add fills in
     * ranges, and computeDistance then rewrites all ranges as running totals and returns the
     * total, which is stored on the last point.
     */
    public TrackFile(Route route) {
        this();
        title = route.getName();
        ArrayList<GpxWaypoint> points = route.getPoints();
        GpsFix thisLoc;
        for (int i = 0; i < points.size(); i++) {
            GpxWaypoint point = points.get(i);
            thisLoc = new GpsFix(Float.NaN,
                Float.NaN,
                Math.toRadians(point.getLatitude()),
                Math.toRadians(point.getLongitude()),
                (point.getTime() != null ? point.getTime().getTime() : -1L)
            );
            add(thisLoc);
        }
        if (size() > 0) get(size() - 1).withRange(computeDistance(size() - 1));
        pointCount = size();
        // Both counts equal the number of points added.
        declaredPointCount = pointCount;
    }

}
