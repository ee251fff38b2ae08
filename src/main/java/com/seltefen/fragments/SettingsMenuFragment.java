/*
 * Inflates the settings menu layout without attaching it to the container, leaving the fragment
 * manager to add it; it keeps no state and sets no listeners.
 */
package com.seltefen.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.chartupdate.LayoutIds;

public class SettingsMenuFragment extends Fragment
{
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(LayoutIds.fragment_settings_menu, container, false);
    	return view;
	}
}
