/*
 * Hosts a ChartInfoFragment that fills the content view and receives the launching intent's extras
 * as its arguments.
 */
package com.seltefen.stwingpsmarinelibrary;

import androidx.fragment.app.FragmentActivity;
import app.fragment.BaseFragment;
import android.os.Bundle;


import app.route.ui.ChartInfoFragment;

public class ChartInfoActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// On recreation the fragment manager restores the fragment itself, so adding it again
		// would duplicate it.
		if (savedInstanceState == null) {
			BaseFragment fragment = new ChartInfoFragment();
			fragment.setArguments(getIntent().getExtras());
			
			getSupportFragmentManager()
				.beginTransaction()
				.add(android.R.id.content, fragment)
				.commit();
		}
	}

}
