package chartupdate;

import com.seltefen.dkwregio_fm14.R;

/** Colour ids (R.color): each constant is {@code static final int name = R.color.name;}. */
public final class ColorIds {
    /**
     * Each name must exist as a colour resource, or this file fails to build.
     */
    public static final int statusEnabled = R.color.statusEnabled;
    public static final int statusDisabled = R.color.statusDisabled;
    public static final int legend_text = R.color.legend_text;
}
