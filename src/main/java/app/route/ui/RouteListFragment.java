/*
 * Shows the routes held by the shared waypoint manager as a single-choice list, most recently used
 * first, and runs route actions from the options menu: planning or stopping a route, starting or
 * stopping navigation, editing name and time, deleting, copying reversed, exporting to GPX and
 * opening a route's point list. The menu acts on selectedRouteId, which list clicks, saved
 * instance state, fragment arguments and the manager's active route set, and the menu callbacks
 * enable items from it. Several actions put "RteManagerResult" and "RteManagerRoute" extras on a
 * result intent and finish the activity. In a two-pane layout the points fragment appears beside
 * the list; otherwise it replaces the list and joins the back stack. Edits made in the dialog come
 * back through onActivityResult, which redraws the list and saves routes.
 */
package app.route.ui;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NavUtils;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;
import app.fragment.BaseFragment;
import app.fragment.BaseListFragment;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.seltefen.services.StService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.UUID;

import app.chartupdate.LayoutIds;
import app.chartupdate.MenuIds;
import app.chartupdate.ResourceIds;
import app.chartupdate.ThemeResourceIds;
import app.chartupdate.ViewIds;
import app.core.AngleFormatter;
import app.core.GeoUtils;
import app.core.LatLng;
import app.core.UnitConverter;
import app.waypoint.Route;
import app.waypoint.RoutePoint;
import app.waypoint.RouteTracker;
import app.waypoint.WaypointManager;
import gpx.GpxDocument;
import gpx.GpxTrack;
import gpx.GpxWaypoint;
import gpxio.GpxWriter;
import app.util.Accumulator;

public class RouteListFragment extends BaseListFragment 
{
  
  /**
   * Assigned only in restoreArguments, from the "ActiveGUID" argument, so it keeps that value for
   * the life of the fragment; the record item compares it with the selection to choose between
   * stop and start.
   */
  private UUID activeRouteId = null;

  /**
   * Reset to false in onCreate and set by restoreArguments, so onActivityCreated reads the
   * arguments only when nothing has read them since creation.
   */
  private boolean stateRestored = false;
  /**
   * Forwarded to the points fragment as its "PosFormat" code; it stays null if there were no
   * arguments.
   */
  private AngleFormatter.FormatType positionFormat;
  /**
   * Defaults to true when the argument is absent; the record item can only start navigation while
   * it is true.
   */
  private boolean positionValid;
 

  /**
   * The route the menu acts on; null disables edit, points, delete, export and copy, while plan
   * and record may still be enabled to stop an active route.
   */
  private UUID selectedRouteId = null;

  /**
   * Paired with distanceSmallUnit to format each row's route length and forwarded to the points
   * fragment; defaults to kilometres.
   */
  private UnitConverter.Unit distanceLargeUnit;

  /**
   * Defaults to metres when the argument is absent.
   */
  private UnitConverter.Unit distanceSmallUnit;

  /**
   * Created and bound in onResume and unbound in onDestroy.
   */
  private ServiceConnection serviceConnection;

  /**
   * Set when the bind completes and cleared when the connection is lost, so it is null until then.
   */
  private StService service;

  /**
   * Fetched in onActivityCreated; if the manager is missing the activity finishes and this stays
   * null.
   */
  private WaypointManager routeManager;

  /**
   * Wraps the manager's route list; copy and delete sort or remove through it so the rows follow.
   */
  private RouteAdapter routeAdapter;

  /**
   * True when the activity layout contains the route points pane.
   */
  private boolean twoPane;

  /**
   * Set on creation and on a fresh start; onResume then opens the selected route's points instead
   * of binding the service, and showRoutePoints clears it so that happens only once.
   */
  private boolean needsRefresh;

  
  /**
   * Hands the new route to selectRoute, which for a route other than the active one marks it
   * active, returns it to the caller with result 1 and finishes the activity.
   */
  private void pickCurrentRoute()
  {
    // create a new route and plan it.
    selectRoute(routeManager.addNewRoute().getId());
  }
  
  /**
   * Does nothing for a null id. The copy is saved, the adapter is re-sorted by last-used time so
   * it takes its place in that order, and the list is redrawn.
   */
  private void copyRoute(UUID id)
  {
    if (id!=null)
    {
      // make a copy and add it to the collection
      Route original = routeManager.findRoute(id);
      Route rte = routeManager.addNewRoute();
      // For example, a route named "Harbour" is copied as "Harbour" followed by a space and the
      // copy suffix string.
      rte.setName(original.getName()+" "+ this.getString(ResourceIds.copySuffix));
      // copy the point data in reverse order
      ArrayList<RoutePoint> points = original.getPoints();
      // Points are appended last to first, so the copy is the original route reversed (A,B,C
      // becomes C,B,A); name, fairway and distance along it of each point carry over unchanged.
      for (int i=points.size()-1; i >= 0; i--)
      {
        RoutePoint rp = points.get(i);
        // Coordinates go across exactly as stored, with no degree conversion, unlike the export
        // path.
        rte.addPoint(rp.getLatLng().lat,rp.getLatLng().lng, rp.getName(false), rp.getFairway(),rp.getScale());
      }
      // save the result;
      routeManager.saveRoutes();
      
      // sort it and refresh the list.
      routeAdapter.sort(new RouteTimeComparator());
      ((RouteAdapter)this.getListView().getAdapter()).notifyDataSetChanged();
      getListView().refreshDrawableState();
    }
    
  }
  
