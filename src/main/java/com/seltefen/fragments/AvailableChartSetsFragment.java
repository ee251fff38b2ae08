/*
 * Lists the chart sets a signed-in user can get from a server, marks which ones are already held
 * on the device, and lets the user pick, download or delete one. On activity creation it wires the
 * views and builds a ServerClient whose replies come back through a Handler. It then requests
 * sign-in with credentials from the fragment arguments or from the ActCodeStore singleton. A
 * success reply is parsed from newline-separated text into records in chartSetItems, which the
 * inner ArrayAdapter reads directly; any other reply code goes to a status dialog. The options
 * menu follows the checked row's state, and each action ends in a sub-activity or in finishing the
 * host activity with a result.
 */
package com.seltefen.fragments;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NavUtils;
import androidx.fragment.app.FragmentActivity;
import app.fragment.BaseFragment;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Paint;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.seltefen.settings.SettingsFragmentsAdaptiveActivity;
import com.seltefen.stwingpsmarinelibrary.IabActivity;
import com.seltefen.stwingpsmarinelibrary.UserAccountActivity;


import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import app.core.GeoUtils;
import app.core.StorageFile;


import app.actcode.ActCodeStore;
import app.actcode.DeviceId;
import app.actcode.ServerClient;

import app.chartupdate.ChartUpdateActivity;
import app.chartupdate.DrawableRes;
import chartupdate.IntegerRes;
import app.chartupdate.LayoutIds;
import chartupdate.MenuIds;
import app.chartupdate.ResourceIds;
import app.chartupdate.ViewIds;

import app.map.ChartSettings;

public class AvailableChartSetsFragment extends BaseFragment
{
    /**
     * Shared list: handleCheckData clears and refills it, and ChartView reads it by position, so
     * it holds header rows (kind 0) and chart set rows (kind 1) in display order.
     */
    private ArrayList<WaterBodyRecord> chartSetItems;
    /**
     * Receives server replies; its PermitRecord callback hands each message to handleCheckData.
     */
    private Handler handler;
    private ListView listView;
    private ChartView adapter;

    /**
     * The ActCodeStore singleton, used for stored credentials, for which group and revision pairs
     * already have act codes, and for file lists when deleting.
     */
    private ActCodeStore chartManager;

    /**
     * Built with the handler in onActivityCreated, so the replies to its sign-in requests reach
     * handleCheckData.
     */
    private ServerClient chartSetLoader;

    /**
     * Set by loginAndLoad; while it is true, handleCheckData does not open IabActivity. Nothing in
     * this class sets it back to false.
     */
    private boolean loading = false;

    /**
     * When true, picking a chart set finishes the host activity with the choice instead of
     * starting ChartUpdateActivity.
     */
    private boolean returnResult;

    private TextView statusText;
    private TextView linkText;
    private Activity activity = null;
    private Context appContext = null;
    private Resources resources;

    private String userName;
    private String password;

    /**
     * Code of the last server message; handleCheckData stores it, and showStatusDialog and its OK
     * button read it later.
     */
    private int resultCode;

    /**
     * Checked once in onActivityCreated; loadChartSets, refreshChartSets and loginAndLoad stop
     * early when it is false.
     */
    private boolean online = true;

    private boolean isTwoPane;

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        isTwoPane = getActivity().findViewById(ViewIds.detailPane) != null;

        activity = getActivity();
        // appContext may already have been set from the container in onCreateView, so it is only
        // filled here when still null.
        if (appContext == null && activity != null)
        {
            appContext = activity.getApplicationContext();
        }
        resources = getActivity().getResources();

