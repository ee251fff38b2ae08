/*
 * Sends form-encoded HTTPS POST requests for sign-in, registration, activation, sessions, sync and
 * file downloads, and reports each outcome to a Handler. Every public request method opens a fresh
 * connection, calls startRequest to reset the body and set the action, appends fields with
 * addParam, then calls execute2, which runs PostTask off the main thread. PostTask reads the
 * connection and action fields from this instance when it runs, so a later request on the same
 * instance replaces them. Handler codes: the server's first-line number (0 carries CheckData), -1
 * failure, 97 timeout or unknown host, 98 cancel, 99 download progress.
 */
package app.actcode;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;

import javax.net.ssl.HttpsURLConnection;

import app.core.Base64Decoder;
import app.core.CryptoException;
import app.core.Dimens;
import app.core.GeoUtils;
import app.core.StorageFile;

import app.map.ChartSettings;

public class ServerClient {

    /**
     * Both endpoint addresses are kept Base64-encoded and decoded in the constructors.
     */
    private static final String CHARTS_URL = "aHR0cHM6Ly93d3cuc3RlbnRlYy5jb20vc3RsaWIvZ2V0Y2hhcnRzMi5waHA=";
    private static final String ACTIVATION_URL = "aHR0cHM6Ly93d3cuc3RlbnRlYy5jb20vc3RsaWIvYWN0aXZhdGlvbi5waHA=";

    private Context context;
    private URL url;
    private Uri uri;
    /**
     * Replaced by each request method; PostTask uses whichever connection is current when it runs.
     */
    private HttpsURLConnection connection = null;
    private Handler handler;
    /**
     * Download target; startRequest clears it, and only prepareDownload and startFileDownload set
     * it afterwards.
     */
    private StorageFile outputFile;

    /**
     * Form body built by addParam; it is null until the first startRequest.
     */
    private String postData;
    /**
     * Request code sent as "c"; "gfd" and "gwi" switch PostTask to its file-download branch.
     */
    private String action;
    private PostTask postTask = null;
    /**
     * Nothing here assigns it, so "acs" is sent empty.
     */
    private String accessCode = "";
    private long byteCount = 0;
    private int pid;
    private int moduleId;
    private int defaultPid;

    /**
     * Set when the default product id equals the alternate one; its only effect is adding "so=1"
     * to sign-in.
     */
    private boolean isAlternate = false;

    public ServerClient(Context context, Handler handler) throws MalformedURLException, CryptoException {
        this.handler = handler;
        this.context = context;
        Resources resources = context.getResources();
        this.defaultPid = resources.getInteger(Dimens.defaultProductId);
        this.pid = resources.getInteger(Dimens.productId);
        this.moduleId = resources.getInteger(Dimens.moduleId);

        if (this.defaultPid == resources.getInteger(Dimens.alternateProductId)) {
            this.isAlternate = true;
        }

        String chartsUrl = new String(Base64Decoder.decode(CHARTS_URL));

        this.url = new URL(chartsUrl);
        this.uri = Uri.parse(chartsUrl);
    }

    /**
     * Same setup, but with isActivation the POST target becomes the activation endpoint while uri
     * keeps the charts address.
     */
    public ServerClient(Context context, boolean isActivation, Handler handler) throws MalformedURLException, CryptoException {
        this(context, handler);

        if (isActivation) {
            String activationUrl = new String(Base64Decoder.decode(ACTIVATION_URL));
            this.url = new URL(activationUrl);
        }
    }

    /**
     * Posts the body given as params[0] and returns the reply as a string whose first line is a
     * numeric status, which onPostExecute turns into a Handler message.
     */
    private class PostTask extends AsyncTask<String, Void, String> {

        private StorageFile target = null;
        private boolean resume = false;

        /**
         * target and resume are used only by the download branch, where resume is passed to
         * openOutputStream2.
         */
        public PostTask(StorageFile target, boolean resume) throws Exception {
            this();

            this.resume = resume;
            this.target = target;
        }

