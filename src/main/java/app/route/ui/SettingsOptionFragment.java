/*
 * Settings page that marks its button in the host activity and inflates the options layout. When
 * GeoUtils.isTablet reports a tablet, the phone_only_option view is set to GONE, so it takes no
 * space. The host must be a SettingsFragmentsAdaptiveActivity, or the cast throws
 * ClassCastException.
 */
package app.route.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.seltefen.settings.SettingsFragmentsAdaptiveActivity;

import app.chartupdate.LayoutIds;
import app.chartupdate.ViewIds;
import app.core.GeoUtils;

public class SettingsOptionFragment extends SettingsFragment {
	
	public SettingsOptionFragment() {
		super();
	}

	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		((SettingsFragmentsAdaptiveActivity)getActivity()).highlightCurrentButton();
		View result = inflater.inflate(LayoutIds.settings_option, container, false);
		if (GeoUtils.isTablet(getActivity())) {
			// not shown on tablets
			result.findViewById(ViewIds.phone_only_option).setVisibility(View.GONE);
		}
		
		return result;
	}
}
