/*
 * Lists waypoint groups, the user group and the pages of each visible database, ordered
 * user-defined first and then by label. Each row shows the group's waypoint count and a checkbox
 * that sets its visibility right away. onActivityCreated attaches an empty adapter, and
 * refreshList refills it from WaypointManager on every onResume.
 */
package app.route.ui;

import app.fragment.BaseListFragment;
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
import app.waypoint.WaypointGroup;
import app.waypoint.WaypointManager;
import app.waypoint.WptDatabase;

/**
 * List fragment showing the waypoint groups together with their visibility
 *
 */
public class WaypointListFragment extends BaseListFragment
{
	/**
	 * Orders user-defined groups before all others and then by label; the identity check returns 0
	 * early for the same object.
	 */
	private class NameComparator implements Comparator<WaypointGroup>
	{
		public int compare(WaypointGroup wpt1, WaypointGroup wpt2)
		{
			if (wpt1 == wpt2)
				return 0;
			boolean user1 = wpt1.isUserDefined();
			boolean user2 = wpt2.isUserDefined();
			if (user1 && ! user2)
				return -1;
			else if (! user1 && user2)
				return 1;
			return wpt1.getLabel().compareTo(wpt2.getLabel());
		}

	}

	private class ViewHolder
	{
		TextView	nameText;
		TextView	countText;
		CheckBox	checkBox;
	}

	private class WaypointAdapter extends ArrayAdapter<WaypointGroup>
	{
		public WaypointAdapter(Context context, int textViewResourceId,
				ArrayList<WaypointGroup> objects)
		{
			super(context, textViewResourceId, objects);
		}

		/**
		 * Rows are recycled through a ViewHolder stored as the view's tag. The checkbox listener
		 * is attached once per inflated row, so it reads the group from the checkbox tag, which is
		 * reset on every bind to the current item. A recycled row therefore toggles the group it
		 * now shows, not the one it was created for.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;

			if (convertView == null)
			{
				LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(LayoutIds.waypointGroupItem, null);

				holder = new ViewHolder();
				holder.checkBox = (CheckBox)convertView.findViewById(ViewIds.groupCheckBox);
				holder.nameText = (TextView)convertView.findViewById(ViewIds.groupName);
				holder.countText = (TextView)convertView.findViewById(ViewIds.groupCount);
				convertView.setTag(holder);

				holder.checkBox.setOnClickListener(new View.OnClickListener()
					{

						@Override
						public void onClick(View v)
						{
							CheckBox cbx = (CheckBox)v;
							WaypointGroup group = (WaypointGroup)cbx.getTag();
							group.setVisible(cbx.isChecked());
						}
					});
			} else
			{
				holder = (ViewHolder)convertView.getTag();
			}

			WaypointGroup item = getItem(position);
			holder.checkBox.setChecked(item.isVisible());
			holder.checkBox.setTag(item);
			holder.nameText.setText(item.getLabel());
			holder.countText.setText(String.valueOf(item.getWaypointCount()));
			// The name and count views are made non-clickable and non-focusable, which leaves the
			// checkbox as the only control in the row.
			holder.nameText.setClickable(false);
			holder.nameText.setFocusable(false);
			holder.countText.setClickable(false);
			holder.countText.setFocusable(false);

			return convertView;
		}

	}

	private WaypointAdapter		adapter;

	private boolean				isTwoPane;
	private WaypointManager		waypointManager;

	/**
	 * The user group is always added first, even if empty; pages of hidden databases are left out.
	 * A database turned visible elsewhere shows up on the next refresh.
	 */
	private ArrayList<WaypointGroup> loadWaypoints()
	{
		waypointManager = WaypointManager.getInstance();
		ArrayList<WaypointGroup> groups = new ArrayList<>();
		groups.add(waypointManager.getUserGroup());
		for (WptDatabase db: waypointManager.getDatabases())
			if (db.isVisible())
				groups.addAll(db.getPages());;

		return groups;
	}

	@Override
	public void onResume()
	{
		super.onResume();

		refreshList();
	}

	/**
	 * Needs the adapter set in onActivityCreated, which runs before onResume. The list is cleared
	 * and refilled each time rather than diffed, so group order and counts always follow the
	 * manager's current data.
	 */
	public void refreshList()
	{
		WaypointAdapter adap = (WaypointAdapter)getListAdapter();
		ArrayList<WaypointGroup> data = loadWaypoints();

		adap.clear();
		adap.addAll(data);
		adap.sort(new NameComparator());

		adap.notifyDataSetChanged();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// True when the host activity's layout has a detail container, i.e. a two-pane layout.
		isTwoPane = getActivity().findViewById(ViewIds.detailContainer) != null;

		waypointManager = WaypointManager.getInstance();

		ArrayList<WaypointGroup> data = new ArrayList<>();
		// Starts with an empty list; the first onResume fills it.
		adapter = new WaypointAdapter(getActivity(), LayoutIds.waypointGroupItem, data);
		setListAdapter(adapter);

		getListView().setCacheColorHint(0);
	}

}
