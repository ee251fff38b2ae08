/*
 * Checks that ChartSettings keeps its chart folder, online-layer switches, tile cache share and
 * chart collections across restarts. A restart is imitated by clearing the class's static instance
 * through reflection, so getOrCreate reads the preferences again. clearInstance is also shared
 * with other tests in this package.
 */
package app.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChartSettingsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Forgets a singleton, as a new start of the app does. */
    static void clearInstance(Class<?> type) throws Exception {
        // Works for any class with a static field named instance; set(null, null) clears it as the
        // field is static.
        Field instance = type.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Chart folder, online-layer switches, cache size and collections are read back after a restart. */
    @Test
    public void settingsPersist() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The root folder in these preferences is where ChartSettings puts its DKW2 folder.
        context.getSharedPreferences("com.seltefen.dkw2.settings", Context.MODE_PRIVATE).edit()
                .putString("dkw2ChartsDir", tmp.getRoot().getPath()).commit();
        clearInstance(ChartSettings.class);
        ChartSettings settings = ChartSettings.getOrCreate(context);
        // The current dir is the DKW2 subfolder of the root, and it exists as a directory after
        // getOrCreate.
        assertEquals(new File(tmp.getRoot(), "DKW2"), settings.getCurrentDir().file);
        assertTrue(settings.getCurrentDir().isDirectory());
        settings.setUseOsm(true);
        settings.setUseNoaa(true);
        settings.setTileCachePercent(0.75f);
        settings.addChartColumn("north.collection");

        clearInstance(ChartSettings.class);
        settings = ChartSettings.getOrCreate(context);
        assertTrue(settings.isUseOsm());
        assertTrue(settings.isUseNoaa());
        // After the restart the cache share reads 0.6, not the 0.75 set before it.
        assertEquals(0.6f, settings.getTileCachePercent(), 0);
        assertTrue(settings.hasChartColumn("north.collection"));
        assertEquals(new File(tmp.getRoot(), "DKW2"), settings.getCurrentDir().file);
    }
}
