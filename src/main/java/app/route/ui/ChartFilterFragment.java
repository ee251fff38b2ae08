/*
 * Shows a checklist for switching chart subscriptions, whole groups of them, and the two source
 * flags in ChartSettings on and off. onActivityCreated must run first: it installs an empty
 * RowAdapter and fetches the ChartManager singleton and the settings. onResume then rebuilds the
 * rows from ChartManager's status list every time the fragment resumes. buildRows sorts the
 * statuses, inserts a header before each run of equal chart id, and puts the fixed rows on top. A
 * checkbox click writes moduleInView on the status objects, enables the matching ChartNodes or
 * updates a settings flag, and then redraws the list.
 */
package app.route.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import app.fragment.BaseListFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import app.map.ChartInfo;
import app.map.ChartManager;
import app.map.ChartNode;
import app.map.ChartSettings;
import app.chartupdate.DrawableRes;
import app.chartupdate.LayoutIds;
import app.chartupdate.ResourceIds;
import app.chartupdate.ViewIds;
import app.core.GeoUtils;

public class ChartFilterFragment extends BaseListFragment
{
	private ChartManager chartManager = null;
	private ChartSettings settings;
	private boolean twoPane;

	public ChartFilterFragment() {
	}

	/**
	 * Orders rows by groupKey and then by seriesNo, both ascending. Rows that tie return 0, and
	 * Collections.sort is stable, so tied rows keep their input order.
	 */
	private class RowComparator implements Comparator<Row> {
		@Override
		public int compare(Row lhs, Row rhs) {

			if(lhs == rhs)
				return 0;

			if(lhs.groupKey > rhs.groupKey)
				return 1;
			else if(lhs.groupKey < rhs.groupKey)
				return -1;

			if(lhs.seriesNo > rhs.seriesNo)
				return 1;
			else if(lhs.seriesNo < rhs.seriesNo)
				return -1;

			return 0;
		}
	}

	/**
	 * Builds the flat list the adapter shows. Example: statuses with chart ids 5, 3, 5 sort to 3,
	 * 5, 5 and become [ALL, NOAA if offered, header 3, chart 3, header 5, chart 5, chart 5].
	 */
	private ArrayList<Row> buildRows(ArrayList<ChartManager.ChartStatus> subs) {

		// iterate over the chart states
		// and build table rows
		ArrayList<Row> rows = new ArrayList<Row>();
		for(ChartManager.ChartStatus ci : subs) {
			Row row = new Row();
			row.type = Row.ROW_CHART;
			row.seriesNo = ci.type;
			row.sectionTitle = ci.title;
			row.label = ci.name;
			row.groupKey = ci.chartId;
			row.subscription = ci;
			rows.add(row);
		}

		// sort by group then by series
		Collections.sort(rows, new RowComparator());

		// iterate over the sorted rows
		// and insert group header rows when
		// the key changes
		long currentKey = -1;
		// Inserting the header at index i pushes the current chart row to i+1, and the extra i++
		// skips past it. Because currentKey starts at -1, the first row gets a header unless its
		// chart id is itself -1.
		for(int i=0; i<rows.size(); i++) {
			Row currentRow = rows.get(i);
			if(currentRow.groupKey != currentKey) {
				Row sectionRow = new Row();
				sectionRow.type = Row.ROW_GROUP_HEADER;
				// The header takes its title from the first chart row of its group.
				sectionRow.sectionTitle = currentRow.sectionTitle;
				sectionRow.groupKey = currentRow.groupKey;
				sectionRow.subscription = null;
				currentKey = sectionRow.groupKey;

				rows.add(i, sectionRow);
				i++;
			}
		}

		// add the "all charts" row
		Row all = new Row();
		all.type = Row.ROW_ALL;
		all.label = getActivity().getResources().getString(ResourceIds.LABEL_ALL_CHARTS);
		// The fixed rows use -1 keys and are added after the grouping pass, so they never get a
		// header of their own.
		all.groupKey = -1;
		all.seriesNo = -1;
		all.subscription = null;
		rows.add(0, all);

		// don't show the option to turn
		// on and off NOAA charts
		// if they are available
		boolean noaaAvail = GeoUtils.isNoaaAvailable(getActivity());
		// The NOAA row is added only when GeoUtils reports NOAA as not available. It goes at index
		// 1, just below the all-charts row.
		if(noaaAvail == false) {

			// add the NOAA charts row
			Row noaa = new Row();
			noaa.type = Row.ROW_NOAA;
			noaa.label = getActivity().getResources().getString(ResourceIds.LABEL_NOAA_CHARTS);
			noaa.groupKey = -1;
			noaa.seriesNo = -1;
			noaa.subscription = null;
			rows.add(1, noaa);
		}

		return rows;
	}

