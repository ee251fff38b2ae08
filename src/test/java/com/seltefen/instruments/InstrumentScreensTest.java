/*
 * Drives the instrument settings screens under Robolectric against the real stores. The test seeds
 * ConnectionManager and InstrumentStore, then opens the list Activity and reads its rows. It
 * clicks one row, takes the Intent the list starts for a result and feeds that Intent to the
 * detail Activity. What the detail screen changes is checked three ways: the result it returns,
 * the instrument read back from the store, and the instrument types that the chosen connection
 * records.
 */
package com.seltefen.instruments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import app.chartupdate.ViewIds;
import app.instrument.InstrumentStore;
import chart.label.ConnectionManager;
import nmea.GpsInstrument;
import nmea.Instrument;
import nmea.WindInstrument;

@RunWith(RobolectricTestRunner.class)
public class InstrumentScreensTest {
    /**
     * The same application context serves the connection manager, the store and the built
     * Activities, so data seeded through it is what the screens read.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** The device id that the product check reads is built from ANDROID_ID, which a phone always has. */
    @Before
    public void setAndroidId() {
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "1234567890abcdef");
    }

    /**
     * Reads the text of a TextView found by id inside a list row; a wrong id or a view that is not
     * a TextView fails with an exception rather than an assertion.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The list shows the instruments; one is opened, bound to a UDP connection and enabled, and that is kept. */
    @Test
    public void listsAndChangesInstruments() {
        ConnectionManager connections = ConnectionManager.getInstance(context);
        // A UDP connection on port 2000 gives the wind instrument a second choice besides "No
        // connection".
        connections.addUdpConnection("Wind UDP", 2000);
        InstrumentStore store = InstrumentStore.create(context);
        Instrument gps = new GpsInstrument("GPS", 0);
        gps.setConnection(connections.getConnection("Internal GPS"));
        gps.setEnabled(true);
        store.addOrReplace(gps);
        // The wind instrument starts unbound and, with no setEnabled call, disabled; the
        // "Disabled" row and the checkbox toggle below rely on that.
        Instrument wind = new WindInstrument("WINDMETER", 0);
        wind.setConnection(connections.getConnection("No connection"));
        store.addOrReplace(wind);

        Activity list = Robolectric.buildActivity(InstrumentSettingsActivity.class).setup().get();
        ListView listView = list.findViewById(ViewIds.instrument_list);
        // Robolectric does not lay out ListView rows on its own; without populateItems, getChildAt
        // returns null.
        shadowOf(listView).populateItems();
        View windRow = listView.getChildAt(1);
        assertEquals(Arrays.asList("WINDMETER", "No connection", "Disabled"),
                Arrays.asList(text(windRow, ViewIds.instrumentName), text(windRow, ViewIds.instrumentDescription), text(windRow, ViewIds.instrumentStatus)));
        assertEquals("Enabled", text(listView.getChildAt(0), ViewIds.instrumentStatus));

        shadowOf(listView).performItemClick(1);
        // The list opens the detail with startActivityForResult, so the Intent is taken from that
        // queue and not from getNextStartedActivity.
        Intent open = shadowOf(list).getNextStartedActivityForResult().intent;
        FullInstrumentActivity detail = Robolectric.buildActivity(FullInstrumentActivity.class, open).setup().get();
        assertEquals("WINDMETER", ((TextView) detail.findViewById(ViewIds.instrument_name)).getText().toString());
        Spinner spinner = detail.findViewById(ViewIds.connection_spinner);
        // The phone's GPS is offered to the GPS only.
        assertEquals(2, spinner.getCount());
        spinner.setSelection(1);
        // The spinner's selection callback is posted to the main looper and must run before the
        // checkbox is clicked and the screen is left.
        shadowOf(Looper.getMainLooper()).idle();
        ((CheckBox) detail.findViewById(ViewIds.instrument_enabled_check)).performClick();
        // Leaving by back is where the detail screen sets its result and saves; the checkbox click
        // has turned the disabled wind instrument on.
        detail.onBackPressed();

        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        assertEquals("Wind UDP", shadowOf(detail).getResultIntent().getStringExtra("CONNECTION_NAME"));
        // The instrument is looked up by name through a store created again, so the check covers
        // what the detail screen stored.
        Instrument saved = (Instrument) InstrumentStore.create(context).findByName("WINDMETER");
        assertTrue(saved.isEnabled());
        assertEquals("Wind UDP", saved.getConnection().getName());
        // The save also records exactly one instrument type, 8, on the chosen connection.
        assertEquals(Arrays.asList(8), ConnectionManager.getInstance(context).getConnection("Wind UDP").getInstruments());
    }
}
