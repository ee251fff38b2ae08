/*
 * Robolectric tests that feed AIVDM sentences into a running StService and read the resulting
 * targets from the AIS screens. Before each test the service is created and started, and its
 * binder is registered, so activities that bind to StService reach this same instance; after each
 * test it is destroyed. A target from a position report must show in the target list, and tapping
 * it must start the details screen with its MMSI. The details screen must place each value from a
 * position report and a static report beside its label.
 */
package com.seltefen.stais;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.seltefen.services.StService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import app.chartupdate.ViewIds;
import app.settings.SettingsStore;
import chart.label.BaseLabel;
import chart.label.ConnectionManager;
import nmea.VesselTarget;

@RunWith(RobolectricTestRunner.class)
public class AisScreensTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private ServiceController<StService> controller;
    private StService service;

    @Before
    public void startService() {
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "1234567890abcdef");
        SettingsStore.getInstance().init(context);
        controller = Robolectric.buildService(StService.class).create().startCommand(0, 1);
        service = controller.get();
        // Without this registration, bindService from the activities would not reach the service
        // built above.
        shadowOf(context).setComponentNameAndServiceForBindService(new ComponentName(context, StService.class), service.onBind(null));
    }

    @After
    public void stopService() {
        // Destroying the service after each test keeps one test's targets out of the next.
        controller.destroy();
    }

    private static void refresh() throws InterruptedException {
        // Waits 300 ms of real time so threads other than the test can finish, then runs whatever
        // is queued on the main looper.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** An AIS position report from the receiver becomes a target in the list; tapping it opens its details. */
    @Test
    public void targetFromAivdmIsListedAndShown() throws Exception {
        BaseLabel receiver = ConnectionManager.getInstance(context).getConnection("Internal GPS");
        receiver.addInstrumentType(2);
        service.parseNmeaSentence(receiver, 0, "!AIVDM,1,1,,B,177KQJ5000G?tO`K>RA1wUbN0TKH,0*5C");
        // Parsing is synchronous, so the target is already in the service's list when this runs.
        VesselTarget target = service.getTargets().get(0);
        assertEquals(477553000, target.getMmsi());

        ActivityController<TargetListActivity> list = Robolectric.buildActivity(TargetListActivity.class).setup();
        refresh();
        assertEquals("1", ((TextView) list.get().findViewById(ViewIds.targetCount)).getText().toString());
        ListView rows = list.get().findViewById(ViewIds.targetList);
        // The ListView is not laid out in the test; populateItems creates its rows so
        // getChildAt(0) is not null.
        shadowOf(rows).populateItems();
        TextView mmsi = rows.getChildAt(0).findViewById(ViewIds.mmsiText);
        // The list shows the MMSI with a leading tilde.
        assertEquals("~477553000", mmsi.getText().toString());

        shadowOf(rows).performItemClick(0);
        Intent details = shadowOf(list.get()).getNextStartedActivity();
        // The details screen is started with the MMSI under the AisFullInfoExtra key; the same
        // intent starts it below.
        assertEquals(477553000, details.getIntExtra("AisFullInfoExtra", 0));
        // The list is paused and stopped before the details screen opens, as it would be when one
        // screen covers another.
        list.pause().stop();

        ActivityController<AisFullInfoActivity> info = Robolectric.buildActivity(AisFullInfoActivity.class, details).setup();
        refresh();
        assertEquals("477553000", ((TextView) info.get().findViewById(ViewIds.aisId)).getText().toString());
        assertEquals(target.getAisClass(), ((TextView) info.get().findViewById(ViewIds.aisName)).getText().toString());
        String position = ((TextView) info.get().findViewById(ViewIds.aisPosition)).getText().toString();
        // The position text is only checked for its " / " separator, not for its numbers.
        assertTrue(position, position.contains(" / "));
        info.pause().stop();
    }

    /** The label and the value of the details row that holds the view. */
    private static String row(AisFullInfoActivity info, int valueId) {
        // The check depends on the value view's parent holding the label at index 0 and the value
        // at index 1.
        ViewGroup row = (ViewGroup) info.findViewById(valueId).getParent();
        return ((TextView) row.getChildAt(0)).getText() + ": " + ((TextView) row.getChildAt(1)).getText();
    }

    /** The details of a target from its position report and static report (message 5) show each value under the label that names it, with its flag. */
    @Test
    public void detailsShowEachValueUnderItsLabel() throws Exception {
        BaseLabel receiver = ConnectionManager.getInstance(context).getConnection("Internal GPS");
        receiver.addInstrumentType(2);
        // Navigation status 0, 10 kn, course 90.0, heading 93; then call sign PD1234, WADDEN TRADER, IMO 9312345,
        // ship type 70, ETA 14 June 16:30, draught 3.2 m.
        service.parseNmeaSentence(receiver, 0, "!AIVDM,1,1,,A,13`l7@0P1TPE3b0MhC03Q2rt0000,0*00");
        service.parseNmeaSentence(receiver, 0, "!AIVDM,1,1,,A,53`l7@02>65U0C7;?@1L4@@Dr1A84@E8000000167P?455W@N84Sm51DQ0C@00000000000,0*00");
        ActivityController<AisFullInfoActivity> info = Robolectric.buildActivity(AisFullInfoActivity.class,
                new Intent().putExtra("AisFullInfoExtra", 244123456)).setup();
        refresh();
        AisFullInfoActivity details = info.get();
        assertEquals("MMSI: 244123456", row(details, ViewIds.aisId));
        assertEquals("Name: WADDEN TRADER", row(details, ViewIds.aisCallSign));
        assertEquals("Country: NL", row(details, ViewIds.aisType));
        assertEquals("Destination: ROTTERDAM", row(details, ViewIds.aisDestination));
        assertEquals("Course: 90\u00b0", row(details, ViewIds.aisHeading));
        assertEquals("Heading: 93\u00b0", row(details, ViewIds.aisCog));
        assertEquals("IMO: 9312345", row(details, ViewIds.aisStatus));
        assertEquals("Ship type: " + nmea.AisUtils.shipTypeName(70), row(details, ViewIds.aisVesselName));
        assertEquals("Draught (dm): 32", row(details, ViewIds.aisMmsi));
        // The ETA is packed as month << 16 | day << 11 | hour << 6 | minute: 6 << 16 = 393216, 14
        // << 11 = 28672, 16 << 6 = 1024, and 30 give 422942.
        assertEquals("ETA: " + ((6 << 16) | (14 << 11) | (16 << 6) | 30), row(details, ViewIds.aisWidth));
        assertEquals("Ship type code: 70", row(details, ViewIds.aisLength));
        assertEquals("Navigation status: 0", row(details, ViewIds.aisNavStatus));
        assertNotNull(((ImageView) details.findViewById(ViewIds.aisIcon)).getDrawable());
        info.pause().stop();
    }
}
