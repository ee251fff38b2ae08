/*
 * Settings page built on BaseFragment instead of SettingsFragment. It marks its button in the host
 * activity, then inflates the settings_page layout. The host must be a
 * SettingsFragmentsAdaptiveActivity, or the cast throws ClassCastException.
 */
package app.route.ui;

import app.fragment.BaseFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.seltefen.settings.SettingsFragmentsAdaptiveActivity;

import app.chartupdate.LayoutIds;

public class SettingsFragment2 extends BaseFragment {
	
	public SettingsFragment2() {
		super();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		((SettingsFragmentsAdaptiveActivity)getActivity()).highlightCurrentButton();
		return inflater.inflate(LayoutIds.settings_page, container, false);
	}

}
