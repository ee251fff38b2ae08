/*
 * Lists the charts whose subscription is in view, lets the user select one, and routes that
 * selection to info, legend, description text or a result for the caller. buildChartItems builds
 * the list from ChartManager's charts and statuses, and ChartAdapter is built over that same list.
 * selectedGuid holds the selection: it is restored from saved state or the "ChartGUID" argument,
 * saved in onSaveInstanceState, and reconciled by refreshList. In a two-pane layout the detail
 * fragments replace the contents of the detail container; otherwise separate activities are
 * started. Selecting or toggling a chart returns its GUID through setResult and finishes the
 * activity.
 */
package app.route.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NavUtils;
import androidx.fragment.app.FragmentTransaction;
import app.fragment.BaseListFragment;

import com.seltefen.stwingpsmarinelibrary.ChartInfoActivity;
import com.seltefen.stwingpsmarinelibrary.ChartUpdatesActivity;
import com.seltefen.stwingpsmarinelibrary.LegendActivity;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.UUID;

import app.map.ChartInfo;
import app.map.ChartManager;
import app.map.ChartNode;
import app.map.ChartSettings;
import app.map.DkwMapLoader;
import app.map.MapProjection;
import app.chartupdate.DrawableRes;
import app.chartupdate.LayoutIds;
import res.MenuIds;
import app.chartupdate.ResourceIds;
import app.chartupdate.ViewIds;
import app.core.StorageFile;

public class ChartListFragment extends BaseListFragment {

	private ChartManager chartManager;
	private ChartAdapter adapter;
	/**
	 * The current selection, where null means none. The menu actions and the detail views all act
	 * on this id.
	 */
	private UUID selectedGuid = null;
	/**
	 * getView indexes this field directly, so it must hold the same items, in the same order, as
	 * the adapter.
	 */
	private ArrayList<ChartItem> chartItems;
	private boolean twoPane;


	public ChartListFragment() {
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// On a new instance this runs before onActivityCreated, so adapter is still null and only
		// the selection step can run. The full rebuild happens once the adapter exists.
		refreshList();
	}

	/**
	 * Returns RESULT_OK with 1 under "chartManagerResult" and the GUID string under
	 * "chartManagerChart", then closes the activity. Without a selection it does nothing.
	 */
	private void finishWithSelection() {

		if (selectedGuid != null) {

			// return the currently selected chart and return
			Intent selectResult = new Intent();

			selectResult.putExtra("chartManagerResult", 1);
			selectResult.putExtra("chartManagerChart", selectedGuid.toString());

			getActivity().setResult(Activity.RESULT_OK, selectResult);
			getActivity().finish();
		}
	}

	/**
	 * Pairs each chart with the first status that matches its id, type and region, enables or
	 * disables the chart to match, and keeps only charts whose status is in view. A chart with no
	 * matching status is neither kept nor changed.
	 */
	private ArrayList<ChartItem> buildChartItems(ArrayList<ChartNode> charts, ArrayList<ChartManager.ChartStatus> subscriptions) {

		ArrayList<ChartItem> chartItems;

		// iterate over the charts
		chartItems = new ArrayList<ChartItem>();
		// Loops over a snapshot copy of the manager's chart list.
		for(ChartNode chart : new ArrayList<>(charts)) {
			ChartInfo info = chart.getOwner().getView().getInfo();

			// look up the subscription status for this chart
			boolean found = false;
			boolean inView = false;
			for(ChartManager.ChartStatus sub : subscriptions) {
				if(info.getChartId() == sub.chartId
						&& info.getType() == sub.type
						&& info.getRegion().equals(sub.name)) {

					found = true;
					inView = sub.moduleInView;
					chart.setEnabled(inView);

					break;
				}
			}

			// add the chart if its subscription is in view
			if(found && inView) {

				ChartItem ci = new ChartItem();
				ci.title = info.getNameValue();
				ci.number = info.getType();
				ci.chartId = info.getChartId();
				ci.chart = chart;
				chartItems.add(ci);
			}
		}

		// sort by title
		Collections.sort(chartItems, new ChartItemComparator());

		return chartItems;
	}

	/**
	 * Linear search by the chart info id. Returns null for a GUID that is not in the current
	 * filtered list.
	 */
	private ChartItem findChartItem(UUID guid) {
		for(ChartItem item : chartItems) {
			UUID thisGuid = item.chart.getOwner().getView().getInfo().getId();
			if(thisGuid.equals(guid)) {
				return item;
			}
		}
		return null;
	}

