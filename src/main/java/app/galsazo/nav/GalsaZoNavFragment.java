/*
 * Builds a settings page of two checkbox trees, a file tree and a parameter tree, both held as
 * static state on GalsaZoActivity and each shown in an ExpandableListView backed by
 * PlotterItemAdapter. onCreateView loads stored check states from private SharedPreferences into
 * those shared trees, then hands each tree's top-level children to an adapter as its groups.
 * Ticking a child checkbox writes straight into its OptionNode, and onPause saves both trees back
 * to the same preferences. Each group row shows an icon telling whether any of its children is
 * checked.
 */
package app.galsazo.nav;

import app.fragment.BaseFragment;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.seltefen.galsazo.GalsaZoSettings;
import com.seltefen.stwingpsmarinelibrary.GalsaZoActivity;
import com.seltefen.stwingpsmarinelibrary.GalsaZoActivity.OptionNode;

import java.util.ArrayList;

import app.core.GeoUtils;


import res.DimenIds;
import app.chartupdate.DrawableRes;
import app.chartupdate.LayoutIds;
import app.chartupdate.ResourceIds;
import app.chartupdate.ViewIds;

public class GalsaZoNavFragment extends BaseFragment {
	private GalsaZoSettings settings;
	private LinearLayout contentLayout;
	private SharedPreferences prefs;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The hosting activity must be a GalsaZoSettings, or this cast throws.
		settings = (GalsaZoSettings) getActivity();
		// The same preference file is read by loadChecks here and written by saveChecks in
		// onPause, so stored checks carry over between visits.
		prefs = settings.getSharedPreferences("Seltefen.Navigation.GalsaZo", Activity.MODE_PRIVATE);
		View v = inflater.inflate(LayoutIds.DATA_PLOTTER_NAV, null);
		contentLayout = v.findViewById(ViewIds.CONTENT_LAYOUT);

		Resources res = settings.getResources();

		// The file tree section is only shown when the settings screen allows it
		if (!settings.meteogram) {
			// The section title uses level 0, so it gets no left margin.
			contentLayout.addView(createLabel(res.getString(ResourceIds.FILE_TREE_TITLE), 0));

			ExpandableListView lv = new ExpandableListView(getActivity());
			// The left margin is 40 dp for each level of the tree, so a tree at level 1 is inset
			// by 40 dp and a tree at level 0 is not inset.
			lv.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			((LayoutParams) lv.getLayoutParams()).setMargins(GeoUtils.dpToPx(40) * GalsaZoActivity.fileTree.level, 0, 0, 0);
			lv.setAdapter(new PlotterItemAdapter());
			// Stored checks are loaded into the shared tree before its children become the
			// adapter's groups, so the first drawing already shows them.
			GalsaZoActivity.loadChecks(prefs, GalsaZoActivity.fileTree);
			((PlotterItemAdapter) lv.getExpandableListAdapter()).groups = GalsaZoActivity.fileTree.children;

			contentLayout.addView(lv);
		}

		contentLayout.addView(createLabel(res.getString(ResourceIds.PARAMETER_TREE_TITLE), 0));

		ExpandableListView lv = new ExpandableListView(getActivity());
		lv.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		((LayoutParams) lv.getLayoutParams()).setMargins(GeoUtils.dpToPx(40) * GalsaZoActivity.parameterTree.level, 0, 0, 0);
		lv.setAdapter(new PlotterItemAdapter());
		// This is the same load-then-bind order as the file tree, but this section is always
		// shown.
		GalsaZoActivity.loadChecks(prefs, GalsaZoActivity.parameterTree);
		((PlotterItemAdapter) lv.getExpandableListAdapter()).groups = GalsaZoActivity.parameterTree.children;

		contentLayout.addView(lv);

