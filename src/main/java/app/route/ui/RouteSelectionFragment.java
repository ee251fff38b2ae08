/*
 * Lists the app's waypoint databases, sorted by English name, with a checkbox on each row that
 * switches the database's visibility. The list starts empty in onActivityCreated and is refilled
 * from WaypointManager on every resume, so visibility changes made elsewhere are shown when the
 * screen comes back. Rows themselves are disabled; only the checkbox reacts to input.
 */
package app.route.ui;

import androidx.fragment.app.ListFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Comparator;

import app.chartupdate.LayoutIds;
import app.chartupdate.ViewIds;
import app.core.LanguageLookup;
import app.waypoint.WaypointManager;
import app.waypoint.WptDatabase;

public class RouteSelectionFragment extends ListFragment {

    private SelectionAdapter selectionAdapter;
    private WaypointManager routeManager;

    /**
     * Orders databases by their English name; a database compared with itself returns 0 at once.
     */
    private class NameComparator implements Comparator<WptDatabase> {
        @Override
        public int compare(WptDatabase a, WptDatabase b) {
            if (a == b)
                return 0;

            return a.getString(LanguageLookup.Language.ENGLISH).compareTo(b.getString(LanguageLookup.Language.ENGLISH));
        }
    }

    private class CheckRowHolder {
        public TextView nameView;
        public TextView numberView;
        public CheckBox checkBox;
    }

    private class SelectionAdapter extends ArrayAdapter<WptDatabase> {

        public SelectionAdapter(Context context, int resource, ArrayList<WptDatabase> objects) {
            super(context, resource, objects);
        }

        @Override
        public boolean isEnabled(int position) {
            // No row is selectable; input goes only to the row's checkbox.
            return false;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View            theView;
            CheckRowHolder  rowHolder;

            if (convertView == null) {
                theView = ((LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(LayoutIds.database_row, null);
                rowHolder = new CheckRowHolder();
                rowHolder.checkBox = (CheckBox)theView.findViewById(ViewIds.db_check);
                rowHolder.nameView = (TextView)theView.findViewById(ViewIds.db_name);
                rowHolder.numberView = (TextView)theView.findViewById(ViewIds.db_count);
                theView.setTag(rowHolder);

                // The listener is attached once per inflated row and reads its database from the
                // checkbox tag. getView sets that tag again on every call, so a recycled row
                // always toggles the database it currently shows.
                rowHolder.checkBox.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        CheckBox        cb = (CheckBox)view;
                        WptDatabase     wptDB = (WptDatabase)cb.getTag();

                        wptDB.setVisible(cb.isChecked());
                        // Redraws the rows so they match the database's new visibility.
                        notifyDataSetChanged();
                    }
                });
            }
            else {
                theView = convertView;
                rowHolder = (CheckRowHolder)theView.getTag();
            }

            WptDatabase     rDatabase = getItem(position);

            rowHolder.nameView.setText(rDatabase.getString(LanguageLookup.Language.ENGLISH));
            rowHolder.numberView.setText(String.valueOf(rDatabase.getPageCount()));

            rowHolder.checkBox.setChecked(rDatabase.isVisible());
            rowHolder.checkBox.setText("");
            rowHolder.checkBox.setTag(rDatabase);
            rowHolder.nameView.setClickable(false);
            rowHolder.numberView.setClickable(false);

            return theView;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // add databases to selectionAdapter
        SelectionAdapter adapter = (SelectionAdapter)getListAdapter();
        // Called after onActivityCreated, which set routeManager; clearing first stops databases
        // appearing twice across resumes.
        ArrayList<WptDatabase> dbList = routeManager.getDatabases();
        adapter.clear();
        adapter.addAll(dbList);
        adapter.sort(new NameComparator());
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        routeManager = WaypointManager.getInstance();

        ArrayList<WptDatabase>      pairedDevices = new ArrayList<WptDatabase>();
        selectionAdapter = new RouteSelectionFragment.SelectionAdapter(getActivity(), LayoutIds.database_row, pairedDevices);
        setListAdapter(selectionAdapter);
        getListView().setCacheColorHint(0);
    }
}
