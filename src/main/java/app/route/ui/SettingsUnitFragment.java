/*
 * Settings page that marks its button in the host activity, then inflates settings_unit_tablet on
 * a tablet and settings_unit otherwise, as decided by GeoUtils.isTablet. The host must be a
 * SettingsFragmentsAdaptiveActivity, or the cast throws ClassCastException.
 */
package app.route.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.seltefen.settings.SettingsFragmentsAdaptiveActivity;

import app.chartupdate.LayoutIds;
import app.core.GeoUtils;

public class SettingsUnitFragment extends SettingsFragment {
	
	public SettingsUnitFragment() {
		super();
	}

	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		((SettingsFragmentsAdaptiveActivity)getActivity()).highlightCurrentButton();
		if (GeoUtils.isTablet(getActivity()))
			return inflater.inflate(LayoutIds.settings_unit_tablet, container, false);
		else
			return inflater.inflate(LayoutIds.settings_unit, container, false);
	}

}
