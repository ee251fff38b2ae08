/*
 * A Robolectric test of the chart info screen and the chart updates screen it leads to. A test
 * chart is loaded into a temporary folder and its id starts ChartInfoActivity. Each list row is
 * built through the adapter and read as "title: value". Clicking the "Information" row must start
 * ChartUpdatesActivity. Built from that intent, the updates screen must show the chart's revision
 * text.
 */
package com.seltefen.stwingpsmarinelibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.chartupdate.ViewIds;
import app.map.MapViewChartTest;
import app.route.ui.ChartDescriptionFragment;
import app.route.ui.ChartInfoFragment;

@RunWith(RobolectricTestRunner.class)
public class ChartInfoActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Fails unless the activity holds exactly one fragment and that fragment is visible.
     */
    private static Fragment shownFragment(FragmentActivity activity) {
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        assertEquals(1, fragments.size());
        assertTrue(fragments.get(0).isVisible());
        return fragments.get(0);
    }

    /**
     * The chart info screen shows its fragment with the chart's rows; the "Information" row opens the
     * chart updates screen, whose fragment shows the chart's update text.
     */
    @Test
    public void showsChartInfoAndOpensItsUpdates() throws Exception {
        // Takes the id of the first chart of the chart set loaded into the temporary folder.
        UUID chart = MapViewChartTest.loadUserChart(tmp.getRoot()).getCharts().get(0).getOwner().getView().getInfo().getId();
        Intent intent = new Intent(context, ChartInfoActivity.class).putExtra("ChartGUID", chart.toString());
        ChartInfoActivity activity = Robolectric.buildActivity(ChartInfoActivity.class, intent).setup().get();

        ChartInfoFragment info = (ChartInfoFragment) shownFragment(activity);
        ListView list = info.getListView();
        List<String> rows = new ArrayList<>();
        // Stays -1 unless a row is titled "Information".
        int updates = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows come from the adapter with no view to reuse, so each is built fresh without the
            // list being laid out.
            View row = list.getAdapter().getView(i, null, list);
            String title = ((TextView) row.findViewById(ViewIds.infoTitle)).getText().toString();
            rows.add(title + ": " + ((TextView) row.findViewById(ViewIds.infoValue)).getText());
            if (title.equals("Information")) updates = i;
        }
        assertEquals("Chart: 1810.1 - Test chart", rows.get(0));
        assertTrue(rows.toString(), rows.contains("Producer: BE"));
        assertTrue(rows.toString(), rows.contains("Information: Show the chart updates"));

        // The row's position is passed both as position and as id.
        list.performItemClick(list.getAdapter().getView(updates, null, list), updates, updates);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChartUpdatesActivity.class.getName(), next.getComponent().getClassName());

        ChartUpdatesActivity updatesActivity = Robolectric.buildActivity(ChartUpdatesActivity.class, next).setup().get();
        // The fragment's view is a ScrollView whose first child is the text view.
        View text = ((ScrollView) ((ChartDescriptionFragment) shownFragment(updatesActivity)).getView()).getChildAt(0);
        assertEquals("Test revision", ((TextView) text).getText().toString());
    }
}
