/*
 * Adapts the NewsClient article list to an expandable list. Each article is one group showing its
 * title in bold, with exactly one child that renders the body as HTML in a WebView. Group and
 * child ids are just positions and are reported as unstable. Views are inflated only when no
 * recycled view is passed in.
 */
package com.seltefen.newscenter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import app.core.NewsIds;
import app.core.NewsLayouts;

import java.util.ArrayList;

public class NewsCenterAdapter extends BaseExpandableListAdapter
{
    private Context context;
    private ArrayList<NewsClient.NewsArticle> articles;
 
    public NewsCenterAdapter(Context context, ArrayList<NewsClient.NewsArticle> articles)
    {
        this.context = context;
        this.articles = articles;
    }
 
    @Override
    public Object getChild(int groupPosition, int childPosititon)
    {
        // childPosition is ignored, because a group's single child is always the article body.
        return articles.get(groupPosition).body;
    }
 
    @Override
    public long getChildId(int groupPosition, int childPosition)
    {
        return childPosition;
    }
 
    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
    {
        final String childText = (String) getChild(groupPosition, childPosition);
 
        if (convertView == null) 
        {
            LayoutInflater infalInflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(NewsLayouts.news_article_item, null);
        }
 
        WebView article = (WebView) convertView.findViewById(NewsIds.article_web_view);
        // The null base URL and windows-1252 charset match how NewsClient decodes the server
        // reply.
        article.loadDataWithBaseURL(null, childText, "text/html","windows-1252", null);
 
        return convertView;
    }
 
    @Override
    public int getChildrenCount(int groupPosition)
    {
    	// One child per article, which is what getChild relies on.
    	return 1;
    }
 
    @Override
    public Object getGroup(int groupPosition)
    {
        return this.articles.get(groupPosition).title;
    }
 
    @Override
    public int getGroupCount()
    {
        // The list is held by reference, so changes to it appear once the list view refreshes.
        return this.articles.size();
    }
 
    @Override
    public long getGroupId(int groupPosition)
    {
        return groupPosition;
    }
 
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
    {
        String headerTitle = (String) getGroup(groupPosition);
        if (convertView == null) 
        {
            LayoutInflater infalInflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(NewsLayouts.news_group_item, null);
        }
 
        TextView lblListHeader = (TextView) convertView
                .findViewById(NewsIds.group_title);
        lblListHeader.setTypeface(null, Typeface.BOLD);
        lblListHeader.setText(headerTitle);
 
        return convertView;
    }
 
    @Override
    public boolean hasStableIds()
    {
        return false;
    }
 
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition)
    {
        return true;
    }
}
