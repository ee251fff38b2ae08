/*
 * Sets the chartUpdates layout and, on first creation only, adds a ChartDescriptionFragment over
 * the whole content view with the intent's extras as arguments; after recreation the fragment
 * manager restores it.
 */
package com.seltefen.stwingpsmarinelibrary;

import androidx.fragment.app.FragmentActivity;
import app.fragment.BaseFragment;
import android.os.Bundle;

import app.chartupdate.LayoutIds;

import app.route.ui.ChartDescriptionFragment;

public class ChartUpdatesActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutIds.chartUpdates);
		
		if (savedInstanceState == null) {
			BaseFragment fragment = new ChartDescriptionFragment();
			fragment.setArguments(getIntent().getExtras());
			
			getSupportFragmentManager()
				.beginTransaction()
				.add(android.R.id.content, fragment)
				.commit();
		}		
	}
	
}
