/*
 * Host that stores lifecycle callbacks by key, retrieves them by key and type, and exposes its
 * Activity and startActivityForResult.
 */
package app.api;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.internal.LifecycleCallback;

public interface LifecycleFragment {
    void addCallback(String str, LifecycleCallback lifecycleCallback);

    Activity getActivity();

    <T extends LifecycleCallback> T getCallback(String str, Class<T> cls);

    void startActivityForResult(Intent intent, int i);
}
