/*
 * Shows one waypoint, found through the UUID in the launch intent: its title, info, category, and
 * formatted latitude and longitude, plus bearing and distance from a local position when one was
 * passed. The Edit menu item calls startEditing, which swaps the text views for input fields; the
 * apply button then calls saveWaypoint, which parses the inputs back, saves through
 * WaypointManager and swaps the views back. The editing flag and the waypoint's active state
 * decide which menu items are enabled, so changes to them are followed by invalidateOptionsMenu.
 * Activating the waypoint, or a request-code-3 result carrying WptManagerResult 1, finishes the
 * activity with RESULT_OK.
 */
package com.seltefen.stwingpsmarinelibrary;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NavUtils;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.chartupdate.LayoutIds;
import chartupdate.MenuIds;
import app.chartupdate.ResourceIds;
import app.chartupdate.ThemeResourceIds;
import app.chartupdate.ViewIds;
import app.core.AngleFormatter;
import app.core.UnitConverter;
import app.waypoint.OverlayItem;
import app.waypoint.WaypointManager;


import app.geo.GeoPoint;

import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.UUID;

public class WptsActivity extends Activity {

    private Button applyButton;
    private TextView titleView;
    private EditText latRawInput;
    private TextView latRawView;
    private EditText lonRawInput;
    private TextView lonRawView;
    private TextView commentView;
    private EditText latFormattedInput;
    private TextView latFormattedView;
    private EditText lonFormattedInput;
    private TextView lonFormattedView;
    private TextView distanceView;
    private TextView bearingView;

    /**
     * Null when findWaypoint finds no match for the intent's UUID. The menu callbacks and
     * toggleLock check for this case.
     */
    private OverlayItem waypoint;
    /**
     * Picks both the angle style and, through its code, the FRACTION_DIGITS entry used whenever a
     * coordinate is formatted.
     */
    private AngleFormatter.FormatType posFormat;
    private UnitConverter.Unit largeUnit;
    private UnitConverter.Unit smallUnit;
    /**
     * Reference position read from the intent. When the extra is absent it defaults to 10.0, and
     * onCreate hides the bearing and distance rows if either coordinate equals 10.0.
     */
    private double localLat;
    private double localLon;
    /**
     * True between startEditing and saveWaypoint. While it is set, both menu items are disabled.
     */
    private boolean editing;

    /**
     * The flag is set before the menu is invalidated so that the rebuilt menu disables both items.
     * The inputs are then filled from the waypoint's title and info and from the coordinate text
     * currently on display.
     */
    private void startEditing ()
    {
        editing = true;
        ActivityCompat.invalidateOptionsMenu(this);

        latRawInput.setVisibility(View.VISIBLE);
        lonRawInput.setVisibility(View.VISIBLE);
        latFormattedInput.setVisibility(View.VISIBLE);
        lonFormattedInput.setVisibility(View.VISIBLE);

        latRawView.setVisibility(View.GONE);
        lonRawView.setVisibility(View.GONE);
        latFormattedView.setVisibility(View.GONE);
        lonFormattedView.setVisibility(View.GONE);

        ((LinearLayout) findViewById(ViewIds.editPanel)).setVisibility(View.VISIBLE);

        // latRawInput and lonRawInput hold the waypoint's title and info. The coordinates are
        // edited as text in the formatted inputs.
        latRawInput.setText(waypoint.getTitle());
        lonRawInput.setText(waypoint.getInfo());
        latFormattedInput.setText(latFormattedView.getText());
        lonFormattedInput.setText(lonFormattedView.getText());
    }

