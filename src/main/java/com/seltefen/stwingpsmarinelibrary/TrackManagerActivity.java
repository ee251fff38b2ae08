/*
 * Shows the stored track files in a multiple-choice list and lets the user open, rename, delete or
 * share them as .trk or GPX files. onCreate fills the list, reusing the static cachedTracks if it
 * exists, and starts a background task that loads each track's details and re-sorts the rows
 * newest first. The rows begin with only a file name. Checkbox state lives in the static
 * selectedFiles and markedFiles lists, keyed by file name, so it outlives this activity. Menu
 * actions work on selectedPositions, which is rebuilt from the ListView's checked positions on
 * each row click and is created by ensureSelectedPositions before any menu action runs.
 */
package com.seltefen.stwingpsmarinelibrary;

import androidx.core.app.NavUtils;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import app.core.AngleFormatter.FormatType;
import app.core.GeoUtils;
import app.core.UnitConverter;
import app.core.UnitConverter.Unit;

import app.track.TrackFile;

import nmea.GpsFix;

import app.actcode.ActCodeStore;
import app.actcode.DeviceId;

import chartupdate.ChartCache;
import app.chartupdate.DrawableRes;
import chartupdate.Downloader;
import app.chartupdate.LayoutIds;
import app.chartupdate.ResourceIds;
import app.chartupdate.ThemeResourceIds;
import app.chartupdate.ViewIds;

import gpxio.GpxWriter;

import gpx.GpxDocument;
import gpx.GpxWaypoint;
import gpx.Route;


public class TrackManagerActivity extends Activity {

	/**
	 * One list row. Until loadTrackDetails succeeds only fileName is set, loaded is false, and the
	 * numeric fields keep their -1 markers.
	 */
	public class TrackInfo {
		String fileName = "";	// internal filename
		long lastModified = 0; 	// only set for files on the SDcard!!!
		String displayName = "";	// filename stripped of folder path + .trk
		public String description = "";
		
		/**
		 * Time in milliseconds of the track's first fix. It is also the sort key, so a row still
		 * at -1 sorts after every row with a real date.
		 */
		long trackDate = -1;	
		float distance = -1;
		/**
		 * Stored in metres per second, because bindRow converts it from Unit.MPS.
		 */
		float speed = -1;
		/**
		 * Duration in milliseconds, as returned by TrackFile.getDuration.
		 */
		long duration = -1;

		boolean flagged = false;
		boolean loaded = false;
	}

	/**
	 * Kept as the row's tag so that recycled rows skip the findViewById lookups.
	 */
	private class ViewHolder {
		TextView nameView;
		TextView dateView;
		TextView distanceView ;
		TextView speedView ;
		TextView durationView;
		CheckBox checkBox  ;
	}

	private class TrackAdapter extends ArrayAdapter<TrackInfo> {

		public TrackAdapter(Context context, int textViewResourceId, ArrayList<TrackInfo> objects)
		{
			super(context, textViewResourceId, objects);
		}

		/**
		 * Fills a row from one TrackInfo. A loaded row shows its name, date, distance, speed and
		 * duration. An unloaded row shows only its raw file name.
		 */
		public void bindRow(ViewHolder holder, TrackInfo item) {
			// update view with data

			if(item.loaded) { // only update track info if the track has been loaded
				holder.nameView.setText(item.displayName);

				// Short date and short time in the default locale.
				DateFormat format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
				if(item.trackDate > 0) {
					holder.dateView.setText(format.format(new Date(item.trackDate)));
				}
				holder.distanceView.setText(
						UnitConverter.formatValue(item.distance, distanceUnitLarge, distanceUnitSmall)
						);
				
				// Converts metres per second to the user's speed unit and prints it with one
				// decimal, followed by the unit symbol.
				if(item.speed > 0) holder.speedView.setText(
						String.format("%.1f"+UnitConverter.symbolOf(speedUnit), 
								UnitConverter.convertFloat(item.speed, UnitConverter.Unit.MPS, speedUnit))
						);
									
				// Splits milliseconds into whole hours and leftover minutes. For example,
				// 5,430,000 ms gives 5,430,000 / 3,600,000 = 1 hour, then 1,830,000 / 60,000 = 30
				// minutes, shown as "1h 30".
				int hours = (int) (item.duration /(3600*1000));
				int minutes = (int) (item.duration % (3600*1000))/ (60*1000);
				holder.durationView.setText("" + hours + "h " + minutes) ;
			}
			else {
				holder.nameView.setText(item.fileName);
			}

			// check status
			holder.checkBox.setButtonDrawable(DrawableRes.checkbox);
			// The tick comes from the static selectedFiles list by file name, not from the
			// ListView's checked positions.
			holder.checkBox.setChecked(selectedFiles.contains(item.fileName));
			holder.checkBox.setText("");
			// The tag carries the row's current item so the shared click listener acts on the
			// right track after the row is recycled.
			holder.checkBox.setTag(item);

			holder.nameView.setClickable(false);

		}

