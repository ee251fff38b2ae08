/*
 * Robolectric tests that drive the chart manager screen and the screen of downloadable chart sets.
 * Each test starts from the same state: a fixed device id, the ActCodeStore singleton set up and
 * emptied of credentials, and, where charts are needed, ChartSettings and ChartManager singletons
 * reset by reflection so they rebuild over a temporary folder. The server's sign-in reply cannot
 * be fetched here, so `reply` posts it straight to the fragment's private handler. After each step
 * that posts work, the main looper is idled so the result is on screen before the asserts.
 */
package com.seltefen.stwingpsmarinelibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.seltefen.fragments.AvailableChartSetsFragment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import app.actcode.ActCodeStore;
import app.chartupdate.ResourceIds;
import app.chartupdate.ViewIds;
import app.map.ChartDbHelper;
import app.map.ChartManager;
import app.map.ChartSettings;
import app.map.DkwTestFileAccess;
import app.route.ui.ChartListFragment;

/**
 * The chart manager over the charts on the device, and the chart sets an account may download
 * (AvailableChartSetsActivity, as the status check opens it).
 */
@RunWith(RobolectricTestRunner.class)
public class ChartSetsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The Robolectric application, which serves as the context for the store, the preferences and
     * every started activity.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final ActCodeStore store = ActCodeStore.getInstance();

    @Before
    public void setUp() {
        // Gives Settings.Secure a fixed ANDROID_ID, so it holds the same value in every test.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "1234567890abcdef");
        store.init(app);
        // Each test starts signed out, which is why a fresh screen shows the loginRequired status.
        store.clearCredentials();
    }

    /**
     * Reads the text of the TextView with the given id inside a list row; a wrong id or a view of
     * another type makes the test fail.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The folder of the charts, in the test's own folder. */
    private File chartFolder() throws Exception {
        // Clearing the cached ChartSettings makes getOrCreate below build a new one from the
        // directory preference written next; otherwise a folder from an earlier test would stay in
        // use.
        Field instance = ChartSettings.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        app.getSharedPreferences("com.seltefen.dkw2.settings", Context.MODE_PRIVATE).edit()
                .putString("dkw2ChartsDir", tmp.getRoot().getPath()).commit();
        // commit() writes synchronously, so the new settings already see the temporary folder.
        return ChartSettings.getOrCreate(app).getCurrentDir().file;
    }

    /** The chart manager pages the filter and the list of the charts on the device; a chart asked for opens the list. */
    @Test
    public void chartManagerListsTheChartsOnTheDevice() throws Exception {
        // The ChartManager singleton is reset too, so load scans this test's folder and not charts
        // cached by an earlier test.
        Field instance = ChartManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        File charts = chartFolder();
        new File(charts, "User").mkdirs();
        DkwTestFileAccess.writeUserChart(new File(charts, "User/mine.dkw2"), "User/mine.lgd");
        ChartManager manager = ChartManager.load(new ChartDbHelper(app), null, -1, 999, 0, 0, false);
        // Loading runs in the background: this polls up to 500 times at 10 ms (about 5 s), idling
        // the main looper so posted results come through.
        for (int i = 0; i < 500 && manager.isLoading(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The id of the first chart found is passed as ChartGUID; with it the screen is expected
        // to open on page 1, the list, and not on the filter.
        String guid = manager.getCharts().get(0).getOwner().getView().getInfo().getId().toString();

        ChartManagerActivity screen = Robolectric.buildActivity(ChartManagerActivity.class,
                new Intent(app, ChartManagerActivity.class).putExtra("ChartGUID", guid)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = screen.findViewById(ViewIds.pager);
        assertEquals(List.of(app.getString(ResourceIds.filterTabTitle), app.getString(ResourceIds.listTabTitle)),
                List.of(pager.getAdapter().getPageTitle(0).toString(), pager.getAdapter().getPageTitle(1).toString()));
        assertEquals(1, pager.getCurrentItem());
        ChartListFragment list = null;
        // Keeps the last ChartListFragment found; if there is none, list stays null and the test
        // fails at the next line.
        for (Fragment page : screen.getSupportFragmentManager().getFragments()) {
            list = page instanceof ChartListFragment ? (ChartListFragment) page : list;
        }
        ListView rows = list.getListView();
        assertEquals(1, rows.getAdapter().getCount());
        assertEquals("1810.1 - Test chart", text(rows.getAdapter().getView(0, null, rows), ViewIds.ITEM_TITLE));
    }

    /** One chart set of the server's reply: 12 lines. */
    private static String set(String title, String name, int group, int revision, boolean update) {
        // The count 4 and size 3145728 bytes (3 × 1048576) give the row detail "4 Charts (3.0
        // MB)"; the update flag is written as 1 or 0.
        return title + "\n" + name + "\n" + group + "\n" + revision + "\n4\n3145728\n" + (update ? 1 : 0) + "\n1700000000\n1\n0\n0\n0\n";
    }

    /** Hands the server's sign-in reply to the screen's handler, as the server cannot be reached here. */
    private static void reply(AvailableChartSetsActivity screen, String checkData) throws Exception {
        AvailableChartSetsFragment fragment = (AvailableChartSetsFragment) screen.getSupportFragmentManager()
                .findFragmentById(ViewIds.availableChartSetsFragment);
        // The handler is private, so reflection reaches it; message what 0 with a CheckData bundle
        // stands in for the network reply.
        Field field = AvailableChartSetsFragment.class.getDeclaredField("handler");
        field.setAccessible(true);
        Message reply = ((Handler) field.get(fragment)).obtainMessage(0);
        Bundle data = new Bundle();
        data.putString("CheckData", checkData);
        reply.setData(data);
        reply.sendToTarget();
        // Idling the looper handles the message before returning, so callers can check the list at
        // once.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The list shows the chart sets of the sign-in reply (the server cannot be reached here, so
     * the reply is handed to the screen's handler): a heading per chart area, its sets newest
     * group first with their size; a chosen set goes back to the caller.
     */
    @Test
    public void listsTheSetsOfTheReplyAndReturnsTheChoice() throws Exception {
        AvailableChartSetsActivity screen = Robolectric.buildActivity(AvailableChartSetsActivity.class).setup().get();
        assertEquals(app.getString(ResourceIds.loginRequired), ((TextView) screen.findViewById(ViewIds.statusText)).getText().toString());

        // The second line, 3, is the number of sets that follow. The expected rows place Zeeland
        // (group 7) ahead of Waddenzee (group 5), and within Waddenzee revision 1 ahead of
        // revision 2.
        reply(screen, "0\n3\n" + set("Waddenzee", "Waddenzee 2024", 5, 1, false)
                + set("Zeeland", "Zeeland 2023", 7, 1, false) + set("Waddenzee", "Waddenzee 2025", 5, 2, true));

        ListView list = screen.findViewById(ViewIds.chartSetList);
        // populateItems lays out the rows, so getChildAt returns views; otherwise the list has no
        // children.
        shadowOf(list).populateItems();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(text(list.getChildAt(i), ViewIds.rowTitle));
        }
        assertEquals(List.of("Zeeland", "Zeeland 2023", "Waddenzee", "Waddenzee 2024", "Waddenzee 2025"), rows);
        assertEquals("4 Charts (3.0 MB)", text(list.getChildAt(4), ViewIds.rowDetail));
        assertEquals(app.getString(ResourceIds.selectChartSet), ((TextView) screen.findViewById(ViewIds.statusText)).getText().toString());

        // Row 4 is Waddenzee 2025 (group 5, revision 2), after the two headings and the sets ahead
        // of it; its group and revision start the result string.
        shadowOf(list).performItemClick(4);
        assertTrue(shadowOf(screen).clickMenuItem(ViewIds.menuSelect));
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("5_2_1", shadowOf(screen).getResultIntent().getStringExtra("CSResult"));
    }

    /** A reply without the count of its chart sets is reported as invalid and closes the screen. */
    @Test
    public void replyWithoutItsCountIsInvalid() throws Exception {
        AvailableChartSetsActivity screen = Robolectric.buildActivity(AvailableChartSetsActivity.class).setup().get();
        // An empty reply has no line with the set count, so the screen reports an invalid response
        // and closes.
        reply(screen, "");
        assertEquals(app.getString(ResourceIds.invalidResponse), ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
    }

    /** Deleting a set asks whether its files go too: yes deletes them from the chart folder, no keeps them. */
    @Test
    public void deletingASetDeletesItsFilesOnlyWhenAskedTo() throws Exception {
        File charts = chartFolder();
        charts.mkdirs();
        File chart = new File(charts, "wadden.dkw2");
        // Runs once answering no, then once answering yes; the file is created again before each
        // round.
        for (int answer : new int[] {DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
            chart.createNewFile();
            // Records wadden.dkw2 as the file of set group 5, revision 2, so deleting that set
            // knows which file it covers.
            store.saveFiles(5, 2, new ArrayList<>(List.of("wadden.dkw2")));
            AvailableChartSetsActivity screen = Robolectric.buildActivity(AvailableChartSetsActivity.class).setup().get();
            reply(screen, "0\n1\n" + set("Waddenzee", "Waddenzee 2025", 5, 2, true));
            ListView list = screen.findViewById(ViewIds.chartSetList);
            shadowOf(list).populateItems();
            // Position 1, because row 0 is the Waddenzee heading.
            shadowOf(list).performItemClick(1);
            assertTrue(shadowOf(screen).clickMenuItem(ViewIds.menuDelete));
            // The first dialog confirms the deletion; the second, answered below, asks whether the
            // files go too.
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            ShadowAlertDialog.getLatestAlertDialog().getButton(answer).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(screen.isFinishing());
            // The chart survives only when the answer was no.
            assertEquals(answer == DialogInterface.BUTTON_NEGATIVE, chart.exists());
        }
    }

    /** Logging in from the menu asks for the account in the login form. */
    @Test
    public void loginOpensTheAccountForm() {
        AvailableChartSetsActivity screen = Robolectric.buildActivity(AvailableChartSetsActivity.class).setup().get();
        assertTrue(shadowOf(screen).clickMenuItem(ViewIds.menuAccount));
        // The account menu starts the form for a result, so it appears among activities started
        // for result and not plain starts.
        ShadowActivity.IntentForResult login = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(UserAccountActivity.class.getName(), login.intent.getComponent().getClassName());
    }
}
