package app.chartupdate;

import com.seltefen.dkwregio_fm14.R;

/** Colour ids (R.color): each constant is {@code static final int name = R.color.name;}. */
public final class ColorIds {
    /**
     * These are resource ids fixed at build time, not colour values; resolve them through
     * Resources before drawing.
     */
    public static final int movingTargetColor = R.color.movingTargetColor;
    public static final int anchoredTargetColor = R.color.anchoredTargetColor;
    public static final int atonColor = R.color.atonColor;
    public static final int listBackgroundColor = R.color.listBackgroundColor;
    public static final int text = R.color.text;
}
