/*
 * Fetches news articles from an HTTP server through a single shared instance. requestNews opens a
 * POST connection, builds key=value pairs in postData, encodes them and hands them to an
 * AsyncTask. The background call returns the raw reply or an error code as text, and onPostExecute
 * parses it on the main thread into the shared articles list. Completion goes to a registered
 * NewsListener or, failing that, to the handler as message 140. initialize must run before
 * getInstance returns anything but null.
 */
package com.seltefen.newscenter;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;

public class NewsClient
{
	interface NewsListener
	{
		abstract void onNewsUpdated();
	}
	
	class NewsArticle
	{
		String id, date, title, body;
		boolean read = false;
	}

	private static NewsClient instance = null;

	private URL serverUrl;
	private NewsListener listener;
	/**
	 * Sent as the mm parameter; nothing here changes it from 5.
	 */
	private int messageMode = 5;
	private Handler handler;
	/**
	 * loading is true while a request is in flight; it is cleared when the task finishes, is
	 * cancelled or can't be created.
	 */
	private boolean loading = false, notifyListener;
	private String userId, postData;
	private ArrayList<NewsArticle> articles;
	private HttpURLConnection connection;

	private NewsClient(String userId, Handler handler)
	{
		this.userId = userId;
		try 
		{
			// The setting "newsServer" (a full address) points the client at a news server on this machine.
			serverUrl = new URL(System.getProperty("newsServer", "http://www.news-server.example/pns/pns.php"));
		} 
		catch (MalformedURLException e) 
		{
			e.printStackTrace();
		}
		articles = new ArrayList<NewsArticle>();
		this.handler = handler;
		listener = null;
	}
	
	/**
	 * Appends param=value, with & before every pair after the first; a null or empty value leaves
	 * just param=. Example: after setCommand with pn2, appending df with -1 gives c=pn2&df=-1.
	 */
	private void appendPostParam(String param, String value)
	{
		if(postData.length() > 0)
		{
			postData += "&";
		}
		
		try
		{
			postData += param + "=";
			if(value != null && !value.isEmpty())
				postData += value;
		}
		catch(Exception e)
		{
			return;
		}		
	}
	
	/**
	 * Turns the whole query into a single d parameter: d= followed by each character XORed with a
	 * fixed key and written in hexadecimal.
	 */
	private String encodePostData()
	{
		final int XOR = 0x56;
		
		char[] chars = new char[postData.length()];
		postData.getChars(0, postData.length(), chars, 0);
		String result = "d=";
		String debugString = "";
		
		for(int i=0; i<chars.length; i++)
		{
			debugString += Character.toString(chars[i]);
			result += Integer.toHexString(chars[i] ^ XOR);
		}
		
		return result;
	}
	
	private HttpURLConnection openConnection() throws IOException
	{
		// This only creates the connection object; the network is first used when the task asks
		// for the output stream.
		HttpURLConnection result =  (HttpURLConnection) serverUrl.openConnection();
		result.setRequestMethod("POST");
		result.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
		result.setDoOutput(true);
		result.setUseCaches(false);
		
		return result;
	}
	
	public static NewsClient getInstance()
	{
		if(instance == null)
			return null;
		return instance;
	}

	/**
	 * Later calls return the existing instance and ignore their arguments, so the first userId and
	 * handler stay in use.
	 */
	public static NewsClient initialize(String userId, Handler handler)
	{
		if(instance == null)
			instance = new NewsClient(userId, handler);
		return instance;
	}
	
