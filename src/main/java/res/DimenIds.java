package res;

import com.seltefen.dkwregio_fm14.R;

/** Dimension ids (R.dimen): each constant is {@code static final int name = R.dimen.name;}. */
public final class DimenIds {
    /**
     * Build-generated dimension id; resolve it with Resources.getDimension or
     * getDimensionPixelSize to get a size.
     */
    public static final int TEXT_SIZE = R.dimen.TEXT_SIZE;
}
