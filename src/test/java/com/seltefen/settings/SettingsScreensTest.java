/*
 * Robolectric tests that drive the settings activity the way a user does and then check what lands
 * in the shared SettingsStore singleton. Each test opens the activity, switches to a page with a
 * menu button and edits that page's widgets. It then reads the stored values back, and in some
 * tests reopens the activity to see that the page shows them again. Values typed in nautical units
 * are checked against metres or m/s, because the store keeps them in those units.
 */
package com.seltefen.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.seltefen.connection.ConnectionSettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import app.chartupdate.ResourceIds;
import app.chartupdate.ViewIds;
import app.core.AngleFormatter;
import app.core.GeoUtils;
import app.core.UnitConverter;
import app.settings.SettingsStore;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The same singleton instance the activity uses, so each assertion on it sees what the page
     * has just written.
     */
    private final SettingsStore store = SettingsStore.getInstance();
    private SettingsFragmentsAdaptiveActivity activity;

    @Before
    public void setUp() {
        // A fixed ANDROID_ID is written before the store is initialised, so every run starts from
        // the same device id.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "1234567890abcdef");
        store.init(context);
    }

    private void open() {
        // Each call builds a new activity, so a second call shows what the pages read back from
        // the store, not leftover widget state.
        activity = Robolectric.buildActivity(SettingsFragmentsAdaptiveActivity.class).setup().get();
    }

    /** Opens a page with its menu button, as the user does, and gives the page shown. */
    private View page(int button) {
        activity.findViewById(button).performClick();
        // The click only queues the page change; idling the main looper runs it before the
        // container is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The container holds only the page now shown, so lookups on it find nothing from other
        // pages.
        return activity.findViewById(ViewIds.FRAGMENT_CONTAINER);
    }

    private static void type(View page, int id, String text) {
        ((EditText) page.findViewById(id)).setText(text);
    }

    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /** Units and position format: the page shows the stored choice and a new choice is kept. */
    @Test
    public void unitsAndPositionFormatPersist() {
        open();
        View units = page(ViewIds.MENU_UNIT);
        // A view of the own-ship page is absent here, which shows the units page was not built
        // from that layout.
        assertNull(units.findViewById(ViewIds.ownShipWidthInput)); // its own layout
        assertTrue(((RadioButton) units.findViewById(ViewIds.unitsNauticalRadio)).isChecked());
        units.findViewById(ViewIds.unitsMetricRadio).performClick();
        units.findViewById(ViewIds.positionFormatDegRadio).performClick();
        assertFalse(store.isUnitsNautical());
        assertEquals(UnitConverter.Unit.KM, store.getDistanceUnitLarge());
        assertEquals(UnitConverter.Unit.KMPH, store.getSpeedUnit());
        assertEquals(AngleFormatter.FormatType.AFDEG, store.getPositionFormat());

        // Reopening proves the choices were stored: the radios below can only be checked from the
        // store.
        open();
        units = page(ViewIds.MENU_UNIT);
        assertTrue(((RadioButton) units.findViewById(ViewIds.unitsMetricRadio)).isChecked());
        assertTrue(((RadioButton) units.findViewById(ViewIds.positionFormatDegRadio)).isChecked());
        // The own-ship page then shows the cruising speed in km/h.
        assertEquals(UnitConverter.symbolOf(UnitConverter.Unit.KMPH), text(page(ViewIds.MENU_HELP), ViewIds.cruisingSpeedUnitLabel));
    }

    /** Own-ship dimensions: stored values are shown, a decimal comma is read, the speed is kept in m/s. */
    @Test
    public void ownShipDimensionsPersist() {
        open();
        View ship = page(ViewIds.MENU_HELP);
        assertEquals("3.6", text(ship, ViewIds.ownShipWidthInput));
        // A decimal comma must be read as 4.2, and the page shows it back with a point once the
        // activity is reopened.
        type(ship, ViewIds.ownShipWidthInput, "4,2");
        type(ship, ViewIds.ownShipLengthInput, "12.5");
        type(ship, ViewIds.ownShipCruisingSpeedInput, "10");
        ship.findViewById(ViewIds.shippingClassRadio).performClick();
        assertEquals(4.2f, store.getOwnShipWidth(), 1e-6f);
        assertEquals(12.5f, store.getOwnShipLength(), 1e-6f);
        // The page is in knots by default, so 10 kn is stored as 10 × 1852 / 3600 ≈ 5.144 m/s.
        assertEquals(10 * 1852 / 3600f, store.getOwnShipCruisingSpeed(), 1e-3f);
        assertTrue(store.isOwnShipShippingClass());

        open();
        assertEquals("4.2", text(page(ViewIds.MENU_HELP), ViewIds.ownShipWidthInput));
    }

    /** AIS filters and alarms, and the depth alarm, whose options show only while it is on. */
    @Test
    public void aisAndAlarmSettingsPersist() {
        open();
        View ais = page(ViewIds.MENU_HEADER);
        ((CheckBox) ais.findViewById(ViewIds.aisFilterOwnShipCheckBox)).setChecked(true);
        ((CheckBox) ais.findViewById(ViewIds.aisCpaAlarmCheckBox)).setChecked(true);
        type(ais, ViewIds.aisCpaCriticalInput, "250");
        type(ais, ViewIds.aisFilterDistanceInput, "2");
        assertTrue(store.isAisFilterOwnShip());
        assertTrue(store.isAisCpaAlarm());
        assertEquals(250, store.getAisCpaCritical());
        // Two nautical miles are stored as 2 × 1852 = 3704 metres.
        assertEquals(2 * 1852f, store.getAisFilterDistance(), 0.5f);

        View alarms = page(ViewIds.MENU_ADVANCED);
        View options = alarms.findViewById(ViewIds.depthAlarmOptions);
        // The depth options stay hidden until the checkbox is clicked; performClick is used so the
        // click listener runs.
        assertEquals(View.GONE, options.getVisibility());
        alarms.findViewById(ViewIds.depthAlarmCheckBox).performClick();
        assertEquals(View.VISIBLE, options.getVisibility());
        type(alarms, ViewIds.depthAlarmThresholdInput, "2.5");
        assertTrue(store.isAlarmDepthOn());
        assertEquals(2.5f, store.getAlarmDepthThresholdM(), 1e-6f);
    }

    /** Display: a number that does not parse is refused with a message; limits are applied. */
    @Test
    public void displayOptionsCheckTheirInput() {
        open();
        View display = page(ViewIds.MENU_OPTION);
        float circles = store.getCircleDistance();
        type(display, ViewIds.circleDistanceInput, "abc");
        // A text that does not parse raises a toast with the invalid-input message.
        assertEquals(context.getString(ResourceIds.invalidInputMessage), ShadowToast.getTextOfLatestToast());
        // A delta of 0 requires the stored distance to be exactly unchanged after the refused
        // input.
        assertEquals(circles, store.getCircleDistance(), 0f);
        type(display, ViewIds.circleDistanceInput, "2");
        assertEquals(2 * 1852f, store.getCircleDistance(), 0.5f);

        // 900 is above the limit, so the field is rewritten to 600, and the store keeps 600 × 1000
        // = 600000.
        type(display, ViewIds.trackIntervalInput, "900");
        assertEquals("600", text(display, ViewIds.trackIntervalInput));
        assertEquals(600000, store.getTrackInterval());
        ((SeekBar) display.findViewById(ViewIds.lightenFactorSeekBar)).setProgress(35);
        // Progress 35 is stored as 35 / 100 = 0.35.
        assertEquals(0.35f, store.getLightenFactor(), 1e-6f);
    }

    /** Waterways: bridge and lock labels can only be chosen while bridges and locks are shown. */
    @Test
    public void waterwayOptionsDependOnEachOther() {
        // Both flags are committed before the activity opens, so the page starts with structures
        // shown and the labels checkbox enabled.
        store.getEditor().putBoolean("loadWWNetwork", true).putBoolean("showWWStructures", true).commit();
        open();
        View waterways = page(ViewIds.MENU_DETAIL);
        CheckBox structures = waterways.findViewById(ViewIds.showWwStructuresCheckBox);
        CheckBox labels = waterways.findViewById(ViewIds.showWwStructureLabelsCheckBox);
        assertTrue(labels.isEnabled());
        // Turning structures off must also disable the labels checkbox and its text label.
        structures.performClick();
        assertFalse(store.isShowWWStructures());
        assertFalse(labels.isEnabled());
        assertFalse(waterways.findViewById(ViewIds.showWwStructureLabelsLabel).isEnabled());
    }

    /** The chart folder: free space of the internal storage and the SD card, and the offer to move the charts. */
    @Test
    public void chartFolderOffersTheSdCard() {
        File card = context.getExternalFilesDir(null);
        // The app's external files folder is marked removable, so the page treats it as an SD
        // card.
        ShadowEnvironment.setExternalStorageRemovable(card, true);
        // The static context is set before open(), so it is in place when the page is built.
        GeoUtils.context = context;
        open();
        View general = page(ViewIds.MENU_GENERAL);
        // The text is passed as the assertion message, so a failure shows what was actually
        // displayed.
        assertTrue(text(general, ViewIds.PRIMARY_TEXT), text(general, ViewIds.PRIMARY_TEXT).startsWith("Internal storage: "));
        assertTrue(text(general, ViewIds.SECONDARY_TEXT).startsWith("SD card "));
        assertEquals(context.getString(ResourceIds.SWITCH_TO_SD_CARD), text(general, ViewIds.ACTION_BUTTON));

        // The action button asks for confirmation in a dialog before anything is moved.
        general.findViewById(ViewIds.ACTION_BUTTON).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(context.getString(ResourceIds.SD_CARD_USE_MESSAGE), shadowOf(dialog).getMessage().toString());
    }

    /** The instruments page leads to the NMEA connections. */
    @Test
    public void instrumentsPageOpensConnections() {
        open();
        // The page's first child is a group whose own first child is the entry that leads to the
        // connections.
        ViewGroup instruments = (ViewGroup) ((ViewGroup) page(ViewIds.MENU_FRAGMENT2)).getChildAt(0);
        instruments.getChildAt(0).performClick();
        assertEquals(ConnectionSettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
