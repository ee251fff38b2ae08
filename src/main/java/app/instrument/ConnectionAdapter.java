/*
 * An array adapter that shows BaseLabel connections in a dropdown, each row with the label's icon
 * and name. The same list object is handed to the superclass and kept in items, so getDropDownView
 * indexes exactly the objects the adapter displays. The closed, collapsed view is left to
 * ArrayAdapter's default rendering.
 */
package app.instrument;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import chart.label.BaseLabel;

public class ConnectionAdapter extends ArrayAdapter<BaseLabel> {

    private Activity activity;
    /**
     * This is the same list reference given to super, so changes made through either one are seen
     * by both.
     */
    ArrayList<BaseLabel> items;

    public ConnectionAdapter(Activity activity, int resource, ArrayList<BaseLabel> objects) {
        super(activity, resource, objects);
        this.activity = activity;
        this.items = objects;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Inflate your custom layout if not already inflated
        if (convertView == null) {
            // Inflates against parent without attaching, so the row gets the parent's layout
            // params while the dropdown adds it itself.
            convertView = activity.getLayoutInflater().inflate(app.chartupdate.LayoutIds.connectionDropdownItem, parent, false);
        }

        // position must be a valid index into items, otherwise get throws.
        BaseLabel item = items.get(position);

        // Populate your custom layout with data
        ImageView imageView = convertView.findViewById(app.chartupdate.ViewIds.connectionIcon);
        TextView textView = convertView.findViewById(app.chartupdate.ViewIds.connectionName);

        imageView.setImageResource(item.getIconResource());
        textView.setText(item.getName());

        return convertView;
    }
}
