package com.seltefen.stais;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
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
        shadowOf(context).setComponentNameAndServiceForBindService(new ComponentName(context, StService.class), service.onBind(null));
    }

    @After
    public void stopService() {
        controller.destroy();
    }

    private static void refresh() throws InterruptedException {
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** An AIS position report from the receiver becomes a target in the list; tapping it opens its details. */
    @Test
    public void targetFromAivdmIsListedAndShown() throws Exception {
        BaseLabel receiver = ConnectionManager.getInstance(context).getConnection("Internal GPS");
        receiver.addInstrumentType(2);
        service.parseNmeaSentence(receiver, 0, "!AIVDM,1,1,,B,177KQJ5000G?tO`K>RA1wUbN0TKH,0*5C");
        VesselTarget target = service.getTargets().get(0);
        assertEquals(477553000, target.getMmsi());

        ActivityController<TargetListActivity> list = Robolectric.buildActivity(TargetListActivity.class).setup();
        refresh();
        assertEquals("1", ((TextView) list.get().findViewById(ViewIds.targetCount)).getText().toString());
        ListView rows = list.get().findViewById(ViewIds.targetList);
        shadowOf(rows).populateItems();
        TextView mmsi = rows.getChildAt(0).findViewById(ViewIds.mmsiText);
        assertEquals("~477553000", mmsi.getText().toString());

        shadowOf(rows).performItemClick(0);
        Intent details = shadowOf(list.get()).getNextStartedActivity();
        assertEquals(477553000, details.getIntExtra("AisFullInfoExtra", 0));
        list.pause().stop();

        ActivityController<AisFullInfoActivity> info = Robolectric.buildActivity(AisFullInfoActivity.class, details).setup();
        refresh();
        assertEquals("477553000", ((TextView) info.get().findViewById(ViewIds.aisId)).getText().toString());
        assertEquals(target.getAisClass(), ((TextView) info.get().findViewById(ViewIds.aisName)).getText().toString());
        String position = ((TextView) info.get().findViewById(ViewIds.aisPosition)).getText().toString();
        assertTrue(position, position.contains(" / "));
        info.pause().stop();
    }
}
