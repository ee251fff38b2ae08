/*
 * Form for creating or editing a network NMEA connection of type TCP (2), UDP (4) or extended (5).
 * onCreate fills the fields from defaults or from edit-mode intent extras and binds to StService
 * at once when editing. The Connect button reads the form and saves through ConnectionManager,
 * then either binds or, when already bound, registers the saved connection with the service again.
 * Once bound, a task adds a listener that streams sentences tagged with this connection's name
 * into the log. The listener is removed and the service unbound on back and on stop.
 */
package com.seltefen.connection;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.seltefen.services.StService;

import app.chartupdate.LayoutIds;
import app.chartupdate.ViewIds;
import chart.label.BaseLabel;
import chart.label.BaseSymbol;
import chart.label.ConnectionManager;

public class AddTcpConnectionActivity extends Activity {

    private StService service;
    private String connectionName;
    private String ipAddress;
    private int port;
    /**
     * Set as soon as bindService is called, not when the service arrives, so service can still be
     * null while this is true.
     */
    private Boolean connected = false;
    // 2 = TCP, 4 = UDP, 5 = extended
    private int connectionType;

    private EditText nameEdit;
    private EditText ipAddressEdit;
    private EditText portEdit;
    private RadioGroup typeGroup;
    private TextView logView;
    private ConnectionManager connectionStore;

    private StServiceConnection connection;
    private StService.NmeaSentenceListener serviceListener;

    /**
     * Nothing is saved when the host is null or the port is not positive; the caller has already
     * checked for a non-empty name.
     */
    private void saveTcpConnection() {
        if (ipAddress == null || port <= 0) {
            return;
        }
        ConnectionManager cs = ConnectionManager.getInstance(this);
        connectionStore = cs;
        cs.addTcpConnection(connectionName, ipAddress, port);
    }
    /**
     * UDP needs only a port; the address field plays no part.
     */
    private void saveUdpConnection() {
        if (port <= 0) {
            return;
        }
        ConnectionManager cs = ConnectionManager.getInstance(this);
        connectionStore = cs;
        cs.addUdpConnection(connectionName, port);
    }

    /**
     * Empty strings and 5 are passed for the remaining arguments; only a null host blocks the
     * save.
     */
    private void saveExtendedConnection() {
        if (ipAddress == null) {
            return;
        }
        ConnectionManager cs = ConnectionManager.getInstance(this);
        connectionStore = cs;
        cs.addExtendedConnection(connectionName, ipAddress, "", port, "", 5);
    }

