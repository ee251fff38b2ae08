package app.route.ui;

import androidx.fragment.app.FragmentTransaction;
import app.fragment.BaseFragment;
import app.fragment.BaseListFragment;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.chartupdate.LayoutIds;
import app.chartupdate.ResourceIds;
import app.chartupdate.ViewIds;
import app.map.ChartInfo;
import app.map.ChartManager;
import app.map.ChartNode;
import app.map.DkwMapLoader;

import com.seltefen.stwingpsmarinelibrary.ChartUpdatesActivity;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;


/**
 * Displays chart information to the user.
 * 
 *
 */
public class ChartInfoFragment extends BaseListFragment {
	/**
	 * A non-empty hint marks a row whose click opens the chart updates.
	 */
	private class InfoRow {
		public String title;
		public String value;
		public String hint;
	}

	private class InfoAdapter extends ArrayAdapter<InfoRow> {

		public InfoAdapter(Context c, int resourceId, ArrayList<InfoRow> list) {
			super(c, resourceId, list);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			InfoViewHolder holder;
			// List rows are recycled. The holder is kept in the view tag so the child lookups
			// happen only once per inflated row.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(LayoutIds.infoRow, null);
				holder = new InfoViewHolder();
				holder.titleView = (TextView) convertView.findViewById(ViewIds.infoTitle);
				holder.valueView = (TextView) convertView.findViewById(ViewIds.infoValue);
				
				LinearLayout layout = (LinearLayout) convertView.findViewById(ViewIds.infoRowLayout);
				layout.setClickable(false);
				
				convertView.setTag(holder);
			} else 
				holder = (InfoViewHolder) convertView.getTag();

