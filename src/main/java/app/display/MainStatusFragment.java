/*
 * Shows the main navigation status screen from values supplied by the service. Position format and
 * distance unit preferences are read once at creation, the text views are bound once the view
 * exists, and each update call from the service rewrites them. The middle block takes one of two
 * paths. Without a route tracker or without a fix it shows waypoint values straight from the
 * service; with both it shows the route name, final point, next point, distances, bearing and
 * arrival times computed from the tracker. Position, satellite, time and UTC offset rows are
 * filled on every update, and update must only run after onViewCreated because it writes to the
 * bound views directly.
 */
package app.display;

import app.fragment.BaseFragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.chartupdate.LayoutIds;
import app.chartupdate.ViewIds;
import app.core.AngleFormatter;
import app.core.AngleFormatter.FormatType;
import app.core.GeoUtils;
import app.core.UnitConverter;
import app.core.UnitConverter.Unit;
import app.routing.Endpoint;
import app.settings.SettingsStore;
import app.waypoint.OverlayItem;
import app.waypoint.Route;
import app.waypoint.RoutePoint;
import app.waypoint.RouteTracker;
import app.waypoint.WaypointManager;

import com.seltefen.services.StService;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import nmea.GpsFix;

import app.util.Bearing;


public class MainStatusFragment extends BaseFragment implements ServiceListener {

    private SharedPreferences prefs;
    /**
     * Resolved once in onCreate, so a changed preference is picked up only when the fragment is
     * created again.
     */
    private AngleFormatter.FormatType positionFormat;
    private Unit largeDistanceUnit;
    private Unit smallDistanceUnit;

    private TextView waypointTitle;
    private TextView secondaryTitle;
    private TextView courseText;
    private TextView headingText;
    private TextView routeText;
    private TextView legText;
    private TextView legDetailText;
    private TextView distanceText;
    private TextView bearingText;
    private TextView distanceValueText;
    private TextView distanceUnitText;
    private TextView courseToText;
    private TextView bearingToText;
    private TextView courseToValueText;
    private TextView courseToUnitText;
    private TextView timeText; //arrival time
    private TextView dateText; //arrival date
    private TextView etaText;
    private TextView etaSecondaryText;
    private TextView latitudeText;
    private TextView longitudeText;
    private TextView speedText;
    private TextView altitudeText;
    private TextView statusText;
    private TextView utcLabel;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Mode 0 is Context.MODE_PRIVATE; each stored code falls back to its default when the key
        // is absent, and fromCode turns the code back into an enum value.
        prefs = getActivity().getSharedPreferences(
                "Seltefen.DKW1800.Settings",
                0);

        int textFormatCode = prefs.getInt("positionFormat", FormatType.AFDEGMINSEC.getCode());
        positionFormat = FormatType.fromCode(textFormatCode);

        int largeDistanceCode = prefs.getInt("unitDistanceLarge", Unit.NMILE.getCode());
        largeDistanceUnit = Unit.fromCode(largeDistanceCode);

        int smallDistanceCode = prefs.getInt("unitDistanceSmall", Unit.M.getCode());
        smallDistanceUnit = Unit.fromCode(smallDistanceCode);

        // prevent sleep
        if (SettingsStore.getInstance().isPreventSleep()) {
            // The keep-screen-on flag is set on the hosting activity's window, not only this
            // fragment, and only when the setting is on at creation time.
            getActivity().getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Each lookup searches the view passed in; the casts assume the layout holds a TextView
        // under every id.
        waypointTitle = (TextView) view.findViewById(ViewIds.waypointTitle);
        secondaryTitle = (TextView) view.findViewById(ViewIds.secondaryTitle);
        courseText = (TextView) view.findViewById(ViewIds.courseText);
        headingText = (TextView) view.findViewById(ViewIds.headingText);
        routeText = (TextView) view.findViewById(ViewIds.routeText);
        legText = (TextView) view.findViewById(ViewIds.legText);
        legDetailText = (TextView) view.findViewById(ViewIds.legDetailText);
        distanceText = (TextView) view.findViewById(ViewIds.distanceText);
        bearingText = (TextView) view.findViewById(ViewIds.bearingText);
        distanceValueText = (TextView) view.findViewById(ViewIds.distanceValueText);
        distanceUnitText = (TextView) view.findViewById(ViewIds.distanceUnitText);
        courseToText = (TextView) view.findViewById(ViewIds.courseToText);
        bearingToText = (TextView) view.findViewById(ViewIds.bearingToText);
        courseToValueText = (TextView) view.findViewById(ViewIds.courseToValueText);
        courseToUnitText = (TextView) view.findViewById(ViewIds.courseToUnitText);
        timeText = (TextView) view.findViewById(ViewIds.timeText);
        dateText = (TextView) view.findViewById(ViewIds.dateText);
        etaText = (TextView) view.findViewById(ViewIds.etaText);
        etaSecondaryText = (TextView) view.findViewById(ViewIds.etaSecondaryText);
        latitudeText = (TextView) view.findViewById(ViewIds.latitudeText);
        longitudeText = (TextView) view.findViewById(ViewIds.longitudeText);
        speedText = (TextView) view.findViewById(ViewIds.speedText);
        utcLabel = (TextView) view.findViewById(ViewIds.utcLabel);
        altitudeText = (TextView) view.findViewById(ViewIds.altitudeText);
        statusText = (TextView) view.findViewById(ViewIds.statusText);
    }

