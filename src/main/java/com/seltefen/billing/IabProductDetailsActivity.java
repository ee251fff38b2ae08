/*
 * Shows a product details page inside the app: it inflates the layout, gives the web view a client
 * that sends every link the page tries to follow to an external viewer, then loads the first entry
 * of the URL list passed in the starting intent.
 */
package com.seltefen.billing;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;

import app.core.NewsIds;
import app.core.NewsLayouts;

public class IabProductDetailsActivity extends Activity {

    private WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(NewsLayouts.productDetails);
        webView = findViewById(NewsIds.productDetailsWebView);

        // Returning true stops the web view from loading the link itself, so only the first page
        // is ever shown in the app.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Links are opened outside the app
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(i);
                return true;
            }
        });

        // Only index 0 of the "ProductDetailsURL" list is read; any further entries are ignored.
        ArrayList<String> url = getIntent().getStringArrayListExtra("ProductDetailsURL");
        if (url.get(0) != null) {
            webView.loadUrl(url.get(0));
        }
    }
}
