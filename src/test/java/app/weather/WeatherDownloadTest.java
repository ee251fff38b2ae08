package app.weather;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import app.core.GeoUtils;
import weatherserver.WeatherServer;

/**
 * Forecast downloads through Downloader from the stand-in weather server (stubs/weatherserver),
 * which the setting "weatherServer" points it at: the script's answer leads to the file, which
 * lands where the source reads it; a zipped file is unpacked; an unreachable server fails.
 */
@RunWith(RobolectricTestRunner.class)
public class WeatherDownloadTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private HttpServer server;

    /** Records how a download ended. */
    static class Result extends UpdateListener {
        /**
         * Stays null until a callback runs, so await() can tell "not yet" from failure.
         */
        Boolean success;

        @Override
        public void onSuccess(UpdateDialog dialog) {
            success = true;
        }

        @Override
        public void onFailure(UpdateDialog dialog) {
            success = false;
        }

        boolean await() throws InterruptedException {
            // Up to 500 rounds of 10 ms, idling the main looper so the callbacks can run. If
            // neither callback runs, unboxing the null throws a NullPointerException and the test
            // fails.
            for (int i = 0; i < 500 && success == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            return success;
        }
    }

    /**
     * Reads a test resource under /weather/. The other weather tests use it too.
     */
    public static byte[] resource(String name) throws Exception {
        try (InputStream in = WeatherDownloadTest.class.getResourceAsStream("/weather/" + name)) {
            return in.readAllBytes();
        }
    }

    /** Starts the stand-in on a free port, serving the folder, and points Downloader at it. */
    public static HttpServer standIn(File root) throws Exception {
        // Port 0 picks a free port; the real port is read back for the property.
        HttpServer server = WeatherServer.start(root, 0);
        System.setProperty("weatherServer", "http://127.0.0.1:" + server.getAddress().getPort());
        return server;
    }

    @Before
    public void serve() throws Exception {
        // MainActivity makes its handler on the thread that loads it: the main thread, as in the app.
        org.junit.Assert.assertNotNull(com.seltefen.stwingpsmarinelibrary.MainActivity.mainHandler);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The folder mirrors the paths the server serves: ugrib/gfs.grb for the ugrib source, and
        // the zipped harmonie file under grib/kustfijn/harmonie.
        folder.newFolder("ugrib");
        Files.write(new File(folder.getRoot(), "ugrib/gfs.grb").toPath(), resource("layers.grb"));
        folder.newFolder("grib", "kustfijn", "harmonie");
        Files.write(new File(folder.getRoot(), "grib/kustfijn/harmonie/harmonie-latest.grb.zip").toPath(),
                resource("harmonie-latest.grb.zip"));
        server = standIn(folder.getRoot());
    }

    @After
    public void stop() {
        server.stop(0);
        System.clearProperty("weatherServer");
    }

    @Test
    public void downloadsForecastFilesFromTheServer() throws Exception {
        File weather = new File(GeoUtils.getStorageRoot(), "seltefen/weather");
        Result ugrib = new Result();
        // The area -1, 53.5, 1, 52 is the one the screen test's map box uses.
        new Downloader().updateGrib2(ugrib, "ugrib", -1, 53.5, 1, 52, 0, 0);
        assertEquals(true, ugrib.await());
        // The served bytes arrive unchanged under the name the source reads.
        assertArrayEquals(resource("layers.grb"), Files.readAllBytes(new File(weather, "grib_ugrib.grb").toPath()));

        Result harmonie = new Result();
        new Downloader().getHarmonie(harmonie, null);
        assertEquals(true, harmonie.await());
        // The zip unpacks to the layers.grb bytes, stored as harmonie.grb.
        assertArrayEquals(resource("layers.grb"), Files.readAllBytes(new File(weather, "harmonie.grb").toPath()));
        // Only the unpacked file is kept; the zip does not stay in the weather directory.
        assertFalse(new File(weather, "harmonie-latest.grb.zip").exists());
    }

    @Test
    public void unreachableServerFails() throws Exception {
        // Stopped before the download, so the connection fails and onFailure runs.
        server.stop(0);
        Result result = new Result();
        new Downloader().updateGrib2(result, "ugrib", -1, 53.5, 1, 52, 0, 0);
        assertEquals(false, result.await());
    }
}