    /**
     * Text fields are copied without checks. Each coordinate is applied only if
     * AngleFormatter.parseAngle accepts it, so an unparsable latitude or longitude leaves the old
     * value in place. After that the waypoint is saved and the views are redrawn.
     */
    private void saveWaypoint ()
    {
        editing = false;
        ActivityCompat.invalidateOptionsMenu(this);

        // copy raw input

        waypoint.setTitle(latRawInput.getText().toString());
        waypoint.setInfo(lonRawInput.getText().toString());

        latRawView.setText(waypoint.getTitle());
        lonRawView.setText(waypoint.getInfo());

        // copy location input

        char separator = DecimalFormatSymbols.getInstance().getDecimalSeparator();
        // Both ',' and '.' are mapped to the locale's decimal separator, so "54.5" and "54,5"
        // parse the same way whatever the device uses.
        String tempLat = latFormattedInput.getText().toString().replace(',',separator).replace('.',separator);
        app.util.Accumulator accuLat = new app.util.Accumulator();

        // Latitude is parsed with N/S and AWMLIMIT90. The current longitude is passed through
        // unchanged, so this step only changes latitude.
        if (AngleFormatter.parseAngle(accuLat,tempLat,'N','S',AngleFormatter.WrapMode.AWMLIMIT90))
            waypoint.setPosition(accuLat.getValue(),waypoint.getLongitude());

        String tempLon = lonFormattedInput.getText().toString().replace(',',separator).replace('.',separator);
        app.util.Accumulator accuLon = new app.util.Accumulator();

        // Latitude is read back from the waypoint, so a latitude applied just above is kept.
        if (AngleFormatter.parseAngle(accuLon,tempLon,'E','W',AngleFormatter.WrapMode.AWMWRAP180))
            waypoint.setPosition(waypoint.getLatitude(),accuLon.getValue());


        WaypointManager wptManager = WaypointManager.getInstance();
        wptManager.trySaveWaypoint(waypoint);

        // The text is reformatted from the waypoint rather than copied from the input. The view
        // therefore shows the stored value, including the old coordinate when parsing failed.
        latFormattedView.setText(AngleFormatter.format(waypoint.getLatitude(),AngleFormatter.FRACTION_DIGITS[posFormat.getCode()],'N','S',posFormat,AngleFormatter.WrapMode.AWMLIMIT90));
        lonFormattedView.setText(AngleFormatter.format(waypoint.getLongitude(),AngleFormatter.FRACTION_DIGITS[posFormat.getCode()],'E','W',posFormat,AngleFormatter.WrapMode.AWMWRAP180));

        latRawInput.setVisibility(View.GONE);
        lonRawInput.setVisibility(View.GONE);
        latFormattedInput.setVisibility(View.GONE);
        lonFormattedInput.setVisibility(View.GONE);

        latRawView.setVisibility(View.VISIBLE);
        lonRawView.setVisibility(View.VISIBLE);
        latFormattedView.setVisibility(View.VISIBLE);
        lonFormattedView.setVisibility(View.VISIBLE);

        ((LinearLayout) findViewById(ViewIds.editPanel)).setVisibility(View.GONE);
    }

