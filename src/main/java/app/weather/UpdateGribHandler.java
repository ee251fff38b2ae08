/*
 * Forwards a mode-0 script reply to Downloader.downloadFromResponse, which reads the grib file
 * path and downloads it.
 */
package app.weather;

class UpdateGribHandler extends Downloader.ResultHandler {
    final Downloader d;
    final UpdateListener callback;
    UpdateGribHandler(Downloader d,UpdateListener c){
        d.super();
        this.d = d;
        callback = c;
    }
    @Override
    public void onResult(int mode) {
        if(mode==0){
            d.downloadFromResponse(callback);
        }
    }
}
