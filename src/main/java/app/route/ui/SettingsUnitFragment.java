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
	public View k0 (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		((SettingsFragmentsAdaptiveActivity)k()).highlightCurrentButton();
		// Tablets get a separate layout for the unit settings; the active button is marked first.
		if (GeoUtils.isTablet(k()))
			return inflater.inflate(LayoutIds.settings_unit_tablet, container, false);
		else
			return inflater.inflate(LayoutIds.settings_unit, container, false);
	}

}
