/*
 * Robolectric tests that write a waterway network file with TestNetworkFile into a temporary
 * folder, load it, and open the section and structure screens on entries chosen by UUID. The id
 * helper builds those UUIDs from a fixed high half and a per-entry low half. The text helper reads
 * a single TextView. The texts helpers walk a view tree depth-first and collect every TextView's
 * text in layout order; the schedule assertions index into that order. Each test loads its own
 * network file before it builds an activity.
 */
package com.seltefen.stwingpsmarinelibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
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

import app.chartupdate.ResourceIds;
import app.chartupdate.ViewIds;
import app.core.UnitConverter;
import app.core.UnitConverter.Unit;
import waterway.TestNetworkFile;
import waterway.WaterwayNetworkTest;

/** The fairway section and structure screens over the test waterway network. */
@RunWith(RobolectricTestRunner.class)
public class WaterwayScreensTest {
    /**
     * Gives each test a fresh folder, which JUnit deletes after the test; each newFile call adds a
     * new empty file to it.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Ids of the test network: its UUIDs share the high half. */
    private static String id(long low) {
        // For example, id(0x200) is the UUID with the shared high half and low half 0x200, in the
        // standard hyphenated hex form.
        return new UUID(0x5445535400000000L, low).toString();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void texts(View view, List<String> out) {
        // A view's own text is added before its children's, so the list follows pre-order layout
        // order.
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        // The instanceof check runs on each pass, so a view that is not a group has no children
        // visited.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts(((ViewGroup) view).getChildAt(i), out);
        }
    }

    private static List<String> texts(Activity activity, int id) {
        List<String> out = new ArrayList<>();
        texts(activity.findViewById(id), out);
        return out;
    }

    /**
     * Half-way along the first stretch of A-B: speed limit, shipping class, the four vessel-size
     * limits, the VHF report post with the compass sector it lies in, and the VHF sector.
     */
    @Test
    public void sectionInfoShowsLimitsAndVhf() throws Exception {
        // The network is loaded with a fresh empty list as its second argument.
        WaterwayNetworkTest.load(TestNetworkFile.writeWithSectionNotices(tmp.newFile()), new ArrayList<>());
        // The position extra is a quarter of TestNetworkFile.length(0).
        Intent intent = new Intent().putExtra("SectionInfoUUID", id(0x200))
                .putExtra("SectionInfoPos", TestNetworkFile.length(0) / 4)
                .putExtra("SectionInfoUnitSpeed", Unit.KNOT.getCode())
                .putExtra("SectionInfoUnitDepth", Unit.M.getCode())
                .putExtra("SectionInfoUnitDistanceSmall", Unit.M.getCode())
                .putExtra("SectionInfoAngle", 1.5f);
        SectionInfoActivity section = Robolectric.buildActivity(SectionInfoActivity.class, intent).setup().get();
        assertEquals("Fairway 0", text(section, ViewIds.textFairwayName));
        assertEquals("Waterway A-C", text(section, ViewIds.textTrack));
        // The speed limit is shown with one decimal and the knot symbol from UnitConverter.
        assertEquals("9.7 " + UnitConverter.symbolOf(Unit.KNOT), text(section, ViewIds.textSpeedLimit));
        assertEquals(section.getString(ResourceIds.shipping_class_type2), text(section, ViewIds.textShippingClass));
        // Depth, the two heights and the breadth are each shown in metres with one decimal.
        assertEquals("2.8 m", text(section, ViewIds.textDepth));
        assertEquals("80.0 m", text(section, ViewIds.textHeightValley));
        assertEquals("9.5 m", text(section, ViewIds.textHeightPassage));
        assertEquals("5.5 m", text(section, ViewIds.textBreadth));
        // The direction text is vhf_direction_format with the sector's name filled in.
        assertEquals(String.format(section.getString(ResourceIds.vhf_direction_format),
                section.getString(ResourceIds.sector_starboard_beam)), text(section, ViewIds.textVhfDirection));
        // Channel and name of the report post are checked first, then channel and name of the VHF
        // sector.
        assertEquals("22", text(section, ViewIds.textVhfChannel));
        assertEquals("Noord", text(section, ViewIds.textVhfName));
        assertEquals("20", text(section, ViewIds.textVhfSectorChannel));
        assertEquals("Oost", text(section, ViewIds.textVhfSectorName));
    }

