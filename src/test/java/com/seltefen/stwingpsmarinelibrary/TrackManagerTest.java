/*
 * Robolectric test of the track manager screen over track files saved on mounted external storage.
 * setUp writes a device id, mounts storage, makes AsyncTasks run inline and clears FileProvider's
 * cached folders. The helpers each cover one step: saveTrack writes a three-fix track, confirm
 * presses OK on the latest alert dialog, and shared pulls the send intent out of the next started
 * chooser. The test saves the recorded-track file and a second track. It then drives rename, GPX
 * export, .trk export and delete through menu items, checking the list rows, the files on disk and
 * the share intents.
 */
package com.seltefen.stwingpsmarinelibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;

import androidx.core.content.FileProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import app.chartupdate.ViewIds;
import app.core.GeoUtils;
import app.core.UnitConverter;
import app.track.TrackFile;
import gpx.GpxDocument;
import gpxio.GpxWriter;
import nmea.GpsFix;

@RunWith(RobolectricTestRunner.class)
public class TrackManagerTest {

    @Before
    public void setUp() throws Exception {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "1234567890abcdef");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // AsyncTasks now run on the thread that executes them, so each task's work is finished
        // before the next line of the test runs.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        forgetSharedFolders();
    }

    /**
     * The file provider keeps the folders it shares for the life of the process; each test has its
     * own storage folder, so the provider must read them again.
     */
    public static void forgetSharedFolders() throws Exception {
        // The cache map is cleared in place; the field still refers to the same map object.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /**
     * Saves three fixes at 52.00, 52.01 and 52.02 degrees north, all at 5 degrees east, taken
     * 600000 ms (ten minutes) apart. The title is set before saving.
     */
    private static void saveTrack(TrackFile track, String title) {
        track.title = title;
        for (int i = 0; i < 3; i++) {
            track.add(new GpsFix(0f, 2f, Math.toRadians(52.0 + 0.01 * i), Math.toRadians(5.0), 1714550400000L + 600000L * i));
        }
        assertEquals("", track.save());
    }

    /**
     * The first idle shows the dialog. The second runs the work that the button click posted.
     */
    private static void confirm() {
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The send intent inside the chooser that the screen opened last. */
    private static Intent shared(TrackManagerActivity activity) {
        // getNextStartedActivity removes the intent it returns, so successive calls read the GPX
        // share and then the .trk share in order.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /**
     * Without a Plus or Pro code the manager lists only the recorded track. It is renamed, exported
     * as GPX and as .trk (each shared through a chooser), and deleted.
     */
    @Test
    public void listsRenamesExportsSharesAndDeletesTheRecordedTrack() throws Exception {
        // Two tracks are saved, one under the recorded-track file name and one under a default
        // name, so the list count shows which of them the screen offers.
        saveTrack(new TrackFile("WinGPSMLTrackFile.trk"), "Evening");
        saveTrack(new TrackFile(), "Trip");
        // Units are passed as UnitConverter codes; PosFormat 0 picks the position format.
        TrackManagerActivity activity = Robolectric.buildActivity(TrackManagerActivity.class, new Intent()
                .putExtra("PosFormat", 0).putExtra("UnitDistLarge", UnitConverter.Unit.KM.getCode())
                .putExtra("UnitDistSmall", UnitConverter.Unit.M.getCode())
                .putExtra("UnitSpeed", UnitConverter.Unit.KNOT.getCode())).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, activity.findViewById(ViewIds.licenseNotice).getVisibility());
        ListView list = activity.findViewById(ViewIds.trackList);
        assertEquals(1, list.getAdapter().getCount());
        // A null convertView makes the adapter build a fresh row. The row is built again after the
        // rename because the earlier row would still hold the old text.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Evening", ((TextView) row.findViewById(ViewIds.trackName)).getText().toString());

        // Selecting the row first gives the rename, export and delete menu items their track.
        shadowOf(list).performItemClick(0);
        shadowOf(activity).clickMenuItem(ViewIds.menuRename);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(ViewIds.renameEdit)).setText("Harbour run");
        confirm();
        row = list.getAdapter().getView(0, null, list);
        assertEquals("Harbour run", ((TextView) row.findViewById(ViewIds.trackName)).getText().toString());
        // Reloading from disk shows the new title was saved, not only displayed.
        assertEquals("Harbour run", TrackFile.load("WinGPSMLTrackFile.trk").title);

        shadowOf(activity).clickMenuItem(ViewIds.menuExportGpx);
        // The exported file is named after the track file, not after its new title.
        String gpxPath = GeoUtils.getStorageRoot() + "/seltefen/gpx/WinGPSMLTrackFile.gpx";
        String xml = new String(java.nio.file.Files.readAllBytes(new File(gpxPath).toPath()));
        assertTrue(xml, xml.contains("<trk>") && xml.contains("<trkpt") && xml.contains("<time>"));
        // The written text has no route element, yet reading it back with GpxWriter puts the track
        // into getRoutes.
        assertFalse(xml, xml.contains("<rte"));
        GpxDocument gpx = new GpxWriter().read(new FileInputStream(gpxPath));
        assertEquals("Harbour run", gpx.getRoutes().get(0).getName());
        // Point index 2 is the third fix: 52.00 + 0.01 * 2 = 52.02 degrees.
        assertEquals(52.02, gpx.getRoutes().get(0).getPoints().get(2).getLatitude(), 1e-6);
        Intent send = shared(activity);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals("Track (GPX)", send.getStringExtra(Intent.EXTRA_SUBJECT));
        ArrayList<Uri> files = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // The shared file goes out as a content URI built by FileProvider, not as a file URI.
        assertEquals("content", files.get(0).getScheme());
        assertTrue(files.get(0).getPath().endsWith("/seltefen/gpx/WinGPSMLTrackFile.gpx"));

        shadowOf(activity).clickMenuItem(ViewIds.menuExportTrk);
        files = shared(activity).getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // The .trk export shares the stored track file from the xtrack folder.
        assertTrue(files.get(0).getPath().endsWith("/seltefen/xtrack/WinGPSMLTrackFile.trk"));

        shadowOf(activity).clickMenuItem(ViewIds.menuDelete);
        confirm();
        // Deleting removes the recorded file from disk, while Trip.trk stays listed.
        assertEquals(0, list.getAdapter().getCount());
        assertFalse(new File(GeoUtils.getStorageRoot() + "/seltefen/xtrack/WinGPSMLTrackFile.trk").exists());
        assertTrue(TrackFile.listFiles(false).contains("Trip.trk"));
    }
}
