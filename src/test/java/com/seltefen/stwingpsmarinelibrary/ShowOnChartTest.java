/*
 * Robolectric test of the show-on-chart dialog. It clears the waterway network singleton, seeds
 * the shared settings store and binds a real service whose main handler records each message code
 * it receives. It then opens the dialog and checks three things: the hidden rows, one checkbox
 * toggle and one follow-mode radio. The settings store and the recorded list are how the test sees
 * what the dialog changed and what it sent toward the map. The binding is registered before the
 * dialog is built, so a bind the dialog makes to the service receives this service's binder.
 */
package com.seltefen.stwingpsmarinelibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;

import com.seltefen.services.StService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.chartupdate.ViewIds;
import app.settings.SettingsStore;

@RunWith(RobolectricTestRunner.class)
public class ShowOnChartTest {

    /**
     * Without an activation the extended options stay hidden and are saved as off; a toggle is
     * kept and the map is told (message 90 to the service's main handler); the follow mode keeps
     * the chosen radio; without a waterway network its options are not offered.
     */
    @Test
    public void togglesPersistAndReachTheMap() throws Exception {
        // No waterway network is loaded (one may be left from an earlier test).
        java.lang.reflect.Field network = waterway.WaterwayNetwork.class.getDeclaredField("instance");
        // Reflection can write the field whatever its declared access once setAccessible is
        // called.
        network.setAccessible(true);
        // The first argument is null because the field is static; setting it to null leaves no
        // network loaded.
        network.set(null, null);
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "1234567890abcdef");
        SettingsStore store = SettingsStore.getInstance();
        store.init(app);
        // Seeded as on and committed synchronously, so the later assertFalse proves that the
        // dialog itself wrote the route option back as off.
        store.getEditor().putBoolean("showRoute", true).commit();

        StService service = Robolectric.buildService(StService.class).get();
        List<Integer> toMap = new ArrayList<>();
        // The callback returns the result of List.add, which is true, so every message counts as
        // handled and only its what code is kept.
        service.setMainHandler(new Handler(Looper.getMainLooper(), m -> toMap.add(m.what)));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, StService.class), service.onBind(null));

        ShowOnChartDialog dialog = Robolectric.buildActivity(ShowOnChartDialog.class).setup().get();
        // Runs the work posted while the dialog was set up, such as connecting to the bound
        // service, before any view is inspected.
        shadowOf(Looper.getMainLooper()).idle();
        for (int id : new int[] {ViewIds.extendedOptionsHeader, ViewIds.dimScreenCheckBox, ViewIds.hideUiCheckBox,
                ViewIds.aisTargetsRow, ViewIds.routeRow, ViewIds.meteoTidesRow, ViewIds.windVectorRow,
                ViewIds.timebarRow, ViewIds.compassRow, ViewIds.followModeHeadingRadio,
                ViewIds.wwNetworkCheckBox, ViewIds.wwStructuresCheckBox}) {
            // All twelve views must be GONE, not merely INVISIBLE.
            assertEquals(View.GONE, dialog.findViewById(id).getVisibility());
        }

        CheckBox waypoints = dialog.findViewById(ViewIds.waypointsCheckBox);
        // The current value is read instead of assuming a default, so the toggle check holds
        // whichever way the box starts.
        boolean shown = store.isShowWaypoints();
        assertEquals(shown, waypoints.isChecked());
        waypoints.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(!shown, store.isShowWaypoints());
        assertFalse(store.isShowRoute());
        // Exactly one message, code 90, must have reached the handler; a second message or none
        // fails this check.
        assertEquals(Arrays.asList(90), toMap);

        dialog.findViewById(ViewIds.followModeCourseRadio).performClick();
        // The stored follow mode is the radio button's own view id.
        assertEquals(ViewIds.followModeCourseRadio, store.getFollowMode(0));
    }
}