		return v;
	}

	/**
	 * The indent is in dp: child rows are padded by 40 dp, and labels are inset by 30 dp (40 minus
	 * 10) per level.
	 */
	final int indentStep = 40;

	private TextView createLabel(String text, int level) {
		TextView label = new TextView(getActivity());
		label.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		((LayoutParams) label.getLayoutParams()).setMargins(GeoUtils.dpToPx(indentStep - 10) * level, 0, 0, 0);
		label.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(DimenIds.TEXT_SIZE));
		label.setTextColor(Color.WHITE);
		label.setText(text);
		return label;
	}

	/**
	 * Both trees are saved on every pause, including the file tree when its section was not built.
	 */
	@Override public void onPause() {
		GalsaZoActivity.saveChecks(prefs, GalsaZoActivity.fileTree);
		GalsaZoActivity.saveChecks(prefs, GalsaZoActivity.parameterTree);
		super.onPause();
	}

	public class PlotterItemAdapter extends BaseExpandableListAdapter {
		public ArrayList<OptionNode> groups = new ArrayList<OptionNode>();

		@Override
		public OptionNode getChild(int groupPosition, int childPosition) {
			// Groups and children are read live from the shared OptionNode lists, so edits to
			// those lists show up on the next redraw.
			return groups.get(groupPosition).children.get(childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// The id is just the child's position, even though hasStableIds reports true.
			return childPosition;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			final OptionNode c = getChild(groupPosition, childPosition);
			FrameLayout childView;

			// A new row is padded by indentStep so children sit right of their group. A recycled
			// row is emptied so only the fresh checkbox remains.
			if (convertView == null) {
				convertView = childView = new FrameLayout(getActivity());
				childView.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				childView.setPadding(GeoUtils.dpToPx(indentStep), 0, 0, 0);
			} else {
				childView = (FrameLayout) convertView;
				childView.removeAllViews();
			}

			CheckBox child = new CheckBox(getActivity());
			child.setText(c.toString());
			child.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(DimenIds.TEXT_SIZE));
			child.setTextColor(Color.WHITE);
			child.setButtonDrawable(DrawableRes.CHECKBOX_BUTTON);
			// The check state is set before any listener is attached, so showing the stored value
			// does not fire onCheckedChanged.
			child.setChecked(c.checked);

			// The listener holds the group and item for this row. A change updates the model
			// first, then the group's icon, then asks the list to redraw.
			class ItemCheckListener implements CompoundButton.OnCheckedChangeListener {
				OptionNode item, group;
				PlotterItemAdapter adapter;
				
				public ItemCheckListener(OptionNode _group, OptionNode _item, PlotterItemAdapter _adapter) {
					item = _item;
					group = _group;
					adapter = _adapter;
				}
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					item.checked = isChecked;
					updateGroupIcon(group);
					adapter.notifyDataSetChanged();
				}
			}

			child.setOnCheckedChangeListener(new ItemCheckListener(getGroup(groupPosition), getChild(groupPosition, childPosition), PlotterItemAdapter.this));

			childView.addView(child);

			return convertView;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return groups.get(groupPosition).children.size();
		}

		@Override
		public OptionNode getGroup(int groupPosition) {
			return groups.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return groups.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			LinearLayout groupView;
			OptionNode c = getGroup(groupPosition);

			if (convertView == null) {
				convertView = groupView = new LinearLayout(getActivity());
				// The padding puts a 5 dp gap above each group label.
				groupView.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
				groupView.setPadding(0, GeoUtils.dpToPx(5), 0, 0);
			} else {
				groupView = (LinearLayout) convertView;
				groupView.removeAllViews();
			}

			TextView label = new TextView(getActivity());
			label.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(DimenIds.TEXT_SIZE));
			label.setTextColor(Color.WHITE);
			groupView.addView(label);
			label.setText(" " + c.toString());
			// The label is stored on the node because updateGroupIcon draws on group.view, and
			// child listeners reach the group only through that field.
			c.view = label;

			updateGroupIcon(c);

			return convertView;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		// Shows on the group label whether any of its children is checked
		public void updateGroupIcon(OptionNode group) {
			boolean some = false;
			for (int i = 0; i < group.children.size(); i++)
				if (group.children.get(i).checked) {
					some = true;
					break;
				}
			if (some)
				group.view.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(DrawableRes.ICON_SOME_CHECKED), null, null, null);
			else
				group.view.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(DrawableRes.ICON_NONE_CHECKED), null, null, null);
		}
	}
}