    @Override
    public void update(StService state) {
        // These rows take course, compass point, speed split into whole and fraction parts, speed
        // unit and average speed straight from the service, whichever branch runs below.
        waypointTitle.setText(state.getCourseText());
        secondaryTitle.setText(state.getCompassPoint());
        courseText.setText(state.getSpeedWholeText());
        headingText.setText(state.getSpeedFractionText());
        routeText.setText(state.getSpeedUnitString());
        legText.setText(state.getAverageSpeedText());
        legDetailText.setText(state.getSpeedUnitText());

        WaypointManager waypointManager = WaypointManager.getInstance();
        RouteTracker navigator = waypointManager.getNavigator();
        OverlayItem waypoint = waypointManager.getNavigationWaypoint();

        // Either no route tracker or no current fix selects the waypoint path; route values are
        // computed only when both are present.
        if (navigator == null || state.getNavData() == null) {
            //
            // Values for when no route is set
            //
            UnitConverter.FormattedValue formattedValue = state.getRangeToWaypoint();

            distanceText.setText("-");
            bearingText.setText("-");
            distanceValueText.setText("-");
            // The range unit is shown beside the dash here, while the range value itself goes to
            // courseToValueText further down.
            distanceUnitText.setText(UnitConverter.symbolOf(formattedValue.unit));

            if (waypoint != null) {
                // The active navigation waypoint's title labels the target; without a waypoint a
                // dash is shown.
                courseToText.setText(waypoint.getTitle());
            } else {
                courseToText.setText("-");
            }

            bearingToText.setText(state.getWaypointBearingText());

            courseToValueText.setText(formattedValue.text);
            courseToUnitText.setText(UnitConverter.symbolOf(formattedValue.unit));

            // Value and unit strings are joined without a space, e.g. "12" and "min" give "12min".
            etaText.setText(state.getEtaValue() + state.getEtaUnit());
            etaSecondaryText.setText(state.getEtaSecondaryValue() + state.getEtaSecondaryUnit());
            timeText.setText(state.getEtaTimeText());
            dateText.setText(state.getEtaDateText());

        } else {

            //
            // Values for when a route is set
            //
            Route editedRoute = navigator.getRoute();
            distanceText.setText(editedRoute.getName());

            //Last route point
            int endNodeIndex = editedRoute.getPointCount() - 1;
            RoutePoint endNode = editedRoute.getPoint(endNodeIndex);
            String description = String.valueOf(endNode.getIndex() + 1);

            if (!endNode.getName(false).isEmpty()) {
                description += ": " + endNode.getName(false);
            }
            bearingText.setText(description);

            Endpoint destPoint = endNode.getEndpoint();
            // Arrival values for a point are used only when it has an endpoint whose status is
            // STATUS_OK; otherwise dashes are shown.
            boolean isDestinationChecked = destPoint != null && destPoint.getStatus() == Endpoint.STATUS_OK;

            Bearing bearing = new Bearing();
            // The same Bearing object is passed to isRemainingValid here and to isLastBearingValid
            // below, and its value is read back after each call.
            boolean isBearingValid = navigator.isRemainingValid(bearing);

            //Destination range
            if (!isBearingValid || !isDestinationChecked) {
                distanceValueText.setText("-");
                distanceUnitText.setText("");

            } else {
                // Remaining range is the arrival node's distance minus the value held in bearing,
                // e.g. 5000 minus 1200 gives 3800, which formatBestUnit then renders in the large
                // or small configured unit.
                float distance = (float) destPoint.getArrivalNode().getDistanceTime().distance - bearing.getValue();

                UnitConverter.FormattedValue formattedValue = UnitConverter.formatBestUnit(distance,
                        largeDistanceUnit, smallDistanceUnit);

                distanceValueText.setText(formattedValue.text);
                distanceUnitText.setText(UnitConverter.symbolOf(formattedValue.unit));
            }

            if (!isDestinationChecked) {
                timeText.setText("-");
                dateText.setText("");
            } else {
                //Arrival time
                Date destTime = new Date(destPoint.getArrivalNode().getDistanceTime().time);
                // Both formats use the device's default time zone and locale; the date pattern
                // begins with ", " so the date view reads as a continuation of the time view.
                DateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
                DateFormat dateFormat = new SimpleDateFormat(", dd MMM");
                timeText.setText(timeFormat.format(destTime));
                dateText.setText(dateFormat.format(destTime));
            }

            // The next route point drives the lower block; from here destPoint and
            // isDestinationChecked refer to it instead of the final point.
            RoutePoint nextPoint = navigator.getNextItem();

            //Next point label
            String nextPointText = String.valueOf(nextPoint.getIndex() + 1);
            if (!nextPoint.getName(false).isEmpty()) {
                nextPointText += ": " + nextPoint.getName(false);
            }
            courseToText.setText(nextPointText);
            destPoint = nextPoint.getEndpoint();
            isDestinationChecked = destPoint != null && destPoint.getStatus() == Endpoint.STATUS_OK;

            //Next point distance
            if (isDestinationChecked) {
                // When the next point is not STATUS_OK, the two distance views are not written and
                // keep whatever the previous update set.
                float distance = navigator.getRouteDistance();

                UnitConverter.FormattedValue formattedValue = UnitConverter.formatBestUnit(distance,
                        largeDistanceUnit, smallDistanceUnit);

                courseToValueText.setText(formattedValue.text);
                courseToUnitText.setText(UnitConverter.symbolOf(formattedValue.unit));
            }

            //Next point bearing
            if (navigator.isLastBearingValid(bearing)) {
                // Formatted with zero fraction digits, wrapped into the 0 to 360 range, with a
                // degree sign appended.
                String headingOnCourse = AngleFormatter.formatSignedDegrees(bearing.getValue(), 0, AngleFormatter.WrapMode.AWMWRAP360) + "\u00B0";
                bearingToText.setText(headingOnCourse);
            } else {
                bearingToText.setText("-");
            }

            if (isDestinationChecked) {
                new Bearing();
                //Seconds until arrival at the next point
                long arrivalDelta = (destPoint.getArrivalNode().getDistanceTime().time - System.currentTimeMillis()) / 1000;

                // Less than a day away uses another duration format
                int timeFormatRoute = (arrivalDelta < 86400L) ? 15 : 14;
                // Seconds to the next point are its arrival time minus now, divided by 1000. Under
                // 86400 seconds, one day, format code 15 is used, otherwise 14. For example, 7200
                // seconds selects 15, and an arrival already passed gives a negative delta that
                // also selects 15.
                etaText.setText(GeoUtils.formatDuration(arrivalDelta, (byte) timeFormatRoute, "d", "h", "m", "s", false));
                etaSecondaryText.setText("");
            } else {
                etaText.setText("-");
                etaSecondaryText.setText("");
            }

        }



        //
        // Values that are shown independent of route/waypoint
        //
        GpsFix navData = state.getNavData();
        if (navData != null) {
            // The fraction digit count is looked up by the position format's code; latitude is
            // limited to 90 degrees with N or S, longitude wrapped to 180 with E or W. Without a
            // fix both views keep their previous text.
            String latitude = AngleFormatter.format(navData.getLatitude(), AngleFormatter.FRACTION_DIGITS[positionFormat.getCode()], 'N', 'S', positionFormat, AngleFormatter.WrapMode.AWMLIMIT90);
            String longitude = AngleFormatter.format(navData.getLongitude(), AngleFormatter.FRACTION_DIGITS[positionFormat.getCode()], 'E', 'W', positionFormat, AngleFormatter.WrapMode.AWMWRAP180);
            latitudeText.setText(latitude);
            longitudeText.setText(longitude);
        }

        // Satellite status, time and date come from the service on every update, with or without a
        // route.
        speedText.setText(state.getSatelliteStatus());

        altitudeText.setText(state.getTimeText());
        statusText.setText(state.getDateText());

        long time = System.currentTimeMillis();
        // getOffset includes any daylight saving in effect at this moment; milliseconds become
        // seconds and then whole minutes, e.g. 3600000 gives 3600 and then 60, shown as UTC
        // (+60min).
        long offset = TimeZone.getDefault().getOffset(time) / 1000;
        int offsetMinutes = (int) offset / 60;

        if (offsetMinutes > 0) {
            utcLabel.setText("UTC" + " (+" + Integer.toString(offsetMinutes) + "min" + ")");
        } else {
            // A zero or negative offset takes this branch and its magnitude is printed after a
            // minus sign, e.g. -18000 seconds gives -300 and shows UTC (-300min).
            offsetMinutes = Math.abs(offsetMinutes);
            utcLabel.setText("UTC" + " (-" + Integer.toString(offsetMinutes) + "min" + ")");
        }
    }

    /**
     * The layout is inflated without attaching it to the container, since the fragment framework
     * adds it itself; onViewCreated then binds its views.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return (ViewGroup) inflater.inflate(LayoutIds.fragmentMainStatus, container, false);
    }
}
