/*
 * A list adapter that draws each Instrument as a row showing name, description, details, a colored
 * enabled or disabled status, and an image. getCount and getView read the list passed to the
 * constructor. That list is held by reference, so outside changes appear on the next refresh.
 * getItem and getItemId both return the position rather than the instrument.
 */
package app.instrument;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import app.chartupdate.LayoutIds;

import nmea.Instrument;

public class InstrumentListAdapter extends BaseAdapter {
    private Activity activity;
    private ArrayList<Instrument> instruments;
    /**
     * Static, so each new adapter replaces it with the inflater from its own activity, and all
     * instances share the last one.
     */
    private static LayoutInflater inflater = null;

    public InstrumentListAdapter(Activity a, ArrayList<Instrument> i) {
        activity = a;
        instruments = i;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        return instruments.size();
    }

    /**
     * Returns the position boxed as an Integer, not the Instrument; callers must look the
     * instrument up in their list.
     */
    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        // Reuses convertView when given. Inflating with a null parent means the layout params from
        // the row's XML root are not applied.
        if (convertView == null)
            vi = inflater.inflate(LayoutIds.instrumentListItem, null);

        TextView title = (TextView) vi.findViewById(app.chartupdate.ViewIds.instrumentName); // title
        TextView desc = (TextView) vi.findViewById(app.chartupdate.ViewIds.instrumentDescription); // description
        TextView ip = (TextView) vi.findViewById(app.chartupdate.ViewIds.instrumentDetails);
        TextView status = (TextView) vi.findViewById(app.chartupdate.ViewIds.instrumentStatus); // status
        ImageView image = (ImageView) vi.findViewById(app.chartupdate.ViewIds.instrumentImage);

        Instrument i = instruments.get(position);

        title.setText(i.getName());
        desc.setText(i.getDescription());
        ip.setText(i.getDetails());

        // Both branches set both the color and the text, so a recycled row never keeps the
        // previous row's status.
        if (i.isEnabled()) {
            status.setTextColor(activity.getResources().getColor(chartupdate.ColorIds.statusEnabled));
            status.setText(activity.getResources().getString(app.chartupdate.ResourceIds.statusEnabled));
        } else {
            status.setTextColor(activity.getResources().getColor(chartupdate.ColorIds.statusDisabled));
            status.setText(activity.getResources().getString(app.chartupdate.ResourceIds.statusDisabled));
        }

        // A null bitmap clears the image view, so a recycled row does not show an old image.
        image.setImageBitmap(i.getImage());
        return vi;
    }
}
