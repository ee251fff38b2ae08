package app.chartupdate;

import com.seltefen.dkwregio_fm14.R;

/** View and menu item ids (R.id): each constant is {@code static final int name = R.id.name;}. */
public final class ViewIds {
}
