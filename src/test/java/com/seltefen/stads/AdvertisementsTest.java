/*
 * Robolectric tests of two screens that only hand links to the browser. One checks that each
 * button on the advertisements screen starts an ACTION_VIEW intent for its own address string. The
 * other checks that the product details screen loads the first address it is given, and that a
 * link followed in its WebView is passed on as an ACTION_VIEW intent.
 */
package com.seltefen.stads;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.seltefen.billing.IabProductDetailsActivity;

import app.chartupdate.ResourceIds;
import app.core.NewsIds;

@RunWith(RobolectricTestRunner.class)
public class AdvertisementsTest {

    /** The button with this text on the activity's screen. */
    public static Button button(Activity activity, String text) {
        return button(activity.getWindow().getDecorView(), text);
    }

    /**
     * A depth-first search that returns the first Button whose text equals the given text, or
     * null. A missing button therefore makes performClick fail with a NullPointerException.
     */
    private static Button button(View view, String text) {
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) return (Button) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button b = button(((ViewGroup) view).getChildAt(i), text);
                if (b != null) return b;
            }
        }
        return null;
    }

    /** Each button opens its own address in a browser. */
    @Test
    public void buttonsOpenTheirAddresses() {
        SeltefenAdvertisements activity = Robolectric.setupActivity(SeltefenAdvertisements.class);
        String[] buttons = {"Charts", "Buy charts", "Marine app", "Buy marine app", "About us"};
        // Same order as buttons, so entry i is the address for button i.
        int[] urls = {ResourceIds.chartsAdUrl, ResourceIds.chartsBuyAdUrl, ResourceIds.marineAdUrl,
                ResourceIds.marineBuyAdUrl, ResourceIds.vendorAdUrl};
        for (int i = 0; i < buttons.length; i++) {
            button(activity, buttons[i]).performClick();
            // getNextStartedActivity takes the intent off the queue, so each pass through the loop
            // sees only its own click.
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(Uri.parse(activity.getString(urls[i])), intent.getData());
        }
    }

    /** Product details shows the first page it is given; a link on it opens in the browser. */
    @Test
    public void productDetailsOpensItsPages() {
        // Two addresses are passed, but only the first is expected to load.
        Intent start = new Intent().putStringArrayListExtra("ProductDetailsURL",
                new ArrayList<>(Arrays.asList("http://www.shop.example/details/7", "http://www.shop.example/other")));
        IabProductDetailsActivity activity = Robolectric.buildActivity(IabProductDetailsActivity.class, start).setup().get();
        WebView web = activity.findViewById(NewsIds.productDetailsWebView);
        assertEquals("http://www.shop.example/details/7", shadowOf(web).getLastLoadedUrl());

        // Calls the WebView client directly, as a tapped link would, and expects the address to go
        // to the browser.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://www.shop.example/order/7");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("http://www.shop.example/order/7"), intent.getData());
    }
}
