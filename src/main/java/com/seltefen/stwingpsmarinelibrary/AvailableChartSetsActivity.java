/*
 * Shows the chart-set list fragment embedded in the availableChartSets layout under the chart
 * manager theme, and on every resume tells that fragment to set its return result.
 */
package com.seltefen.stwingpsmarinelibrary;

import androidx.fragment.app.FragmentActivity;
import android.os.Bundle;

import com.seltefen.fragments.AvailableChartSetsFragment;

import app.chartupdate.LayoutIds;
import app.chartupdate.ThemeResourceIds;
import app.chartupdate.ViewIds;

public class AvailableChartSetsActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme must be applied before super.onCreate so the inflated views use it.
		setTheme(ThemeResourceIds.chartManagerTheme);
		super.onCreate(savedInstanceState);
		
		setContentView(LayoutIds.availableChartSets);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		AvailableChartSetsFragment fragment = (AvailableChartSetsFragment)getSupportFragmentManager().findFragmentById(ViewIds.availableChartSetsFragment); 
		fragment.setReturnResult();
	}

}
