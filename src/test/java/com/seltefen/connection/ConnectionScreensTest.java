/*
 * Robolectric tests of the connection settings screens. Before each test, StService is created and
 * started, and its binder is registered with the shadow application, so activities that bind to it
 * reach this instance; it is destroyed afterwards. The first test lists, edits, logs over UDP,
 * removes and is refused a TCP connection. The second lists paired and discovered Bluetooth
 * devices and turns the picked one into the GPS connection.
 */
package com.seltefen.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;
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
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.net.DatagramSocket;
import java.util.Collections;

import app.chartupdate.ResourceIds;
import app.chartupdate.ViewIds;
import app.instrument.InstrumentStore;
import app.settings.SettingsStore;
import chart.label.BluetoothConnection;
import chart.label.ConnectionManager;
import chart.label.RangedSymbol;
import nmea.GpsInstrument;
import nmea.Instrument;
import nmeadevice.NmeaDevice;

@RunWith(RobolectricTestRunner.class)
public class ConnectionScreensTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private ServiceController<StService> controller;

    @Before
    public void startService() {
        // A fixed device id, so every run sees the same value.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "1234567890abcdef");
        // The settings store is set up before the service is created.
        SettingsStore.getInstance().init(context);
        controller = Robolectric.buildService(StService.class).create().startCommand(0, 1);
        // Without this registration, bindService from the screens would not connect to the
        // service.
        shadowOf(context).setComponentNameAndServiceForBindService(new ComponentName(context, StService.class), controller.get().onBind(null));
    }

    @After
    public void stopService() {
        controller.destroy();
    }

    /**
     * Tries at most 100 times, 100 ms apart, about 10 s. The looper is idled after each sleep, so
     * posted updates such as log text are applied.
     */
    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * The list shows the user's connections; a network connection is edited there and then logs what
     * the device sends; a connection is removed; adding a TCP one
     * is refused without the activation that includes it.
     */
    @Test
    public void listsEditsAndRemovesConnections() throws Exception {
        int port;
        // Bound and released only to learn a free UDP port for the connection and the device.
        try (DatagramSocket free = new DatagramSocket(0)) {
            port = free.getLocalPort();
        }
        // Added before the screen is built; the count of 2 shows that only these two user entries
        // are listed.
        ConnectionManager.getInstance(context).addUdpConnection("Boat UDP", port);
        ConnectionManager.getInstance(context).addBluetoothConnection("Bluetooth GPS", "00:11:22:33:44:55");
        ActivityController<ConnectionSettingsActivity> settings = Robolectric.buildActivity(ConnectionSettingsActivity.class).setup();
        ListView list = settings.get().findViewById(ViewIds.connectionList);
        assertEquals(2, list.getCount());
        assertEquals("Boat UDP", list.getAdapter().getItem(0).toString());

        // A tap on the UDP entry opens a menu; its negative button opens the edit form, which is
        // AddTcpConnectionActivity even for a UDP connection.
        shadowOf(list).performItemClick(0);
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        menu.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent edit = shadowOf(settings.get()).getNextStartedActivity();
        assertEquals(AddTcpConnectionActivity.class.getName(), edit.getComponent().getClassName());

        File file = new File(getClass().getResource("/nmea/service.nmea").toURI());
        // The device sends to the same port that the edited connection listens on.
        try (NmeaDevice device = new NmeaDevice(file, 0, port, 20)) {
            ActivityController<AddTcpConnectionActivity> form = Robolectric.buildActivity(AddTcpConnectionActivity.class, edit).setup();
            EditText name = form.get().findViewById(ViewIds.connectionNameEdit);
            assertEquals("Boat UDP", name.getText().toString());
            assertEquals(String.valueOf(port), ((EditText) form.get().findViewById(ViewIds.portEdit)).getText().toString());
            // Connecting makes the form write what it receives into its log view.
            form.get().onButtonConnectClick(null);
            TextView log = form.get().findViewById(ViewIds.connectionLogText);
            waitFor(() -> log.getText().toString().contains("$GPRMC"));
            assertTrue(log.getText().toString(), log.getText().toString().contains("$GPRMC"));
            // The form is torn down before the device closes at the end of the try.
            form.pause().stop().destroy();
        }

        shadowOf(list).performItemClick(1);
        // On the Bluetooth entry's menu, the neutral button removes the connection; the idle lets
        // the list refresh to one entry.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ConnectionManager.getInstance(context).getConnection("Bluetooth GPS"));
        assertEquals(1, list.getCount());

        // Without the activation that includes TCP, this shows a refusal dialog and starts no
        // activity.
        settings.get().onAddTcpConnectionButtonClick(null);
        AlertDialog refusal = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(ResourceIds.featureNotAvailableTitle), shadowOf(refusal).getTitle().toString());
        assertNull(shadowOf(settings.get()).getNextStartedActivity());
    }

    /** Paired and newly discovered Bluetooth devices are listed; the one picked becomes the GPS connection. */
    @Test
    public void picksBluetoothGpsFromDiscoveredDevices() {
        // Bluetooth connect and scan permissions are granted up front.
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        // A GPS instrument on the internal GPS is stored first, so picking a device has an
        // instrument named "GPS" to rebind, as checked at 830.
        Instrument gps = new GpsInstrument("GPS", 0);
        gps.setConnection(ConnectionManager.getInstance(context).getConnection("Internal GPS"));
        InstrumentStore.create(context).addOrReplace(gps);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // One bonded device, so the list starts with one entry.
        shadowOf(adapter).setBondedDevices(Collections.singleton(adapter.getRemoteDevice("00:11:22:33:44:55")));

        ActivityController<AddBtConnectionActivity2> screen = Robolectric.buildActivity(AddBtConnectionActivity2.class).setup();
        ListView devices = screen.get().findViewById(ViewIds.btDeviceList);
        assertEquals(1, devices.getCount());
        BluetoothDevice found = adapter.getRemoteDevice("66:77:88:99:AA:BB");
        // The ACTION_FOUND broadcast reaches the screen once the looper is idled, adding the new
        // device as the second entry.
        context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, devices.getCount());

        // Picking entry 1, the discovered device, creates "Bluetooth GPS" with its address and
        // binds the GPS instrument to it.
        shadowOf(devices).performItemClick(1);
        BluetoothConnection connection = ConnectionManager.getInstance(context).getConnection("Bluetooth GPS");
        assertNotNull(connection);
        assertEquals("66:77:88:99:AA:BB", connection.getAddress());
        assertEquals("Bluetooth GPS", ((Instrument) InstrumentStore.create(context).findByName("GPS")).getConnection().getName());
        screen.pause().stop().destroy();
    }
}
