/*
 * Runs a staged check-and-download of chart data inside one activity: once location permission is
 * granted and storage and the layout are set up, it syncs the account, optionally reads a tides
 * list, checks the chart modules and optionally a network file, then queues the files that are
 * missing or out of date, asks for confirmation and downloads them one by one. Each stage sends
 * one request through ServerClient or SyncClient, and the reply comes back as a Message through
 * resultHandler into handleResult. handleResult branches on the shared step field, parses the
 * newline-separated reply, sets the next step and calls runStep again. downloadQueue, queueIndex,
 * itemCount and cancelled carry state between stages. finishWithResult ends every path: it either
 * returns a result to a caller that passed CSResult or opens MainActivity on success.
 */
package app.chartupdate;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.seltefen.stwingpsmarinelibrary.AvailableChartSetsActivity;
import com.seltefen.stwingpsmarinelibrary.IabActivity;
import com.seltefen.stwingpsmarinelibrary.MainActivity;
import com.seltefen.stwingpsmarinelibrary.UserAccountActivity;

import app.actcode.ActCodeStore;
import app.actcode.DeviceId;
import app.actcode.ServerClient;
import app.actcode.SyncClient;
import app.core.CryptoException;
import app.core.GeoUtils;
import app.core.StorageFile;
import app.map.ChartSettings;
import app.settings.SettingsStore;
import waterway.RegionMasks;
import waterway.WaterwayNetwork;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Permission replies arrive in onRequestPermissionsResult, which calls checkPermissions again, so
 * the update only starts once location access is granted.
 */
