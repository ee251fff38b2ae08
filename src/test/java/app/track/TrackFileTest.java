/*
 * Saves a short recorded track, lists the file and loads it back, comparing positions, times,
 * title, duration and distance.
 */
package app.track;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import nmea.GpsFix;

@RunWith(RobolectricTestRunner.class)
public class TrackFileTest {

    /**
     * Fixes appended to a track are saved as a .trk file, listed, and read back with their
     * positions, times, title and the distance sailed (0.01 degrees of latitude is about 1113 m).
     */
    @Test
    public void recordsSavesListsAndReadsBackATrack() {
        // Marks external storage as mounted before save and listFiles run.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        TrackFile track = new TrackFile();
        track.title = "Trip";
        long t0 = 1714550400000L;
        for (int i = 0; i < 3; i++) {
            // Three fixes, 0.01 degrees of latitude and 10 s apart.
            track.add(new GpsFix(0f, 2f, Math.toRadians(52.0 + 0.01 * i), Math.toRadians(5.0), t0 + 10000L * i));
        }
        assertEquals("", track.save());
        assertTrue(TrackFile.listFiles(false).contains("Trip.trk"));

        TrackFile read = TrackFile.load("Trip.trk");
        assertEquals("Trip", read.title);
        assertEquals(3, read.size());
        for (int i = 0; i < 3; i++) {
            assertEquals(track.get(i).getLatitude(), read.get(i).getLatitude(), 1e-7);
            assertEquals(track.get(i).getLongitude(), read.get(i).getLongitude(), 1e-7);
            assertEquals(t0 + 10000L * i, read.get(i).getTimeMillis(), 5);
        }
        // Two 10 s gaps give 20000 ms.
        assertEquals(20000L, read.getDuration(), 10);
        // Two steps of about 1113 m give 2226 m, both as the last fix's range and as the track's
        // total distance.
        assertEquals(2226.0, read.get(2).getRange(), 2.0);
        assertEquals(2226.0, read.getDistance(), 2.0);
    }
}