	@Override
	public void onResume() {
		super.onResume();

		// take the ChartManager data and convert
		// it to table rows
		RowAdapter adapter = (RowAdapter)getListAdapter();
		ArrayList<Row> rows = buildRows(chartManager.getStates());
		adapter.clear();
		adapter.addAll(rows);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		twoPane = getActivity().findViewById(ViewIds.DETAIL_CONTAINER) != null;

		chartManager = ChartManager.getInstance();

		// start with an empty list, the rows are built in onResume
		ArrayList<Row> items = new ArrayList<Row>();

		// setup the list view
		setListAdapter(new RowAdapter(getActivity(), LayoutIds.CHART_FILTER_ROW, items));
		getListView().setCacheColorHint(0);
		getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		// Kept so the click listener can write the all-charts and NOAA flags.
		settings = ChartSettings.getOrCreate(getActivity());
	}

	private class ViewHolder {
		CheckBox checkBox;
		TextView titleView;
		TextView detailView;
		TextView countView;
	}

	/**
	 * One list entry. type decides which fields matter: headers use sectionTitle and groupKey,
	 * chart rows also use label, seriesNo and subscription, and the fixed rows use only label.
	 */
	private class Row {

		public static final int ROW_GROUP_HEADER = 0;
		public static final int ROW_CHART = 1;
		public static final int ROW_ALL = 2;
		public static final int ROW_NOAA = 3;

		int type;
		String sectionTitle;
		String label;
		int seriesNo;
		long groupKey;
		/**
		 * The status object taken from getStates. Clicks write moduleInView directly into this
		 * object, and getView reads it back.
		 */
		ChartManager.ChartStatus subscription;
	}

	private class RowAdapter extends ArrayAdapter<Row>
	{
		public RowAdapter(Context context, int resource, ArrayList<Row> rows) {
			super(context, resource, rows);
		}

		/**
		 * Every row reports itself disabled, so tapping a list item does nothing. All interaction
		 * goes through each row's checkbox listener.
		 */
		@Override
		public boolean isEnabled(int position) {
			return false;
		}

