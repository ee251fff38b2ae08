package app.weather;

import android.os.AsyncTask;

class KustfijnHandler extends Downloader.ResultHandler {
    final Downloader d;
    final UpdateListener callback;
    KustfijnHandler(Downloader d,UpdateListener c){
        d.super();
        this.d = d;
        callback = c;
    }
    @Override
    public void onResult(int mode) {
        if(mode==0){
            String[] lines = d.response.split(System.getProperty("line.separator"));
            // Exactly three lines means the query echo and a header came back, but no file path.
            if(lines.length==3){
                System.out.println("No file available for this region");
                callback.onFailure(d.progressDialog);
            }else{
                if(lines.length<3){
                    System.err.println("Error getting file url");
                    callback.onFailure(d.progressDialog);
                }else{
                    String url = lines[3];
                    url = "http://chartplotter.example/grib/" + url;
                    System.out.println(url);

                    Downloader.GribDownloadTask downloadTask;
                    // The trailing slash on the folder is removed by downloadFile2 before the path
                    // is joined.
                    downloadTask = d.new GribDownloadTask(callback,"/seltefen/weather/", "kustfijn.sbf");
                    //execute without a queue
                    downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{url});
                }
            }
        }
    }
}
