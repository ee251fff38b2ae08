/*
 * Shows a long-press menu over the map and returns the user's choice to the caller as an activity
 * result. onCreate reads the mode, item GUID, route-point index, position and section data from
 * the launching intent into fields. It looks up the active route and the waypoint manager's state,
 * and reads an activation-code number that gates some rows. From these it chooses which of three
 * button tables and which of their rows to show. Each button's listener calls
 * finishWithClickedItem with a fixed action number, which packs that number and the stored fields
 * into a result intent and closes the activity. When a row is hidden, its neighbouring separator
 * child, found by index in the same table, is usually hidden with it.
 */
package com.seltefen.stwingpsmarinelibrary;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;

import java.util.UUID;

import app.actcode.ActCodeStore;
import app.actcode.DeviceId;

import chartupdate.IntegerIds;
import app.chartupdate.LayoutIds;
import chartupdate.StringIds;
import app.chartupdate.ViewIds;

import app.waypoint.OverlayItem;
import app.waypoint.Route;
import app.waypoint.WaypointManager;

public class MapViewLongPressMenu extends Activity 
{
	/**
	 * Selects the layout: 0 for a plain map press, 1 for a route press, 2 for a mark press. Any
	 * other value sets no table visibility and binds no listeners.
	 */
	private int longpressType;				// mode variable
	/**
	 * Null or empty when the press hit no item; it is sent back unchanged in the result.
	 */
	private String itemGuid;				// guid of the waypoint / route
	/**
	 * Route-point index, -1 when the extra is absent; -1 hides the edit-segment and reverse rows
	 * in mode 1.
	 */
	private int rpIndex;
	/**
	 * Position of the press, echoed back in the result; each defaults to 0 when its extra is
	 * missing.
	 */
	private double posLat, posLon;
	/**
	 * Defaults to true; false disables the buttons that act on the position: new mark, edit
	 * segment, navigate and set centre.
	 */
	private boolean posValid;
	/**
	 * Optional section reference, passed back only when the GUID is non-empty.
	 */
	private String sectionGuid;
	private double sectionPos;
	private TableLayout firstTable;
	private TableLayout secondTable;
	private TableLayout thirdTable;

	/**
	 * Builds the result intent from the clicked action number plus the GUID, route-point index and
	 * position stored in onCreate, sets RESULT_OK and finishes. Example: tapping add-waypoint
	 * after a route press returns ItemClickedId 4 with that route's GUID. The caller decides what
	 * each number means.
	 */
	private void finishWithClickedItem(int item)
	{
        Intent intent = new Intent();
        intent.putExtra("ItemClickedId", item);
        intent.putExtra("ItemGUID", itemGuid);
        intent.putExtra("RPIndex", rpIndex);
		intent.putExtra("PosLat", posLat);
		intent.putExtra("PosLon", posLon);
		// The section extras are added only for a non-empty section GUID, so the receiver must
		// treat them as optional.
		if (sectionGuid != null && sectionGuid.length() > 0) {
			intent.putExtra("SectionGUID", sectionGuid);
			intent.putExtra("SectionPos", sectionPos);
		}
        // The result must be set before finish() so the caller receives it.
        this.setResult(RESULT_OK, intent);
        finish();
	}
	
	@Override 
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// The layout must be inflated first, because every findViewById below depends on it.
		setContentView(LayoutIds.f_mapviewlongpressmenu);
		
		WaypointManager wpm = WaypointManager.getInstance();
		
		Resources res = this.getResources();
		
		firstTable = (TableLayout)findViewById(ViewIds.mapviewlpmenu_firsttable);
		secondTable = (TableLayout)findViewById(ViewIds.mapviewlpmenu_secondtable);
		thirdTable = (TableLayout)findViewById(ViewIds.mapviewlpmenu_thirdtable);
		// The extra row of a plain press starts hidden and is revealed below only when a route is
		// active.
		findViewById(ViewIds.mapviewlpmenu_edntable).setVisibility(View.GONE);

		Intent i = getIntent();
		
