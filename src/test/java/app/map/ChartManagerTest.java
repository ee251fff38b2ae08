package app.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.os.Looper;
import android.provider.Settings;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.actcode.ActCodeStore;
import app.core.LatLng;
import app.core.Vec2;
import app.core.Vector3;

@RunWith(RobolectricTestRunner.class)
public class ChartManagerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();

    /** The codes added here do not stay for the next test: it finds the store as the app does at its start. */
    @After
    public void forgetCodes() throws Exception {
        // Otherwise the next test would find these codes already in the singleton.
        ChartSettingsTest.clearInstance(app.actcode.ActCodeStore.class);
    }

    @Before
    public void freshSingletons() throws Exception {
        // Both singletons are cleared first, so the preference below is read when they are made
        // again.
        ChartSettingsTest.clearInstance(ChartSettings.class);
        ChartSettingsTest.clearInstance(ChartManager.class);
        // Charts are written under the temporary folder, which JUnit removes after each test.
        context.getSharedPreferences("com.seltefen.dkw2.settings", Context.MODE_PRIVATE).edit()
                .putString("dkw2ChartsDir", tmp.getRoot().getPath()).commit();
    }

    /** Calibration of a 512x512 pixel view over the given corners, as the chart overlay builds it. */
    private static GeodeticCalibration view(double north, double west, double south, double east) throws Exception {
        GeodeticCalibration mesh = new GeodeticCalibration();
        Projection mercator = new Projection();
        // Pixel corners top-left, top-right and bottom-right are matched to the projected NW, NE
        // and SE corners.
        mesh.calibrateThreePoint(new Vec2(0, 0), new Vec2(512, 0), new Vec2(512, 512),
                mesh.project(LatLng.of(Math.toRadians(north), Math.toRadians(west)), mercator),
                mesh.project(LatLng.of(Math.toRadians(north), Math.toRadians(east)), mercator),
                mesh.project(LatLng.of(Math.toRadians(south), Math.toRadians(east)), mercator), 512, 512, mercator);
        return mesh;
    }

    private static ArrayList<ChartNode> find(ChartManager manager, double north, double west, double south, double east) throws Exception {
        ArrayList<ChartNode> result = new ArrayList<>();
        LatLng center = LatLng.of(Math.toRadians((north + south) / 2), Math.toRadians((west + east) / 2));
        // Charts are appended to result, so each call starts with a new list.
        manager.findCharts(Vector3.fromGeoPoint(center), 20000, 10, view(north, west, south, east), null, result);
        return result;
    }

    /**
     * The charts an activation code lists and the user's own charts are loaded; a chart no code lists
     * and a user chart with the id of a sold chart set are not; their states go to the chart database and the charts covering a view are found.
     */
    @Test
    public void loadsChartsOfActivationCodesAndUserFolder() throws Exception {
        File charts = ChartSettings.getOrCreate(context).getCurrentDir().file;
        // Listed by the activation code below; it is loaded.
        DkwTestFile.write(new File(charts, "coded.dkw2"), "Stc DKW2", 0x02010000, 0x808080);
        DkwTestFile.write(new File(charts, "uncoded.dkw2"), "Stc DKW2", 0x02010000, 0x808080);
        // The user folder must exist before writing into it.
        new File(charts, "User").mkdir();
        // Own id 0x20001, no sold set's id, so it is loaded without a code.
        DkwTestFile.write(new File(charts, "User/mine.dkw2"), "Stc DKW2", 0x02010000, 0x808080, 0x20001);
        // A user chart may not carry the id of a chart set that is sold.
        DkwTestFile.write(new File(charts, "User/copied.dkw2"), "Stc DKW2", 0x02010000, 0x808080);

        // Set before init, as the store checks codes against the device id.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        ActCodeStore store = ActCodeStore.getInstance();
        store.init(context);
        ActCodeStore.ActCode code = new ActCodeStore.ActCode();
        // The code covers the test charts' id and, by the bit at NATION, 1 << 3 = 8, their type.
        code.categoryId = (int) DkwTestFile.CHART_ID;
        code.typeId = 1 << DkwTestFile.NATION;
        code.code = "code";
        store.addActCode(code);
        // Only coded.dkw2 is listed, so uncoded.dkw2 stays unloaded although its id is covered.
        store.saveFiles(code.categoryId, code.typeId, new ArrayList<>(Collections.singletonList("coded.dkw2")));

        ChartDbHelper db = new ChartDbHelper(context);
        ChartManager manager = ChartManager.load(db, null, -1, 999, 0, 0, false);
        // Loading runs in the background; poll up to 5 s, idling the main looper.
        for (int i = 0; i < 500 && manager.isLoading(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // coded.dkw2 and User/mine.dkw2.
        assertEquals(2, manager.getChartCount());
        assertTrue(manager.getCharts().get(0).isVisible());

        manager.saveCharts(db);
        // Saving is not awaited by the call; the 200 ms wait lets it finish before the table is
        // read.
        Thread.sleep(200);
        try (Cursor rows = new ChartDbHelper(context).getReadableDatabase().query("dkw2charts", null, null, null, null, null, null)) {
            assertEquals(2, rows.getCount());
        }

        // The box surrounds LAT 53.4, LON 5.0, where both loaded charts start.
        assertEquals(2, find(manager, 53.41, 4.99, 53.37, 5.05).size());
        // A box 13 degrees further south covers no chart.
        assertEquals(0, find(manager, 40.1, 4.99, 40.0, 5.05).size());
    }
}
