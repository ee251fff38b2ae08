package app.chartupdate;

import com.seltefen.dkwregio_fm14.R;

/** Integer resource ids (R.integer): each constant is {@code static final int name = R.integer.name;}. */
public final class Downloader {
    /**
     * This is an id, not the number itself; read the value with Resources.getInteger.
     */
    public static final int defaultProductId = R.integer.defaultProductId;
}