		// When extras are missing, the reads fall back to mode 0, index -1, position 0,0 and a
		// valid position.
		longpressType = i.getIntExtra("LongpressType", 0);	
		itemGuid = i.getStringExtra("ItemGUID");
        rpIndex = i.getIntExtra("RPIndex", -1);
        posLat = i.getDoubleExtra("PosLat", 0);
        posLon = i.getDoubleExtra("PosLon", 0);
        posValid = i.getBooleanExtra("PosValid", true);
		sectionGuid = i.getStringExtra("SectionGUID");
		sectionPos = i.getDoubleExtra("SectionPos", 0);
		String activeRouteGuid = i.getStringExtra("ActiveGUID");
		
		UUID guid = null;
		// An empty string is treated like null. A non-empty string that is not a valid UUID makes
		// UUID.fromString throw IllegalArgumentException.
		if (itemGuid != null && itemGuid.length() > 0)
		{
			guid = UUID.fromString(itemGuid);
		}

		UUID activeRouteId = null;
	    if (activeRouteGuid != null && activeRouteGuid.length() > 0)
		{
	    	activeRouteId = UUID.fromString(activeRouteGuid);
		}
	    
	    // Stays null when no active GUID was passed or the manager knows no route with that id;
	    // several enable rules below test it.
	    Route activeRoute = null;
	    if (activeRouteId != null)
	    {
	    	activeRoute = wpm.findRoute(activeRouteId);
	    }
		
	    String packageName = getPackageName();
	    String devId = DeviceId.getDeviceId2(this);	   
	    // The activation-code number for this package and device; the new-route and weather rows
	    // compare it with fixed values.
	    int actCodeNumber = ActCodeStore.getInstance().getActCodeNumber(packageName, devId, getResources().getInteger(IntegerIds.wingpsActCodeUniqueSpecialFeatureId));

