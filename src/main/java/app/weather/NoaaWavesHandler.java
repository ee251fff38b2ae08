package app.weather;

import android.os.AsyncTask;

import app.core.GeoUtils;

import java.io.File;
import java.util.Arrays;

class NoaaWavesHandler extends Downloader.ResultHandler {
    final Downloader d;
    final UpdateListener callback;
    NoaaWavesHandler(Downloader d,UpdateListener c){
        d.super();
        this.d = d;
        callback = c;
    }
    @Override
    public void onResult(int mode) {
        //download files
        String[] lines = d.response.split("\n");

        if(lines.length<=2){ //else no files available
            callback.onFailure(d.progressDialog);
            return;
        }

        String storageDir = "/seltefen/weather/NOAAWaves";
        File folder = new File(GeoUtils.getStorageRoot()+storageDir);
        if(folder.exists()){
            // Clearing first means the folder holds only the new set, each file saved with its
            // "_index" suffix.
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

        // For example, a count of 3 takes lines[3] to lines[5] as the download addresses.
        String[] files = Arrays.copyOfRange(lines, 3, numberoffiles+3);
        Downloader.GribDownloadTask downloadTask = d.new GribDownloadTask(callback,storageDir,files);
        downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{""});
    }
}
