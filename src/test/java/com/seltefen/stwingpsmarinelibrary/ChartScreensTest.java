/*
 * Runs the chart list, chart filter and legend screens in Robolectric against one user chart with
 * a legend file beside it, both written into a temporary charts folder before each test.
 * `loadChart` resets the chart singletons, points the settings at that folder, writes the chart
 * and legend, then waits for `ChartManager` to finish loading and keeps the chart and its GUID.
 * Each test passes that GUID to its screens as the "ChartGUID" argument or extra. `show` attaches
 * a fragment to a bare activity, and `rows` and `texts` flatten what a list's adapter draws into
 * strings the tests compare.
 */
package com.seltefen.stwingpsmarinelibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.actcode.ActCodeStore;
import app.chartupdate.ResourceIds;
import app.chartupdate.ViewIds;
import app.fragment.BaseListFragment;
import app.map.ChartDbHelper;
import app.map.ChartManager;
import app.map.ChartNode;
import app.map.ChartSettings;
import app.map.DkwTestFileAccess;
import app.route.ui.ChartFilterFragment;
import app.route.ui.ChartLegendFragment;
import app.route.ui.ChartListFragment;

/** The chart screens over a user chart of a test .dkw2 file with a legend file beside it. */
@RunWith(RobolectricTestRunner.class)
public class ChartScreensTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    private ChartNode chart;
    private String guid;

    @Before
    public void loadChart() throws Exception {
        // Clears the static `instance` field of both classes so that `getOrCreate` and `load`
        // below build new objects from this test's folder, not ones kept from an earlier test in
        // the same JVM.
        for (Class<?> type : new Class<?>[] {ChartSettings.class, ChartManager.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // Uses `commit` rather than `apply` so the folder is stored before `ChartSettings` is
        // created on the next line.
        context.getSharedPreferences("com.seltefen.dkw2.settings", Context.MODE_PRIVATE).edit()
                .putString("dkw2ChartsDir", tmp.getRoot().getPath()).commit();
        File charts = ChartSettings.getOrCreate(context).getCurrentDir().file;
        new File(charts, "User").mkdirs();
        // The chart names its legend by the path relative to the charts folder, "User/mine.lgd",
        // which is the file `writeLegend` fills next.
        DkwTestFileAccess.writeUserChart(new File(charts, "User/mine.dkw2"), "User/mine.lgd");
        writeLegend(new File(charts, "User/mine.lgd"));
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        ActCodeStore.getInstance().init(context);
        ChartManager manager = ChartManager.load(new ChartDbHelper(context), null, -1, 999, 0, 0, false);
        // Loading runs asynchronously, so this polls up to 500 times at 10 ms (about 5 s), idling
        // the main looper each time so posted work is delivered; after that it goes on even if
        // loading has not finished.
        for (int i = 0; i < 500 && manager.isLoading(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Index 0 is the single user chart written above.
        chart = manager.getCharts().get(0);
        guid = chart.getOwner().getView().getInfo().getId().toString();
    }

    /** Legend file: a "Buoys" heading over one symbol (a 2x2 bitmap) with its English and Dutch text. */
    private static void writeLegend(File file) throws IOException {
        // Every int and short goes in low byte first; 1024 bytes is the limit, and writing more
        // throws `BufferOverflowException`.
        ByteBuffer b = ByteBuffer.allocate(1024).order(ByteOrder.LITTLE_ENDIAN);
        b.put("LegendFileHeader".getBytes(StandardCharsets.US_ASCII)).putInt(0x01000000).putShort((short) 2);
        string(b, "Legend");
        b.putInt(1);                                                  // one bitmap: a 24-bit BMP
        b.put((byte) 'B').put((byte) 'M').putInt(70).putInt(0).putInt(54)
                .putInt(40).putInt(2).putInt(2).putShort((short) 1).putShort((short) 24).putInt(0).putInt(16)
                .putInt(2835).putInt(2835).putInt(0).putInt(0).put(new byte[16]);
        // The root has one child, the "Buoys" section; the untitled section after it is that
        // section's child, so the tree is heading then symbol.
        b.putInt(1);                                                  // root children
        section(b, "Buoys", "Boeien", -1, 1);
        // Index 0 gives this section a text block, and the legend test finds the 2x2 bitmap and
        // "Cardinal buoy" on this row.
        section(b, null, null, 0, 0);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Writes only up to `position()`, so the file ends where the data ends and not at 1024
            // bytes.
            out.write(b.array(), 0, b.position());
        }
    }

    /** A section with an English and Dutch title (none if null); an indexed one gets one text block. */
    private static void section(ByteBuffer b, String en, String nl, int index, int children) {
        string(b, "section");
        // The last int is the number of titles: 2 for an English and a Dutch pair, 0 when `en` is
        // null.
        b.putInt(0).putInt(index).putInt(en == null ? 0 : 2);
        if (en != null) {
            string(b, "English"); string(b, en); string(b, "Dutch"); string(b, nl);
        }
        // Only an indexed section carries a text block, holding just the English text that both
        // legend views show.
        b.putInt(index < 0 ? 0 : 1);
        if (index >= 0) {
            b.putInt(1);
            string(b, "English"); string(b, "Cardinal buoy");
        }
        b.putInt(children);
    }

    private static void string(ByteBuffer b, String s) {
        // The length prefix counts chars, not bytes: "Legend" writes 6 and then 12 UTF-16LE bytes.
        b.putInt(s.length()).put(s.getBytes(StandardCharsets.UTF_16LE));
    }

    /** The texts of the list's rows as its adapter draws them, one string per row. */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Passing null as the convert view makes the adapter build a fresh view for each row.
            rows.add(texts(list.getAdapter().getView(i, null, list)));
        }
        return rows;
    }

    private static String texts(View view) {
        // `CheckBox` is a `TextView` subclass, so it is tested first to keep its label out of the
        // row text.
        if (view instanceof CheckBox) return "";
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String child = texts(((ViewGroup) view).getChildAt(i));
                // Non-empty texts are joined with "|" in depth-first order; empty ones are
                // dropped, so a title "Noord" and a count "1" give "Noord|1" with no stray
                // separators.
                if (child.length() > 0) text.append(text.length() > 0 ? "|" : "").append(child);
            }
        }
        return text.toString();
    }

    private static <T extends Fragment> T show(FragmentActivity activity, T fragment, Bundle args) {
        fragment.setArguments(args);
        // `commitNow` attaches the fragment synchronously, and idling the looper then runs
        // whatever it posted; `args` may be null.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        return fragment;
    }

    /**
     * The chart list shows the chart with its update date, hides it on the map with its check box
     * and returns it when selected; unticking its series in the filter takes it off the list.
     */
    @Test
    public void chartListAndFilterShowAndHideCharts() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Bundle args = new Bundle();
        args.putString("ChartGUID", guid);
        ChartListFragment listPage = show(activity, new ChartListFragment(), args);
        ListView list = listPage.getListView();
        assertEquals(1, list.getAdapter().getCount());
        // After the label and ": " comes the update date, which is not checked.
        assertTrue(rows(list).get(0).startsWith("1810.1 - Test chart|" + activity.getString(ResourceIds.LABEL_UPDATED) + ": "));
        View row = list.getAdapter().getView(0, null, list);
        ((CheckBox) row.findViewById(ViewIds.ITEM_CHECKBOX)).performClick();
        // The row's check box controls visibility on the map, which is separate from being enabled
        // by the filter.
        assertFalse(chart.isVisible());

        assertTrue(shadowOf(activity).clickMenuItem(ViewIds.MENU_SELECT));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // Selecting returns result 1 together with the chart's GUID.
        assertEquals(1, shadowOf(activity).getResultIntent().getIntExtra("chartManagerResult", 0));
        assertEquals(guid, shadowOf(activity).getResultIntent().getStringExtra("chartManagerChart"));

        FragmentActivity filterActivity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ListView filter = show(filterActivity, new ChartFilterFragment(), null).getListView();
        List<String> filterRows = rows(filter);
        // Only the first "|" part is compared, because these rows carry more text after the label.
        assertEquals(filterActivity.getString(ResourceIds.LABEL_ALL_CHARTS), filterRows.get(0).split("\\|")[0]);
        assertEquals(filterActivity.getString(ResourceIds.LABEL_NOAA_CHARTS), filterRows.get(1).split("\\|")[0]);
        assertEquals("Test chart", filterRows.get(2));
        assertEquals("Noord|1", filterRows.get(3));
        ((CheckBox) filter.getAdapter().getView(3, null, filter).findViewById(ViewIds.ROW_CHECKBOX)).performClick();
        assertFalse(chart.isEnabled());

        // The list shows the disabled chart until it is refreshed; afterwards it is empty and its
        // empty view shows the message.
        listPage.refreshList();
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, list.getEmptyView().getVisibility());
        assertEquals(activity.getString(ResourceIds.NO_CHARTS_MESSAGE), texts(list.getEmptyView()));
    }

    /**
     * The legend screen shows the legend file's tree: the heading, then the symbol's image and
     * text; the legend pane of the two-pane chart manager shows the same rows.
     */
    @Test
    public void legendShowsTreeWithImages() {
        LegendActivity legend = Robolectric.buildActivity(LegendActivity.class,
                new Intent().putExtra("ChartGUID", guid)).setup().get();
        ListView list = legend.findViewById(ViewIds.legend_list);
        // Two rows, matching the tree that `writeLegend` wrote: the heading and its one symbol.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Buoys", rows(list).get(0));
        View symbol = list.getAdapter().getView(1, null, list);
        assertEquals("Cardinal buoy", ((TextView) symbol.findViewById(ViewIds.legend_text)).getText().toString());
        ImageView image = symbol.findViewById(ViewIds.legend_image);
        assertNotNull(image.getDrawable());
        // The width of 2 comes from the 2x2 bitmap in the legend file.
        assertEquals(2, image.getDrawable().getIntrinsicWidth());

        FragmentActivity manager = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Bundle args = new Bundle();
        args.putString("ChartGUID", guid);
        // The image view has no text, so the symbol row flattens to "Cardinal buoy" alone.
        assertEquals(Arrays.asList("Buoys", "Cardinal buoy"), rows(show(manager, new ChartLegendFragment(), args).getListView()));
    }
}
