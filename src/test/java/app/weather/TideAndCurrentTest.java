package app.weather;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import app.core.GeoUtils;

/**
 * Tide heights and tidal currents from the app's own files in seltefen/tides. vlissingen.tide
 * (format 2) holds hourly heights from 2024-05-01 00:00 UTC rising 0.01 m an hour;
 * hoekvanholland.tide (format 1) lies further north but further west. currents.db (version 2)
 * holds one station with high waters every 12 h 25 min from 2024-05-01 00:00 UTC, two moon
 * phases and two points whose harmonics are 2 (spring) and 1 (neap) east, except harmonic 4,
 * which points north.
 */
@RunWith(RobolectricTestRunner.class)
public class TideAndCurrentTest {

    static final long START = 1714521600000L; // 2024-05-01 00:00 UTC

    @Before
    public void copyFiles() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File dir = new File(GeoUtils.getStorageRoot(), "seltefen/tides");
        dir.mkdirs();
        for (String name : new String[] {"vlissingen.tide", "hoekvanholland.tide", "currents.db"}) {
            try (InputStream in = getClass().getResourceAsStream("/weather/tides/" + name)) {
                Files.copy(in, new File(dir, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /**
     * UTC calendars, so times line up with the files' UTC start.
     */
    static Calendar at(long millis) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.setTimeInMillis(millis);
        return c;
    }

    @Test
    public void tideHeightIsInterpolatedBetweenStoredHeightsWithItsTrend() {
        TideStore store = new TideStore();
        // Both tide files are read as stations.
        assertEquals(2, store.tides.size());
        // South to north, as the tide layer draws them.
        TideStore.TideStation station = store.tides.get(0);
        assertEquals("Vlissingen", station.title);
        assertEquals("VLIS", station.label);
        assertEquals("Hoek van Holland", store.tides.get(1).title);

        int[] trend = new int[1];
        // Heights start at 0 and rise 0.01 m an hour. At 72 h 30 min the height is halfway between
        // 0.72 and 0.73, which gives 0.725.
        assertEquals(0.725f, station.heightAt(at(START + 72 * 3600000L + 1800000L), trend), 1e-4f);
        assertEquals(2, trend[0]); // rising
        // A day after the first stored height, the window that is read opens before it.
        assertEquals(0.245f, station.heightAt(at(START + 24 * 3600000L + 1800000L), trend), 1e-4f);
        // An hour before the first stored height gives exactly 0; the tolerance is 0.
        assertEquals(0f, station.heightAt(at(START - 3600000L), trend), 0f);
    }

    @Test
    public void currentFollowsTidePhaseAndMoonPhase() {
        CurrentDatabase db = new CurrentDatabase();
        assertTrue(db.loadDatabase());
        assertEquals(2, db.points.size());
        assertEquals(51.4, db.points.get(0).position.getLatitude(), 1e-6);
        // 3.5 h after the second high water: halfway between harmonics 3 (east) and 4 (north), a
        // quarter of the way from the first moon phase (spring) to the second (neap).
        long time = START + 44700000L + 12600000L;
        // 44700000 ms is 12 h 25 min (the second high water) and 12600000 ms is 3.5 h. At spring
        // the halfway current is (1, 1); at neap it is (0.5, 0.5). A quarter of the way from
        // spring to neap gives 1 - 0.25 * 0.5 = 0.875.
        assertArrayEquals(new float[] {0.875f, 0.875f}, db.points.get(0).getCurrent(at(time)), 1e-3f);
        // Eleven days after the start, the point gives null instead of a current.
        assertNull(db.points.get(0).getCurrent(at(START + 11 * 86400000L)));
    }
}
