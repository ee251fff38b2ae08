/*
 * Builds the general settings page. It first has the host activity highlight its menu button. It
 * then shows a credentials notice only when the activation-code store reports filtering and the
 * stored email or password is empty; in every other case the notice is INVISIBLE, so it still
 * takes its space in the layout.
 */
package com.seltefen.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.actcode.ActCodeStore;
import app.chartupdate.LayoutIds;
import app.chartupdate.ViewIds;
import app.route.ui.SettingsFragment;

import com.seltefen.settings.SettingsFragmentsAdaptiveActivity;

public class SettingsGeneralFragment extends SettingsFragment
{
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
    	Activity activity = getActivity();
    	// The cast requires the host to be a SettingsFragmentsAdaptiveActivity; any other host
    	// throws ClassCastException here.
    	SettingsFragmentsAdaptiveActivity settingsActivity = (SettingsFragmentsAdaptiveActivity) activity;
    	settingsActivity.highlightCurrentButton();
    	
		View view = inflater.inflate(LayoutIds.fragment_settings_general, container, false);
		boolean hide = true;
		
		ActCodeStore store = ActCodeStore.getInstance();
		store.init(getContext());
		
		if(ActCodeStore.getInstance().isFiltered())
		{
			if(store.getEmail().length() == 0 || store.getPassword().length() == 0)
			{
				hide = false;
			}
		}
		
		int visibility = hide ? View.INVISIBLE : View.VISIBLE;
	    
		view.findViewById(ViewIds.credentials_notice).setVisibility(visibility);
	    view.findViewById(ViewIds.credentials_notice_title).setVisibility(visibility);
	    view.findViewById(ViewIds.credentials_notice_text).setVisibility(visibility);
	    
	    return view;
	}
}
