/*
 * Drives the route manager screen (RteManagerActivity) against stored routes, covering the list,
 * renaming, copying, deleting, point editing, planning and GPX export. setUp builds two routes:
 * "Harbour", with three points, and "Later", which is newer and has no points. It saves them so
 * the screen reads them through the WaypointManager singleton. Dialogs and fragment changes are
 * posted, so the main looper is idled before their results are read. restart() replaces the
 * singleton to check what was written to storage, as a relaunch of the app would.
 */
package com.seltefen.stwingpsmarinelibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.seltefen.services.StService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.chartupdate.ViewIds;
import app.core.GeoUtils;
import app.map.ChartSettings;
import app.waypoint.Route;
import app.waypoint.WaypointManager;
import gpx.GpxDocument;
import gpxio.GpxWriter;

/** The route manager (RteManagerActivity) as the chart screen opens it. */
@RunWith(RobolectricTestRunner.class)
public class RouteManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The live manager; restart() replaces it.
     */
    private WaypointManager manager;
    /**
     * The route whose points and state the tests change and then read back.
     */
    private Route harbour;

    @Before
    public void setUp() throws Exception {
        // Storage must be mounted before the app folder under the storage root can be created.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        new File(GeoUtils.getStorageRoot(), "seltefen").mkdirs();
        ChartSettings.getOrCreate(context);
        // The route screens bind the app's service.
        shadowOf((Application) context).setComponentNameAndServiceForBindService(new ComponentName(context, StService.class),
                Robolectric.buildService(StService.class).get().onBind(null));
        // A fresh singleton, so only the routes made below are listed.
        manager = restart();
        // Points are given in radians, each 0.1 degree further north and east than the one before.
        harbour = manager.addNewRoute();
        harbour.setName("Harbour");
        // lastUsed decides the list order: 2,000,000 for Later comes before 1,000,000 for Harbour.
        harbour.setLastUsed(1_000_000L);
        harbour.addPoint(Math.toRadians(52.0), Math.toRadians(5.0), "Lock", null, 0.0);
        harbour.addPoint(Math.toRadians(52.1), Math.toRadians(5.1), "Bridge", null, 0.0);
        harbour.addPoint(Math.toRadians(52.2), Math.toRadians(5.2), "Quay", null, 0.0);
        Route empty = manager.addNewRoute();
        empty.setName("Later");
        empty.setLastUsed(2_000_000L);
        // Writes both routes to storage so that restart() and the screen read them back.
        manager.saveRoutes();
    }

    /** A new manager reads the stored routes, as after a restart of the app. */
    private WaypointManager restart() throws Exception {
        // Nulls the static singleton by reflection so initialize loads the routes from storage
        // instead of reusing the old instance.
        Field instance = WaypointManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        return WaypointManager.initialize(context, null, null);
    }

    private static List<String> column(ListView list, int id) {
        // Makes the ListView create its row views, since the loop below reads rows only through
        // getChildAt.
        shadowOf(list).populateItems();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        }
        return texts;
    }

    /**
     * Idles the looper so the dialog is shown, presses OK, then idles again so work posted by the
     * click (list refresh, saving) finishes.
     */
    private static AlertDialog confirm() {
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    /** Routes are listed newest first; one is renamed, a reversed copy is made, one is deleted; the changes are stored. */
    @Test
    public void listsRenamesCopiesAndDeletesRoutes() throws Exception {
        RteManagerActivity screen = Robolectric.buildActivity(RteManagerActivity.class).setup().get();
        ListView list = screen.findViewById(android.R.id.list);
        // Newest first: Later (used at 2,000,000) before Harbour (1,000,000).
        assertEquals(List.of("Later", "Harbour"), column(list, ViewIds.itemName));
        assertEquals(List.of("0", "3"), column(list, ViewIds.itemPoints));
        List<String> lengths = column(list, ViewIds.itemDistance);
        // A route without points shows "---" instead of a length.
        assertEquals("---", lengths.get(0));
        // Each leg is 0.1 degree north and east at about 52 degrees: about 11.1 km north and 6.8
        // km east, so about 13.1 km per leg and about 26.1 km for two. The pattern accepts 26 or
        // 27 km with a dot or comma and an optional space.
        assertTrue(lengths.get(1), lengths.get(1).matches("2[67][.,]\\d+ ?km"));

        // A long press on row 1 (Harbour) opens the rename dialog.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(ViewIds.editName)).setText("Marina");
        confirm();

        // Row 1 is still the renamed route; its copy takes the name "Marina (copy)" and is listed
        // first.
        shadowOf(list).performItemClick(1);
        assertTrue(shadowOf(screen).clickMenuItem(ViewIds.menuCopy));
        assertEquals(List.of("Marina (copy)", "Later", "Marina"), column(list, ViewIds.itemName));
        // Row 1 is now "Later", which is the route deleted here.
        shadowOf(list).performItemClick(1);
        assertTrue(shadowOf(screen).clickMenuItem(ViewIds.menuDelete));
        confirm();

        // Reading through a new manager checks what was stored, not what is held in memory.
        manager = restart();
        List<String> names = new ArrayList<>();
        Route copy = null;
        for (Route route : manager.getRoutes()) {
            names.add(route.getName());
            copy = route.getName().endsWith("(copy)") ? route : copy;
        }
        // Sorted because the order getRoutes returns is not what is being checked.
        Collections.sort(names);
        assertEquals(List.of("Marina", "Marina (copy)"), names);
        // The copy is reversed: the first point of Harbour (Lock) is now its last.
        assertEquals("Quay", copy.getPoint(0).getName(false));
        assertEquals("Lock", copy.getPoint(2).getName(false));
    }

    /** A route's points are shown in order; one is removed, and the route is handed back to be planned. */
    @Test
    public void showsAndEditsPointsThenPlansTheRoute() {
        RteManagerActivity screen = Robolectric.buildActivity(RteManagerActivity.class).setup().get();
        ListView list = screen.findViewById(android.R.id.list);
        shadowOf(list).populateItems();
        // Row 1 is Harbour, after Later.
        shadowOf(list).performItemClick(1);
        assertTrue(shadowOf(screen).clickMenuItem(ViewIds.menuPoints));
        // Lets the point-list fragment transaction run before its list is looked up.
        shadowOf(Looper.getMainLooper()).idle();

        ListView points = screen.findViewById(ViewIds.route_point_list);
        // Points are numbered from 1.
        assertEquals(List.of("1", "2", "3"), column(points, ViewIds.row_index));
        assertEquals(List.of("Lock", "Bridge", "Quay"), column(points, ViewIds.row_name));
        assertEquals("---", ((TextView) points.getChildAt(1).findViewById(ViewIds.row_delta)).getText().toString());
        shadowOf(points).performItemClick(1);
        assertTrue(shadowOf(screen).clickMenuItem(ViewIds.menu_delete));
        assertEquals(List.of("Lock", "Quay"), column(points, ViewIds.row_name));
        // Deleting in the point list changes the same Route object the manager holds.
        assertEquals(2, harbour.getPointCount());

        // Returns to the route list; the list view is looked up again after the fragment change.
        screen.getSupportFragmentManager().popBackStackImmediate();
        list = screen.findViewById(android.R.id.list);
        shadowOf(list).performItemClick(1);
        assertTrue(shadowOf(screen).clickMenuItem(ViewIds.menuPlan));
        Intent result = shadowOf(screen).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // Result 1 hands the route back to be planned, identified by its id.
        assertEquals(1, result.getIntExtra("RteManagerResult", 0));
        assertEquals(harbour.getId().toString(), result.getStringExtra("RteManagerRoute"));
        assertTrue(harbour.isActive());
        assertTrue(screen.isFinishing());
    }

    /** A route is exported as a GPX route (rte with its points in order) and shared. */
    @Test
    public void exportsRouteAsGpxRoute() throws Exception {
        TrackManagerTest.forgetSharedFolders();
        RteManagerActivity screen = Robolectric.buildActivity(RteManagerActivity.class).setup().get();
        ListView list = screen.findViewById(android.R.id.list);
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(1);
        assertTrue(shadowOf(screen).clickMenuItem(ViewIds.menuExport));
        // The export is named after the route and written under seltefen/gpx.
        File file = new File(GeoUtils.getStorageRoot(), "seltefen/gpx/Harbour.gpx");
        String xml = new String(Files.readAllBytes(file.toPath()));
        assertTrue(xml, xml.contains("<rte>") && xml.contains("<rtept"));
        assertFalse(xml, xml.contains("<trk"));
        // Read back, the route is the first entry of getTracks, with its points in their original
        // order.
        GpxDocument gpx = new GpxWriter().read(new FileInputStream(file));
        assertEquals("Harbour", gpx.getTracks().get(0).getName());
        assertEquals("Bridge", gpx.getTracks().get(0).getPoints().get(1).getName());
        // Sharing starts a chooser intent.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(screen).getNextStartedActivity().getAction());
    }
}
