/*
 * Checks the import screen as a file manager opens it: a file is placed in the storage root's
 * Download folder and sent as a VIEW intent, which must resolve to `ImportActivity`. Each test
 * then reads the screen's file summary and either presses Import or finds the Continue area
 * hidden. A GPX file must add its waypoints, route and tracks to `WaypointManager` and the track
 * store, a .trk file must be copied, and a GRIB file must be refused without the Pro code.
 */
package com.seltefen.stwingpsmarinelibrary;

import static com.seltefen.stads.AdvertisementsTest.button;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.chartupdate.ResourceIds;
import app.chartupdate.ViewIds;
import app.core.GeoUtils;
import app.route.ui.WaypointListFragment2;
import app.track.TrackFile;
import app.waypoint.OverlayItem;
import app.waypoint.WaypointManager;

@RunWith(RobolectricTestRunner.class)
public class ImportTest {
    private Context context;

    /**
     * Storage is marked mounted and the `WaypointManager` singleton is cleared, so each test gets
     * a new manager and its counts start from this test's imports alone.
     */
    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "1234567890abcdef");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Field instance = WaypointManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** A downloaded file (the test resource, or three bytes) opened in the app from a file manager. */
    private ImportActivity open(String name, String resource) throws Exception {
        File file = new File(GeoUtils.getStorageRoot() + "/Download", name);
        file.getParentFile().mkdirs();
        // With no resource the file holds three arbitrary bytes, so tests that pass null depend
        // only on the file's extension.
        if (resource != null) {
            try (InputStream in = getClass().getResourceAsStream(resource)) {
                Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } else {
            Files.write(file.toPath(), new byte[] {1, 2, 3});
        }
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(file));
        List<ResolveInfo> handlers = context.getPackageManager().queryIntentActivities(view, 0);
        // Fails unless the app's intent filters make `ImportActivity` the first handler for
        // viewing this file.
        assertEquals(ImportActivity.class.getName(), handlers.get(0).activityInfo.name);
        return Robolectric.buildActivity(ImportActivity.class, view).setup().get();
    }

    private static String text(ImportActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * A GPX file's waypoints, route and tracks go into the app: waypoints (listed by the waypoint
     * manager), a route from the rte and a track file from each trk.
     */
    @Test
    public void importsGpxContent() throws Exception {
        ImportActivity screen = open("trip.gpx", "/gpx/sample.gpx");
        // The counts come from sample.gpx: two trk, two wpt and one rte elements.
        assertEquals("GPX file:\ntrip.gpx\nIt holds:\n2 tracks\n2 waypoints\n1 route", text(screen, ViewIds.textFileInfo));
        assertEquals(View.VISIBLE, screen.findViewById(ViewIds.layoutContinue).getVisibility());
        button(screen, "Import").performClick();
        assertEquals(screen.getString(ResourceIds.importSucceeded), ShadowToast.getTextOfLatestToast());

        WaypointManager manager = WaypointManager.getInstance();
        assertEquals(2, manager.getUserGroup().getWaypointCount());
        OverlayItem amsterdam = manager.getUserGroup().getWaypoints().get(0);
        assertEquals("Amsterdam", amsterdam.getTitle());
        // Latitudes are stored in radians, so 52.3702° is converted before comparing within 1e-6.
        assertEquals(Math.toRadians(52.3702), amsterdam.getLatitude(), 1e-6);
        assertEquals("Wpt2", manager.getUserGroup().getWaypoints().get(1).getTitle());
        assertEquals("Canal", manager.getRoutes().get(0).getName());
        assertEquals(2, manager.getRoutes().get(0).getPointCount());
        // Each trk becomes a track file named after the track, and each holds two points.
        assertEquals(2, TrackFile.load("Morning.trk").size());
        assertEquals(2, TrackFile.load("Evening.trk").size());

        WptManagerActivity list = Robolectric.buildActivity(WptManagerActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView rows = null;
        // The waypoint list is one fragment among several; if none matches, `rows` stays null and
        // the next lookup throws.
        for (Fragment page : list.getSupportFragmentManager().getFragments()) {
            if (page instanceof WaypointListFragment2) rows = ((WaypointListFragment2) page).getListView();
        }
        // Row 1 is the second waypoint, so the list keeps the file's order.
        View row = rows.getAdapter().getView(1, null, rows);
        assertEquals("Wpt2", ((TextView) row.findViewById(ViewIds.waypoint_name)).getText().toString());
    }

    /** A .trk file is copied into the tracks folder. */
    @Test
    public void copiesTrackFile() throws Exception {
        ImportActivity screen = open("evening.trk", null);
        assertTrue(text(screen, ViewIds.textFileInfo).contains("evening.trk"));
        button(screen, "Import").performClick();
        // The copy keeps the downloaded file's name.
        assertTrue(TrackFile.listFiles(false).contains("evening.trk"));
    }

    /** Without the Pro code a GRIB file is refused and cannot be imported. */
    @Test
    public void grbStaysBehindProductCode() throws Exception {
        ImportActivity screen = open("wind.grb", null);
        assertEquals(screen.getString(ResourceIds.importLimitedNotice), text(screen, ViewIds.textPlayWarning));
        assertEquals(screen.getString(ResourceIds.grbNotImportable), text(screen, ViewIds.textFileInfo));
        // With the Continue area hidden, there is no Import button for this file.
        assertEquals(View.GONE, screen.findViewById(ViewIds.layoutContinue).getVisibility());
    }
}
