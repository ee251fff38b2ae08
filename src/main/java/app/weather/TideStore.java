package app.weather;

import android.os.Environment;

import app.core.DbVersion;
import app.core.GeoUtils;
import app.geo.GeoPoint;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.UUID;

/*
Tide file format:
file ID: the String "WinGPS_Tide_File" followed by the format version (DbVersion bit field),
        20 bytes read together.

Then, after an int that is skipped:
 (16 bytes): tide station UUID
 (string): title of tide window
 (string, FORMAT_V2 only): label of tide window
 location of the tide station
 (double): time value of the first height
 (double): time value of the last height
 (int): tide interval in seconds

Followed by an array of floats:
        tide height values.
*/
public class TideStore {

    public static final DbVersion FORMAT_V1 = new DbVersion(0,0,0,1);
    public static final DbVersion FORMAT_V2 = new DbVersion(1,0,0,1);

    private final String tideDirectory= "/seltefen/tides/";

    // Array of tide window details.
    public ArrayList<TideStation> tides;

    public class TideStation extends ForecastEntry {

        // The length, in seconds, of a window.
        public int windowSeconds = 24 * 60 * 60 * 15; // 15 days

        // The number of seconds between tide heights
        public int intervalSeconds;

        private float[] heights;

        // The start of the loaded window
        private Calendar windowStart;

        // The name of the file this station was loaded from.
        public String fileName;

        public float heightAt(Calendar time, int[] trend) {
            // Outside the stored range, including a time exactly at startTime or within the last
            // interval, 0 is returned and trend is left untouched.
            if (time.after(startTime) && time.getTimeInMillis() < endTime.getTimeInMillis() - 1000 * intervalSeconds) {
                if (windowStart == null) {
                    loadWindow(time);
                }
                Calendar windowEnd = (Calendar)windowStart.clone();
                windowEnd.add(Calendar.SECOND, windowSeconds);
                // Reload when fewer than one interval of history or fewer than three intervals of
                // lookahead remain, because the trend reads heights[index - 1] through
                // heights[index + 2].
                if (time.getTimeInMillis() - 1000 * intervalSeconds < windowStart.getTimeInMillis() ||
                        time.after(windowEnd) ||
                        time.getTimeInMillis() + 3000 * intervalSeconds > windowEnd.getTimeInMillis()) {
                    loadWindow(time);
                }

                // Math.abs means a time before windowStart would index forward; the reload check
                // above keeps the time after windowStart.
                int seconds = (int)(Math.abs(windowStart.getTimeInMillis() - time.getTimeInMillis()) / 1000);
                int index = seconds / intervalSeconds;

                // The trend is taken from the averages of the two heights before and the two heights after.
                float prev2 = heights[index - 1];
                float prev1 = heights[index];
                float value1 = heights[index + 1];
                float value2 = heights[index + 2];
                float avgPrev = (prev2 + prev1) / 2;
                float avgNext = (value1 + value2) / 2;


                // trend must have at least one element; only trend[0] is written.
                if (trend != null) {
                    double delta = avgNext - avgPrev;
                    // Changes within ±0.005 between the two averages count as stationary.
                    if (delta < -0.005) {
                        trend[0] = 1; // falling
                    } else if (delta > 0.005) {
                        trend[0] = 2; // rising
                    } else {
                        trend[0] = 3; // stationary
                    }
                }

                // Linear interpolation between the two surrounding heights.
                double result = prev1 + ((float)(Math.abs(windowStart.getTimeInMillis() - time.getTimeInMillis()) / 1000) % intervalSeconds)
                        / intervalSeconds * (value1 - prev1);
                return (float)result;
            }
            return 0;
        }


