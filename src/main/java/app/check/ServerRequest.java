/*
 * Sends license and activation requests as URL-encoded HTTPS POST forms and reports each server
 * reply to a Handler as a Message. Each public send method opens a fresh connection into the
 * shared mClient, resets and fills mQuery through beginOperation and appendParam, then calls
 * runTask. runTask writes the form on a background AsyncTask. On the main thread the reply is
 * parsed into mResult, and its "Result" code becomes the Message's what value. A newer send
 * replaces mClient, mQuery and mSendTask, so calls are expected one at a time.
 */
package app.check;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

import app.actcode.ActCodeStore;
import app.actcode.DeviceId;
import app.core.Base64Decoder;
import app.core.CryptoException;
import app.core.Dimens;
import app.core.GeoUtils;
import check.ChartView;
import check.Purchase;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerRequest {
	/**
	 * Background request that reads mClient and posts its outcome to mHandler; it must be created
	 * after mClient has been opened.
	 */
	private class RequestTask extends AsyncTask<String, Void, String> {
		public RequestTask() throws Exception{
			if( null == mClient)
				throw new Exception("mClient cannot be null");
		}
		
		@Override
		protected String doInBackground(String... params) {
			int nResult = -1;
			// Connecting may take up to 4 seconds and each read up to 10 seconds; hitting either
			// limit raises SocketTimeoutException.
			mClient.setConnectTimeout(4000);
			mClient.setReadTimeout(10000);
            try {
    			// Writing the body here also starts the connection, so host lookup and timeout
    			// failures surface in this block.
    			DataOutputStream os = new DataOutputStream(mClient.getOutputStream());
    			os.writeBytes( params[0] );
    			os.flush();
   	            os.close();
            }
            
            catch (SocketTimeoutException e) {
        		// A timeout or unknown host returns the text "97" plus a newline instead of -1.
        		nResult=97;
                return nResult+"\n";
            }
            catch (UnknownHostException e) {
        		nResult=97;
                return nResult+"\n";
	        }
	        catch (IOException e) {
	        	String strErr = "IOException: " + e.getMessage();
	        	return String.valueOf(nResult);
	        }
            
            // Avoid something other than "200 OK" from server
            try {
            	// getResponseCode reads the status line; any status other than 200 ends the task
            	// with "-1".
            	if(HttpURLConnection.HTTP_OK != mClient.getResponseCode())
            	{
            		return String.valueOf(nResult);
            	}
            } catch (IOException e) {
            	return String.valueOf(nResult);
			}
            
            try{
	            InputStream is = mClient.getInputStream();
		        BufferedReader reader = new BufferedReader(new InputStreamReader( is ));
				StringBuffer res = new StringBuffer();
				String line;
				// readLine drops line breaks, so a multi-line reply is joined into one string
				// before JSON parsing.
				while ((line = reader.readLine()) != null) {
					res.append( line );
				}
				reader.close();
				return res.toString();
			}
			catch( IOException e ){
				return String.valueOf(nResult);
			}
		}
		
		@Override
		protected void onCancelled(String result){
			// Both cancel callbacks post what 98 with no data, whether or not a partial result
			// exists.
			Message msg = mHandler.obtainMessage( 98 );
			mHandler.sendMessage( msg );
		}
		
		@Override
		protected void onCancelled(){
			Message msg = mHandler.obtainMessage( 98 );
			mHandler.sendMessage( msg );
		}
		
		@Override
		protected void onPostExecute(String szResult) {
			int nResult=-1;
			int nParsed=-1;
			try {
				// mResult is replaced only when the text parses as a JSON object, so getResult may
				// still hold an earlier reply after a failed one.
				mResult = new JSONObject(szResult);
				nParsed = 0;
			} catch (JSONException e) {
			}
			// A parsed reply without a "Result" entry is reported as -1
			if( 0 == nParsed ){
				try{
					nResult = mResult.getInt("Result");
				}catch (JSONException e) {
				}
			} else {
				// Text that is not a JSON object, such as "-1", leaves nParsed at -1, which
				// becomes the Message code.
				nResult = nParsed;
			}

			Message msg = mHandler.obtainMessage(nResult);
			// Only a success code 0 attaches the raw reply under the key "CheckData"; other codes
			// send just the what value.
			if( 0 == nResult){
				Bundle bundle = new Bundle();
				bundle.putString("CheckData", szResult);
				msg.setData( bundle );
			}
			
			mHandler.sendMessage( msg );
		}
	}
	private Context mContext;
	private Handler mHandler;
	/**
	 * Connection shared between the send methods and RequestTask; each send method replaces it
	 * before starting a task.
	 */
	private HttpsURLConnection mClient = null;
	private JSONObject mResult;
	private String mServerURL= "aHR0cHM6Ly93d3cuc3RlbnRlYy5jb20vc3RsaWIvaWFianNvbi5waHA=";
	private URL mUrl;
	/**
	 * Form body being built; beginOperation resets it, and runTask passes its current value to the
	 * task.
	 */
	private String mQuery;
	private RequestTask mSendTask = null;
	private String m_strOper;
	private String mAppImageCheckSum;
	
	public ServerRequest( Context ctx, Handler handler ) throws MalformedURLException, CryptoException{
		mHandler = handler;
		mContext=ctx;
		// The server URL is decoded from mServerURL once, here, and all requests reuse it.
		mUrl=new URL(new String( Base64Decoder.decode(mServerURL) ));
		// A checksum of the app's own code file, computed once and sent as "acs" with most
		// requests.
		mAppImageCheckSum=String.valueOf(GeoUtils.fileChecksum(mContext.getPackageCodePath()));
	}
	
	public void cancelTask() { if( null!= mSendTask) mSendTask.cancel(true); }
	public JSONObject getResult() { return mResult; }
	/**
	 * Joins pairs with "&" and URL-encodes only the value, so after beginOperation("gnc") a call
	 * with "em" and "a b" gives "c=gnc&em=a+b".
	 */
	private void appendParam( String name, String val ){
		if( mQuery.length() > 0 )
			mQuery +="&";
		try {
			mQuery += name + "=" +
				    URLEncoder.encode(val, "UTF-8");
		} catch (UnsupportedEncodingException e) {}

	}
	
	/**
	 * Prepares a POST form request that bypasses caches; no bytes are sent until RequestTask
	 * writes the body.
	 */
	private HttpsURLConnection openConnection() throws IOException{
		HttpsURLConnection conn = (HttpsURLConnection) mUrl.openConnection();
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        conn.addRequestProperty("Cache-Control", "no-cache");
        conn.setDoOutput(true);
        conn.setUseCaches(false);
        return conn;
	}
	
	private void beginOperation(String oper){
		m_strOper=oper;
		// Clearing mQuery first makes "c" the first field and keeps pairs from a previous request
		// out of this one.
		mQuery = "";
		appendParam("c", m_strOper);
	}
	
	/**
	 * Returns 0 once a request has been started and -1 if the connection or package info cannot be
	 * obtained; the server's answer arrives later through mHandler.
	 */
	public int sendGetOptions( ActCodeStore storedActCode ){
		try {
			mClient = openConnection();
		} catch (IOException e) {
			return -1;
		}
		
		beginOperation("gop");
		String appName = mContext.getPackageName();
		String appVer;
		try {
			appVer = String.valueOf(mContext.getPackageManager()
					.getPackageInfo(appName, 0).versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			return -1;
		}
		int nProjectId=mContext.getResources().getInteger(Dimens.project_id);
		// The number sent as "pch" is derived from the package name, device id and project id.
		int nPrivToken = storedActCode.getActCodeNumber(
								appName, 
								DeviceId.getDeviceId2(mContext),
								nProjectId);
		
		appendParam("em", storedActCode.getEmail());
		appendParam("pw", storedActCode.getPassword());
		appendParam("an", appName);
		appendParam("av", appVer);
		appendParam("acs", mAppImageCheckSum);
		appendParam("pid", String.valueOf(nProjectId));
		appendParam("pch", String.valueOf(nPrivToken));
		appendParam("gid", storedActCode.getUserId());

		// Send out request.
		runTask();
		return 0;
	}
	public int sendLicenseCheck( ActCodeStore storedActCode, String key ){
		try {
			mClient = openConnection();
		} catch (IOException e) {
			return -1;
		}
		
		beginOperation("cln");
		String hw = DeviceId.getDeviceId2(mContext);
		String appName = mContext.getPackageName();
		String appVer;
		try {
			appVer = String.valueOf(mContext.getPackageManager()
					.getPackageInfo(appName, 0).versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			return -1;
		}
		int nProjectId=mContext.getResources().getInteger(Dimens.project_id);
		int nPrivToken = storedActCode.getActCodeNumber(
								appName, 
								hw,
								nProjectId);
		
		appendParam("em", storedActCode.getEmail());
		appendParam("pw", storedActCode.getPassword());
		// Leading and trailing whitespace is trimmed from the key before it is encoded.
		appendParam("lc", key.trim());
		appendParam("hw", hw);
		appendParam("an", appName);
		appendParam("av", appVer);
		appendParam("acs", mAppImageCheckSum);
		appendParam("pid", String.valueOf(nProjectId));
		appendParam("pch", String.valueOf(nPrivToken));
		
		// Send out request.
		runTask();
		return 0;
	}
	
	public int sendChallengeResponse( ActCodeStore storedActCode,
			String base64stringUrlEnc, String signature ){
		try {
			mClient = openConnection();
		} catch (IOException e) {
			return -1;
		}
		
		beginOperation("cho");
		String hw = DeviceId.getDeviceId2(mContext);
		String appName = mContext.getPackageName();
		String appVer;
		try {
			appVer = String.valueOf(mContext.getPackageManager()
					.getPackageInfo(appName, 0).versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			return -1;
		}
		
		appendParam("em", storedActCode.getEmail());
		appendParam("pw", storedActCode.getPassword());
		appendParam("hw", hw);
		appendParam("an", appName);
		appendParam("av", appVer);
		appendParam("acs", mAppImageCheckSum);
		appendParam("pid", String.valueOf( mContext.getResources().getInteger(Dimens.project_id)) );
		appendParam("sgd", base64stringUrlEnc);
		appendParam("sig", signature);
		// The nonce comes from ChartView, so an earlier nonce reply is needed for it to hold a
		// current value.
		appendParam("non", ChartView.getInstance().getNonce());

		// Send out request.
		runTask();
		return 0;
	}
	
	/**
	 * Sends only "c=gnc", with no account or app fields.
	 */
	public int sendGetNonce(){
		try {
			mClient = openConnection();
		} catch (IOException e) {
			return -1;
		}
		
		beginOperation("gnc");

		// Send out request.
		runTask();
		return 0;
		
	}
	
	public int sendPackageSignatures(ActCodeStore storedActCode,ArrayList<Purchase> sigList){
		
		try {
			mClient = openConnection();
		} catch (IOException e) {
			return -1;
		}
		
		beginOperation("vpo");
		String appName = mContext.getPackageName();
		String appVer;
		try {
			appVer = String.valueOf(mContext.getPackageManager()
					.getPackageInfo(appName, 0).versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			return -1;
		}
		appendParam("em", storedActCode.getEmail());
		appendParam("pw", storedActCode.getPassword());
		appendParam("an", appName);
		appendParam("av", appVer);
		appendParam("acs", mAppImageCheckSum);
		appendParam("pid", String.valueOf(mContext.getResources().getInteger(Dimens.project_id)));
		// "puc" gives the entry count, so two purchases are sent as sgd0, sig0, sgd1 and sig1.
		appendParam("puc", String.valueOf(sigList.size()));
		appendParam("gid", storedActCode.getUserId());
		for (int i=0;i<sigList.size();i++){
			appendParam("sgd"+String.valueOf(i),sigList.get(i).getSignedData());
			appendParam("sig"+String.valueOf(i),sigList.get(i).getSignature());
		}
		
		// Send out request.
		runTask();
		return 0;
		
	}
	/**
	 * Starts a task with the current mQuery; if the task cannot be created, nothing is sent and no
	 * Message is posted.
	 */
	public void runTask(){
		try {
			mSendTask = new RequestTask();
			mSendTask.execute(this.mQuery);
		} catch (Exception e) {
			String strErr = "Exception: " + e.getMessage();
		}
	}
	
}
