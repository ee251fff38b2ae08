/*
 * Shows every waypoint from the shared WaypointManager in a multiple-choice list, sorted by
 * distance from a given position or by title, with active and draggable items placed first. A
 * single selection (selectedGuid) drives the options menu, and the list's checked rows can hold
 * several waypoints for delete and export. Details open in the activity's details_frame when the
 * layout has one; otherwise WptsActivity is started. Select and navigate actions end the hosting
 * activity with a result intent carrying WptManagerResult 1 or 2 and the waypoint UUID.
 * onActivityCreated must call readArguments before the adapter is built and sorted, because the
 * sort choice and the checked row depend on location and selectedGuid.
 */
package app.route.ui;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NavUtils;
import androidx.fragment.app.FragmentTransaction;
import app.fragment.BaseFragment;
import app.fragment.BaseListFragment;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.seltefen.stwingpsmarinelibrary.WptsActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.UUID;

import app.chartupdate.LayoutIds;
import app.chartupdate.MenuIds;
import app.chartupdate.ResourceIds;
import app.chartupdate.ViewIds;
import app.core.AngleFormatter;
import app.core.GeoUtils;
import app.core.UnitConverter;
import app.geo.GeoPoint;
import gpxio.GpxWriter;
import gpx.GpxDocument;
import gpx.GpxWaypoint;
import app.waypoint.OverlayItem;
import app.waypoint.WaypointManager;

/**
 * Position, units and format come from the fragment arguments. selectedGuid names one waypoint for
 * the menu actions, while the ListView's checked positions may hold several rows for delete and
 * export.
 */
@SuppressWarnings("deprecation")
public class WaypointListFragment2 extends BaseListFragment  {
    /**
     * Null when the arguments carried no position; then the distance column is blank and distance
     * sorting falls back to sorting by name.
     */
    private GeoPoint location;

    /**
     * Scratch point shared by getView and DistanceComparator so no point is allocated per row or
     * per comparison; each use writes it before reading it, so it holds no lasting value.
     */
    private GeoPoint scratchPoint = new GeoPoint(0,0);
    /**
     * Large and small unit pair passed to UnitConverter.formatValue and forwarded unchanged to the
     * detail view.
     */
    private UnitConverter.Unit unitLarge, unitSmall;
    private AngleFormatter.FormatType posFormat;
    /**
     * Set in onActivityCreated or loadWaypoints; stopNavigation and deleteSelected act on it
     * directly.
     */
    private WaypointAdapter adapter;
    /**
     * UUID of the row checked by the latest click, or of the only row left checked after an
     * uncheck; null when no single row can be chosen.
     */
    private UUID selectedGuid = null;
    private WaypointManager wptManager;
    /**
     * True when the activity layout contains details_frame, detected in onActivityCreated.
     */
    private boolean twoPane;
    /**
     * Holds a row's child views in the row's tag so a recycled row skips the findViewById lookups.
     */
    private class ViewHolder {
        public ImageView iconView;
        public TextView nameView;
        public TextView descView;
        public TextView distanceView;
    }

