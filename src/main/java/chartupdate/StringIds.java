package chartupdate;

import com.seltefen.dkwregio_fm14.R;

/** String ids (R.string): each constant is {@code static final int name = R.string.name;}. */
public final class StringIds {
    /**
     * String resource ids; getString(id) gives the text in the device language.
     */
    public static final int button_activate_str = R.string.button_activate_str;
    public static final int button_autoFollow_str = R.string.button_autoFollow_str;
    public static final int button_deactivate_str = R.string.button_deactivate_str;
    public static final int button_followCenter_str = R.string.button_followCenter_str;
}
