/*
 * Gathers string resource ids under short field names for code in the res package. Each field
 * holds the int of the R.string field with the same name, so each name needs a matching string
 * resource or the class will not compile.
 */
package res;

import com.seltefen.dkwregio_fm14.R;

/** String ids (R.string): each constant is {@code static final int name = R.string.name;}. */
public final class StringRes {
    /**
     * The chart-update title and message ids form a pair, as the exit ids below do.
     */
    public static final int chartUpdateMessage = R.string.chartUpdateMessage;
    public static final int chartUpdateTitle = R.string.chartUpdateTitle;
    public static final int exitMessage = R.string.exitMessage;
    public static final int exitTitle = R.string.exitTitle;
    public static final int finishRouteEdit = R.string.finishRouteEdit;
    public static final int finishWaypointEdit = R.string.finishWaypointEdit;
    public static final int galsaZoTitle = R.string.galsaZoTitle;
    /**
     * The five newsChannel ids differ only in suffix, and each suffix is its own string resource.
     */
    public static final int newsChannelAlt = R.string.newsChannelAlt;
    public static final int newsChannelLite = R.string.newsChannelLite;
    public static final int newsChannelPartner = R.string.newsChannelPartner;
    public static final int newsChannelPlus = R.string.newsChannelPlus;
    public static final int newsChannelPro = R.string.newsChannelPro;
    /**
     * The no, ok and yes ids are plain answer labels, and nothing here ties them to dialog
     * buttons.
     */
    public static final int no = R.string.no;
    public static final int noFix = R.string.noFix;
    public static final int noNews = R.string.noNews;
    public static final int notEnoughPoints = R.string.notEnoughPoints;
    public static final int ok = R.string.ok;
    /**
     * The recording ids come one per state name, and this class only names them.
     */
    public static final int recordingActive = R.string.recordingActive;
    public static final int recordingPaused = R.string.recordingPaused;
    public static final int recordingStopped = R.string.recordingStopped;
    public static final int selectTimeTitle = R.string.selectTimeTitle;
    public static final int trackNotSaved = R.string.trackNotSaved;
    public static final int trackPrefix = R.string.trackPrefix;
    public static final int trackSaved = R.string.trackSaved;
    public static final int writeError = R.string.writeError;
    public static final int yes = R.string.yes;
}
