package chartupdate;

import com.seltefen.dkwregio_fm14.R;

/** Menu ids (R.menu): each constant is {@code static final int name = R.menu.file_name;}. */
public final class ChartCache {
    /**
     * The value comes from the generated R class; renaming the menu file breaks this line.
     */
    public static final int trackManager = R.menu.track_manager;
}
