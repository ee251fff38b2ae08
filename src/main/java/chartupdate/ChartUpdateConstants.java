package chartupdate;

import com.seltefen.dkwregio_fm14.R;

/** Integer resource ids (R.integer): each constant is {@code static final int name = R.integer.name;}. */
public final class ChartUpdateConstants {
    /**
     * Resource ids, not the codes; read the numbers with Resources.getInteger(id).
     */
    public static final int defaultActCode = R.integer.defaultActCode;
    public static final int acceptedActCode = R.integer.acceptedActCode;
}
