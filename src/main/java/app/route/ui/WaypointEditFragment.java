/*
 * Shows one waypoint, found in WaypointManager by the GUID in the fragment arguments, and lets the
 * user edit its name, sub name and position in place. onCreateView fills read-only texts and
 * computes bearing and distance from a location passed in the arguments. The menu's edit item
 * calls startEditing, which swaps those texts for EditTexts and shows the button bar. The save
 * button calls saveWaypoint, which writes the edits back, hands the waypoint to WaypointManager
 * and swaps back. The editing flag and the edit texts survive recreation through the saved-state
 * bundle, and onResume re-enters edit mode from it.
 */
package app.route.ui;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NavUtils;
import app.fragment.BaseFragment;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.UUID;

import app.chartupdate.LayoutIds;
import app.chartupdate.MenuIds;
import app.chartupdate.ResourceIds;
import app.chartupdate.ViewIds;
import app.core.AngleFormatter;
import app.core.UnitConverter;
import app.geo.GeoPoint;
import app.util.Accumulator;
import app.waypoint.OverlayItem;
import app.waypoint.WaypointManager;

/**
 * Shows the details of a waypoint and lets its name, sub name and position be edited.
 */
public class WaypointEditFragment extends BaseFragment
{
	// saved state
	private static final String STATE_EDITING = "WptEdit";
	private static final String STATE_NAME = "WptName";
	private static final String STATE_SUBNAME = "WptSubName";
	private static final String STATE_POS_LAT = "WptPosLat";
	private static final String STATE_POS_LON = "WptPosLong";

	/**
	 * Location passed in the arguments, from which bearing and distance are measured; 10 is both
	 * the default and the value that hides those rows.
	 */
	private double	latitude;
	private double	longitude;

	/**
	 * Its code also indexes AngleFormatter.FRACTION_DIGITS, so both display and edit texts use one
	 * precision.
	 */
	private AngleFormatter.FormatType posFormat;
	private UnitConverter.Unit distSmallUnit;
	private UnitConverter.Unit distLargeUnit;

	/**
	 * Start editing in onResume() or not?
	 */
	private boolean	editing;

	/**
	 * Null when the arguments are missing or the GUID is not found; the menu code checks for that.
	 */
	private OverlayItem	waypoint;

	// texts
	private TextView	categoryText;
	private EditText	nameEdit;
	private EditText	subNameEdit;
	private EditText	latEdit;
	private EditText	lonEdit;
	private TextView	nameText;
	private TextView	subNameText;
	private TextView	descriptionText;
	private TextView	latText;
	private TextView	lonText;
	private TextView	distanceText;
	private TextView	bearingText;

	private Button		saveButton;

