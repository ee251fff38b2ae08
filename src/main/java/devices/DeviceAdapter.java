package devices;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Rows of Bluetooth devices, each showing its name and address; the row of the selected address is
 * the one that the list checks.
 */
public class DeviceAdapter extends ArrayAdapter<BluetoothDevice> {
    /**
     * Empty, so no row matches until an address is set.
     */
    private String selectedAddress = "";

    public DeviceAdapter(Activity activity, ArrayList<BluetoothDevice> devices) {
        super(activity, android.R.layout.simple_list_item_single_choice, devices);
    }

    public void setSelectedAddress(String address) {
        selectedAddress = address;
    }

    /** The position of the device with the selected address, or -1. */
    public int getSelectedPosition() {
        for (int i = 0; i < getCount(); i++) {
            // A device is matched by address alone.
            if (getItem(i).getAddress().equals(selectedAddress)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The single-choice layout's root is a text view, which this cast relies on.
        TextView row = (TextView) super.getView(position, convertView, parent);
        BluetoothDevice device = getItem(position);
        String name = device.getName();
        // Devices without a name show only their address.
        row.setText((name == null ? "" : name + "\n") + device.getAddress());
        return row;
    }
}
