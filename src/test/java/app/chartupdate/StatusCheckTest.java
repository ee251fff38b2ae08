package app.chartupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.settings.SettingsStore;

/** The status check that the splash screen starts before the chart screen. */
@RunWith(RobolectricTestRunner.class)
public class StatusCheckTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // A fixed ANDROID_ID makes the device-derived values the same in every test.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "1234567890abcdef");
        // Storage reads as mounted, so any failure the check reports comes from the condition a
        // test sets up.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The settings singleton must be initialised before the activity is built.
        SettingsStore.getInstance().init(app);
    }

    /** Without the location permission the check explains why it needs it; declining closes it. */
    @Test
    public void locationPermissionGate() {
        // No permission is granted, so setup() leaves the rationale dialog showing.
        ChartUpdateActivity check = Robolectric.buildActivity(ChartUpdateActivity.class).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(ResourceIds.permissionMessage), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // idle runs the work the click posted, so the finish has happened before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(check.isFinishing());
        // No started intent means the chart screen was not opened.
        assertNull(shadowOf(check).getNextStartedActivity());
    }

    /**
     * With the permission the check starts, but the activation server's address is hidden, so its
     * client cannot be built: the user sees the error and the chart screen is not opened.
     */
    @Test
    public void serverErrorKeepsTheChartScreenClosed() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ChartUpdateActivity check = Robolectric.buildActivity(ChartUpdateActivity.class).setup().get();
        assertEquals(app.getString(ResourceIds.errorGeneral), ShadowToast.getTextOfLatestToast());
        assertTrue(check.isFinishing());
        assertNull(shadowOf(check).getNextStartedActivity());
    }

    /** Started to activate a chart set, the check hands its result back instead of opening a screen. */
    @Test
    public void chartSetModeReturnsItsResult() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The "CSResult" extra selects chart-set mode.
        Intent intent = new Intent(app, ChartUpdateActivity.class).putExtra("CSResult", "12_3");
        ChartUpdateActivity check = Robolectric.buildActivity(ChartUpdateActivity.class, intent).setup().get();
        assertTrue(check.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(check).getResultCode());
        // The default is true, so this passes only if the result carries Success set to false.
        assertFalse(shadowOf(check).getResultIntent().getBooleanExtra("Success", true));
        assertNull(shadowOf(check).getNextStartedActivity());
    }
}