	/**
	 * Latitude is applied first using the old longitude, then longitude using the now updated
	 * latitude, so both edits land. A field that fails to parse leaves that coordinate unchanged.
	 * Because the lat/lon texts are then re-formatted from the waypoint, bad input visibly falls
	 * back to the stored value.
	 */
	private void saveWaypoint()
	{
		editing = false;
		// Rebuilds the menu so the edit and toggle items are enabled again now that editing is
		// false.
		ActivityCompat.invalidateOptionsMenu(getActivity());

		// update values
		waypoint.setTitle(nameEdit.getText().toString());
		waypoint.setInfo(subNameEdit.getText().toString());
		nameText.setText(waypoint.getTitle());
		subNameText.setText(waypoint.getInfo());

		// accept different locale decimal separators
		char decimalSeparator = DecimalFormatSymbols.getInstance().getDecimalSeparator();

		// latitude
		String latStr = latEdit.getText().toString()
				.replace(',', decimalSeparator).replace('.', decimalSeparator);
		// The string is normalised so both "12.5" and "12,5" become the locale's own separator
		// before parsing, e.g. "12.5" becomes "12,5" in a comma locale.
		Accumulator lat = new Accumulator();
		if (AngleFormatter.parseAngle(lat, latStr, 'N', 'S', AngleFormatter.WrapMode.AWMLIMIT90))
			waypoint.setPosition(lat.getValue(), waypoint.getLongitude());

		// longitude
		String lonStr = lonEdit.getText().toString()
				.replace(',', decimalSeparator).replace('.', decimalSeparator);
		Accumulator lon = new Accumulator();
		if (AngleFormatter.parseAngle(lon, lonStr, 'E', 'W', AngleFormatter.WrapMode.AWMWRAP180))
			waypoint.setPosition(waypoint.getLatitude(), lon.getValue());

		// Called only after both coordinates are set, so the stored copy gets the complete edit.
		WaypointManager mng = WaypointManager.getInstance();
		mng.trySaveWaypoint(waypoint);

		// update display
		latText.setText(
				AngleFormatter.format(
						waypoint.getLatitude(),
						AngleFormatter.FRACTION_DIGITS[posFormat.getCode()],
						'N','S',posFormat,
						AngleFormatter.WrapMode.AWMLIMIT90));
		lonText.setText(
				AngleFormatter.format(
						waypoint.getLongitude(),
						AngleFormatter.FRACTION_DIGITS[posFormat.getCode()],
						'E','W',posFormat,
						AngleFormatter.WrapMode.AWMWRAP180));

		latEdit.setVisibility(View.GONE);
		subNameEdit.setVisibility(View.GONE);
		nameEdit.setVisibility(View.GONE);
		lonEdit.setVisibility(View.GONE);
		nameText.setVisibility(View.VISIBLE);
		subNameText.setVisibility(View.VISIBLE);
		latText.setVisibility(View.VISIBLE);
		lonText.setVisibility(View.VISIBLE);

		// hide button bar
		View view = getView().findViewById(ViewIds.buttonBar);
		LinearLayout h = (LinearLayout)view;
		h.setVisibility(View.GONE);

	}

	/**
	 * With reset true, as from the menu, the edit fields are seeded from the current waypoint and
	 * the displayed position texts. With reset false, as from onResume, they keep text restored
	 * from saved state. It needs the fragment's view to exist because it looks up the button bar
	 * through getView().
	 */
	private void startEditing(boolean reset)
	{
		editing = true;
		ActivityCompat.invalidateOptionsMenu(getActivity());

		// switch from "view" to "edit"
		nameEdit.setVisibility(View.VISIBLE);
		subNameEdit.setVisibility(View.VISIBLE);
		latEdit.setVisibility(View.VISIBLE);
		lonEdit.setVisibility(View.VISIBLE);
		nameText.setVisibility(View.GONE);
		subNameText.setVisibility(View.GONE);
		latText.setVisibility(View.GONE);
		lonText.setVisibility(View.GONE);

		// show button bar
		View view = getView().findViewById(ViewIds.buttonBar);
		LinearLayout h = (LinearLayout)view;
		h.setVisibility(View.VISIBLE);

		if (reset)
		{
			nameEdit.setText(waypoint.getTitle());
			subNameEdit.setText(waypoint.getInfo());
			// The position fields copy the formatted display strings, so the user edits in the
			// same notation saveWaypoint later parses.
			latEdit.setText(latText.getText());
			lonEdit.setText(lonText.getText());
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// onCreateView only restores the flag and texts; the view swap happens here, once the view
		// is attached.
		if (editing)
			startEditing(false);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		outState.putBoolean(STATE_EDITING, editing);
		// Field texts are stored only while editing; otherwise the waypoint itself holds the
		// values.
		if (editing)
		{
			outState.putString(STATE_NAME, nameEdit.getText().toString());
			outState.putString(STATE_SUBNAME, subNameEdit.getText().toString());
			outState.putString(STATE_POS_LAT, latEdit.getText().toString());
			outState.putString(STATE_POS_LON, lonEdit.getText().toString());
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}


	@Override
	public void onCreateOptionsMenu(Menu menu,
			MenuInflater inflater)
	{
		inflater.inflate(MenuIds.waypointEdit, menu);
		MenuItem item = menu.findItem(ViewIds.menuEdit);
		// Editing is offered only for a draggable, inactive waypoint and not while an edit is in
		// progress; onPrepareOptionsMenu repeats the same rules after each invalidate.
		item.setEnabled(waypoint != null && waypoint.isDraggable() && ! waypoint.isActive() && ! editing);

		item = menu.findItem(ViewIds.menuToggleActive);
		item.setEnabled(!editing);
		Resources res = getResources();
		if (waypoint != null && waypoint.isActive())
			item.setTitle(res.getString(ResourceIds.deactivateWaypoint));
		else
			item.setTitle(res.getString(ResourceIds.activateWaypoint));
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		if (container == null)
			return null;

		View view = inflater.inflate(LayoutIds.waypointEdit, container, false);
		// Reset here so a restored state, read further down, is the only thing that can turn
		// editing back on.
		editing = false;

		// save button
		saveButton = (Button)view.findViewById(ViewIds.saveButton);

		// name and info
		categoryText = (TextView)view.findViewById(ViewIds.wptCategory);
		nameEdit = (EditText)view.findViewById(ViewIds.wptNameEdit);
		nameText = (TextView)view.findViewById(ViewIds.wptName);
		subNameEdit = (EditText)view.findViewById(ViewIds.wptSubNameEdit);
		subNameText = (TextView)view.findViewById(ViewIds.wptSubName);
		descriptionText = (TextView)view.findViewById(ViewIds.wptDescription);

		latEdit = (EditText)view.findViewById(ViewIds.wptLatEdit);
		latText = (TextView)view.findViewById(ViewIds.wptLat);
		lonEdit = (EditText)view.findViewById(ViewIds.wptLonEdit);
		lonText = (TextView)view.findViewById(ViewIds.wptLon);

		distanceText = (TextView)view.findViewById(ViewIds.wptDistance);
		bearingText = (TextView)view.findViewById(ViewIds.wptBearing);

		saveButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					saveWaypoint();
				}
			});

