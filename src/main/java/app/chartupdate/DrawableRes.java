/*
 * Gives the app code fixed names for its drawable resource ids: icons, checkbox states, follow and
 * LED indicators, chart set states and backgrounds.
 */
package app.chartupdate;

import com.seltefen.dkwregio_fm14.R;

/** Drawable ids (R.drawable): each constant is {@code static final int name = R.drawable.file_name;}. */
public final class DrawableRes {
    public static final int instrument_icon = R.drawable.instrument_icon;
    /**
     * checkbox, CHECKBOX_CHECKED and CHECKBOX_BUTTON all hold R.drawable.checkbox, so comparing
     * ids cannot tell them apart.
     */
    public static final int checkbox = R.drawable.checkbox;
    public static final int ic_notification = R.drawable.ic_notification;
    public static final int ic_alarm = R.drawable.ic_alarm;
    public static final int CHECKBOX_CHECKED = R.drawable.checkbox;
    /**
     * The partial checkbox state has its own drawable, unlike the checked state.
     */
    public static final int CHECKBOX_PARTIAL = R.drawable.checkbox_partial;
    public static final int ROW_BACKGROUND = R.drawable.row_background;
    public static final int followOff = R.drawable.follow_off;
    public static final int followOn = R.drawable.follow_on;
    public static final int gpsIcon = R.drawable.gps_icon;
    /**
     * The four LED drawables share one naming pattern, one for each colour plus off.
     */
    public static final int ledGreen = R.drawable.led_green;
    public static final int ledOff = R.drawable.led_off;
    public static final int ledOrange = R.drawable.led_orange;
    public static final int ledRed = R.drawable.led_red;
    public static final int CHECKBOX_BUTTON = R.drawable.checkbox;
    public static final int ICON_SOME_CHECKED = R.drawable.icon_some_checked;
    public static final int ICON_NONE_CHECKED = R.drawable.icon_none_checked;
    /**
     * chartSetUsable and chartSetIncomplete form a pair of drawables for a chart set's state.
     */
    public static final int chartSetUsable = R.drawable.chart_set_usable;
    public static final int chartSetIncomplete = R.drawable.chart_set_incomplete;
    public static final int default_product_image = R.drawable.default_product_image;
    public static final int license_badge = R.drawable.license_badge;
    public static final int manage_button_background = R.drawable.manage_button_background;
}
