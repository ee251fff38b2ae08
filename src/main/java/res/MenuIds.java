package res;

import com.seltefen.dkwregio_fm14.R;

/** Menu ids (R.menu): each constant is {@code static final int name = R.menu.file_name;}. */
public final class MenuIds {
    /**
     * Build-generated menu id, meant for a MenuInflater; the resource file is chart_list.
     */
    public static final int CHART_LIST = R.menu.chart_list;
}
