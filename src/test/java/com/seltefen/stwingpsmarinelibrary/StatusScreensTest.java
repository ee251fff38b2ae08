/*
 * Robolectric tests of two status screens. The first test starts the real service and feeds it one
 * NMEA RMC sentence through the internal GPS connection. It then binds the service, opens the
 * instrument activity and reads the course, compass point, speed and latitude from its text views.
 * The second test opens the no-GPS alarm dialog, checks its message and its single notification,
 * then snoozes it and reads the last broadcast. Both tests depend on setUp writing a device id and
 * then initializing the shared settings store.
 */
package com.seltefen.stwingpsmarinelibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import com.seltefen.services.StService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.List;

import app.chartupdate.ResourceIds;
import app.chartupdate.ViewIds;
import app.core.UnitConverter;
import app.map.ChartSettings;
import app.settings.SettingsStore;
import app.waypoint.WaypointManager;
import chart.label.BaseLabel;
import chart.label.ConnectionManager;

@RunWith(RobolectricTestRunner.class)
public class StatusScreensTest {
    /**
     * The Robolectric application, which is the context for every screen and service in these
     * tests.
     */
    private final Application context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "1234567890abcdef");
        // The id is written before init, so init can read it.
        SettingsStore.getInstance().init(context);
    }

    /** The instrument page shows the course, speed and position that the service has from the GPS. */
    @Test
    public void instrumentPageShowsTheLiveValues() throws Exception {
        // Storage must be reported as mounted before the chart settings and the waypoint manager
        // are created.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ChartSettings.getOrCreate(context);
        WaypointManager.initialize(context, new Handler(Looper.getMainLooper()), null);
        // create runs onCreate, then startCommand delivers flags 0 and start id 1.
        ServiceController<StService> controller = Robolectric.buildService(StService.class).create().startCommand(0, 1);
        StService service = controller.get();
        service.setMainHandler(new Handler(Looper.getMainLooper()));
        // An inner StatusIndicator needs an enclosing MainActivity, so one is built without
        // running its lifecycle. The empty overrides turn the service's indicator calls into
        // no-ops.
        service.setStatusIndicator(Robolectric.buildActivity(MainActivity.class).get().new StatusIndicator(null) {
            @Override
            public void blink(MainActivity.IndicatorColor color) {
            }

            @Override
            public void setState(MainActivity.IndicatorColor color) {
            }
        });
        // Speed is set to knots, so the 6.5 from the sentence is shown unconverted.
        service.setUnits(UnitConverter.Unit.NMILE, UnitConverter.Unit.M, UnitConverter.Unit.KNOT);
        BaseLabel gps = ConnectionManager.getInstance(context).getConnection("Internal GPS");
        gps.addInstrumentType(1);
        // In this RMC sentence, 5222.200 N is 52 degrees 22.2 minutes, 6.5 is the speed in knots
        // and 45.0 is the course. The assertions below check each of these values.
        service.parseNmeaSentence(gps, 0, "$GPRMC,101500,A,5222.200,N,00453.400,E,6.5,45.0,150324,,,A*40");
        // Registered after parsing, so any screen bound to the service finds a fix already held.
        shadowOf(context).setComponentNameAndServiceForBindService(new ComponentName(context, StService.class), service.onBind(null));

        ActivityController<InstrumentsFragmentActivity> screen = Robolectric.buildActivity(InstrumentsFragmentActivity.class).setup();
        // Waits 300 ms of real time before draining the main looper, so the screen has time to
        // post its results.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        InstrumentsFragmentActivity activity = screen.get();
        // A course of 45.0 is shown rounded with a degree sign; 45 degrees is the north-east
        // point.
        assertEquals("45\u00b0", ((TextView) activity.findViewById(ViewIds.waypointTitle)).getText().toString());
        assertEquals("NE", ((TextView) activity.findViewById(ViewIds.secondaryTitle)).getText().toString());
        // The speed 6.5 is split into its whole part "6" and its fraction ".5", placed in the
        // views with these ids.
        assertEquals("6", ((TextView) activity.findViewById(ViewIds.courseText)).getText().toString());
        assertEquals(".5", ((TextView) activity.findViewById(ViewIds.headingText)).getText().toString());
        // Only the degrees are checked, so the test does not depend on the position format.
        assertTrue(((TextView) activity.findViewById(ViewIds.latitudeText)).getText().toString().startsWith("52"));
        // The screen is torn down before the service it is bound to.
        screen.pause().stop().destroy();
        controller.destroy();
    }

    /** The no-GPS alarm shows how long the position has been missing and notifies; snoozing sends the alarm action and closes it. */
    @Test
    public void noGpsDialogNotifiesAndSnoozes() {
        // The alarm is opened with a missing time of 30 and with the main screen marked as not in
        // the foreground.
        Intent intent = new Intent(context, NoGpsDialog.class).putExtra("NOGPSTIME", 30).putExtra("MainactivityInForeground", false);
        ActivityController<NoGpsDialog> dialog = Robolectric.buildActivity(NoGpsDialog.class, intent).setup();
        TextView message = dialog.get().findViewById(ViewIds.textTopMessage);
        // The number is formatted into the message as the string "30".
        assertEquals(context.getString(ResourceIds.no_gps_message, "30"), message.getText().toString());
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The test expects exactly one posted notification.
        assertEquals(1, shadowOf(notifications).size());

        // The click handler is called directly with a null view.
        dialog.get().onGpsAlarmSnoozesClick(null);
        List<Intent> sent = shadowOf(context).getBroadcastIntents();
        // Only the most recent broadcast is checked, so earlier broadcasts in the list do not
        // matter.
        assertEquals("actionGpsAlarm", sent.get(sent.size() - 1).getAction());
        assertTrue(sent.get(sent.size() - 1).getBooleanExtra("actionGpsAlarmExtra", false));
        assertTrue(dialog.get().isFinishing());
    }
}
