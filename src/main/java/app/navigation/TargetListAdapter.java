package app.navigation;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.chartupdate.ColorIds;
import app.chartupdate.ViewIds;
import app.core.UnitConverter;
import app.core.UnitConverter.Unit;
import com.seltefen.stais.TargetListActivity;

import java.util.ArrayList;
import java.util.TreeSet;

import nmea.VesselTarget;

/**
 *  adapter for the list items of the active target list
 */
public class TargetListAdapter extends ArrayAdapter<VesselTarget>
{

    private TreeSet sortedItems = new TreeSet(); // unused
    ArrayList<VesselTarget> targets = null;

    TargetListActivity activity;

    int layoutId;
    String speedUnit;
    VesselTarget selectedTarget = new VesselTarget(1);
    Context context;

    // conversion factors from meters to the display units
    private double farScale = 1; // used above 1000 m
    private double nearScale = 1; // used up to 1000 m
    private String farUnit;
    private String nearUnit;

    private int activeColor;
    private int inactiveColor;
    private int highlightColor;
    private int flaggedColor;

    float speedFactor = 1; // raw speed is in m/s

    /**
     *  main callable constructor
     * @param currentActivity parent activity
     * @param layoutIdentifier layout id of a list item
     * @param objects target array with elements of the list
     */
    public TargetListAdapter(TargetListActivity currentActivity, int layoutIdentifier,
                             ArrayList<VesselTarget> objects,
                             Unit farUnitIn, Unit nearUnitIn, Unit speedUnitIn)
    {
        // ArrayAdapter keeps its own reference to the same list, so items added to targets also
        // show up in getCount.
        super(currentActivity.getApplicationContext(), layoutIdentifier, objects);


        layoutId = layoutIdentifier;
        context = currentActivity.getApplicationContext();
        activity = currentActivity;
        targets = objects;

        farUnit = UnitConverter.symbolOf(farUnitIn);
        // Scale is the display value of one meter, so display = meters * scale, e.g. 1500 m with
        // 0.001 gives 1.50.
        farScale = UnitConverter.convert(1, Unit.M, farUnitIn);
        nearUnit = UnitConverter.symbolOf(nearUnitIn);
        nearScale = UnitConverter.convert(1, Unit.M, nearUnitIn);



        speedUnit = UnitConverter.symbolOf(speedUnitIn);
        // Factor is the display value of 1 m/s, applied per item to the raw speed.
        speedFactor = UnitConverter.convertFloat(1, Unit.MPS, speedUnitIn);

        // value for active oder inactive targets
        activeColor =  currentActivity.getResources().getColor(ColorIds.movingTargetColor);
        inactiveColor =  currentActivity.getResources().getColor(ColorIds.anchoredTargetColor);

        // highlight color for aids to navigation
        highlightColor = currentActivity.getResources().getColor(ColorIds.atonColor);
        // custom color for targets within the limit
        flaggedColor = Color.argb(127, 0xff, 0x00, 0xff); // magenta
    }

