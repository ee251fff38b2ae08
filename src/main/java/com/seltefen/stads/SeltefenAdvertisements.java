/*
 * Shows an advertisements screen whose buttons each open a web address kept in a string resource.
 * Each click handler reads its resource string, parses it into a Uri and passes it to the system
 * in an ACTION_VIEW intent, so whichever installed app handles that Uri opens it.
 */
package com.seltefen.stads;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import app.chartupdate.LayoutIds;
import app.chartupdate.ResourceIds;

public class SeltefenAdvertisements extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.advertisements);
    }

    public void onChartsAdButtonClick(View view) {
        // The link text lives in resources, so changing an address needs no code change;
        // startActivity throws ActivityNotFoundException if no app can view the Uri.
        Uri uri = Uri.parse(getResources().getString(ResourceIds.chartsAdUrl));
        startActivity(new Intent(Intent.ACTION_VIEW,uri));
    }

    public void onChartsBuyAdButtonClick(View view) {
        Uri uri = Uri.parse(getResources().getString(ResourceIds.chartsBuyAdUrl));
        startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }
    public void onMarineAdButtonClick(View view) {
        Uri uri = Uri.parse(getResources().getString(ResourceIds.marineAdUrl));
        startActivity(new Intent(Intent.ACTION_VIEW,uri));
    }

    public void onMarineBuyAdButtonClick(View view) {
        Uri uri = Uri.parse(getResources().getString(ResourceIds.marineBuyAdUrl));
        startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }
    public void onSeltefenAdButtonClick(View view) {
        Uri uri = Uri.parse(getResources().getString(ResourceIds.vendorAdUrl));
        startActivity(new Intent(Intent.ACTION_VIEW,uri));
    }
}
