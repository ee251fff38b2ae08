package app.chartupdate;

import com.seltefen.dkwregio_fm14.R;

/** Layout ids (R.layout): each constant is {@code static final int name = R.layout.file_name;}. */
public final class LayoutIds {
    public static final int infoRow = R.layout.info_row;
    public static final int chartUpdates = R.layout.chart_updates;
    public static final int activity_instrument_settings = R.layout.activity_instrument_settings;
    public static final int activity_full_instrument = R.layout.activity_full_instrument;
    public static final int instrumentListItem = R.layout.instrument_list_item;
    public static final int connection_spinner_item = R.layout.connection_spinner_item;
    public static final int connectionDropdownItem = R.layout.connection_dropdown_item;
    public static final int userAccount = R.layout.user_account;
    public static final int connectUserAccount = R.layout.connect_user_account;
    public static final int userAccountCreate = R.layout.user_account_create;
    public static final int advertisements = R.layout.advertisements;
    public static final int trackManager = R.layout.track_manager;
    public static final int trackRow = R.layout.track_row;
    public static final int renameDialog = R.layout.rename_dialog;
    public static final int connectionSettings = R.layout.connection_settings;
    public static final int connectionListItem = R.layout.connection_list_item;
    public static final int addTcpConnection = R.layout.add_tcp_connection;
    public static final int addBtConnection = R.layout.add_bt_connection;
    public static final int no_gps_alarm = R.layout.no_gps_alarm;
    public static final int targetList = R.layout.target_list;
    public static final int targetListItem = R.layout.target_list_item;
    public static final int aisFullInfo = R.layout.ais_full_info;
    public static final int activity_instruments = R.layout.activity_instruments;
    public static final int fragmentMainStatus = R.layout.fragment_main_status;
    public static final int fragmentSecondaryStatus = R.layout.fragment_secondary_status;
    public static final int colorSpinnerItem = R.layout.color_spinner_item;
    public static final int EMPTY_VIEW = R.layout.empty_view;
    public static final int CHART_ITEM = R.layout.chart_item;
    public static final int CHART_FILTER_ROW = R.layout.chart_filter_row;
    public static final int legendRow = R.layout.legend_row;
    public static final int legend_row = R.layout.legend_row;
    public static final int activity_legend = R.layout.activity_legend;
    public static final int fragment_settings_menu = R.layout.fragment_settings_menu;
    public static final int mainLayout = R.layout.main_layout;
    public static final int messageItem = R.layout.message_item;
    public static final int dateTimeDialog = R.layout.date_time_dialog;
    public static final int wptManager = R.layout.wpt_manager;
    public static final int waypointGroupItem = R.layout.waypoint_group_item;
    public static final int database_row = R.layout.database_row;
    public static final int listing_waypoint = R.layout.listing_waypoint;
    public static final int empty_list = R.layout.empty_list;
    public static final int waypointEdit = R.layout.waypoint_edit;
    public static final int activityWaypoint = R.layout.activity_waypoint;
    public static final int activityImport = R.layout.activity_import;
    public static final int aboutCustom = R.layout.about_custom;
    public static final int aboutDefault = R.layout.about_default;
    public static final int aboutMarine = R.layout.about_marine;
    public static final int aboutMarinePlus = R.layout.about_marine_plus;
    public static final int aboutProduct899922 = R.layout.about_product899922;
    public static final int aboutProduct899923 = R.layout.about_product899923;
    public static final int section_info = R.layout.section_info;
    public static final int structure_info = R.layout.structure_info;
}
