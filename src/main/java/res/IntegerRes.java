package res;

import com.seltefen.dkwregio_fm14.R;

/** Integer resource ids (R.integer): each constant is {@code static final int name = R.integer.name;}. */
public final class IntegerRes {
    /**
     * Ids of integer resources, not the integers; read the values with Resources.getInteger.
     */
    public static final int altProductId = R.integer.altProductId;
    public static final int chartModuleId = R.integer.chartModuleId;
    public static final int chartProductId = R.integer.chartProductId;
    public static final int productId = R.integer.productId;
}
