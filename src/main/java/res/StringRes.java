package res;

import com.seltefen.dkwregio_fm14.R;

/** String ids (R.string): each constant is {@code static final int name = R.string.name;}. */
public final class StringRes {
}
