package chartupdate;

import com.seltefen.dkwregio_fm14.R;

/** Menu ids (R.menu): each constant is {@code static final int name = R.menu.file_name;}. */
public final class MenuIds {
    /**
     * Ids of menu files for a MenuInflater; each must match a file name.
     */
    public static final int legend = R.menu.legend;
    public static final int waypointMenu = R.menu.waypoint_menu;
    public static final int availableChartSets = R.menu.available_chart_sets;
}
