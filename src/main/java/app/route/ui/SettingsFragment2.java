package app.route.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.seltefen.settings.SettingsFragmentsAdaptiveActivity;

import app.chartupdate.LayoutIds;

/**
 * Settings page built on the base fragment type, not SettingsFragment; it marks its button before
 * inflating.
 */
public class SettingsFragment2 extends s.d_2 {
	
	public SettingsFragment2() {
		super();
	}

	@Override
	public void a0(Bundle savedInstanceState) {
		super.a0(savedInstanceState);
	}

	@Override
	public View k0 (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		((SettingsFragmentsAdaptiveActivity)k()).highlightCurrentButton();
		return inflater.inflate(LayoutIds.settings_page, container, false);
	}

}