public class ChartUpdateActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * These views are bound in initialize() after setContentView and stay null until then, so
     * nothing may touch them before initialize has returned true.
     */
    private ProgressBar totalProgress;
    private ProgressBar fileProgress;
    private Button updateButton;
    private TextView statusText;
    private TextView detailText;

    /**
     * Both flags are copied from appSession in onCreate, and every branch of
     * onRequestPermissionsResult writes the field and appSession together so the two stay in step.
     */
    private boolean storageDenied;
    private boolean locationDenied;
    /**
     * Supplies getCurrentDir(), the directory where chart files and their .tmp partial files are
     * checked, resumed and renamed.
     */
    ChartSettings appSession;

    /**
     * True only when onCreate received no saved state; initUpdate starts a check only in that
     * case, so a recreated activity does not begin a second run.
     */
    private boolean firstRun;

    /**
     * Marks which request the next handler message answers. The usual order is GPlay, then
     * StCheck, then StCheckTides for two product ids only, then StCheckCharts, then StCheckNetwork
     * when hasUpdatesAvailable() is true, and finally StGetFile once the user confirms.
     */
    private enum UpdateStep { GPlay, StCheck, StCheckTides, StCheckNetwork, StCheckCharts, StGetFile };

    private UpdateStep step;
    /**
     * Created only at the start of the GPlay step; handleResult reads its getResultCode() instead
     * of message.what.
     */
    private SyncClient gPlayClient;
    /**
     * Built in initialize(); it stays null if its constructor throws, and in that case the
     * activity finishes before any step runs.
     */
    private ServerClient chartDownloader;
    private ActCodeStore prefs;

    //PRODUKTINFORMATIONE
    private DeviceId productInfo;

    // Downloadliste
    private class DownloadItem {
        String actCode;      // Aktivierungscode
        int categoryId;      // CategoryId
        int moduleId;        // ModuleId
        String fileName;     // Dateiname des Items
        long fileSize;       // Dateigroesse in Bytes
        /**
         * FILENEW when no destination file existed or an oversized .tmp was deleted;
         * FILEINCOMPLETE when a .tmp no larger than fileSize exists, with receivedBytes set to its
         * length; FILEUPDATE when the destination exists but is older than the server time.
         */
        FileState state;
        long receivedBytes;  // Bisher empfangener Speicherplatz in bytes, falls die Datei nicht vollstaendig empfangen wurde
    }
    private enum FileState { FILENEW, FILEINCOMPLETE, FILEUPDATE }
    /**
     * Position in downloadQueue of the file being fetched. It advances after each finished or
     * failed file and also while skipping files that do not fit in free space.
     */
    private int queueIndex;
    ArrayList<DownloadItem> downloadQueue;
    /**
     * Running total of the file counts the server announced in the tides, chart and network
     * replies, including files that need no download. The confirm dialog compares it with the
     * queue size to choose between the "new" and "partial" messages.
     */
    private int itemCount;

    private DownloadManager downloadManager;
    private Context appContext;

    /**
     * Sends every message posted to resultHandler to handleResult and reports it as handled.
     */
    private class MessageCallback implements Handler.Callback {
        @Override
        public boolean handleMessage(Message message){
            handleResult(message);
            return true;
        }
    }
    /**
     * Recreated in initialize() with the looper of the thread that runs onCreate, before
     * ServerClient is built with it, so replies are handled on that thread.
     */
    private static Handler resultHandler;

    // Parameter
    private String userName;
    /**
     * userName and password hold the credentials taken from prefs in startCheck or from the
     * account screen; the activation request in onActivityResult case 6 sends these fields.
     */
    private String password;
    /**
     * Set when the starting intent carries a non-empty CSResult. finishWithResult then returns an
     * intent with Success and Data instead of opening MainActivity.
     */
    private boolean launchedFromChartSet;
    /**
     * Set only by cancelUpdate. The GPlay, StCheck and StGetFile paths check it before advancing;
     * during downloads the run stops after the current file finishes.
     */
    private boolean cancelled;
    /**
     * Holds the code last shown by showError; the dialog's OK button reads it, and code 4 reopens
     * the account screen instead of finishing.
     */
    private int lastError;
    /**
     * While false, a first run begins with the GPlay step, and when true it goes straight to
     * startCheck; initialize also treats it as having codes when storage is unavailable.
     */
    private boolean accountRequested = false;

    private Runnable pendingTask = null;
    /**
     * Id sent with requestAccountSync; when it is null the first StCheck fills it from
     * prefs.getUserId().
     */
    private String chartSetId;
    private Resources resources;
    /**
     * The CSResult string from the starting intent, returned as the Data extra by
     * finishWithResult.
     */
    private String chartSetData;

    /**
     * Funktion die intitiert wird, sobald alle Permissions gewährt sind
     */
    private void initUpdate() {
        //Productinformation initialisieren
        productInfo = new DeviceId(appContext);

        // prefs must be initialised here, before runIfReady, because initialize() reads the stored
        // product number and stamp from it.
        prefs = ActCodeStore.getInstance();
        prefs.init(appContext);

        // Queue, index and file count start empty on every init, so totals from an earlier run are
        // never mixed into the confirm dialog.
        downloadQueue = new ArrayList<DownloadItem>();
        queueIndex = 0;
        itemCount = 0;

        downloadManager = (DownloadManager)this.appContext.getSystemService(Context.DOWNLOAD_SERVICE);

        Intent callingIntent = getIntent();

        // A null or empty CSResult leaves launchedFromChartSet false, so the normal account flow
        // runs.
        String csResult = callingIntent.getStringExtra("CSResult");
        if (csResult != null)
            if (csResult.length() > 0)
                launchedFromChartSet = true;

        // The runnable runs only if initialize() succeeded, meaning storage is available and
        // ServerClient was built; on failure initialize has already called finishWithResult.
        runIfReady(new Runnable() {
            @Override
            public void run() {
                // Chart-set mode skips the account sync: it sends the activation with the stored
                // credentials and sets step to StCheckCharts, so the reply is parsed as a module
                // list.
                if (launchedFromChartSet) {
                    String uName = prefs.getEmail();
                    String uPass = prefs.getPassword();
                    chartSetData = csResult;
                    step = UpdateStep.StCheckCharts;
                    chartDownloader.requestActivation(uName, uPass, csResult);
                    return;
                }

                // Nothing is started when the activity was recreated from saved state.
                if (firstRun) {
                    if (!accountRequested) {
                        // Only the SyncClient constructor is called here; its outcome reaches
                        // handleResult through resultHandler, where the GPlay branch reads
                        // getResultCode().
                        step = UpdateStep.GPlay;
                        gPlayClient = new SyncClient(appContext, productInfo, resultHandler);
                        return;
                    } else {
                        // Takes the account path: missing credentials open UserAccountActivity,
                        // and otherwise the StCheck request is sent.
                        startCheck(true);
                    }
                }
            }
        });
    }

    /**
     * Adds up the bytes still to fetch: fileSize for each item, minus receivedBytes for incomplete
     * ones. For a new 10 MB item and an incomplete 8 MB item with 3 MB received, the total is 15
     * MB. If that total is at least the free space, the dialog offers only OK, which finishes with
     * success. Otherwise Yes starts the download and No finishes. onlyNew turns false as soon as
     * any item is FILEUPDATE.
     */
    private void showDownloadConfirm(int numCharts) {
        AlertDialog.Builder confirmBox = new AlertDialog.Builder(ChartUpdateActivity.this);
        confirmBox.setTitle(resources.getString(ResourceIds.downloadConfirmTitle));
        boolean hasContinue = false;
        long size = 0, divisor;
        boolean onlyNew = true;

        for (DownloadItem item : downloadQueue)
        {
            size += item.fileSize;
            if (item.state == FileState.FILEINCOMPLETE) size -= item.receivedBytes;
            if (item.state == FileState.FILEUPDATE) onlyNew = false;
        }

        // Free space from GeoUtils, compared directly against the byte total and formatted the
        // same way for the message.
        divisor = GeoUtils.getFreeSpace(this);
        String fileSize = GeoUtils.formatSize(size);

        String query;
        // Equality already counts as not enough room, so a download that would fill the card
        // exactly is refused.
        if (size >= divisor) {
            hasContinue = true;
            query = resources.getString(ResourceIds.downloadNoSpaceMessage);
            String cardSize = GeoUtils.formatSize(divisor);
            query = String.format(query, fileSize, cardSize);
        } else if (onlyNew) {
            // numCharts is itemCount. If the server listed 5 files and 3 are queued, all new, the
            // partial message shows "3" and their size; if all 5 are queued, the plain new message
            // is used.
            if (downloadQueue.size() == numCharts) {
                query = resources.getString(ResourceIds.downloadNewMessage);
                query = String.format(query, fileSize);
            } else {
                query = resources.getString(ResourceIds.downloadPartialMessage);
                query = String.format(query, String.valueOf(downloadQueue.size()), fileSize);
            }
        }
        else {
            query = resources.getString(ResourceIds.downloadUpdateMessage);
            query = String.format(query, String.valueOf(downloadQueue.size()), fileSize);
        }

        confirmBox.setMessage(query);
        // hasContinue is set only in the no-space case, and then the single button ends the
        // activity without downloading anything.
        if (hasContinue)
            confirmBox.setPositiveButton(resources.getString(ResourceIds.buttonOk), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finishWithResult(true);
                        }
                    }
            );
        else {
            confirmBox.setPositiveButton(resources.getString(ResourceIds.buttonYes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startDownload();
                        }
                    }
            );
            confirmBox.setNegativeButton(resources.getString(ResourceIds.buttonNo), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finishWithResult(true);
                        }
                    }
            );
        }
        // Dismissing the dialog with back or a touch outside counts the same as No: the activity
        // finishes with success.
        confirmBox.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
                finishWithResult(true);
            }
        });

        // Skips showing the dialog once the activity is finishing, for example after
        // finishWithResult has already run.
        if (!isFinishing())
            confirmBox.show();
    }

    /**
     * The confirm dialog is shown only from the Runnable passed to askUseSdCard; when that
     * Runnable runs is decided by ChartSettings.
     */
    private void postConfirmDialog(final int numCharts) {
        ChartSettings cs = ChartSettings.getOrCreate(ChartUpdateActivity.this);
        cs.askUseSdCard(new Runnable() {
            @Override
            public void run() {
                showDownloadConfirm(numCharts);
            }
        });

    }

    /**
     * The downloader is told to cancel first, and then cancelled is set so running loops stop. The
     * result counts as success unless the run is still in StCheck or GPlay, where nothing has been
     * checked yet.
     */
    private void cancelUpdate() {
        if (chartDownloader != null) chartDownloader.cancel();
        cancelled = true;
        finishWithResult(step != UpdateStep.StCheck && step != UpdateStep.GPlay);
    }

    /**
     * Sends the request for the current step. A return value of 0 means the request went out and
     * the reply will arrive in handleResult; any other value shows a general error and finishes
     * with failure. Branches that open another activity or a dialog, and the StGetFile branch,
     * return early and leave the outcome to those callbacks.
     */
    private void runStep()
    {
        int result = -1;
        if (step == UpdateStep.StCheck) {
            // The account id falls back to the stored user id; if neither exists, the activation
            // error is shown and the run ends with failure.
            if (chartSetId == null) {
                if (prefs.getUserId().length() > 0) {
                    chartSetId = prefs.getUserId();
                } else {
                    Toast.makeText(getApplicationContext(), resources.getString(ResourceIds.errorActivation), Toast.LENGTH_LONG).show();
                    finishWithResult(false);
                    return;
                }
            }
            result = chartDownloader.requestAccountSync(chartSetId, prefs);
        } else if (step == UpdateStep.StCheckTides) {
            // The tides directory is created before the request because queued tides files and
            // their .tmp files are written there later.
            File tidesPath = new File(GeoUtils.getStorageRoot() + "/seltefen/tides/");
            tidesPath.mkdirs();
            result = chartDownloader.requestTimeFrame();
        } else if (step == UpdateStep.StCheckCharts) {
            // With stored codes the modules are requested. Without codes but with credentials, the
            // chart-set picker opens with request code 6 and the flow continues in
            // onActivityResult. Otherwise an already filled queue, such as tides items, goes to
            // confirmation, and an empty one finishes with success.
            if (prefs.getActCodeCount() > 0)
                result = chartDownloader.requestModules(prefs);
            else if (prefs.hasCredentials()) {
                Intent csIntent = new Intent(this, AvailableChartSetsActivity.class);
                csIntent.putExtra("User", prefs.getEmail());
                csIntent.putExtra("Pass", prefs.getPassword());
                startActivityForResult(csIntent, 6);
                return;
            }
            else if (downloadQueue.size() > 0) {
                postConfirmDialog(itemCount);
                return;
            }
            else {
                finishWithResult(true);
                return;
            }
        } else if (step == UpdateStep.StCheckNetwork) {
            // The network data directory is created before the request, since StGetFile later
            // places the file and its .tmp there.
            String dataPath = ActCodeStore.getInstance().getStoragePath(appContext, false);
            File storagePath = new File(dataPath);
            storagePath.mkdirs();
            result = chartDownloader.requestWebData();
        } else if (step == UpdateStep.StGetFile) {
            // The download runs inside askUseSdCard's callback. The while loop skips every file
            // whose remaining bytes are at least the free space. For example, with 5 MB free, a 20
            // MB item is passed over and the next 2 MB item is fetched. Running past the end of
            // the queue, or being cancelled, finishes with success.
            final ChartSettings chartSettings = ChartSettings.getOrCreate(this);
            chartSettings.askUseSdCard(new Runnable() {
                @Override
                public void run() {
                    long divisor = GeoUtils.getFreeSpace(ChartUpdateActivity.this);
                    long fileSize;
                    DownloadItem item = downloadQueue.get(queueIndex);
                    fileSize = item.fileSize;
                    if (item.state == FileState.FILEINCOMPLETE) fileSize -= item.receivedBytes;
                    while (fileSize >= divisor) {
                        queueIndex++;
                        if (cancelled || queueIndex >= downloadQueue.size()) {
                            if (cancelled)
                                statusText.setText(resources.getString(ResourceIds.statusCancelled));
                            else
                                statusText.setText(resources.getString(ResourceIds.statusCompleted));

                            detailText.setText(resources.getString(ResourceIds.statusFinished));
                            finishWithResult(true);
                            return;
                        }

                        item = downloadQueue.get(queueIndex);
                        fileSize = item.fileSize;
                        if (item.state == FileState.FILEINCOMPLETE) fileSize -= item.receivedBytes;
                    }

                    fileProgress.setProgress(0);

                    // Overall progress is the share of files already handled. At index 2 of 8, the
                    // ratio 0.25 becomes 25.
                    float fileRatio = (float) queueIndex / downloadQueue.size();
                    int overallProgress = Math.round(fileRatio * 100);
                    totalProgress.setProgress(overallProgress);

                    String text = resources.getString(ResourceIds.labelFile);
                    // The label shows the 1-based file number and the full sizes of this file and
                    // all later ones; bytes already received are not subtracted here.
                    text = text + ": " + String.valueOf(queueIndex + 1) + " / " + String.valueOf(downloadQueue.size());
                    long bytesLeft = 0;
                    for (int i = queueIndex; i < downloadQueue.size(); i++) {
                        bytesLeft += downloadQueue.get(i).fileSize;
                    }
                    String displaySize = GeoUtils.formatSize(bytesLeft);
                    text = text + " (" + displaySize + ")";
                    statusText.setText(text);

                    detailText.setVisibility(View.VISIBLE);
                    text = resources.getString(ResourceIds.labelProgress);
                    text = text + ":";
                    detailText.setText(text);

                    // The cancel button becomes visible only once downloading has started.
                    updateButton.setVisibility(View.VISIBLE);

                    // Resume a partially received file from its current size
                    StorageFile tmpFile = new StorageFile(appSession.getCurrentDir(), item.fileName + ".tmp");
                    long resume = 0;

                    // A .tmp whose length differs from the expected size resumes from that length;
                    // a missing .tmp, or one already at full size, requests from offset 0.
                    if (tmpFile.exists2())
                        if (tmpFile.length2() != item.fileSize) resume = tmpFile.length2();

                    int result = -1;
                    // Only the item built by the StCheckNetwork reply, category 899000 with module
                    // 2, uses prepareDownload without an activation code; every other item, tides
                    // included, goes through startFileDownload with its code.
                    if (item.categoryId == 899000 && item.moduleId == 2) {
                        result = chartDownloader.prepareDownload(item.categoryId, item.moduleId, item.fileName, resume);
                    } else {
                        result = chartDownloader.startFileDownload(prefs, item.categoryId, item.moduleId, item.actCode, item.fileName, resume);
                    }
                    new StringBuilder().append("Result: ").append(result);

                    // A refused request ends the whole run with failure instead of moving on to
                    // the next file.
                    if (result != 0) {
                        Toast.makeText(ChartUpdateActivity.this.getApplicationContext(), resources.getString(ResourceIds.errorGeneral), Toast.LENGTH_LONG).show();
                        finishWithResult(false);
                    }
                }
            });
            return;
        }
        new StringBuilder().append("Result: ").append(result);
        // Reached by the StCheck, StCheckTides and StCheckNetwork requests and by StCheckCharts
        // when modules were requested.
        if (result != 0) {
            Toast.makeText(this.getApplicationContext(), resources.getString(ResourceIds.errorGeneral), Toast.LENGTH_LONG).show();
            finishWithResult(false);
        }
    }

    /**
     * Each branch handles the reply to the request sent for the current step. Most read a
     * "CheckData" string from the message bundle and split it into lines, where a null string
     * gives no lines. Afterwards the branch either advances step and calls runStep, opens a
     * confirm or error dialog, or finishes.
     */
    private void handleResult(Message result)
    {
        int resultCode;

        if (step == UpdateStep.GPlay)
        {
            // 1001 is the only success code for this step. The "Gebruiker" value is stored as the
            // user id only when none is stored yet, so an existing id is never overwritten.
            resultCode = gPlayClient.getResultCode();
            if (resultCode == 1001)
            {
                this.userName = result.getData().getString("Gebruiker");
                if (prefs.getUserId().length() == 0 && userName != null) prefs.saveUserId(userName);

                // startCheck may first open the account screen when no email or password is
                // stored.
                if (!cancelled) startCheck(true);
            }
            else
                showError(resultCode);
        }
        else if (step == UpdateStep.StCheck) {
            // Expected layout: product id, stamp, the number of codes N, then N pairs of category
            // id and code. For example, "42", "s1", "1", "7", "X" gives product 42, stamp "s1" and
            // one code "X" for category 7.
            resultCode = result.what;
            if (resultCode == 0)
            {
                String checkData = result.getData().getString("CheckData");
                String[] lines;

                if (checkData != null) lines = checkData.split ("\n");
                else lines = new String[0];

                if (lines.length == 0)
                {
                    Toast.makeText(getApplicationContext(), resources.getString(ResourceIds.errorInvalidData), Toast.LENGTH_LONG).show();
                    finishWithResult(false);
                    return;
                }

                int defaultProduct = getResources().getInteger(Downloader.defaultProductId);
                int productId = defaultProduct;
                int pos = 0;

                try {
                    // pos++ is evaluated before parsing, so pos is 1 even when the first line is
                    // not a number and the resource default is kept as the product id.
                    productId = Integer.valueOf(lines[pos++]);
                }
                catch (NumberFormatException ne) {
                }

                String stamp = "";
                // With a single line, the stamp stays empty and nothing further is parsed.
                if (lines.length >= 2) stamp = lines[pos++];

                // Test for changed productId or codestamp. If so, store new values.
                if (!prefs.getActCodeValue(getPackageName(), productInfo.buildShortId()).equals(stamp+"_"+productId)) {
                    prefs.saveStamp(getPackageName(), productInfo.buildShortId(), stamp, productId);
                }

                // Sync ActivationCodes
                if (lines.length > pos)
                {
                    // Each code is stored with typeId 0, and only when no entry for that category
                    // and type 0 exists yet; existing entries keep their code and active state.
                    int numCodes = Integer.valueOf(lines[pos++]);
                    for (int i=0; i<numCodes; i++)
                    {
                        ActCodeStore.ActCode prefActCode = new ActCodeStore.ActCode();
                        prefActCode.categoryId = Integer.valueOf(lines[pos++]);
                        prefActCode.typeId = 0;
                        prefActCode.code = lines[pos++];
                        if (prefs.indexOfActCode(prefActCode.categoryId, prefActCode.typeId) == -1)
                        {
                            prefActCode.active = true;
                            prefs.addActCode(prefActCode);
                        }
                    }

                }

                // These two product ids also check tides before the charts; all other ids go
                // straight to the chart check.
                if (productId == 69633 || productId == 102403)
                    step = UpdateStep.StCheckTides;
                else
                    step = UpdateStep.StCheckCharts;

                // A cancel during the request finishes with success here, since the account step
                // has already completed.
                if (!cancelled) runStep();
                else finishWithResult(true);
            }
            else {
                showError(resultCode);
            }
        }
        else if (step == UpdateStep.StCheckTides)
        {
            // Layout: file count, then three lines per file: name, size in bytes and last update
            // in seconds. The seconds are multiplied by 1000 to compare with File.lastModified()
            // milliseconds, which the local named size holds.
            resultCode = result.what;
            if (resultCode == 0) {
                String checkData = result.getData().getString("CheckData");
                String[] lines;

                if (checkData != null) lines = checkData.split("\n");
                else lines = new String[0];

                // An empty tides reply is not fatal; after the toast the run continues with the
                // chart check.
                if (lines.length == 0) {
                    Toast.makeText(getApplicationContext(), resources.getString(ResourceIds.errorInvalidData), Toast.LENGTH_LONG).show();
                    step = UpdateStep.StCheckCharts;
                    runStep();
                    return;
                }

                int pos = 0;
                int count = Integer.valueOf(lines[pos++]);
                itemCount += count;
                for (int i = 0; i < count; i++) {
                    String filename = lines[pos++];
                    // A name that is not a bare file name is skipped together with its two
                    // following lines, so parsing stays aligned.
                    if (!isPlainFileName(filename)) {
                        pos += 2;
                        continue;
                    }
                    File destination = new File(GeoUtils.getStorageRoot() + "/seltefen/tides/", filename);
                    boolean exists = destination.exists();
                    long size = destination.lastModified();
                    long lastUpdate = (Long.valueOf(lines[pos+1])* 1000);

                    // A file is queued when it is missing or its modification time is before the
                    // server time; up-to-date files only add to itemCount.
                    if (!exists || (exists && size < lastUpdate)) {
                        DownloadItem downloadable = new DownloadItem();
                        downloadable.actCode = "";
                        downloadable.categoryId = 899000;
                        downloadable.moduleId = 1;
                        downloadable.fileName = filename;
                        downloadable.fileSize = Long.valueOf(lines[pos]);

                        downloadable.receivedBytes = 0;
                        downloadable.state = FileState.FILEUPDATE;
                        File tmpFile = new File(GeoUtils.getStorageRoot() + "/seltefen/tides/", downloadable.fileName + ".tmp");
                        if (tmpFile.exists()) {
                            // A .tmp longer than the expected size cannot be a prefix of the file,
                            // so it is deleted and the item starts anew; a shorter or equal one is
                            // resumed from its length.
                            if (tmpFile.length() > downloadable.fileSize) {
                                tmpFile.delete();
                                downloadable.state = FileState.FILENEW;
                                downloadQueue.add(downloadable);
                            } else {
                                downloadable.state = FileState.FILEINCOMPLETE;
                                downloadable.receivedBytes = tmpFile.length();
                                downloadQueue.add(downloadable);
                            }
                        } else {
                            if (!exists) {
                                downloadable.state = FileState.FILENEW;
                                downloadQueue.add(downloadable);
                            }
                            else
                                downloadQueue.add(downloadable);
                        }
                    }
                    pos += 2;
                }
            }
            // Also reached when resultCode is nonzero, so a failed tides request still moves on to
            // the chart check.
            step = UpdateStep.StCheckCharts;
            runStep();
        }
        else if (step == UpdateStep.StCheckCharts)
        {
            // Layout: entry count; for each entry, category id, type id, two partner lines and a
            // result id; for a successful entry, also the activation code, a download count and
            // that many triples of name, size in bytes and time in seconds.
            resultCode = result.what;
            if (resultCode == 0)
            {
                String checkData = result.getData().getString("CheckData");
                String[] lines;

                if (checkData != null) lines = checkData.split ("\n");
                else lines = new String[0];

                if (lines.length == 0)
                {
                    Toast.makeText(getApplicationContext(), resources.getString(ResourceIds.errorInvalidData), Toast.LENGTH_LONG).show();
                    finishWithResult(false);
                    return;
                }

                // update activation codes, build download queue
                int pos = 0;
                int count = Integer.valueOf(lines[pos++]);
                int categoryId;
                int typeId;
                ActCodeStore.ActCode prefActCode = new ActCodeStore.ActCode();

                boolean skipped = false;
                ArrayList<String> fileList = new ArrayList<>();

                for (int i=0;i<count;i++)
                {
                    // fileList collects every plain file name listed for this entry, queued or
                    // not, and is saved with saveFiles for the entry's category and type.
                    fileList.clear();
                    categoryId = Integer.valueOf(lines[pos]);
                    typeId = Integer.valueOf(lines[pos + 1]);
                    String partnerText = lines[pos + 2];
                    String partnerUrl = lines[pos + 3];

                    int resultId = Integer.valueOf(lines[pos + 4]);
                    if (resultId == 0)
                    {
                        String actCode = lines[pos + 5];

                        prefActCode.categoryId = categoryId;
                        prefActCode.typeId = typeId;
                        prefActCode.code = actCode;
                        // A new code is added only when the category and type pair is not yet
                        // stored; an existing one is left as it is.
                        if (prefs.indexOfActCode(categoryId, typeId) == -1)
                        {
                            prefActCode.active = true;
                            prefs.addActCode(prefActCode);
                        }
                        // update downloads
                        int downloadCount = Integer.valueOf(lines[pos + 6]);
                        itemCount += downloadCount;
                        // pos moves past the seven header lines of a successful entry to its first
                        // file triple.
                        pos += 7;
                        for (int d=0; d < downloadCount; d++)
                        {
                            String filename = lines[pos++];
                            if (!isPlainFileName(filename)) {
                                pos += 2;
                                continue;
                            }
                            fileList.add(filename);

                            // Chart files are checked in the current chart directory, and their
                            // .tmp files are looked for next to them.
                            StorageFile destination = new StorageFile(appSession.getCurrentDir(), filename);
                            boolean exists = destination.exists2();
                            long size = destination.lastModified();
                            long lastUpdate = (Long.valueOf(lines[pos+1])* 1000);

                            if (!exists || (exists && size < lastUpdate)) {
                                DownloadItem downloadable = new DownloadItem();
                                downloadable.actCode = actCode;
                                downloadable.categoryId = categoryId;
                                downloadable.moduleId = typeId;
                                downloadable.fileName = filename;
                                downloadable.fileSize = Long.valueOf(lines[pos]);

                                downloadable.receivedBytes = 0;
                                downloadable.state = FileState.FILEUPDATE;
                                StorageFile tmpFile = new StorageFile(appSession.getCurrentDir(), downloadable.fileName + ".tmp");
                                if (tmpFile.exists2()) {
                                    if (tmpFile.length2() > downloadable.fileSize) {

                                        tmpFile.delete();
                                        downloadable.state = FileState.FILENEW;
                                        downloadQueue.add(downloadable);
                                    } else {
                                        downloadable.state = FileState.FILEINCOMPLETE;
                                        downloadable.receivedBytes = tmpFile.length2();
                                        downloadQueue.add(downloadable);
                                    }
                                } else {
                                    if (!exists) {
                                        downloadable.state = FileState.FILENEW;
                                        downloadQueue.add(downloadable);
                                    }
                                    else
                                        downloadQueue.add(downloadable);
                                }
                            }
                            pos += 2;
                        }
                        prefs.saveFiles(categoryId, typeId, fileList);

                    }
                    else {
                        // A refused entry saves an empty file list for its category and type,
                        // drops its stored codes, and shows either the lite prompt for two
                        // categories or the error dialog.
                        prefs.saveFiles(categoryId, typeId, fileList);

                        if (prefs.indexOfActCode(categoryId, typeId) >= -1) {
                            prefs.removeActCodes(categoryId, typeId);
                        }
                        if (categoryId == 102402 || categoryId == 102403) {
                            showLitePrompt();
                        } else {
                            showError(resultId);
                        }
                        // skipped keeps the loop's end from finishing the activity while the
                        // dialog for the refused entry is still open.
                        skipped = true;
                    }

                }

                // Abgleich anstoßen
                if (hasUpdatesAvailable()) {
                    step = UpdateStep.StCheckNetwork;
                    runStep();
                }
                else if (downloadQueue.size() > 0) {
                    postConfirmDialog(itemCount);
                }
                else if (!skipped) {
                    finishWithResult(true);
                }

            }
            else if (resultCode == -1)
            {
                String errorText = "";
                String error = resources.getString(ResourceIds.errorCheckFailed);

                boolean returnValue = true;
                if (prefs.getActCodeCount() == 0) {
                    returnValue = false;
                    errorText = resources.getString(ResourceIds.errorNoCodes);
                } else {
                    errorText = resources.getString(ResourceIds.errorUseExisting);
                }
                errorText = error + " " + errorText;

                Toast.makeText(getApplicationContext(), errorText, Toast.LENGTH_LONG).show();
                finishWithResult(returnValue);
            }
            else
                showError(resultCode);
        }
        else if (step == UpdateStep.StCheckNetwork) {
            // Only a reply that announces exactly one file is processed. Its layout is count,
            // name, time in seconds, then size, so the size comes after the time here, unlike in
            // the tides and chart replies.
            if (result.what == 0) {
                String checkData = result.getData().getString("CheckData");
                String[] lines;

                if (checkData != null)
                    lines = checkData.split("\n");
                else
                    lines = new String[0];

                if (lines.length == 0) {
                    Toast.makeText(getApplicationContext(), resources.getString(ResourceIds.errorInvalidData), Toast.LENGTH_LONG).show();
                } else {
                    int pos = 0;
                    int count = Integer.valueOf(lines[pos++]);
                    if (count == 1) {
                        itemCount += count;
                        String filename = lines[pos++];
                        File destination = new File(ActCodeStore.getInstance().getStoragePath(appContext,false), filename);
                        boolean exists = destination.exists();
                        long size = destination.lastModified();
                        long lastUpdate = (Long.valueOf(lines[pos])* 1000);

                        // The name check comes after the file lookup here, but a name that is not
                        // a bare file name is still never queued.
                        if (isPlainFileName(filename) && (!exists || (exists && size < lastUpdate))) {
                            DownloadItem downloadable = new DownloadItem();
                            downloadable.actCode = "";
                            downloadable.categoryId = 899000;
                            downloadable.moduleId = 2;
                            downloadable.fileName = filename;
                            downloadable.fileSize = Long.valueOf(lines[pos+1]);

                            downloadable.receivedBytes = 0;
                            downloadable.state = FileState.FILEUPDATE;
                            File tmpFile = new File(ActCodeStore.getInstance().getStoragePath(appContext, false), downloadable.fileName + ".tmp");
                            if (tmpFile.exists()) {
                                if (tmpFile.length() > downloadable.fileSize) {
                                    tmpFile.delete();
                                    downloadable.state = FileState.FILENEW;
                                    downloadQueue.add(downloadable);
                                } else {
                                    downloadable.state = FileState.FILEINCOMPLETE;
                                    downloadable.receivedBytes = tmpFile.length();
                                    downloadQueue.add(downloadable);
                                }
                            } else {
                                if (!exists) {
                                    downloadable.state = FileState.FILENEW;
                                    downloadQueue.add(downloadable);
                                }
                                else
                                    downloadQueue.add(downloadable);
                            }
                            // When a new network file is queued, a load that the WaterwayNetwork
                            // instance is running is cancelled.
                            if (WaterwayNetwork.createFromContext(this).isLoading())
                                WaterwayNetwork.createFromContext(this).cancelLoading();
                        }
                    }
                }
            }
            // Runs whatever the reply code: any items queued so far from tides, charts or this
            // reply go to confirmation, and an empty queue finishes with success.
            if (downloadQueue.size() > 0) {
                postConfirmDialog(itemCount);
            }
            else {
                finishWithResult(true);
            }
        } else if (step == UpdateStep.StGetFile) {
            // Code 99 is a progress report; any other code means the current file has ended,
            // whether it succeeded or not.
            resultCode = result.what;
            DownloadItem fileItem = downloadQueue.get(queueIndex);
            if (resultCode == 99) {
                int curProgress = fileProgress.getProgress();
                Bundle data = result.getData();
                String text = resources.getString(ResourceIds.labelProgress);
                text = text + ":";
                int progress = 0;

                if (data != null) {
                    long curVal = data.getLong("total");
                    // The percentage counts bytes received in earlier sessions. With 3 MB resumed,
                    // 1 MB received now and 8 MB in total, (3+1)/8 gives 50.
                    progress = Math.round((float) (fileItem.receivedBytes + curVal) / fileItem.fileSize * 100);

                    if (progress > curProgress)
                    {
                        String curSize = GeoUtils.formatSize(curVal + (fileItem.receivedBytes));
                        String maxSize = GeoUtils.formatSize(fileItem.fileSize);
                        text = text + " " + curSize + " / " + maxSize;
                    }
                }
                else {
                    String maxSize = GeoUtils.formatSize(fileItem.fileSize);
                    text = text + " " + maxSize;
                }

                // The bar and label change only when the percentage rises, so repeated reports
                // with the same value do not redraw and the bar never moves back.
                if (progress > curProgress) {
                    fileProgress.setProgress(progress);
                    detailText.setText(text);
                }
            }
            else {
                final StorageFile fileDirectory;
                // The directory is chosen the same way the lists were checked: tides files under
                // the tides folder, the network file under the storage path, and charts in the
                // current chart directory.
                if (fileItem.categoryId == 899000) {
                    if (fileItem.moduleId == 1) {   // Tiden
                        File dataDirectory = new File(GeoUtils.getStorageRoot() + "/seltefen/tides/");
                        fileDirectory = new StorageFile(dataDirectory);
                    } else {
                        File dataPath = new File(ActCodeStore.getInstance().getStoragePath(appContext,false));
                        fileDirectory = new StorageFile(dataPath);
                    }
                } else fileDirectory = appSession.getCurrentDir();

                final StorageFile finalTmpFile = new StorageFile(fileDirectory, fileItem.fileName + ".tmp");

                // The .tmp is renamed only when its length equals fileSize; a shorter one stays in
                // place so a later run can resume it. If the rename fails, the .tmp is deleted.
                if (resultCode == 0) {
                    StorageFile destinationFile = new StorageFile(fileDirectory, fileItem.fileName);
                    if (finalTmpFile.exists2()) {
                        if (finalTmpFile.length2() == fileItem.fileSize) {
                            boolean success = finalTmpFile.renameTo(destinationFile);
                            if (!success) {
                                new StringBuilder().append("Error! renameWithinSameDirectory() failed for: ").append(finalTmpFile.toString()).append(" to ").append(destinationFile.toString()).append(". Deleting tmpfile");
                                finalTmpFile.delete();
                            }
                        }
                    }
                    // After the network file is downloaded, WaterwayNetwork is replaced with one
                    // built from getStoragePath(this, true).
                    if (fileItem.categoryId == 899000 && fileItem.moduleId == 2) {
                        WaterwayNetwork.replaceInstance(ActCodeStore.getInstance().getStoragePath(this,true), null);
                    }
                }
                // Failed files advance the index as well, so one failure skips that file instead
                // of stopping the queue.
                queueIndex++;
                if (cancelled || queueIndex >= downloadQueue.size()) {
                    if (cancelled)
                        statusText.setText(resources.getString(ResourceIds.statusCancelled));
                    else
                        statusText.setText(resources.getString(ResourceIds.statusCompleted));

                    detailText.setText(resources.getString(ResourceIds.statusFinished));
                    finishWithResult(true);
                } else {
                    runStep();
                }
            }
        }
    }

    /**
     * When checkAccount is true, a missing email or password opens UserAccountActivity with
     * request code 5 and the flow continues in onActivityResult. With false, used after that
     * screen was cancelled, the account sync is sent at once.
     */
    private void startCheck(boolean checkAccount)
    {
        if (checkAccount) {
            String uN = prefs.getEmail();
            String pW = prefs.getPassword();
            if (uN.length() == 0 || pW.length() == 0)
            {
                Intent barIntent = new Intent(this, UserAccountActivity.class);
                barIntent.putExtra("UACancelable", true);
                startActivityForResult(barIntent, 5);
                return;
            }

            userName = uN;
            password = pW;
        }
        step = UpdateStep.StCheck;
        runStep();
    }

    /**
     * Each time this is called, location permission is checked again; initUpdate runs only once it
     * is granted.
     */
    private void checkPermissions() {
        runIfLocationGranted(this, new Runnable() {
            @Override
            public void run() {
                initUpdate();
            }
        }, storageDenied, locationDenied);
    }

    /**
     * When fine location is not granted, it shows an explanation dialog and returns false. OK
     * requests the permissions with code 120, and Cancel finishes the activity. The runnable then
     * runs only after onRequestPermissionsResult calls checkPermissions again and the permission
     * is granted. Storage access is not a condition here.
     */
    public static boolean runIfLocationGranted(final Activity activity, final Runnable runnable, Boolean storageDenied, Boolean locationDenied){
        if (ContextCompat.checkSelfPermission(activity, "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(activity.getResources().getString(ResourceIds.permissionTitle));
            builder.setMessage(activity.getResources().getString(ResourceIds.permissionMessage));

            builder.setPositiveButton(activity.getResources().getString(ResourceIds.buttonOk), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    requestLocationPermission(activity);
                }
            });
            builder.setNegativeButton(activity.getResources().getString(ResourceIds.buttonCancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    closeActivity(activity);
                }
            });
            if (!activity.isFinishing())
                builder.show();
            return false;
        } else {
            runnable.run();
            return true;
        }

    }

    /**
     * ORs the region masks found for every stored category and type pair, and reports updates only
     * when some mask bit is set and the waterway network setting is on; with no stored codes it is
     * always false.
     */
    private boolean hasUpdatesAvailable() {
        if (prefs.getActCodeCount() > 0) {
            int regionMask = 0;
            ActCodeStore.ActCode actCode = new ActCodeStore.ActCode();
            for (int i=0;i<prefs.getActCodeCount();i++)
            {
                prefs.loadActCode(i, actCode);
                regionMask |= RegionMasks.findEntryValue(actCode.categoryId, actCode.typeId);
            }
            boolean loadWWNetwork = SettingsStore.getInstance().isLoadWWNetwork();
            if(regionMask > 0 && loadWWNetwork) {
                return true;
            } else {
                return false;
            }

        } else {
            return false;
        }
    }

    /**
     * new File(name).getName() returns only the last path element, so any name containing a
     * separator fails. For example, "a/b.bin" gives "b.bin", which is not equal and is rejected;
     * "." and ".." are refused explicitly.
     */
    private static boolean isPlainFileName(String name) {
        return name != null && name.length() > 0 && !name.equals(".") && !name.equals("..")
                && new File(name).getName().equals(name);
    }

    private static void closeActivity(Activity activity) {
        activity.finish();
    }

    /**
     * Apps targeting API 29 or lower also ask for both storage permissions in the same request.
     * Code 120 is handled by the per-permission loop in onRequestPermissionsResult.
     */
    private static void requestLocationPermission(Activity activity) {
        if (activity.getApplicationInfo().targetSdkVersion <= 29) {
            ActivityCompat.requestPermissions(activity, new String[]{
                            "android.permission.READ_EXTERNAL_STORAGE",
                            "android.permission.WRITE_EXTERNAL_STORAGE",
                            "android.permission.ACCESS_FINE_LOCATION"},
                    120);
        } else {
            ActivityCompat.requestPermissions(activity, new String[]{
                    "android.permission.ACCESS_FINE_LOCATION"},
                            120);
        }
    }

    /**
     * initialize() decides whether the runnable runs; on failure it has already finished the
     * activity.
     */
    private void runIfReady(final Runnable runnable){
        if (initialize()){
            runnable.run();
        }
    }

    /**
     * Returns false after finishing the activity when storage is unavailable or ServerClient
     * cannot be built. In the storage case the result counts as success when an account was
     * requested or a stamp is stored. On success it binds the views, hides the progress views and
     * cancel button until startDownload and StGetFile show them, and creates resultHandler before
     * the client that posts to it.
     */
    private boolean initialize() {
        // Create an empty file at the root of the app directory before checking storage access
        final StorageFile checkStorage = new StorageFile(appSession.getCurrentDir(), "User");
        checkStorage.createFile();
        if (!GeoUtils.isStorageAvailable(ChartUpdateActivity.this)) {
            boolean hasCodes = accountRequested || !prefs.getActCodeValue(getPackageName(), productInfo.buildShortId()).equals("");
            Toast.makeText(getApplicationContext(), resources.getString(ResourceIds.errorStorage), Toast.LENGTH_LONG).show();
            finishWithResult(hasCodes);
            return false;
        }
        setContentView(LayoutIds.chartUpdate);
        ImageView iconImage = findViewById(ViewIds.appIcon);
        TextView appNameView = findViewById(ViewIds.appName);
        // Only these two pairs of product ids set a fixed name; any other id keeps the text from
        // the layout.
        int productId = prefs.getActCodeNumber(getPackageName(), DeviceId.getDeviceId2(this), getResources().getInteger(Downloader.defaultProductId));
        if (productId == 69633 || productId == 102403)
            appNameView.setText("WinGPS Marine+");
        else if (productId == 69632 || productId == 102402) {
            appNameView.setText("WinGPS Marine");
        }

        totalProgress = findViewById(ViewIds.totalProgress);
        totalProgress.setVisibility(View.GONE);
        fileProgress = findViewById(ViewIds.fileProgress);
        fileProgress.setVisibility(View.GONE);
        statusText = findViewById(ViewIds.statusText);
        detailText = findViewById(ViewIds.detailText);
        detailText.setVisibility(View.GONE);
        updateButton = findViewById(ViewIds.cancelButton);

        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelUpdate();
            }
        });
        updateButton.setVisibility(View.GONE);


        // The handler must exist before ServerClient is constructed, because the client receives
        // it in its constructor.
        resultHandler = new Handler(new MessageCallback());

        step = UpdateStep.StCheck;
        gPlayClient = null;
        chartDownloader = null;

        // CryptoException and IOException from the constructor leave chartDownloader null, which
        // leads to the general error toast and finishing with failure below.
        try {
            chartDownloader = new ServerClient(this, resultHandler);
        } catch (CryptoException be) {
            new StringBuilder().append("Base64DecoderException: ").append(be.getMessage());
        } catch (IOException ioe) {
            new StringBuilder().append("IOException: ").append(ioe.getMessage());
        }
        if (chartDownloader != null ) {
            // Paired with GeoUtils.detachActivity in finishWithResult.
            GeoUtils.onActivityResumed(this);
            return true;
        }
        else {
            Toast.makeText(getApplicationContext(), resources.getString(ResourceIds.errorGeneral), Toast.LENGTH_LONG).show();
        }

        finishWithResult(false);
        return false;
    }

    /**
     * Maps a result code to a message. Some codes also change state: 97 and default codes below
     * 3000, raised during StCheck with a stored stamp, move step on to tides or charts so OK
     * finishes with success; 3257 with a stored stamp sets StCheck so OK finishes with failure;
     * 2111, 2112 and codes from 3000 up clear the stored key. For example, code 97 during StCheck
     * with a stamp for one of the two tides product ids sets StCheckTides.
     */
    private void showError(final int resultCode)
    {
        AlertDialog.Builder errorDialog = new AlertDialog.Builder(ChartUpdateActivity.this);
        final Resources res = this.getResources();
        String title = res.getString(ResourceIds.errorTitle);
        String message = "";

        errorDialog.setTitle(title);
        lastError = resultCode;

        // Codes 1 and 6 mean different things depending on whether the account step or a later
        // step failed.
        switch(resultCode) {
            case -8:
            case -6:
            case -5:
            case -4:
                message = res.getString(ResourceIds.errorInvalidData);
                break;
            case -7:
                message = res.getString(ResourceIds.errorActivation);
                break;
            case 1:
                if (step == UpdateStep.StCheck)
                    message = res.getString(ResourceIds.errorAccountCheck);
                else
                    message = res.getString(ResourceIds.errorChartCheck);
                break;
            case 4:
                message = res.getString(ResourceIds.errorLogin);
                break;
            case 19:
                message = res.getString(ResourceIds.errorUserCancelled);
                break;
            case 97:
                if (step == UpdateStep.StCheck && !prefs.getActCodeValue(getPackageName(), productInfo.buildShortId()).equals("")) {
                    int productId = ActCodeStore.getInstance().getActCodeNumber(getPackageName(), DeviceId.getDeviceId2(this), getResources().getInteger(Downloader.defaultProductId));
                    if (productId == 69633 || productId == 102403)
                        step = UpdateStep.StCheckTides;
                    else
                        step = UpdateStep.StCheckCharts;
                }
                message = res.getString(ResourceIds.errorDeviceLimit);
                break;
            case 3257:
                message = res.getString(ResourceIds.errorDeviceLimit);
                if (prefs.getActCodeValue(getPackageName(), productInfo.buildShortId()).equals("")) {
                    message = res.getString(ResourceIds.errorNoActivation);
                } else {
                    step = UpdateStep.StCheck;
                }
                break;
            case 6:
                if (step == UpdateStep.StCheck)
                    message = res.getString(ResourceIds.errorAuthentication);
                else
                    message = res.getString(ResourceIds.errorIo);
                break;
            case 7:
                message = res.getString(ResourceIds.errorConnection);
                break;
            case 2111:
            case 2112:
                message = res.getString(ResourceIds.errorActivation);
                prefs.clearKey(getPackageName());
                break;
            case 10:
                message = res.getString(ResourceIds.errorData);
                break;
            case 11:
                message = res.getString(ResourceIds.errorInvalidData);
                break;
            case 12:
                message = res.getString(ResourceIds.errorServer);
                break;
            case 13:
                message = res.getString(ResourceIds.errorNoNetwork);
                break;
            default:
                if (resultCode >= 3000)
                    prefs.clearKey(getPackageName());
                else if (step == UpdateStep.StCheck && !prefs.getActCodeValue(getPackageName(), productInfo.buildShortId()).equals("")) {
                    int productId = ActCodeStore.getInstance().getActCodeNumber(getPackageName(), DeviceId.getDeviceId2(this), getResources().getInteger(Downloader.defaultProductId));
                    if (productId == 69633 || productId == 102403)
                        step = UpdateStep.StCheckTides;
                    else
                        step = UpdateStep.StCheckCharts;
                }
                message = res.getString(ResourceIds.errorGeneral);
                break;
        }

        errorDialog.setMessage(message);
        errorDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Code 4 clears the saved credentials and asks for them again with request
                        // code 5; every other code finishes, with success unless the run was still
                        // at StCheck or GPlay.
                        if (lastError == 4)
                        {
                            prefs.clearCredentials();
                            Intent barIntent = new Intent(appContext, UserAccountActivity.class);
                            barIntent.putExtra("UACancelable", true);
                            startActivityForResult(barIntent, 5);
                        }
                        else
                            finishWithResult(step != UpdateStep.StCheck && step != UpdateStep.GPlay);
                    }
                }
        );
        if (!isFinishing())
            errorDialog.show();
    }

    /**
     * The "Lite" button finishes with success; the upgrade button opens the store screen with
     * request code 14.
     */
    private void showLitePrompt()
    {
        AlertDialog.Builder promptDialog = new AlertDialog.Builder(ChartUpdateActivity.this);
        final Resources res = this.getResources();
        String title = res.getString(ResourceIds.litePromptTitle);
        String message = "";
        message = res.getString(ResourceIds.litePromptMessage);

        promptDialog.setTitle(title);

        promptDialog.setMessage(message);
        promptDialog.setPositiveButton("Lite", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finishWithResult(true);
                    }
                }
        );
        promptDialog.setNegativeButton(res.getString(ResourceIds.buttonUpgrade), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openStore();
                    }
                }
        );

        if (!isFinishing())
            promptDialog.show();
    }

    /**
     * Shows both progress bars and starts the StGetFile loop at the current queueIndex, which is
     * still 0 after initUpdate.
     */
    private void startDownload() {
        if(downloadQueue.size() > 0) {
            totalProgress.setVisibility(View.VISIBLE);
            fileProgress.setVisibility(View.VISIBLE);
            step = UpdateStep.StGetFile;
            runStep();
        }
    }

    private void openStore() {
        Intent storeIntent = new Intent(ChartUpdateActivity.this, IabActivity.class);
        startActivityForResult(storeIntent, 14);
    }

    /**
     * In chart-set mode the result is always RESULT_OK and success travels in the Success extra
     * together with the original Data. Otherwise success opens MainActivity and failure only
     * closes this activity.
     */
    protected void finishWithResult(boolean success) {
        GeoUtils.detachActivity(this);
        if (launchedFromChartSet) {
            Intent result = new Intent();
            result.putExtra("Success", success);
            result.putExtra("Data", chartSetData);
            setResult(RESULT_OK, result);
        }
        else if (success) {
            Intent intent = new Intent(ChartUpdateActivity.this, MainActivity.class);
            startActivity(intent);
        }
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 5 is the account screen, 6 the chart-set picker, 14 the store and 16 a storage
        // picker forwarded to ChartSettings.
        switch (requestCode)
        {
            case 5:
                finishActivity(5);
                if (resultCode == RESULT_OK) {
                    String[] userAccount = data.getStringArrayExtra("UAResult");
                    // A valid reply is two non-empty strings, which are saved and used to restart
                    // the check. Anything else shows a toast and reopens the screen, this time
                    // without the UACancelable extra.
                    if (userAccount.length == 2 && userAccount[0].length() != 0 && userAccount[1].length() != 0) {
                        this.userName = userAccount[0];
                        this.password = userAccount[1];
                        prefs.saveCredentials(userName, password);
                        startCheck(true);
                    } else {
                        Toast.makeText(this, resources.getString(ResourceIds.errorInvalidAccount), Toast.LENGTH_LONG).show();
                        Intent barIntent = new Intent(this, UserAccountActivity.class);
                        startActivityForResult(barIntent, 5);
                    }
                } else {
                    // Cancelling the account screen clears the stored activation codes and runs
                    // the account sync without credentials.
                    prefs.clearActCodes();
                    startCheck(false);
                }
                return;
            case 6:
                finishActivity(6);
                if (resultCode == RESULT_OK) {
                    String result = data.getStringExtra("CSResult");
                    if (result != null && result.length() == 0 || result == null)
                        finish();
                    else {
                        // Sends the picked chart set with the userName and password fields; the
                        // reply is parsed by the StCheckCharts branch.
                        step = UpdateStep.StCheckCharts;
                        chartDownloader.requestActivation(userName, password, result);
                    }
                } else {
                    finishWithResult(true);
                }
                return;
            case 14:
                finishActivity(14);
                if (resultCode == RESULT_OK) {
                    int result = data.getIntExtra("IABResult", 0);
                    // IABResult 1 restarts the app through its launch intent; any other value with
                    // RESULT_OK leaves this activity open.
                    if (result == 1) {
                        Intent i = getBaseContext().getPackageManager()
                                .getLaunchIntentForPackage( getBaseContext().getPackageName() );
                        startActivity(i);
                        finish();
                    }
                } else {
                    finishWithResult(true);
                }
                return;
            case 16:
                ChartSettings cs = ChartSettings.getOrCreate(this);
                cs.onSdCardPicked(resultCode, data);
                return;
            default:
                break;
        }
    }

    /**
     * Back never closes the activity directly: Yes goes through cancelUpdate, and No keeps the run
     * going.
     */
    @Override
    public void onBackPressed() {
        AlertDialog.Builder confirmBox = new AlertDialog.Builder(ChartUpdateActivity.this);
        confirmBox.setTitle(resources.getString(ResourceIds.cancelTitle));
        confirmBox.setMessage(resources.getString(ResourceIds.cancelMessage));
        confirmBox.setPositiveButton(resources.getString(ResourceIds.buttonYes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        cancelUpdate();
                    }
                }
        );
        confirmBox.setNegativeButton(resources.getString(ResourceIds.buttonNo), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }
        );

        if (!isFinishing())
            confirmBox.show();
    }

    @Override
    protected void onCreate(Bundle save) {
        super.onCreate(save);

        // Context, resources and appSession are set before checkPermissions, because initUpdate
        // and the permission dialog may run straight from it when location is already granted.
        cancelled = false;
        appContext = getApplicationContext();
        resources = getResources();

        launchedFromChartSet = false;
        firstRun = save == null;

        appSession = ChartSettings.getOrCreate(this);
        storageDenied = appSession.isStorageDenied();
        locationDenied = appSession.isLocationDenied();

        checkPermissions();

        // When the stored setting asks for it, the screen is kept on while this activity is
        // visible.
        if (SettingsStore.getInstance().isPreventSleep())
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Every branch records the outcome in both the field and appSession and then calls
     * checkPermissions again. That call either starts initUpdate or, when location is still not
     * granted, shows the explanation dialog again until the user cancels it.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 114: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    storageDenied = false;
                    appSession.setStorageDenied(false);
                    checkPermissions();

                } else {
                    // permission denied. Disable the
                    // functionality that depends on this permission.
                    storageDenied = true;
                    appSession.setStorageDenied(true);
                    checkPermissions();
                }
                return;
            }
            case 115: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    locationDenied = false;
                    appSession.setLocationDenied(false);
                    checkPermissions();
                } else {
                    // permission denied. Disable the
                    // functionality that depends on this permission.
                    locationDenied = true;
                    appSession.setLocationDenied(true);
                    checkPermissions();
                }
                return;
            }
            case 120: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0) {
                    for (int i = 0; i < permissions.length; i++) {
                        if (permissions[i].equals("android.permission.WRITE_EXTERNAL_STORAGE") ||
                                permissions[i].equals("android.permission.READ_EXTERNAL_STORAGE")) {
                            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                                storageDenied = false;
                                appSession.setStorageDenied(false);
                            } else {
                                // permission denied. Disable the
                                // functionality that depends on this permission.
                                storageDenied = true;
                                appSession.setStorageDenied(true);
                            }
                        } else if (permissions[i].equals("android.permission.ACCESS_FINE_LOCATION")) {
                            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                                locationDenied = false;
                                appSession.setLocationDenied(false);
                            } else {
                                // permission denied. Disable the
                                // functionality that depends on this permission.
                                locationDenied = true;
                                appSession.setLocationDenied(true);
                            }
                        }
                    }
                    checkPermissions();
                } else {
                    checkPermissions();
                }
            }
        }
    }

}
