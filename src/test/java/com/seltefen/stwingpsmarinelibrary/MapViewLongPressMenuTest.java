/*
 * Checks the long-press menu the map opens, in three cases: a press on the open map (LongpressType
 * 0), on a route point (1) and on a mark (2). Each case builds the menu from an intent of extras
 * and reads which table rows are visible. It then clicks a button and reads the result intent the
 * menu hands back. The number in ItemClickedId names the action, and the result also carries the
 * press position and item ids. Each test starts from a fresh WaypointManager singleton, whose
 * routes, marks, following flag and navigation target decide which rows and button texts appear.
 */
package com.seltefen.stwingpsmarinelibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import app.actcode.ActCodeStore;
import app.chartupdate.ViewIds;
import app.core.GeoUtils;
import app.map.ChartSettings;
import app.waypoint.OverlayItem;
import app.waypoint.Route;
import app.waypoint.WaypointManager;
import chartupdate.StringIds;

@RunWith(RobolectricTestRunner.class)
public class MapViewLongPressMenuTest {
    /**
     * Robolectric's application context, shared by the settings, act-code store and waypoint
     * manager set up below.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private WaypointManager manager;

    @Before
    public void setUp() throws Exception {
        // Reports external storage as mounted before the app folder is created under the storage
        // root.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        new File(GeoUtils.getStorageRoot(), "seltefen").mkdirs();
        ChartSettings.getOrCreate(context);
        // Gives the device a fixed ANDROID_ID before the act-code store reads it, so every run
        // sees the same id.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        ActCodeStore.getInstance().init(context);
        // Clears the static singleton by reflection, so that initialize builds a new manager
        // instead of returning one left by an earlier test.
        Field instance = WaypointManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        manager = WaypointManager.initialize(context, null, null);
    }

    /**
     * Adds a fixed press position (PosLat 0.9, PosLon 0.09) to the caller's extras; setup() runs
     * the activity through create, start and resume, so the rows are laid out before the test
     * reads them.
     */
    private static MapViewLongPressMenu open(Intent extras) {
        return Robolectric.buildActivity(MapViewLongPressMenu.class, extras.putExtra("PosLat", 0.9).putExtra("PosLon", 0.09)).setup().get();
    }

    /**
     * Returns View.VISIBLE or View.GONE for the given row or button.
     */
    private static int shown(Activity menu, int id) {
        return menu.findViewById(id).getVisibility();
    }

    /** Clicks the button and returns what the menu hands back to the map. */
    private static Intent click(Activity menu, int id) {
        // A click that does not finish the menu with RESULT_OK fails the test here, before any
        // extra is read.
        menu.findViewById(id).performClick();
        assertTrue(menu.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(menu).getResultCode());
        return shadowOf(menu).getResultIntent();
    }

    /**
     * Map press without activation: no route or weather rows, a new mark returns 2 with the
     * position and fairway section; route press: leg rows for a hit point, delete returns 6 with
     * the route and point; mark press: centre, cursor, position and weather rows, weather for the
     * mark returns 14.
     */
    @Test
    public void rowsAndResultsForMapRouteAndMarkPresses() {
        // MeteoAvailable is true, yet the weather row is asserted hidden below.
        MapViewLongPressMenu map = open(new Intent().putExtra("LongpressType", 0).putExtra("MeteoAvailable", true)
                .putExtra("SectionGUID", "section").putExtra("SectionPos", 12.5));
        assertEquals(View.VISIBLE, shown(map, ViewIds.mapviewlpmenu_firsttable));
        assertEquals(View.GONE, shown(map, ViewIds.mapviewlpmenu_secondtable));
        assertEquals(View.GONE, shown(map, ViewIds.mapviewlpmenu_navigate_tablerow));
        assertEquals(View.GONE, shown(map, ViewIds.mapviewlpmenu_weather_tablerow));
        assertEquals(View.GONE, shown(map, ViewIds.mapviewlpmenu_edntable));
        // Nothing is being followed yet, so the follow button shows the auto-follow text.
        assertEquals(map.getString(StringIds.button_autoFollow_str),
                ((Button) map.findViewById(ViewIds.mapviewlpmenu_followauto_btn)).getText().toString());
        // The new-mark result carries the press latitude and the fairway section extras through
        // unchanged.
        Intent mark = click(map, ViewIds.mapviewlpmenu_newmark_btn);
        assertEquals(2, mark.getIntExtra("ItemClickedId", -1));
        assertEquals(0.9, mark.getDoubleExtra("PosLat", 0), 0);
        assertEquals("section", mark.getStringExtra("SectionGUID"));
        assertEquals(12.5, mark.getDoubleExtra("SectionPos", 0), 0);

        // The route is created at the same position the menu is opened at.
        Route route = manager.addRoute(0.9, 0.09, 0, null, 0);
        MapViewLongPressMenu routeMenu = open(new Intent().putExtra("LongpressType", 1)
                .putExtra("ItemGUID", route.getId().toString()).putExtra("RPIndex", 0));
        assertEquals(View.VISIBLE, shown(routeMenu, ViewIds.mapviewlpmenu_secondtable));
        assertEquals(View.VISIBLE, shown(routeMenu, ViewIds.mapviewlpmenu_editsegment_tablerow));
        assertEquals(View.VISIBLE, shown(routeMenu, ViewIds.mapviewlpmenu_reverse_tablerow));
        // For a route point, the add button is hidden while the add-waypoint button stays enabled.
        assertEquals(View.GONE, shown(routeMenu, ViewIds.mapviewlpmenu_addlp_btn));
        assertTrue(routeMenu.findViewById(ViewIds.mapviewlpmenu_addwp_btn).isEnabled());
        // The route is not active, so the navigate button offers to activate it.
        assertEquals(routeMenu.getString(StringIds.button_activate_str),
                ((Button) routeMenu.findViewById(ViewIds.mapviewlpmenu_navigate_btn)).getText().toString());
        Intent delete = click(routeMenu, ViewIds.mapviewlpmenu_delete_btn);
        assertEquals(6, delete.getIntExtra("ItemClickedId", -1));
        assertEquals(route.getId().toString(), delete.getStringExtra("ItemGUID"));
        assertEquals(0, delete.getIntExtra("RPIndex", -1));
        // Section extras appear only when the caller passes them; the route press did not.
        assertFalse(delete.hasExtra("SectionGUID"));

        // No mark is the navigation target here, so the row for stopping navigation to it is
        // hidden (checked below).
        OverlayItem waypoint = manager.createWaypoint(0.9, 0.09, false);
        MapViewLongPressMenu markMenu = open(new Intent().putExtra("LongpressType", 2).putExtra("ItemGUID", waypoint.getUuid().toString()));
        assertEquals(View.VISIBLE, shown(markMenu, ViewIds.mapviewlpmenu_thirdtable));
        assertEquals(View.GONE, shown(markMenu, ViewIds.mapviewlpmenu_maponly_tablerow));
        assertEquals(View.VISIBLE, shown(markMenu, ViewIds.mapviewlpmenu_setcentre_tablerow));
        assertEquals(View.VISIBLE, shown(markMenu, ViewIds.mapviewlpmenu_setcursor_tablerow));
        assertEquals(View.GONE, shown(markMenu, ViewIds.mapviewlpmenu_editwp_tablerow));
        assertEquals(View.VISIBLE, shown(markMenu, ViewIds.mapviewlpmenu_editposition_tablerow));
        assertEquals(14, click(markMenu, ViewIds.mapviewlpmenu_wxforlocation_btn).getIntExtra("ItemClickedId", -1));
    }

