/*
 * Runs the chart manager as a swipeable pager of filter, chart list and, for one product
 * configuration, chart set update pages, with an optional side panel in some layouts.
 * ChartPagerAdapter maps each pager position to a page type and remembers the tags the pager gives
 * its fragments. The activity's page listener uses those tags to find the live list fragment,
 * refreshing it on selection or hiding the side panel when it has no selection. The starting page
 * depends on whether any charts exist and whether a chart GUID was passed in.
 */
package com.seltefen.stwingpsmarinelibrary;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import app.fragment.BaseFragment;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.viewpager.widget.ViewPager;

import com.seltefen.fragments.AvailableChartSetsFragment;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import app.chartupdate.IntegerIds;
import app.chartupdate.LayoutIds;
import app.chartupdate.ResourceIds;
import app.chartupdate.ThemeResourceIds;
import app.chartupdate.ViewIds;
import app.map.ChartManager;
import app.route.ui.ChartFilterFragment;
import app.route.ui.ChartListFragment;

public class ChartManagerActivity extends FragmentActivity {

	private ViewPager pager;
	private ChartPagerAdapter adapter;
	/**
	 * Set once in onCreate from whether the layout contains the side panel view.
	 */
	private boolean hasSidePanel;

	@TargetApi(11)
	private void enableHomeUp()
	{
		// getActionBar exists from API level 11, which the annotation declares.
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(ThemeResourceIds.chartManagerTheme);

		super.onCreate(savedInstanceState);
		setContentView(LayoutIds.chartManager);
		
		enableHomeUp();

		final String chartGUID = getIntent().getStringExtra("ChartGUID");
		
		// The side panel only exists in some layouts.
		View sidePanel = findViewById(ViewIds.sidePanel);
		hasSidePanel = sidePanel != null;
		
		final FragmentManager pageFragmentManager = getSupportFragmentManager();
		
		pager = (ViewPager) findViewById(ViewIds.pager);
		Bundle args = new Bundle();
		// The GUID is carried into the list fragment's arguments through the adapter.
		args.putString("ChartGUID", chartGUID);
		adapter = new ChartPagerAdapter(this, pageFragmentManager, args);
		pager.setAdapter(adapter);
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int state) {
				// On the list page hide the side panel when nothing is selected.
				int position = pager.getCurrentItem();
				if (hasSidePanel && adapter.pageTypeAt(position) == ChartPagerAdapter.LIST) {
					// Checked only once a swipe has settled, so the panel is not hidden while the
					// user is still dragging.
					if (state == ViewPager.SCROLL_STATE_IDLE) {
						// The selection check runs on the attached list fragment.
						ChartListFragment fragment = (ChartListFragment)adapter.findFragmentByPageType(ChartPagerAdapter.LIST);
						// A null fragment means the list page has not been instantiated yet, so
						// there is nothing to check.
						if (fragment != null && !fragment.hasSelection()) {
							FrameLayout container = (FrameLayout)findViewById(ViewIds.sidePanel);
							if (container.getVisibility() == View.VISIBLE)
								container.setVisibility(View.GONE);
						}
					}
				}
			}
			
