/*
 * Handles the script reply for a current-field request. It checks that the reply lists files and
 * empties or creates a storage folder for the region. It then reads the file count from the third
 * line and builds one download address per listed name, which it hands to a multi-file
 * GribDownloadTask. It reads the Downloader's response and progressDialog, so it is only useful
 * once that Downloader's GribScriptTask has stored its reply.
 */
package app.weather;

import android.os.AsyncTask;

import app.core.GeoUtils;

import java.io.File;

class BshCurrentsHandler extends Downloader.ResultHandler {
    final Downloader d;
    final UpdateListener callback;
    final int region;

    BshCurrentsHandler(Downloader d,UpdateListener c,int r){
        d.super();
        this.d = d;
        callback = c;
        region = r;
    }
    @Override
    public void onResult(int mode) {

        String[] lines = d.response.split("\n");
        if(lines.length<=2){ //else no files available
            callback.onFailure(d.progressDialog);
            return;
        }

        String storageDir = "/seltefen/weather/BSH_" + region;
        File folder = new File(GeoUtils.getStorageRoot() + storageDir);
        // Old files are deleted first, so a smaller new set does not leave files from an earlier
        // run beside it.
        if(folder.exists()){
            for (File child : folder.listFiles())
                child.delete();
        }else{
            folder.mkdirs();
        }

        int numberoffiles = 0;
        try{
            numberoffiles = Integer.parseInt(lines[2]);
        }catch (NumberFormatException e){
            callback.onFailure(d.progressDialog);
            return;
        }

        String url_source = "";
        // Each region value has its own base path, and the listed names are appended to it.
        switch(region){
            case 38 : url_source = "http://chartplotter.example/grib/bsh/no"; break;
            case 39 : url_source = "http://chartplotter.example/grib/bsh/db"; break;
            case 43 : url_source = "http://chartplotter.example/grib/bsh/ba"; break;
            case 44 : url_source = "http://chartplotter.example/grib/bsh/wb"; break;
        }

        String[] files = new String[numberoffiles];
        for(int i=0;i<files.length;i++){
            files[i] = url_source + lines[i+3];
        }


        // The array constructor makes downloadFile2 add "_index" to each saved name when more than
        // one file is listed.
        Downloader.GribDownloadTask downloadTask = d.new GribDownloadTask(callback,storageDir,files);
        downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{""});
    }
}
