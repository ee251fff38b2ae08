/*
 * Lets the user pick a Bluetooth GPS device and saves it as the connection of the "GPS"
 * instrument. On create it fills the list with bonded devices, registers one receiver for
 * discovery and ACL connect and disconnect events, starts discovery and binds to StService. Once
 * bound, it preselects the service's current device and starts a task that streams incoming NMEA
 * sentences into the log view. A tap records the device and saves it at once; back saves again,
 * then unregisters and unbinds. The Bluetooth enable prompt uses request code 1, and its result
 * either starts scanning or closes the screen.
 */
package com.seltefen.connection;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.seltefen.services.StService;
import com.seltefen.stwingpsmarinelibrary.MainActivity;

import java.util.ArrayList;
import java.util.Set;

import app.instrument.InstrumentStore;
import app.chartupdate.LayoutIds;
import app.chartupdate.ViewIds;
import chart.label.BaseLabel;
import chart.label.ConnectionManager;
import devices.DeviceAdapter;
import nmea.GpsInstrument;
import nmea.Instrument;

public class AddBtConnectionActivity2 extends Activity {

    /**
     * Assigned in ensureBluetoothReady; it stays null on hardware without Bluetooth.
     */
    private BluetoothAdapter bluetoothAdapter;
    private ListView deviceList;
    /**
     * Backing list shared with deviceAdapter, so each change must be followed by
     * notifyDataSetChanged; addDevice keeps entries unique by address.
     */
    private ArrayList<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();
    private DeviceAdapter deviceAdapter;
    private TextView logView;

    protected StService service;
    public StService.NmeaSentenceListener serviceListener;

    /**
     * Makes ensureBluetoothReady run its setup at most once for each instance.
     */
    private boolean setupStarted = false;
    /**
     * Device to persist; it comes either from the service's current device when binding completes
     * or from a tapped row.
     */
    private BluetoothDevice selectedDevice = null;
    private String selectedAddress = "";
    /**
     * Set only in onServiceConnected, so unbindFromService touches service only after binding has
     * actually completed.
     */
    private boolean serviceBound = false;