		// get the waypoint ID
		WaypointManager manager = WaypointManager.getInstance();
		Bundle args = getArguments();
		if (args != null)
		{
			posFormat = AngleFormatter.FormatType.fromCode(args.getInt("PosFormat", 0));
			// When either coordinate is missing it stays 10, which the check below uses to hide
			// the bearing and distance rows.
			latitude = args.getDouble("LocLat", 10);
			longitude = args.getDouble("LocLon", 10);
			distLargeUnit = UnitConverter.Unit.fromCode(args.getInt("UnitDistLarge",
					UnitConverter.Unit.KM.getCode()));
			distSmallUnit = UnitConverter.Unit.fromCode(args.getInt("UnitDistSmall",
					UnitConverter.Unit.M.getCode()));

			String guidStr = args.getString("WptGUID");
			// The arguments must carry a parseable GUID string under "WptGUID".
			UUID wptId = UUID.fromString(guidStr);

			waypoint = manager.findWaypoint(wptId);
			if (waypoint != null)
			{
				// latitude, longitude
				String latStr = AngleFormatter.format(
						waypoint.getLatitude(),
						AngleFormatter.FRACTION_DIGITS[posFormat.getCode()],
						'N','S',posFormat,
						AngleFormatter.WrapMode.AWMLIMIT90);
				String lonStr = AngleFormatter.format(
						waypoint.getLongitude(),
						AngleFormatter.FRACTION_DIGITS[posFormat.getCode()],
						'E','W',posFormat,
						AngleFormatter.WrapMode.AWMWRAP180);

				// radians to micro degrees
				GeoPoint wptPnt = new GeoPoint(
						(int)(waypoint.getLatitude()*57.29577951308232*1E6),
						(int)(waypoint.getLongitude()*57.29577951308232*1E6));

				GeoPoint locPnt = new GeoPoint(
						(int)(latitude*57.29577951308232*1E6),
						(int)(longitude*57.29577951308232*1E6));

				// distance and bearing
				String bearingStr;
				String distanceStr;
				// If either coordinate equals 10, both rows are hidden; otherwise bearing is shown
				// with one decimal and a degree sign, and distance in the large or small unit from
				// the arguments.
				if (latitude != 10 && longitude != 10)
				{
					bearingStr = String.format(Locale.getDefault(), "%.1f", locPnt.bearingTo(wptPnt)) + "\u00B0";
					distanceStr = UnitConverter.formatValue(
							locPnt.distanceTo(wptPnt), distLargeUnit, distSmallUnit);
					LinearLayout layout = (LinearLayout)view.findViewById(ViewIds.bearingLayout);
					layout.setVisibility(View.VISIBLE);
					layout = (LinearLayout)view.findViewById(ViewIds.distanceLayout);
					layout.setVisibility(View.VISIBLE);
					bearingText.setText(bearingStr);
					distanceText.setText(distanceStr);
				}
				else
				{
					LinearLayout layout = (LinearLayout)view.findViewById(ViewIds.bearingLayout);
					layout.setVisibility(View.GONE);
					layout = (LinearLayout)view.findViewById(ViewIds.distanceLayout);
					layout.setVisibility(View.GONE);
				}

				latText.setText(latStr);
				lonText.setText(lonStr);

				// description
				LinearLayout layout = (LinearLayout)view.findViewById(ViewIds.descriptionLayout);
				if (waypoint.getCategory() != null)
				{
					layout.setVisibility(View.VISIBLE);
					descriptionText.setText(waypoint.getCategory());
				}
				else
					layout.setVisibility(View.GONE);

				// edit
				nameEdit.setVisibility(View.GONE);
				subNameEdit.setVisibility(View.GONE);
				nameText.setVisibility(View.VISIBLE);
				subNameText.setVisibility(View.VISIBLE);
				categoryText.setText(waypoint.getMarker().getTitle());
				String name = waypoint.getTitle();
				// An empty title is shown with the unnamed-waypoint text, but the title itself
				// stays empty.
				if (waypoint.getTitle().length() == 0)
					name = getActivity().getResources().getString(ResourceIds.unnamedWaypoint);
				nameText.setText(name);
				subNameText.setText(waypoint.getInfo());
			}
		}

