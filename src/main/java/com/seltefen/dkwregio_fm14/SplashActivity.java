/*
 * Shows the start screen, prepares shared settings and storage, and leads the user on to the chart
 * update screen. onCreate initializes the settings store once, moves an old vendor folder into the
 * default charts directory, and fills in the last update date, version and developer line. A
 * button tap calls startStatusCheck, which counts the run and either moves on at once or first
 * asks for a rating through showRatingDialog. It passes the move-on step as a Runnable that the
 * dialog's choices may run. Other taps open the advertisements screen or a web page.
 */
package com.seltefen.dkwregio_fm14;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.TextView;

import com.seltefen.stads.SeltefenAdvertisements;
import app.chartupdate.ChartUpdateActivity;

import java.util.Calendar;
import java.util.Date;

import com.google.android.gms.common.GoogleApiAvailability;
import app.settings.SettingsStore;
import app.core.GeoUtils;
import app.core.StorageFile;
import app.map.ChartSettings;

public class SplashActivity extends Activity {
	
	public boolean initialized = false;
	private SharedPreferences settings;
	
	private void openAdvertisements() {
		Intent intent = new Intent(this, SeltefenAdvertisements.class);
		startActivityForResult(intent, 15);
	}
	
	/**
	 * The "later" and "no" buttons run next, but "rate" does not, so after rating the splash
	 * screen stays open.
	 */
	public void showRatingDialog(final Runnable next) {
		// When Play services are missing (1) no dialog is shown and next is run directly.
		if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == 1) {
			if (next != null) {
				next.run();
			}
			return;
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.main_rating_title));
		builder.setMessage(getResources().getString(R.string.main_rating_message));
		builder.setPositiveButton(R.string.main_rating_button_rate, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Integer.MAX_VALUE means runCount can never reach the threshold in
				// startStatusCheck, so the dialog is not asked again.
				SettingsStore.getInstance().setRunCountToAskForRating(Integer.MAX_VALUE);
				startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.seltefen.wingps_marine_lite")), 18);
				dialog.dismiss();
			}
		});
		builder.setNeutralButton(R.string.main_rating_button_later, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// 86400000 ms is one day, so "later" defers by 10 runs and 5 days: a threshold of
				// 12 runs and time T becomes 22 runs and T + 432000000 ms.
				SettingsStore.getInstance().setRunCountToAskForRating(SettingsStore.getInstance().getRunCountToAskForRating() + 10);
				SettingsStore.getInstance().setRunTimeToAskForRating(SettingsStore.getInstance().getRunTimeToAskForRating() + (86400000L * 5));
 				if (next != null) {
					next.run();
 				}
			}
		});
		builder.setNegativeButton(R.string.main_rating_button_no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				SettingsStore.getInstance().setRunCountToAskForRating(Integer.MAX_VALUE);
 				if (next != null) {
					next.run();
 				}
			}
		});
		// If the activity is already finishing, no dialog appears and next is not run.
		if (!this.isFinishing()) {
			builder.show();
		}
	}

	
	public void startStatusCheck() {
		// The count is stored before any check, so every tap on the splash button counts as one
		// run.
		int runCount = SettingsStore.getInstance().getRunCount() + 1;
		SettingsStore.getInstance().setRunCount(runCount);
		
		// On the first run only, the first ask for a rating is set five days ahead.
		if (runCount <= 1) {
			SettingsStore.getInstance().setFirstRunTimeInMillis(System.currentTimeMillis());
			SettingsStore.getInstance().setRunTimeToAskForRating(System.currentTimeMillis() + (86400000L * 5));
		}
		
		Runnable next  = new Runnable() {
			public void run() {
				Intent statusCheckIntent = new Intent();
				statusCheckIntent.setClass(SplashActivity.this, ChartUpdateActivity.class);
				startActivity(statusCheckIntent);
	
				// Finishing removes the splash from the back stack, so Back from the update screen
				// does not return here.
				SplashActivity.this.finish();
			}
		};		
		
		// Both limits must be reached: with threshold 10 and runCount 12, the dialog still waits
		// until the stored time has passed.
		if (runCount >= SettingsStore.getInstance().getRunCountToAskForRating() && System.currentTimeMillis() >= SettingsStore.getInstance().getRunTimeToAskForRating()) {
			showRatingDialog(next);
		}
		else {
			next.run();
		}
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
    	//
        // Before using GeoUtils the activity has to set GeoUtils.activity to "this"
        //
        GeoUtils.activity = this;
        
        // Initialization happens only once per process, so a later splash does not reinitialize
        // the store.
        if (!SettingsStore.getInstance().isInitialized()) {
        	SettingsStore.getInstance().init(getApplicationContext());
        }
        
        if (SettingsStore.getInstance().isFirstRunVendorFolderCheck()) {
	        if (GeoUtils.isUsableDirectory(Environment.getExternalStorageDirectory())) {
	        	StorageFile oldSeltefenDir = new StorageFile(Environment.getExternalStorageDirectory() + "/seltefen/");
	        	// Only a folder that exists and has a non-empty child is moved.
	        	if (oldSeltefenDir.exists2() && oldSeltefenDir.hasNonEmptyChild()) {
	        		StorageFile toDir = new StorageFile(GeoUtils.getDefaultChartsDir(this));
	        		// The old folder is deleted only after moveTo reports success, so a failed
	        		// move leaves the old data in place.
	        		if (StorageFile.moveTo(oldSeltefenDir, toDir)) {
	        			oldSeltefenDir.delete();
	        		}
	        	}
	        }
        }
        
        ChartSettings.getOrCreate(this);
                    	
        setContentView(R.layout.splash_vkfrm);
        
        TextView splashView = (TextView) findViewById(R.id.Chartdate);
        settings = getSharedPreferences("Seltefen.DKW1800.Settings", MODE_PRIVATE);
        // A stored value of 0, or no value, means no update yet, and the date field keeps its
        // layout text.
        long lastUpdateTime = settings.getLong("lastUpdate", 0);
        if (lastUpdateTime > 0) {
        	Date lastUpdateDate = new Date(lastUpdateTime);
        	
        	splashView.setText(DateFormat.getLongDateFormat(this).format(lastUpdateDate));            
        }
        
        //hide developer address
        ((TextView)findViewById(R.id.tvDeveloper_sub)).setVisibility(View.GONE);
        
        String strVersion = "";
        try {
             // If the package lookup fails, the version stays empty and the field shows only "
             // (build date)".
             strVersion = getPackageManager().getPackageInfo(getPackageName(), 0 ).versionName;
        } catch ( PackageManager.NameNotFoundException e ) {
        	
        }
        
        strVersion += " (" + getResources().getString(R.string.versionbuilddate) + ")";
        ((TextView)findViewById(R.id.tvAppVersionValue)).setText(strVersion);

        TextView dev = ((TextView)findViewById(R.id.tvDeveloper));
        if (dev != null) {
        	// The developer line's format string receives the current calendar year.
        	dev.setText(String.format(getString(R.string.tv_developer), Calendar.getInstance().get(Calendar.YEAR)));
        }
    }
    
    public void onSplashButtonAdClick(View v) {
    	openAdvertisements();
    }
    
    public void onSplashButtonClick(View v) {
    	startStatusCheck();
    }
    
    public void onSplashUrlClick(View v) {
    	Uri uri = Uri.parse("http://www.charts.example"); 
    	Intent intent = new Intent(Intent.ACTION_VIEW, uri);
    	startActivity(intent);
    }
}