			@Override
			public void onPageSelected(int position) {
				if (adapter.pageTypeAt(position) == ChartPagerAdapter.LIST) {
					ChartListFragment fragment = (ChartListFragment)adapter.findFragmentByPageType(ChartPagerAdapter.LIST);
					if (fragment != null)
						fragment.refreshList();
				}	
			}
			
		});
		
		// With no charts the update page is preferred; otherwise a passed GUID opens the list and
		// its absence opens the filter.
		if (ChartManager.getInstance().getChartCount() == 0)
			pager.setCurrentItem(adapter.positionOfPageType(ChartPagerAdapter.UPDATE));
		else {
			if (chartGUID != null)
				pager.setCurrentItem(adapter.positionOfPageType(ChartPagerAdapter.LIST));
			else
				pager.setCurrentItem(adapter.positionOfPageType(ChartPagerAdapter.FILTER));
		}
	}
	
	/**
	 * Inner class, so getPageTitle can call the activity's getResources directly.
	 */
	public class ChartPagerAdapter extends FragmentPagerAdapter
	{
		/**
		 * Page types, not positions: pageTypes translates a position to one of these.
		 */
		public static final int FILTER = 0;
		public static final int LIST   = 1;
		public static final int UPDATE = 2;
		
		private Context context;
		private FragmentManager fragmentManager;
		private Bundle args;
		private Map<Integer, String> fragmentTags;
		private boolean threeTabs;
		/**
		 * The index is the pager position; three tabs give UPDATE, FILTER, LIST at positions 0, 1,
		 * 2, and two tabs give FILTER, LIST.
		 */
		private int[] pageTypes;
				
		public ChartPagerAdapter(Context context, FragmentManager fragmentManager, Bundle args)
		{
			super(fragmentManager);
			
			this.fragmentManager = fragmentManager;
			this.fragmentTags = new HashMap<Integer, String>();
			this.context = context;
			this.args = args;

			// Three tabs if the product code is -1 and the chart set code is 999:
			int product		= context.getResources().getInteger(IntegerIds.productCode);
			int chartSetCode= context.getResources().getInteger(IntegerIds.chartSetCode);
			threeTabs = product == -1 && chartSetCode == 999;
			
			if (threeTabs) {
				pageTypes = new int[3];
				pageTypes[0] = UPDATE;
				pageTypes[1] = FILTER;
				pageTypes[2] = LIST;
			}
			else {
				pageTypes = new int[2];
				pageTypes[0] = FILTER;
				pageTypes[1] = LIST;
			}
		}
		
		@Override
		public int getCount() 
		{
			return threeTabs ? 3 : 2;
		}

		@Override
		public CharSequence getPageTitle(int position) 
		{
			Resources resources = getResources();
			
			final int type = pageTypes[position];
			if (type == FILTER)
				return resources.getString(ResourceIds.filterTabTitle);
			
			else if (type == UPDATE)
				return resources.getString(ResourceIds.updateTabTitle);
			
			else			
				return resources.getString(ResourceIds.listTabTitle);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) 
		{
			// FragmentPagerAdapter chooses the tags of the fragments it adds, so the tag is
			// recorded per position for later lookup by page type.
			Object fragment = super.instantiateItem(container, position);
			
			if (fragment instanceof BaseFragment) {
				String tag = ((BaseFragment)fragment).getTag();
				fragmentTags.put(position, tag);				
			}
			
			return fragment;
		}
		
		@Override
		public BaseFragment getItem(int position) 
		{
			// Only the list page gets the arguments bundle with the chart GUID; the others are
			// created without arguments.
			final int type = pageTypes[position];
			if (type == UPDATE)
				return BaseFragment.instantiate(context, AvailableChartSetsFragment.class.getName(), null);

			else if (type == FILTER)
				return BaseFragment.instantiate(context, ChartFilterFragment.class.getName(), null);
						
			else {
				BaseFragment fragment = BaseFragment.instantiate(context, ChartListFragment.class.getName(), null);
				fragment.setArguments(this.args);
				return fragment;
			}
		}
		
		public BaseFragment findFragmentByPageType(int type)
		{
			// Uses a binary search over pageTypes to turn the type into a position; returns null
			// until instantiateItem has recorded a tag for that position.
			int position = Arrays.binarySearch(pageTypes, type);
			String tag = fragmentTags.get(position);
			if (tag == null)
				return null;
			
			return (BaseFragment) fragmentManager.findFragmentByTag(tag);
		}

		public int positionOfPageType(int type)
		{
			return Arrays.binarySearch(pageTypes, type);
		}
				
		public int pageTypeAt(int position)
		{
			return pageTypes[position];
		}
	}
	
}