    private static final int SORT_DISTANCE = 1;
    private static final int SORT_NAME = 2;
    /**
     * Changed only through setSortMode, which re-sorts the list when the mode differs.
     */
    private int sortMode = SORT_DISTANCE;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set fragment to provide its own menu, so we can hide/show menu entries depending
        // on e.g. whether there is a valid selection
        setHasOptionsMenu(true);
    }

    /**
     * The custom adapter to display a list of waypoints in a list.
     *
     * Because the list item needs some styling and icon conversion, the base implementation
     * is not used and an implementation in this class is given.
     */
    private class WaypointAdapter extends ArrayAdapter<OverlayItem> {
        public WaypointAdapter(Context context, int textViewResourceId, ArrayList<OverlayItem> list) {
            super(context, textViewResourceId, list);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled convertView already carries its ViewHolder; only a new row is inflated
            // and gets a holder attached.
            View v = convertView;
            ViewHolder holder;

            if (v==null)
            {
                LayoutInflater vi = (LayoutInflater)getActivity().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(LayoutIds.listing_waypoint, null);

                holder = new ViewHolder();
                holder.iconView = (ImageView)v.findViewById(ViewIds.waypoint_icon);
                holder.nameView = (TextView)v.findViewById(ViewIds.waypoint_name);
                holder.descView = (TextView)v.findViewById(ViewIds.waypoint_desc);
                holder.distanceView = (TextView)v.findViewById(ViewIds.waypoint_distance);

                // Ensure that we can select the empty portion of a list item, but not any of the views within it
                LinearLayout ll = (LinearLayout)v.findViewById(ViewIds.waypoint_item);
                ll.setClickable(false);

                v.setTag(holder);
            }
            else
                holder = (ViewHolder)v.getTag();

            OverlayItem item = getItem(position);

            // Mark the selected waypoint in the list
            int textColor;
            // The highlight follows the manager's selected waypoint, not this fragment's
            // selectedGuid. Colors are set for every row, because a recycled row may still carry
            // green from a previous item.
            if (wptManager.getSelectedWaypoint() != null && item.getUuid().compareTo(wptManager.getSelectedWaypoint().getUuid()) == 0)
                textColor = Color.GREEN;
            else
                textColor = Color.WHITE;
            holder.nameView.setTextColor(textColor);
            holder.descView.setTextColor(textColor);
            holder.distanceView.setTextColor(textColor);

            holder.iconView.setImageDrawable(item.getMarker().getIcon());
            holder.iconView.setScaleType(ScaleType.FIT_CENTER);
            String title = item.getTitle();
            String desc = item.getInfo();
            // With both title and info empty the marker's own title is shown and the description
            // line is hidden; if only the title is empty the unnamed_waypoint string is used
            // instead.
            if (title.length()==0 && desc.length()==0) {
                holder.nameView.setText(item.getMarker().getTitle());
                holder.nameView.setVisibility(View.VISIBLE);
                holder.descView.setVisibility(View.GONE);
            } else {
                if (item.getTitle().length()==0)
                    title = getActivity().getResources().getString(ResourceIds.unnamed_waypoint);
                holder.nameView.setText(title);
                holder.descView.setText(desc);
                holder.nameView.setVisibility(View.VISIBLE);
                // The description line is hidden when empty, so a titled waypoint without info
                // takes a single line.
                holder.descView.setVisibility(desc.length()==0 ? View.GONE : View.VISIBLE);
            }

            // Appended after the name text is set, so the " (*nav*)" suffix applies in both
            // branches above, including the marker-title case.
            if (item.isActive())
                holder.nameView.setText(holder.nameView.getText()+" (*nav*)");

            if (location!=null) {
                // Item coordinates are radians; multiplying by 57.29577951308232 (180/π) gives
                // degrees and by 1,000,000 gives integer microdegrees. Example: 0.5 rad becomes
                // 28.64788975654116 degrees, then 28647889 after the int cast truncates.
                scratchPoint.setMicroDegrees((int)(item.getLatitude()*57.29577951308232*1000000), (int)(item.getLongitude()*57.29577951308232*1000000));
                // The distance is rendered with the unit pair read from the arguments; without a
                // location the column is cleared so a recycled row shows no stale value.
                holder.distanceView.setText(UnitConverter.formatValue(location.distanceTo(scratchPoint), unitLarge, unitSmall));
            } else
                holder.distanceView.setText("");
            // The child views are made non-clickable and non-focusable so a tap goes to the row
            // and toggles its checked state.
            holder.nameView.setClickable(false);
            holder.nameView.setFocusable(false);
            holder.descView.setClickable(false);
            holder.descView.setFocusable(false);
            holder.distanceView.setClickable(false);
            holder.distanceView.setFocusable(false);
            return v;
        }
    }

    /**
     * Orders active items first, then draggable items, then by ascending distance from location.
     * With no location every pair compares equal, but refreshList picks NameComparator in that
     * case.
     */
    private class DistanceComparator implements Comparator<OverlayItem> {
        @Override
        public int compare(OverlayItem obj1, OverlayItem obj2) {
            if (obj1==obj2 || location==null)
                return 0;

            // An active item is always at the top of the list
            boolean li1 = obj1.isActive();
            boolean li2 = obj2.isActive();
            if (li1 && !li2)
                return -1;
            else if (!li1 && li2)
                return 1;

            // A draggable item is always at the top of the list
            li1 = obj1.isDraggable();
            li2 = obj2.isDraggable();
            if (li1 && !li2)
                return -1;
            else if (!li1 && li2)
                return 1;

            // Each position is written into the shared scratch point and its distance is read
            // before the next write, so dist1 is taken before obj2 overwrites the point.
            obj1.writePosition(scratchPoint);
            int dist1 = location.distanceTo(scratchPoint);
            obj2.writePosition(scratchPoint);
            int dist2 = location.distanceTo(scratchPoint);

            if (dist1 == dist2)
                return 0;
            return dist1 < dist2 ? -1 : 1;
        }
    }

    /**
     * Uses the same active-then-draggable priority as DistanceComparator, then String.compareTo on
     * titles. That comparison is case-sensitive, so "Zulu" sorts before "alpha" because 'Z' (90)
     * is below 'a' (97).
     */
    private class NameComparator implements Comparator<OverlayItem> {
        @Override
        public int compare(OverlayItem obj1, OverlayItem obj2) {
            if (obj1==obj2)
                return 0;

            // An active item is always at the top of the list
            boolean li1 = obj1.isActive();
            boolean li2 = obj2.isActive();
            if (li1 && !li2)
                return -1;
            else if (!li1 && li2)
                return 1;

            // A draggable item is always at the top of the list
            li1 = obj1.isDraggable();
            li2 = obj2.isDraggable();
            if (li1 && !li2)
                return -1;
            else if (!li1 && li2)
                return 1;
            else
                return obj1.getTitle().compareTo(obj2.getTitle());
        }
    }

    /**
     * Collects the checked rows, unchecks them, writes them as GPX waypoints to one file and
     * offers it through a share chooser. When nothing is checked, an empty GPX document is still
     * written and shared.
     */
    private void exportGpx() {
        SparseBooleanArray checked = getListView().getCheckedItemPositions();
        ArrayList<OverlayItem> usedList = new ArrayList<OverlayItem>();
        if (checked!=null) {
            // SparseBooleanArray keys ascend, so walking the indices downward adds waypoints from
            // the highest list position to the lowest. The file therefore lists them in reverse
            // screen order.
            for (int i=checked.size()-1; i>=0; i--) {
                if (checked.valueAt(i)) {
                    int position = checked.keyAt(i);
                    OverlayItem item = (OverlayItem)getListView().getItemAtPosition(position);
                    if (item!=null) {
                        getListView().setItemChecked(position, false);
                        usedList.add(item);
                    }
                }
            }
            // The checked count just dropped, so menu items enabled by it are re-evaluated.
            ActivityCompat.invalidateOptionsMenu(getActivity());
        }

        GpxDocument doc = new GpxDocument();

        for(OverlayItem item : usedList) {
            // GPX wants degrees, so the radian coordinates go through Math.toDegrees and are
            // narrowed to float.
            GpxWaypoint gwp = new GpxWaypoint(item.getTitle(), (float)Math.toDegrees(item.getLatitude()),
                    (float)Math.toDegrees(item.getLongitude()));
            gwp.setDescription(item.getInfo());
            doc.addWaypoint(gwp);
        }
        String dirPath = GeoUtils.getStorageRoot()+"/seltefen/gpx/";
        File dir = new File(dirPath);
        if (!dir.exists())
            dir.mkdirs();

        // The name is fixed, so each export overwrites the previous file.
        String filePath = dirPath+"waypoints.gpx";

        FileOutputStream fos = null;
        String state = Environment.getExternalStorageState();
        // The file is written only when external storage is mounted; otherwise the method returns
        // without writing or telling the user.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            try   {
                fos = new FileOutputStream(filePath);
                GpxWriter writer = new GpxWriter();
                writer.write(doc, fos);

                ArrayList<String> list = new ArrayList<String>();
                list.add(filePath);
                // Sharing starts right after the write inside the same try; any exception is
                // printed and swallowed, and the stream is closed in finally.
                GeoUtils.shareFiles(getActivity(), new ArrayList<>(list), getResources().getString(ResourceIds.export_gpx_chooser_title), getResources().getString(ResourceIds.export_gpx_subject));
            }
            catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (fos!=null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Selecting the current mode again does nothing; otherwise the list adapter is re-sorted in
     * place.
     */
    private void setSortMode(int mode) {
        if (mode!=sortMode) {
            sortMode = mode;
            refreshList((WaypointAdapter)getListAdapter());
        }
    }

    /**
     * Passes the waypoint UUID, position format, and, when location is known, its coordinates in
     * radians (degrees divided by 57.29577951308232) plus the unit codes. The keys match those
     * readArguments reads, so the detail view gets the same values this list was given.
     */
    private void showDetails(UUID guid) {
        if (twoPane) {
            // Two-panel mode: show detailed fragment in the details frame of the activity
            final FrameLayout frame = (FrameLayout)getActivity().findViewById(ViewIds.details_frame);
            // onActivityCreated hides the frame when nothing is selected, so it is shown again
            // before a detail fragment goes in.
            if (frame.getVisibility()==View.GONE)
                frame.setVisibility(View.VISIBLE);
            BaseFragment newFragment = new WaypointEditFragment();
            Bundle args = new Bundle();
            args.putString("WptGUID", selectedGuid.toString());
            args.putInt("PosFormat", posFormat.getCode());
            if (location!=null) {
                args.putDouble("LocLat", location.getLatitude()/57.29577951308232);
                args.putDouble("LocLon", location.getLongitude()/57.29577951308232);
                args.putInt("UnitDistLarge", unitLarge.getCode());
                args.putInt("UnitDistSmall", unitSmall.getCode());
            }
            newFragment.setArguments(args);

            // Close the soft keyboard, if it is displayed
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            // The soft keyboard is closed before the detail fragment is swapped.
            imm.hideSoftInputFromWindow(frame.getWindowToken(), 0);

            FragmentTransaction trans = getFragmentManager().beginTransaction();
            // replace keeps at most one detail fragment in the frame; each click builds a new one.
            trans.replace(ViewIds.details_frame, newFragment);
            trans.commit();
        } else {
            // Single-pane mode starts WptsActivity with the same extras as the two-pane arguments.
            Intent intent = new Intent(getActivity(), WptsActivity.class);
            intent.putExtra("WptGUID", guid.toString());
            intent.putExtra("PosFormat", posFormat.getCode());
            if (location!=null) {
                intent.putExtra("LocLat", location.getLatitude()/57.29577951308232);
                intent.putExtra("LocLon", location.getLongitude()/57.29577951308232);
                intent.putExtra("UnitDistLarge", unitLarge.getCode());
                intent.putExtra("UnitDistSmall", unitSmall.getCode());
            }
            startActivity(intent);
        }
    }

    private void editSelected() {
        if (selectedGuid!=null)
            showDetails(selectedGuid);
    }

    /**
     * Ends the activity with RESULT_OK, WptManagerResult 1 and the selected UUID; nothing happens
     * without a selection.
     */
    private void returnResult() {
        if (selectedGuid!=null) {
            Intent intent = new Intent();
            intent.putExtra("WptManagerResult", 1);
            intent.putExtra("WptManagerWpt", selectedGuid.toString());
            getActivity().setResult(Activity.RESULT_OK, intent);
            getActivity().finish();
       }
    }

    /**
     * If the manager is following, following stops and the menu title flips. Otherwise following
     * starts and the activity finishes with RESULT_OK and an empty intent; when an active route
     * exists, this happens only after the user confirms in a dialog. The local wptManager is the
     * same singleton the field holds.
     */
    private void toggleNavigation() {
        WaypointManager wptManager = WaypointManager.getInstance();

        if (wptManager.isFollowing()) {
            // Stop route following
            wptManager.setFollowing(false);
            ActivityCompat.invalidateOptionsMenu(getActivity());
        } else {
            // Warn if there is an active route
            if (wptManager.findActiveRoute()!=null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                Resources res = getActivity().getResources();
                builder.setTitle(res.getString(ResourceIds.active_route_title));
                builder.setMessage(res.getString(ResourceIds.active_route_message));
                builder.setPositiveButton(res.getString(ResourceIds.yes),
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int whichButton) {
                                WaypointManager wptManager = WaypointManager.getInstance();
                                wptManager.getUserGroup().setVisible(true);
                                wptManager.setFollowing(true);

                                Intent intent = new Intent();
                                getActivity().setResult(Activity.RESULT_OK, intent);
                                getActivity().finish();
                           }
                        });
                builder.setNegativeButton(res.getString(ResourceIds.no),
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int whichButton) {
                            }
                        });
                // The dialog is shown only while the activity is not finishing.
                if (getActivity().isFinishing()==false) {
                    builder.show();
                }
            } else {
                wptManager.getUserGroup().setVisible(true);
                wptManager.setFollowing(true);

                Intent intent = new Intent();
                getActivity().setResult(Activity.RESULT_OK, intent);
                getActivity().finish();
            }
        }
    }

    /**
     * With the navigation waypoint selected, it is deactivated and the list redrawn. With a
     * different waypoint selected, the activity finishes with WptManagerResult 2 and that UUID.
     * Without a selection, any navigation waypoint is deactivated.
     */
    public void stopNavigation() {
        OverlayItem activeNavPt = wptManager.getNavigationWaypoint();
        if (selectedGuid!=null) {
            if (activeNavPt!=null && activeNavPt.getUuid().compareTo(selectedGuid)==0) {
                activeNavPt.setActive(false);
                // notifyDataSetChanged only redraws the rows, so the " (*nav*)" suffix disappears
                // but the former active item keeps its place until the next refreshList.
                adapter.notifyDataSetChanged();
                ActivityCompat.invalidateOptionsMenu(getActivity());
                }
            else {
                Intent intent = new Intent();
                intent.putExtra("WptManagerResult", 2);
                intent.putExtra("WptManagerWpt", selectedGuid.toString());
                getActivity().setResult(Activity.RESULT_OK, intent);
                getActivity().finish();
            }
        } else {
            if (activeNavPt!=null) {
                activeNavPt.setActive(false);
                adapter.notifyDataSetChanged();
                ActivityCompat.invalidateOptionsMenu(getActivity());
            }
       }
    }

    /**
     * Walking checked positions from highest to lowest keeps the lower positions valid while
     * adapter.remove shifts the rows after each removed item. Each item is removed from both the
     * manager and the adapter, and its check is cleared first.
     */
    private void deleteSelected() {
        SparseBooleanArray checked = getListView().getCheckedItemPositions();
        if (checked!=null) {
            for (int i=checked.size()-1; i>=0; i--) {
                if (checked.valueAt(i)) {
                    int position = checked.keyAt(i);
                    OverlayItem item = (OverlayItem)getListView().getItemAtPosition(position);
                    if (item!=null) {
                        getListView().setItemChecked(position, false);
                        wptManager.removeWaypoint(item.getUuid());
                        adapter.remove(item);
                    }
               }
            }

            // The selection is dropped after any deletion, even when the selected row was not
            // among the deleted ones.
            selectedGuid = null;
            ActivityCompat.invalidateOptionsMenu(getActivity());
        }
    }

    /**
     * Deletion runs only when the user confirms; the negative button just closes the dialog.
     */
    private void confirmDelete() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        Resources res = getActivity().getResources();
        builder.setTitle(res.getString(ResourceIds.delete_waypoints_title));
        builder.setMessage(res.getString(ResourceIds.delete_waypoints_message));
        builder.setPositiveButton(res.getString(ResourceIds.yes),
                new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int whichButton) {
                        deleteSelected();
                    }
                });
        builder.setNegativeButton(res.getString(ResourceIds.no),
                new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int whichButton) {
                    }
                });
        if (getActivity().isFinishing()==false) {
            builder.show();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater mi) {
       mi.inflate(MenuIds.waypoint_list, menu);
     }

    /**
     * Handles up navigation and the list menu actions; ids not handled here go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            NavUtils.navigateUpFromSameTask(getActivity());
            return true;
        }
        if (item.getItemId() == ViewIds.menu_follow_route) {
            toggleNavigation();
            return true;
        }
        if (item.getItemId() == ViewIds.menu_navigate) {
            stopNavigation();
        } else if (item.getItemId() == ViewIds.menu_select) {
            returnResult();
            return true;
        } else if (item.getItemId() == ViewIds.menu_details) {
            editSelected();
            return true;
        } else if (item.getItemId() == ViewIds.menu_delete) {
            confirmDelete();
            return true;
        } else if (item.getItemId() == ViewIds.menu_sort_distance) {
            setSortMode(SORT_DISTANCE);
            return true;
        } else if (item.getItemId() == ViewIds.menu_sort_name) {
            setSortMode(SORT_NAME);
            return true;
        } else if (item.getItemId() == ViewIds.menu_export_gpx) {
            exportGpx();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Menu state comes from the list's checked count, the single selection, and the manager's
        // following and navigation state.
        int checkedCount = getListView().getCheckedItemCount();
        boolean deleteEnabled = hasDeletableSelection();
        boolean draggableSelected = false;
        boolean routeGuideSelected = false;
        if (selectedGuid!=null) {
           // The selected waypoint's draggable and active flags choose the details title: a
           // draggable, non-active point is shown as a route point.
           draggableSelected = wptManager.findWaypoint(selectedGuid).isDraggable();
           routeGuideSelected = wptManager.findWaypoint(selectedGuid).isActive();
        }

        // Start/stop following of active route
        MenuItem navItem = menu.findItem(ViewIds.menu_follow_route);
        if (wptManager.isFollowing())
            navItem.setTitle(ResourceIds.stop_following_route);    // Stop following route
        else
            navItem.setTitle(ResourceIds.start_following_route);  // Start following route

        // Return to main page with selected wpt
        MenuItem item = menu.findItem(ViewIds.menu_select);
    	// Select and details need exactly one checked row and a selection, so several checked rows
    	// disable both even when selectedGuid is set.
    	item.setEnabled(checkedCount==1 && selectedGuid!=null);

        // Appearance of 'Show details' item
        item = menu.findItem(ViewIds.menu_details);
        item.setEnabled(checkedCount==1 && selectedGuid!=null);
        // Details is hidden in two-pane mode, where clicking a row already opens the detail
        // fragment.
        item.setVisible(!twoPane);
        if (draggableSelected && !routeGuideSelected)
            item.setTitle(ResourceIds.show_route_point_details);
        else
            item.setTitle(ResourceIds.show_waypoint_details);

        // Delete selected waypoints
        item = menu.findItem(ViewIds.menu_delete);
        // hasDeletableSelection is false if any checked row is non-draggable, so deletion is
        // offered only when every checked waypoint is draggable.
        item.setEnabled(checkedCount>0 && deleteEnabled);

        // Start/stop navigation to waypoint
        OverlayItem navPoint = wptManager.getNavigationWaypoint();
        item = menu.findItem(ViewIds.menu_navigate);
        // && binds tighter than ||, so the item is enabled either with exactly one checked row and
        // a selection, or whenever a navigation waypoint exists.
        item.setEnabled(checkedCount==1 && selectedGuid!=null || navPoint!=null);
        // The title becomes stop when the selection is the navigation waypoint, or when nothing is
        // selected but one is navigating. With neither, the title is left as it was.
        if (selectedGuid!=null) {
            if (navPoint!=null && selectedGuid.compareTo(navPoint.getUuid())==0)
                item.setTitle(ResourceIds.stop_navigation);
            else
                item.setTitle(ResourceIds.navigate_to_waypoint);
        } else if (navPoint!=null)
            item.setTitle(ResourceIds.stop_navigation);
    }

    /**
     * Acts only after loadWaypoints has cleared selectedGuid; it unchecks the ListView's reported
     * checked position.
     */
    void clearCheckedItem() {
        // Clear a checked item that has been removed from the map data
        if (selectedGuid==null) {
            int checkedItem = getListView().getCheckedItemPosition();
            getListView().setItemChecked(checkedItem, false);
        }
    }

    /**
     * False for an empty list, a missing or empty checked array, or any checked in-range row whose
     * item is not draggable. Checked positions at or beyond the adapter count are skipped.
     * Example: checks at 0 and 3 with three rows leave only row 0 to be tested.
     */
    boolean hasDeletableSelection() {
        if (this.getListView().getCount()==0)
            return false;

        SparseBooleanArray checked = getListView().getCheckedItemPositions();
        if (checked!=null) {
            if (checked.size()==0)
                return false;
            for (int i=0; i<checked.size(); i++) {
                if (checked.valueAt(i) &&
                    checked.keyAt(i)<getListView().getAdapter().getCount() &&
                    !((OverlayItem)getListView().getItemAtPosition(checked.keyAt(i))).isDraggable())
                    return false;
            }
        } else
            return false;
        return true;
    }

    /**
     * Returns the last checked waypoint, or null if no item is checked
     */
    OverlayItem getCheckedWpt() {
        // "Last" means the highest checked position, since the keys ascend, not the most recently
        // clicked row.
        SparseBooleanArray checked = getListView().getCheckedItemPositions();
        OverlayItem wpt = null;
        if (checked!=null) {
            for (int i=0; i<checked.size(); i++) {
                if (checked.valueAt(i)) {
                    int position = checked.keyAt(i);
                    wpt = (OverlayItem)getListView().getItemAtPosition(position);
                }
            }
        }
        return wpt;
    }

    /**
     * isItemChecked here reflects the row's state after this click. Checking a row selects it;
     * unchecking leaves a selection only if exactly one row stays checked. Example: with A and B
     * checked, unchecking B selects A, while unchecking one of three clears the selection.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Update the selection when the single item is clicked
        if (l.isItemChecked(position)) {
            OverlayItem item = (OverlayItem)l.getItemAtPosition(position);
            selectedGuid = item!=null ? item.getUuid() : null;
        } else {
            if (l.getCheckedItemCount()==1)
                selectedGuid = getCheckedWpt().getUuid();
            else
                selectedGuid = null;
        }

        // Update the menu items
        ActivityCompat.invalidateOptionsMenu(getActivity());

        // In two-pane mode a new selection opens its details at once.
        if (twoPane && selectedGuid!=null)
            showDetails(selectedGuid);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only the selected UUID is saved; onActivityCreated reads it back under the same key.
        if (selectedGuid!=null)
            outState.putString("SelectedWptGUID", selectedGuid.toString());
    }

    public boolean hasSelection() {
        return selectedGuid!=null;
    }

    /**
     * Resets location and the selection, then reads them with defaults: format code 0 and KM/M
     * units. Coordinates arrive in radians; the 10.0 default lies outside any radian latitude or
     * longitude (magnitude at most π), so a value below 10.0 on both axes marks a given position.
     * Example: 0.9 rad becomes 51.56620156177409 degrees. Without arguments every field keeps its
     * value.
     */
    public void readArguments() {
        Bundle args = getArguments();
        if (args!=null) {
            location = null;
            selectedGuid = null;
            String guid = args.getString("WptGUID");
            selectedGuid = guid!=null ? UUID.fromString(guid) : null;
            posFormat = AngleFormatter.FormatType.fromCode(args.getInt("PosFormat", 0));
            double lat = args.getDouble("LocLat", 10.0);
            double lon = args.getDouble("LocLon", 10.0);
            if (lat<10.0 && lon<10.0)
                location = new GeoPoint(lat*57.29577951308232, lon*57.29577951308232);
            unitLarge = UnitConverter.Unit.fromCode(args.getInt("UnitDistLarge", UnitConverter.Unit.KM.getCode()));
            unitSmall = UnitConverter.Unit.fromCode(args.getInt("UnitDistSmall", UnitConverter.Unit.M.getCode()));
        }
    }

    @Override
    public void onActivityCreated(Bundle savedState) {
        super.onActivityCreated(savedState);

        // The layout decides the mode: a details_frame view means two panes.
        twoPane = getActivity().findViewById(ViewIds.details_frame)!=null;

        LayoutInflater inflater = this.getActivity().getLayoutInflater();
        // The empty view is added to the list's parent, so setEmptyView can show the no_waypoints
        // text whenever the adapter is empty.
        View view = inflater.inflate(LayoutIds.empty_list, null);
        TextView emptyView = (TextView)view.findViewById(ViewIds.empty_list_text);
        ((ViewGroup)getListView().getParent()).addView(view);
        emptyView.setText(getActivity().getResources().getString(ResourceIds.no_waypoints));
        getListView().setEmptyView(view);
        getListView().setCacheColorHint(0);

        // Must precede building and sorting the adapter, which depend on location and
        // selectedGuid.
        readArguments();

        wptManager = WaypointManager.getInstance();
        ArrayList<OverlayItem> wptList = new ArrayList<OverlayItem>();
        wptManager.collectAllWaypoints(wptList);
        adapter = new WaypointAdapter(getActivity(), LayoutIds.listing_waypoint, wptList);
        refreshList(adapter);
        setListAdapter(adapter);

        // Preselect an item, using either
        // - the selection saved in the instance state, if any
        // - the waypoint given in the arguments, if any
        getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        // A saved selection overrides the one from the arguments; an empty saved string counts as
        // none.
        if (savedState!=null) {
            String selGuid = savedState.getString("SelectedWptGUID");
            selectedGuid = selGuid!=null && selGuid.length()>0 ? UUID.fromString(selGuid) : null;
        }
        // The row is checked and details are shown for an argument selection on first creation, or
        // for any selection in two-pane mode. A recreated single-pane fragment therefore does not
        // start WptsActivity again.
        if ((selectedGuid!=null && savedState==null) ||
            (selectedGuid!=null && twoPane==true)
           ) {
            int itemIndex = adapter.getPosition(wptManager.findWaypoint(selectedGuid));
            getListView().setItemChecked(itemIndex, true);
            // Scrolls the checked row into view, 20 pixels below the top of the list.
            getListView().setSelectionFromTop(itemIndex, 20);
            showDetails(selectedGuid);
        } else {
            // In two-pane mode with no selection the details frame is hidden until a row is
            // clicked.
            if (twoPane) {
                final FrameLayout frame = (FrameLayout)getActivity().findViewById(ViewIds.details_frame);
                if (frame.getVisibility()==View.VISIBLE)
                    frame.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reloads all waypoints from the manager into the existing adapter, or creates one if none is
     * set, then re-sorts and re-checks the selection. A selection whose waypoint has disappeared
     * is cleared.
     */
    public void loadWaypoints() {
        wptManager = WaypointManager.getInstance();
        ArrayList<OverlayItem> wptList = new ArrayList<OverlayItem>();
        wptManager.collectAllWaypoints(wptList);
        adapter = (WaypointAdapter)getListAdapter();
        if (adapter==null) {
            adapter = new WaypointAdapter(getActivity(), LayoutIds.listing_waypoint, wptList);
            setListAdapter(adapter);
        } else {
            // Reset the contents of the list adapter
            adapter.clear();
            adapter.addAll(wptList);
        }
        refreshList(adapter);

        // Clear the selection if the selected waypoint is no longer in the list
    	if (selectedGuid!=null)
    	{
    		OverlayItem selItem = wptManager.findWaypoint(selectedGuid);
    		// The selection is cleared when the manager no longer knows the waypoint or it is
    		// missing from the fresh list.
    		if (selItem==null || wptList.contains(selItem)==false) {
    			selectedGuid = null;
    			clearCheckedItem();
    		}
    	}
    }

    /**
     * Distance sorting needs a location, otherwise it falls back to title order. The selected
     * waypoint's row is then checked at its new position before the list is redrawn.
     */
    private void refreshList(WaypointAdapter adapter) {
        if (sortMode==SORT_DISTANCE) {
            Comparator<OverlayItem> sort;
            if (location!=null)
                sort = new DistanceComparator();
            else
                sort = new NameComparator();
            adapter.sort(sort);
        } else
            adapter.sort(new NameComparator());

        // Check the list item of the selected waypoint
        if (selectedGuid!=null) {
            // The manager's object is looked up in the adapter, so the check lands on the selected
            // row's position after sorting.
            int itemIndex = adapter.getPosition(wptManager.findWaypoint(selectedGuid));
            getListView().setItemChecked(itemIndex, true);
        }

        adapter.notifyDataSetChanged();
    }
}
