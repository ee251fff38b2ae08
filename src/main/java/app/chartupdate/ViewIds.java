package app.chartupdate;

import com.seltefen.dkwregio_fm14.R;

/** View and menu item ids (R.id): each constant is {@code static final int name = R.id.name;}. */
public final class ViewIds {
    public static final int infoRowLayout = R.id.infoRowLayout;
    public static final int infoTitle = R.id.infoTitle;
    public static final int infoValue = R.id.infoValue;
    public static final int descriptionPanel = R.id.descriptionPanel;
    public static final int descriptionContainer = R.id.descriptionContainer;
}