	    if (longpressType == 0)	// MapView longpress
	    {
			// Only the first table shows; this mode returns actions 5, 0, 1, 2 and 12.
			firstTable.setVisibility(View.VISIBLE);
			secondTable.setVisibility(View.GONE);
			thirdTable.setVisibility(View.GONE);
			if (activeRouteId != null)
			{
				// With an active route, the extra row appears and its button returns action 5.
				findViewById(ViewIds.mapviewlpmenu_edntable).setVisibility(View.VISIBLE);
				Button b1 = (Button)findViewById(ViewIds.mapviewlpmenu_edn_btn);
				b1.setEnabled(true);
		        b1.setOnClickListener(new View.OnClickListener() 
		        {
		            public void onClick(View v) 
		            {
		        		finishWithClickedItem(5);    	
		            }
		        });	
			}
			
			Button fa_btn = (Button)findViewById(ViewIds.mapviewlpmenu_followauto_btn);
			fa_btn.setOnClickListener(new View.OnClickListener() 
	        {
	            public void onClick(View v) 
	            {
	        		finishWithClickedItem(0);    	
	            }
	        });
			
	        // The action-0 button keeps the same result but is relabelled according to whether the
	        // manager is already following.
	        if (wpm.isFollowing())
	        {
	        	fa_btn.setText(res.getString(StringIds.button_followCenter_str));
	        }
	        else
	        {
	        	fa_btn.setText(res.getString(StringIds.button_autoFollow_str));
	        }

	        TableRow navgRow = (TableRow)findViewById(ViewIds.mapviewlpmenu_navigate_tablerow);
	        // The separator is taken as the child right after the row in firstTable, so the layout
	        // must keep that order. Hiding only the row would leave a stray separator.
	        View navgSpace = firstTable.getChildAt(firstTable.indexOfChild(navgRow)+1);
	        // Any of four activation numbers allows the new-route row, but only while no route is
	        // active; otherwise the row and its separator are hidden.
	        if (actCodeNumber == 0x11000 || actCodeNumber == 0x19002 || actCodeNumber == 0x11001 || actCodeNumber == 0x19003)
	        {
	        	if (activeRoute == null)
	        	{
			        navgRow.setVisibility(View.VISIBLE);
			        navgSpace.setVisibility(View.VISIBLE);
			        
			        Button wmlpm_newroute_btn = (Button)findViewById(ViewIds.mapviewlpmenu_newroute_btn);
					wmlpm_newroute_btn.setOnClickListener(new View.OnClickListener() 
			        {
			            public void onClick(View v) 
			            {
			        		finishWithClickedItem(1);    	
			            }
			        });
	        	}
	        	else
	        	{
	        		navgRow.setVisibility(View.GONE);
	        		navgSpace.setVisibility(View.GONE);
	        	}
	        }
	        else
        	{
        		navgRow.setVisibility(View.GONE);
        		navgSpace.setVisibility(View.GONE);
        	}

	        Button wmlpm_newmark_btn = (Button)findViewById(ViewIds.mapviewlpmenu_newmark_btn); 
	        wmlpm_newmark_btn.setOnClickListener(new View.OnClickListener() 
	        {
	            public void onClick(View v) 
	            {
	        		finishWithClickedItem(2);    	
	            }
	        });	
	        // Example: a valid position with an active route still leaves new mark disabled; both
	        // conditions must hold.
	        wmlpm_newmark_btn.setEnabled(activeRoute == null && posValid);
	  	    
	        View wxRow = findViewById(ViewIds.mapviewlpmenu_weather_tablerow);
	        // Here the separator is the child before the weather row, at index minus one.
	        View wxSpace = firstTable.getChildAt(firstTable.indexOfChild(wxRow)-1);
	        // Weather needs one of only two of the four numbers, and the caller must also set
	        // MeteoAvailable to true.
	        if ((actCodeNumber == 0x11001 || actCodeNumber == 0x19003) && i.getBooleanExtra("MeteoAvailable", false))
	        {
		        Button wm_wx_btn = (Button)findViewById(ViewIds.mapviewlpmenu_wx_btn); 
		        wm_wx_btn.setOnClickListener(new View.OnClickListener() 
		        {
		            public void onClick(View v) 
		            {
		        		finishWithClickedItem(12);    	
		            }
		        });	
	        }
	        else
	        {
	        	wxRow.setVisibility(View.GONE);
	        	wxSpace.setVisibility(View.GONE);
	        }
	    }
	    else if (longpressType == 1)	// MapView route longpress
	    {
			// Only the second table shows; a route press returns actions 3, 11, 4, 13, 5 and 6.
			firstTable.setVisibility(View.GONE);
			secondTable.setVisibility(View.VISIBLE);
			thirdTable.setVisibility(View.GONE);

			
	        TableRow edRow = (TableRow)findViewById(ViewIds.mapviewlpmenu_editsegment_tablerow);
	        View edSeg = secondTable.getChildAt(secondTable.indexOfChild(edRow)+1);
	        // A route-point index means a specific point was pressed, so the edit-segment row
	        // appears; its button still needs a valid position.
	        if (rpIndex > -1)	
	        {
		        edRow.setVisibility(View.VISIBLE);
		        edSeg.setVisibility(View.VISIBLE);
		        
	        	Button mv_ed_btn =  (Button)findViewById(ViewIds.mapviewlpmenu_edit_btn);
	    		mv_ed_btn.setEnabled(posValid);
	            mv_ed_btn.setOnClickListener(new View.OnClickListener() 
	            {
	                public void onClick(View v) 
	                {
	            		finishWithClickedItem(3);    	
	                }
	            });	
	        }
	        else
	        {
	        	edRow.setVisibility(View.GONE);
	        	edSeg.setVisibility(View.GONE);
	        }
	  	    
	        // Null when the GUID is unknown to the manager; the add and navigate enable rules
	        // depend on it.
	        Route r = wpm.findRoute(guid);
	        
	        TableRow revRow = (TableRow)findViewById(ViewIds.mapviewlpmenu_reverse_tablerow);
	        View revSeg = secondTable.getChildAt(secondTable.indexOfChild(revRow)+1);
	        // The reverse row uses the same index test as edit segment, so the two rows show or
	        // hide together.
	        if (rpIndex > -1)
	        {
		        revRow.setVisibility(View.VISIBLE);
		        revSeg.setVisibility(View.VISIBLE);
	        	
		        Button rrUpdateBtn = (Button)findViewById(ViewIds.mapviewlpmenu_reverse_btn);
		        rrUpdateBtn.setOnClickListener(new View.OnClickListener() 
		        {
		            public void onClick(View v) 
		            {
		        		finishWithClickedItem(11);    	
		            }
		        });	  
	        }
	        else
	        {
		        revRow.setVisibility(View.GONE);
		        revSeg.setVisibility(View.GONE);	        	
	        }
	        
	        Button mv_addwp_btn = (Button)findViewById(ViewIds.mapviewlpmenu_addwp_btn); 
	        mv_addwp_btn.setOnClickListener(new View.OnClickListener() 
	        {
	            public void onClick(View v) 
	            {
	        		finishWithClickedItem(4);    	
	            }
	        });	
	        // Add-waypoint needs a known, open route that is either the active one or pressed
	        // while no route is active. Example: a closed route, or a different route while
	        // another is active, leaves it disabled.
	        mv_addwp_btn.setEnabled(r != null && 
	        		(activeRoute == null || guid.compareTo(activeRouteId) == 0) && !r.isClosed());

	        Button mv_addlp_btn = (Button)findViewById(ViewIds.mapviewlpmenu_addlp_btn); 
	        mv_addlp_btn.setOnClickListener(new View.OnClickListener() 
	        {
	            public void onClick(View v) 
	            {
	        		finishWithClickedItem(13);    	
	            }
	        });	
	        // Add-leg uses the same rule without the closed check. The button and the separator
	        // after its row are then hidden.
	        mv_addlp_btn.setEnabled(r != null && 
	        		(activeRoute == null || guid.compareTo(activeRouteId) == 0));
	        mv_addlp_btn.setVisibility(View.GONE);
	        View addlpRow = findViewById(ViewIds.mapviewlpmenu_addlp_tablerow);
	        View addlpBlank = secondTable.getChildAt(secondTable.indexOfChild(addlpRow)+1);
	        addlpBlank.setVisibility(View.GONE);


	        Button mv_nav_btn = (Button)findViewById(ViewIds.mapviewlpmenu_navigate_btn); 
	        mv_nav_btn.setOnClickListener(new View.OnClickListener() 
	        {
	            public void onClick(View v) 
	            {
	        		finishWithClickedItem(5);    	
	            }
	        });	
	        // Navigate needs a known route and a valid position. Its label reads deactivate only
	        // when this route is the active one, else activate, but both return action 5.
	        mv_nav_btn.setEnabled(r != null && posValid);
	        if (r == null 
	        		|| activeRouteId == null || guid.compareTo(activeRouteId) != 0)
	        {
		        mv_nav_btn.setText(res.getString(StringIds.button_activate_str));
	        }
	        else
	        {
	        	mv_nav_btn.setText(res.getString(StringIds.button_deactivate_str));
	        }

	        // Delete has no enable rule here and returns action 6.
	        Button mv_del_btn = (Button)findViewById(ViewIds.mapviewlpmenu_delete_btn); 
	        mv_del_btn.setOnClickListener(new View.OnClickListener()
	        {
	            public void onClick(View v) 
	            {
	        		finishWithClickedItem(6);    	
	            }
	        });	
	    }
	    else if (longpressType == 2)	// MapView mark longpress
	    {
			// A mark press shows the first and third tables. New route and weather in the first
			// table follow the same activation rules as a plain press.
			firstTable.setVisibility(View.VISIBLE);
			secondTable.setVisibility(View.GONE);
			thirdTable.setVisibility(View.VISIBLE);
			
	        TableRow makeActiveTableRow = (TableRow)findViewById(ViewIds.mapviewlpmenu_makeactive_tablerow);
	        View maTB = firstTable.getChildAt(firstTable.indexOfChild(makeActiveTableRow)+1);
	        // Make-active and its following separator are hidden for a mark press.
	        makeActiveTableRow.setVisibility(View.GONE);
	        maTB.setVisibility(View.GONE);
	        
	        TableRow navgRow = (TableRow)findViewById(ViewIds.mapviewlpmenu_navigate_tablerow);
	        View navgSpace = firstTable.getChildAt(firstTable.indexOfChild(navgRow)+1);
	        if (actCodeNumber == 0x11000 || actCodeNumber == 0x19002 || actCodeNumber == 0x11001 || actCodeNumber == 0x19003)
	        {
		    	if (activeRoute == null)
		        {
			        navgRow.setVisibility(View.VISIBLE);
			        // Unlike a plain press, the separator after the new-route row stays hidden
			        // even when the row shows.
			        navgSpace.setVisibility(View.GONE);
			        
			        Button wmlpm_newroute_btn = (Button)findViewById(ViewIds.mapviewlpmenu_newroute_btn);
					wmlpm_newroute_btn.setOnClickListener(new View.OnClickListener() 
			        {
			            public void onClick(View v) 
			            {
			        		finishWithClickedItem(1);    	
			            }
			        });
		        }
		        else
		        {
			        navgRow.setVisibility(View.GONE);
			        navgSpace.setVisibility(View.GONE);
		        }
	        }
	        else
	        {
	        	navgRow.setVisibility(View.GONE);
	        	navgSpace.setVisibility(View.GONE);
	        }
	        
	        TableRow mapOnlyTableRow = (TableRow)findViewById(ViewIds.mapviewlpmenu_maponly_tablerow);
	        View moTB = firstTable.getChildAt(firstTable.indexOfChild(mapOnlyTableRow)+1);
	        // The map-only row and its separator are also hidden for a mark press.
	        mapOnlyTableRow.setVisibility(View.GONE);
	        moTB.setVisibility(View.GONE);
	        
	        View wxRow = findViewById(ViewIds.mapviewlpmenu_weather_tablerow);
	        View wxSpace = firstTable.getChildAt(firstTable.indexOfChild(wxRow)-1);
	        if ((actCodeNumber == 0x11001 || actCodeNumber == 0x19003) && i.getBooleanExtra("MeteoAvailable", false))
	        {
		        Button wm_wx_btn = (Button)findViewById(ViewIds.mapviewlpmenu_wx_btn); 
		        wm_wx_btn.setOnClickListener(new View.OnClickListener() 
		        {
		            public void onClick(View v) 
		            {
		        		finishWithClickedItem(12);    	
		            }
		        });	
	        }
	        else
	        {
	        	wxRow.setVisibility(View.GONE);
	        	wxSpace.setVisibility(View.GONE);
	        }
	        
		    // get waypoint
	        OverlayItem mark = wpm.findWaypoint(guid);

	        // mark is null when the GUID matches no waypoint; each row test below checks it before
	        // use.
	        Button wm_setcentre_btn = (Button)findViewById(ViewIds.mapviewlpmenu_setcentre_btn);
	        wm_setcentre_btn.setOnClickListener(new View.OnClickListener() 
	        {
	            public void onClick(View v) 
	            {
	        		finishWithClickedItem(7);    	
	            }
	        });	
	        
	        TableRow centreTableRow = (TableRow)findViewById(ViewIds.mapviewlpmenu_setcentre_tablerow);
	        View cTB = thirdTable.getChildAt(thirdTable.indexOfChild(centreTableRow)+1);
	        // Set-centre is hidden when this mark is the navigation waypoint, or its balloon is
	        // the manager's selected point, compared by identity. Otherwise the row shows and the
	        // button is enabled by posValid.
	        if (wpm.getNavigationWaypoint() != null && guid.compareTo(wpm.getNavigationWaypoint().getUuid()) == 0 || (wpm.getSelectedPoint() != null && mark != null && mark.getBalloon() != null && mark.getBalloon() == wpm.getSelectedPoint()))
	        {
	        	centreTableRow.setVisibility(View.GONE);
		        cTB.setVisibility(View.GONE);
	        }
	        else
	        {
	        	wm_setcentre_btn.setEnabled(posValid);
	        	centreTableRow.setVisibility(View.VISIBLE);
	        	cTB.setVisibility(View.VISIBLE);
	        }
	        
	        TableRow centreCursorTableRow = (TableRow)findViewById(ViewIds.mapviewlpmenu_setcursor_tablerow);
	        View ccTB = thirdTable.getChildAt(thirdTable.indexOfChild(centreCursorTableRow)-1);
	        // Set-cursor shows only for a draggable mark that is not clickable. Its separator
	        // above is hidden in both branches.
	        if (mark != null && !mark.isClickable() && mark.isDraggable())
	        {
	        	centreCursorTableRow.setVisibility(View.VISIBLE);
		        ccTB.setVisibility(View.GONE);
		        
				Button wm_setcursor_btn = (Button)findViewById(ViewIds.mapviewlpmenu_setcursor_btn);
				wm_setcursor_btn.setOnClickListener(new View.OnClickListener() 
				{
					public void onClick(View v) 
					{
		        		finishWithClickedItem(8);    	
					}
				});	        	
	        }
	        else
	        {
	        	centreCursorTableRow.setVisibility(View.GONE);
		        ccTB.setVisibility(View.GONE);	        	
	        }

	        TableRow editTableRow = (TableRow)findViewById(ViewIds.mapviewlpmenu_editwp_tablerow);
	        View eTB = thirdTable.getChildAt(thirdTable.indexOfChild(editTableRow)-1);
	        Button de_edit_btn = (Button)findViewById(ViewIds.mapviewlpmenu_editwp_btn);
	        de_edit_btn.setOnClickListener(new View.OnClickListener() 
	        {
	            public void onClick(View v) 
	            {
	        		finishWithClickedItem(9);    	
	            }
	        });	
	        // Edit shows under exactly the condition that hides set-centre, so the two rows never
	        // show together; it returns action 9.
	        if (wpm.getNavigationWaypoint() != null && guid.compareTo(wpm.getNavigationWaypoint().getUuid()) == 0
        			|| (wpm.getSelectedPoint() != null && mark != null && mark.getBalloon() != null && mark.getBalloon() == wpm.getSelectedPoint()))
	        {
	        	editTableRow.setVisibility(View.VISIBLE);
	        	// remove the separator above this row if the rows above aren't visible
		        if (findViewById(ViewIds.mapviewlpmenu_setcentre_tablerow).getVisibility() == View.GONE &&
		        	findViewById(ViewIds.mapviewlpmenu_setcursor_tablerow).getVisibility() == View.GONE)
		        {
		        	eTB.setVisibility(View.GONE);
		        }
	        }
	        else
	        {
	        	editTableRow.setVisibility(View.GONE);
		        eTB.setVisibility(View.GONE);	        	
	        }
	        
	        TableRow epTableRow = (TableRow)findViewById(ViewIds.mapviewlpmenu_editposition_tablerow);
	        View epTB = thirdTable.getChildAt(thirdTable.indexOfChild(epTableRow)-1);
	        // Edit-position needs a draggable mark and returns action 10; it can show alongside
	        // set-cursor.
	        if (mark != null && mark.isDraggable())
	        {
	        	epTableRow.setVisibility(View.VISIBLE);
	        	epTB.setVisibility(View.VISIBLE);

		        Button mv_ep_btn = (Button)findViewById(ViewIds.mapviewlpmenu_editposition_btn);
		        mv_ep_btn.setOnClickListener(new View.OnClickListener() 
		        {
		            public void onClick(View v) 
		            {
		        		finishWithClickedItem(10);    	
		            }
		        });	
	        }
	        else
	        {
	        	epTableRow.setVisibility(View.GONE);
	        	epTB.setVisibility(View.GONE);
	        }
	        
	        TableRow meteoTableRow = (TableRow)findViewById(ViewIds.mapviewlpmenu_wxforlocation_tablerow);
	        View mTB = thirdTable.getChildAt(thirdTable.indexOfChild(meteoTableRow)-1);
	        // Weather for the location shows for any known mark, without an activation check, and
	        // returns action 14.
	        if (mark != null)
	        {
	        	meteoTableRow.setVisibility(View.VISIBLE);
	        	mTB.setVisibility(View.VISIBLE);
	        	
		        Button wm_wxforlocation_btn = (Button)findViewById(ViewIds.mapviewlpmenu_wxforlocation_btn); 
		        wm_wxforlocation_btn.setOnClickListener(new View.OnClickListener() 
		        {
		            public void onClick(View v) 
		            {
		        		finishWithClickedItem(14);    	
		            }
		        });	
	        }
	        else
	        {
	        	meteoTableRow.setVisibility(View.GONE);
	        	mTB.setVisibility(View.GONE);
	        }
	    }
	}

}