	private void showSelectedInfo() {
		if(selectedGuid != null) {
			showChartInfo(selectedGuid);
		}
	}

	private void showSelectedLegend() {
		// Launch the legend activity for the selected chart
		if(selectedGuid != null) {
			showChartLegend(selectedGuid);
		}
	}

	/**
	 * Shows the chart's header title text: in two-pane mode through a ChartDescriptionFragment in
	 * the detail container, otherwise through ChartUpdatesActivity. It expects selectedGuid to be
	 * set, and the menu enables this item only when it is.
	 */
	private void showSelectedUpdates() {
		if(twoPane) {

			FrameLayout flc = (FrameLayout)getActivity().findViewById(ViewIds.DETAIL_CONTAINER);
			// The container may start hidden, so it is made visible before the fragment goes in.
			if(flc.getVisibility() == View.GONE)
				flc.setVisibility(View.VISIBLE);

			ChartDescriptionFragment fragment = new ChartDescriptionFragment();
			Bundle args = new Bundle();
			args.putString("ChartGUID", selectedGuid.toString());
			fragment.setArguments(args);

			FragmentTransaction ft = getFragmentManager().beginTransaction();
			ft.replace(ViewIds.DETAIL_CONTAINER, fragment);
			ft.commit();

		} else {
			Intent showInfo = new Intent();
			showInfo.setClass(getActivity(), ChartUpdatesActivity.class);
			showInfo.putExtra("ChartGUID", selectedGuid.toString());
			startActivity(showInfo);
		}
	}

	private void toggleSelectedChart() {
		// If a chart is selected and it is not already the manager's active chart, it becomes
		// active and its GUID is returned to the caller. In every other case, no selection or the
		// chart already active, the active chart is cleared and the activity closes without a
		// result being set here.
		if(selectedGuid != null && (chartManager.getSelected() != chartManager.findChart(selectedGuid))) {

			// set this chart to be the active chart
			chartManager.selectChart(selectedGuid);
			finishWithSelection();

		} else {

			// unselect the selected chart
			chartManager.selectChart(null);

			// return control to the map
			getActivity().finish();
		}
	}

	/**
	 * Uses the same two-pane or activity split as showSelectedUpdates, but for the info view.
	 */
	private void showChartInfo(UUID guid) {
		if(twoPane) {

			FrameLayout flc = (FrameLayout)getActivity().findViewById(ViewIds.DETAIL_CONTAINER);
			if(flc.getVisibility() == View.GONE)
				flc.setVisibility(View.VISIBLE);

			ChartInfoFragment fragment = ChartInfoFragment.newInstance(guid);
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			ft.replace(ViewIds.DETAIL_CONTAINER, fragment);
			ft.commit();

		} else {
			Intent showInfo = new Intent();
			showInfo.setClass(getActivity(), ChartInfoActivity.class);
			showInfo.putExtra("ChartGUID", guid.toString());
			startActivity(showInfo);
		}
	}

