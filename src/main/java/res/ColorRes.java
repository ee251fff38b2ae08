package res;

import com.seltefen.dkwregio_fm14.R;

/** Colour ids (R.color): each constant is {@code static final int name = R.color.name;}. */
public final class ColorRes {
    /**
     * These are build-generated resource ids; they can change when resources change, so never
     * persist them.
     */
    public static final int fixInvalid = R.color.fixInvalid;
    public static final int fixValid = R.color.fixValid;
    public static final int waypointCoordinates = R.color.waypointCoordinates;
}