        /**
         * Refuses to run without an open connection; execute2 catches this exception, so in that
         * case no message reaches the handler.
         */
        public PostTask() throws Exception {
            if (connection == null) {
                throw new Exception("mClient cannot be null");
            }
        }

        protected String doInBackground(String... params) {
            // Allows 12 s to connect and 30 s per read, given in milliseconds.
            connection.setConnectTimeout(12000);
            connection.setReadTimeout(30000);

            try {
                // Writing the body performs the connect and send, so network errors surface here.
                DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
                wr.writeBytes(params[0]);
                wr.flush();
                wr.close();
            } catch (SocketTimeoutException ste) {
                // time out
                return (String.valueOf(97) + "\n");
            } catch (UnknownHostException uhe) {
                // "97\n" carries the newline onPostExecute needs, so timeouts and unknown hosts
                // arrive as code 97.
                return (String.valueOf(97) + "\n");
            } catch (IOException e) {
                new StringBuilder().append("IOException: "+e.getMessage());
                // No newline here, so onPostExecute keeps its default and reports -1.
                return (String.valueOf(-1));
            }
            try {
                // Any non-200 status is reported as -1 without reading the body.
                if (connection.getResponseCode() != 200) {
                    return (String.valueOf(-1));
                }
                InputStream is = connection.getInputStream();

                // Download replies start with a two-byte status, "0\n" on success, followed by the
                // raw file bytes.
                if (action.equals("gfd") || action.equals("gwi")) {        // file download

                    String strLen = connection.getHeaderField("Content-Length");
                    // Length of the file bytes alone, held as a float for the percentage. A
                    // missing header makes parseLong throw, which the outer catch turns into -1.
                    float len = Long.parseLong(strLen) - 2;


                    BufferedInputStream inputStream = new BufferedInputStream(is);
                    byte[] data2 = new byte[2];

                    inputStream.read(data2);
                    String errorCode = new String(data2, "US-ASCII");
                    // Any other status is returned as it stands; onPostExecute reads the digits
                    // before the newline, so "5\n" gives 5.
                    if (errorCode.compareTo("0\n")!=0) {
                        return errorCode;
                    }

                    OutputStream output = target.openOutputStream2(context, this.resume);
                    byte data[] = new byte[1024];
                    long total = 0;
                    int count = 0;
                    Bundle nvpObj = new Bundle();
                    // Each chunk sends a message with what 99, arg1 set to the rounded percent and
                    // the running byte total under "total". Example: Content-Length 1026 gives len
                    // 1024, so after 512 bytes arg1 is 50.
                    while ((count = inputStream.read(data)) != -1) {

                        // Stopping early still closes the file. AsyncTask then calls onCancelled
                        // instead of onPostExecute.
                        if (isCancelled()) {
                            break;
                        }
                        total += count;
                        float p = (total / len) * 100.0f;
                        Message intermediate = handler.obtainMessage(99, Math.round(p), 0);
                        nvpObj.putLong("total", total);
                        intermediate.setData(nvpObj);
                        handler.sendMessage(intermediate);
                        output.write(data, 0, count);
                    }
                    output.flush();
                    output.close();
                    inputStream.close();
                    // errorCode is "0\n" here, so a finished download reports code 0.
                    return errorCode;
                } else {
                    // Text replies are rebuilt line by line with a newline after each, so a
                    // non-empty reply's status line ends in \n.
                    BufferedReader in = new BufferedReader(new InputStreamReader(is));

                    String result;
                    StringBuffer sb = new StringBuffer();

                    while ((result = in.readLine()) != null) {
                        sb.append(result);
                        sb.append('\n');
                    }
                    in.close();
                    return sb.toString();
                }
            } catch (Exception e) {
                return (String.valueOf(-1));
            }
        }

