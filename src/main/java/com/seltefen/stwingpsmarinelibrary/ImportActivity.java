/*
 * Handles a file handed over by a VIEW, SEND or SENDTO intent. It finds the name and extension,
 * shows what the file holds and whether it can be imported, and stores it once the user confirms.
 * buildIntentMessage sets the shared fields fileName, fileExtension, data and importable, which
 * onCreate and copyFile read later. Files ending in .trk and .grb are copied byte for byte into
 * fixed folders under the storage root. Files ending in .gpx are parsed into track files, user
 * routes and waypoints. A status number from ActCodeStore picks one of two notices, and .grb files
 * continue only under the full one.
 */
package com.seltefen.stwingpsmarinelibrary;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import app.core.GeoUtils;

import app.chartupdate.LayoutIds;
import app.chartupdate.ResourceIds;
import app.chartupdate.ViewIds;
import resources.IntegerIds;

import app.waypoint.WaypointManager;
import app.waypoint.OverlayItem;

import app.map.ChartSettings;

import app.actcode.ActCodeStore;
import app.actcode.DeviceId;

import app.track.TrackFile;

import gpxio.GpxWriter;

import gpx.GpxDocument;
import gpx.GpxTrack;
import gpx.GpxWaypoint;
import gpx.Route;

public class ImportActivity extends Activity {

	/**
	 * The display name of the incoming file, empty until parsed; copyFile uses it as the name of
	 * the target file.
	 */
	String fileName;
	boolean importable;
	private int playServicesStatus;
	
	private String fileExtension;
	/**
	 * The incoming Uri, kept so that copyFile and importGpx can reopen it.
	 */
	Uri data = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        fileName = "";
        this.importable = false;

		setContentView(LayoutIds.activityImport);
		
		TextView textViewPlayWarning = (TextView) findViewById(ViewIds.textPlayWarning);
        ActCodeStore as = ActCodeStore.getInstance();
		playServicesStatus = as.getActCodeNumber(getPackageName(), DeviceId.getDeviceId2(this), getResources().getInteger(IntegerIds.productCode));
		// Codes 69633 and 102403 show the full notice; 69632, 102402 and any other value show the
		// limited notice.
		switch (playServicesStatus) {
			case 69633:
				textViewPlayWarning.setText(ResourceIds.importFullNotice);
				break;
			case 102403:
				textViewPlayWarning.setText(ResourceIds.importFullNotice);
				break;
			case 69632:
				textViewPlayWarning.setText(ResourceIds.importLimitedNotice);
				break;
			case 102402:
				textViewPlayWarning.setText(ResourceIds.importLimitedNotice);
				break;
			default:
				textViewPlayWarning.setText(ResourceIds.importLimitedNotice);
				break;
			}

			// Create informative message
		String infoText = buildIntentMessage();
		TextView textViewFileInfo = (TextView) findViewById(ViewIds.textFileInfo);
		// "none" means nothing readable was found, so the layout keeps its default text.
		if (!infoText.equals("none")) {
			textViewFileInfo.setText(infoText);
		}
		