	private void parseResponse(String response)
	{
		articles.clear();
		
		if(response.length() > 0)
		{
			String[] lines = response.split("\n");
			if(lines.length > 0)
			{
				int index = 0;
				int resultCode;
				
				try
				{
					resultCode = Integer.parseInt(lines[index++]);
				} 
				catch(Exception e)
				{
					resultCode = -1;
				}

				if(resultCode == 0)
				{
					int articleCount = Integer.parseInt(lines[index++]);
					while(index < (articleCount * 4) + 2)
					{
						NewsArticle article = new NewsArticle();
						article.id = lines[index++];
						article.date = lines[index++];
						article.title = lines[index++];
						// Each body must fit on one line, since the reply is split at newlines.
						article.body = lines[index++];
						articles.add(article);
					}
				}
			}
		}
		
		// If notifyListener is set but no listener is registered, the handler message is sent
		// instead.
		if(notifyListener && listener != null)
		{
			listener.onNewsUpdated();
		}
		else if(handler != null)
		{
			Message message = Message.obtain();
			message.what = 140;
			handler.sendMessage(message);
		}
	}
	
	private void sendRequest()
	{
		try
		{
			// The NewsRequestTask constructor throws when no connection is open; the catch then
			// clears loading so no request appears in flight.
			new NewsRequestTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, encodePostData());
		}
		catch(Exception e)
		{
			loading = false;
		}
	}
	
	private void setCommand(String command)
	{
		postData = "";
		appendPostParam("c", command);        
	}

	public int getArticleCount()
	{
		return articles.size(); 
	}
	
	ArrayList<NewsArticle> getArticles()
	{
		return articles;
	}
	
	/**
	 * Returns -1 when the connection can't be created and 0 once the request is queued; the reply
	 * arrives later through parseResponse. The go=1 pair is added only when updateAvailable is
	 * true.
	 */
	public int requestNews(String locale, boolean notifyListener, boolean updateAvailable)
	{
		loading = true;
		this.notifyListener = notifyListener;
		
		try
		{
			connection = openConnection();
		}
		catch(IOException e)
		{
			return -1;
		}
		
		setCommand("pn2");
		appendPostParam("df", Integer.toString(-1));
    	appendPostParam("gu", userId);
		appendPostParam("la", locale);
    	appendPostParam("mm", Integer.toString(messageMode));
    	
    	if(updateAvailable)
    		appendPostParam("go", Integer.toString(1));

    	sendRequest();

		return 0;
	}
	
	void setListener(NewsListener listener)
	{
		this.listener = listener;
	}
	
	private class NewsRequestTask extends AsyncTask<String, Void, String>
	{
		public NewsRequestTask() throws Exception
		{
			if(connection == null)
				throw new Exception("mClient cannot be null");
		}

		@Override
		protected String doInBackground(String... data)
		{
			connection.setConnectTimeout(4000);
			connection.setReadTimeout(10000);
			
			try 
			{
				DataOutputStream stream = new DataOutputStream(connection.getOutputStream());
				stream.writeBytes(data[0]);
				stream.flush();
				stream.close();
			} 
			catch (SocketTimeoutException e) 
			{
				// A timeout or unknown host returns code 97 and other write errors return -1;
				// parseResponse treats both as non-zero codes and yields no articles.
				return Integer.toString(97) + '\n';
			}
			catch (UnknownHostException e) 
			{
				return Integer.toString(97) + '\n';
			} 
			catch (IOException e) 
			{
				return Integer.toString(-1);
			}
				
			// occurs when http code is not 200
			try 
			{
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
					return Integer.toString(-1);
			} 
			catch (IOException e) 
			{
				return Integer.toString(-1);
			}
		
			// Read data from server
			try
			{
				InputStream is = connection.getInputStream();
				// Reads the reply as windows-1252 and rejoins its lines with newlines, so
				// parseResponse can split them again.
				BufferedReader rd = new BufferedReader(new InputStreamReader(is, "windows-1252"));
				String line;
				StringBuffer response = new StringBuffer(); 
			
				while((line = rd.readLine()) != null)
				{	
					response.append(line);
					response.append('\n');
				}
			
				rd.close();
				return response.toString();
			}  
			catch (IOException e)
			{
				return Integer.toString(-1);
			}
		}
		
		@Override
		protected void onPostExecute(String result) 
	    {	
			parseResponse(result);
			loading = false;
	    }

		@Override
		protected void onCancelled() 
		{
			loading = false;
		}
 
		@Override
		protected void onCancelled(String result)
		{
			loading = false;
		}
	}
}