  /**
   * Asks yes or no before removing the selected route. The yes handler reads selectedRouteId when
   * it is clicked, not when the dialog is built, then removes the route from both the manager and
   * the adapter, clears the selection and unchecks the row.
   */
  private void confirmDelete()
  {
    // ask user for confirmation of deletion
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    Resources r = getActivity().getResources();
    builder.setTitle(r.getString(ResourceIds.deleteRouteTitle));
    builder.setMessage(r.getString(ResourceIds.deleteRouteMessage));
    builder.setPositiveButton(r.getString(ResourceIds.yes),
        new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(
              DialogInterface dialog,
              int which)
          {
            Route rte = routeManager.findRoute(selectedRouteId);
            // If the route is already gone, the click leaves the list and selection unchanged.
            if (rte!=null)
            {
              // delete route

              routeManager.removeRoute(selectedRouteId);
              routeAdapter.remove(rte);
              selectedRouteId = null;
              // remove selection
              getListView().setItemChecked(getListView().getCheckedItemPosition(), false);
            }

          }
        });
    builder.setNegativeButton(r.getString(ResourceIds.no),
        new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(
              DialogInterface dialog,
              int which)
          {
            // do nothing.
          }
        });
    // Keeps the dialog from being attached to an activity that is already going away.
    if (!getActivity().isFinishing())
    {
      builder.show();
    }
    
  }
  
  /**
   * Handles three cases. An id equal to the active route stops that route. Any other id marks that
   * route active and returns it to the caller. A null id stops the active route if there is one.
   */
  private void selectRoute(UUID newRouteId)
  {
    // stop an active route or use selected to start new.
    
    // we need the current active route here if any.
    Route active = routeManager.findActiveRoute(); 
    if (newRouteId !=null )
    {
      if ((active!=null) && (active.getId().compareTo(newRouteId)==0))
      {
        // just stop active route all the same.
        stopActiveRoute();
      }
      else
      {
        // plan the new route and return it to the caller.
        Route rte = routeManager.findRoute(newRouteId);
        rte.setActive(true);
        Intent intent = new Intent(); 
        // Result 1 marks a planned route; finishWithRoute sends 2 for a chosen route, so the
        // caller tells the two apart by this value.
        intent.putExtra("RteManagerResult", 1);
        intent.putExtra("RteManagerRoute", newRouteId.toString());
        getActivity().setResult(Activity.RESULT_OK, intent);
        getActivity().finish();
      }
      
    }
    else
    {
      // stop the currently active route
      if (active !=null )
      {
        stopActiveRoute();
      }
    } 
    
    
  }
  
  /**
   * Request code 1 on the target matches the check in onActivityResult, which the dialog triggers
   * with result 1 when OK is pressed.
   */
  private void showEditDialog(UUID rteId)
  {
    // Create and show the dialog to edit route name
    if (rteId!=null)
    {
      EditRouteDialog dialog = new EditRouteDialog();
      dialog.setStyle(0, android.R.style.Theme_Holo);
      Bundle args = new Bundle();
      args.putString("RteGUID", rteId.toString());
      dialog.setArguments(args);
      dialog.setTargetFragment(this, 1);
      dialog.show(this.getFragmentManager(), "datepickertag");
    }
  }
  
  /**
   * Builds one GPX track with a waypoint per route point and writes it under the storage root. It
   * then offers the file through the share helper. Stored coordinates are converted with toDegrees
   * and narrowed to float. Writing happens only when external storage is mounted; any exception is
   * printed and sharing is skipped.
   */
  @SuppressWarnings("deprecation")
  private void exportGpx(UUID id)
  {

    Route rte = null;
    if (id != null)
    {
      WaypointManager rteMgr = WaypointManager.getInstance();
      rte = rteMgr.findRoute(id);
    }
    
    FileOutputStream out = null;
    
      GpxTrack target = new GpxTrack();
      target.setName(rte.getName());
      ArrayList<RoutePoint> points = rte.getPoints();
      for (Iterator<RoutePoint> iterator = points.iterator(); iterator
          .hasNext();)
      {
        RoutePoint rp = (RoutePoint) iterator.next();
        LatLng l = rp.getLatLng();

        target.addWaypoint(new GpxWaypoint(rp.getName(false), (float)Math.toDegrees(l.lat), (float)Math.toDegrees(l.lng)));

      }
      // Only the first waypoint carries a time, the route's last-used time, and a route with no
      // points gets none.
      if (target.getWaypoints().size()>=1)
      {
        target.getWaypoints().get(0).setTime(new Date(rte.getLastUsed()));
      }


      
      // The folder and any missing parents are created before writing.
      String path = GeoUtils.getStorageRoot()+"/seltefen/gpx/";
      File f = new File(path);
      if (!f.exists())
      {
        f.mkdirs();
      }
      GpxDocument gpxExport = new GpxDocument();
      gpxExport.addTrack(target);
      // The two lists run in parallel: filenames entry i is where gpxList entry i is written.
      ArrayList<GpxDocument> gpxList = new ArrayList<GpxDocument>(); 
      gpxList.add(gpxExport);
      ArrayList<String> filenames = new ArrayList<String>(); 
      // The name is built with its ".gpx" extension before sanitizing, so the extension goes
      // through toFileName as well.
      filenames.add(path+GeoUtils.toFileName(target.getName()+".gpx"));
      
      GpxWriter gpxWriter = new GpxWriter();
      // When storage is not mounted, nothing is written or shared and the user gets no message.
      if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
      {

        try
        {
          for (int i=0;i<gpxList.size();i++)
                    {
                         GpxDocument gpx = gpxList.get(i); 
                         String filename = filenames.get(i);
                         out = new FileOutputStream(filename);
                         gpxWriter.write(gpx, out);
                    }
          
          // ok, all filenames have been written.
          
          GeoUtils.shareFiles(getActivity(), filenames, getResources().getString(ResourceIds.shareGpxTitle), getResources().getString(ResourceIds.shareGpxText));

        } catch (Exception e)
        {
          e.printStackTrace();
        } finally
        {
          // Closes the stream opened for the file written last.
          if (out != null)
          {
            try
            {
              out.close();
            } catch (IOException e)
            {
              e.printStackTrace();
            }
          }

        }
      }
   
  }
  
  /**
   * Returns a route to the caller with result 2. A route whose state is 0 is made visible first;
   * the row checkbox shows state 1 as checked. A null id leaves the activity open.
   */
  private void finishWithRoute(UUID id)
  {
    // returns the route to the invoker
    if (id!=null)
    {
      Route route = routeManager.findRoute(id);
      if (route.getState() == 0)
      {
        route.setVisible(true);
      }
      Intent intent = new Intent(); 
      intent.putExtra("RteManagerResult", 2);
      intent.putExtra("RteManagerRoute", id.toString());
      getActivity().setResult(Activity.RESULT_OK, intent);
      getActivity().finish(); 
    }
    
    
  }
  
  /**
   * The platform action bar of the hosting activity, not the support library one.
   */
  private ActionBar actionBar()
  {
    return getActivity().getActionBar();
  }
  
  /**
   * If the id is the argument's activeRouteId, navigation stops and the menu is rebuilt. For
   * another route, navigation starts at its first point with the current time and the activity
   * finishes with an empty OK intent, without the RteManagerResult extras. The menu enables this
   * item only for a route with points, which keeps getPoint(0) in range. A null id only stops
   * navigation.
   */
  private void toggleRecording(UUID id)
  {
    // starts or stops recording.
    if (id!=null)
    {
      if ((activeRouteId!=null) && (activeRouteId.compareTo(id)==0))
      {
        // is active: stop it
        routeManager.stopNavigation();
        ActivityCompat.invalidateOptionsMenu(getActivity());
      }
      else
      {
        // start from the first point of this route.
        Route route = routeManager.findRoute(id);
        routeManager.startNavigation(route.getPoint(0), System.currentTimeMillis());
        Intent intent = new Intent(); 
        getActivity().setResult(Activity.RESULT_OK, intent);
        getActivity().finish(); 
      }
    }
    else
    {
      if (activeRouteId!=null)
      {
        // stop it.
        routeManager.stopNavigation();
        // refresh view to be consistent after stopping the route
        ActivityCompat.invalidateOptionsMenu(getActivity());
        ((RouteAdapter)this.getListView().getAdapter()).notifyDataSetChanged();
        getListView().refreshDrawableState();
      }
      
    }
    
  }
  
  /**
   * Needs positionFormat and both units set by restoreArguments from non-null arguments, since
   * their codes are read here. Two-pane replaces the pane's contents without a back stack entry.
   * Single-pane replaces the list and adds a back stack entry so Back returns to the list. It
   * clears needsRefresh first so the next onResume binds the service instead of reopening points.
   */
  private void showRoutePoints(UUID id)
  {
    // Create and show the route points fragment.
    if (id!=null)
    {
      this.needsRefresh = false;
      BaseFragment newFragment = new RoutePointsFragment();
      Bundle args = new Bundle();
      args.putString("RteGUID", id.toString());
      args.putInt("PosFormat", positionFormat.getCode());
      args.putInt("UnitDistLarge", distanceLargeUnit.getCode());
      args.putInt("UnitDistSmall", distanceSmallUnit.getCode());
      args.putBoolean("PosValid", positionValid);
      newFragment.setArguments(args);

      if (twoPane)
      {
        FrameLayout layout = (FrameLayout) getActivity().findViewById(ViewIds.routePointsPane);
        // The pane may have been hidden in onActivityCreated when nothing was selected.
        if (layout.getVisibility()==View.GONE)
        {
          layout.setVisibility(View.VISIBLE);
        }
        
        FragmentTransaction transaction = this.getFragmentManager().beginTransaction();
        transaction.replace(ViewIds.routePointsPane, newFragment);
        transaction.commit();
      }
      else
      {

        FragmentTransaction transaction = this.getFragmentManager().beginTransaction();
        transaction.replace(ViewIds.routeListContainer, newFragment);
        transaction.addToBackStack("RtePoints: " + id.toString());
        transaction.commit();
      }
    }
    
    
  }
  
  /**
   * Callers check first that an active route exists, because its id is read before stopping. After
   * stopFollowingRoute, a route the manager no longer finds is taken out of the adapter. The menu
   * is rebuilt so the plan item's title changes from stop back to plan.
   */
  private void stopActiveRoute()
  {
    // stop the active route
    
    Route rte = routeManager.findActiveRoute();
    UUID rteId = rte.getId();

    routeManager.stopFollowingRoute();
    if (routeManager.findRoute(rteId)==null)
    {
      // temporarily active, removed route
      routeAdapter.remove(rte);
      // The selection is cleared only if it pointed at the route that was dropped.
      if ((selectedRouteId!=null)&&(selectedRouteId.equals(rteId)))
      {
        // deselect this route
        selectedRouteId = null;
        getListView().setItemChecked(getListView().getCheckedItemPosition(), false);
      }
    }
    ActivityCompat.invalidateOptionsMenu(getActivity());      
  }
  
  
  
  /**
   * Dispatches each menu item to its helper with the current selection, and the helpers handle a
   * null selection themselves. Up uses NavUtils to go to the parent activity.
   */
  @Override
  public boolean onOptionsItemSelected(
      MenuItem item)
  {
    if (item.getItemId()==android.R.id.home)
    {
      NavUtils.navigateUpFromSameTask(getActivity());
      return true;
    }
    else
      if (item.getItemId() == ViewIds.menuEdit)
      {
        // Edit the name
        showEditDialog(selectedRouteId);
      }
      else
        if (item.getItemId() == ViewIds.menuNewRoute)
        {
          pickCurrentRoute();
          return true;
        }
        else
          if (item.getItemId() == ViewIds.menuPlan)
          {
            // Plan the route or go direct.
            selectRoute(selectedRouteId);
            return true;
            
          }
          else
            
            if (item.getItemId() == ViewIds.menuDelete)
            {
            // delete route
              confirmDelete();
              return true;
              
            }
            else
              
              if (item.getItemId() == ViewIds.menuDone)
              {
                // return route to the calling activity
                finishWithRoute(selectedRouteId);
                return true;
              }
              else
                
                
                if (item.getItemId() == ViewIds.menuPoints)
                {
                  
                  // show route's point list
                  showRoutePoints(this.selectedRouteId);
                  return true;
                  
                }
              
                else
                
                
                if (item.getItemId() == ViewIds.menuRecord)
                {
                  // toggle recording
                  toggleRecording(selectedRouteId);
                  return true;
                  
                }
                
                else
                if (item.getItemId() == ViewIds.menuExport)
                {
                  exportGpx(selectedRouteId);
                  return true;
                }
                else
                   if (item.getItemId() == ViewIds.menuCopy)
                {
                  copyRoute(selectedRouteId);
                  return true;
                }
     
    return super.onOptionsItemSelected(item);
  }

  /**
   * The navigator is fetched once, when the adapter is built, so rows are compared against that
   * tracker for the adapter's whole life.
   */
  private class RouteAdapter
      extends
          ArrayAdapter<Route>
  {
    private RouteTracker tracker;
    
    public RouteAdapter(
        Context context,
        int textViewResourceId,
        ArrayList<Route> items)
    {
      super(context, textViewResourceId, items);
      WaypointManager rteMgr = WaypointManager.getInstance();
      this.tracker = rteMgr.getNavigator();
    }

    /**
     * Kept in the row's tag so a recycled row skips looking up its child views again.
     */
    private class ViewHolder
    {
      CheckBox checkBox;
      TextView nameView;
      TextView timeView;
      TextView distanceView;
      TextView pointsView;
    }

    @Override
    public View getView(
        int position,
        View convertView,
        ViewGroup parent)
    {
      ViewHolder holder;
      View v = null;
      if (convertView == null)
      {
        LayoutInflater vi = (LayoutInflater) RouteListFragment.this.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        v = vi.inflate(LayoutIds.routeListItem, null);
        holder = new ViewHolder();
        holder.checkBox = (CheckBox)v.findViewById(ViewIds.itemChecked);
        holder.nameView = (TextView) v.findViewById(ViewIds.itemName);

        holder.timeView = (TextView) v.findViewById(ViewIds.itemTime);
        holder.distanceView = (TextView)v.findViewById(ViewIds.itemDistance);
        holder.pointsView = (TextView)v.findViewById(ViewIds.itemPoints);
        v.setTag(holder);
        
        // Attached only when a row is first inflated. Recycled rows show other routes, so the
        // listener reads the route from the checkbox tag, which each bind sets, instead of
        // capturing one.
        holder.checkBox.setOnClickListener(new View.OnClickListener()
        {
          @Override
          public void onClick(
              View v)
          {
            CheckBox showRte = (CheckBox)v;
            Route rte = (Route)showRte.getTag();
            rte.setVisible(showRte.isChecked());
          }
        });

      }
      else
      {
        v = convertView;
        holder = (ViewHolder) v.getTag();
      }

      Route o = this.getItem(position);

      int textColor = Color.WHITE;
      if (tracker!=null)
      {
        // Compared by reference; the row of the route the tracker holds is drawn green and all
        // others white.
        if (tracker.getRoute() == o)
        {
          textColor = Color.GREEN;
        }
      }
      
      holder.nameView.setTextColor(textColor);
      // The row layout may lack a time view, so every use of it is null-checked.
      if (holder.timeView!=null)
      {
        holder.timeView.setTextColor(textColor);
      }
      holder.distanceView.setTextColor(textColor);
      holder.pointsView.setTextColor(textColor);

      String s = o.getName();
      // An empty name is shown as the unnamed-route string, but the route's own name is not
      // changed.
      if (s.length()==0)
      {
        Resources res = RouteListFragment.this.getActivity().getResources();
        s = res.getString(ResourceIds.unnamedRoute);
      }
      
      holder.nameView.setText(s);
      // The placeholder stays when fillStats reports no value.
      holder.distanceView.setText("---");
      Accumulator acc = new Accumulator();
      if (o.fillStats(acc))
      {
        holder.distanceView.setText(UnitConverter.formatValue(acc.getValue(), distanceLargeUnit, distanceSmallUnit ));
      }
      if (holder.timeView!=null)
      {
        java.text.DateFormat df_time = android.text.format.DateFormat.getTimeFormat (getContext());
        java.text.DateFormat df_date = android.text.format.DateFormat.getDateFormat(getContext());
        java.text.DateFormat df_dt = java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.SHORT, java.text.DateFormat.SHORT);
        Date dt = new Date (o.getLastUsed());
        // Date and time use the device's locale formats, joined by one space.
        holder.timeView.setText(df_date.format(dt)+" "+df_time.format(dt));  
        
        
      }
      
      holder.pointsView.setText(String.valueOf(o.getPointCount()));
      // Bound before the tag, and setChecked does not trigger the click listener.
      holder.checkBox.setChecked(o.getState() == 1);
      holder.checkBox.setTag(o);

      // prevent stealing click events from the listview
      holder.nameView.setClickable(false);
      holder.nameView.setFocusable(false);
      if (holder.timeView!=null)
      {
        holder.timeView.setClickable(false);
        holder.timeView.setFocusable(false);
        
      }
      holder.distanceView.setClickable(false);
      holder.distanceView.setFocusable(false);
      holder.pointsView.setClickable(false);
      holder.pointsView.setFocusable(false);
      return v;
    }

  }

  /**
   * Orders routes by last-used time, newest first, for the initial sort and after a copy.
   */
  private class RouteTimeComparator
      implements
          Comparator<Route>
  {

    // show latest route at front.
    @Override
    public int compare(
        Route lhs,
        Route rhs){
      if (lhs == rhs)
      {
        return 0;
      }
      else
      {
        // Arguments are reversed for descending order. With lhs at 100 and rhs at 200, 200
        // compared with 100 gives 1, so lhs goes after rhs.
        return  Long.valueOf(rhs.getLastUsed()).compareTo(lhs.getLastUsed()) ;
      }
    }

  }

  /**
   * Only the selection survives recreation; onActivityCreated reads it back and treats a missing
   * or empty value as no selection.
   */
  @Override
  public void onSaveInstanceState(
      Bundle outState)
  {
    super.onSaveInstanceState(outState);

    if (selectedRouteId != null)
    {
      outState.putString("SelectedRteGUID", selectedRouteId.toString());
    }
  }


  /**
   * On a fresh start with a selection, this first resume opens the points view and does not bind.
   * Later resumes bind the service.
   */
  @Override
  public void onResume()
  {
    super.onResume();
  
    if (needsRefresh && (selectedRouteId!=null))
    {
      this.showRoutePoints(selectedRouteId);
    }
    else
    {
      // bind to service
      serviceConnection = new ServiceConnection()
      {

        @Override
        public void onServiceConnected(
            ComponentName className,
            IBinder service_IBinder)
        {
          // the service is bound; keep a reference to it.
          service = ((StService.LocalBinder) service_IBinder).getService();
          
        }

        @Override
        public void onServiceDisconnected(
            ComponentName className)
        {
          // the connection to the service was lost.
          service = null;
        }

      };
      // BIND_AUTO_CREATE starts the service if it is not already running.
      this.getActivity().bindService(new Intent(getActivity(), StService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }
  }

  /**
   * Unbinding a connection that was never registered throws, so any exception here is ignored.
   */
  @Override
  public void onDestroy()
  {
    if (serviceConnection != null)
    {
      // clean up service connection

      try
      {
        getActivity().unbindService(serviceConnection);
      }
      catch (Exception ex)
      {
        // ok, we simply could not unbind.
      }

    }

    super.onDestroy();
  }

  /**
   * Records the clicked route, checks its row and rebuilds the menu so items enable. In two-pane
   * the points show at once; in single pane they wait for the points menu item.
   */
  @Override
  public void onListItemClick(
      ListView l,
      View v,
      int position,
      long id)
  {
    Route rte = (Route) l.getItemAtPosition(position);
    selectedRouteId = (rte!=null)?rte.getId():null;
    l.setItemChecked(position, true);
    ActivityCompat.invalidateOptionsMenu(getActivity());
    if (twoPane)
    {
      this.showRoutePoints(selectedRouteId);
    }
  }


  
  /**
   * Public, so a caller may restore arguments before onActivityCreated, which then skips reading
   * them again. A malformed GUID string makes UUID.fromString throw. Without arguments it still
   * sets stateRestored, and the format and unit fields stay null.
   */
  public void restoreArguments()
  {
    // recover state elements that alter the fragment's looks.
    Bundle args = this.getArguments();
    if (args != null)
    {
      // Load any saved values from the bundle
      UUID id = null;
      String s = args.getString("RteGUID");
      id = (s != null) ? UUID.fromString(s) : null;
      this.selectedRouteId = id;

      id = null;
      s = args.getString("ActiveGUID");
      id = (s != null) ? UUID.fromString(s) : null;
      this.activeRouteId = id;

      // Format code 0 is the default when the argument is absent.
      this.positionFormat = AngleFormatter.FormatType.fromCode(args.getInt("PosFormat", 0));
      this.positionValid = args.getBoolean("PosValid",true);
      this.distanceLargeUnit = UnitConverter.Unit.fromCode(args.getInt("UnitDistLarge", UnitConverter.Unit.KM.getCode()));
      this.distanceSmallUnit = UnitConverter.Unit.fromCode(args.getInt("UnitDistSmall", UnitConverter.Unit.M.getCode()));

    }
    this.stateRestored = true;
  }

  /**
   * Setup has to run in order: the layout decides two-pane, the arguments fill activeRouteId, the
   * adapter is built and sorted, and only then is the selection chosen and scrolled into view.
   */
  @Override
  public void onActivityCreated(
      Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);
    
    Resources res = getActivity().getResources();
    ActionBar actions = this.actionBar();
    actions.setTitle(res.getString(ResourceIds.routesTitle));
    
    View pane = getActivity().findViewById(ViewIds.routePointsPane);
    twoPane = (pane!=null);
    
    LayoutInflater inflater = getActivity().getLayoutInflater();
    View emptyView = inflater.inflate(LayoutIds.emptyList, null);
    TextView emptyText = (TextView) emptyView.findViewById(ViewIds.emptyText);
    ((ViewGroup)(getListView().getParent())).addView(emptyView);
    emptyText.setText(res.getString(ResourceIds.noRoutes));
    getListView().setEmptyView(emptyView);

    // A transparent cache hint keeps scrolled rows from drawing over a solid colour.
    getListView().setCacheColorHint(0x00000000);

    this.needsRefresh = false;

    if (!stateRestored)
    {
      // fetch values from arguments
      this.restoreArguments();
      if (savedInstanceState == null)
      {
        needsRefresh = true;
      }

    }
    
    // find route manager
    this.routeManager = WaypointManager.getInstance();
    if (this.routeManager == null)
    {
      // no route manager available
      getActivity().finish();
    }
    else
    {
      ArrayList<Route> rtes = this.routeManager.getRoutes();
      
      // create adapter
      this.routeAdapter = new RouteAdapter(
          getActivity(),
          LayoutIds.routeListItem,
          rtes);
      // sort by date
      this.routeAdapter.sort(new RouteTimeComparator());
      
      this.setListAdapter(this.routeAdapter);
      getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
      getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
      {

        @Override
        public boolean onItemLongClick(
            AdapterView<?> parent,
            View view,
            int position,
            long id)
        {

          // show the edit dialog.
          Route rte = (Route)getListView().getItemAtPosition(position);
          showEditDialog(rte.getId());
          return true;

        }
      });
      // determine what to select, if anything.
      if (savedInstanceState != null)
      {
        // contains the currently selected route
        String s = savedInstanceState.getString("SelectedRteGUID");
        // restore if there
        selectedRouteId = (s == null || s.length() == 0) ? null : UUID.fromString(s);
      }
      else
      {
        // use previous selection from arguments
        if (this.activeRouteId!=null)
        {
          this.selectedRouteId = activeRouteId;
        }
        else
        {
          if (this.routeManager.findActiveRoute()!=null)
          {
            this.selectedRouteId = this.routeManager.findActiveRoute().getId();
          }
         }
      }

      // Drops an id that no longer matches a stored route, for example one deleted since it was
      // saved.
      if (routeManager.findRoute(selectedRouteId)==null)
      {
        // the selected route does not exist (anymore)
        selectedRouteId = null;
      }
      // Scrolls to the selection on a fresh start, and in two-pane also after recreation.
      // Otherwise an empty two-pane points pane is hidden.
      if ( (selectedRouteId!=null  && savedInstanceState == null) || (selectedRouteId!=null && twoPane))
      {
        // we have a route id, select route, scroll into view
        Route planned;
        planned = routeManager.findRoute(selectedRouteId);
        
        // Select new Route
        int index = routeAdapter.getPosition(planned);
        
          getListView().setItemChecked(index, true);
          int offset = 20; // space from top of enclosing list.
          // Puts the row 20 pixels below the top of the list rather than flush with it.
          getListView().setSelectionFromTop(index, offset);

      }
      else
      {
       if (twoPane)
       {
         if (pane.getVisibility()==View.VISIBLE)
         {
           pane.setVisibility(View.GONE);
         }

       }
      }
        
    }    
 
  }


  /**
   * Static so the framework can recreate it from its arguments alone. It edits the name and
   * last-used time of the route in "RteGUID", and on OK it tells the target fragment, which saves.
   */
  public static class EditRouteDialog
      extends
          DialogFragment
  {
    
    @Override
    public Dialog onCreateDialog(
        Bundle savedInstanceState)
    {
     
      Route rte = null;
      
      String s = this.getArguments().getString("RteGUID");
      if (s!=null)
      {
        rte = WaypointManager.getInstance().findRoute(UUID.fromString(s));          
      }
      LayoutInflater inflater = getActivity().getLayoutInflater();
      View v = inflater.inflate(LayoutIds.editRouteDialog, null);

      final EditText nm = (EditText)v.findViewById(ViewIds.editName);
      final DatePicker dt = (DatePicker)v.findViewById(ViewIds.editDate);
      final TimePicker tm = (TimePicker)v.findViewById(ViewIds.editTime);
      nm.setText(rte.getName());
      tm.setIs24HourView(true);
      // DatePicker and Calendar both count months from 0, so the month needs no shift.
      Calendar c = Calendar.getInstance();
      c.setTimeInMillis(rte.getLastUsed());
      dt.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
      tm.setCurrentHour(c.get(Calendar.HOUR_OF_DAY));
      tm.setCurrentMinute(c.get(Calendar.MINUTE));
      final Route e = rte;

      return new AlertDialog.Builder(getActivity(), ThemeResourceIds.dialogTheme)
          .setView(v)
          .setTitle(getResources().getString(ResourceIds.editRouteTitle))
          .setPositiveButton(
              ResourceIds.ok,
              new DialogInterface.OnClickListener()
              {

                @Override
                public void onClick(
                    DialogInterface dialog,
                    int which)
                {
                  
                  @SuppressWarnings("deprecation")
                  Calendar cal = new GregorianCalendar(dt.getYear(), dt.getMonth(), dt.getDayOfMonth(), tm.getCurrentHour(), tm.getCurrentMinute());
                  e.setLastUsed(cal.getTimeInMillis());
                  e.setName(nm.getText().toString());
                  // Calls the target directly with result 1 and no data, matching the check in the
                  // list fragment's onActivityResult.
                  EditRouteDialog.this.getTargetFragment().onActivityResult(EditRouteDialog.this.getTargetRequestCode(), 1, null);

               }
              })
          .setNegativeButton(
              ResourceIds.cancel,
              new DialogInterface.OnClickListener()
              {

                @Override
                public void onClick(
                    DialogInterface dialog,
                    int which)
                {
                  // on cancel, do nothing.
                }

              }).create();
      
    }
    @Override
    public void onDismiss(DialogInterface dialog)
    {
      super.onDismiss(dialog);
    }
  }
  /**
   * Resetting both flags makes this instance read its arguments and, on a fresh start, reopen the
   * selected route's points.
   */
  @Override
  public void onCreate(
      Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    this.setHasOptionsMenu(true);
    this.stateRestored = false;
    this.needsRefresh = true;
  }
  

  /**
   * Applies the same enable and title rules as onPrepareOptionsMenu to the freshly inflated menu.
   */
  @Override
  public void onCreateOptionsMenu(
      Menu menu,
      MenuInflater inflater)
  {
    inflater.inflate(MenuIds.routeList, menu);
    
    Resources res = this.getActivity().getResources();
    
    Route selectedRoute = (selectedRouteId!=null)?WaypointManager.getInstance().findRoute(selectedRouteId):null;
    
    Route active = WaypointManager.getInstance().findActiveRoute();
    
    MenuItem itmPlan = menu.findItem(ViewIds.menuPlan);
    
    // Plan is enabled with a selection or an active route. Its title reads stop when the selection
    // is the active route, or when nothing is selected but a route is active.
    itmPlan.setEnabled(selectedRouteId!=null || active !=null);
    
    if (selectedRouteId !=null)
    {
      if (active !=null && selectedRouteId.compareTo(active.getId())==0)
      {
        itmPlan.setTitle(res.getString(ResourceIds.stopRoute));
      }
      else
      {
        itmPlan.setTitle(res.getString(ResourceIds.planRoute));
      }
    }
    else if (active!=null)
    {
      itmPlan.setTitle(res.getString(ResourceIds.stopRoute));
    }
    
    MenuItem itmEdit = menu.findItem(ViewIds.menuEdit);
    itmEdit.setEnabled(selectedRouteId!=null);
    
    MenuItem itmDone = menu.findItem(ViewIds.menuDone);
    // Returning a route requires one with at least one point.
    itmDone.setEnabled(selectedRouteId!=null && selectedRoute!=null && selectedRoute.getPointCount()>0);
    
    MenuItem itmList = menu.findItem(ViewIds.menuPoints);
    // Hidden in two-pane, where a click already shows the points.
    itmList.setVisible(!twoPane);
    itmList.setEnabled(selectedRouteId!=null);
    
    MenuItem itmDel = menu.findItem(ViewIds.menuDelete);
    itmDel.setEnabled(selectedRouteId!=null);
    
    MenuItem itmExport = menu.findItem(ViewIds.menuExport);
    itmExport.setEnabled(selectedRouteId!=null);
    
    MenuItem itmCopy = menu.findItem(ViewIds.menuCopy);
    itmCopy.setEnabled(selectedRouteId!=null);
    
    MenuItem itmRec = menu.findItem(ViewIds.menuRecord);
    // Record can start only for a selected route with points and a valid position, or stop when
    // activeRouteId is set. For example, a selected route with 0 points and no activeRouteId
    // leaves it disabled.
    itmRec.setEnabled((selectedRouteId!=null && selectedRoute!=null && selectedRoute.getPointCount()>0 && this.positionValid) 
                       || activeRouteId != null);
    
    if (selectedRouteId !=null)
    {
      if ((activeRouteId!=null) && (activeRouteId.compareTo(selectedRouteId)==0))
      {
        itmRec.setTitle(res.getString(ResourceIds.stopRecording));
      }
      else
      {
        itmRec.setTitle(res.getString(ResourceIds.startRecording));
      }
    }
    else if (activeRouteId!=null)
    {
      itmRec.setTitle(res.getString(ResourceIds.stopRecording));
    }
    
  }
  
  /**
   * Handles only the edit dialog's request code 1 and result 1. getListView throws
   * IllegalStateException before the content view exists; the save still runs then.
   */
  @Override
  public void onActivityResult(
      int requestCode,
      int resultCode,
      Intent data)
  {
    if ((requestCode == 1) && (resultCode == 1))
    {
      try
      {
        ((RouteAdapter) this.getListView().getAdapter()).notifyDataSetChanged();
      }
      catch (IllegalStateException e)
      {
        // the fragment may not be ready yet to update its list.
        e.toString();
      }
      
      // force saving changes to persistent storage
      routeManager.saveRoutes();
    }

  }

  /**
   * Runs again after each invalidateOptionsMenu call, so the enabled states and titles follow the
   * latest selection and active route.
   */
  @Override
  public void onPrepareOptionsMenu(
      Menu menu)
  {
    
    Resources res = this.getActivity().getResources();
    
    Route selectedRoute = (selectedRouteId!=null)?WaypointManager.getInstance().findRoute(selectedRouteId):null;
    Route active = WaypointManager.getInstance().findActiveRoute();
    
    
    MenuItem itmPlan = menu.findItem(ViewIds.menuPlan);
    
    itmPlan.setEnabled(selectedRouteId!=null || active !=null);
    
    if (selectedRouteId !=null)
    {
      if (active !=null && selectedRouteId.compareTo(active.getId())==0)
      {
        itmPlan.setTitle(res.getString(ResourceIds.stopRoute));
      }
      else
      {
        itmPlan.setTitle(res.getString(ResourceIds.planRoute));
      }
    }
    else if (active!=null)
    {
      itmPlan.setTitle(res.getString(ResourceIds.stopRoute));
    }
    
    MenuItem itmEdit = menu.findItem(ViewIds.menuEdit);
    itmEdit.setEnabled(selectedRouteId!=null);
    
    MenuItem itmDone = menu.findItem(ViewIds.menuDone);
    itmDone.setEnabled(selectedRouteId!=null && selectedRoute!=null && selectedRoute.getPointCount()>0);
    
    MenuItem itmList = menu.findItem(ViewIds.menuPoints);
    itmList.setVisible(!twoPane);
    itmList.setEnabled(selectedRouteId!=null);
    
    MenuItem itmDel = menu.findItem(ViewIds.menuDelete);
    itmDel.setEnabled(selectedRouteId!=null);
    
    MenuItem itmExport = menu.findItem(ViewIds.menuExport);
    itmExport.setEnabled(selectedRouteId!=null);
    
    MenuItem itmCopy = menu.findItem(ViewIds.menuCopy);
    itmCopy.setEnabled(selectedRouteId!=null);
    
    MenuItem itmRec = menu.findItem(ViewIds.menuRecord);
    itmRec.setEnabled((selectedRouteId!=null && selectedRoute!=null && selectedRoute.getPointCount()>0 && this.positionValid) 
                       || activeRouteId != null);
    
    if (selectedRouteId !=null)
    {
      if ((activeRouteId!=null) && (activeRouteId.compareTo(selectedRouteId)==0))
      {
        itmRec.setTitle(res.getString(ResourceIds.stopRecording));
      }
      else
      {
        itmRec.setTitle(res.getString(ResourceIds.startRecording));
      }
    }
    else if (activeRouteId!=null)
    {
      itmRec.setTitle(res.getString(ResourceIds.stopRecording));
    }
  }
  

}