		// Check if file can be imported
		if (importable == true) {
			// .grb files need the full notice level
			if (fileExtension.equals(".grb") && !(
					textViewPlayWarning.getText().equals(getResources().getString(ResourceIds.importFullNotice)))) {
				textViewFileInfo.setText(ResourceIds.grbNotImportable);
			} else {
				// Show buttons
				findViewById(ViewIds.layoutOk).setVisibility(View.GONE);
				findViewById(ViewIds.layoutContinue).setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Returns "none" for other actions, a missing name, a name without a dot, an unsupported
	 * extension, or any exception. For example, "log.trk" becomes importable and yields the ready
	 * header, the name and the question. A .gpx file returns whatever describeFile reports.
	 */
	private String buildIntentMessage() {
		String message = "none";
		
		Intent intent = getIntent();
		try {
			String action = intent.getAction();
			if (!(Intent.ACTION_VIEW.equals(action) || 
					Intent.ACTION_SEND.equals(action) || 
					Intent.ACTION_SENDTO.equals(action))) {
				return message;
			}
			
			data = intent.getData();
			String scheme = data.getScheme();			
			String path = null; 
			
			if (scheme.equals("file")) {
				List<String> segments = data.getPathSegments();
				if (segments.size() > 0) {
					path = segments.get(segments.size()-1);
				} 
			} else if (scheme.equals("content")) {
				// A null or empty cursor makes the reads below throw, and the catch then yields
				// "none".
				Cursor returnCursor = 
					    getContentResolver().query(data, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null);
				returnCursor.moveToFirst();
			    
			    int ix = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
				if (ix >= 0) {
					path = returnCursor.getString(ix);
				}
			}
			
			if (path == null) {
				return message;
			} else {
				fileName = path;
			}
			
			// The text from the last dot is the extension, so "a.b.gpx" gives ".gpx"; the match is
			// case-sensitive, so ".GPX" is rejected.
			int mrk = path.lastIndexOf(".");
			if (mrk == -1)
				return message;
			fileExtension = path.substring(mrk);
			if (fileExtension.equals(".trk")) {
				// Ok
			} else {
				if (fileExtension.equals(".gpx")) {
					return describeFile(data, fileName);
				} else {
					if (fileExtension.equals(".grb")) {
						// Ok
					} else
						// Other formats are not supported
						return message;
				}
			}
			importable = true;
			return getResources().getString(ResourceIds.fileReadyHeader) + "\n" + path + "\n" + getResources().getString(ResourceIds.importQuestion);
		} catch ( Exception e ) {
			e.printStackTrace();
		}
		return message;
	}
	
    /**
     * Parses the whole file to count its contents. The document's routes are the file's tracks and
     * its tracks are the routes, matching importGpx. For example, 2 tracks and 1 waypoint produce
     * the plural track label and the singular waypoint label. Parse errors propagate to
     * buildIntentMessage, which leaves importable false.
     */
    private String describeFile(Uri file, String fileName) throws Exception {
    	int noOfTracks, noOfWaypoints, noOfRoutes;
    	InputStream is = getContentResolver().openInputStream(file);
    	GpxWriter w = new GpxWriter();
    	GpxDocument gpxDoc = w.read(is);
    	String out = getResources().getString(ResourceIds.gpxFileHeader) + "\n" + fileName;
    	
    	noOfTracks = gpxDoc.getRoutes().size();
    	noOfWaypoints = gpxDoc.getWaypoints().size();
    	noOfRoutes = gpxDoc.getTracks().size();
    	if (noOfTracks + noOfWaypoints + noOfRoutes == 0) {
    		// Empty
    		importable = false;
    		out += "\n"+ getResources().getString(ResourceIds.gpxEmpty);
    	} else {
    		// One or more of tracks, routes and waypoints
    		out += "\n" + getResources().getString(ResourceIds.gpxContains);
    		if (noOfTracks > 0) {
    			out += "\n" + noOfTracks + " " + ((noOfTracks > 1) ? getResources().getString(ResourceIds.tracksPlural) : getResources().getString(ResourceIds.trackSingular));
    		}
    		if (noOfWaypoints > 0) {
    			out += "\n" + noOfWaypoints + " " + ((noOfWaypoints > 1) ? getResources().getString(ResourceIds.waypointsPlural) : getResources().getString(ResourceIds.waypointSingular));
    		}
    		if (noOfRoutes > 0) {
    			out += "\n" + noOfRoutes + " " + ((noOfRoutes > 1) ? getResources().getString(ResourceIds.routesPlural) : getResources().getString(ResourceIds.routeSingular));
    		}
    		
    		importable = true;
    	}
    	return out;
    }
    
	public void onButtonOkClick(View view) {
		finish();
	}

	public void onButtonCancelClick(View view) {
		finish();
	}
	
	/**
	 * Imports, reports the outcome in a long toast, and closes the screen either way.
	 */
	public void onButtonContinueClick(View view) {
		if (copyFile()) {
			Toast.makeText(this, getString(ResourceIds.importSucceeded), Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(this, getString(ResourceIds.importFailed), Toast.LENGTH_LONG).show();
		}
		finish();
	}
    /**
     * Returns true once a .trk or .grb copy finishes, or as soon as importGpx returns. It returns
     * false for any other name, a target outside its folder, unmounted storage, or an exception,
     * and in that last case it deletes the partly written target.
     */
    private boolean copyFile() {
        InputStream is = null;
        FileOutputStream os = null;
        String outFileNameFull = null;
        
        
        try {
			int mrk = fileName.lastIndexOf(".");
			
			if (mrk == -1) {
				return false;
			} else {
				String fileExtension = fileName.substring(mrk);
				if (fileExtension.equals(".trk")) {
					File trackDir = new File(GeoUtils.getStorageRoot() + "/seltefen/xtrack/");
		    		if (trackDir.exists() == false) {
		    			trackDir.mkdirs();
		    		}
					String target = GeoUtils.getStorageRoot() + "/seltefen/xtrack/" + fileName;
					// Rejects names such as "../x.trk", whose canonical path leaves the xtrack
					// folder.
					if (!isInsideDir(trackDir, new File(target))) {
						return false;
					}
					outFileNameFull = target;
				} else {
					if (fileExtension.equals(".gpx")) {
						Uri file_ = data;
						importGpx(file_);
						return true;
					} else {
						if (fileExtension.equals(".grb")) {
							String outPath = GeoUtils.getStorageRoot() + "/seltefen/weather/imported/";
							File trackDir = new File(outPath);
				    		if (trackDir.exists() == false) {
				    			trackDir.mkdirs();
				    		}
				    		String target = outPath + fileName;
				    		if (!isInsideDir(trackDir, new File(target))) {
				    			return false;
				    		}
				    		outFileNameFull = target;
						} else
							return false;
					}
				}
		    	
		        // Copying happens only while external storage is mounted; otherwise nothing is
		        // written and false is returned.
		        if (outFileNameFull != null && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
		            is = getContentResolver().openInputStream(data);
		            os = new FileOutputStream(outFileNameFull);
		            byte[] buffer = new byte[4096];
		            int n;

		            // The loop stops at end of stream, where read returns -1, and also on a
		            // zero-length read.
		            while ((n = is.read(buffer)) > 0) {
		                os.write(buffer, 0, n);
		            }
		            return true;
		        }
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (outFileNameFull != null) {
				// Remove the full file.
				File fileFull = new File(outFileNameFull);
				fileFull.delete();
			}
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception e1) {}
			}
			if (os != null) {
				try {
					os.close();
				} catch (Exception e) {}
			}
		}
        
        return false;
    }

	/**
	 * Appending the separator means "/s/xtrack2/f" does not count as being inside "/s/xtrack".
	 */
	private static boolean isInsideDir(File dir, File file) throws IOException {
		String base = dir.getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		return file.getCanonicalPath().startsWith(base);
	}

	private void importGpx(Uri file) throws Exception {
    	InputStream is = getContentResolver().openInputStream(file);
    	GpxWriter w = new GpxWriter();
    	GpxDocument gpxDoc = w.read(is);
    	
    	// GPX tracks (trk, the document's routes) are saved as track files, while GPX routes (rte, its
    	// tracks) become user routes below.
    	Route[] routes = gpxDoc.getRoutes().toArray(new Route[0]);
    	GpxTrack[] tracks = gpxDoc.getTracks().toArray(new GpxTrack[0]);
    	GpxWaypoint[] waypoints = gpxDoc.getWaypoints().toArray(new GpxWaypoint[0]);

    	// Each document route is written out as its own track file.
    	for (Route r : routes) {
    		TrackFile w2 = new TrackFile(r);
    		w2.save();
    	}

    	ChartSettings.getOrCreate(getApplicationContext());

    	WaypointManager waypointManager = WaypointManager.initialize(this, null, null);

    	for (GpxTrack t : tracks) {
    		// Each route is created, added to the manager's list and saved before the next one.
    		// Coordinates are converted from degrees to radians, and only the first point's time
    		// sets the start time.
    		app.waypoint.Route w2 = new app.waypoint.Route(waypointManager, waypointManager.getWaterBodyMask());
    		w2.setName(t.getName());
    		waypointManager.getRoutes().add(w2);
    		for (int m = 0; m < t.getPoints().size(); m++) {
    			GpxWaypoint p = (GpxWaypoint) t.getPoints().get(m);
    			if (m == 0 && p.getTime() != null) {
    				w2.setStartTime(p.getTime().getTime());
    			}
    			// A point without a name gets an empty label.
    			w2.addPoint(Math.toRadians(p.getLatitude()), Math.toRadians(p.getLongitude()), (p.getName() != null) ? p.getName() : "", null, 0.0);
    		}
    		waypointManager.saveRoutes();
    	}

    	for (GpxWaypoint wp : waypoints) {
    		// Add a new waypoint.
    		UUID id = UUID.randomUUID();
    		Date time = wp.getTime();
    		// A waypoint without a time uses Date(0), the epoch, for both of its times.
    		if (time == null) {
    			time = new Date(0);
    		}
    		// An empty name is replaced by "Wpt" plus the current user-group count plus one, so
    		// with 4 waypoints the new one is named "Wpt5".
    		String title = wp.getName().equals("") ? "Wpt" + String.valueOf(waypointManager.getUserGroup().getWaypointCount() + 1) : wp.getName();
    		OverlayItem item;
    		item = new OverlayItem(waypointManager, id, time, time, Math.toRadians(wp.getLatitude()), Math.toRadians(wp.getLongitude()),
				title, wp.getDescription(), null, 5, 0F, 0F, true, false);
    		// trySaveWaypoint stores a draggable waypoint, so the new one is kept across
    		// restarts before it joins the user group.
    		waypointManager.trySaveWaypoint(item);
			// The marker is set after saving and before the waypoint joins the user group.
			item.setMarker(waypointManager.getDefaultSymbolType());
    		waypointManager.getUserGroup().addWaypoint(item);
    	}
    }
}