    /**
     *  generate one list entry
     * @return  view used as list item
     */
    @Override public View getView(int position, View convertView, ViewGroup parent)
    {
        // The position comes from the adapter, so it must stay below the size of the shared list.
        VesselTarget track = targets.get(position);
        ViewHolder holder = null;
        // show the subtitle view if a subtitle is present
        boolean customLayout = track.getSubtitle().equals("") ? false: true;
        // Recycled rows reuse their holder through the view tag; new rows get a fresh holder.
        if (convertView == null)
        {
            LayoutInflater inflater = activity.getLayoutInflater();
            holder = new ViewHolder();
            // use one of the layouts intended for list items
            convertView = inflater.inflate(layoutId, parent, false);

            // to link view and holder
            convertView.setTag(holder);
        } else
            holder = (ViewHolder) convertView.getTag();

        // Views are looked up again on every call, so a recycled row works even when its holder
        // fields are stale.
        holder.valueText  = (TextView) convertView.findViewById(ViewIds.distanceText);
        holder.speedText  = (TextView) convertView.findViewById(ViewIds.speedText);
        holder.timeText  = (TextView) convertView.findViewById(ViewIds.mmsiText);
        holder.noteText  = (TextView) convertView.findViewById(ViewIds.subtitleText);
        holder.titleText  = (TextView) convertView.findViewById(ViewIds.classText);

        holder.icon = (ImageView) convertView.findViewById(ViewIds.targetIcon);
        holder.background =  (RelativeLayout) convertView.findViewById(ViewIds.itemBackground);


        // show id and subtitle if present
        if ( customLayout)
        {
            if (customLayout)
            {
                // Visibility is set on both branches because a recycled row may carry the other
                // state.
                holder.noteText.setVisibility(View.VISIBLE); // show if text available
                holder.timeText.setVisibility(View.GONE); // hide id if text available
                holder.noteText.setText(track.getSubtitle().trim());
            }
        } else
        { // id only
            holder.noteText.setVisibility(View.GONE); // hide
            holder.timeText.setVisibility(View.VISIBLE); // show id
        }

        // always set class name as title
        holder.titleText.setText(track.getAisClass());

        // fallback identifier
        holder.timeText.setText("~" + track.getMmsiPadded());


        // icon selection by drawable name
        String imageName = track.getTrack().getFlagIcon();

        String pkgName = activity.getPackageName();
        String drawableName = pkgName + ":drawable/" + imageName;
        // getIdentifier returns 0 when no drawable of that name exists, which keeps the previous
        // icon.
        int imageId =  activity.getResources().getIdentifier(drawableName, null, null);
        if  (imageId > 0)
        {
            Drawable icon = activity.getResources().getDrawable(imageId);
            holder.icon.setImageDrawable(icon);
        }


        // The own ship is fetched for each row but only stored; nothing below reads it.
        selectedTarget =   activity.getOwnShip();

        double dist = track.getDistanceToOwn();
        String speed;

        // Distances above 1000 m use the far unit with two decimals; 0 to 1000 m use the near unit
        // rounded to whole numbers.
        if (dist > 1000)
        {
            dist = farScale * dist;
            speed = String.format("%.2f", dist);
            holder.valueText.setText(speed + " " + farUnit);
        } else if (dist >= 0)

        {
            dist = nearScale * dist;
            speed = String.format("%.0f", dist);
            holder.valueText.setText(speed + " " + nearUnit);
        } else
            holder.valueText.setText("N/A");

        // convert raw m/sec to user units
            float speedFloat = speedFactor * track.getSpeed();

            // The decimal comma some locales produce is replaced so speed always shows a point.
            if (track.getSpeed() >= 0)
                holder.speedText.setText(String.format("%.1f", speedFloat).replace(",", ".") + " " + speedUnit);
            else
                holder.speedText.setText("N/A");

            // Zero speed counts as anchored, as does the negative unknown value.
            if (track.getSpeed() > 0)
                holder.speedText.setTextColor(activeColor); // color for moving target
            else
                holder.speedText.setTextColor(inactiveColor); // color for anchored target

        // Aids to navigation take priority over the limit flag; otherwise the row is reset to the
        // list background, needed because rows are recycled.
        if ( track.isAtoN())
            holder.background.setBackgroundColor(highlightColor); // light
        else if (track.isWithinLimit())
            holder.background.setBackgroundColor(flaggedColor);
        else
            holder.background.setBackgroundColor(this.getContext().getResources().getColor(ColorIds.listBackgroundColor)); // standard color

        return convertView;
    }

    /**
     * Two view types are declared although getItemViewType is not overridden, so all rows share
     * one type.
     */
    @Override public int getViewTypeCount()
    {
        return 2;
    }
    static class ViewHolder
    {
        TextView titleText;
        TextView valueText;
        TextView timeText;
        TextView noteText;
        TextView speedText;
        ImageView icon; // target icon
        RelativeLayout background;
    }

}
