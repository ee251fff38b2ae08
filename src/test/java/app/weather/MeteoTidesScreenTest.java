/*
 * Robolectric tests that drive the weather and tides activity against a local HTTP server. setUp
 * mounts storage, fixes the device id, writes a GRIB file into a temporary folder and serves that
 * folder through WeatherDownloadTest.standIn, which also sets the "weatherServer" property. It
 * then builds a MapContext on the MeteoTides preferences. stop() undoes the server, the property
 * and the static MapContext.instance, so no state reaches the next test. Each test opens the
 * activity with open(), and pumps the main looper with idleUntil wherever work finishes on another
 * thread.
 */
package app.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.DialogFragment;

import com.sun.net.httpserver.HttpServer;
import com.seltefen.stwingpsmarinelibrary.MeteoTidesActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.chartupdate.ViewIds;
import app.core.GeoUtils;
import app.overlay.MapContext;

/**
 * The weather and tides screen: a layer switched on offers the download of its source, which comes
 * from the stand-in weather server and dates the source; a long press opens the layer's settings;
 * imported GRIB files are listed in the panel that the activation code's features show.
 */
@RunWith(RobolectricTestRunner.class)
public class MeteoTidesScreenTest {
    /**
     * A fresh directory for each test, deleted afterwards; it is the root that the server serves.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // MainActivity makes its handler on the thread that loads it: the main thread, as in the app.
        org.junit.Assert.assertNotNull(com.seltefen.stwingpsmarinelibrary.MainActivity.mainHandler);
        // Reported as mounted, so that files can be written and checked under
        // GeoUtils.getStorageRoot().
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A fixed device id, so every run sees the same value.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        // The server's content is the layers.grb resource at ugrib/gfs.grb under the served root.
        folder.newFolder("ugrib");
        Files.write(new File(folder.getRoot(), "ugrib/gfs.grb").toPath(), WeatherDownloadTest.resource("layers.grb"));
        // standIn binds a free port and points the "weatherServer" system property at it; the
        // server is kept so that stop() and the first test can shut it down.
        server = WeatherDownloadTest.standIn(folder.getRoot());
        // The map's weather context, where the sources keep the dates of their data.
        new MapContext(RuntimeEnvironment.getApplication().getSharedPreferences("Seltefen.Navigation.MeteoTides", 0), null);
    }

    @After
    public void stop() {
        // Clearing the property keeps later test classes from being pointed at this stopped
        // server.
        server.stop(0);
        System.clearProperty("weatherServer");
        // The static context is reset so the next test does not see this one's.
        MapContext.instance = null;
    }

    /**
     * The extras give a map box of longitude -1..1 and latitude 52..53.5 and a 400 by 400 view
     * size. setup() runs the activity through create, start and resume, so its views exist when
     * this returns.
     */
    static MeteoTidesActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MeteoTidesActivity.class)
                .putExtra("mapview_bbox", new double[] {-1, 53.5, 1, 52})
                .putExtra("mapview_h_w", new int[] {400, 400});
        return Robolectric.buildActivity(MeteoTidesActivity.class, intent).setup().get();
    }

    /**
     * Polls at most 500 times with 10 ms sleeps, about 5 s. On timeout it returns quietly, so the
     * caller's next assertion is what fails. Idling runs the tasks posted to the main looper,
     * which is how results from background work arrive.
     */
    static void idleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void switchingOnALayerOffersItsDownload() throws Exception {
        MeteoTidesActivity activity = open();
        TextView dates = activity.findViewById(ViewIds.sourceUgrib);
        // The source's date line is hidden while nothing has been downloaded.
        assertEquals(View.GONE, dates.getVisibility());

        ((ToggleButton) activity.findViewById(ViewIds.ugribWindVector)).performClick();
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(offer).getMessage().toString().startsWith("No data has been downloaded yet."));
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The date line turning visible marks the end of the download.
        idleUntil(() -> dates.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, dates.getVisibility());
        // The downloaded file is stored in the weather directory as grib_ plus the source name
        // plus .grb.
        assertTrue(new File(GeoUtils.getStorageRoot(), "seltefen/weather/grib_ugrib.grb").exists());

        // With the server down, the retried download cannot connect and ends in a failure toast.
        server.stop(0);
        activity.retryDownload(ForecastSources.Source.ugrib);
        // Robolectric resets its shadows between tests, so the first toast seen here comes from
        // this retry.
        idleUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals("The download failed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void layerSettingsDialogShowsTheLayersRowsAndKeepsItsColour() throws Exception {
        MeteoTidesActivity activity = open();
        ToggleButton wind = activity.findViewById(ViewIds.ugribWindVector);
        // A long press opens the layer's settings as a DialogFragment tagged "dialogTag". The idle
        // lets the fragment transaction commit before the fragment is looked up.
        wind.performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialogTag");
        Dialog dialog = fragment.getDialog();
        // The wind vector layer shows all eight of these rows, but not the level options row.
        for (int row : new int[] {ViewIds.intensityRow, ViewIds.symbolsRow, ViewIds.numbersRow, ViewIds.colorRow,
                ViewIds.levelRow, ViewIds.levelFactorRow, ViewIds.updateRow, ViewIds.ugribRow})
            assertEquals(View.VISIBLE, dialog.findViewById(row).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(ViewIds.levelOptionsRow).getVisibility());

        ((Spinner) dialog.findViewById(ViewIds.colorSpinner)).setSelection(6);
        fragment.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        // By the time back is handled, the layer's settings string is in the MeteoTides
        // preferences under "settings-" plus the button id.
        activity.onBackPressed();
        String stored = activity.getSharedPreferences("Seltefen.Navigation.MeteoTides", 0)
                .getString("settings-" + ViewIds.ugribWindVector, "");
        // Parsed back, the layerType field must equal colorPalette[6] cast to int.
        assertEquals(new LayerSettings(WindVectorLayer.class.getName(), stored).layerType,
                (int) MeteoTidesDialogFragment.colorPalette[6]);
    }

    @Test
    public void importedGribFilesAreListedBehindTheFeatureCheck() throws Exception {
        // The file is written before open(), so it is already on disk when the activity is
        // created.
        File imported = new File(GeoUtils.getStorageRoot(), "seltefen/weather/imported/mine.grb");
        imported.getParentFile().mkdirs();
        Files.write(imported.toPath(), WeatherDownloadTest.resource("layers.grb"));
        MeteoTidesActivity activity = open();
        LinearLayout list = activity.findViewById(ViewIds.importedSourcesLayout);
        // The list holds one row per imported file; here there is one.
        assertEquals(1, list.getChildCount());
        View file = list.getChildAt(0);
        assertEquals("mine.grb", ((TextView) file.findViewById(ViewIds.importedFileName)).getText().toString());
        // Each file row shows four layer buttons.
        for (int button : new int[] {ViewIds.importedWindButton, ViewIds.importedPressureButton,
                ViewIds.importedPrecipitationButton, ViewIds.importedTemperatureButton})
            assertEquals(View.VISIBLE, file.findViewById(button).getVisibility());
        // Without an activation code that has the weather feature, the panel stays hidden.
        assertEquals(View.GONE, activity.findViewById(ViewIds.weatherFeatureView).getVisibility());
    }
}
