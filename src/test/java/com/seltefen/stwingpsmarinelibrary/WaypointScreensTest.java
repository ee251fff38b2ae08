/*
 * Robolectric tests of the waypoint manager screen and the waypoint detail screen over a fresh
 * WaypointManager. setUp mounts storage, creates the app folder under the storage root, creates
 * chart settings, replaces the manager singleton and clears FileProvider's cached folders. Each
 * test creates waypoints through the manager, opens a screen, finds the list pages with page, and
 * drives them through item clicks and menu items. Assertions read the same OverlayItem objects the
 * screens edit, so a change made on a screen is visible on the object the test holds.
 */
package com.seltefen.stwingpsmarinelibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import app.chartupdate.ViewIds;
import app.core.GeoUtils;
import app.core.UnitConverter;
import app.map.ChartSettings;
import app.route.ui.WaypointListFragment;
import app.route.ui.WaypointListFragment2;
import app.waypoint.OverlayItem;
import app.waypoint.WaypointManager;
import gpx.GpxDocument;
import gpxio.GpxWriter;

@RunWith(RobolectricTestRunner.class)
public class WaypointScreensTest {
    /**
     * The application context, set anew in setUp before each test.
     */
    private Context context;
    /**
     * The manager that setUp creates for each test; tests create waypoints through it.
     */
    private WaypointManager manager;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The folder is created before chart settings and exports need it; the mkdirs result is
        // ignored, so an existing folder is fine.
        new File(GeoUtils.getStorageRoot(), "seltefen").mkdirs();
        ChartSettings.getOrCreate(context);
        // a fresh manager for each test, as after a start of the app
        Field instance = WaypointManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // setAccessible lets reflection write the field whatever its access; the null instance
        // argument targets the static field.
        instance.set(null, null);
        // The manager is initialized with a null handler and a null third argument.
        manager = WaypointManager.initialize(context, null, null);
        // GPX exports are shared through FileProvider, whose cached folders would otherwise point
        // at an earlier test's storage.
        TrackManagerTest.forgetSharedFolders();
    }

    private static double rad(double degrees) {
        return Math.toRadians(degrees);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The waypoint manager as the main screen opens it, at 52.1 N 5 E. */
    private WptManagerActivity openManager() {
        // Latitude and longitude are passed in radians. ShowInfo false opens the paged lists
        // rather than a single waypoint.
        Intent intent = new Intent(context, WptManagerActivity.class).putExtra("ShowInfo", false)
                .putExtra("PosFormat", 0).putExtra("UnitDistLarge", UnitConverter.Unit.KM.getCode())
                .putExtra("UnitDistSmall", UnitConverter.Unit.M.getCode())
                .putExtra("LocLat", rad(52.1)).putExtra("LocLon", rad(5.0));
        WptManagerActivity screen = Robolectric.buildActivity(WptManagerActivity.class, intent).setup().get();
        idle();
        return screen;
    }

    /**
     * Returns the first attached fragment of that class, or null if none is attached.
     */
    private static <T extends Fragment> T page(WptManagerActivity screen, Class<T> type) {
        for (Fragment fragment : screen.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) return type.cast(fragment);
        }
        return null;
    }

    /**
     * Builds a fresh row, so the name shown reflects the current waypoint data.
     */
    private static String name(ListView list, int row) {
        View view = list.getAdapter().getView(row, null, list);
        return ((TextView) view.findViewById(ViewIds.waypoint_name)).getText().toString();
    }

    private static void confirm() {
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * The list shows the waypoints nearest first; the details of one are edited (a latitude past
     * 90 degrees is refused, the old one stays) and the list shows the new name; another is deleted.
     */
    @Test
    public void editsOneWaypointAndDeletesAnother() {
        // From 52.1 N 5 E, the waypoint at 52.0 N 5 E is 0.1 degree of latitude away, while 53 N 6
        // E is farther. So Wpt1 is row 0 and Wpt2 is row 1.
        OverlayItem near = manager.createWaypoint(rad(52.0), rad(5.0), false);
        OverlayItem far = manager.createWaypoint(rad(53.0), rad(6.0), false);
        WptManagerActivity screen = openManager();
        ListView list = page(screen, WaypointListFragment2.class).getListView();
        assertEquals("Wpt1", name(list, 0));
        assertEquals("Wpt2", name(list, 1));

        // Checks row 0, which gives the details menu item its waypoint.
        shadowOf(list).performItemClick(0);
        shadowOf(screen).clickMenuItem(ViewIds.menu_details);
        // The screen only records the detail intent, so the test builds the detail activity from
        // that intent itself.
        Intent details = shadowOf(screen).getNextStartedActivity();
        assertEquals(near.getUuid().toString(), details.getStringExtra("WptGUID"));
        WptsActivity detail = Robolectric.buildActivity(WptsActivity.class, details).setup().get();
        assertEquals("Wpt1", ((TextView) detail.findViewById(ViewIds.nameText)).getText().toString());
        assertEquals(View.VISIBLE, detail.findViewById(ViewIds.distanceRow).getVisibility());

        shadowOf(detail).clickMenuItem(ViewIds.menuEdit);
        ((EditText) detail.findViewById(ViewIds.nameInput)).setText("Harbour");
        ((EditText) detail.findViewById(ViewIds.latitudeInput)).setText("95°00.000' N");
        ((EditText) detail.findViewById(ViewIds.longitudeInput)).setText("5°30.000' E");
        detail.findViewById(ViewIds.applyButton).performClick();
        assertEquals("Harbour", near.getTitle());
        assertEquals(rad(52.0), near.getLatitude(), 1e-9);
        assertEquals(rad(5.5), near.getLongitude(), 1e-9);
        assertEquals("Harbour", ((TextView) detail.findViewById(ViewIds.nameText)).getText().toString());
        // The list row is rebuilt from the edited OverlayItem, so it shows the new name without
        // reloading.
        detail.finish();
        assertEquals("Harbour", name(list, 0));

        // Row 0 is unchecked so that only the far waypoint is checked for the delete.
        shadowOf(list).performItemClick(0); // unchecks Harbour
        shadowOf(list).performItemClick(1);
        shadowOf(screen).clickMenuItem(ViewIds.menu_delete);
        confirm();
        assertEquals(1, list.getAdapter().getCount());
        // After the confirmed delete, the manager no longer finds the far waypoint by its UUID.
        assertNull(manager.findWaypoint(far.getUuid()));
    }

    /**
     * Checked waypoints (nearest first) are exported as one GPX file and shared; one waypoint alone
     * is handed back to the main screen to navigate to.
     */
    @Test
    public void exportsCheckedWaypointsAndNavigatesToOne() throws Exception {
        // From 52.1 N 5 E, 52.15 N is 0.05 degree away and 52.0 N is 0.1 degree away. The list
        // rows are therefore the second waypoint, then the first, then 53 N 6 E.
        manager.createWaypoint(rad(52.0), rad(5.0), false);
        OverlayItem second = manager.createWaypoint(rad(52.15), rad(5.0), false);
        manager.createWaypoint(rad(53.0), rad(6.0), false);
        WptManagerActivity screen = openManager();
        ListView list = page(screen, WaypointListFragment2.class).getListView();

        // Rows 0 and 1 are checked, so the export writes two waypoints.
        shadowOf(list).performItemClick(0);
        shadowOf(list).performItemClick(1);
        shadowOf(screen).clickMenuItem(ViewIds.menu_export_gpx);
        // The export goes to waypoints.gpx in the gpx folder under the storage root.
        GpxDocument gpx = new GpxWriter().read(new FileInputStream(GeoUtils.getStorageRoot() + "/seltefen/gpx/waypoints.gpx"));
        assertEquals(2, gpx.getWaypoints().size());
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals("Send waypoints", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Waypoints (GPX)", send.getStringExtra(Intent.EXTRA_SUBJECT));
        ArrayList<Uri> files = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertTrue(files.get(0).getPath().endsWith("/seltefen/gpx/waypoints.gpx"));

        assertEquals(0, list.getCheckedItemCount()); // the export clears the checks
        // Row 0 is the waypoint at 52.15 N, so navigate hands back its UUID with result code 2
        // under WptManagerResult.
        shadowOf(list).performItemClick(0);
        shadowOf(screen).clickMenuItem(ViewIds.menu_navigate);
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Intent result = shadowOf(screen).getResultIntent();
        assertEquals(2, result.getIntExtra("WptManagerResult", 0));
        assertEquals(second.getUuid().toString(), result.getStringExtra("WptManagerWpt"));
    }

    /**
     * A waypoint opened from the chart shows its details alone; its name and position are edited
     * and saved, and choosing it as the target closes the screen with OK.
     */
    @Test
    public void editsAWaypointOpenedFromTheChart() {
        OverlayItem mark = manager.createWaypoint(rad(52.0), rad(5.0), false);
        // ShowInfo true with a waypoint UUID and no location extras, so the single detail view is
        // shown, the pager is hidden and no distance is shown.
        Intent intent = new Intent(context, WptManagerActivity.class).putExtra("ShowInfo", true)
                .putExtra("PosFormat", 0).putExtra("WptGUID", mark.getUuid().toString());
        WptManagerActivity screen = Robolectric.buildActivity(WptManagerActivity.class, intent).setup().get();
        idle();
        assertEquals(View.GONE, screen.findViewById(ViewIds.wptViewPager).getVisibility());
        assertEquals("Wpt1", ((TextView) screen.findViewById(ViewIds.wptName)).getText().toString());
        assertEquals(View.GONE, screen.findViewById(ViewIds.distanceLayout).getVisibility());

        shadowOf(screen).clickMenuItem(ViewIds.menuEdit);
        ((EditText) screen.findViewById(ViewIds.wptNameEdit)).setText("Lock");
        ((EditText) screen.findViewById(ViewIds.wptLatEdit)).setText("52°30.000' N");
        screen.findViewById(ViewIds.saveButton).performClick();
        assertEquals("Lock", mark.getTitle());
        assertEquals(rad(52.5), mark.getLatitude(), 1e-9);
        assertEquals(rad(5.0), mark.getLongitude(), 1e-9);

        // The toggle makes the waypoint active and closes the screen with RESULT_OK.
        shadowOf(screen).clickMenuItem(ViewIds.menuToggleActive);
        assertTrue(mark.isActive());
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    /** Hiding the user's waypoint group on the groups page empties the waypoint page. */
    @Test
    public void hiddenGroupLeavesTheWaypointPage() {
        manager.createWaypoint(rad(52.0), rad(5.0), false);
        WptManagerActivity screen = openManager();
        ViewPager pager = screen.findViewById(ViewIds.wptViewPager);
        // Pager index 1 holds the groups list and index 2 holds the waypoint list; the looper is
        // drained after each switch so the page exists before it is looked up.
        pager.setCurrentItem(1);
        idle();
        ListView groups = page(screen, WaypointListFragment.class).getListView();
        View row = groups.getAdapter().getView(0, null, groups);
        // The user's group is row 0 and counts the one waypoint just created.
        assertEquals("1", ((TextView) row.findViewById(ViewIds.groupCount)).getText().toString());
        CheckBox visible = row.findViewById(ViewIds.groupCheckBox);
        assertTrue(visible.isChecked());
        // Unchecking the group's box hides the group, so its waypoint leaves the list on page 2.
        visible.performClick();

        pager.setCurrentItem(2);
        idle();
        assertEquals(0, page(screen, WaypointListFragment2.class).getListView().getAdapter().getCount());
    }
}