		/**
		 * Enables or disables each loaded chart whose id, type and region match one subscription.
		 * groupKey carries the chart id, subKey the type, and subTitle the row label, which is the
		 * status name.
		 */
		private void setChartsChecked(long groupKey, int subKey, String subTitle, boolean checked) {

			ChartManager mgr = ChartManager.getInstance();
			ArrayList<ChartNode> charts = mgr.getCharts();

			// iterate over the chart list and mark
			// all charts that match the specified subscription
			for(ChartNode chart : charts) {

				ChartInfo info = chart.getOwner().getView().getInfo();
				if(info.getChartId() == groupKey
						&& info.getType() == subKey
						&& info.getRegion().equals(subTitle)) {

					chart.setEnabled(checked);

				}
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;

			// create the view in the list
			if (convertView == null) {

				// inflate the view from xml
				LayoutInflater li = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = li.inflate(LayoutIds.CHART_FILTER_ROW, null);

				// store the UI elements that must be populated
				holder = new ViewHolder();
				holder.checkBox = (CheckBox) convertView.findViewById(ViewIds.ROW_CHECKBOX);
				holder.titleView = (TextView) convertView.findViewById(ViewIds.ROW_TITLE);
				holder.detailView = (TextView) convertView.findViewById(ViewIds.ROW_DETAIL);
				holder.countView = (TextView) convertView.findViewById(ViewIds.ROW_COUNT);

				convertView.setTag(holder);

				// define the callback to change status
				View.OnClickListener listener = new View.OnClickListener() {
					@Override
					public void onClick(View view) {

						CheckBox checkBox = (CheckBox)view;
						Row row = (Row)checkBox.getTag();

						// A header applies its checkbox state to every chart row after it,
						// updating both the status and the matching charts, until the chart id
						// changes or the list ends.
						if(row.type == Row.ROW_GROUP_HEADER) {

							int position = getPosition(row);

							// get the next position
							position++;
							long groupKey = row.groupKey;
							// buildRows always places at least one chart row after a header, so
							// this index is inside the list.
							row = getItem(position);

							// When position reaches getCount, row still holds the last item. The
							// key test can then pass, so the bound test is what ends the loop.
							while(groupKey == row.groupKey
									&& position < getCount()) {

								row.subscription.moduleInView = checkBox.isChecked();
								setChartsChecked(groupKey, row.seriesNo, row.label, checkBox.isChecked());

								// get the next position
								position++;
								if(position < getCount()) {
									row = getItem(position);
								}
							}

						}

						else if(row.type == Row.ROW_CHART) {

							row.subscription.moduleInView = checkBox.isChecked();
							setChartsChecked(row.groupKey, row.seriesNo, row.label, checkBox.isChecked());

						}

						else if(row.type == Row.ROW_ALL) {

							settings.setUseOsm(checkBox.isChecked());

						}

						else if(row.type == Row.ROW_NOAA) {

							settings.setUseNoaa(checkBox.isChecked());

						}

						// Redraws the list so the header's combined state and the chart rows show
						// the new values.
						notifyDataSetChanged();
					}
				};

				// register the callback
				holder.checkBox.setOnClickListener(listener);

			} else
				holder = (ViewHolder) convertView.getTag();

			// update the view elements
			Row row = getItem(position);

			// create the view based on item type
			if(row.type == Row.ROW_GROUP_HEADER) {

				// Sums up the group for the header checkbox. All rows on shows checked, all rows
				// off shows unchecked, and a mix shows the partial drawable while checked.
				// Example: one row on and one row off clears both flags, which selects the partial
				// case.
				int subPosition = getPosition(row);

				// get the next position
				subPosition++;
				long groupKey = row.groupKey;
				Row subRow = getItem(subPosition);

				holder.titleView.setText(subRow.sectionTitle);

				holder.detailView.setVisibility(View.GONE);
				holder.countView.setVisibility(View.GONE);

				boolean checked = true;
				boolean unchecked = true;

				// Walks the group with the same bound logic as the click handler.
				while(groupKey == subRow.groupKey
						&& subPosition < getCount()) {

					if(subRow.subscription.moduleInView == false) {
						checked = false;
					} else {
						unchecked = false;
					}

					// get the next position
					subPosition++;
					if(subPosition < getCount()) {
						subRow = getItem(subPosition);
					}

				}

				if(checked) {
					holder.checkBox.setButtonDrawable(DrawableRes.CHECKBOX_CHECKED);
					holder.checkBox.setChecked(true);
				} else if(unchecked) {
					holder.checkBox.setChecked(false);
				} else {
					holder.checkBox.setButtonDrawable(DrawableRes.CHECKBOX_PARTIAL);
					holder.checkBox.setChecked(true);
				}

				convertView.setPadding(0, 0, 0, 0);
			}

			else if(row.type == Row.ROW_CHART) {

				holder.titleView.setText(row.label);

				holder.detailView.setVisibility(View.GONE);

				holder.countView.setVisibility(View.VISIBLE);
				// count comes from the status and is shown only on chart rows.
				holder.countView.setText(String.valueOf(row.subscription.count));

				holder.checkBox.setButtonDrawable(DrawableRes.CHECKBOX_CHECKED);
				holder.checkBox.setChecked(row.subscription.moduleInView);

				convertView.setBackgroundResource(DrawableRes.ROW_BACKGROUND);
				// 43 is raw pixels, not dp, and indents chart rows under their header.
				convertView.setPadding(43,0,0,0);
			}

			else if(row.type == Row.ROW_ALL) {
				holder.checkBox.setButtonDrawable(DrawableRes.CHECKBOX_CHECKED);
				// The fixed rows read their state fresh from ChartSettings on each bind instead of
				// from the row.
				holder.checkBox.setChecked(ChartSettings.getOrCreate(getActivity()).isUseOsm());

				holder.titleView.setText(row.label);

				holder.detailView.setVisibility(View.VISIBLE);
				// When checked, the detail text adds a second line under the summary.
				if(holder.checkBox.isChecked()) {
					holder.detailView.setText(getActivity().getResources().getString(ResourceIds.LABEL_SOURCE_SUMMARY)
							+ "\n" + getActivity().getResources().getString(ResourceIds.LABEL_SOURCE_DETAIL));
				} else {
					holder.detailView.setText(getActivity().getResources().getString(ResourceIds.LABEL_SOURCE_SUMMARY));
				}

				holder.countView.setVisibility(View.GONE);

				convertView.setPadding(0, 0, 0, 0);
			}

			else if(row.type == Row.ROW_NOAA) {
				holder.titleView.setText(row.label);

				holder.detailView.setVisibility(View.VISIBLE);
				holder.detailView.setText(getActivity().getResources().getString(ResourceIds.LABEL_SOURCE_SUMMARY));

				holder.countView.setVisibility(View.GONE);

				holder.checkBox.setButtonDrawable(DrawableRes.CHECKBOX_CHECKED);
				holder.checkBox.setChecked(ChartSettings.getOrCreate(getActivity()).isUseNoaa());

				convertView.setPadding(0, 0, 0, 0);
			}

			// The text is cleared so only the drawable shows. The tag is reset so the shared
			// listener acts on the row now bound.
			holder.checkBox.setText("");
			holder.checkBox.setTag(row);

			holder.titleView.setClickable(false);
			holder.detailView.setClickable(false);
			holder.countView.setClickable(false);

			return convertView;
		}
	}
}
