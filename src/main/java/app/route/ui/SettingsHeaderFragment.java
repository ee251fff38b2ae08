/*
 * Settings page that marks its button in the host, then inflates the header layout. The host must
 * be a SettingsFragmentsAdaptiveActivity, or the cast throws ClassCastException.
 */
package app.route.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.seltefen.settings.SettingsFragmentsAdaptiveActivity;

import app.chartupdate.LayoutIds;

public class SettingsHeaderFragment extends SettingsFragment {
	
	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		((SettingsFragmentsAdaptiveActivity)getActivity()).highlightCurrentButton();
		return  inflater.inflate(LayoutIds.settings_header, container, false);		
	}
}
