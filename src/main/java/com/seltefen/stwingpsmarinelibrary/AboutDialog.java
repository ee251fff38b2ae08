package com.seltefen.stwingpsmarinelibrary;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;

import app.actcode.ActCodeStore;
import app.actcode.DeviceId;
import app.chartupdate.IntegerIds;
import app.chartupdate.LayoutIds;
import app.chartupdate.ResourceIds;
import app.chartupdate.ViewIds;
import app.core.StorageFile;
import app.map.ChartSettings;

public class AboutDialog extends Activity 
{
	/**
	 * Empty unless one of the two layouts with a help PDF is selected; onSettingsHelpClick uses
	 * that emptiness to fall back to the FAQ URL.
	 */
	private String helpFile;
	private SharedPreferences prefs;
	
	private void openHelpFile()
	{
		AssetManager assetManager = getAssets();
		
		try {
			String[] files = assetManager.list("");
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		final StorageFile DIR = ChartSettings.getInstance().getCurrentDir();
		StorageFile file = new StorageFile(DIR, helpFile);
		
		try {
			// The viewer intent below is built whether or not this copy succeeds.
			InputStream is = assetManager.open(helpFile);
			OutputStream os = file.openOutputStream2(this, true);
			copyStream(is, os);
			is.close();
			os.flush();
			os.close();
		} catch (Exception e) {
			new StringBuilder().append("ERROR: ").append(e.getLocalizedMessage());
		}
		
		final Intent intent = new Intent(Intent.ACTION_VIEW);
		String uriStr = file.getUri().toString();
		intent.setDataAndType(file.getUri(), "application/pdf");
	    // Lets the receiving viewer read the data at the file's URI.
	    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
	    try {
	        startActivity(intent);
	    } catch(Exception e) {
	    	e.printStackTrace();
	    	
	    	// As alternative give chooser a try.
	    	try {
		        startActivity(Intent.createChooser(intent, "Open helpfile"));
	    	} catch(Exception e2) {
	    		e2.printStackTrace();
	    		// Reached only when neither the direct intent nor the chooser could start; the
	    		// copied file stays in place for the user.
	    		Toast.makeText(this, "No PDF reader found. Help file saved at:\n" + file.getUri().toString(), Toast.LENGTH_LONG).show();
	    	}
	    }
	}
	
	/**
	 * Copies in 1024-byte chunks until read returns -1; neither stream is closed here, so the
	 * caller owns closing them.
	 */
	private void copyStream(InputStream in, OutputStream out) throws IOException
	{
		byte[] buffer = new byte[1024];
		for(;;) {
			int bytes = in.read(buffer);
			if (bytes == -1)
				break;
			out.write(buffer, 0, bytes);
		}
	}
	
	public void onAboutUrlClick(View view)
	{
		Uri uri = Uri.parse("http://www.vendor.example");
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(browserIntent); 
	}
	
	public void onButtonOKClick(View view)
	{
		finish();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		String version = "";
		helpFile = "";
		
		// Select layout by activation code.
		int keyId = ActCodeStore.getInstance().getActCodeNumber(getPackageName(),
				DeviceId.getDeviceId2(this),
				getResources().getInteger(IntegerIds.defaultActCodeNumber));
		
		// Each branch picks a layout from the key id; only the first two also set a help file, so
		// every other layout's help button opens the FAQ page.
		if (keyId == 0x11001 || keyId == 0x19003) {	// Marine Plus
			setContentView(LayoutIds.aboutMarinePlus);
			helpFile = "helpfile-wingps-marine-plus.pdf";
		}
		else if (keyId == 0x11000 || keyId == 0x19002) { // Marine
			setContentView(LayoutIds.aboutMarine);
			helpFile = "helpfile-wingps-marine.pdf";
		}
		else if (keyId == getResources().getInteger(IntegerIds.customProductCode)) {
			setContentView(LayoutIds.aboutCustom);
		}
		else if (keyId == 0xdbb53) {
			setContentView(LayoutIds.aboutProduct899923);
		}
		else if (keyId == 0xdbb54) {
			setContentView(LayoutIds.aboutDefault);			
		}
		else if (keyId == 0xdbb52) {
			setContentView(LayoutIds.aboutProduct899922);
		}
		else {
			setContentView(LayoutIds.aboutDefault);
		}

		// Only some layouts have this view, hence the null check; the format string receives the
		// current calendar year as text.
		TextView ViewCopyrYear = (TextView) findViewById(ViewIds.copyrightYear);
		if (ViewCopyrYear != null) {
			Calendar calendar = Calendar.getInstance();
			int year = calendar.get(Calendar.YEAR);
			String text = String.format(getString(ResourceIds.copyrightFormat), String.valueOf(year));
			ViewCopyrYear.setText(text);						
		}
 
		TextView lastUpdateView = (TextView) findViewById(ViewIds.lastUpdate);
		
		prefs = getSharedPreferences("Seltefen.DKW1800.Settings", MODE_PRIVATE);
		// Read as epoch milliseconds, as new Date(long) expects; the default 0 means no update was
		// recorded and leaves the view's layout text.
		long lastUpdateDate = prefs.getLong("lastUpdate", 0L);
		if (lastUpdateDate > 0) {
			Date date = new Date(lastUpdateDate);
			java.text.DateFormat longDateFormat = DateFormat.getLongDateFormat(this);
			lastUpdateView.setText(longDateFormat.format(date));
		}
		
        // Get the version number
        PackageManager manager = getPackageManager();
        PackageInfo info;
		try {
			info = manager.getPackageInfo(getPackageName(), 0);
			// If the package lookup fails, version stays "" and the displayed text is only the
			// build name in parentheses.
			version = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {}
		
		// Add build string to version
		version += " (" + getResources().getString(ResourceIds.buildName) + ")";
 
		TextView textView = (TextView) findViewById(ViewIds.version);
		textView.setText(version);
		
		TextView deviceId = (TextView) findViewById(ViewIds.deviceId);
		deviceId.setText(DeviceId.getDeviceId2(this));
		
		if (ActCodeStore.getInstance().hasCredentials()) {
			TextView username = (TextView) findViewById(ViewIds.userName);
			username.setText(ActCodeStore.getInstance().getEmail());
		}
		else {
			View view = findViewById(ViewIds.userAccountRow);
			view.setVisibility(View.GONE);
		}
		
		// Is there an act code?
		final int actCodeIdx = ActCodeStore.getInstance().indexOfActCode(keyId, 0);
		// A negative index means no stored activation code matches keyId, so no validity row is
		// shown.
		if (actCodeIdx > -1) {
			// Show the validity date of the activation code
			ActCodeStore.ActCode actcode = new ActCodeStore.ActCode();
			ActCodeStore.getInstance().loadActCode(actCodeIdx, actcode);

			// The extra field holds "<start seconds>_<valid days>"; empty or "-1" means there is
			// no expiry to show.
			if (actcode.extra.length() > 0 && !actcode.extra.equals("-1")) {
				View dateView = findViewById(ViewIds.validUntilRow);
				if (dateView != null) {
					dateView.setVisibility(View.VISIBLE);
					TextView viewId = (TextView) findViewById(ViewIds.validUntil);
					java.text.DateFormat longDateFormat = DateFormat.getLongDateFormat(this);
					java.text.DateFormat timeFormat = DateFormat.getTimeFormat(this);
					String[] data = actcode.extra.split("_");

					long createDate = Long.valueOf(data[0]);
					int validDays	= Integer.valueOf(data[1]);
					// The start is in seconds and the validity in days, e.g. 1000 + 30 days =
					// 2593000 seconds.
					long validTime	= createDate + validDays * 86400L;
					// Date expects milliseconds, so the seconds total is scaled by 1000.
					Date date = new Date(validTime * 1000L);
					viewId.setText(getResources().getString(ResourceIds.validUntilLabel) + " " + longDateFormat.format(date) + " " + timeFormat.format(date));
				}
			}
		}
		
	}

	public void onSettingsFaqClick(View v)
	{
		Uri uri = Uri.parse(getResources().getString(ResourceIds.faqUrl));
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(browserIntent); 
	}
	
	public void onSettingsHelpClick(View v)
	{
		if (helpFile.length() == 0) {
			Uri uri = Uri.parse(getResources().getString(ResourceIds.faqUrl));
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(browserIntent);
		}
		else {
			openHelpFile();
		}
	}
	
}