    /**
     * On connection it looks up the connection stored under connectionName, hands it to the
     * service, and then starts the log task.
     */
    private class StServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            service = ((StService.LocalBinder)iBinder).getService();
            BaseSymbol dummyConnection = connectionStore.getConnection(connectionName);
            service.registerConnection(dummyConnection);
            new ConnectionLogTask().execute("");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            service = null;
        }
    }

    /**
     * Same pattern as the Bluetooth log: the background step only adds the listener, and
     * publishProgress moves each sentence to the UI thread.
     */
    public class ConnectionLogTask extends AsyncTask<String, String, StService> {

        @Override
        protected StService doInBackground(String... params) {
            serviceListener = new StService.NmeaSentenceListener() {

                @Override
                public void onNmeaSentence(String sentence, BaseLabel label) {
                    // The listener reads connectionName on each sentence, so after a rename and a
                    // new Connect click the log follows the new name.
                    if (label.getName().equals(connectionName)) {
                        publishProgress(sentence);
                    }
                }
            };

            // start observing service messages
            service.addNmeaListener(serviceListener);
            return null;
        }

        protected void onProgressUpdate(String... text) {
            super.onProgressUpdate(text);

            String newText = text[0];
            if (newText.equals("")) {
                return;
            }

            // "/clear" acts as a command that empties the log rather than being appended.
            if (newText.equals("/clear")) {
                logView.setText("");
                return;
            }

            // Newest first, with the text cut to its first 1000 characters so older lines drop off
            // the end.
            newText += "\n" + logView.getText().toString();
            if (newText.length() > 1000) {
                newText = newText.substring(0, 1000);
            }
            logView.setText(newText);
        }
    }

    private void bindToService() {
        Intent intent = new Intent(this, StService.class);
        bindService(intent, connection, Context.BIND_AUTO_CREATE);
        connected = true;
    }

    /**
     * Callers wrap this in a catch that ignores any exception it raises.
     */
    private void unbindFromService() {
        if (connected) {
            service.removeNmeaListener(serviceListener);
            unbindService(connection);
            connected = false;
        }
    }

    @Override
    public void onBackPressed() {
        try {
            unbindFromService();
        } catch (Exception ex) { }
        super.onBackPressed();
    }

    /**
     * connected goes false here, so after returning to the screen the next Connect click binds
     * again.
     */
    @Override
    public void onStop() {
        try {
            unbindFromService();
        } catch (Exception ex) { }
        super.onStop();
    }

    /**
     * Clears the log, copies the form into the fields, and saves only when the name is not empty.
     */
    private void readFormAndSave() {
        logView.setText("");

        connectionName = nameEdit.getText().toString();

        // Only TCP and extended keep the typed address; UDP stores an empty string.
        if (connectionType == 2 || connectionType == 5) {
            ipAddress = ipAddressEdit.getText().toString();
        } else {
            ipAddress = "";
        }

        // A port that does not parse, for example an empty field or "abc", becomes 5101 and the
        // field is reset to show it; a parsed 0 or negative value passes here but is rejected by
        // the save methods.
        try {
            port = Integer.parseInt(portEdit.getText().toString());
        } catch(NumberFormatException ex) {
            port = 5101;
            portEdit.setText(Integer.toString(5101));
        }

        if (connectionType == 2 && !connectionName.equals("")) {
            saveTcpConnection();
        } else if (connectionType == 4 && !connectionName.equals("")) {
            saveUdpConnection();
        } else if (connectionType == 5 && !connectionName.equals("")) {
            saveExtendedConnection();
        }

        // Hides the soft keyboard once the form has been read.
        final InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(ipAddressEdit.getWindowToken(), 0);
    }

    public void onButtonConnectClick(View view) {
        readFormAndSave();

        // The first click binds, and registration then follows in onServiceConnected; later clicks
        // re-register the saved connection directly once service is set.
        if (!connected) {
            bindToService();
        } else if (service != null) {
            BaseSymbol dummyConnection = connectionStore.getConnection(connectionName);
            service.registerConnection(dummyConnection);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.addTcpConnection);

        connection = new StServiceConnection();
        connectionStore = ConnectionManager.getInstance(this);

        nameEdit = (EditText) findViewById(ViewIds.connectionNameEdit);
        ipAddressEdit = (EditText) findViewById(ViewIds.ipAddressEdit);
        portEdit = (EditText) findViewById(ViewIds.portEdit);
        logView = (TextView) findViewById(ViewIds.connectionLogText);
        typeGroup = (RadioGroup) findViewById(ViewIds.connectionTypeGroup);

        // Defaults for a new connection; in edit mode the extras overwrite them.
        connectionName = "TCP Connection";
        ipAddress = "192.168.10.1";
        port = 5101;
        connectionType = 2;

        Intent intent = getIntent();
        boolean editmode = intent.getBooleanExtra("ConnectionEditMode", false);
        if (editmode) {
            connectionName = intent.getStringExtra("ConnectionEditName");
            ipAddress = intent.getStringExtra("ConnectionEditIp");
            // A missing port extra gives 0, which the save methods reject until a valid port is
            // entered.
            port = intent.getIntExtra("ConnectionEditPort", 0);
            connectionType = intent.getIntExtra("ConnectionEditType", 2);
        }

        // Only type 2 checks the TCP button; UDP and extended both check UDP. The listener is
        // attached afterwards, so this initial check leaves connectionType and the address field
        // unchanged.
        if (connectionType == 2) {
            typeGroup.check(ViewIds.tcpRadioButton);
        } else {
            typeGroup.check(ViewIds.udpRadioButton);
        }

        typeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int id) {
                // Switching to UDP greys out the address field, and switching either way swaps the
                // default name when the stored name is still the other default.
                if (id == ViewIds.tcpRadioButton) {
                    connectionType = 2;
                    ipAddressEdit.setFocusable(true);
                    ipAddressEdit.setFocusableInTouchMode(true);
                    ipAddressEdit.setClickable(true);
                    ipAddressEdit.setTextColor(0xFFFFFFFF);

                    if (connectionName.equals("UDP Connection")) {
                        nameEdit.setText("TCP Connection");
                    }
                } else if (id == ViewIds.udpRadioButton) {
                    connectionType = 4;
                    if (connectionName.equals("TCP Connection")) {
                        nameEdit.setText("UDP Connection");
                    }
                    ipAddressEdit.setFocusable(false);
                    ipAddressEdit.setFocusableInTouchMode(false);
                    ipAddressEdit.setClickable(false);
                    ipAddressEdit.setTextColor(0x66666666);
                }
            }
        });

        nameEdit.setText(connectionName);
        ipAddressEdit.setText(ipAddress);
        portEdit.setText(Integer.toString(port));

        nameEdit.requestFocus();

        // Editing binds immediately, so log output for the existing connection appears without
        // pressing Connect.
        if (editmode) {
            bindToService();
        }
    }

}
