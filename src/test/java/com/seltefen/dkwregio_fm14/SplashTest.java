package com.seltefen.dkwregio_fm14;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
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

import app.chartupdate.ChartUpdateActivity;
import app.chartupdate.ResourceIds;
import app.settings.SettingsStore;

/** The start as the launcher makes it: the splash screen, then the status check. */
@RunWith(RobolectricTestRunner.class)
public class SplashTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5a3c9e21b4d07f68");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // ActCodeStore keeps its instance in a static field, which outlives a test. Clearing it
        // means each test starts from a fresh store, not from what an earlier test left.
        java.lang.reflect.Field store = app.actcode.ActCodeStore.class.getDeclaredField("instance");
        store.setAccessible(true);
        store.set(null, null);
        SettingsStore.getInstance().init(app);
    }

    /** The start button leads to the status check; without a licence it shows its error and opens no chart screen. */
    @Test
    public void statusCheckStopsTheUnlicensedRun() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        splash.findViewById(R.id.splashStartButton).performClick();
        // The splash closes as it hands over, so the check is the next started Activity.
        assertTrue(splash.isFinishing());
        Intent check = shadowOf(splash).getNextStartedActivity();
        assertEquals(ChartUpdateActivity.class.getName(), check.getComponent().getClassName());

        // The user has allowed the location, which the check asks for first.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // setup() runs create, start and resume, so the check has already run when this returns.
        ChartUpdateActivity status = Robolectric.buildActivity(ChartUpdateActivity.class, check).setup().get();
        assertEquals(app.getString(ResourceIds.errorGeneral), ShadowToast.getTextOfLatestToast());
        assertTrue(status.isFinishing());
        assertNull(shadowOf(status).getNextStartedActivity());
    }

    /**
     * From the tenth run, five days after the first, the splash asks for a rating before the status
     * check; "Later" goes on to the check and asks again ten runs later.
     */
    @Test
    public void ratingPromptAfterEnoughRuns() {
        SettingsStore store = SettingsStore.getInstance();
        // Run 9, with the ask time a second in the past: the start below makes run 10, which meets
        // both the count and the time.
        store.setRunCount(9);
        store.setRunTimeToAskForRating(System.currentTimeMillis() - 1000);
        // Play services are on the device (the prompt is left out only where they are missing).
        PackageInfo playServices = new PackageInfo();
        // The package manager only needs the package name to report Play services as installed.
        playServices.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(playServices);

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        splash.findViewById(R.id.splashStartButton).performClick();
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.main_rating_title), shadowOf(prompt).getTitle().toString());
        assertNull(shadowOf(splash).getNextStartedActivity());

        prompt.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // An AlertDialog delivers its button clicks as messages on the main looper, so the Later
        // listener runs only once the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ChartUpdateActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        // Run 10 plus ten: the prompt comes back at run 20.
        assertEquals(20, store.getRunCountToAskForRating());
    }
}