        /**
         * The text before the first newline is the code; a missing newline or non-numeric text
         * leaves -1. Only code 0 attaches the rest, trimmed, as "CheckData": "0\nABC\n" gives code
         * 0 and CheckData "ABC".
         */
        protected void onPostExecute(String queryResults) {
            int index = queryResults.indexOf('\n');
            int errorCode = -1;
            if (index > -1)
                try {
                    errorCode = Integer.parseInt(queryResults.substring(0, index));
                } catch (NumberFormatException e) {
                }
            Message message = handler.obtainMessage(errorCode);
            if (errorCode==0) {
                Bundle nvpObj = new Bundle();
                nvpObj.putString("CheckData", queryResults.substring(index + 1).trim());
                message.setData(nvpObj);
            }
            handler.sendMessage(message);
        }

        /**
         * Both cancel callbacks report code 98 in place of a result.
         */
        protected void onCancelled() {
            Message message = handler.obtainMessage(98);
            handler.sendMessage(message);
        }

        @Override
        protected void onCancelled(String s) {
            Message message = handler.obtainMessage(98);
            handler.sendMessage(message);
        }
    }

    /**
     * Appends key=value and puts "&" before every pair but the first. The value is URL-encoded as
     * UTF-8; the key is not. A null or empty value still sends "key=". Example: after "c=gwd",
     * addParam("em", "a b") gives "c=gwd&em=a+b".
     */
    private void addParam(String key, String value) {
        // append the variables
        if (postData.length() > 0)
            postData = postData + "&";
        try {
            postData = postData + key + "=";
            if (value != null && !value.isEmpty()) {
                postData = postData + URLEncoder.encode(value, "UTF-8");
            }
        }
        catch (UnsupportedEncodingException ex) { }
    }

    /**
     * Prepares a form POST with output enabled and caching off; no bytes go out until PostTask
     * writes the body.
     */
    private HttpsURLConnection openConnection() throws IOException {

        HttpsURLConnection conn = (HttpsURLConnection)url.openConnection();
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
        conn.setDoOutput(true);
        conn.setUseCaches(false);

        return conn;
    }

    /**
     * Must run before addParam in every request: it clears the previous body and output file and
     * puts the action first as "c".
     */
    private void startRequest(String query) {
        this.action = query;
        this.postData = "";
        this.outputFile = null;
        addParam("c", query);
    }

    /**
     * Cancels with interrupt; the handler then receives 98 from the task's cancel callback.
     */
    public void cancel(){
        if (postTask!=null)
            postTask.cancel(true);
    }


