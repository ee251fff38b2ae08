/*
 * Shows a fixed web-view message layout; it implements the news listener, but its onNewsUpdated
 * does nothing.
 */
package com.seltefen.newscenter;

import android.app.Activity;
import android.os.Bundle;

import app.core.NewsLayouts;

public class StWebViewMessage extends Activity implements NewsClient.NewsListener
{
    private String url = "http://www.news-server.example/pns/pns.php";
    
    @Override
    public void onNewsUpdated()
    {
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(NewsLayouts.activity_web_view_message);
    }
}
