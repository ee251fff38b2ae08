/*
 * Shows the points of one route, chosen by the "RteGUID" argument, as a single-choice list. Each
 * row gives the point's index, name, optional coordinates, leg distance, total distance and
 * bearing. Tapping a row stores it in selectedPoint and rebuilds the options menu, whose items act
 * on that point: rename it in RpParamsDialog, navigate to it, return it to the calling activity,
 * or delete it. A rename comes back through the target-fragment onActivityResult call with request
 * and result code 1, which redraws the list and saves the routes. The selected point's index is
 * kept across recreation under "SelectedRP".
 */
package app.route.ui;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NavUtils;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import app.fragment.BaseFragment;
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
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.seltefen.services.StService;

import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

import app.chartupdate.LayoutIds;
import app.chartupdate.MenuIds;
import app.chartupdate.ResourceIds;
import app.chartupdate.ViewIds;
import app.core.AngleFormatter;
import app.core.GeometryUtils;
import app.core.LatLng;
import app.core.UnitConverter;
import app.routing.Endpoint;
import app.waypoint.Route;
import app.waypoint.RoutePoint;
import app.waypoint.RouteTracker;
import app.waypoint.WaypointManager;
import app.util.Bearing;
import nmea.GpsFix;

public class RoutePointsFragment extends BaseFragment {

    private ListView listView;
    private RoutePointAdapter routePointAdapter;
    /**
     * Large and small distance units passed together to UnitConverter.formatValue for both
     * distance columns; read from the arguments, defaulting to KM and M.
     */
    private UnitConverter.Unit distLargeUnit;
    private UnitConverter.Unit distSmallUnit;
    /**
     * Coordinate format; its code also indexes AngleFormatter.FRACTION_DIGITS to pick how many
     * decimals each row shows.
     */
    private AngleFormatter.FormatType posFormat;
    /**
     * Gates the navigate action in both menu callbacks and in onOptionsItemSelected; defaults to
     * true when the argument is absent.
     */
    private boolean posValid;
    private Route route;
    /**
     * Null until onServiceConnected runs and again after a disconnect, so navigateToPoint must
     * cope with no fix.
     */
    private StService stService;
    private ServiceConnection serviceConnection;
    /**
     * The one row the user picked; null means no selection, which disables every point action in
     * the menu.
     */
    private RoutePoint selectedPoint;
    /**
     * True when the activity layout contains a detail_pane view; set in onActivityCreated.
     */
    private boolean hasDetailPane;

    /**
     * Renders RoutePoint rows using the fragment's unit and format fields, so it must not draw
     * before onActivityCreated has read the arguments.
     */
    private class RoutePointAdapter extends ArrayAdapter<RoutePoint> {

        /**
         * Read once when the adapter is built; the row highlight and the live-bearing choice
         * follow this navigator until a new adapter is created.
         */
        RouteTracker activeNav = WaypointManager.getInstance().getNavigator();

        public RoutePointAdapter(Context context, int resource, ArrayList<RoutePoint> objects) {
            super(context, resource, objects);
        }

        /**
         * Writes a bearing in radians into b and returns whether it is usable. An endpoint that is
         * missing or not STATUS_OK gives false. The navigator's next point takes its bearing from
         * the navigator. Any other point uses the heading of its arrival node, normalised by
         * positiveAngle.
         */
        private boolean fillBearing(RoutePoint p, Bearing b) {
            if (p.getEndpoint() == null || p.getEndpoint().getStatus() != Endpoint.STATUS_OK)
                return false;

            if (activeNav != null && p == activeNav.getNextItem()) {
                return activeNav.isBearingRadValid(b);
            }
            else {
                if (p.getEndpoint() != null && p.getEndpoint().getArrivalNode() != null) {
                    b.setRadians((float)GeometryUtils.positiveAngle(p.getEndpoint().getArrivalNode().getHeading()));
                    return true;
                }
            }

            return false;
        };