    /**
     * Does nothing without a waypoint. Deactivating keeps the activity open and refreshes the menu
     * so its title changes back to activate. Activating returns RESULT_OK with an empty intent and
     * closes the activity.
     */
    public void toggleLock ()
    {
        if (waypoint!=null) {
            if (waypoint.isActive()) {
                waypoint.setActive(false);
                ActivityCompat.invalidateOptionsMenu(this);
            }
            else {
                waypoint.setActive(true);

                // finish with the waypoint activated
                Intent intent = new Intent();
                setResult(RESULT_OK,intent);
                finish();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 3 is handled. A WptManagerResult of 1 is passed to this activity's
        // caller along with the WptManagerWpt string; any other result leaves the activity open.
        if (requestCode==3 && data!=null) {
            int result = data.getIntExtra("WptManagerResult",0);
            if (result==1) {
                Intent intent = new Intent();
                intent.putExtra("WptManagerResult",1);
                intent.putExtra("WptManagerWpt",data.getStringExtra("WptManagerWpt"));
                setResult(RESULT_OK,intent);
                finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate and setContentView so that the inflated layout
        // uses it.
        setTheme(ThemeResourceIds.appTheme);
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activityWaypoint);

        Resources resources = getResources();
        editing = false;

        applyButton = (Button) findViewById(ViewIds.applyButton);
        titleView = (TextView) findViewById(ViewIds.titleText);
        latRawInput = (EditText) findViewById(ViewIds.nameInput);
        latRawView = (TextView) findViewById(ViewIds.nameText);
        lonRawInput = (EditText) findViewById(ViewIds.infoInput);
        lonRawView = (TextView) findViewById(ViewIds.infoText);
        commentView = (TextView) findViewById(ViewIds.categoryText);
        latFormattedInput = (EditText) findViewById(ViewIds.latitudeInput);
        latFormattedView = (TextView) findViewById(ViewIds.latitudeText);
        lonFormattedInput = (EditText) findViewById(ViewIds.longitudeInput);
        lonFormattedView = (TextView) findViewById(ViewIds.longitudeText);
        distanceView = (TextView) findViewById(ViewIds.distanceText);
        bearingView = (TextView) findViewById(ViewIds.bearingText);

        // This listener is the only caller of saveWaypoint.
        applyButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                saveWaypoint();

            }
        });

        WaypointManager wptManager = WaypointManager.getInstance();

        Intent intent = getIntent();
        // When extras are missing, the values fall back to format code 0, a local position of
        // 10.0/10.0, and KM and M units.
        posFormat = AngleFormatter.FormatType.fromCode(intent.getIntExtra("PosFormat", 0));
        localLat = intent.getDoubleExtra("LocLat",10.0);
        localLon = intent.getDoubleExtra("LocLon",10.0);
        largeUnit = UnitConverter.Unit.fromCode(intent.getIntExtra("UnitDistLarge", UnitConverter.Unit.KM.getCode()));
        smallUnit = UnitConverter.Unit.fromCode(intent.getIntExtra("UnitDistSmall", UnitConverter.Unit.M.getCode()));

        // WptGUID must be present and must be a valid UUID string, because UUID.fromString throws
        // on a null or malformed value.
        UUID uuid = UUID.fromString(intent.getStringExtra("WptGUID"));
        waypoint = wptManager.findWaypoint(uuid);

        // If the waypoint is not found, no fields are filled. The menu callbacks then treat it as
        // not editable and not active.
        if (waypoint != null) {

            String latText = AngleFormatter.format(waypoint.getLatitude(),AngleFormatter.FRACTION_DIGITS[posFormat.getCode()],'N','S',posFormat,AngleFormatter.WrapMode.AWMLIMIT90);
            String lonText = AngleFormatter.format(waypoint.getLongitude(),AngleFormatter.FRACTION_DIGITS[posFormat.getCode()],'E','W',posFormat,AngleFormatter.WrapMode.AWMWRAP180);
            // radians to micro-degrees
            GeoPoint pt1 = new GeoPoint((int) (waypoint.getLatitude()*57.29577951308232 * 1.0E6), (int) (waypoint.getLongitude()*57.29577951308232 * 1.0E6));
            // The local position is converted the same way. The int cast truncates toward zero, so
            // 0.5 rad gives 28647889.
            GeoPoint pt2 = new GeoPoint((int) (localLat *57.29577951308232 * 1.0E6), (int) (localLon*57.29577951308232 * 1.0E6));

            // compute local relative position
            if (localLat!=10.0 && localLon!=10.0) {
                // Bearing is measured from the local position to the waypoint and shown to one
                // decimal in the device locale, followed by a degree sign. Distance uses the
                // chosen large and small units.
                String bearingText = String.format(Locale.getDefault(),"%.1f", pt2.bearingTo(pt1)) + "\u00b0";
                String distanceText = UnitConverter.formatValue(pt2.distanceTo(pt1), largeUnit, smallUnit);
                ((LinearLayout) findViewById(ViewIds.bearingRow)).setVisibility(View.VISIBLE);
                ((LinearLayout) findViewById(ViewIds.distanceRow)).setVisibility(View.VISIBLE);
                bearingView.setText(bearingText);
                distanceView.setText(distanceText);
            }
            else {
                ((LinearLayout) findViewById(ViewIds.bearingRow)).setVisibility(View.GONE);
                ((LinearLayout) findViewById(ViewIds.distanceRow)).setVisibility(View.GONE);
            }

            latFormattedView.setText(latText);
            lonFormattedView.setText(lonText);
            LinearLayout linearLayout = (LinearLayout) findViewById(ViewIds.categoryRow);
            if (waypoint.getCategory() != null) {
                linearLayout.setVisibility(View.VISIBLE);
                commentView.setText(waypoint.getCategory());
            }
            else {
                linearLayout.setVisibility(View.GONE);
            }

            latRawInput.setVisibility(View.GONE);
            lonRawInput.setVisibility(View.GONE);
            latRawView.setVisibility(View.VISIBLE);
            lonRawView.setVisibility(View.VISIBLE);

            // The title bar shows the marker's title, while the name row shows the waypoint's own
            // title.
            titleView.setText(waypoint.getMarker().getTitle());

            String title = waypoint.getTitle();
            // An empty title is replaced by the unnamedWaypoint string for display only; the
            // waypoint keeps its empty title.
            if (waypoint.getTitle().length()==0) {
                title = resources.getString(ResourceIds.unnamedWaypoint);
            }
            latRawView.setText(title);
            lonRawView.setText(waypoint.getInfo());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(MenuIds.waypointMenu, menu);
        MenuItem editItem = menu.findItem(ViewIds.menuEdit);
        MenuItem activeItem = menu.findItem(ViewIds.menuActivate);

        // Edit is enabled only for a draggable, inactive waypoint outside edit mode, so a missing
        // waypoint leaves it disabled.
        editItem.setEnabled(waypoint != null && waypoint.isDraggable() && !waypoint.isActive() && !editing);
        activeItem.setEnabled(!editing);

        Resources resources = getResources();
        if (waypoint != null && waypoint.isActive()) {
            activeItem.setTitle(resources.getString(ResourceIds.deactivateWaypoint));
        }
        else {
            activeItem.setTitle(resources.getString(ResourceIds.activateWaypoint));
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Up navigation returns to the parent activity declared for this one.
        if (id == android.R.id.home) {
            NavUtils.navigateUpFromSameTask(this);
            return true;
        }
        else if (item.getItemId() == ViewIds.menuEdit) {
            startEditing();
            return true ;
        }
        else if (item.getItemId() == ViewIds.menuActivate) {
            toggleLock();
            return true ;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Applies the same enable and title rules as onCreateOptionsMenu each time the menu is
     * prepared, so changes to editing or to the active state appear after invalidateOptionsMenu.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem editItem = menu.findItem(ViewIds.menuEdit);
        editItem.setEnabled(waypoint != null && waypoint.isDraggable() && !waypoint.isActive() && !editing);

        // rebuild active status menu item
        Resources resources = getResources();
        MenuItem activeItem = menu.findItem(ViewIds.menuActivate);
        activeItem.setEnabled(!editing);

        if (waypoint != null && waypoint.isActive()) {
            activeItem.setTitle(resources.getString(ResourceIds.deactivateWaypoint));
        }
        else {
            activeItem.setTitle(resources.getString(ResourceIds.activateWaypoint));
        }

        return true;
    }
}
