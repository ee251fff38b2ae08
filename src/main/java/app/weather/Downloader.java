/*
 * Fetches weather, wave, current and water-level files for a map area or region. Most public
 * methods turn the area into a query, set handler, and post the query through GribScriptTask. The
 * handler then reads the reply from response and starts a GribDownloadTask, which saves the files
 * under the storage root and extracts them when the address ends in .zip. The instance fields
 * carry state between these steps: response, region, the optional progressDialog and handler. Each
 * request overwrites them, so one request on a Downloader is expected to finish before the next
 * begins.
 */
package app.weather;

import androidx.fragment.app.FragmentManager;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;

import app.chartupdate.ResourceIds;
import app.core.GeoUtils;
import app.geo.BoundingBox;
import com.seltefen.osmdroid.views.MapView;
import com.seltefen.stwingpsmarinelibrary.MainActivity;
import com.seltefen.stwingpsmarinelibrary.MeteoTidesActivity;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

public class Downloader {

	/**
	 * Reply text of the last GribScriptTask, starting with the echoed query line; handlers split
	 * and index it in onResult.
	 */
	String response = "";
	/**
	 * Download mode set by updateGrib2 and getYrnoForecast; it names the saved grib file and
	 * selects the region code in YrnoForecastHandler.
	 */
	String region = "";
	
	/**
	 * Stays null when no activity was given; GribDownloadTask then reports no progress and
	 * callbacks receive null.
	 */
	UpdateDialog progressDialog = null;
	
	private Context context;
	private FragmentManager fragmentManager = null;
	
	/**
	 * Script endpoint for every GribScriptTask post, passed through address() before use.
	 */
	private static String gribUrl = "http://www.chartplotter.example/grib/grib.php";

	/**
	 * The address to connect to for one of the fixed addresses: with the setting "weatherServer" (a
	 * system property, e.g. http://127.0.0.1:8091) the same path on that server.
	 */
	static String address(String fixed) {
		String server = System.getProperty("weatherServer");
		// The pattern removes the scheme and host, so only the path and query of fixed are
		// appended to the configured server.
		return server == null ? fixed : server + fixed.replaceFirst("^[a-z]+://[^/]*", "");
	}
	
	/**
	 * Replaced by each request method before its script task starts; GribScriptTask.onPostExecute
	 * calls whichever handler is set at that moment.
	 */
	private ResultHandler handler;
	
	public Downloader(){
		context = null;
	}	
	
	public Downloader(Context mcon){
		this.context = mcon;
	}

	/**
	 * Converts the map's E6 integer coordinates to degrees; nothing is requested when mapView is
	 * null.
	 */
	public void updateGribForView(UpdateListener callback,String downloadMode,
	        MapView mapView)
	{
		if (mapView != null)
		{
		    BoundingBox boundingBox = mapView.getBoundingBox();
            updateGrib2(callback,downloadMode, boundingBox.getLonWestE6() / 1E6, boundingBox.getLatNorthE6()   / 1E6,
                    boundingBox.getLonEastE6() / 1E6, boundingBox.getLatSouthE6()   / 1E6, mapView.getHeight(), mapView.getWidth());
		}
	}
	
	/**
	 * The intent extras must hold mapview_bbox as west, north, east, south and mapview_h_w as
	 * height, width, which is the order updateGrib2 takes its arguments.
	 */
	public void updateGribForActivity(UpdateListener callback,String downloadMode,
			MeteoTidesActivity activity)
	{
		progressDialog = new UpdateDialog();
        fragmentManager = activity.getSupportFragmentManager();
		double[] bbox = activity.getIntent().getExtras().getDoubleArray("mapview_bbox");
		int[] mapH_W = activity.getIntent().getExtras().getIntArray("mapview_h_w");
        updateGrib2(callback,downloadMode,bbox[0],bbox[1],bbox[2],bbox[3],mapH_W[0],mapH_W[1]);
	}
	
