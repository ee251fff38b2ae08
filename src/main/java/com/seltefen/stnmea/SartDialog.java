/*
 * Shows a non-cancelable alert for an incoming alarm. The title and the MMSI come from the
 * launching intent, and the message adds the local time of display. An alarm sound is loaded into
 * a SoundPool and played once as soon as loading completes. The OK button marks the dialog as
 * dismissed by the user and finishes the activity, while onStop closes both dialog and activity
 * when the screen is left any other way.
 */
package com.seltefen.stnmea;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;

import java.text.SimpleDateFormat;
import java.util.Date;

import app.core.RawIds;

public class SartDialog extends Activity {
	
	private SoundPool soundPool;
	private int soundId;
	/**
	 * Set only by the load-complete listener; playAlarm does nothing until it is true.
	 */
	boolean loaded = false;
	private AlertDialog dialog;
	private boolean dismissedByUser = false;
	
		
	/**
	 * Uses the 24-hour clock, e.g. 14:05:09 for five past two in the afternoon.
	 */
	public static String currentTime() 
	{
	    Date date = new Date();
	    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
	    return sdf.format(date);
	}
	
	private void playAlarm()
	{
		AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);        
		float maxVolume = (float)audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
		if (loaded) {
			// Priority 1, loop 0 so it plays once, rate 1f for normal speed.
			soundPool.play(soundId, maxVolume, maxVolume, 1, 0, 1f);		    
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		int mmsi = intent.getIntExtra("MMSI", 0);
		String txt = intent.getStringExtra("TEXT");		

		// alarm		
		soundPool = new SoundPool(10, AudioManager.STREAM_ALARM, 0);
		soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
			
			@Override
			public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
				loaded = true;
				playAlarm();
			}
		});
		soundId = soundPool.load(this, RawIds.sartAlarm, 1);

		// DIALOG
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(txt);
		builder.setCancelable(false);
		builder.setMessage("MMSI: " + mmsi + "\n\nTime: " + currentTime());
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dismissedByUser = true;
				finish();
			}
		});		
		
		dialog = builder.create();
		if(!isFinishing()){			
			dialog.show();
		}

	}
	
	@Override
	public void onStop() {
		if (!dismissedByUser) {
			dialog.dismiss();
			finish();
		}
		super.onStop();
	}
	
}