			InfoRow info = getItem(position);
			holder.titleView.setText(info.title);
			holder.valueView.setText(info.value);
			holder.titleView.setClickable(false);
			holder.valueView.setClickable(false);
			return convertView;
		}

	}

	private class InfoViewHolder {
		TextView titleView;
		TextView valueView;
	}
	
	/**
	 * Creates a new ChartInfoFragment object.
	 * 
	 * @param chart UUID of the chart to show, may be null.
	 * @return A new instance of ChartInfoFragment.
	 */
	public static ChartInfoFragment newInstance(UUID chart) {
		ChartInfoFragment frag = new ChartInfoFragment();
		Bundle args = new Bundle();
		// A null chart is stored as "", which getChartGuid() turns back into null.
		args.putString("ChartGUID", chart != null ? chart.toString() : "");
		frag.setArguments(args);

		return frag;
	}

	/**
	 * Shows the chart updates of the current chart.
	 */
	private void openChartUpdates() {
		// If the description panel is visible in the activity, a new
		// ChartDescriptionFragment is placed in it; else a new instance of
		// ChartUpdatesActivity is opened

		View fragmentContainer = getActivity().findViewById(ViewIds.descriptionPanel);
		// A fragment goes into the panel only when the container exists and is visible. Otherwise
		// a separate activity is started.
		boolean fragmentAvailable = false;
		if (fragmentContainer != null)
			if (fragmentContainer.getVisibility() == View.VISIBLE)
				fragmentAvailable = true;

		if (fragmentAvailable) {
			BaseFragment fragment = new ChartDescriptionFragment();

			Bundle args = new Bundle();
			// The chart id is passed on under the same "ChartGUID" key this fragment reads.
			args.putString("ChartGUID", getChartGuid().toString());
			fragment.setArguments(args);

			FragmentTransaction ft = getFragmentManager().beginTransaction();
			ft.replace(ViewIds.descriptionContainer, fragment);
			ft.commit();

		} else {
			Intent intent = new Intent();
			intent.setClass(getActivity(), ChartUpdatesActivity.class);
			intent.putExtra("ChartGUID", getChartGuid().toString());
			startActivity(intent);
		}
	}

	/**
	 * Populates the adapter with the information as derived from the selected
	 * DKW chart.
	 * 
	 * @param dkw
	 *            Instance of {@link DkwMapLoader}.
	 */
	private void populateInfo(DkwMapLoader dkw) {
		// Define a new adapter
		ArrayList<InfoRow> list = new ArrayList<InfoRow>();

		// Fill adapter with items
		ChartInfo info = dkw.getInfo();
		
		// The number prefix is added only when a number exists, for example "1801 - " followed by
		// the chart name.
		String chartName = "";
		if (info.getChartNumber().length() > 0)
			chartName = info.getChartNumber() + " - ";
		chartName += info.getNameValue();

		Resources r = getActivity().getResources();
		addInfoRow(list, r.getString(ResourceIds.chartName), chartName);
		addInfoRow(list, r.getString(ResourceIds.producer), info.getProducer());
		addInfoRow(list, r.getString(ResourceIds.scale), String.valueOf(info.getScale()));
		addInfoRow(list, r.getString(ResourceIds.series), String.valueOf(info.getType()));
		addInfoRow(list, r.getString(ResourceIds.region), info.getRegion());
		addInfoRow(list, r.getString(ResourceIds.area), info.getArea());
		addInfoRow(list, r.getString(ResourceIds.copyright), info.getCopyright());
		
		DateFormat df = android.text.format.DateFormat.getLongDateFormat(getActivity());
		Date editionDate = info.getDate();
		String date = ""; 
		// An edition time of 0 (the epoch) is shown as an unknown date.
		if (editionDate.getTime() == 0)
			date = r.getString(ResourceIds.dateUnknown);
		else
			date = df.format(editionDate);
		
		addInfoRow(list, r.getString(ResourceIds.editionDate), date);
		
		// Update rows appear only when an update time is recorded.
		if (dkw.getHeader().getUpdateDate().getTime() > 0){
			date = df.format(dkw.getHeader().getUpdateDate());
			addInfoRow(list, r.getString(ResourceIds.updateDate), date);
			
			if (dkw.getHeader().getTitle().length() > 0)
				addInfoRow(list, "Information", r.getString(ResourceIds.updateInfo));
		}
		
		if (info.getRemarks().length() > 0)
			addInfoRow(list, r.getString(ResourceIds.remarks), info.getRemarks());
		
		// Label detail and note are listed only together with a non-empty label.
		if (info.getLabel().length() > 0){
			addInfoRow(list, r.getString(ResourceIds.label), info.getLabel());
			addInfoRow(list, r.getString(ResourceIds.labelDetail), info.getLabelDetail());
			addInfoRow(list, r.getString(ResourceIds.labelNote), info.getLabelNote());
		}
		
		if (info.getSource().length() > 0)
			addInfoRow(list, r.getString(ResourceIds.source), info.getSource());
		
		if (info.getNotes().length() > 0)
			addInfoRow(list, r.getString(ResourceIds.notes), info.getNotes());

		// Populate the ListView
		setListAdapter(new InfoAdapter(getActivity(), LayoutIds.infoRow, list));
	}

	/**
	 * Adds an information record to the list.
	 * 
	 * @param list
	 *            The collection of information records.
	 * @param title
	 *            Title of the information record.
	 * @param info
	 *            The information.
	 */
	private void addInfoRow(ArrayList<InfoRow> list, String title, String info) {
		InfoRow row = new InfoRow();
		row.title = title;
		row.value = info;
		// Only rows titled exactly "Information" get a hint; every other row gets an empty one.
		row.hint = title.equals("Information") ? title : "";
		list.add(row);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Rows with a hint open the chart updates.
		InfoRow row = (InfoRow) getListView().getItemAtPosition(position);

		// Rows with an empty hint ignore clicks.
		if (row.hint.length() > 0)
			openChartUpdates();
	}

	/**
	 * Gets the chart UUID from the fragment arguments.
	 * 
	 * @return UUID of the chart, or null if none is set.
	 */
	public UUID getChartGuid() {
		// Missing arguments or an empty string give null. A malformed string makes UUID.fromString
		// throw IllegalArgumentException.
		UUID ret = null;
		Bundle b = getArguments();
		if (b != null) {
			String guidString = getArguments().getString("ChartGUID");
			if (guidString != null && guidString.length() > 0) {
				ret = UUID.fromString(guidString);
			}
		}
		return ret;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getListView().setCacheColorHint(Color.TRANSPARENT);

		UUID chartGuid = getChartGuid();
		ChartNode chart = ChartManager.getInstance().findChart(chartGuid);
		// If the chart is not found, no adapter is set and the list stays empty.
		if (chart != null) {
			populateInfo(chart.getOwner().getView());
		}
	}

	/**
	 * Initializes the layout for this fragment.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);
		
		// add 4dp of padding
		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getActivity().getResources().getDisplayMetrics());
		v.setPadding(padding,padding,padding,padding);

		return v;
	}
}
