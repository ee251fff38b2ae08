/*
 * Activity that applies a theme, shows a layout, and places a GalsaZoNavFragment in its fragment
 * container. It also keeps a boolean intent extra in a public field.
 */
package com.seltefen.galsazo;

import androidx.fragment.app.FragmentActivity;
import android.os.Bundle;


import app.chartupdate.LayoutIds;
import app.chartupdate.ThemeResourceIds;
import app.chartupdate.ViewIds;
import app.galsazo.nav.GalsaZoNavFragment;

public class GalsaZoSettings extends FragmentActivity   {

    private GalsaZoNavFragment graphFragment;
    public boolean meteogram;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // The theme is set before super.onCreate so that it is in effect when the window and views
        // are built.
        setTheme(ThemeResourceIds.galsaZoTheme);
        super.onCreate(savedInstanceState);

        setContentView(LayoutIds.galsaZoSettings);
        // The activity must be started with extras, because getExtras() returns null otherwise and
        // this call throws.
        meteogram = getIntent().getExtras().getBoolean("isMeteogram");

        this.graphFragment = new GalsaZoNavFragment();

        getSupportFragmentManager()
                .beginTransaction()
                .replace(ViewIds.fragmentContainer, graphFragment)
                .commit();
    }

}