        /**
         * Returns -1.0 while no planned path reaches the point; callers test for that value. With
         * delta, the previous point's value is subtracted, giving the length of the leg.
         */
        private double getDistance(RoutePoint rp, boolean delta) {
            double  distance;

            if (rp.getEndpoint() != null && rp.getEndpoint().getArrivalNode() != null) {
                // The route distance travelled when the planned path reaches the point.
                distance = rp.getEndpoint().getArrivalNode().getDistanceTime().distance;

                RoutePoint previous = rp.getPreviousPoint();
                // If the previous point has no arrival node, nothing is subtracted and the leg
                // shows the running total. Example: arrival distances 3200 for the previous point
                // and 5000 for this one give a delta of 1800.
                if (delta && previous != null && previous.getEndpoint() != null && previous.getEndpoint().getArrivalNode() != null) {
                    distance -= previous.getEndpoint().getArrivalNode().getDistanceTime().distance;
                }
            }
            else {
                distance = -1.0d;
            }

            return distance;
        }

        /**
         * Reuses recycled rows through the RowHolder tag, then restyles and refills every field,
         * because a recycled row still holds the colours and texts of an earlier point.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View            theView;
            RowHolder       rowHolder;

            // Views are looked up once per inflated row and cached in the tag, so recycled rows
            // skip findViewById.
            if (convertView == null) {
                theView = ((LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(LayoutIds.route_point_row, null);
                rowHolder = new RowHolder();
                rowHolder.indexView = (TextView)theView.findViewById(ViewIds.row_index);
                rowHolder.nameView = (TextView)theView.findViewById(ViewIds.row_name);
                rowHolder.coordsView = (TextView) theView.findViewById(ViewIds.row_coords);
                rowHolder.deltaView = (TextView)theView.findViewById(ViewIds.row_delta);
                rowHolder.totalView = (TextView)theView.findViewById(ViewIds.row_total);
                rowHolder.bearingView = (TextView)theView.findViewById(ViewIds.row_bearing);
                theView.setTag(rowHolder);
            }
            else {
                theView = convertView;
                rowHolder = (RowHolder)theView.getTag();
            }

            RoutePoint  rp = getItem(position);
            int         nameColor;

            // highlight activeNav waypoint
            if (activeNav != null && activeNav.getRoute() == rp.getRoute() && rp == activeNav.getCurrentItem())
                nameColor = Color.GREEN;
            else
                nameColor = Color.WHITE;

            rowHolder.indexView.setTextColor(nameColor);
            rowHolder.nameView.setTextColor(nameColor);
            // The row layout may lack a coordinates view, so every use of coordsView is
            // null-checked.
            if (rowHolder.coordsView != null) {
                rowHolder.coordsView.setTextColor(nameColor);
            }
            rowHolder.deltaView.setTextColor(nameColor);
            rowHolder.totalView.setTextColor(nameColor);
            rowHolder.bearingView.setTextColor(nameColor);

            Resources res = getActivity().getResources();
            // Shown one-based: the point with index 0 is listed as "1".
            String indexStr = String.valueOf(rp.getIndex() + 1);
            String nameStr;

            // Unnamed points off the fairways get a placeholder name in a dimmed colour: a
            // lighter green on the active point, grey elsewhere.
            if (rp.getName(false).isEmpty()) {
                if (rp.getFairway() == null) {
                    String defaultName = res.getString(ResourceIds.unnamed_point);
                    // nameColor was just set to GREEN or WHITE, so this test tells whether the row
                    // belongs to the navigator's current point.
                    if (nameColor == Color.GREEN)
                        nameColor = Color.rgb(170, 255, 170);
                    else
                        nameColor = Color.rgb(102, 102, 102);

                    rowHolder.nameView.setTextColor(nameColor);
                    nameStr = defaultName;
                }
                else {
                    // An unnamed point on a fairway is labelled with the fairway's short
                    // description at the point's scale.
                    nameStr = rp.getFairway().describeShort(rp.getScale(), false);
                }
            }
            else {
                nameStr = rp.getName(false);
                if (rp.getFairway() != null) {
                    // A named point on a fairway shows both, as "name (fairway description)".
                    nameStr = nameStr + " (" + rp.getFairway().describeShort(rp.getScale(), false) + ')';
                }
            }

            rowHolder.indexView.setText(indexStr);
            rowHolder.nameView.setText(nameStr);
            if (rowHolder.coordsView != null) {
                LatLng ll = rp.getLatLng();
                // Latitude is limited to ±90 with N/S suffixes; longitude wraps at 180 with E/W
                // suffixes.
                String lat = AngleFormatter.format(ll.lat, AngleFormatter.FRACTION_DIGITS[posFormat.getCode()], 'N', 'S', posFormat, AngleFormatter.WrapMode.AWMLIMIT90);
                String lng = AngleFormatter.format(ll.lng, AngleFormatter.FRACTION_DIGITS[posFormat.getCode()], 'E', 'W', posFormat, AngleFormatter.WrapMode.AWMWRAP180);
                rowHolder.coordsView.setText(lat + " / " + lng);
            }

            Bearing b = new Bearing();
            String bearingStr;
            // Radians become whole degrees: 1.5708 × 57.29578 ≈ 90 is shown as "90°". "---" marks
            // a point with no usable bearing.
            if (fillBearing(rp, b))
                bearingStr = String.format(Locale.getDefault(), "%.0f", b.getRadians() * 57.29578F) + "\u00B0";
            else
                bearingStr = "---";

            String deltaStr;
            String totalStr;
            double value = getDistance(rp, true);
            // getDistance returns -1.0 when the planned path does not reach the point, and only
            // larger values are formatted.
            if (value > -1.0d)
                deltaStr = UnitConverter.formatValue(value, distLargeUnit, distSmallUnit);
            else
                deltaStr = "---";

            value = getDistance(rp, false);
            if (value > -1.0d)
                totalStr = UnitConverter.formatValue(value, distLargeUnit, distSmallUnit);
            else
                totalStr = "---";

            rowHolder.deltaView.setText(deltaStr);
            rowHolder.totalView.setText(totalStr);
            rowHolder.bearingView.setText(bearingStr);

            // The child views are made non-clickable and non-focusable so taps and long presses go
            // to the ListView's item listeners.
            rowHolder.indexView.setClickable(false);
            rowHolder.indexView.setFocusable(false);
            rowHolder.nameView.setClickable(false);
            rowHolder.nameView.setFocusable(false);
            rowHolder.deltaView.setClickable(false);
            rowHolder.deltaView.setFocusable(false);
            rowHolder.totalView.setClickable(false);
            rowHolder.totalView.setFocusable(false);
            rowHolder.bearingView.setClickable(false);
            rowHolder.bearingView.setFocusable(false);
            if (rowHolder.coordsView != null) {
                rowHolder.coordsView.setClickable(false);
                rowHolder.coordsView.setFocusable(false);
            }
            return theView;
        }
    }

    private class RowHolder {
        public TextView indexView;
        public TextView nameView;
        public TextView coordsView;
        public TextView deltaView;
        public TextView totalView;
        public TextView bearingView;
    }

    private ActionBar getActivityActionBar() {
        return getActivity().getActionBar();
    }

    /**
     * The check mark is cleared while selectedPoint is still in the list, because its position
     * cannot be found once the point is removed. The removal is then saved, the selection is
     * dropped and the list is redrawn. The menu is not rebuilt here.
     */
    private void removeRoutePoint(UUID guid, int index) {
        if (guid == null)
            return;

        Route r = WaypointManager.getInstance().findRoute(guid);
        if (r != null) {
            int listIndex = routePointAdapter.getPosition(selectedPoint);
            listView.setItemChecked(listIndex, false);
            r.removePoint(index);
            WaypointManager.getInstance().saveRoutes();
            selectedPoint = null;
            routePointAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Works in three cases. With no navigator it starts navigation at rp. With a navigator on a
     * different route (compared by route id) it stops that navigator and starts a new one. On the
     * same route it moves the navigator's current point to rp, passing the service's fix, which is
     * null when the service is not bound. In every case the activity then finishes.
     */
    private void navigateToPoint(RoutePoint rp) {

        WaypointManager wptManager = WaypointManager.getInstance();

        // get current nav data
        GpsFix navData = null;
        if (stService != null) {
            navData = stService.getNavData();
        }

        if (wptManager.getNavigator() != null) {
            if (wptManager.getNavigator().getRoute().getId().compareTo(rp.getRoute().getId()) != 0) {
                wptManager.stopNavigation();
                wptManager.startNavigation(rp, System.currentTimeMillis());
            }
            else {
                wptManager.getNavigator().setCurrentItem(navData, rp, true);
            }
        }
        else {
            wptManager.startNavigation(rp, System.currentTimeMillis());
        }

        getActivity().finish();
    }

    private void showRoutePointParams(UUID guid, int rpIndex) {
        RoutePointsFragment.openRpParamsDialog(getFragmentManager(), this, guid, rpIndex);
    }

    /**
     * Static so other screens can open the rename dialog. The route id goes in as a string and the
     * point index as an int. The dialog is shown only when the route has a point at rpIndex.
     * Request code 1 is the value onActivityResult checks for.
     */
    public static void openRpParamsDialog(FragmentManager manager, BaseFragment parent, UUID guid, int rpIndex) {
        if (guid == null)
            return;

        Route   r = WaypointManager.getInstance().findRoute(guid);
        // Check if requested rpIndex is valid
        if (r.getPoint(rpIndex) != null) {
            RpParamsDialog dialog = new RpParamsDialog();
            Bundle args = new Bundle();
            args.putString("RteGUID", guid.toString());
            args.putInt("RPIndex", rpIndex);
            dialog.setArguments(args);
            // target fragment receives the save result
            if (parent != null) {
                dialog.setTargetFragment(parent, 1);
            }
            dialog.show(manager, "editRpParams");
        }
    }

    /**
     * Marks the point's route active, then hands the route id and point index back to the calling
     * activity with result code 3 under "RteManagerResult" and finishes.
     */
    private void returnRoutePointResult(RoutePoint rp) {
        if (rp != null) {
            Route   r = WaypointManager.getInstance().findRoute(rp.getRoute().getId());

            if (!r.isActive()) {
                r.setActive(true);
            }
            Intent resultIntent = new Intent();
            resultIntent.putExtra("RteManagerResult", 3);
            resultIntent.putExtra("RteManagerRoute", r.getId().toString());
            resultIntent.putExtra("RteManagerRoutePoint", rp.getIndex());
            getActivity().setResult(Activity.RESULT_OK, resultIntent);
            getActivity().finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // connect service
        serviceConnection = new ServiceConnection() {
            // The binder is the service's local binder, which gives direct access to the service
            // object.
            public void onServiceConnected(ComponentName className, IBinder service) {
                StService.LocalBinder   mLocalBinder = (StService.LocalBinder)service;
                stService = mLocalBinder.getService();
            }

            public void onServiceDisconnected(ComponentName className) {
                stService= null;
            }
        };

        // Binds on every resume; the matching unbind is in onStop.
        getActivity().bindService(new Intent(getActivity(), StService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onStop() {
        getActivity().unbindService(serviceConnection);
        super.onStop();
    }

    /**
     * Must run before the list draws: it reads the unit and format arguments the adapter uses,
     * builds the adapter over the route's own point list, and then restores the selection.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Resources   res = getActivity().getResources();

        ActionBar   bar = getActivityActionBar();
        bar.setTitle(res.getString(ResourceIds.route_points_title));

        // determine if detail pane is visible
        hasDetailPane = (getActivity().findViewById(ViewIds.detail_pane) != null);

        // set up list view
        listView = (ListView) getView().findViewById(ViewIds.route_point_list);
        listView.setEmptyView(getView().findViewById(ViewIds.route_point_list_empty));

		listView.setCacheColorHint(0);

        WaypointManager wptManager = WaypointManager.getInstance();

        // get arguments
        Bundle  args = getArguments();
        if (args != null) {
            posFormat = AngleFormatter.FormatType.fromCode(args.getInt("PosFormat", 0));
            posValid = args.getBoolean("PosValid", true);
            distLargeUnit = UnitConverter.Unit.fromCode(args.getInt("UnitDistLarge", UnitConverter.Unit.KM.getCode()));
            distSmallUnit = UnitConverter.Unit.fromCode(args.getInt("UnitDistSmall", UnitConverter.Unit.M.getCode()));

            route = wptManager.findRoute(UUID.fromString(args.getString("RteGUID")));
            if (route != null) {
                routePointAdapter = new RoutePointAdapter(getActivity(), LayoutIds.route_point_item, route.getPoints());
                listView.setAdapter(routePointAdapter);
                // Single choice mode lets setItemChecked keep at most one row highlighted.
                listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // get selected items
                        selectedPoint = (RoutePoint)parent.getItemAtPosition(position);
                        ((ListView)parent).setItemChecked(position, true);
                        // Rebuilding the options menu calls onPrepareOptionsMenu, which re-enables
                        // the actions now that a point is selected.
                        ActivityCompat.invalidateOptionsMenu(getActivity());
                    }
                });

                // A long press opens the rename dialog for that point without changing the
                // selection. Returning true consumes the press, so no click follows.
                listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                        RoutePoint rp = (RoutePoint)listView.getItemAtPosition(position);
                        showRoutePointParams(rp.getRoute().getId(), rp.getIndex());
                        return true;
                    }
                });
            }
        }

        // select current waypoint
        RouteTracker    navigator = wptManager.getNavigator();

        // A saved selection takes priority; otherwise, when the navigator is on this route, its
        // current point is selected. A stored index of -1 means no point was selected. The chosen
        // row is scrolled 20 pixels below the top.
        if (savedInstanceState != null && route != null) {
            int rpIndex = savedInstanceState.getInt("SelectedRP", -1);
            selectedPoint = (rpIndex == -1 ? null : route.getPoint(rpIndex));
            // select item in list control
            int listIndex = routePointAdapter.getPosition(selectedPoint);
            listView.setItemChecked(listIndex, true);
            listView.setSelectionFromTop(listIndex, 20);
        }
        else if (navigator != null && navigator.getRoute() == route ) {
            selectedPoint = navigator.getCurrentItem();
            // select item in list control
            int listIndex = routePointAdapter.getPosition(selectedPoint);
            listView.setItemChecked(listIndex, true);
            listView.setSelectionFromTop(listIndex, 20);
        }

        TextView    rNameView = (TextView)getView().findViewById(ViewIds.route_name);
        if (route != null)
            rNameView.setText("Route: " + route.getName());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Matches the request code set in openRpParamsDialog and the result code sent by the
        // dialog's OK button.
        if (requestCode == 1 && resultCode == 1) {
            RoutePointAdapter   adapter = (RoutePointAdapter)listView.getAdapter();
            adapter.notifyDataSetChanged();
            WaypointManager.getInstance().saveRoutes();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // disable/enable appropriate menu items
        inflater.inflate(MenuIds.route_points, menu);
        // Applies the same enabling rules as onPrepareOptionsMenu so the first menu built is
        // already correct.
        menu.findItem(ViewIds.menu_navigate).setEnabled(selectedPoint != null && posValid);
        menu.findItem(ViewIds.menu_edit_params).setEnabled(selectedPoint != null);
        menu.findItem(ViewIds.menu_select).setEnabled(selectedPoint != null);
        menu.findItem(ViewIds.menu_delete).setEnabled(selectedPoint != null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LayoutIds.route_points, container, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The home button performs up navigation instead of acting on the selected point.
        if (item.getItemId() == android.R.id.home) {
            NavUtils.navigateUpFromSameTask(getActivity());
            return true;
        }

        // Each point action also requires a selection, and navigate also requires posValid, so a
        // stale menu cannot act on a null point.
        if (selectedPoint != null && item.getItemId() == ViewIds.menu_edit_params) {
            showRoutePointParams(selectedPoint.getRoute().getId(), selectedPoint.getIndex());
            return true;
        }
        // navigate to selected point
        if (selectedPoint != null && posValid && item.getItemId() == ViewIds.menu_navigate) {
            navigateToPoint(selectedPoint);
            return true;
        }

        // return selected point to caller
        if (selectedPoint != null && item.getItemId() == ViewIds.menu_select) {
            returnRoutePointResult(selectedPoint);
            return true;
        }

        if (selectedPoint != null && item.getItemId() == ViewIds.menu_delete) {
            removeRoutePoint(selectedPoint.getRoute().getId(), selectedPoint.getIndex());
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        menu.findItem(ViewIds.menu_navigate).setEnabled(selectedPoint != null && posValid);
        menu.findItem(ViewIds.menu_edit_params).setEnabled(selectedPoint != null);
        menu.findItem(ViewIds.menu_select).setEnabled(selectedPoint != null);
        menu.findItem(ViewIds.menu_delete).setEnabled(selectedPoint != null);
    }

    @Override
    public void onSaveInstanceState(Bundle outBundle) {
        // The key is written only when a point is selected; restoring then reads the default -1
        // and selects nothing.
        super.onSaveInstanceState(outBundle);

        // save property values
        if (selectedPoint != null)
            outBundle.putInt("SelectedRP", selectedPoint.getIndex());
    }

    /**
     * Static so the fragment manager can recreate it from its arguments. It edits the name of the
     * point found from "RteGUID" and "RPIndex". When the route or point is missing the edit box
     * stays empty and OK changes nothing. OK either notifies the target fragment, which saves the
     * routes, or saves them directly. Cancel changes nothing.
     */
    public static class RpParamsDialog extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            String      guidStr = getArguments().getString("RteGUID");
            int         rpIndex = getArguments().getInt("RPIndex");
            Route       route = (guidStr != null ? WaypointManager.getInstance().findRoute(UUID.fromString(guidStr)) : null);
            final RoutePoint   rp = route != null ? route.getPoint(rpIndex) : null;

            LayoutInflater  inflater= getActivity().getLayoutInflater();

            View paramLayout = inflater.inflate(LayoutIds.route_point_params, null);
            final EditText  nameEdit = (EditText)paramLayout.findViewById(ViewIds.point_name);
            if (rp != null) {
                nameEdit.setText(rp.getName(false));
            }

            return new AlertDialog.Builder(getActivity())
                    .setView(paramLayout)
                    .setTitle(getResources().getString(ResourceIds.point_params_title))
                    .setPositiveButton(ResourceIds.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if (rp != null) {
                                rp.setName(nameEdit.getText().toString());
                            }
                            // Check if attached from a Fragment
                            if (getTargetFragment() != null) {
                                getTargetFragment().onActivityResult(getTargetRequestCode(), 1, null);
                            }
                            else {
                                WaypointManager.getInstance().saveRoutes();
                            }
                        }
                    }
                    )
                    .setNegativeButton(ResourceIds.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // User cancelled the dialog
                        }
                    }
                    )
                    .create();
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
        }
    }
}
