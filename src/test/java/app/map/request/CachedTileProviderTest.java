/*
 * Tests CachedTileProvider's two tile sources: a tile read from a .dkw2 chart file, and an online
 * tile fetched over HTTP from a local TileServer named in the tileServer setting. In both, getTile
 * first answers with nothing or a placeholder while a loader thread fetches the tile. The tests
 * therefore poll with awaitTile until the decoded bitmap is in the cache.
 */
package app.map.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Environment;

import org.robolectric.RuntimeEnvironment;
import tileserver.TileServer;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import app.core.ErrorCode;
import app.core.StorageFile;
import app.map.DkwMapLoader;
import app.map.DkwTestFileAccess;
import app.map.TileRecord;
import tiles.BitmapHolder;
import tiles.TileId;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CachedTileProviderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();

    /** Asks until the loader thread has put the tile into the cache. */
    private static Bitmap awaitTile(CachedTileProvider provider, TileId key) throws InterruptedException {
        // Polls for at most 250 × 20 ms, about 5 s, and returns null if the tile never arrives. A
        // tile the source cannot deliver therefore costs the full wait.
        for (int i = 0; i < 250; i++) {
            Drawable d = provider.getTile(key);
            // A drawable for which isHolder is true is still a placeholder, so polling goes on
            // until getTile yields a real bitmap.
            if (d != null && !BitmapHolder.isHolder(d)) return ((BitmapHolder) d).getBitmap();
            Thread.sleep(20);
        }
        return null;
    }

    /** A tile of a .dkw2 chart is read from the file, decoded to 256x256 pixels and cached. */
    @Test
    public void servesChartTileFromFile() throws Exception {
        File file = DkwTestFileAccess.write(tmp.newFile("chart.dkw2"), 0x33AA33);
        DkwMapLoader chart = new DkwMapLoader(new StorageFile(file), context, 0, new ErrorCode());
        TileRecord rec = new TileRecord();
        // Reads the first tile record of the chart; its offset, id and size form the key that
        // tells the provider where in the file the tile lies.
        chart.getTileStore().readEntry(0, rec);
        TileKey key = new TileKey(chart.getSource(), rec.offset, rec.id, rec.width, rec.height, 0, false);

        // External storage is reported as mounted before the provider is created.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        CachedTileProvider provider = new CachedTileProvider(null, context, 4);
        // The first request finds an empty cache, so it returns null and starts the load on the
        // loader thread.
        assertNull(provider.getTile(key));
        Bitmap tile = awaitTile(provider, key);
        assertNotNull(tile);
        assertEquals(256, tile.getWidth());
        assertEquals(256, tile.getHeight());
        // Red equals blue: the host bitmap keeps its bytes in another order than a device does.
        assertEquals(0xFF33AA33, tile.getPixel(0, 0));
        assertEquals(0xFF33AA33, tile.getPixel(255, 255));
    }

    /** With the tileServer setting, the NOAA layer is fetched from the stand-in tile server. */
    @Test
    public void servesOnlineTileThroughStandIn() throws Exception {
        File folder = tmp.newFolder();
        File png = new File(folder, "noaa/3/2/1.png");
        png.getParentFile().mkdirs();
        BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
        image.setRGB(10, 20, 0xCC2200);
        ImageIO.write(image, "png", png);
        // Port 0 lets the system pick a free port, which is read back from the server's address
        // for the setting.
        HttpServer server = TileServer.start(folder, 0);
        try {
            // The setting is written before the provider is built, so the new provider sees the
            // local server's address.
            context.getSharedPreferences("com.seltefen.dkw2.settings", Context.MODE_PRIVATE).edit()
                    .putString("tileServer", "http://127.0.0.1:" + server.getAddress().getPort() + "/").commit();
            CachedTileProvider provider = new CachedTileProvider(null, context, 4);
            // The server has only one file, noaa/3/2/1.png, and the pixel checked below is the one
            // set in that image.
            Bitmap tile = awaitTile(provider, new ZoomTileKey(1, 3, 1, 2));
            assertNotNull(tile);
            assertEquals(0xFFCC2200, tile.getPixel(10, 20));
            // A tile the server does not have stays missing.
            assertNull(awaitTile(provider, new ZoomTileKey(1, 3, 1, 3)));
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }
}