    /**
     * Adds a connection named "Bluetooth GPS" with the chosen address, points the store's "GPS"
     * instrument at it and writes the instrument back; it does nothing until a device is chosen.
     */
    private void saveSelectedDevice() {
        if (selectedDevice != null) {
            ConnectionManager cs = ConnectionManager.getInstance(this);
            cs.addBluetoothConnection("Bluetooth GPS", selectedDevice.getAddress());
            InstrumentStore is = InstrumentStore.create(this);
            // The lookup result is cast, so the entry stored under "GPS" has to be a
            // GpsInstrument.
            Instrument i = (GpsInstrument) is.findByName("GPS");
            i.setConnection(cs.getConnection("Bluetooth GPS"));
            is.addOrReplace(i);
        }
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            service = ((StService.LocalBinder)iBinder).getService();
            serviceBound = true;
            service.onActivityPaused(MainActivity.instance);
            // If the service already has a device, that device becomes the selection and its row
            // is checked, so reopening the screen shows the current GPS.
            if (service.getBluetoothDevice() != null) {
                selectedDevice = service.getBluetoothDevice();
                deviceAdapter.setSelectedAddress(selectedDevice.getAddress());
                deviceList.setItemChecked(deviceAdapter.getSelectedPosition(), true);
            }
            // The log task calls service, so it is started only here, once the binding has
            // delivered it.
            new ReadLogTask().execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            service = null;
            serviceBound = false;
        }
    };

    private void bindToService() {
        Intent intent = new Intent(this, StService.class);
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * The listener is removed before unbinding so the service stops posting sentences into this
     * screen's log.
     */
    private void unbindFromService() {
        if (serviceBound) {
            service.removeNmeaListener(serviceListener);
            unbindService(serviceConnection);
            serviceBound = false;
        }
    }

    /**
     * Bonded devices are listed first; discovery then adds others in range through
     * discoveryReceiver.
     */
    private void startScanning() {
        bindToService();
        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
        if (pairedDevices.size() > 0) {
            for (BluetoothDevice device : pairedDevices) {
                addDevice(device);
            }
        }

        // Register the BroadcastReceiver
        IntentFilter filterFound = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        IntentFilter filterConnected = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
        IntentFilter filterDisconnected = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        // The same receiver object is registered for all three filters and is unregistered once,
        // in onBackPressed or onDestroy.
        registerReceiver(discoveryReceiver, filterFound);
        registerReceiver(discoveryReceiver, filterConnected);
        registerReceiver(discoveryReceiver, filterDisconnected);

        bluetoothAdapter.startDiscovery();
    }

    /**
     * Either scans right away or, when Bluetooth is off, asks the user to turn it on and leaves
     * scanning to onActivityResult under request code 1.
     */
    private void ensureBluetoothReady() {
        if (setupStarted) {
            return;
        }

        setupStarted = true;

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // With no adapter, scanning never starts and the device list stays empty.
        if (bluetoothAdapter == null) {
            // Device does not support Bluetooth
            return;
        }

        // Make sure Bluetooth is enabled
        if (!bluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, 1);
        } else {
            startScanning();
        }

    }

    // Receives discovery and ACL connection events
    private final BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // For all three actions the extra names the remote device; found devices go through
            // the duplicate check in addDevice, while connect and disconnect events only move the
            // highlighted address.
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // When discovery finds a device
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                addDevice(device);
            } else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                deviceAdapter.setSelectedAddress(device.getAddress());
                deviceAdapter.notifyDataSetChanged();
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                deviceAdapter.setSelectedAddress("");
                deviceAdapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Linear scan by address, so a device that is bonded and then found again by discovery is
     * listed once; the adapter is refreshed in either case.
     */
    protected void addDevice(BluetoothDevice device) {
        boolean found = false;
        for (BluetoothDevice d : devices) {
            if (d.getAddress().equals(device.getAddress())) {
                found = true;
            }
        }

        if (!found) {
            devices.add(device);
        }
        deviceAdapter.notifyDataSetChanged();
    }

    /**
     * Stops discovery, then takes the row at position from devices; position must be within the
     * list that deviceAdapter shows.
     */
    public void connectToDevice(int position) {
        bluetoothAdapter.cancelDiscovery();
        selectedDevice = devices.get(position);
        selectedAddress = selectedDevice.getAddress();
        Toast.makeText(this, "Connecting to: " + selectedAddress, Toast.LENGTH_LONG).show();
        if (serviceBound) {
            service.onActivityPaused(this);
        }
    }

    /* This method gets called when return from the Enable Bluetooth prompt
     * (RESULT_OK is returned if BT is enabled, RESULT_CANCELED is returned if
     *  the user replies NO)
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 1) {
            // Scanning, and with it binding, starts here when Bluetooth was off at creation.
            if (resultCode == RESULT_OK) {
                Toast.makeText(this, "Bluetooth enabled", Toast.LENGTH_LONG).show();
                startScanning();
                if (serviceBound) {
                    service.onActivityPaused(this);
                }
            } else if (resultCode == RESULT_CANCELED) {
                Toast.makeText(this, "Bluetooth not enabled", Toast.LENGTH_LONG).show();
                // Declining the prompt closes the screen without saving anything.
                finish();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The catch lets saving and finishing go ahead even when the receiver was never
        // registered, as happens when there is no adapter or Bluetooth was not enabled.
        try {
            unregisterReceiver(discoveryReceiver);
            unbindFromService();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Saving here also covers a device taken from the service on binding, which no tap has
        // saved.
        saveSelectedDevice();
        super.onBackPressed();
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.addBtConnection);
        deviceList = (ListView) findViewById(ViewIds.btDeviceList);
        deviceAdapter = new DeviceAdapter(this, devices);
        deviceList.setAdapter(deviceAdapter);
        deviceList.setClickable(true);
        deviceList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Each tap connects, saves and checks the row, so the choice is stored immediately
                // rather than only on back.
                connectToDevice(position);
                saveSelectedDevice();
                deviceList.setItemChecked(position, true);
            }
        });

        logView = (TextView) findViewById(ViewIds.btLogText);

        ensureBluetoothReady();
    }

    @Override
    public void onDestroy() {
        try {
            // After a back press the receiver is already unregistered, so this call can throw; the
            // empty catch ignores that.
            unregisterReceiver(discoveryReceiver);
        } catch (Exception ex) {
        }
        try {
            unbindFromService();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * The background step only adds a listener and returns null; each sentence the service reports
     * goes through publishProgress, so onProgressUpdate changes the log view on the UI thread.
     */
    public class ReadLogTask extends AsyncTask<String, String, StService> {

        @Override
        protected StService doInBackground(String... params) {
            serviceListener = new StService.NmeaSentenceListener() {

                @Override
                public void onNmeaSentence(String sentence, BaseLabel label) {
                    publishProgress(sentence);
                }
            };

            // start observing service messages
            service.addNmeaListener(serviceListener);
            return null;
        }

        protected void onProgressUpdate(String... text) {
            super.onProgressUpdate(text);

            // Empty sentences are skipped. The newest sentence goes on top and the text is cut to
            // its first 1000 characters, so the oldest lines fall off: a 40-character sentence
            // over a 990-character log gives 1031 characters, trimmed to 1000.
            String newText = text[0];
            if (newText.length() > 0) {
                newText += "\n" + logView.getText().toString();
                if (newText.length() > 1000) {
                    newText = newText.substring(0, 1000);
                }
                logView.setText(newText);
            }
        }
    }
}