		@Override 
		public View getView(int position, View convertView, ViewGroup parent)
		{


			View row;
			ViewHolder holder;
			TrackInfo item = null;

			// Inflates a new row when there is nothing to recycle or the recycled view has no
			// holder. Otherwise it reuses the row and its holder.
			if(convertView == null || (holder = (ViewHolder) convertView.getTag()) == null) {
				LayoutInflater inflater=(LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
				row = inflater.inflate(LayoutIds.trackRow, null);
				holder = new ViewHolder();
				holder.checkBox = (CheckBox) row.findViewById(ViewIds.checkbox);
				holder.nameView = (TextView) row.findViewById(ViewIds.trackName);
				holder.dateView = (TextView) row.findViewById(ViewIds.trackDate);
				holder.distanceView = (TextView) row.findViewById(ViewIds.trackDistance);
				holder.speedView = (TextView) row.findViewById(ViewIds.trackSpeed);
				holder.durationView = (TextView) row.findViewById(ViewIds.trackDuration);
				row.setTag(holder);
				// Attached once, when the row is inflated. Ticking adds the file name to both
				// static lists and unticking removes it from both.
				holder.checkBox.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						CheckBox cb = (CheckBox) v;
						TrackInfo tdi = (TrackInfo) cb.getTag();
						if(cb.isChecked()) {
							selectedFiles.add(tdi.fileName);
							markedFiles.add(tdi.fileName);
						}
						else {
							selectedFiles.remove(tdi.fileName);
							markedFiles.remove(tdi.fileName);
						}
						// Rebinds the rows so every checkbox shows the updated lists.
						TrackAdapter.this.notifyDataSetChanged();
					}
				});
			}
			else{
				row=convertView;
				holder = (ViewHolder) row.getTag();
			}

			// A position outside the list hides the row content instead of throwing.
			if(position >= 0 && position < tracks.size()) {
				item = tracks.get(position);
			}

			if(item != null) {
				row.findViewById(ViewIds.rowContent).setVisibility(View.VISIBLE);
				bindRow(holder, item);
			}
			else {
				row.findViewById(ViewIds.rowContent).setVisibility(View.GONE);
			}