		if (savedInstanceState != null)
		{
			// Restores the flag and any saved edit texts over the values just filled from the
			// waypoint; onResume then switches the views.
			editing = savedInstanceState.getBoolean(STATE_EDITING, false);
			if (editing)
			{
				String tmp = savedInstanceState.getString(STATE_NAME);
				if (tmp != null)
					nameEdit.setText(tmp);

				tmp = savedInstanceState.getString(STATE_SUBNAME);
				if (tmp != null)
					subNameEdit.setText(tmp);

				tmp = savedInstanceState.getString(STATE_POS_LAT);
				if (tmp != null)
					latEdit.setText(tmp);

				tmp = savedInstanceState.getString(STATE_POS_LON);
				if (tmp != null)
					lonEdit.setText(tmp);
			}
		}

		return view;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home)
		{
			// Respond to the action bar's Up/Home button
			NavUtils.navigateUpFromSameTask(getActivity());
			return true;
		}
		if (item.getItemId() == ViewIds.menuEdit)
		{
			// Passes reset true so the fields start from the current waypoint, not from stale edit
			// text.
			startEditing(true);
			return true;
		}
		else if (item.getItemId() == ViewIds.menuToggleActive)
		{
			toggleActive();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item = menu.findItem(ViewIds.menuEdit);
		item.setEnabled(waypoint != null && waypoint.isDraggable() && ! waypoint.isActive() && !editing);

		Resources res = getResources();
		item = menu.findItem(ViewIds.menuToggleActive);
		item.setEnabled(!editing);
		if (waypoint != null && waypoint.isActive())
			item.setTitle(res.getString(ResourceIds.deactivateWaypoint));
		else
			item.setTitle(res.getString(ResourceIds.activateWaypoint));
	}

	/**
	 * Deactivating only refreshes the menu so its title flips. Activating also sets RESULT_OK with
	 * an empty intent and finishes the host activity, so the caller learns of it through its
	 * activity result.
	 */
	public void toggleActive()
	{
		if (waypoint != null)
		{
			if (waypoint.isActive())
			{
				waypoint.setActive(false);

				ActivityCompat.invalidateOptionsMenu(getActivity());
			}
			else
			{
				waypoint.setActive(true);
				// finish activity with a result
				Intent result = new Intent();
				getActivity().setResult(Activity.RESULT_OK, result);
				getActivity().finish();
			}
		}
	}

}
