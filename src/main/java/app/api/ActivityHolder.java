package app.api;

import androidx.fragment.app.FragmentActivity;
import android.app.Activity;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.internal.Preconditions;

/**
 * Holds either an Activity or a FragmentActivity; callers should check isActivity or isFragment before the
 * matching getter, since the casts throw on the wrong type.
 */
public class ActivityHolder {
    private final Object holder;

    public ActivityHolder(Activity activity) {
        // Null is rejected here, so the holder is never null.
        Preconditions.checkNotNull(activity, "Activity must not be null");
        this.holder = activity;
    }

    public final Activity getActivity() {
        return (Activity) this.holder ;
    }

    public final FragmentActivity getFragment() {
        return (FragmentActivity) this.holder;
    }

    public final boolean isActivity() {
        return this.holder instanceof Activity;
    }

    public final boolean isFragment() {
        return this.holder instanceof FragmentActivity;
    }
}
