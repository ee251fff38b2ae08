package resources;

import com.seltefen.dkwregio_fm14.R;

/** Menu ids (R.menu): each constant is {@code static final int name = R.menu.file_name;}. */
public final class MenuIds {
    /**
     * Build-generated menu id, meant for a MenuInflater; the resource file is galsa_zo.
     */
    public static final int galsaZo = R.menu.galsa_zo;
}