    /**
     * The bridge shows its kind, manager, contact, span and its opening times (daily 09:00 and
     * 17:00 for a quarter of an hour); the lock shows its lift height, bypass and chamber, and no
     * opening times as it has none.
     */
    @Test
    public void structureInfoShowsBridgeAndLock() throws Exception {
        // The plain network file holds the bridge with low half 0x101 and the lock with low half
        // 0x102.
        WaterwayNetworkTest.load(TestNetworkFile.write(tmp.newFile()), new ArrayList<>());
        StructureInfoActivity bridge = Robolectric.buildActivity(StructureInfoActivity.class,
                new Intent().putExtra("StructureUUID", id(0x101))).setup().get();
        assertEquals("Brug Oost", text(bridge, ViewIds.entryIdValue));
        assertEquals(bridge.getString(ResourceIds.structure_bridge), text(bridge, ViewIds.kindValue));
        assertEquals(bridge.getString(ResourceIds.manager_nl_rijkswaterstaat), text(bridge, ViewIds.managingBodyValue));
        assertEquals("0800-8002", text(bridge, ViewIds.phoneValue));
        assertEquals("Utrecht", text(bridge, ViewIds.cityValue));
        assertEquals("18", text(bridge, ViewIds.vhfChannelValue));
        // This bridge's fax row must be hidden.
        assertEquals(View.GONE, bridge.findViewById(ViewIds.faxRow).getVisibility());
        // Every text under the structure data container is collected, and the bascule-bridge
        // string may appear anywhere among them.
        List<String> span = texts(bridge, ViewIds.structureDataContainer);
        assertTrue(span.toString(), span.contains(bridge.getString(ResourceIds.bascule_bridge)));
        List<String> schedule = texts(bridge, ViewIds.scheduleContainer);
        // Schedule texts by index: 0 is the date range joined by date_range_to, 1 is the day
        // pattern, and 2 and 3 are the two opening times. startsWith is used because more text may
        // follow each time.
        assertEquals("1 January " + bridge.getString(ResourceIds.date_range_to) + " 31 December", schedule.get(0));
        assertEquals("Daily", schedule.get(1));
        assertTrue(schedule.toString(), schedule.get(2).startsWith("09:00 - 09:15"));
        assertTrue(schedule.toString(), schedule.get(3).startsWith("17:00 - 17:15"));

        StructureInfoActivity lock = Robolectric.buildActivity(StructureInfoActivity.class,
                new Intent().putExtra("StructureUUID", id(0x102))).setup().get();
        assertEquals(lock.getString(ResourceIds.structure_lock), text(lock, ViewIds.kindValue));
        // For a lock, the row with these ids shows the lift-height label and a value with two
        // decimals, while section values use one.
        assertEquals(lock.getString(ResourceIds.lock_lift_height), text(lock, ViewIds.widthLabel));
        assertEquals("2.00 m", text(lock, ViewIds.widthValue));
        assertEquals(View.VISIBLE, lock.findViewById(ViewIds.bypassRow).getVisibility());
        assertTrue(texts(lock, ViewIds.structureDataContainer).contains("Kolk"));
        // The whole schedule section is hidden for the lock.
        assertEquals(View.GONE, lock.findViewById(ViewIds.scheduleSection).getVisibility());
    }

    /** A bridge open every day but Sunday shows the every-day-except word with Sunday over its times. */
    @Test
    public void structureOpenSixDaysNamesTheClearDay() throws Exception {
        // The bridge is written with a custom day byte; each of the other tests uses a file
        // without one.
        WaterwayNetworkTest.load(TestNetworkFile.writeWithBridgeDays(tmp.newFile(), (byte) 0x7E), new ArrayList<>());
        StructureInfoActivity bridge = Robolectric.buildActivity(StructureInfoActivity.class,
                new Intent().putExtra("StructureUUID", id(0x101))).setup().get();
        List<String> schedule = texts(bridge, ViewIds.scheduleContainer);
        // The day pattern is at schedule index 1, and the opening time still follows at index 2.
        assertEquals("Daily except Sun", schedule.get(1));
        assertTrue(schedule.toString(), schedule.get(2).startsWith("09:00 - 09:15"));
    }
}