        void loadWindow(Calendar time) {
            windowStart = (Calendar)time.clone();
            // The window opens 2 days before the requested time, so heights before the time are
            // already loaded and index - 1 stays at or above zero.
            windowStart.add(Calendar.SECOND, -2 * 24 * 60 * 60); // subtract 2 days
            // The window starts on a stored height, so that the index and the fraction in heightAt
            // count from one.
            windowStart.setTimeInMillis(windowStart.getTimeInMillis()
                    - (windowStart.getTimeInMillis() - startTime.getTimeInMillis()) % (1000L * intervalSeconds));
            // The array always holds a full window; a short read near endTime leaves the remaining
            // entries at 0.
            heights = new float[windowSeconds / intervalSeconds];

            if (Environment.MEDIA_MOUNTED.equals(Environment
                    .getExternalStorageState())) {

                String path = GeoUtils.getStorageRoot()
                        + "/seltefen/tides/" + fileName;
                FileInputStream istr = null;
                try {
                    istr = new FileInputStream(path);
                    FileChannel fc = istr.getChannel();
                    // Skips the 16 characters of the file ID to read the format int that follows
                    // it.
                    fc.position(16L);
                    // read the format version
                    int formatCode = GeoUtils.readInt(fc);
                    DbVersion FormatVersion = new DbVersion(formatCode);
                    // Header size before the heights: 16 bytes of file ID, 4 format bytes, the
                    // skipped int and the 16-byte UUID, plus the fixed-size location, times and
                    // interval, plus the title's characters. This holds only while readString
                    // stores one byte per character of title.
                    int offset = 24 + 56 + title.length();
                    // FORMAT_V2 and later store a label with a 4-byte prefix before the location.
                    if (FormatVersion.compareTo(FORMAT_V2) >= 0) // version starting from 2nd label
                        offset += label.length() + 4;
                    // Each stored height is a 4-byte float, so the window's first value sits
                    // (windowStart - startTime) / intervalSeconds floats past the header. Example:
                    // a window starting 2 days after startTime with a 600 s interval skips 288
                    // floats, which is 1152 bytes.
                    long startDiff = (windowStart.getTimeInMillis() - startTime.getTimeInMillis()) / 1000 / intervalSeconds;
                    // A window opening before startTime keeps its leading entries at 0.
                    int skip = startDiff < 0 ? (int)-startDiff : 0;
                    offset += (int)Math.max(startDiff, 0) * 4;
                    int bytesLength;
                    // Near the end of the data the read is shortened to the heights that remain,
                    // so the tail of heights stays zero instead of reading past the file.
                    if (windowStart.getTimeInMillis() / 1000 + windowSeconds >= endTime.getTimeInMillis() / 1000)
                        bytesLength = (int)(Math.abs(windowStart.getTimeInMillis() - endTime.getTimeInMillis()) / 1000 / intervalSeconds) * 4;
                    else
                        bytesLength = (windowSeconds / intervalSeconds) * 4;
                    bytesLength -= skip * 4;

                    fc.position(offset);

                    ByteBuffer buf = GeoUtils.readBuffer(fc, bytesLength);
                    for (int j = 0; j < bytesLength / 4; j++)
                        heights[skip + j] = buf.getFloat();

                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    if (istr != null) {
                        try {
                            istr.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

        }
    }

    public TideStore() {

        tides = new ArrayList<TideStation>();

        String directory_name = GeoUtils.getStorageRoot() + tideDirectory;
        File tidesFolder = new File(directory_name);
        // list() returns null when the folder is missing or cannot be read.
        String[] tideFiles = tidesFolder.list();
        if (tideFiles != null) {
            for (String fileName : tideFiles) {
                loadTideFile(fileName);
            }
        } else
            System.out.println("No tidefiles present");

        // Stations are ordered by the latitude of their location, from south to north: the tide
        // layer stops at the first station north of the view.
        Collections.sort(tides, new Comparator<TideStation>() {

            @Override
            public int compare(TideStation lhs, TideStation rhs) {
                if (lhs.location.getY() > rhs.location.getY())
                    return 1;
                else if (lhs.location.getY() < rhs.location.getY()) {
                    return -1;
                } else
                    return 0;
            }
        });
    }


    void loadTideFile(String fileName) {

        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {

            String path = GeoUtils.getStorageRoot() + tideDirectory + fileName;
            FileInputStream istr = null;
            try {
                istr = new FileInputStream(path);
                FileChannel fc = istr.getChannel();
                // Reads the 16-character file ID and the format int in a single 20-byte read.
                ByteBuffer buf = GeoUtils.readBuffer(fc, 20);
                GeoUtils.checkSignature("WinGPS_Tide_File", buf);
                int formatCode = buf.getInt();
                DbVersion FormatVersion = new DbVersion(formatCode);

                // there are two possible versions to open
                if (FormatVersion.equals(FORMAT_V1) || FormatVersion.equals(FORMAT_V2)) {
                    // This int is not used.
                    GeoUtils.readInt(fc);

                    // grab the unique ID
                    UUID uuid = GeoUtils.readUuid(GeoUtils.readBuffer(fc, 16));

                    // grab the title
                    String title = GeoUtils.readString(fc);
                    String label = "";
                    if (FormatVersion.equals(FORMAT_V2)) { // FORMAT_V2 files carry a label
                        // grab the label
                        label = GeoUtils.readString(fc);
                    }

                    // grab the location
                    GeoPoint gp = GeoUtils.readGeoPoint(fc);

                    // grab the start and end time and tide interval
                    double dStartTime = GeoUtils.readDouble(fc);
                    double dEndTime = GeoUtils.readDouble(fc);
                    int tideInterval = GeoUtils.readInt(fc);

                    TideStation ts = new TideStation();
                    ts.fileName = fileName;
                    ts.uuid = uuid;
                    ts.title = title;
                    ts.label = label;
                    ts.location = gp;
                    ts.startTime = Calendar.getInstance();
                    ts.startTime.setTime(GeoUtils.toDate(dStartTime));
                    ts.endTime = Calendar.getInstance();
                    ts.endTime.setTime(GeoUtils.toDate(dEndTime));
                    ts.intervalSeconds = tideInterval;

                    tides.add(ts);
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                if (istr != null) {
                    try {
                        istr.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

}
