package com.seltefen.stwingpsmarinelibrary;

import android.os.Bundle;

import com.seltefen.fragments.AvailableChartSetsFragment;

import app.chartupdate.LayoutIds;
import app.chartupdate.ThemeResourceIds;
import app.chartupdate.ViewIds;
import app.fragment.FragmentHostActivity;

/**
 * Hosts the available chart sets fragment, using the chart manager theme.
 */
public class AvailableChartSetsActivity extends FragmentHostActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme must be set before super.onCreate for it to apply to the window.
		setTheme(ThemeResourceIds.chartManagerTheme);
		super.onCreate(savedInstanceState);
		
		setContentView(LayoutIds.availableChartSets);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		AvailableChartSetsFragment fragment = (AvailableChartSetsFragment)getPageFragmentManager().findFragmentById(ViewIds.availableChartSetsFragment); 
		// Runs on each resume, so the fragment returns its result whenever it is shown again.
		fragment.setReturnResult();
	}

}
