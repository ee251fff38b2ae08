/*
 * Lists the saved connections and sends the user to screens that add, edit or delete them. Each
 * onResume reloads the list from ConnectionManager, so changes made in the add and edit screens
 * show on return. A tap or long tap opens a dialog with Delete, Close and, for types 1, 2 and 4,
 * Edit, which starts the Bluetooth or network screen with edit-mode extras. Listing type 2 entries
 * and opening the network form both require the activation code number from ActCodeStore to match
 * one of four values; adding Bluetooth first requests the connect and scan permissions on Android
 * 12 and later.
 */
package com.seltefen.connection;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import app.actcode.ActCodeStore;
import app.actcode.DeviceId;
import app.chartupdate.IntegerIds;
import app.chartupdate.LayoutIds;
import app.chartupdate.ResourceIds;
import app.chartupdate.ViewIds;
import app.instrument.ConnectionAdapter;
import chart.label.BaseLabel;
import chart.label.BaseSymbol;
import chart.label.BluetoothConnection;
import chart.label.ConnectionManager;

public class ConnectionSettingsActivity extends Activity {

    private ConnectionManager connectionStore;
    private ListView connectionList;
    private ConnectionAdapter adapter;

    private ArrayList<BaseLabel> loadConnections() {
        List<BaseLabel> connections = connectionStore.getConnections();
        // The store's list is copied so that the trimming below leaves the store untouched; the
        // store must hold at least two entries, or subList throws.
        ArrayList<BaseLabel> list = new ArrayList<BaseLabel>(connections);

        // The first two connections are not listed
        list.subList(0, 2).clear();

        // Extended connections are only listed for these activation codes
        int instrumentversion = ActCodeStore.getInstance().getActCodeNumber(getPackageName(), DeviceId.getDeviceId2(this),
                this.getResources().getInteger(IntegerIds.productCode));
        // When the code matches none of the four values, type 2 entries are removed; i advances
        // only when nothing is removed, because a removal shifts the next entry into index i.
        if (instrumentversion != 0x011000 && instrumentversion != 0x019002 && instrumentversion != 0x011001 && instrumentversion != 0x019003) {
            for (int i=0;i<list.size();) {
                if (list.get(i).getType() == 2) {
                    list.remove(i);
                } else {
                    i++;
                }
            }
        }

        return list;
    }

    /**
     * Removes the connection from both the store and the adapter, so the list updates without a
     * reload, then shows its name in a toast.
     */
    private void deleteConnection(BaseLabel connection) {
        connectionStore.removeConnection(connection);
        adapter.remove(connection);
        adapter.notifyDataSetChanged();

        String message = getResources().getString(ResourceIds.connectionDeleted) + ": " + connection.getName();
        Toast toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG);
        toast.show();
    }

    /**
     * Type 1 opens the Bluetooth screen; types 2 and 4 open the network form with name, host,
     * port, enabled flag and type as extras; any other type does nothing.
     */
    protected void openConnectionForEdit(final BaseLabel connection) {
        // 1 = Bluetooth, 2 = TCP, 4 = UDP
        if (connection.getType() == 1) {
            BluetoothConnection gps = (BluetoothConnection)connection;

            Intent intent = new Intent(this, AddBtConnectionActivity2.class);

            intent.putExtra("ConnectionEditMode", true);
            intent.putExtra("ConnectionEditName", gps.getName());
            intent.putExtra("ConnectionEditEnabled", gps.isEnabled());
            startActivity(intent);
        } else if (connection.getType() == 2
                || connection.getType() == 4) {
            BaseSymbol tcp = (BaseSymbol)connection;

            Intent intent = new Intent(this, AddTcpConnectionActivity.class);

            intent.putExtra("ConnectionEditMode", true);
            intent.putExtra("ConnectionEditName", tcp.getName());
            intent.putExtra("ConnectionEditIp", tcp.getHost());
            intent.putExtra("ConnectionEditPort", tcp.getPort());
            intent.putExtra("ConnectionEditEnabled", tcp.isEnabled());
            intent.putExtra("ConnectionEditType", tcp.getType());
            startActivity(intent);
        }
    }

    protected void showConnectionMenu(final BaseLabel connection) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(ResourceIds.connectionLabel) + ": " + connection.getName()).setTitle(getResources().getString(ResourceIds.connectionMenuTitle));
        builder.setInverseBackgroundForced(false);

        // Other types get no Edit button but can still be deleted.
        if (connection.getType() == 1
                || connection.getType() == 2
                || connection.getType() == 4) {
            builder.setNegativeButton(ResourceIds.edit, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    openConnectionForEdit(connection);
                }
            });
        }
        builder.setPositiveButton(ResourceIds.close, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User cancelled the dialog
            }
        });
        builder.setNeutralButton(ResourceIds.delete, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                deleteConnection(connection);
            }
        });
        // Create the AlertDialog
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public void openBluetoothConnection() {
        Intent intent = new Intent(this, AddBtConnectionActivity2.class);
        startActivity(intent);
    }

    /**
     * On S and later, if either permission is denied, both are requested under request code 2 and
     * nothing opens on this click, so the user taps again after granting.
     */
    public void onAddBtConnectionButtonClick(View view) {
        // Android >= S Bluetooth permission handling
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if ((ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_DENIED)
                    || (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_DENIED)) {
                // Request missing permissions
                String[] permissions = new String[]{Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN};
                ActivityCompat.requestPermissions(this, permissions, 2);
                return;
            }
        }
        openBluetoothConnection();
    }

    /**
     * The form also creates UDP and extended connections; without a matching code an information
     * dialog is shown instead, and only while the activity is not finishing.
     */
    public void onAddTcpConnectionButtonClick(View view) {
        // TCP connections are only available for these activation codes
        int instrumentversion = ActCodeStore.getInstance().getActCodeNumber(getPackageName(), DeviceId.getDeviceId2(this),
                this.getResources().getInteger(IntegerIds.productCode));
        if (instrumentversion != 0x011000 && instrumentversion != 0x019002 && instrumentversion != 0x011001 && instrumentversion != 0x019003) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getResources().getString(ResourceIds.featureNotAvailableMessage)).setTitle(getResources().getString(ResourceIds.featureNotAvailableTitle));
            builder.setPositiveButton(ResourceIds.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // User cancelled the dialog
                }
            });
            if (!isFinishing()) builder.show();
            return;
        }

        Intent intent = new Intent(this, AddTcpConnectionActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(LayoutIds.connectionSettings);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Store, adapter and listeners are rebuilt on every resume so that changes from the child
        // screens appear.
        connectionStore = ConnectionManager.getInstance(this);
        adapter = new ConnectionAdapter(this, LayoutIds.connectionListItem, loadConnections());

        connectionList = (ListView) findViewById(ViewIds.connectionList);
        connectionList.setAdapter(adapter);
        connectionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showConnectionMenu(adapter.getItem(position));
            }
        });
        // A long tap does the same as a tap; returning true consumes the event.
        connectionList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                showConnectionMenu(adapter.getItem(position));
                return true;
            }
        });
    }
}
