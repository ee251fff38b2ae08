/*
 * Shows news articles as an expandable list, with one article open at a time, and remembers read
 * article ids in shared preferences. onCreate either asks the NewsClient instance for fresh news,
 * registering itself as listener so the reply arrives in onNewsUpdated, or shows the articles the
 * client already holds. showNews moves read articles to the end, opens the first one and marks
 * articles read as they expand. The activity closes when there are no articles, or when all are
 * read and a non-zero ShowArticles mode was requested.
 */
package com.seltefen.newscenter;

import app.actcode.ActCodeStore;
import app.actcode.DeviceId;
import app.core.Dimens;
import app.core.NewsIds;
import app.core.NewsLayouts;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class StNewsCenterActivity extends Activity implements NewsClient.NewsListener
{
    /**
     * closed is set by the close button and stops a news reply that arrives later from filling the
     * list.
     */
    private boolean closed = false, updateAvailable = false;
    /**
     * expandedGroup is the open group, or -1 for none.
     */
    private int expandedGroup = -1, showArticlesMode = 0;
    private ExpandableListView newsList;
    private NewsCenterAdapter newsAdapter;
    private Set<String> readArticles;
    private SharedPreferences prefs;
    private RelativeLayout contentLayout, progressLayout;

    private void markArticleRead(String id)
    {
    	// clear is applied before the put, so the read-id set is the only value left in this
    	// preferences file.
    	SharedPreferences.Editor editor = prefs.edit();
    	editor.clear();
    	readArticles.add(id);
    	editor.putStringSet("ReadNewsArticles", readArticles);
    	editor.commit();    	
    }
    
    private void showNews()
    {
    	progressLayout.setVisibility(View.GONE);
    	getWindow().getDecorView().invalidate();
    	
    	if(NewsClient.getInstance().getArticleCount() > 0)
    	{
    		if(!closed)
    		{
    			final ArrayList<NewsClient.NewsArticle> articles = NewsClient.getInstance().getArticles();
    			boolean allRead = true;
    			
    			if(readArticles != null)
    			{
    				// Read articles are moved to the end; pos points at the next unchecked article
    				int pos = 0;
        			// The loop runs once per article, so each article is checked once even as read
        			// ones move behind pos. Example: [A read, B, C read] becomes [B, C, A] after
        			// the first step and [B, A, C] at the end, with pos at 1.
        			for(int i=0; i<articles.size(); i++)
        			{
        				NewsClient.NewsArticle na = articles.get(pos);
        				if(readArticles.contains(na.id))
        				{
        					na.read = true;
        					articles.remove(pos);
        					articles.add(na);
        				}
        				else
        				{
        					allRead = false;
        					pos++;
        				}
        			}
        			
        			// With mode 0 the list is shown even when every article has been read.
        			if(allRead && showArticlesMode != 0)
        			{
        				finish();
        				return;
        			}
    			}
    			
    			contentLayout.setVisibility(View.VISIBLE);
    			newsAdapter = new NewsCenterAdapter(this, articles);
    			newsList.setAdapter(newsAdapter);
    			// Replaces the listener set in onCreate and adds marking the expanded article as
    			// read.
    			newsList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener()
    			{
    				@Override
    				public void onGroupExpand(int groupPosition)
    				{
    					if (expandedGroup != -1 && groupPosition != expandedGroup)
    						newsList.collapseGroup(expandedGroup);
    					expandedGroup = groupPosition;
    					markArticleRead(articles.get(groupPosition).id);
    				}
    			});
    			// Expanding group 0 runs the listener above, so the first article is marked read
    			// at once.
    			expandFirstGroup();
    		}
    	}
    	else
    	{
    		// With no articles, the activity closes without showing anything.
    		finish();
    	}
    }

    private void expandFirstGroup()
    {
		newsList.expandGroup(0);
		newsList.invalidate();
    }
    
    @Override
    public void onNewsUpdated()
    {
    	showNews();
    }

    public void onCancelButtonClick(View clickedView)
    {
    	// Cancel behaves exactly like close.
    	onCloseButtonClick(clickedView);
    }
    
    public void onCloseButtonClick(View clickedView)
    {
        closed = true;
    	finish();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        setContentView(NewsLayouts.activity_news_center);
        
        prefs = getSharedPreferences("Seltefen.newscentre.settings", MODE_PRIVATE);
    	// A missing key yields an empty set, so readArticles is never null after this line.
    	readArticles = prefs.getStringSet("ReadNewsArticles", new HashSet<String>());

        progressLayout = (RelativeLayout) findViewById(NewsIds.progress_layout);
        contentLayout = (RelativeLayout) findViewById(NewsIds.content_layout);
        newsList = (ExpandableListView) findViewById(NewsIds.news_list);

        newsList.setGroupIndicator(new ColorDrawable(Color.TRANSPARENT));
        newsList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {

            @Override
            public void onGroupExpand(int groupPosition) {
                if (expandedGroup == -1 || groupPosition == expandedGroup)
                    ;   // no-op
                else
                    newsList.collapseGroup(expandedGroup);
                expandedGroup = groupPosition;
            }
        });
        
        Intent intent = getIntent();
        showArticlesMode = intent.getIntExtra("ShowArticles", 0);
        boolean refresh = intent.getBooleanExtra("RefreshNews", false);
        
        if (refresh)
        {
            // Sets the update flag only when the activation-code number for this package, device
            // and product code equals the update_code resource.
            if (ActCodeStore.getInstance().getActCodeNumber(getPackageName(), DeviceId.getDeviceId2(this), getResources().getInteger(Dimens.product_code)) == getResources().getInteger(Dimens.update_code))
            {
                updateAvailable = true;
            }
        	String locale = Locale.getDefault().getLanguage();
        	// An empty language code falls back to en.
        	if(locale.equals(""))
        		locale = "en";
        	NewsClient.getInstance().setListener(this);
        	NewsClient.getInstance().requestNews(locale, true, updateAvailable);
        }
        else
        {
        	// Without a refresh, the articles from the client's last request are shown directly.
        	showNews();
        }
    }
}
