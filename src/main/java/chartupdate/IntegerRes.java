package chartupdate;

import com.seltefen.dkwregio_fm14.R;

/** Integer resource ids (R.integer): each constant is {@code static final int name = R.integer.name;}. */
public final class IntegerRes {
    /**
     * Resource ids; the codes themselves come from Resources.getInteger.
     */
    public static final int productCode = R.integer.productCode;
    public static final int limitedFamilyCode = R.integer.limitedFamilyCode;
}
