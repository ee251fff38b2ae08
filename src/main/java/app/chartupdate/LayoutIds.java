package app.chartupdate;

import com.seltefen.dkwregio_fm14.R;

/** Layout ids (R.layout): each constant is {@code static final int name = R.layout.file_name;}. */
public final class LayoutIds {
    public static final int infoRow = R.layout.info_row;
    public static final int chartUpdates = R.layout.chart_updates;
}
