package app.chartupdate;

import com.seltefen.dkwregio_fm14.R;

/** Integer resource ids (R.integer): each constant is {@code static final int name = R.integer.name;}. */
public final class IntegerIds {
    /**
     * This holds the same resource as ConfigIds.productCode; both constants are
     * R.integer.productCode.
     */
    public static final int productCode = R.integer.productCode;
    public static final int chartSetCode = R.integer.chartSetCode;
    public static final int defaultActCodeNumber = R.integer.defaultActCodeNumber;
    public static final int customProductCode = R.integer.customProductCode;
}