    /**
     * ask server for web data
     */
    public int requestWebData() {
        // Each request method returns -1 when the connection can't be opened or the package lookup
        // fails, and 0 once execute2 has been called. The server reply arrives later through the
        // handler.
        try {
            connection = openConnection();
        } catch (IOException e) {
            return -1;
        }
        if (connection == null)
            return -1;

        startRequest("gwd");

        String packageName = context.getPackageName();
        String versionName;
        try {
            // Despite its name, versionName holds versionCode as a decimal string, so 57 becomes
            // "57"; the other request methods do the same.
            versionName = String.valueOf(context.getPackageManager().getPackageInfo(packageName, 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }


        addParam("ft", "1");
        addParam("pn", packageName);
        addParam("pv", versionName);
        addParam("cf", "1");

        execute2(false);

        return 0;
    }

    /**
     * sign in request
     */

    @SuppressLint("HardwareIds")
    public int requestSignIn(ActCodeStore store, String account, String password) {

        try {
            connection = openConnection();
        } catch (IOException e) {
            return -1;
        }
        if (connection == null)
            return -1;

        startRequest("gsa2");
        String packageName = context.getPackageName();
        String versionName;
        try {
            versionName = String.valueOf(context.getPackageManager().getPackageInfo(packageName, 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
        // Only builds marked alternate send "so=1".
        if (this.isAlternate) {
            addParam("so", "1");
        }
        addParam("em", account);
        addParam("pw", password);
        addParam("fpw", "1");
        addParam("an", packageName);
        addParam("av", versionName);
        addParam("acs", accessCode);
        // "gid" carries the store's user id.
        addParam("gid", store.getUserId());
        execute2(false);
        return 0;
    }

    /**
     * sync activation codes request
     */

    @SuppressLint("HardwareIds")
    public int requestAccountSync(String id, ActCodeStore store) {

        try {
            connection = openConnection();
        } catch (IOException e) {
            return -1;
        }
        if (connection == null)
            return -1;

        startRequest("bac2");

        String account = store.getEmail();
        String password = store.getPassword();
        // Short hardware code from the persisted device UUID, two four-character groups joined by
        // a dash, sent as "hw".
        String deviceId = new DeviceId(context).buildShortId();

        String packageName = context.getPackageName();
        String versionName;
        try {
            versionName = String.valueOf(context.getPackageManager().getPackageInfo(packageName, 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }

        String cpid = String.valueOf(this.defaultPid);
        // The stored value is read as "code_pid". Exactly two parts replace the default product id
        // and add "act", so "K7Q2_1200" sends pid 1200 and act K7Q2. Any other shape sends
        // defaultPid without "act".
        String actCode = store.getActCodeValue(packageName, deviceId);
        String activationCode = "";
        if (!actCode.isEmpty()) {
            String[] codes = actCode.split("_");

            if (codes.length==2) {
                activationCode = codes[0];
                cpid = codes[1];
            }
        }

        addParam("em", account);
        addParam("pw", password);
        addParam("uid", id);
        addParam("an", packageName);
        addParam("av", versionName);
        addParam("acs", accessCode);
        addParam("hw", deviceId);
        addParam("pid", cpid);
        if (activationCode.length()>0) {
            addParam("act", activationCode);
        }

        execute2(false);

        return 0;
    }

    /**
     * activation code request
     *
     * @param activationCode - <categoryid_moduleid>
     *                       <categoryid_moduleid_styleid>
     */

    @SuppressLint("HardwareIds")
    public int requestActivation(String account, String password, String activationCode) {
        try {
            connection = openConnection();
        } catch (IOException e) {
            return -1;
        }
        if (connection == null)
            return -1;

        startRequest("asa");

        String deviceId = new DeviceId(context).buildShortId();
        String packageName = context.getPackageName();
        String versionName;
        try {
            versionName = String.valueOf(context.getPackageManager().getPackageInfo(packageName, 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
        // activationCode lists entries separated by ";", each "pid_mod" or "pid_mod_style". Every
        // entry needs at least two parts, or entries[1] throws.
        String[] codes = activationCode.split(";");

        addParam("em", account);
        addParam("pw", password);
        addParam("fpw", "1");
        addParam("an", packageName);
        addParam("av", versionName);
        addParam("acs", accessCode);
        addParam("hw", deviceId);
        addParam("ed", "2");
        // prc is the entry count, and each entry i adds pid i, mod i, an optional sty i and an
        // empty act i. Example: "12_3;12_4_7" sends prc 2, pid0 12, mod0 3, act0 empty, pid1 12,
        // mod1 4, sty1 7, act1 empty.
        addParam("prc", String.valueOf(codes.length));

        for (int i = 0; i < codes.length; i++) {
            String[] entries = codes[i].split("_");

            String artType = String.valueOf(entries[0]);
            String animVal = String.valueOf(entries[1]);
            String styleId = "";
            addParam("pid" + String.valueOf(i), artType);
            addParam("mod" + String.valueOf(i), animVal);
            if (entries.length==3) {
                styleId = String.valueOf(entries[2]);
                addParam("sty" + String.valueOf(i), styleId);
            }
            addParam("act" + String.valueOf(i), "");
        }

        execute2(false);
        return 0;
    }

    /**
     * request modules details
     */

    @SuppressLint("HardwareIds")
    public int requestModules(ActCodeStore store) {

        try {
            connection = openConnection();
        } catch (IOException e) {
            return -1;
        }
        if (connection == null)
            return -1;

        startRequest("cca");

        int n = store.getActCodeCount();
        // With no stored codes nothing is posted and 0 is returned, so the handler gets no
        // message.
        if (n==0)
            return 0;

        String account = store.getEmail();
        String password = store.getPassword();
        String deviceId = (new DeviceId(context)).buildShortId();
        String packageName = context.getPackageName();
        String versionName;
        try {
            versionName = String.valueOf(context.getPackageManager().getPackageInfo(packageName, 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }

        int counter = 0;
        // loadActCode refills this one object on each pass; its values are encoded into postData
        // before the next load.
        ActCodeStore.ActCode actCodeObj = new ActCodeStore.ActCode();

        for (int i = 0; i < n; i++) {
            store.loadActCode(i, actCodeObj);
            counter++;

            addParam("pid" + String.valueOf(i), String.valueOf(actCodeObj.categoryId));
            addParam("mod" + String.valueOf(i), String.valueOf(actCodeObj.typeId));
            addParam("act" + String.valueOf(i), actCodeObj.code);
        }

        if (counter == 0)
            return 0;

        addParam("em", account);
        addParam("pw", password);
        addParam("fpw", "1");
        addParam("an", packageName);
        addParam("av", versionName);
        addParam("acs", accessCode);
        addParam("hw", deviceId);
        addParam("ed", "2");
        addParam("prc", String.valueOf(counter));

        execute2(false);
        return 0;
    }

    /**
     * start new session
     */
    @SuppressLint("HardwareIds")
    public int requestSession(String uid, String account, String password, String activationCode) {

        try {
            connection = openConnection();
        } catch (IOException e) {
            return -1;
        }
        if (connection == null)
            return -1;

        startRequest("csa");
        String deviceId = (new DeviceId(context)).buildShortId();
        String packageName = context.getPackageName();
        String versionName;
        try {
            versionName = String.valueOf(context.getPackageManager().getPackageInfo(packageName, 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }

        addParam("uid", uid);
        addParam("hw", deviceId);
        addParam("an", packageName);
        addParam("av", versionName);
        addParam("acs", accessCode);
        // pid and mod come from this build's resources, not from the arguments.
        addParam("pid", String.valueOf(this.pid));
        addParam("mod", String.valueOf(this.moduleId));
        addParam("em", account);
        addParam("pw", password);
        addParam("act", activationCode);
        execute2(false);

        return 0;
    }

    /**
     * create new account
     */

    public int requestRegistration(String email, String password, String firstName, String lastName, String street, String region, String postcode, String city, String country, String phone, boolean subscribe){
        try {
            connection = openConnection();
        } catch (IOException e) {
            return -1;
        }
        if (connection == null)
            return -1;

        startRequest("re3");

        addParam("em", email);
        addParam("pw", password);
        addParam("fn", firstName);
        addParam("ln", lastName);
        addParam("st", street);
        addParam("sn", region);
        addParam("pc", postcode);
        addParam("ci", city);
        addParam("co", country);
        addParam("pn", phone);
        // The subscribe flag is sent as nl "1" or "0".
        addParam("nl", subscribe ? "1" : "0");
        addParam("sw", "1");

        execute2(false);
        return 0;
    }

    /**
     * prepare file download
     */

    public int prepareDownload(int jid, int uid, String filename, long filesize) {
        try {
            connection = openConnection();
        } catch (IOException e) {
            return -1;
        }
        if (connection == null)
            return -1;

        startRequest("gwi");

        String packageName = context.getPackageName();
        String versionName;
        try {
            versionName = String.valueOf(context.getPackageManager().getPackageInfo(packageName, 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }


        addParam("ft", "1");
        addParam("pn", packageName);
        addParam("pv", versionName);
        addParam("fn", filename);
        addParam("fs", String.valueOf(filesize));

        // Only jid 899000 with uid 2 starts a task, writing to filename plus ".tmp" in the store's
        // storage path, with resume requested when filesize is positive. Any other pair returns
        // -1.
        if (jid==899000 && uid==2) {
            File storageDir = new File(ActCodeStore.getInstance().getStoragePath(context, false));
            StorageFile localDir = new StorageFile(storageDir);

            this.outputFile = new StorageFile(localDir, filename + ".tmp");
            execute2(filesize > 0);

            return 0;
        }

        return -1;
    }

    /**
     * start file download
     */

    @SuppressLint("HardwareIds")
    public int startFileDownload(ActCodeStore store, int jid, int uid, String activationCode, String filename, long filesize) {

        try {
            connection = openConnection();
        } catch (IOException e) {
            return -1;
        }
        if (connection == null)
            return -1;

        startRequest("gfd");

        String deviceId = new DeviceId(context).buildShortId();
        String packageName = context.getPackageName();
        String versionName;
        try {
            versionName = String.valueOf(context.getPackageManager().getPackageInfo(packageName, 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
        String account = store.getEmail();
        String password = store.getPassword();

        addParam("em", account);
        addParam("pw", password);
        addParam("an", packageName);
        addParam("av", versionName);
        addParam("acs", this.accessCode);
        addParam("hw", deviceId);
        addParam("pid", String.valueOf(jid));
        addParam("mod", String.valueOf(uid));
        addParam("act", activationCode);
        addParam("fn", filename);
        addParam("fs", String.valueOf(filesize));

        ChartSettings chartSettings = ChartSettings.getInstance();
        StorageFile localDir;

        // Target folder: jid 899000 with uid 1 goes to the tides folder under the storage root,
        // and jid 899000 with another uid goes to the store's path. Every other jid uses the chart
        // settings' current folder.
        if (jid==899000) {
            String tideStorageDir;
            if (uid==1) {
                tideStorageDir = GeoUtils.getStorageRoot() + "/seltefen/tides/";
                File storageDir = new File(tideStorageDir);
                localDir = new StorageFile(storageDir);
            }
            else {
                File storageDir = new File(store.getStoragePath(context, false));
                localDir = new StorageFile(storageDir);
            }
        } else {
            localDir = chartSettings.getCurrentDir();
        }

        // Data lands in a ".tmp" file; resume is requested when filesize is positive.
        this.outputFile = new StorageFile(localDir, filename + ".tmp");
        execute2(filesize>0);

        return 0;
    }

    @SuppressLint("HardwareIds")
    public int requestFileAccess(String account, String password, int jid, int uid, String activationCode) {

        try {
            connection = openConnection();
        } catch (IOException e) {
            return -1;
        }
        if (connection == null)
            return -1;

        // A text request, so the reply comes back as CheckData on code 0.
        startRequest("gaf");

        String deviceId = new DeviceId(context).buildShortId();

        String packageName = context.getPackageName();
        String versionName;
        try {
            versionName = String.valueOf(context.getPackageManager().getPackageInfo(packageName, 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }

        addParam("em", account);
        addParam("pw", password);
        addParam("fpw", "1");
        addParam("an", packageName);
        addParam("av", versionName);
        addParam("acs", accessCode);
        addParam("hw", deviceId);
        addParam("pid", String.valueOf(jid));
        addParam("mod", String.valueOf(uid));
        addParam("act", activationCode);

        execute2(false);

        return 0;
    }

    /**
     * request time frame
     */

    public int requestTimeFrame() {
        try {
            connection = openConnection();
        } catch (IOException e) {
            return -1;
        }
        if (connection == null)
            return -1;

        // Sends only the action code, c=gtf.
        startRequest("gtf");
        execute2(false);
        return 0;
    }


    /**
     * Starts a PostTask with the current body and output file and keeps it for cancel(). If no
     * connection is set, the PostTask constructor throws and the exception is swallowed here, so
     * the handler hears nothing.
     */
    public void execute2(boolean resume) {
        try {
            postTask = new PostTask(this.outputFile, resume);
            postTask.execute(this.postData);
            new StringBuilder().append("POSTDATA: "+this.postData);

        } catch (Exception e) {
            new StringBuilder().append("Exception: "+e.getMessage());
        }
    }
}
