/*
 * Hosts the waypoint manager screen in one of two ways: a swipeable pager of list fragments, or a
 * single WaypointEditFragment when a single-pane layout is asked to show info. Intent extras for
 * the waypoint id, the reference position, the position format and the distance units are copied
 * into one Bundle. That Bundle goes either to the edit fragment or to the pager's type 1 page. The
 * pager adapter maps positions to page types and records each created fragment's tag, so the page
 * listeners can find the live fragment and refresh it.
 */
package com.seltefen.stwingpsmarinelibrary;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import chartupdate.IntegerIds;
import app.chartupdate.LayoutIds;
import app.chartupdate.ResourceIds;
import app.chartupdate.ThemeResourceIds;
import app.chartupdate.ViewIds;
import app.core.UnitConverter;
import app.route.ui.RouteSelectionFragment;
import app.route.ui.WaypointEditFragment;
import app.route.ui.WaypointListFragment;
import app.route.ui.WaypointListFragment2;
import app.waypoint.WaypointManager;

public class WptManagerActivity extends FragmentActivity {

	private ViewPager viewPager;
	private WptPagerAdapter pagerAdapter;
	private boolean twoPane;
	
	/**
	 * pageTypes maps each pager position to a page type. With the info page the order is {2,0,1},
	 * so positions 0, 1 and 2 show route selection, the first waypoint list and the second
	 * waypoint list. Without it the order is {0,1}.
	 */
	public class WptPagerAdapter extends FragmentPagerAdapter {

		private FragmentManager fragmentManager;
		/**
		 * Maps each position to the fragment tag recorded by instantiateItem.
		 */
		private Map<Integer,String> pageTitles;
		private Context context;
		private Bundle args;

		private int[] pageTypes;
		private boolean hasInfoPage;

		public WptPagerAdapter(Context context, FragmentManager fm, Bundle args) {
			super(fm);

			fragmentManager = fm;
			pageTitles = new HashMap<Integer, String>();
			this.context = context;
			this.args = args;

			// The third page is only used when both integer resources have these values
			int routeCapacity = this.context.getResources().getInteger(IntegerIds.routeCapacity);
			int waypointCapacity = this.context.getResources().getInteger(IntegerIds.waypointCapacity);

			hasInfoPage = (routeCapacity == -1 && waypointCapacity == 999);

			if(hasInfoPage) {
				pageTypes = new int[] {2,0,1};
			} else {
				pageTypes = new int[] {0,1};
			}
		}

		/**
		* Returns the number of fragments.
		*/
		@Override
		public int getCount() {
			return (hasInfoPage) ? 3 : 2;
		}