	private void showChartLegend(UUID guid) {
		if(twoPane) {

			FrameLayout flc = (FrameLayout)getActivity().findViewById(ViewIds.DETAIL_CONTAINER);
			if(flc.getVisibility() == View.GONE)
				flc.setVisibility(View.VISIBLE);

			// create the fragment
			ChartLegendFragment fragment = new ChartLegendFragment();
			Bundle args = new Bundle();
			args.putString("ChartGUID", guid.toString());
			fragment.setArguments(args);
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			ft.replace(ViewIds.DETAIL_CONTAINER, fragment);
			ft.commit();

		} else {

			Intent showLegend = new Intent(getActivity(), LegendActivity.class);
			showLegend.putExtra("ChartGUID", guid.toString());
			startActivity(showLegend);

		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Two-pane mode is detected by the detail container being present in the activity's
		// layout.
		twoPane = getActivity().findViewById(ViewIds.DETAIL_CONTAINER) != null;

		// show the "no charts" in the empty list view
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View emptyView = inflater.inflate(LayoutIds.EMPTY_VIEW, null);
		TextView emptyText = (TextView)emptyView.findViewById(ViewIds.EMPTY_TEXT);
		((ViewGroup)getListView().getParent()).addView(emptyView);
		emptyText.setText(getActivity().getResources().getString(ResourceIds.NO_CHARTS_MESSAGE));

		chartManager = ChartManager.getInstance();
		// Must be built before the adapter, because ChartAdapter's constructor hands this list to
		// ArrayAdapter.
		chartItems = buildChartItems(chartManager.getCharts(), chartManager.getStates());

		// setup the list view
		getListView().setEmptyView(emptyView);
		adapter = new ChartAdapter(getActivity(), LayoutIds.CHART_ITEM);
		setListAdapter(adapter);
		getListView().setCacheColorHint(0);
		getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		// restore the selected chart GUID
		if(savedInstanceState != null) {
			// see if we have a selected chart
			String guidString = savedInstanceState.getString("SelectedChartGUID");
			selectedGuid = guidString != null && guidString.length() > 0 ?
					UUID.fromString(guidString) : null;
		} else {
			Bundle args = getArguments();
			if(args != null) {
				// see if we have a selected chart
				String guidString = args.getString("ChartGUID");
				selectedGuid = guidString != null && guidString.length() > 0 ?
						UUID.fromString(guidString) : null;
				// Cleared so the argument's selection is applied only once.
				args.clear();
			}
		}

		// check if a chart is selected
		if(selectedGuid != null) {
			// If the GUID is not in the filtered list, item is null and getPosition returns -1.
			ChartItem item = findChartItem(selectedGuid);
			int position = adapter.getPosition(item);
			getListView().setItemChecked(position, true);
			// Scrolls so the selected row sits 20 px from the top of the list.
			getListView().setSelectionFromTop(position, 20);

			// make sure we have spot to display the info
			// then show it
			if(twoPane)
				showChartInfo(selectedGuid);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// enable options menu
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(MenuIds.CHART_LIST, menu);

		// If the list has a checked row but selectedGuid is unset, the selection is taken from
		// that row's chart owner.
		if(getListView() != null && getListView().getCheckedItemPosition() != -1) {

			// get the selected chart from this checked element
			int position = getListView().getCheckedItemPosition();
			ChartItem item = (ChartItem)getListView().getItemAtPosition(position);
			if(selectedGuid == null) {
				MapProjection proj = item.chart.getOwner();
				selectedGuid = proj != null ?
						proj.getView().getInfo().getId() : null;
			}
		}

		boolean enableInfo = false;
		boolean enableLegend = false;
		boolean enableSelect = false;
		boolean enableUpdates = false;
		if(selectedGuid != null) {

			ChartManager mgr = ChartManager.getInstance();
			ChartNode chart = mgr.findChart(selectedGuid);

			// enable/disable the legend option
			String chartFile = chart.getOwner().getView().getInfo().getLegendFileName();
			StorageFile f = new StorageFile(ChartSettings.getInstance().getCurrentDir(), chartFile);
			enableLegend = (chartFile.length() > 0 && f.exists());

			// enable/disable the select options
			enableInfo = true;
			// Select and toggle share one flag, because both need a renderable chart.
			enableSelect = chart.isRenderable();

			// have a textual description
			enableUpdates = (chart.getOwner().getView().getHeader().getTitle().length() > 0);
		}

		menu.findItem(ViewIds.MENU_LEGEND).setEnabled(enableLegend);
		menu.findItem(ViewIds.MENU_INFO).setEnabled(enableInfo);
		menu.findItem(ViewIds.MENU_SELECT).setEnabled(enableSelect);
		menu.findItem(ViewIds.MENU_TOGGLE).setEnabled(enableSelect);
		menu.findItem(ViewIds.MENU_UPDATES).setEnabled(enableUpdates);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			NavUtils.navigateUpFromSameTask(getActivity());
			return true;
		}

		if (item.getItemId() == ViewIds.MENU_LEGEND) {

			showSelectedLegend();

			return true;
		}

		if (item.getItemId() == ViewIds.MENU_INFO) {

			showSelectedInfo();

			return true;
		}

		if (item.getItemId() == ViewIds.MENU_SELECT) {

			finishWithSelection();

			return true;
		}

		if (item.getItemId() == ViewIds.MENU_TOGGLE) {

			toggleSelectedChart();

			return true;
		}

		if (item.getItemId() == ViewIds.MENU_UPDATES) {

			showSelectedUpdates();

			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		boolean enableInfo = false;
		boolean enableLegend = false;
		boolean enableSelect = false;
		boolean enableUpdates = false;
		// Applies the same rules as onCreateOptionsMenu, but also requires the GUID to still
		// resolve, so a stale selection disables every item.
		if(selectedGuid != null && ChartManager.getInstance().findChart(selectedGuid) != null) {

			ChartManager mgr = ChartManager.getInstance();
			ChartNode chart = mgr.findChart(selectedGuid);

			// enable/disable the legend option
			String chartFile = chart.getOwner().getView().getInfo().getLegendFileName();
			StorageFile f = new StorageFile(ChartSettings.getInstance().getCurrentDir(), chartFile);
			enableLegend = (chartFile.length() > 0 && f.exists());

			// enable/disable the select options
			enableInfo = true;
			enableSelect = chart.isRenderable();

			// have a textual description
			enableUpdates = (chart.getOwner().getView().getHeader().getTitle().length() > 0);
		}

		menu.findItem(ViewIds.MENU_LEGEND).setEnabled(enableLegend);
		menu.findItem(ViewIds.MENU_INFO).setEnabled(enableInfo);
		menu.findItem(ViewIds.MENU_SELECT).setEnabled(enableSelect);
		menu.findItem(ViewIds.MENU_TOGGLE).setEnabled(enableSelect);
		menu.findItem(ViewIds.MENU_UPDATES).setEnabled(enableUpdates);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if(selectedGuid != null) {
			outState.putString("SelectedChartGUID", selectedGuid.toString());
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		ChartItem ci = (ChartItem)getListView().getItemAtPosition(position);
		MapProjection proj = ci.chart.getOwner();
		// A chart without an owner clears the selection.
		selectedGuid = proj != null ?
				proj.getView().getInfo().getId() : null;
		// Invalidating the menu makes onPrepareOptionsMenu re-check the items for the new
		// selection.
		ActivityCompat.invalidateOptionsMenu(getActivity());

		getListView().setItemChecked(position, true);

		// make sure we have a spot to display the detail
		if(twoPane)
			showChartInfo(selectedGuid);
	}

	public boolean hasSelection() {
		return selectedGuid != null;
	}

	/**
	 * Rebuilds the items from the manager's current data, then reconciles the selection.
	 * buildChartItems disables charts whose status is out of view, so a chart that is disabled or
	 * gone loses its checked row. Otherwise its new position is checked.
	 */
	public void refreshList() {

		if(adapter != null) {
			chartManager = ChartManager.getInstance();
			chartItems = buildChartItems(chartManager.getCharts(), chartManager.getStates());
			adapter.clear();
			adapter.addAll(chartItems);
			adapter.notifyDataSetChanged();
		}

		if(selectedGuid != null) {

			ChartNode chart = ChartManager.getInstance().findChart(selectedGuid);
			// A GUID that no longer resolves to a chart is dropped like a filtered one.
			if(chart == null || !chart.isEnabled()) {

				// if we filtered the selected chart
				// make sure we unselect it
				selectedGuid = null;
				int position = getListView().getCheckedItemPosition();
				getListView().setItemChecked(position, false);

			} else {

				// make sure the selected chart is checked
				ChartItem item = findChartItem(selectedGuid);
				int position = adapter.getPosition(item);
				getListView().setItemChecked(position, true);

			}
		}
	}

	// holds the views of a chart list row
	private class ViewHolder {
		CheckBox checkBox;
		TextView titleView;
		TextView dateView;
	}

	// adapts the chart items for display in a list view
	private class ChartAdapter extends ArrayAdapter<ChartListFragment.ChartItem> {

		public ChartAdapter(Context context, int resource) {
			// Hands the chartItems list held at construction time to ArrayAdapter. Later clear and
			// addAll calls refill that list object.
			super(context, resource, chartItems);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;

			// create the view in the list
			if (convertView == null) {

				// inflate the view from xml
				LayoutInflater li = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = li.inflate(LayoutIds.CHART_ITEM, null);

				// store the UI elements that must be populated
				holder = new ViewHolder();
				holder.checkBox = (CheckBox) convertView.findViewById(ViewIds.ITEM_CHECKBOX);
				holder.titleView = (TextView) convertView.findViewById(ViewIds.ITEM_TITLE);
				holder.dateView = (TextView) convertView.findViewById(ViewIds.ITEM_DATE);

				// let the list view item handle selection
				LinearLayout rowLayout = (LinearLayout) convertView.findViewById(ViewIds.ITEM_ROW);
				// Making the row layout non-clickable sends taps to onListItemClick, while the
				// checkbox keeps its own listener.
				rowLayout.setClickable(false);
				convertView.setTag(holder);

				// define the callback to change status
				View.OnClickListener listener = new View.OnClickListener() {
					@Override
					public void onClick(View view) {

						CheckBox checkBox = (CheckBox)view;
						ChartItem item = (ChartItem)checkBox.getTag();
						// The checkbox switches the chart's visibility, which is separate from the
						// enabled flag the filter sets. The menu and the rows are then refreshed.
						item.chart.setVisible(checkBox.isChecked());

						ActivityCompat.invalidateOptionsMenu(getActivity());
						notifyDataSetChanged();
					}
				};

				// register the callback
				holder.checkBox.setOnClickListener(listener);

			} else
				holder = (ViewHolder) convertView.getTag();

			// update the view elements
			ChartItem ci = chartItems.get(position);
			DkwMapLoader ldr = ci.chart.getOwner().getView();

			// update the title
			String title = ldr.getInfo().getChartNumber().length() > 0 ?
					ldr.getInfo().getChartNumber() + " - " : "";
			title += ldr.getInfo().getNameValue();
			holder.titleView.setText(title);

			// update the date
			DateFormat df = android.text.format.DateFormat.getLongDateFormat(getActivity());
			String dateLabel = getActivity().getResources().getString(
					ResourceIds.LABEL_UPDATED) + ": ";
			// The formatted update date is shown only when the header's start date is after the
			// epoch (getTime() > 0). Otherwise the never label follows the updated label.
			String dateValue = ldr.getHeader().getStartDate().getTime() > 0 ?
					dateLabel + df.format(ldr.getHeader().getUpdateDate())
					: dateLabel + getActivity().getResources().getString(
					ResourceIds.LABEL_NEVER);
			holder.dateView.setVisibility(View.VISIBLE);
			holder.dateView.setText(dateValue);

			// show the checkbox
			holder.checkBox.setButtonDrawable(DrawableRes.CHECKBOX_CHECKED);
			// The checkbox shows visibility, not whether the chart is selected.
			holder.checkBox.setChecked(ci.chart.isVisible());
			holder.checkBox.setText("");
			holder.checkBox.setTag(ci);

			holder.titleView.setClickable(false);
			holder.dateView.setClickable(false);

			return convertView;
		}
	}

	// contains data for a chart list item
	private class ChartItem {
		/**
		 * Sort key taken from the chart's name value.
		 */
		public String title;
		/**
		 * The chart info type, used as the second sort key.
		 */
		public int number;
		public long chartId;
		public ChartNode chart;
	}

	// used to sort the chart entries
	private class ChartItemComparator implements Comparator<ChartItem> {
		@Override
		public int compare(ChartItem lhs, ChartItem rhs) {

			if (lhs == rhs)
				return 0;

			// compare by title
			int result = lhs.title.compareTo(rhs.title);
			if (result == 0) {

				// compare by series number
				int num1 = lhs.number;
				int num2 = rhs.number;
				if (num1 > num2)
					return 1;
				else if (num1 < num2)
					return -1;

				MapProjection p1 = lhs.chart.getOwner();
				String name1 = p1.getView().getInfo().getChartNumber().length() > 0 ?
						p1.getView().getInfo().getChartNumber() + " - " : "";
				name1 += p1.getView().getInfo().getNameValue();

				MapProjection p2 = rhs.chart.getOwner();
				String name2 = p2.getView().getInfo().getChartNumber().length() > 0 ?
						p2.getView().getInfo().getChartNumber() + " - " : "";
				name2 += p2.getView().getInfo().getNameValue();

				result = name1.compareTo(name2);
				if(result == 0) {
					// As a last resort, owner hash codes separate charts whose text is identical.
					// The result is 0 only when the hashes are equal too.
					int hash1 = p1.hashCode();
					int hash2 = p2.hashCode();
					if (hash1 > hash2)
						return -1;
					else if (hash1 < hash2)
						return 1;
					else {
						return 0;
					}
				}
			}

			return result;
		}
	}
}