			return row;
		}
	}
	/**
	 * A position list whose get returns -1 for an index at or past the end. Callers test for > -1
	 * instead of catching an exception.
	 */
	private class SelectionList extends ArrayList<Integer> {

		SelectionList() {}

		@Override
		public Integer get(int selection) {
			synchronized(this) {
				if(selection < size()) return (Integer) super.get(selection);
			}
			return -1;
		}
	}
	private ListView trackList;
	private SelectionList selectedPositions;
	private View renameDialogView;
	private ArrayList<TrackInfo> tracks = null;
	/**
	 * Static, so it is shared with other classes and survives when the activity is recreated.
	 */
	public static ArrayList<String> selectedFiles = new ArrayList<String>();	// list of internal filenames of selected track files
	public static ArrayList<String> markedFiles = new ArrayList<String>();		// list of internal filenames of 'active' track files
	/**
	 * Set by the Open action just before finish().
	 */
	public static String lastOpenedFile = null;

	/**
	 * After the first load this is the same list object as tracks, so later instances reuse the
	 * loaded details and the sort order.
	 */
	private static ArrayList<TrackInfo> cachedTracks = null;
	private FormatType posFormat;
	private Unit distanceUnitLarge, distanceUnitSmall;
	private Unit speedUnit;
	
	/**
	 * Fills ti from the track file. If the file does not load, ti stays unloaded and shows its raw
	 * file name. fileName is replaced by the name the TrackFile reports.
	 */
	private void loadTrackDetails(TrackInfo ti) {
		TrackFile tf = TrackFile.load(ti.fileName);

		if(tf == null) return;

		ti.displayName = tf.title;
		ti.fileName = tf.getFileName();
		ti.loaded = true;

		ti.trackDate =tf.get(0).getTimeMillis();
		ti.distance = tf.getDistance();
		ti.duration = tf.getDuration();
		// Distance divided by duration in seconds. For example, 9000 over 1,800,000 ms is 9000 /
		// 1800 = 5.0 m/s.
		ti.speed = (float) (ti.distance/(ti.duration/1000.0));
	}

	private void loadTracks()
	{
		// Builds a fresh list holding only file names. The details are loaded later by the
		// background task in onCreate.
		tracks  = new ArrayList<TrackInfo>();
		int actCode = ActCodeStore.getInstance().getActCodeNumber(getPackageName(), DeviceId.getDeviceId2(TrackManagerActivity.this), 
				getResources().getInteger(Downloader.productId));
		// The flag passed to listFiles is true unless the activation code number equals one of
		// these four values.
		ArrayList<String> trackfileNames = TrackFile.listFiles(actCode != 69632 &&
				actCode != 102402 &&
				actCode != 69633 &&
				actCode != 102403);
		
		String state = Environment.getExternalStorageState();
		
		for(String tfn: trackfileNames) {
			TrackInfo ti = new TrackInfo();
			ti.fileName = tfn;
			
			// lastModified is read only when external storage is mounted. Otherwise it stays 0.
			if(state.equals(Environment.MEDIA_MOUNTED)) { 
				String filename = GeoUtils.getStorageRoot() + "/seltefen/xtrack/" + ti.fileName;
				ti.lastModified = (new File(filename)).lastModified();
			}
			synchronized (tracks) {
				tracks.add(ti);
			}
		}
		
	}

	/**
	 * Turns each selected track into one GPX document holding one route, writes each document to
	 * the gpx folder, then offers all the written files through a single share.
	 */
	private boolean exportGpx() {
		String gpxPath = GeoUtils.getStorageRoot() + "/seltefen/gpx/";
		File dir = new File(gpxPath);
		if(!dir.exists()) dir.mkdirs();

		String dstFilename = "";
		ArrayList<String> filesExported = new ArrayList<String>();
		ArrayList<GpxDocument> docs = new ArrayList<GpxDocument>(); 

		for(int routeIndex: selectedPositions) {

			TrackInfo ti = tracks.get(routeIndex);
			TrackFile tf = TrackFile.load(ti.fileName);

			// One track that fails to load aborts the whole export with false, before anything is
			// written or shared.
			if(tf == null) return false;
			GpxDocument gpxDoc = new GpxDocument();

			Route gpxRoute = new Route();

			gpxRoute.setName(tf.title);
			gpxRoute.setPoints(new ArrayList<GpxWaypoint>());
			java.util.Calendar cal = java.util.Calendar.getInstance();

			for(GpsFix p: tf) {
				GpxWaypoint wp = new GpxWaypoint("", 0, 0);
				// Fix coordinates are in radians and GPX takes degrees.
				wp.setLatitude(Math.toDegrees(p.getLatitude()));
				wp.setLongitude(Math.toDegrees(p.getLongitude()));
				// Shifts the time by the current zone offset plus DST offset. With +1 h zone and
				// +1 h DST, 7,200,000 ms are subtracted. Fixes with no positive time get no time
				// element.
				if(p.getTimeMillis() > 0)
					wp.setTime(new java.util.Date(p.getTimeMillis()-(cal.get(java.util.Calendar.ZONE_OFFSET)+cal.get(java.util.Calendar.DST_OFFSET))));
				gpxRoute.getPoints().add(wp);
			}

			gpxDoc.addRoute(gpxRoute);

			String trkFilename = ti.fileName;
			int datIndex = trkFilename.lastIndexOf(".trk");
			// Only names containing ".trk" are exported, for example "harbour.trk" becomes
			// "harbour.gpx". The document and its path are added together so that index i lines up
			// in the write loop.
			if(datIndex != -1) {
				dstFilename = trkFilename.substring(0, trkFilename.lastIndexOf(".trk")).concat(".gpx") ;
				filesExported.add(gpxPath + dstFilename);

				docs.add(gpxDoc);
			}
		}

		GpxWriter writer = new GpxWriter();

		// With storage not mounted nothing is written or shared, yet the method still returns
		// true.
		if(Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			FileOutputStream fos = null;

			try {
				for(int i = 0; i < docs.size(); i++) {
					String fileName = filesExported.get(i);
					fos = new FileOutputStream(fileName);
					writer.write(docs.get(i), fos);
				}
				// Sharing runs only after every write succeeds. An exception skips the share and
				// is only printed.
				GeoUtils.shareFiles(this, filesExported, getResources().getString(ResourceIds.exportGpxTitle), getResources().getString(ResourceIds.exportGpxSubject));
			} catch (Exception e) {
				e.printStackTrace();
			}
			finally {
				try {
					if(fos != null) fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}


			}

		}
		return true;
	}

	/**
	 * Shares the existing .trk files in place by path, without copying them.
	 */
	private boolean exportXtrack()
	{
		String path = GeoUtils.getStorageRoot() + "/seltefen/xtrack/";
		File dir = new File(path);
		if(!dir.exists()) dir.mkdirs();

		String dstFilename = "";
		ArrayList<String> filesExported = new ArrayList<String>();
		for(int routeIndex: selectedPositions) {
			TrackInfo ti = tracks.get(routeIndex);
			dstFilename = path + ti.fileName;
			filesExported.add(dstFilename);
		}
		
		GeoUtils.shareFiles(this, filesExported, getResources().getString(ResourceIds.exportTrackTitle), getResources().getString(ResourceIds.exportTrackSubject));
		return true;
	}

	private boolean containsTrack(ArrayList<TrackInfo> list, String key) {
		for(TrackInfo ti: list) {
			if(ti.fileName.equals(key) ) return true;
		}
		return false;
	}

	/**
	 * Collects the TrackInfo objects first and then removes them by object. Removing by index
	 * would shift the positions of the later selections. Invalid positions are skipped.
	 */
	private void deleteSelectedTracks() {
		ArrayList<TrackInfo> tracksToRemove = new ArrayList<TrackInfo>();

		for(int tp: selectedPositions) {
			if(tp >=0 && tp < tracks.size()) tracksToRemove.add(tracks.get(tp)) ;
		}

		for(TrackInfo d: tracksToRemove) {
			tracks.remove(d);
			selectedFiles.remove(d.fileName);
			markedFiles.remove(d.fileName);
			// Removes the file itself as well as the row and its entries in both static lists.
			TrackFile.deleteFile(d.fileName);
		}

		((ArrayAdapter<TrackInfo>)trackList.getAdapter()).notifyDataSetChanged();
		// Unchecks every row because the old checked positions now point at different tracks. The
		// positions are cleared and the menu is rebuilt to match.
		for(int i = 0; i < tracks.size(); i++) {
			trackList.setItemChecked(i, false);
		}
		selectedPositions.clear();
		invalidateOptionsMenu();
	}

	/**
	 * Renames one track. With storage mounted it first finds a name whose file does not exist yet,
	 * appending or raising a " (n)" suffix.
	 */
	private void renameTrack(TrackInfo info, String newName) {
		String newFileName;

		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			// look for duplicates on the sdcard

			newFileName = GeoUtils.toFileName(newName) + ".trk";
			String pathname = GeoUtils.getStorageRoot() + "/seltefen/xtrack/" + newFileName;

			while((new File(pathname)).exists()) {
				try{
					// trying to get the index from between parentheses, if there are any..
					int idx = Integer.valueOf(
							newName.substring(newName.lastIndexOf(" (") + 2, newName.lastIndexOf(")"))
							);
					// create new name
					newName = newName.substring(0, newName.lastIndexOf(" (") + 2) +
							String.valueOf(idx+1) + 
							newName.substring(newName.lastIndexOf(")"));
				}
				catch(Exception e){
					newName += " (1)";					
				}
				newFileName = GeoUtils.toFileName(newName) + ".trk";
				pathname = GeoUtils.getStorageRoot() + "/seltefen/xtrack/" + newFileName;
			}
		}

		String ret = TrackFile.renameTrack(info.fileName, newName);
		// A non-empty return means the rename failed, and info keeps its old name and file name.
		if(ret.length() != 0) {
			// renaming failed, leave the track unchanged
		}
		else {
			info.displayName = newName;

			// Update selected/bold markedFiles status
			if(!info.fileName.equals("WinGPSMLTrackFile.trk")) {
				String oldFileName = info.fileName;
				info.fileName = GeoUtils.toFileName(info.displayName) + ".trk";

				if(selectedFiles.contains(oldFileName)) {
					selectedFiles.remove(oldFileName);
					selectedFiles.add(info.fileName);
				}
				if(markedFiles.contains(oldFileName)) {
					markedFiles.remove(oldFileName);
					markedFiles.add(info.fileName);
				}
			}

		}
	}


	/**
	 * Needs selectedPositions to be non-null, which onOptionsItemSelected ensures before calling
	 * this. One selection pre-fills the edit box, and more than one shows up to three current
	 * names.
	 */
	private void showRenameDialog() {
		GeoUtils.prepareDialog(this);
		renameDialogView = getLayoutInflater().inflate(LayoutIds.renameDialog, null);
		// If one item is selected, show its name; if more, show a preview of the new names
		if(selectedPositions.size() == 1) {
			int i = selectedPositions.get(0);
			if(i > -1) ((EditText) renameDialogView.findViewById(ViewIds.renameEdit)).setText(tracks.get(i).displayName);
		}

		if(selectedPositions.size() > 1) {
			String s = "New names:";
			for(int i = 0; i < selectedPositions.size() && i < 3; i++) {
				int idx = selectedPositions.get(i);
				if(idx> -1 ) s += System.getProperty("line.separator") + tracks.get(idx).displayName ;
			}
			if(selectedPositions.size() > 3) s += System.getProperty("line.separator") + "...";

			((TextView) renameDialogView.findViewById(ViewIds.renamePreview)).setText(s);
			((EditText) renameDialogView.findViewById(ViewIds.renameEdit)).addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start, int before,
						int count) {
					// update preview of generated names
					String label = "New names:";
					// Lists at most three entries, counting down from the last selection and using
					// the suffix size - i, the same one renameSelectedTracks gives. With five
					// selections, i runs 4, 3, 2 and the suffixes are 1, 2, 3.
					for(int i = selectedPositions.size()-1; 
							i >= 0 && i > selectedPositions.size()-1-3; 
							i--) {
						label +=  System.getProperty("line.separator") 
								+ s + " " + String.valueOf((selectedPositions.size()-i));
					}
					if(selectedPositions.size() > 3) label += System.getProperty("line.separator") + "...";
					((TextView)renameDialogView.findViewById(ViewIds.renamePreview)).setText(label);

				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) { }

				@Override
				public void afterTextChanged(Editable s) {		}
			});
		}

		// Skips the dialog when the activity is already finishing.
		if(isFinishing() == false) {
			new AlertDialog.Builder(this)
			.setTitle(getString(ResourceIds.renameTitle)) 
			.setView(renameDialogView) 
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() { 
				public void onClick(DialogInterface dialog, int positionId) {
					View dv = renameDialogView;
					String newName = ((EditText) dv.findViewById(ViewIds.renameEdit)).getText().toString();

					// More than one selection gets numbered names. Exactly one is renamed as
					// typed.
					if(selectedPositions.size() > 1)
					{
						renameSelectedTracks(newName);
					}
					if(selectedPositions.size() == 1) {
						int position = selectedPositions.get(0);

						if(position > -1) {
							TrackInfo ti = (TrackInfo) tracks.get(position);
							renameTrack(ti, newName);
						}
					}
					((ArrayAdapter)trackList.getAdapter()).notifyDataSetChanged();
				}
			}) 
			.setNegativeButton(ResourceIds.cancel, null) 
			.show();
		}
	}

	private void enableHomeUp(){
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
	}

	/**
	 * Sorts newest first. Equal dates keep their order because Collections.sort is stable.
	 */
	private void sortByDateDesc(ArrayList<TrackInfo> tracks) {
		java.util.Collections.sort(tracks, new java.util.Comparator<TrackInfo>() {

			@Override
			public int compare(TrackInfo t1, TrackInfo t2) {

				if(t1.trackDate < t2.trackDate) return 1;
				if(t1.trackDate == t2.trackDate) return 0;
				if(t1.trackDate > t2.trackDate) return -1;
				return 0;
			}
		});

	}
	
	/**
	 * Used when the cached list is reused. It appends only the file names that are not listed yet,
	 * so the rows already present keep their loaded details.
	 */
	private void refreshTracks() {
		int actCode = ActCodeStore.getInstance().getActCodeNumber(getPackageName(), 
				DeviceId.getDeviceId2(TrackManagerActivity.this), 
				getResources().getInteger(Downloader.productId));
		ArrayList<String> trackfileNames = TrackFile.listFiles(actCode != 69632 && 
				actCode != 102402 && 
				actCode != 69633 &&
				actCode != 102403);

		for(String tfn: trackfileNames) {
			// check if not loaded already
			if(containsTrack(tracks, tfn) == false) {
				TrackInfo ti = new TrackInfo();
				ti.fileName = tfn;
				// Locks on tracks, so while the background loader is running this waits for it to
				// finish.
				synchronized (tracks) {
					tracks.add(ti);
				}
			}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so the theme applies to the views inflated here.
		setTheme(ThemeResourceIds.appTheme);
		super.onCreate(savedInstanceState);
		setContentView(LayoutIds.trackManager);
		enableHomeUp();
		
		int actCode = ActCodeStore.getInstance().getActCodeNumber(getPackageName(), 
				DeviceId.getDeviceId2(TrackManagerActivity.this), 
				getResources().getInteger(Downloader.productId));
		
		// The notice stays visible only when the product id equals this one value and the
		// activation code number is none of the four values.
		if(getResources().getInteger(Downloader.productId) != 899922 ||
			(actCode == 69632 || 
			actCode == 102402 || 
			actCode == 69633 ||
			actCode == 102403)) {
			((TextView)findViewById(ViewIds.licenseNotice)).setVisibility(View.GONE);
		}
		
		Intent myIntent = getIntent(); // gets the previously created intent
		// Unit choices come from the intent. When an extra is absent they fall back to km, m and
		// km/h.
		posFormat = FormatType.fromCode(myIntent.getIntExtra("PosFormat", 0));
		distanceUnitLarge = Unit.fromCode(myIntent.getIntExtra("UnitDistLarge", Unit.KM.getCode()));
		distanceUnitSmall = Unit.fromCode(myIntent.getIntExtra("UnitDistSmall", Unit.M.getCode()));
		speedUnit = Unit.fromCode(myIntent.getIntExtra("UnitSpeed", Unit.KMPH.getCode()));
		
		trackList = (ListView) findViewById(ViewIds.trackList) ;

		// if we have cached info, use that!
		tracks = cachedTracks;
		if(tracks == null) {
			loadTracks();
			cachedTracks = tracks;
		}
		else {
			refreshTracks();
		}

		final TrackAdapter adapter = new TrackAdapter(this, LayoutIds.trackRow, tracks);
		trackList.setAdapter(adapter);
		// Rows are not focusable, so a tap reaches the list and toggles the checked state it
		// tracks.
		trackList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		trackList.setItemsCanFocus(false);
		trackList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// get currently checked items
				SparseBooleanArray checked = trackList.getCheckedItemPositions();
				// populate simplified 'selected positions' list (as ListView hides it internally)
				if(selectedPositions == null) selectedPositions = new SelectionList();
				else selectedPositions.clear();

				// Rebuilds selectedPositions from the ListView's checked array, in ascending
				// position order. It is null until the first row click or menu action.
				for(int i = 0; i < tracks.size(); i++) {
					if(checked.get(i)) {
						selectedPositions.add(i);
					}
				}
				// Makes onCreateOptionsMenu run again so the items are re-enabled for the new
				// checked count.
				invalidateOptionsMenu();
			}
		});

		// Order by descending date, newest first
		Collections.sort(tracks, new java.util.Comparator<TrackInfo>() {

			@Override
			public int compare(TrackInfo t1, TrackInfo t2) {

				if(t1.trackDate < t2.trackDate) return 1;
				if(t1.trackDate == t2.trackDate) return 0;
				if(t1.trackDate > t2.trackDate) return -1;
				return 0;
			}
		});

		// A short notice is shown when any row still needs loading.
		ArrayList<TrackInfo> listCopy = new ArrayList<TrackInfo>(tracks); 
		boolean trackHasUnloadedItem = false;
		for(TrackInfo ti: listCopy) {
			if(!ti.loaded)
			{
				trackHasUnloadedItem = true;
				break;
			}
		}
		if(trackHasUnloadedItem)
			Toast.makeText(this, ResourceIds.loadingTracks, Toast.LENGTH_SHORT).show();
		
		new AsyncTask<Void, Void, Void>() {
			// Set as soon as any unloaded row is tried, even if loading it then fails.
			Boolean anyLoaded = false;

			protected Void doInBackground(Void... params) {
				// The background loader holds the tracks lock for the whole pass, so refreshTracks
				// and loadTracks adding rows wait until loading ends. The for-each iterates a
				// snapshot, so rows removed on the UI thread do not disturb it. Sorting happens on
				// the UI thread.
				synchronized(tracks) {
					for(TrackInfo ri: new ArrayList<TrackInfo>(tracks)) {
						if(!ri.loaded) {
							if(anyLoaded == false) anyLoaded = true;
							loadTrackDetails(ri);
							// Reports progress only for a row that loaded. Each report re-sorts
							// and redraws on the UI thread.
							if(ri.loaded) {
								publishProgress((Void) null);
							}
						}
					}
					return null;
				}
			}

			@Override
			protected void onProgressUpdate(Void... values) {
				// sort new
				sortByDateDesc(tracks);
				adapter.notifyDataSetChanged();
				super.onProgressUpdate(values);
			}

			protected void onPostExecute (Void result) {
				if(anyLoaded)
					Toast.makeText(TrackManagerActivity.this, ResourceIds.tracksLoaded, Toast.LENGTH_SHORT).show();
				super.onPostExecute(result);
			}

		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Open needs exactly one checked row, and the other items need at least one. Five items
		// are hidden regardless.
		getMenuInflater().inflate(ChartCache.trackManager, menu); // inflate menu
		int count = trackList.getCheckedItemCount();

		menu.findItem(ViewIds.menuOpen).setEnabled(count == 1);
		menu.findItem(ViewIds.menuRename).setEnabled(count >= 1);
		menu.findItem(ViewIds.menuDelete).setEnabled(count >= 1);
		menu.findItem(ViewIds.menuImportGpx).setEnabled(count >= 1);
		menu.findItem(ViewIds.menuSend).setEnabled(count >= 1);
		menu.findItem(ViewIds.menuExportWpt).setEnabled(count >= 1);
		menu.findItem(ViewIds.menuExportCsv).setEnabled(count >= 1);
		menu.findItem(ViewIds.menuExportTrk).setEnabled(count >= 1);
		menu.findItem(ViewIds.menuExportGpx).setEnabled(count >= 1);
		menu.findItem(ViewIds.menuExportTpl).setEnabled(count >= 1);

		menu.findItem(ViewIds.menuImportGpx).setVisible(false);
		menu.findItem(ViewIds.menuSend).setVisible(false);
		menu.findItem(ViewIds.menuExportWpt).setVisible(false);
		menu.findItem(ViewIds.menuExportCsv).setVisible(false);
		menu.findItem(ViewIds.menuExportTpl).setVisible(false);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemid = item.getItemId();
		// Guarantees selectedPositions is non-null for the actions below, even when no row has
		// been tapped yet.
		ensureSelectedPositions();
		if(itemid == android.R.id.home)
		{
			NavUtils.navigateUpFromSameTask(this);
			return true;
		}

		if(itemid == ViewIds.menuOpen) { // open track
			int position ;
			if(selectedPositions.size() == 0) return false;

			position = selectedPositions.get(0);

			if(position > -1) {
				if(tracks.size() > position) {
					TrackInfo track = tracks.get(position);
					// Adds the file once, records it as last opened and closes the activity.
					if(selectedFiles.contains(track.fileName) == false)
						selectedFiles.add(track.fileName);
					lastOpenedFile = track.fileName; 
					finish();
				}
				else {
					return false;
				}
			}
			return true;
		}
		else if(itemid ==  ViewIds.menuRename) { // rename item
			showRenameDialog();
			return true;
		}
		else if( itemid== ViewIds.menuDelete) { // delete item
			if(isFinishing() == false) {
				new AlertDialog.Builder(this)
				.setTitle(getString(ResourceIds.deleteTitle)) 
				.setMessage(
						getString(ResourceIds.deleteConfirmPrefix) + " " + 
						trackList.getCheckedItemCount() + 
						" " + 
						getString(ResourceIds.deleteConfirmSuffix))
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() { 
					public void onClick(DialogInterface dialog, int position) {
						deleteSelectedTracks();
					}
				}) 
				.setNegativeButton(android.R.string.no, null) 
				.show();
			}
			return true;
		}
		else if( itemid == ViewIds.menuImportGpx) {
			return true;
		}
		else if( itemid ==  ViewIds.menuSend) {
			return true;
		}
		else if( itemid== ViewIds.menuExportTrk) { // export .trk item
			return exportXtrack();
		}
		else if( itemid== ViewIds.menuExportWpt) {
			return true;
		}
		else if( itemid == ViewIds.menuExportCsv) {
			return true;
		}

		else if( itemid== ViewIds.menuExportTpl) {
			return true;
		}
		else if( itemid== ViewIds.menuExportGpx) { // export gpx item
			return exportGpx();
		}
		else {
			return super.onOptionsItemSelected(item);
		}

	}

	@Override
	protected void onResume() {
		super.onResume();

		GeoUtils.onActivityResumed(this);
	}

	/**
	 * Builds the list only once. After that it relies on the row click listener to keep it in step
	 * with the checked rows.
	 */
	private void ensureSelectedPositions() {
		if(selectedPositions != null) return;
		selectedPositions = new SelectionList();
		SparseBooleanArray checked = trackList.getCheckedItemPositions();
		if(checked == null) return;
		for(int i = 0; i < tracks.size(); i++) {
			if(checked.get(i)) selectedPositions.add(i);
		}
	}

	/**
	 * Gives the selection at index i the suffix size - i. With three selections the names are
	 * "Name 3", "Name 2" and "Name 1", in list order. Each name then goes through the same
	 * free-name search in renameTrack.
	 */
	protected void renameSelectedTracks(String newName) {

		for(int i = 0; i < selectedPositions.size(); i++) {
			int pos = selectedPositions.get(i);
			if(pos > -1) {
				TrackInfo ti = tracks.get(pos) ;

				String tmpName = newName + " " + String.valueOf(selectedPositions.size()-i);
				renameTrack(ti, tmpName);
			}
		}
	}

}