        listView = (ListView) getView().findViewById(ViewIds.chartSetList);
        linkText = (TextView) getView().findViewById(ViewIds.linkText);
        linkText.setPaintFlags(linkText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        statusText = (TextView) getView().findViewById(ViewIds.statusText);
        linkText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Opens the URL held in the linkUrl string resource with a generic VIEW intent.
                Intent viewIntent = new Intent("android.intent.action.VIEW", Uri.parse(resources.getString(ResourceIds.linkUrl)));
                startActivity(viewIntent);
            }
        });
        // The loading text stays until a reply or a missing connection or login replaces it.
        statusText.setText(resources.getString(ResourceIds.loading));

        // Created here on the main thread, so handleCheckData runs where it may touch the views.
        handler = new Handler(new PermitRecord());

        try
        {
            chartSetLoader = new ServerClient(getActivity(), handler);
        }
        catch (Exception e)
        {
            String ae = "Exception: " + e.getMessage();
        }

        // This reset runs on every onActivityCreated, so a setReturnResult call made before it is
        // lost.
        returnResult = false;

        chartManager = ActCodeStore.getInstance();

        // Must exist before ChartView is built, because the adapter is constructed on this same
        // list.
        chartSetItems = new ArrayList<>();

        listView.setCacheColorHint(0);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // A row click only rebuilds the options menu, so the download and delete entries
                // follow the newly checked row.
                ActivityCompat.invalidateOptionsMenu(getActivity());
            }
        });
        adapter = new ChartView(getActivity(), LayoutIds.chartSetItem);
        listView.setAdapter(adapter);

        // Single choice mode is what makes getCheckedItemPosition report the picked row, which the
        // menu, returnSelectedChartSet and deleteChartSet all rely on.
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        online = GeoUtils.isNetworkAvailable(getActivity());

        loadChartSets();
    }

    /**
     * Dispatches results by request code: 7 from ChartUpdateActivity started in
     * returnSelectedChartSet, 5 from UserAccountActivity, 14 from IabActivity, and 16, which is
     * passed on to ChartSettings.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 7)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                // Only a reply flagged Success forwards its Data string to the host activity with
                // chartManagerResult 2 and closes it; any other outcome leaves this screen open.
                if (data.getBooleanExtra("Success", false))
                {
                    String returnData = data.getStringExtra("Data");
                    Intent intent = new Intent();
                    intent.putExtra("chartManagerResult", 2);
                    intent.putExtra("chartManagerData", returnData);
                    FragmentActivity fha = getActivity();
                    fha.setResult(Activity.RESULT_OK, intent);
                    fha.finish();
                }
            }
        }
        else if (requestCode == 5)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                String ua[] = data.getStringArrayExtra("UAResult");

                // Expects exactly two entries, user name then password; a different length or an
                // empty entry is ignored and the screen stays as it is.
                if (ua.length == 2)
                {
                    if (ua[0].length() != 0 && ua[1].length() != 0)
                    {
                        statusText.setText(resources.getString(ResourceIds.loading));
                        userName = ua[0];
                        password = ua[1];
                        chartManager = ActCodeStore.getInstance();
                        // Saved before signing in, so later loadChartSets and refreshChartSets
                        // calls can sign in again without the account screen.
                        chartManager.saveCredentials(userName, password);
                        loginAndLoad(userName, password);
                    }
                }
            }
            else
            {
                // Cancelling the account screen closes the host activity.
                FragmentActivity fha = getActivity();
                fha.finish();
            }
        }
        else if (requestCode == 14)
        {
            // Any result from the purchase screen closes the host activity.
            FragmentActivity fha = getActivity();
            fha.finish();
        }
        else if (requestCode == 16)
        {
            ChartSettings.getOrCreate(getActivity()).onSdCardPicked(resultCode, data);
        }
    }

    /**
     * Takes the container's context as appContext when none is set yet; onActivityCreated falls
     * back to the application context.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        if (appContext == null && container != null && container.getContext() != null)
        {
            appContext = container.getContext();
        }

        View view = inflater.inflate(LayoutIds.availableChartSetsFragment, container, false);

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Without this call the fragment's options menu callbacks are not invoked.
        setHasOptionsMenu(true);
    }

    /**
     * Applies the same visibility rules as onPrepareOptionsMenu; a change to one has to be made in
     * the other too, or the first showing of the menu will differ from later ones.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(MenuIds.availableChartSets, menu);
        // The account entry shows only while no credentials are stored.
        boolean triggerVisible = !ActCodeStore.getInstance().hasCredentials();
        boolean downloadVisible = false;
        boolean deleteVisible = false;
        if (listView != null)
        {
            int selectedIndex = listView.getCheckedItemPosition();
            // The checked position is -1 with no selection; the count check guards against a
            // position left over from an earlier, longer list.
            if (selectedIndex != -1)
            {
                if (selectedIndex < listView.getCount())
                {
                    WaterBodyRecord item = (WaterBodyRecord) listView
                            .getItemAtPosition(selectedIndex);
                    // Download shows for AVAILABLE or INCOMPLETE and delete for COMPLETE or
                    // INCOMPLETE, so an incomplete set offers both.
                    downloadVisible = item.state == CurrentLayer.PRODUCTSTATEAVAILABLE
                            || item.state == CurrentLayer.PRODUCTSTATEINCOMPLETE;
                    deleteVisible = item.state != CurrentLayer.PRODUCTSTATEAVAILABLE;
                }
            }
        }

        menu.findItem(ViewIds.menuAccount).setVisible(triggerVisible);
        menu.findItem(ViewIds.menuSelect).setVisible(downloadVisible);

        MenuItem sdItem = menu.findItem(ViewIds.menuStorage);
        ChartSettings cs = ChartSettings.getOrCreate(getActivity());
        // The storage entry appears only when an SD card is available, and its title tells whether
        // it is in use.
        if (cs.isSdCardAvailable())
        {
            sdItem.setVisible(true);
            if (cs.isUseSdCard())
            {
                sdItem.setTitle(ResourceIds.sdCardInUse);
            }
            else
            {
                sdItem.setTitle(ResourceIds.sdCardNotInUse);
            }
            sdItem.setEnabled(true);
        }
        else
        {
            sdItem.setVisible(false);
        }
        menu.findItem(ViewIds.menuDelete).setVisible(deleteVisible);
        menu.findItem(ViewIds.menuRefresh).setEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The home button navigates up; the other handled entries also return true, and unhandled
        // ones go to the base class.
        if (item.getItemId() == android.R.id.home)
        {
            NavUtils.navigateUpFromSameTask(getActivity());
            return true;
        }

        if (item.getItemId() == ViewIds.menuAccount)
        {
            openUserAccount();
            return true;
        }
        else if (item.getItemId() == ViewIds.menuSelect)
        {
            returnSelectedChartSet();
            return true;
        }
        else if (item.getItemId() == ViewIds.menuStorage)
        {
            // Opens the SD card dialog, which retitles this entry once it has run.
            updateLoginTitle(item);
            return true;
        }
        else if (item.getItemId() == ViewIds.menuDelete)
        {
            confirmDeleteChartSet();
            return true;
        }
        else if (item.getItemId() == ViewIds.menuRefresh)
        {
            refreshChartSets();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs before each showing of the menu, including after invalidateOptionsMenu calls from row
     * clicks and loginAndLoad.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        boolean triggerVisible = !ActCodeStore.getInstance().hasCredentials();
        boolean downloadVisible = false;
        boolean deleteVisible = false;
        if (listView != null)
        {
            int selectedIndex = listView.getCheckedItemPosition();
            if (selectedIndex != -1)
            {
                if (selectedIndex < listView.getCount())
                {
                    WaterBodyRecord item = (WaterBodyRecord) listView
                            .getItemAtPosition(selectedIndex);
                    downloadVisible = item.state == CurrentLayer.PRODUCTSTATEAVAILABLE
                            || item.state == CurrentLayer.PRODUCTSTATEINCOMPLETE;
                    deleteVisible = item.state != CurrentLayer.PRODUCTSTATEAVAILABLE;
                }
            }
        }

        menu.findItem(ViewIds.menuAccount).setVisible(triggerVisible);
        menu.findItem(ViewIds.menuSelect).setVisible(downloadVisible);

        MenuItem sdItem = menu.findItem(ViewIds.menuStorage);
        ChartSettings cs = ChartSettings.getOrCreate(getActivity());
        if (cs.isSdCardAvailable())
        {
            sdItem.setVisible(true);
            if (cs.isUseSdCard())
            {
                sdItem.setTitle(ResourceIds.sdCardInUse);
            }
            else
            {
                sdItem.setTitle(ResourceIds.sdCardNotInUse);
            }
            sdItem.setEnabled(true);
        }
        else
        {
            sdItem.setVisible(false);
        }
        menu.findItem(ViewIds.menuDelete).setVisible(deleteVisible);
        menu.findItem(ViewIds.menuRefresh).setEnabled(true);
    }

    /**
     * Builds "groupId_revision" and appends "_1" when the set has an update; for example groupId
     * 42, revision 3 with an update gives "42_3_1". Without a checked row the string stays empty
     * and nothing happens.
     */
    private void returnSelectedChartSet()
    {
        String returnData = "";

        int selectedIndex = listView.getCheckedItemPosition();
        if (selectedIndex != -1)
        {
            WaterBodyRecord item = (WaterBodyRecord) listView
                    .getItemAtPosition(selectedIndex);
            returnData = String.valueOf(item.groupId) + "_"
                    + String.valueOf(item.revision);
            if (item.hasUpdate)
            {
                returnData += "_1";
            }
        }

        if (returnData.length() > 0)
        {
            // With returnResult the string goes straight back to the caller; otherwise
            // ChartUpdateActivity gets it under request 7 and onActivityResult forwards its
            // outcome.
            if (returnResult)
            {
                Intent intent = new Intent();
                intent.putExtra("CSResult", returnData);
                getActivity().setResult(Activity.RESULT_OK, intent);
                getActivity().finish();
            }
            else
            {
                Intent intent = new Intent(getActivity(),
                        ChartUpdateActivity.class);
                intent.putExtra("CSResult", returnData);
                startActivityForResult(intent, 7);
            }
        }
    }

    /**
     * Returning true tells the handler the message is fully handled.
     */
    private class PermitRecord implements Handler.Callback
    {

        @Override
        public boolean handleMessage(Message msg)
        {
            handleCheckData(msg);

            return true;
        }
    }

    /**
     * The runnable given to showSdCardDialog rereads ChartSettings and retitles the menu item to
     * match the current SD card setting.
     */
    private void updateLoginTitle(final MenuItem item)
    {
        Context context = getActivity();
        SettingsFragmentsAdaptiveActivity.showSdCardDialog(context, new Runnable()
        {
            @Override
            public void run()
            {
                ChartSettings cs = ChartSettings.getOrCreate(context);
                if (cs.isUseSdCard())
                {
                    item.setTitle(ResourceIds.sdCardInUse);
                }
                else
                {
                    item.setTitle(ResourceIds.sdCardNotInUse);
                }
            }
        }, this);
    }

    /**
     * Code 0 means success with the reply text under "CheckData", whose second line holds the
     * chart set count; any other code goes to showStatusDialog. A non-numeric field or too few
     * lines throws out of this method, since nothing here catches it.
     */
    private void handleCheckData(Message msg)
    {
        // Kept in a field because showStatusDialog and its button read it after this method
        // returns.
        resultCode = msg.what;

        if (resultCode == 0)
        {
            Bundle bundle = msg.getData();
            String[] checkData = bundle.getString("CheckData").split("\n");
            // A reply without the line that counts the chart sets is invalid.
            if (checkData.length < 2)
            {
                Toast.makeText(getActivity(),
                        resources.getString(ResourceIds.invalidResponse), Toast.LENGTH_LONG)
                        .show();
                FragmentActivity fha = getActivity();
                fha.finish();
                return;
            }
            int groupCount = Integer.valueOf(checkData[1]);
            // Cleared only after the length check, so a reply that is too short leaves the
            // previous list in place while the activity finishes.
            chartSetItems.clear();

            int familyCode = 0;
            Context context = getActivity();
            if (context != null)
            {
                // familyCode comes from the stored act code for this package, device id and
                // product code; it stays 0 without an activity. It drives the hasUpdate filter and
                // the purchase check below.
                familyCode = ActCodeStore.getInstance().getActCodeNumber(
                        context.getPackageName(), DeviceId.getDeviceId2(context), getResources().getInteger(IntegerRes.productCode));
            }
            int index = 2;
            boolean proOnly = false;
            // each chart set takes 12 lines after the two header lines
            while (index < groupCount * 12)
            {
                // Example with groupCount 2, loop runs while index < 24: first pass at index 2
                // reads title [2], displayName [3], groupId [4], revision [5], partCount [6],
                // sizeBytes [7], hasUpdate [8], timestamp [9], isFree [10], rank [11], order [12],
                // flags [13] and ends at index 14; second pass reads [14] to [25]; index 26 stops.
                // These two locals read the same lines as record.groupId and record.revision.
                int groupId = Integer.valueOf(checkData[index + 2]);
                int revision = Integer.valueOf(checkData[index + 3]);

                // After this shift index points at the groupId line, and the fields below are read
                // relative to it.
                index = index + 2;
                WaterBodyRecord record = new WaterBodyRecord();
                record.kind = 1;
                record.title = checkData[index - 2];
                record.displayName = checkData[index - 1];
                record.groupId = Long.valueOf(checkData[index]);
                record.revision = Integer.valueOf(checkData[index + 1]);
                record.partCount = Integer.valueOf(checkData[index + 2]);
                record.sizeBytes = Long.valueOf(checkData[index + 3]);
                record.hasUpdate = checkData[index + 4].equals("1");
                record.timestamp = Long.valueOf(checkData[index + 5]);
                record.isFree = checkData[index + 6].equals("1");
                record.rank = Integer.valueOf(checkData[index + 7]);
                record.order = Integer.valueOf(checkData[index + 8]);
                record.flags = Integer.valueOf(checkData[index + 9]);
                int chartSetCode = chartManager
                        .indexOfActCode(groupId, revision);

                // An act code for the pair means the set was obtained; areFilesUploaded then tells
                // COMPLETE from INCOMPLETE. No act code means AVAILABLE.
                if (chartSetCode > -1)
                {
                    record.state = chartManager
                            .areFilesUploaded(groupId, revision) ? CurrentLayer.PRODUCTSTATECOMPLETE
                            : CurrentLayer.PRODUCTSTATEINCOMPLETE;
                }
                else
                {
                    record.state = CurrentLayer.PRODUCTSTATEAVAILABLE;
                }
                // Together with the earlier shift of 2, each record advances index by 12.
                index = index + 10;
                if (appContext != null)
                {
                    // For the limited family code only sets with an update are listed; any other
                    // code, or a null appContext, lists every record.
                    if (familyCode == appContext.getResources().getInteger(IntegerRes.limitedFamilyCode))
                    {
                        if (record.hasUpdate)
                        {
                            chartSetItems.add(record);
                        }
                    }
                    else
                    {
                        chartSetItems.add(record);
                    }
                }
                else
                {
                    chartSetItems.add(record);
                }
            }

            try
            {
                // Sorted with ContourBase: complete sets first, then groupId descending, then
                // revision ascending. If sorting throws, the list keeps its order and header
                // insertion still runs.
                Collections.sort(chartSetItems, new ContourBase());
            }
            catch (Exception e)
            {
            }

            // insert a header row before the first item of each group
            long groupIndex = -1;
            // Inserts a kind 0 header wherever groupId differs from the row before; for example
            // groups 9, 9, 5 become header 9, 9, 9, header 5, 5. After an insert i moves past both
            // the header and its record. Starting at -1 gives the first row a header unless its
            // groupId is -1.
            int i = 0;
            while (i < chartSetItems.size())
            {
                WaterBodyRecord record = chartSetItems.get(i);
                if (record.groupId != groupIndex)
                {
                    groupIndex = record.groupId;
                    WaterBodyRecord newItem = new WaterBodyRecord();
                    newItem.kind = 0;
                    newItem.title = record.title;
                    newItem.groupId = groupIndex;
                    chartSetItems.add(i, newItem);
                    i++;
                }
                i++;
            }

            // For these three family codes the list is scanned for any row with isFree set; header
            // rows never have it. If none is found and loading is false, IabActivity opens under
            // request 14 and the list is not updated.
            if (familyCode == 899923 || familyCode == 899924
                    || familyCode == 899925)
            {
                for (i = 0; i < chartSetItems.size(); i++)
                {
                    WaterBodyRecord record = chartSetItems.get(i);
                    proOnly = record.isFree;
                    if (proOnly)
                    {
                        break;
                    }
                }
                if ((!proOnly || chartSetItems.size() == 0) && !loading)
                {
                    Intent intent = new Intent(context, IabActivity.class);
                    startActivityForResult(intent, 14);
                    return;
                }
            }

            // The empty-list text depends on whether any act codes are stored already.
            if (chartSetItems.size() == 0)
            {
                if (chartManager.getActCodeCount() > 0)
                {
                    statusText.setText(resources
                            .getString(ResourceIds.noNewChartSets));
                }
                else
                {
                    statusText.setText(resources
                            .getString(ResourceIds.noChartSets));
                }
            }
            else
            {
                statusText.setText(resources.getString(ResourceIds.selectChartSet));
            }
            // The adapter reads chartSetItems directly, so notifying it is enough to show the
            // rebuilt list.
            ChartView chartView = (ChartView) listView.getAdapter();
            chartView.notifyDataSetChanged();
        }
        else
        {
            showStatusDialog();
            return;
        }
    }

    /**
     * Renders both row kinds from chartSetItems; the list is also handed to the superclass, so the
     * row count follows its size.
     */
    private class ChartView extends ArrayAdapter<WaterBodyRecord>
    {
        public ChartView(Context context, int resource)
        {
            super(context, resource, chartSetItems);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View view = convertView;
            ChartHeader holder;

            // Recycled views carry their holder in the tag; new ones inflate the row layout and
            // cache the three child views.
            if (view == null)
            {
                LayoutInflater inflater = (LayoutInflater) getActivity()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(LayoutIds.chartSetRow, null);
                holder = new ChartHeader();

                holder.statusIcon = (ImageView) view
                        .findViewById(ViewIds.rowIcon);
                holder.detailView = (TextView) view.findViewById(ViewIds.rowDetail);
                holder.titleView = (TextView) view
                        .findViewById(ViewIds.rowTitle);
                LinearLayout layout = (LinearLayout) view
                        .findViewById(ViewIds.rowLayout);
                // The row layout and its children are made unclickable so taps are handled by the
                // ListView, which checks the row and fires the item click listener.
                layout.setClickable(false);

                view.setTag(holder);
            }
            else
            {
                holder = (ChartHeader) view.getTag();
            }

            WaterBodyRecord record = chartSetItems.get(position);
            // Header rows show only the title and no padding. Each branch sets visibility and
            // padding explicitly, because a recycled view may come from a row of the other kind.
            if (record.kind == 0)
            {
                holder.titleView.setText(record.title);
                holder.detailView.setVisibility(View.GONE);
                holder.statusIcon.setVisibility(View.GONE);
                view.setPadding(0, 0, 0, 0);
            }
            else
            {
                holder.titleView.setText(record.displayName);
                holder.detailView.setVisibility(View.VISIBLE);
                // The status icon appears for COMPLETE and INCOMPLETE sets and is hidden for
                // AVAILABLE ones.
                if ((record.state == CurrentLayer.PRODUCTSTATECOMPLETE)
                        || (record.state == CurrentLayer.PRODUCTSTATEINCOMPLETE))
                {
                    holder.statusIcon.setVisibility(View.VISIBLE);
                    if (record.state == CurrentLayer.PRODUCTSTATECOMPLETE)
                    {
                        holder.statusIcon
                                .setImageResource(DrawableRes.chartSetUsable);
                        holder.statusIcon
                                .setContentDescription("Chartset usable");
                    }
                    else if (record.state == CurrentLayer.PRODUCTSTATEINCOMPLETE)
                    {
                        holder.statusIcon
                                .setImageResource(DrawableRes.chartSetIncomplete);
                        holder.statusIcon
                                .setContentDescription("Chartset incomplete and not usable");
                    }
                }
                else
                {
                    holder.statusIcon.setVisibility(View.GONE);
                }
                // For example partCount 12 gives "12", the chartsLabel string, then the size from
                // GeoUtils.formatSize in brackets.
                holder.detailView.setText(record.partCount
                        + " "
                        + resources.getString(ResourceIds.chartsLabel)
                        + " (" + GeoUtils.formatSize(record.sizeBytes) + ")");
                // A left padding of 43 pixels indents chart set rows beneath their header.
                view.setPadding(43, 0, 0, 0);
            }
            holder.titleView.setClickable(false);
            holder.detailView.setClickable(false);
            holder.statusIcon.setClickable(false);
            return view;
        }

        /**
         * Headers report disabled so they cannot be clicked or checked.
         */
        @Override
        public boolean isEnabled(int position) {
            WaterBodyRecord record = chartSetItems.get(position);
            return (record.kind == 1);
        }
    }

    /**
     * Arguments take precedence: the bundle's presence alone picks that branch, and a missing User
     * or Pass key gives null. Without arguments the stored credentials are used, or the status
     * text asks for a login.
     */
    private void refreshChartSets()
    {
        if (!online)
        {
            statusText.setText(resources.getString(ResourceIds.noConnection));
            return;
        }

        BaseBundle bundle = getArguments();
        if (bundle != null)
        {
            String u = bundle.getString("User");
            String p = bundle.getString("Pass");
            chartSetLoader.requestSignIn(chartManager, u, p);
        }
        else
        {
            if (chartManager.hasCredentials())
            {
                chartSetLoader.requestSignIn(chartManager,
                        chartManager.getEmail(),
                        chartManager.getPassword());
            }
            else
            {
                statusText.setText(resources.getString(ResourceIds.loginRequired));
            }
        }
    }

    /**
     * Answering yes deletes the files from disk and answering no keeps them.
     */
    private void askDeleteFiles()
    {
        // The second delete dialog, reached from the yes button of confirmDeleteChartSet.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getResources().getString(ResourceIds.deleteChartSetTitle));
        builder.setMessage(getResources().getString(ResourceIds.deleteFilesQuestion));
        builder.setPositiveButton(
                getResources().getString(ResourceIds.yes),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        deleteChartSet(true);
                    }
                });
        builder.setNegativeButton(
                getResources().getString(ResourceIds.no),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        deleteChartSet(false);
                    }
                });

        // The dialog is skipped while the host activity is finishing.
        if (!getActivity().isFinishing())
        {
            builder.show();
        }
    }

    /**
     * Acts on the checked row and does nothing without one. It always removes the act codes and
     * finishes the host activity with chartManagerResult 2, whether or not files were deleted.
     */
    private void deleteChartSet(boolean removeFiles)
    {
        int selectedIndex = listView.getCheckedItemPosition();
        if (selectedIndex != -1)
        {
            WaterBodyRecord item = (WaterBodyRecord) listView
                    .getItemAtPosition(selectedIndex);

            statusText.setText("Deleting chartset");

            if (removeFiles)
            {
                ChartSettings cs = ChartSettings.getInstance();
                StorageFile dir = cs.getCurrentDir();
                // groupId is narrowed to int for the ActCodeStore calls.
                int groupId = (int) item.groupId;
                int revision = item.revision;
                int fileCount = chartManager.getFileCount(groupId, revision);
                for (int i = 0; i < fileCount; ++i)
                {
                    String fileName = chartManager.getFileName(groupId, revision, i);
                    StorageFile file = new StorageFile(dir, fileName);

                    // only delete the file if it's not used from another chart set
                    int nNumFiles = chartManager.countMatchingFiles(fileName);
                    // A count below 2 means only this set refers to the file name, so the file and
                    // its ".tmp" sibling are deleted; shared files are kept.
                    if (nNumFiles < 2)
                    {
                        file.delete();
                        file = new StorageFile(dir, fileName + ".tmp");
                        file.delete();
                    }
                }
            }
            int groupId = (int) item.groupId;
            int revision = item.revision;
            chartManager.removeActCodes(groupId, revision);
            Intent intent = new Intent();
            intent.putExtra("chartManagerResult", 2);
            FragmentActivity fha = getActivity();
            fha.setResult(Activity.RESULT_OK, intent);
            fha.finish();
        }
    }

    private void confirmDeleteChartSet()
    {
        // First of two dialogs: yes leads to askDeleteFiles and no does nothing.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getResources().getString(ResourceIds.deleteChartSetTitle));
        builder.setMessage(getResources().getString(ResourceIds.deleteChartSetQuestion));
        builder.setPositiveButton(
                getResources().getString(ResourceIds.yes),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        askDeleteFiles();
                    }
                });
        builder.setNegativeButton(
                getResources().getString(ResourceIds.no),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                    }
                });

        if (!getActivity().isFinishing())
        {
            builder.show();
        }
    }

    private void openUserAccount()
    {
        // The account screen is cancelable; its result comes back under request 5.
        Intent intent = new Intent(getActivity(),
                UserAccountActivity.class);
        intent.putExtra("UACancelable", true);
        startActivityForResult(intent, 5);
    }

    private void loadChartSets()
    {
        // Called once from onActivityCreated; it branches exactly like refreshChartSets.
        if (!online)
        {
            statusText.setText(resources.getString(ResourceIds.noConnection));
            return;
        }

        BaseBundle bundle = getArguments();
        if (bundle != null)
        {
            String u = bundle.getString("User");
            String p = bundle.getString("Pass");
            chartSetLoader.requestSignIn(chartManager, u, p);
        }
        else
        {
            if (chartManager.hasCredentials())
            {
                chartSetLoader.requestSignIn(chartManager,
                        chartManager.getEmail(),
                        chartManager.getPassword());
            }
            else
            {
                statusText.setText(resources.getString(ResourceIds.loginRequired));
            }
        }
    }

    /**
     * Stores the credentials only in fields; saving them to ActCodeStore is done by the caller in
     * onActivityResult. Setting loading stops handleCheckData from opening the purchase screen.
     */
    public void loginAndLoad(String user, String password)
    {
        if (!online)
        {
            statusText.setText(resources.getString(ResourceIds.noConnection));
            return;
        }

        userName = user;
        this.password = password;
        statusText.setText(resources.getString(ResourceIds.loading));
        ActivityCompat.invalidateOptionsMenu(getActivity());
        loading = true;
        chartSetLoader.requestSignIn(chartManager, user, password);
    }

    private void showStatusDialog()
    {
        // Skips the dialog when the fragment is not attached or appContext is null. Dialog text
        // comes from appContext's resources through the local that hides the field, while the
        // status line uses this.resources.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        if (!isAdded())
            return;

        Context context = appContext;

        if (context == null)
            return;

        Resources resources = context.getResources();

        if (resultCode == 0)
        {
            builder.setTitle(resources
                    .getString(ResourceIds.statusTitle));
        }
        else
        {
            builder.setTitle(resources
                    .getString(ResourceIds.errorTitle));
        }

        String msg;

        // Codes 11 and -8, -6, -5, -4 share the invalidResponse text; code 4 is a failed login;
        // code 97 only updates the status line and shows no dialog.
        switch (resultCode)
        {
            case 10:
                msg = resources
                        .getString(ResourceIds.errorCode10);
                break;
            case 11:
                msg = resources
                        .getString(ResourceIds.invalidResponse);
                break;
            case 14:
                msg = resources.getString(
                        ResourceIds.errorCode14);
                break;
            case 0:
                msg = resources
                        .getString(ResourceIds.statusOk);
                break;
            case 6:
                msg = resources
                        .getString(ResourceIds.errorCode6);
                break;
            case 4:
                msg = resources
                        .getString(ResourceIds.loginFailed);
                statusText.setText(this.resources
                        .getString(ResourceIds.loginRequired));
                break;
            case -7:
                msg = resources
                        .getString(ResourceIds.errorCodeMinus7);
                break;
            case -8:
            case -6:
            case -5:
            case -4:
                msg = resources
                        .getString(ResourceIds.invalidResponse);
                break;
            case 13:
                msg = resources
                        .getString(ResourceIds.errorCode13);
                break;
            case 12:
                msg = resources
                        .getString(ResourceIds.errorCode12);
                break;
            case 15:
                msg = resources
                        .getString(ResourceIds.errorCode15);
                break;
            case 97:
                statusText.setText(this.resources
                        .getString(ResourceIds.statusCode97));
                return;
            default:
                msg = resources
                        .getString(ResourceIds.genericError);
                break;
        }

        builder.setMessage(msg);

        builder.setPositiveButton("OK",
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // After a failed login OK clears the stored credentials and reopens the
                        // account screen under request 5; any other nonzero code closes the host
                        // activity, and 0 just dismisses.
                        if (resultCode == 4)
                        {
                            chartManager.clearCredentials();
                            Intent intent = new Intent(activity,
                                    UserAccountActivity.class);
                            intent.putExtra("UACancelable", true);
                            startActivityForResult(intent, 5);
                        }
                        else if (resultCode != 0)
                            activity.finish();
                    }
                }
        );

        if (!getActivity().isFinishing())
        {
            builder.show();
        }
    }

    /**
     * Must be called after onActivityCreated, which resets returnResult to false.
     */
    public void setReturnResult()
    {
        returnResult = true;
    }

    /**
     * Row view holder kept in each row view's tag, so getView avoids repeated findViewById calls.
     */
    private class ChartHeader
    {
        ImageView statusIcon;
        TextView detailView;
        TextView titleView;
    }

    /**
     * kind 0 is a header carrying only title and groupId; kind 1 is a chart set filled from twelve
     * reply lines, with state derived from ActCodeStore.
     */
    private class WaterBodyRecord
    {
        int kind;
        String title;
        String displayName;
        long groupId;
        int revision;
        int partCount;
        long sizeBytes;
        boolean hasUpdate;
        long timestamp;
        boolean isFree;
        int rank;
        int order;
        int flags;
        CurrentLayer state;
    }

    /**
     * AVAILABLE means no act code for the group and revision; COMPLETE means an act code with
     * files uploaded; INCOMPLETE means an act code without them.
     */
    private enum CurrentLayer
    {
        PRODUCTSTATEAVAILABLE, PRODUCTSTATECOMPLETE, PRODUCTSTATEINCOMPLETE
    }

    private class ContourBase implements Comparator<WaterBodyRecord>
    {
        @Override
        public int compare(WaterBodyRecord lhs, WaterBodyRecord rhs)
        {
            if (lhs == rhs)
            {
                return 0;
            }
            else
            {
                // For example a complete set in group 3 sorts before an available set in group 7;
                // two non-complete sets in groups 7 and 3 put 7 first; same group with revisions 1
                // and 2 puts 1 first.
                if ((lhs.state == CurrentLayer.PRODUCTSTATECOMPLETE)
                        && (rhs.state != CurrentLayer.PRODUCTSTATECOMPLETE))
                {
                    return -1;
                }
                else if ((lhs.state != CurrentLayer.PRODUCTSTATECOMPLETE)
                        && (rhs.state == CurrentLayer.PRODUCTSTATECOMPLETE))
                {
                    return 1;
                }
                else if (lhs.groupId > rhs.groupId)
                    return -1;
                else if (lhs.groupId < rhs.groupId)
                    return 1;
                else if (lhs.revision > rhs.revision)
                    return 1;
                else if (lhs.revision < rhs.revision)
                    return -1;
                return 0;
            }
        }
    }
}
