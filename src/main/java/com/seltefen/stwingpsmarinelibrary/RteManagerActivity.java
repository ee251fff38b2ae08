/*
 * A route manager screen hosts a route list fragment. It copies the route GUID, large and small
 * distance units, position format and position-valid flag from the intent into the fragment's
 * arguments under the same keys. The defaults are km, m, 0 and true. The fragment is added only
 * when none with its tag exists, because after recreation the fragment manager restores the
 * previous one.
 */
package com.seltefen.stwingpsmarinelibrary;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import app.fragment.BaseFragment;
import android.content.Intent;
import android.os.Bundle;

import app.core.UnitConverter.Unit;

import app.route.ui.RouteListFragment;


import app.chartupdate.LayoutIds;
import app.chartupdate.ThemeResourceIds;
import app.chartupdate.ViewIds;

public class RteManagerActivity extends FragmentActivity {

	private boolean twoPane = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate so that it is in effect when the window and
		// layout are created.
		this.setTheme(ThemeResourceIds.rte_manager);
		super.onCreate(savedInstanceState);

		setContentView(LayoutIds.rte_manager);

		// Which layout variant was inflated decides this flag: it is true only when the layout
		// contains the two-pane view.
		twoPane = findViewById(ViewIds.twoPaneLayout) != null;

		Intent i = getIntent();
		String rteGuid = i.getStringExtra("RteGUID");
		int distUnitBig = i.getIntExtra("UnitDistLarge", Unit.KM.getCode());
		int distUnitSmall = i.getIntExtra("UnitDistSmall", Unit.M.getCode());
		int posEnc = i.getIntExtra("PosFormat", 0);
		boolean isValidPos = i.getBooleanExtra("PosValid", true);

		Bundle args = new Bundle();
		args.putString("RteGUID",  rteGuid);
		args.putInt("UnitDistLarge", distUnitBig);
		args.putInt("UnitDistSmall", distUnitSmall);
		args.putInt("PosFormat", posEnc);
		args.putBoolean("PosValid", isValidPos);
		
		//add route manager fragment
		FragmentManager fm = getSupportFragmentManager();

		// Skipping the add on recreation prevents a second fragment from being stacked on the
		// restored one in the container.
		if (fm.findFragmentByTag("rteMgrFragment") == null) {
			BaseFragment fragment = new RouteListFragment();
			fragment.setArguments(args);

			FragmentTransaction ft = fm.beginTransaction();
			ft.add(ViewIds.rteMgrFragmentContainer, fragment, "rteMgrFragment");
			ft.commit();
		}
	}

}
