/*
 * Shares one ExecutorService, created when the class loads, whose threads are named by a
 * NumberedThreadFactory with the GAC_Transform prefix.
 */
package app.api;

import com.google.android.gms.common.util.concurrent.NumberedThreadFactory;
import com.google.android.gms.internal.base.zap;

import java.util.concurrent.ExecutorService;

public final class TransformExecutor {
    private static final ExecutorService executorService = zap.zaa().zaa(new NumberedThreadFactory("GAC_Transform"), 1);

    public static ExecutorService getExecutor() {
        return executorService;
    }
}
