/*
 * Shows the details of one location on a fairway. The screen is built from the fairway UUID, the
 * offset along it, the display units and a bearing, all passed in the intent. The fairway is found
 * in the WaterwayNetwork singleton by first resolving the UUID to an index through findPipe and
 * then fetching it with getPipe. Each layout row (name, track, km point, speed limit, shipping
 * class, vessel size limits, VHF report, VHF sector) is filled from the fairway's data at that
 * offset, and rows with no usable value are set to GONE. getSectorName turns a relative bearing in
 * radians into a localized sector label for the VHF direction text.
 */
package com.seltefen.stwingpsmarinelibrary;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DecimalFormatSymbols;
import java.util.UUID;

import app.core.UnitConverter;
import app.core.UnitConverter.Unit;
import app.core.GeometryUtils;

import app.util.Bearing;
import app.util.Cursor2;
import app.util.Flag;

import app.chartupdate.LayoutIds;
import app.chartupdate.ResourceIds;
import app.chartupdate.ViewIds;

import waterway.Fairway;
import waterway.WaterwayNetwork;

//activity to show information for a fairway section / location on a fairway
public class SectionInfoActivity extends Activity {

	/**
	 * Tests the ranges in order and returns the first match. For example, 0.5 rad falls between
	 * 0.3926991 and 1.1780972, giving the starboard bow label; a bearing beyond ±2.7488936 gives
	 * astern.
	 */
	private String getSectorName(float relativeBearing) {
		// Eight sectors of 45 degrees around the bow, from -PI to PI: ahead spans -PI/8 to PI/8.
		if (GeometryUtils.isBetween(-2.7488936F, -1.9634954F, relativeBearing))
			return getResources().getString(ResourceIds.sector_port_quarter);
		else if (GeometryUtils.isBetween(-1.9634954F, -1.1780972F, relativeBearing))
			return getResources().getString(ResourceIds.sector_port_beam);
		else if (GeometryUtils.isBetween(-1.1780972F, -0.3926991F, relativeBearing))
			return getResources().getString(ResourceIds.sector_port_bow);
		else if (GeometryUtils.isBetween(-0.3926991F, 0.3926991F, relativeBearing))
			return getResources().getString(ResourceIds.sector_ahead);
		else if (GeometryUtils.isBetween(0.3926991F, 1.1780972F, relativeBearing))
			return getResources().getString(ResourceIds.sector_starboard_bow);
		else if (GeometryUtils.isBetween(1.1780972F, 1.9634954F, relativeBearing))
			return getResources().getString(ResourceIds.sector_starboard_beam);
		else if (GeometryUtils.isBetween(1.9634954F, 2.7488936F, relativeBearing))
			return getResources().getString(ResourceIds.sector_starboard_quarter);
		else if (relativeBearing < -2.7488936F || relativeBearing > 2.7488936F)
			return getResources().getString(ResourceIds.sector_astern);

		// Reached only when no range matches, and the caller then formats an empty sector name.
		return "";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//set view
		setContentView(LayoutIds.section_info);

		//read passed information
		Intent i = getIntent();
		// The UUID extra is required: a missing or malformed value makes UUID.fromString throw,
		// and the screen fails to open.
		UUID uuidWaterway = UUID.fromString(i.getStringExtra("SectionInfoUUID"));
		double locationOffset = i.getDoubleExtra("SectionInfoPos", 0);
		int unitSpeedDisplay = i.getIntExtra("SectionInfoUnitSpeed",  Unit.KNOT.getCode());
		int unitDepthDisplay = i.getIntExtra("SectionInfoUnitDepth",  Unit.M.getCode());
		int unitDistance = i.getIntExtra("SectionInfoUnitDistanceSmall", Unit.M.getCode());
		// Bearing in radians relative to the bow, used only to name the VHF direction sector.
		float primaryAngle = i.getFloatExtra("SectionInfoAngle", 0);

		//find waterway
		Cursor2 offset = new Cursor2();
		// findPipe writes the fairway's index into the cursor, and getPipe reads it back to fetch
		// the fairway.
		WaterwayNetwork.getInstance().findPipe(uuidWaterway, offset);
		Fairway fairway = WaterwayNetwork.getInstance().getPipe(offset.getValue());

		//get information
		Unit unitSpeed = Unit.fromCode(unitSpeedDisplay);  
		Unit unitDepth = Unit.fromCode(unitDepthDisplay);
		Unit unitSize = Unit.fromCode(unitDistance);

		//information substrings
		String strInfo = "";

		//static information
		//--------------------

		//fairway name		
		TextView t = (TextView)findViewById(ViewIds.textFairwayName);
		t.setText(fairway.getName());

		//track 
		t = (TextView)findViewById(ViewIds.textTrack);
		// An empty text is set when the fairway has no track, so the row shows blank rather than a
		// stale value.
		if (fairway.getTrack() != null)
			t.setText(fairway.getTrack().getName());
		else
			t.setText("");

		//kilometer point
		double posKm = fairway.getTrack() != null ? fairway.getDistanceAlongTrack(locationOffset) : -1f;
		// A value of -1 marks "no track". The distance along the track comes in metres and is
		// converted to km for display.
		if (posKm >= 0) {
			posKm = UnitConverter.convert(posKm, Unit.M, Unit.KM);
			String strVal = String.valueOf((int)posKm);
			DecimalFormatSymbols dfs = new DecimalFormatSymbols();

			t = (TextView)findViewById(ViewIds.textKmPoint);
			// Builds one decimal with the locale's separator by truncating, not rounding. For
			// example, 12345 m gives 12.345 km, which becomes "12", then the separator, then
			// (int)(0.345*10)=3, so the text is "12.3 km".
			t.setText(strVal + dfs.getDecimalSeparator() + String.valueOf((int)((posKm % 1) * 10)) + " km");
		}
		else {
			//no km point -> remove field
			LinearLayout l = (LinearLayout)findViewById(ViewIds.rowKmPoint);
			l.setVisibility(View.GONE);
		}

		//speed limit
		float speedLimit = fairway.getSpeedAt(locationOffset);
		// A value of zero or below, or exactly 1e37f, is treated as no limit. The limit is stored
		// in m/s and converted to the chosen speed unit.
		if (speedLimit > 0 && speedLimit != 1e37f) {
			float speed = UnitConverter.convertFloat(speedLimit, Unit.MPS, unitSpeed);

			// String.format without a locale uses the default locale, so the decimal separator
			// follows the device setting.
			strInfo = String.format("%.1f", speed) + " " + UnitConverter.symbolOf(unitSpeed);

			t = (TextView)findViewById(ViewIds.textSpeedLimit);
			t.setText(strInfo);
		}
		else {
			//no speed limit -> remove field
			LinearLayout l = (LinearLayout)findViewById(ViewIds.rowSpeedLimit);
			l.setVisibility(View.GONE);
		}

		//shipping class
		Cursor2 shippingClass = new Cursor2();
		boolean isAvailableShippingClass = fairway.getShippingClass(locationOffset, shippingClass);
		if (isAvailableShippingClass) {
			// Value 3 must be checked before the bit test: 3 & 2 equals 2, so without this branch
			// it would show the type2 label instead of hiding the row.
			if (shippingClass.getValue() == 3) {
				findViewById(ViewIds.rowShippingClass).setVisibility(View.GONE);
			}
			else if (shippingClass.getValue() == 0) {
				t = (TextView)findViewById(ViewIds.textShippingClass);
				t.setText(getResources().getString(ResourceIds.shipping_class_unknown));
			}
			else if ((shippingClass.getValue() & 2) == 2) {
				t = (TextView)findViewById(ViewIds.textShippingClass);
				t.setText(getResources().getString(ResourceIds.shipping_class_type2));
			}
			else {
				t = (TextView)findViewById(ViewIds.textShippingClass);
				t.setText(getResources().getString(ResourceIds.shipping_class_default));
			}
		}
		else {
			//no shipping class -> remove field
			View v = (View)findViewById(ViewIds.rowShippingClass);
			v.setVisibility(View.GONE);
		}

		//dynamic information
		//--------------------
		//depth restriction
		Bearing minDepth = new Bearing();
		Bearing maxHeightValley = new Bearing();
		Bearing maxHeightPassage = new Bearing();
		Bearing maxBreadth = new Bearing();
		// Fills four holders with minimum depth, two height limits and breadth, all in metres. For
		// each, zero or below, or exactly 1e37f, means no value.
		boolean isAvailableDepth = fairway.getVesselSize(locationOffset, minDepth, maxHeightValley, maxHeightPassage, maxBreadth);
		if (isAvailableDepth) {
			float fDepth = minDepth.getValue();
			float fHeightValley = maxHeightValley.getValue();
			float fHeightPassage = maxHeightPassage.getValue();
			float fBreadth = maxBreadth.getValue();

			// The whole vessel-size block is hidden only when all four values are missing.
			// Otherwise each missing value hides just its own row.
			if ((fDepth > 0 && fDepth != 1e37f) || (fHeightValley > 0 && fHeightValley != 1e37f) || (fHeightPassage > 0 && fHeightPassage != 1e37f) || (fBreadth > 0 && fBreadth != 1e37f)) {
				//depth available, get formatted depth
				if (fDepth > 0 && fDepth != 1e37f) {
					// Depth uses the depth unit, while both heights and the breadth use the small
					// distance unit.
					fDepth = UnitConverter.convertFloat(fDepth, Unit.M, unitDepth);
					strInfo = String.format("%.1f", fDepth) + " " + UnitConverter.symbolOf(unitDepth);
					t = (TextView)findViewById(ViewIds.textDepth);
					t.setText(strInfo);
				}
				else
					((LinearLayout)findViewById(ViewIds.rowDepth)).setVisibility(View.GONE);

				if (fHeightValley > 0 && fHeightValley != 1e37f) {
					fHeightValley = UnitConverter.convertFloat(fHeightValley, Unit.M, unitSize);
					strInfo = String.format("%.1f", fHeightValley) + " " + UnitConverter.symbolOf(unitSize);
					t = (TextView)findViewById(ViewIds.textHeightValley);
					t.setText(strInfo);
				}
				else
					((LinearLayout)findViewById(ViewIds.rowHeightValley)).setVisibility(View.GONE);

				if (fHeightPassage > 0 && fHeightPassage != 1e37f) {
					fHeightPassage = UnitConverter.convertFloat(fHeightPassage, Unit.M, unitSize);
					strInfo = String.format("%.1f", fHeightPassage) + " " + UnitConverter.symbolOf(unitSize);
					t = (TextView)findViewById(ViewIds.textHeightPassage);
					t.setText(strInfo);
				}
				else
					((LinearLayout)findViewById(ViewIds.rowHeightPassage)).setVisibility(View.GONE);

				if (fBreadth > 0 && fBreadth != 1e37f) {
					fBreadth = UnitConverter.convertFloat(fBreadth, Unit.M, unitSize);
					strInfo = String.format("%.1f", fBreadth) + " " + UnitConverter.symbolOf(unitSize);
					t = (TextView)findViewById(ViewIds.textBreadth);
					t.setText(strInfo);
				}
				else
					((LinearLayout)findViewById(ViewIds.rowBreadth)).setVisibility(View.GONE);
			}
			else {
				//remove depth field
				((LinearLayout)findViewById(ViewIds.rowVesselSize)).setVisibility(View.GONE);				
			}
		}
		else {
			//remove depth field
			((LinearLayout)findViewById(ViewIds.rowVesselSize)).setVisibility(View.GONE);
		}

		//VHF channel
		Cursor2 vhfAhead = new Cursor2();
		Cursor2 vhfAstern = new Cursor2();

		Flag nameAhead = new Flag();
		Flag nameAstern = new Flag();

		// The boolean argument selects the direction: true for ahead, false for astern. Each call
		// fills its own channel and name holders.
		boolean isVhfAhead = fairway.getVhfReport(locationOffset, true, vhfAhead, nameAhead);
		boolean isVhfAstern = fairway.getVhfReport(locationOffset, false, vhfAstern, nameAstern);

		if (!isVhfAhead && !isVhfAstern) {
			//no vhf -> remove field
			((LinearLayout)findViewById(ViewIds.rowVhf)).setVisibility(View.GONE);		
		}
		else if (isVhfAhead && isVhfAstern) {
			//both directions available: show the ahead information only
			t = (TextView)findViewById(ViewIds.textVhfChannel);
			t.setText(String.valueOf(vhfAhead.getValue()));

			if (nameAhead.getValue().length() > 0) {
				t = (TextView)findViewById(ViewIds.textVhfName);
				t.setText(nameAhead.getValue());
			}
			else {
				((LinearLayout)findViewById(ViewIds.rowVhfName)).setVisibility(View.GONE);
			}
		}
		else if (isVhfAhead) {
			//info for primary direction
			t = (TextView)findViewById(ViewIds.textVhfDirection);
			t.setVisibility(View.VISIBLE);
			// The direction text names the sector of the passed bearing, so the user sees where
			// the reporting direction lies.
			t.setText(String.format(getResources().getString(ResourceIds.vhf_direction_format), getSectorName(primaryAngle)));

			t = (TextView)findViewById(ViewIds.textVhfChannel);
			t.setText(String.valueOf(vhfAhead.getValue()));

			if (nameAhead.getValue().length() > 0) {
				t = (TextView)findViewById(ViewIds.textVhfName);
				t.setText(nameAhead.getValue());
			}
			else {
				((LinearLayout)findViewById(ViewIds.rowVhfName)).setVisibility(View.GONE);
			}
		}
		else if (isVhfAstern) {
			//info for other direction
			t = (TextView)findViewById(ViewIds.textVhfDirection);
			t.setVisibility(View.VISIBLE);
			// Turns the bearing around and wraps it back into the -PI to PI range that
			// getSectorName expects. For example, 2.0 rad (starboard quarter) becomes 5.1416, then
			// -1.1416 after subtracting 2π, which is port bow.
			float oppositeAngle = primaryAngle + (float)Math.PI;
			if (oppositeAngle > (float)Math.PI)
				oppositeAngle -= 2 * (float)Math.PI;
			t.setText(String.format(getResources().getString(ResourceIds.vhf_direction_format), getSectorName(oppositeAngle)));

			t = (TextView)findViewById(ViewIds.textVhfChannel);
			t.setText(String.valueOf(vhfAstern.getValue()));

			if (nameAstern.getValue().length() > 0) {
				t = (TextView)findViewById(ViewIds.textVhfName);
				t.setText(nameAstern.getValue());
			}
			else {
				((LinearLayout)findViewById(ViewIds.rowVhfName)).setVisibility(View.GONE);
			}
		}
		else {
			//remove
			((LinearLayout)findViewById(ViewIds.rowVhf)).setVisibility(View.GONE);
		}

		//VHF sector
		boolean isVhfSector = fairway.getVhfSector(locationOffset, vhfAhead, nameAhead);

		// getVhfSector reuses the ahead holders. This is harmless because their earlier channel
		// and name have already been written to the views.
		if (isVhfSector) {
			t = (TextView)findViewById(ViewIds.textVhfSectorChannel);
			t.setText(String.valueOf(vhfAhead.getValue()));

			// An empty sector name hides only the name row; the channel stays visible.
			if (nameAhead.getValue().length() > 0) {
				t = (TextView)findViewById(ViewIds.textVhfSectorName);
				t.setText(nameAhead.getValue());
			}
			else {
				((LinearLayout)findViewById(ViewIds.rowVhfSectorName)).setVisibility(View.GONE);
			} 
		}
		else {
			//remove
			((LinearLayout)findViewById(ViewIds.rowVhfSector)).setVisibility(View.GONE);
		}
	}
}