	/**
	 * Centres the request on the view, widens it by 20%, matches it to the screen's aspect ratio
	 * and clamps it. For example, w=4, e=6, n=53, s=52 gives centre 5/52.5 and deltas 1.2/0.6. On
	 * an 800x400 map the ratio is 2, so vdelta becomes 1.2 and the request spans 3.8..6.2 by
	 * 51.3..53.7.
	 */
	@SuppressLint("NewApi")
	public void updateGrib2(UpdateListener callback,String downloadMode,
	        double longwest, double latnorth, double longeast, double latsouth,int mapHeight,int mapWidth){

		System.out.println("updateGrib()");
		
		this.region = downloadMode;
		handler = new UpdateGribHandler(this,callback);

		double w = longwest;
		double e = longeast;
		double n = latnorth;
		double s = latsouth;
		//crossing 180 lon: work around by adding 360 degs
		if(w>e) e = e + 360.0;

        double lon = w + ( (e - w) * 0.5);
        double lat = s + ( (n - s) * 0.5);

        double hdelta = Math.abs(lon - w) * 1.2;
        double vdelta = Math.abs(lat - s) * 1.2;
        // A height of 0 skips the ratio step, which avoids dividing by zero; only the clamps below
        // then shape the area.
        if(mapHeight>0){
            float mapRatio = (float) mapWidth/(float) mapHeight;
            //correction for region size
            if (hdelta > vdelta) {
                vdelta = vdelta * (double) mapRatio;
            } else {
                hdelta = hdelta / (double) mapRatio;
            }
        }

        // Half-widths are kept within 0.5..10 degrees of longitude and 0.25..5 of latitude, so a
        // zoomed-out view still sends a bounded request.
        if(hdelta > 10.0) hdelta = 10.0;
        if(vdelta > 5.0 ) vdelta = 5.0;
        if(hdelta < 0.5 ) hdelta = 0.5;
        if(vdelta < 0.25) vdelta = 0.25;

        double westLong = lon - hdelta;
        double eastLong = lon + hdelta;
        double northLat = lat + vdelta;
        double southLat = lat - vdelta;

		// The dialog is only shown when updateGribForActivity created it; a map-view call runs
		// without one.
		if(progressDialog!=null)
			progressDialog.show(fragmentManager, "progressdialogTag");
        // lat1/long1 is the north-west corner and lat2/long2 the south-east; resolution, interval,
        // days and parameters are fixed.
        String httpQuery = "c=rf&id=1&lat1="+northLat+"&long1="+westLong+"&lat2="+southLat+"&long2="+eastLong
                +"&resolution=0.5&interval=3&days=7&params=wind;rain;pressure";
		// Mode 0 is the only mode UpdateGribHandler acts on.
		GribScriptTask downloadTask = new GribScriptTask(0,httpQuery);
		downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[])null);
	}

    public void getWaterLevelsForView(UpdateListener callback, MapView mapView){
        if (mapView == null)
            return ;

        BoundingBox boundingBox = mapView.getBoundingBox();
        getWaterLevels(callback, boundingBox.getLonWestE6() / 1E6, boundingBox.getLatNorthE6() / 1E6,
                boundingBox.getLonEastE6() / 1E6, boundingBox.getLatSouthE6() / 1E6, mapView.getHeight(), mapView.getWidth());

    }

    /**
     * The area is computed as in updateGrib2, but only the lower limits apply, so a wide view asks
     * for its full extent plus 20%. No progress dialog is shown.
     */
    public void getWaterLevels(UpdateListener callback, double longwest, double latnorth, double longeast, double latsouth,int mapHeight,int mapWidth){

        /*
        * mapHeight, mapWidth = height & width of the screen in pixels.
        * if mapHeight=0 => widths are used as is
        * lat1: top
        * long1: west
        * lat2: bottom
        * long2: east
        * */

        handler = new KustfijnHandler(this,callback);

        //tricky with crossing 180 lon. Do work around by adding 360 degs!
        double w = longwest;
        double e = longeast;
        double n = latnorth;
        double s = latsouth;

        if(w>e) e = e + 360.0;
        double lon = w + ( (e - w) * 0.5);
        double lat = s + ( (n - s) * 0.5);
        double hdelta = Math.abs(lon - w) * 1.2;
        double vdelta = Math.abs(lat - s) * 1.2;
        if(mapHeight>0){
            float mapRatio = (float) mapWidth/(float) mapHeight;
            //correction for region size
            if (hdelta > vdelta) {
                vdelta = vdelta * (double) mapRatio;
            } else {
                hdelta = hdelta / (double) mapRatio;
            }
        }

        if(hdelta < 0.5 ) hdelta = 0.5;
        if(vdelta < 0.25) vdelta = 0.25;

        double westLong = lon - hdelta;
        double eastLong = lon + hdelta;
        double northLat = lat + vdelta;
        double southLat = lat - vdelta;

        String httpQuery = "c=rf2&id=24&lat1="+northLat+"&long1="+westLong+"&lat2="+southLat+"&long2="+eastLong
                +"&params=current;waterlevel;waterdepth";

        GribScriptTask downloadTask = new GribScriptTask(0,httpQuery);
        //execute without a queue
        downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[])null);
    }

    /**
     * The view's height and width are packed in that order, which is the order getNoaaGrib reads
     * them.
     */
    public void getNoaaGribForView(UpdateListener callback, MapView mapView){
        int[] hw = {mapView.getHeight(), mapView.getWidth()};
        getNoaaGrib(callback, MainActivity.meteoArea(mapView.getBoundingBox()), hw);
    }

    /**
     * The dialog is shown before the request, so progressDialog is already set when the handler
     * and download task report to the callback.
     */
    public void getNoaaGribForActivity(UpdateListener callback, MeteoTidesActivity activity){
        progressDialog = new UpdateDialog();
        fragmentManager = activity.getSupportFragmentManager();
        progressDialog.show(fragmentManager, "progressdialogTag");
        getNoaaGrib(callback, activity.getIntent().getExtras().getDoubleArray("mapview_bbox"),
                activity.getIntent().getExtras().getIntArray("mapview_h_w"));
    }

    public void getNoaaWavesForView(UpdateListener callback, MapView mapView){
        int[] hw = {mapView.getHeight(), mapView.getWidth()};
        getNoaaWaves(callback, MainActivity.meteoArea(mapView.getBoundingBox()), hw);
    }

    public void getNoaaWavesForActivity(UpdateListener callback, MeteoTidesActivity activity){
        progressDialog = new UpdateDialog();
        fragmentManager = activity.getSupportFragmentManager();
        progressDialog.show(fragmentManager, "progressdialogTag");
        getNoaaWaves(callback, activity.getIntent().getExtras().getDoubleArray("mapview_bbox"),
                activity.getIntent().getExtras().getIntArray("mapview_h_w"));
    }


    /**
     * The area is computed as in getNoaaGrib, but the query carries no interval, days or parameter
     * list.
     */
    public void getNoaaWaves(UpdateListener callback, double[] bbox,int[] mapHeightWidth){

        System.out.println("getNOAAGrib2File()");

        handler = new NoaaWavesHandler(this,callback);
        double w = bbox[0];
        double e = bbox[2];
        double n = bbox[1];
        double s = bbox[3];
        if(w>e) e = e + 360.0;
        double lon = w + ( (e - w) * 0.5);
        double lat = s + ( (n - s) * 0.5);
        double hdelta = Math.abs(lon - w) * 1.2;
        double vdelta = Math.abs(lat - s) * 1.2;
        // Index 0 is the height and index 1 the width; a zero height skips the ratio step.
        if(mapHeightWidth[0]>0){
            float mapRatio = (float) mapHeightWidth[1] / (float) mapHeightWidth[0];
            //correction for region size
            if (hdelta > vdelta) {
                vdelta = vdelta * (double) mapRatio;
            } else {
                hdelta = hdelta / (double) mapRatio;
            }
        }

        if(hdelta > 10.0) hdelta = 10.0;
        if(vdelta > 5.0 ) vdelta = 5.0;
        if(hdelta < 0.5 ) hdelta = 0.5;
        if(vdelta < 0.25) vdelta = 0.25;

        double westLong = lon - hdelta;
        double eastLong = lon + hdelta;

        double northLat = lat + vdelta;
        double southLat = lat - vdelta;

        String httpQuery = "c=rf2&id=30&lat1="+northLat+"&long1="+westLong+"&lat2="+southLat+"&long2="+eastLong;

        GribScriptTask downloadTask = new GribScriptTask(0,httpQuery);
        //execute without a queue
        downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[])null);
    }

    /**
     * Index order follows updateGrib2: bbox holds west, north, east, south.
     */
    private void getNoaaGrib(UpdateListener callback, double[] bbox,int[] mapHeightWidth){
        System.out.println("getNOAAGrib2File()");

        handler = new NoaaGribHandler(this,callback);

        double w = bbox[0];
        double e = bbox[2];
        double n = bbox[1];
        double s = bbox[3];
        if(w>e) e = e + 360.0;
        double lon = w + ( (e - w) * 0.5);
        double lat = s + ( (n - s) * 0.5);
        double hdelta = Math.abs(lon - w) * 1.2;
        double vdelta = Math.abs(lat - s) * 1.2;
        if(mapHeightWidth[0]>0){
            float mapRatio = (float) mapHeightWidth[1] / (float) mapHeightWidth[0];
            //correction for region size
            if (hdelta > vdelta) {
                vdelta = vdelta * (double) mapRatio;
            } else {
                hdelta = hdelta / (double) mapRatio;
            }
        }

        if(hdelta > 10.0) hdelta = 10.0;
        if(vdelta > 5.0 ) vdelta = 5.0;
        if(hdelta < 0.5 ) hdelta = 0.5;
        if(vdelta < 0.25) vdelta = 0.25;

        double westLong = lon - hdelta;
        double eastLong = lon + hdelta;

        double northLat = lat + vdelta;
        double southLat = lat - vdelta;

        String httpQuery = "c=rf2&id=10&lat1="+northLat+"&long1="+westLong+"&lat2="+southLat+"&long2="+eastLong
                +"&interval=3&days=7&params=wind;rain;pressure;temperature";

        GribScriptTask downloadTask = new GribScriptTask(0,httpQuery);
        //execute without a queue
        downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[])null);
    }

	/**
	 * Needs no area; the reply lists forecast records, and YrnoForecastHandler picks one by the
	 * region stored here.
	 */
	public void getYrnoForecast(UpdateListener callback,String downloadMode,MeteoTidesActivity activity){
		this.region = downloadMode;
		handler = new YrnoForecastHandler(this,callback);
		
		if(activity!=null){
			progressDialog = new UpdateDialog();
	        fragmentManager = activity.getSupportFragmentManager();
	        progressDialog.show(fragmentManager, "progressdialogTag");
		}
		
		String httpQuery = "c=rs3";
		GribScriptTask downloadTask = new GribScriptTask(0,httpQuery);
		//execute without a queue
		downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[])null);
	}
	
	/**
	 * Skips the script and downloads a fixed archive. It is saved as harmonie.grb, then extracted;
	 * if the archive has exactly one entry, that entry is renamed to harmonie.grb in place of the
	 * deleted archive.
	 */
	public void getHarmonie(UpdateListener callback,MeteoTidesActivity activity){
		if(activity!=null){
			progressDialog = new UpdateDialog();
	        fragmentManager = activity.getSupportFragmentManager();
	        progressDialog.show(fragmentManager, "progressdialogTag");
		}
		
		String url = "http://chartplotter.example/grib/kustfijn/harmonie/harmonie-latest.grb.zip";
		GribDownloadTask downloadTask = new GribDownloadTask(callback,"/seltefen/weather", "harmonie.grb");
		downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{url});
	}
	
	/**
	 * The int region is sent as the id and is also used by BshCurrentsHandler for the storage
	 * folder and base path.
	 */
	public void getBshCurrents(UpdateListener callback,int region,MeteoTidesActivity activity){
		System.out.println("getBSHCurrents()");
		
		handler = new BshCurrentsHandler(this,callback,region);
		
		if(activity!=null){
			progressDialog = new UpdateDialog();
	        progressDialog.show(activity.getSupportFragmentManager(), "progressDialog");
		}
		
		String httpQuery = "c=rf2&id="+region+"&forecastfor=all";
		GribScriptTask downloadTask = new GribScriptTask(0,httpQuery);
		//execute without a queue
		downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[])null);
	}

	/**
	 * GribTypeDialog extends the platform DialogFragment, so the activity's platform fragment
	 * manager is used rather than the support one.
	 */
	public void showGribTypeDialog(UpdateListener callback,MeteoTidesActivity activity){
		DialogFragment gribdialog = new GribTypeDialog(this,callback,activity);
		gribdialog.show(activity.getFragmentManager(), null);
	}


	final void downloadFromResponse(UpdateListener callback){
		String[] lines = response.split(System.getProperty("line.separator"));
		if(lines.length<3){
			System.err.println("Error getting file url");
			callback.onFailure(progressDialog);
		}else{
			String url = lines[2];
			if(url.charAt(0)!='/')
				url = "http://gribservice.grib.us" + "/" + url;
			else
				url = "http://gribservice.grib.us" + url;
			System.out.println(url);

			String gribfilenname = "/grib_"+region+".grb";

			GribDownloadTask downloadTask = new GribDownloadTask(callback,"/seltefen/weather", gribfilenname);
			//execute without a queue
			downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{url});
		}
	}
	
	/**
	 * With an empty file name, the saved name comes from the header or the address. Region "x"
	 * saves "x.grb.zip", extracts it and, if it has a single entry, renames that entry to "x.grb".
	 */
	public void downloadRegionFile(UpdateListener callback,MeteoTidesActivity activity,String region){
		if(activity!=null){
			progressDialog = new UpdateDialog();
	        fragmentManager = activity.getSupportFragmentManager();
	        progressDialog.show(fragmentManager, "progressdialogTag");
		}
		
		String url = "http://chartplotter.example/grib/kustfijn/" + region + ".grb.zip";
		GribDownloadTask downloadTask = new GribDownloadTask(callback,"/seltefen/weather", "");
		downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{url});
	}
	
	/**
	 * which indexes files in the same order as the eight items in GribTypeDialog; the result is
	 * always saved as kustfijn.sbf.
	 */
	private void downloadZipRegion(UpdateListener callback,MeteoTidesActivity activity,int region){
		progressDialog = new UpdateDialog();
        fragmentManager = activity.getSupportFragmentManager();
        progressDialog.show(fragmentManager, "progressdialogTag");
        fragmentManager = activity.getSupportFragmentManager();
		
		String[] files = new String[] {
				"rws-zuno-nederland.sbf.zip",
				"rws-zuno-wadden.sbf.zip",
				"rws-zuno-zeeland.sbf.zip",
				"wdij_ijsselmeer_fews.sbf.zip",
				"wdij_markermeer_fews.sbf.zip",
				"ijmond_v3.sbf.zip",
				"zeedelta_v1.sbf.zip",
				"zuno.sbf.zip",};
		
		String url = "http://chartplotter.example/grib/kustfijn/" + files[region];
		GribDownloadTask downloadTask = new GribDownloadTask(callback,"/seltefen/weather", "kustfijn.sbf");
		downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{url});
	}
	
	/**
	 * Inner, non-static class, so each handler subclass binds to a Downloader with d.super().
	 */
	abstract class ResultHandler{
		public abstract void onResult(int mode);
	}	
	
	/**
	 * Posts query off the UI thread, stores the reply in response, then calls
	 * handler.onResult(mode) on the UI thread.
	 */
	private class GribScriptTask extends AsyncTask<Void, Void, String>
	{
		private String query = null;
		private int mode = 0;
		public GribScriptTask(int mode,String query){
			super();
			System.out.println("GribScriptTask()");
			this.mode = mode;
			this.query = query;
		}
		
		/**
		 * For example, 'c' (0x63) xor 0x56 is 0x35 and is sent as "35"; the whole string is posted
		 * as the single field d.
		 */
		private String postGribQuery(String query){
           
			System.out.println("callGribScript()");
			String encodedParams ="";
			//each char xor 0x56, written as upper case hex
			for(int i=0;i<query.length();i++){
				int xorval = ((int)query.charAt(i))^0x56;
				encodedParams = encodedParams + Integer.toHexString(xorval).toUpperCase();
			}	
		    try {
		         // Defined URL  where to send data
		    	URL url = new URL(address(gribUrl));

				HttpURLConnection connection = (HttpURLConnection) url.openConnection();
				connection.setDoOutput(true);
				connection.setRequestMethod("POST");
				OutputStreamWriter out = new OutputStreamWriter(connection.getOutputStream());
				out.write("d="+encodedParams);
		        out.flush();
		        out.close();
		        System.out.println("encodedparams: " + encodedParams);
		        InputStreamReader responseReader = new InputStreamReader(connection.getInputStream());
		        BufferedReader rd = new BufferedReader(responseReader);
		        String line;
		        StringBuilder sb = new StringBuilder();
		        sb.append(query+"\n");
		        while ((line = rd.readLine()) != null)
		        {
		            sb.append(line+"\n");
		        }
		        response = sb.toString();
		        System.out.println("phpResponse:\n"+response);
		        responseReader.close();
		        rd.close();
		    } catch(IOException e) {
		        System.out.println("Error doing POST request.\n"+encodedParams);
		        e.printStackTrace();
		    }
		    return response;
        }

		@Override
		protected String doInBackground(Void... arg0) {
			MainActivity ma = MainActivity.instance;
			//check network
			if(ma!=null && !GeoUtils.isNetworkAvailable(ma)){
				return "";
			}
			
			return postGribQuery(query);
		}

		@Override
		protected void onPostExecute(String str)
		{
			// The returned string is ignored; handlers read the response field instead.
			handler.onResult(mode);
		}
	}
	
	/**
	 * Static, with a no-argument constructor so the system can recreate it; a recreated dialog has
	 * no Downloader.
	 */
	public static class GribTypeDialog extends DialogFragment{
		
		Downloader d;
		UpdateListener callback;
		MeteoTidesActivity activity;
		
		public GribTypeDialog() {
			super();
		}
		
		public GribTypeDialog(Downloader d,UpdateListener c,MeteoTidesActivity activity) {
			super();
			this.d = d;
			this.callback = c;
			this.activity = activity;
		}
		
		@Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(ResourceIds.selectRegionTitle)
                  .setItems(new CharSequence[]{getString(ResourceIds.regionNederland), getString(ResourceIds.regionWadden), getString(ResourceIds.regionZeeland)
                  , getString(ResourceIds.regionIjsselmeer), getString(ResourceIds.regionMarkermeer), getString(ResourceIds.regionIjmond), getString(ResourceIds.regionZeedelta)
                  , getString(ResourceIds.regionZuno)}, new DialogInterface.OnClickListener() {
                   @Override
                public void onClick(DialogInterface dialog, int which) {
						// d is null when the dialog was recreated through the no-argument
						// constructor, and the click then does nothing.
						if(d!=null)
							d.downloadZipRegion(callback,activity, which);
                   }
            });
            // Create the AlertDialog object and return it
            return builder.create();
        }
    }
	
	/**
	 * Has two forms. In single-file form it uses fileName and the address passed to execute. In
	 * multi-file form it uses urls, ignores the execute argument and numbers each saved file.
	 */
	class GribDownloadTask extends AsyncTask<String, Integer, Void>{		
		UpdateListener callback;
		String folder;
		String fileName="";
		String urls[] = null;
		boolean succeeded = false;
		
		/**
		 * Delegates with an empty file name, so each multi-file name comes from the header or the
		 * address.
		 */
		public GribDownloadTask(UpdateListener c,String folder,String[] files){
			this(c,folder,"");
			urls = files;
		}
		
		public GribDownloadTask(UpdateListener c,String folder,String file){
			callback = c;
			fileName = file;
			// The folder is resolved against the storage root here, once per task.
			this.folder = GeoUtils.getStorageRoot()+folder;
		}
		
		/**
		 * The name is taken, in order, from Content-Disposition, then the address's last path
		 * part, then fileName, then "grib". Data is written to a "_temp" file and renamed only
		 * after the whole stream is read.
		 */
		private void downloadFile2(String url,int index) {
			System.out.println("downloadFile()");
			int count;
			try { 
				System.out.println("url: "+url);
				URL uri = new URL(address(url));
				URLConnection connection = uri.openConnection();
				connection.connect();
				// this will be useful so that you can show a typical 0-100% progress bar
				int fileLength = connection.getContentLength();
					
				String downloadFile = "";
				//no file name given: take it from the header or the url
				if(fileName.equals("")){
					String disposition = connection.getHeaderField("Content-Disposition");
					if (disposition == null) {
						int startIndex = Math.max(url.lastIndexOf("\\"),url.lastIndexOf("/")) + 1;
						if(startIndex < url.length()){
							downloadFile += url.substring(startIndex);
						}
					}
					else if (disposition.contains("=")) {
						// Takes the text in the first pair of quotes after "="; for example
						// filename="a.grb" gives a.grb. Any path before the name is then stripped.
						String filename = disposition.split("=")[1].split("\"")[1];
						filename = filename.substring(Math.max(filename.lastIndexOf("\\"),filename.lastIndexOf("/")) + 1);
						if(!filename.equals(".") && !filename.equals(".."))
							downloadFile += filename;
					}
				}
				if(downloadFile.equals(""))
					downloadFile += fileName;
				
				if (downloadFile.equals(""))
					downloadFile += "grib";
				
				// For example, with three files the second is saved as "name_1"; a single file
				// (index -1) gets no suffix.
				if(urls!=null && urls.length>1 && index>=0){
					downloadFile += "_" + index + "";
				}
				// The trailing slash is dropped, so a folder such as the one KustfijnHandler
				// passes does not produce a double slash.
				if(folder.charAt(folder.length()-1)=='/'){
					folder = folder.substring(0,folder.length()-1); 
				}
				
				System.out.println("downloading file: " + downloadFile);

				File imagesDir = new File(folder);
				if (!imagesDir.exists()) {
					imagesDir.mkdirs();
				} 
				String localFile = folder + "/" + downloadFile;
				// download the file
				InputStream input = new BufferedInputStream(uri.openStream());
			    OutputStream output = new FileOutputStream(localFile + "_temp");

			    byte data[] = new byte[1024];
			    long total = 0;
			    float progressf = 0;

			    while ((count = input.read(data)) != -1) {
			        total += count;
					if(fileLength>=0)
					    progressf = (int) (total * 100L / fileLength);
					else{ //length unknown
						// With an unknown length each chunk closes 0.1% of the gap to 99; the
						// first chunk gives 0.099, and the value never reaches 99.
						progressf = 99f-(float)((99f - progressf)*0.999); // approach 99% exponentially
					}
					if(progressf<0)progressf=0;
					if(urls==null)
						publishProgress((int)progressf);
					else
						publishProgress((int) ((index * 100 / urls.length)  + progressf/urls.length));
			        output.write(data, 0, count);
			    }
			    // 100 is reported only after the last or only file, followed by a half-second
			    // pause before the task ends.
			    if((urls!=null && index==urls.length-1)||urls==null){
			    	publishProgress(100);
			    	Thread.sleep(500, 0);
			    }
			    output.flush();
			    output.close();
			    File temp = new File(localFile+"_temp");
			    File dest = new File(localFile);
				temp.renameTo(dest);
			    input.close();
			    String ext = "";
			    // Zip handling is chosen from the address, not from the saved name.
			    int i = url.lastIndexOf('.');
			    if (i > 0) {
			        ext = url.substring(i);
			    }
				if(ext.equals(".zip")){
					ArrayList<String> files = unzip(folder+"/", downloadFile);
					// succeeded is set only when at least one entry was extracted. It is never
					// reset, so in a multi-file run one success makes the whole task report
					// success.
					if(!files.isEmpty()){
						int attempts = 0;
						boolean deleted = dest.delete();
						//retry deleting the zip file, at most 10 times
						while(!deleted && attempts < 10){
							attempts++;
							deleted = dest.delete();
						}
						//a single extracted file takes the name of the download
						if(files.size()==1){
							// Only a name ending in .zip is trimmed; otherwise the entry takes the
							// download's full name.
							if(localFile.contains(".zip"))
								localFile = localFile.substring(0,localFile.lastIndexOf(".zip"));
							File oldf = new File(folder+"/"+files.get(0));
							File newf = new File(localFile);
							oldf.renameTo(newf);
						}
						succeeded = true;
					}
				}else{
					succeeded = true;
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Runs after every attempt, including failed ones, and removes any "_temp" leftovers
			// in the folder.
			try{
				File folderlist = new File(folder);
				if(folderlist.exists()){
					for (File child : folderlist.listFiles()){
						String childname = child.getName();
						if(childname.length()>6 && childname.substring(childname.length()-5).equals("_temp")){
							System.out.println("Cleaning up temp-file");
							child.delete();
						}
					}
				}
			} catch(Exception ex) {
				ex.printStackTrace();
			}
		}

		@Override
		protected Void doInBackground(String... sUrl) {
			System.out.println("dInBackground()");
			
			// Files are fetched one after another on this task's thread, in list order.
			if(urls!=null){
				for(int i=0;i<urls.length;i++){
					downloadFile2(urls[i],i);
				}		
			}else{
				downloadFile2(sUrl[0],-1);
			}
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// The callback receives the dialog, which may be null.
			if(succeeded)
				callback.onSuccess(progressDialog);
			else
				callback.onFailure(progressDialog);
		}
		@Override
		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
			// The dialog may not have been created yet, so progress is dropped until it has been.
			if(progressDialog!=null && progressDialog.getDialog()!=null)
				((ProgressDialog)progressDialog.getDialog()).setProgress(progress[0]);
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if(progressDialog!=null && progressDialog.getDialog()!=null){
				// The dialog is given this task as soon as it exists.
				progressDialog.downloadTask = this;
				((ProgressDialog)progressDialog.getDialog()).setMessage("Downloading...");
			}
		}
	}
	
	/**
	 * Every entry is written flat into zipLocation with its directory path removed, so entries
	 * with the same name overwrite one another. It returns the names written so far, in archive
	 * order, even when an error stops extraction.
	 */
	private ArrayList<String> unzip(String zipLocation,String zipFile){
		
		ArrayList<String> files = new ArrayList<String>();
		FileOutputStream FOS = null;
		ZipInputStream inStream = null;
		try
		{
			FileInputStream fin = new FileInputStream(zipLocation+zipFile);
			inStream = new ZipInputStream(new BufferedInputStream(fin));
			ZipEntry ze = null;
			byte[] buffer = new byte[1024];
			while ((ze = inStream.getNextEntry()) != null){
				String name = ze.getName();
				if(!ze.isDirectory()){
					name = name.substring(name.lastIndexOf("/") + 1);
					FOS = new FileOutputStream(zipLocation+name);
					files.add(name);
					
					int count;
					while ((count = inStream.read(buffer)) != -1){
						FOS.write(buffer, 0, count);
					}
					FOS.close();
					inStream.closeEntry();
				}
				
			}
			inStream.close();
		}catch(ZipException e){
			e.printStackTrace();
		}catch(IOException e){
			e.printStackTrace();
		}finally{
			try{
				if(FOS!=null)
					FOS.close();
				if(inStream!=null){
					// The finally block closes whatever is still open, including after an
					// exception in the middle of an entry.
					inStream.closeEntry();
					inStream.close();
				}
			}catch(IOException e){
				e.printStackTrace();
			}
		}
		return files;
	}
}