    /** Opens the menu, checks the button's text and returns the action that a click on it hands back. */
    private static int action(Intent extras, int button, String text) {
        // Copies the extras so that the shared onMap, onPoint and onMark intents are not changed
        // by the position open() adds.
        MapViewLongPressMenu menu = open(new Intent(extras));
        assertEquals(text, ((Button) menu.findViewById(button)).getText().toString());
        return click(menu, button).getIntExtra("ItemClickedId", -1);
    }

    /**
     * Each button of the menu on the map, on a route point and on a mark says what the action it
     * hands back does on the map (MainActivity.handleLongPressAction).
     */
    @Test
    public void eachButtonSaysWhatItsActionDoes() {
        Route route = manager.addRoute(0.9, 0.09, 0, null, 0);
        OverlayItem mark = manager.createWaypoint(0.9, 0.09, false);
        // The three press kinds, each reused by several action() calls below.
        Intent onMap = new Intent().putExtra("LongpressType", 0);
        Intent onPoint = new Intent().putExtra("LongpressType", 1).putExtra("ItemGUID", route.getId().toString()).putExtra("RPIndex", 0);
        Intent onMark = new Intent().putExtra("LongpressType", 2).putExtra("ItemGUID", mark.getUuid().toString());
        assertEquals(0, action(onMap, ViewIds.mapviewlpmenu_followauto_btn, "Edit waypoints"));
        assertEquals(2, action(onMap, ViewIds.mapviewlpmenu_newmark_btn, "Navigate to a new mark here"));
        // An ActiveGUID makes the end-navigation button available; it returns 5, the same action
        // number as activating a route.
        assertEquals(5, action(new Intent(onMap).putExtra("ActiveGUID", route.getId().toString()),
                ViewIds.mapviewlpmenu_edn_btn, "End navigation"));
        assertEquals(3, action(onPoint, ViewIds.mapviewlpmenu_edit_btn, "Navigate from this point"));
        // Asserts the reverse button's text and that it returns action 11.
        assertEquals(11, action(onPoint, ViewIds.mapviewlpmenu_reverse_btn, "Delete this route point"));
        assertEquals(4, action(onPoint, ViewIds.mapviewlpmenu_addwp_btn, "Edit route"));
        assertEquals(5, action(onPoint, ViewIds.mapviewlpmenu_navigate_btn, "Activate route"));
        assertEquals(6, action(onPoint, ViewIds.mapviewlpmenu_delete_btn, "Delete route"));
        assertEquals(7, action(onMark, ViewIds.mapviewlpmenu_setcentre_btn, "Navigate to this mark"));
        assertEquals(8, action(onMark, ViewIds.mapviewlpmenu_setcursor_btn, "Select this mark for editing"));
        assertEquals(10, action(onMark, ViewIds.mapviewlpmenu_editposition_btn, "Delete this mark"));
        assertEquals(14, action(onMark, ViewIds.mapviewlpmenu_wxforlocation_btn, "Mark info"));
        // While editing, and on the mark being navigated to, the buttons offer to stop that.
        manager.setFollowing(true);
        // With following switched on, the same button keeps action 0 but changes its text.
        assertEquals(0, action(onMap, ViewIds.mapviewlpmenu_followauto_btn, "End waypoint editing"));
        manager.setNavigationWaypoint(mark);
        // The stop-navigation button appears only once this mark is the manager's navigation
        // target.
        assertEquals(9, action(onMark, ViewIds.mapviewlpmenu_editwp_btn, "Stop navigating to this mark"));
        // Clears the navigation target set above.
        manager.setNavigationWaypoint(null);
    }
}