		/**
		* Returns the page title for the view pager indicator.
		*/
		@Override
		public CharSequence getPageTitle(int position) {

			Resources res = getResources();

			// Every type other than 0 and 2, which here means type 1, gets the waypoint selection
			// title.
			int pageType = pageTypes[position];

			if(pageType == 0) {
				return res.getString(ResourceIds.titleWaypointList);
			}

			if(pageType == 2) {
				return res.getString(ResourceIds.titleRouteSelection);
			}

			return res.getString(ResourceIds.titleWaypointSelection);

		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {

			// FragmentPagerAdapter tags the fragments it adds and reuses an existing tagged
			// fragment after recreation. The tag is stored per position so getFragmentForType can
			// look the fragment up through the fragment manager.
			Object object = super.instantiateItem(container, position);

			if(object instanceof Fragment) {
				String tag = ((Fragment)object).getTag();
				pageTitles.put(position, tag);
			}

			return object;

		}

		@Override
		public Fragment getItem(int i) {

			int pageType = pageTypes[i];

			if(pageType == 0) {

				return Fragment.instantiate(context,
						WaypointListFragment.class.getName(), null);
			}

			if(pageType == 2) {
				return Fragment.instantiate(context,
						RouteSelectionFragment.class.getName(), null);
			}

			// Only the type 1 page receives the activity's argument Bundle. The other pages are
			// created with null arguments.
			return Fragment.instantiate(context,
					WaypointListFragment2.class.getName(), args);

		}

		public Fragment getFragmentForType(int type) {

			// binarySearch expects sorted pageTypes. {2,0,1} is not sorted, but its middle
			// probes still find types 0 and 1, the only ones asked for, at positions 1 and 2.
			int position = Arrays.binarySearch(pageTypes, type);

			String tag = pageTitles.get(position);

			// The tag is null until that page has been instantiated, so callers must handle a null
			// fragment.
			if(tag == null) {
				return null;
			}

			return fragmentManager.findFragmentByTag(tag);
		}

		public int getPositionForType(int type) {
			return Arrays.binarySearch(pageTypes, type);
		}

		public int getTypeForPosition(int position) {
			return pageTypes[position];
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// The theme is applied before super.onCreate and setContentView so that the inflated views
		// use it.
		setTheme(ThemeResourceIds.wptManagerTheme);
		
		super.onCreate(savedInstanceState);

		setContentView(LayoutIds.wptManager);

		// Two-pane mode is detected from the inflated layout: only a layout containing the info
		// pane view turns it on.
		twoPane = (this.findViewById(ViewIds.wptInfoPane) != null);

		Intent intent = getIntent();

		boolean showInfo = intent.getBooleanExtra("ShowInfo",false);
		int posFormat = intent.getIntExtra("PosFormat",0);
		String wptGUID = intent.getStringExtra("WptGUID");

		double locLat = intent.getDoubleExtra("LocLat",10.0d);
		double locLon = intent.getDoubleExtra("LocLon",10.0d);
		
		int distL = intent.getIntExtra("UnitDistLarge", UnitConverter.Unit.KM.getCode());
		int distS = intent.getIntExtra("UnitDistSmall", UnitConverter.Unit.M.getCode());

		Bundle arguments = new Bundle();

		arguments.putString("WptGUID", wptGUID);
		arguments.putDouble("LocLat", locLat);
		arguments.putDouble("LocLon", locLon);
		arguments.putInt("PosFormat", posFormat);
		arguments.putInt("UnitDistLarge",distL);
		arguments.putInt("UnitDistSmall",distS);
		
		FragmentManager fragmentManager = getSupportFragmentManager();

		this.viewPager = (ViewPager)findViewById(ViewIds.wptViewPager);

		// The pager is used in two-pane mode or when no info is requested. Only a single-pane
		// launch with "ShowInfo" true falls through to the edit fragment.
		if(twoPane || !showInfo) {

			pagerAdapter = new WptPagerAdapter(this,fragmentManager,arguments);

			viewPager.setAdapter(pagerAdapter);
			// Opens on the type 1 page, which is position 2 when the info page exists and position
			// 1 otherwise.
			viewPager.setCurrentItem(pagerAdapter.getPositionForType(1));

			viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

				@Override
				public void onPageSelected(int position) {

					// Each selection refreshes that page's fragment: type 1 reloads waypoints,
					// type 0 refreshes its list, and type 2 does nothing. A fragment that has not
					// been created yet is skipped.
					int type = pagerAdapter.getTypeForPosition(position);

					if(type == 1) {

						WaypointListFragment2 fragment = (WaypointListFragment2)
								pagerAdapter.getFragmentForType(1);

						if(fragment != null) {
							fragment.loadWaypoints();
						}

					} else if(type == 0) {

						WaypointListFragment fragment = (WaypointListFragment)
								pagerAdapter.getFragmentForType(0);

						if(fragment != null) {
							fragment.refreshList();
						}

					}

				}

				@Override
				public void onPageScrollStateChanged(int state) {

					int position = viewPager.getCurrentItem();

					// This runs only in two-pane mode, once scrolling settles on the type 1 page.
					// The info pane is then hidden if nothing is selected there or if the fragment
					// does not exist yet.
					if(twoPane) {

						int type = pagerAdapter.getTypeForPosition(position);

						if(type == 1 && state == ViewPager.SCROLL_STATE_IDLE) {

							// The fragment on screen is asked whether it has a selection.
							WaypointListFragment2 fragment = (WaypointListFragment2)
									pagerAdapter.getFragmentForType(1);

							if(fragment == null || !fragment.hasSelection()) {

								FrameLayout infoPane = (FrameLayout)
										findViewById(ViewIds.wptInfoPane);

								if(infoPane.getVisibility() == View.VISIBLE) {
									infoPane.setVisibility(View.GONE);
								}

							}

						}

					}

				}

			});

			// Selects the type 1 page again when a WaypointManager instance exists and reports
			// that it is following.
			if(WaypointManager.getInstance() != null && WaypointManager.getInstance().isFollowing()) {
				viewPager.setCurrentItem(pagerAdapter.getPositionForType(1));
			}

			return;
		}

		// Single pane
		FrameLayout infoPane = (FrameLayout)findViewById(ViewIds.wptInfoFrame);
		// The info frame is shown and the pager hidden, so only the edit fragment is visible.
		infoPane.setVisibility(View.VISIBLE);

		viewPager.setVisibility(View.GONE);

		Fragment fragment = fragmentManager.findFragmentByTag("wptInfoFragment");

		// The fragment manager restores fragments after recreation, so the tag lookup keeps a
		// second edit fragment from being added on top of the restored one.
		if(fragment == null) {

			fragment = new WaypointEditFragment();
			fragment.setArguments(arguments);

			FragmentTransaction transaction = fragmentManager.beginTransaction();

			transaction.add(ViewIds.wptInfoFrame, fragment, "wptInfoFragment");
			transaction.commit();
		}

	}

}
