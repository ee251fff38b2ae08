/*
 * Handles the forecast listing reply by choosing the record whose code matches the Downloader's
 * region. It downloads that record's file as /grib_<region>.grb in the weather folder, and an
 * empty reply is reported as a failure.
 */
package app.weather;

import android.os.AsyncTask;

import java.util.Arrays;

class YrnoForecastHandler extends Downloader.ResultHandler {
    final Downloader d;
    final UpdateListener callback;
    YrnoForecastHandler(Downloader d,UpdateListener c){
        d.super();
        this.d = d;
        callback = c;
    }
    @Override
    public void onResult(int mode) {
        String url = "not intialized";
        if(d.response.length()<1){
            callback.onFailure(d.progressDialog);
        }else{
            String dayRegionCode = "";
            // Each mode maps to a code, and a record is chosen when its first line equals that
            // code.
            if(d.region.equals("yrno_ne"))
                dayRegionCode = "11";
            if(d.region.equals("yrno_ce"))
                dayRegionCode = "12";
            String[] lines = d.response.split("\n");
            String[] dayregions = null;
            try{
                // Drops the first and last three lines; a reply of fewer than six lines makes
                // copyOfRange throw, and this is reported as a failure.
                dayregions = Arrays.copyOfRange(lines, 3, lines.length-3);
            }catch(IllegalArgumentException e){
                callback.onFailure(d.progressDialog);
                return;
            }
            // Records are 15 lines long, with the code on a record's first line and its address
            // five lines later; a code at index 15 takes its address from index 20.
            for(int i=0;i<dayregions.length;i+=3*5){
                if(dayregions[i].equals(dayRegionCode)){
                    url = dayregions[i+5];
                    break;
                }
            }
            System.out.println("url: "+url);
            String gribfilenname = "/grib_"+d.region+".grb";
            Downloader.GribDownloadTask downloadTask = d.new GribDownloadTask(callback,"/seltefen/weather", gribfilenname);
            //execute without a queue
            downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{url});
        }
    }
}
