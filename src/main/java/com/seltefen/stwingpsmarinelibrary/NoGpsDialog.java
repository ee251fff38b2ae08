/*
 * A full-screen alarm screen tells the user that no GPS position has been received for a given
 * number of units, taken from the launching intent. It also posts a notification through StService
 * when the launching intent does not mark the main activity as in the foreground. The back button,
 * a tap on the frame and the snooze button each broadcast the "actionGpsAlarm" intent and close
 * the screen. The settings button instead opens the settings page through MainActivity.instance
 * and closes without broadcasting.
 */
package com.seltefen.stwingpsmarinelibrary;

import androidx.fragment.app.FragmentActivity;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.seltefen.services.StService;
import com.seltefen.settings.SettingsFragmentsAdaptiveActivity;

import app.core.GeoUtils;


import app.chartupdate.LayoutIds;
import app.chartupdate.ResourceIds;
import app.chartupdate.ViewIds;

public class NoGpsDialog extends Activity {
	boolean foreground = false;
	private TextView textMsg = null;
	private boolean paused = false;
	
	//broadcast the gps alarm action and close the dialog
	private void sendGpsAlarmAction() {
		Intent i = new Intent();
		i.setAction("actionGpsAlarm");
		i.putExtra("actionGpsAlarmExtra", true);
		sendBroadcast(i);
		
		finish();
	}
	
	//send alarm action when back button was pressed
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		sendGpsAlarmAction();
	}
	
	//send alarm action when GPS dialog is clicked anywhere but settings
	public void onBaseFrameClick(View v) {
		sendGpsAlarmAction();
	}
	
	//create the dialog when activity is created
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.no_gps_alarm);
        Window window = this.getWindow();
        // -1 is the platform's MATCH_PARENT value, so the dialog window fills the screen in both
        // directions.
        window.setLayout(-1, -1);
        
        Intent i = getIntent();
        // Falls back to 10 when the extra is absent.
        int timeNoGpsActive = i.getIntExtra("NOGPSTIME", 10);
        
    	GeoUtils.setupActivity(this);

        textMsg = (TextView)this.findViewById(ViewIds.textTopMessage);
        String text = getResources().getString(ResourceIds.no_gps_message);
        // The message resource is a format string whose single placeholder receives the time as
        // text.
        text = String.format(text, String.valueOf(timeNoGpsActive));
        textMsg.setText(text);
        
        // A missing extra counts as "not in foreground", so the notification is posted by default.
        if (!i.getBooleanExtra("MainactivityInForeground", false))
        	StService.showAlarmNotification(this, text);
    }

    //settings clicked
    public void onGpsAlarmSettingsClick(View v) {
    	//go to settings page
    	Intent i = new Intent(this, SettingsFragmentsAdaptiveActivity.class);
    	i.putExtra("settingsDirectToPage", 0);
    	// The settings activity is started from the main activity, so it receives the result for
    	// request code 2. If no instance exists, nothing opens, but this screen still finishes.
    	FragmentActivity parent = MainActivity.instance;
    	if (parent != null)
    		parent.startActivityForResult(i, 2);
    	
    	finish();
    }
    
    //snooze clicked
    public void onGpsAlarmSnoozesClick(View v) {
    	sendGpsAlarmAction();
    }
    
    @Override
    public void onStop() {
    	super.onStop();
    }
}
