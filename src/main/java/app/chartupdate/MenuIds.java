package app.chartupdate;

import com.seltefen.dkwregio_fm14.R;

/** Menu ids (R.menu): each constant is {@code static final int name = R.menu.file_name;}. */
public final class MenuIds {
    /**
     * Pass these to MenuInflater.inflate; the constant names mix camel case and underscores.
     */
    public static final int waypointEdit = R.menu.waypoint_edit;
    public static final int waypoint_list = R.menu.waypoint_list;
    public static final int routeList = R.menu.route_list;
    public static final int route_points = R.menu.route_points;
}
