/*
 * Shares one ExecutorService, created when the class loads, whose threads are named by a
 * NumberedThreadFactory with the GAC_Executor prefix.
 */
package app.api;

import com.google.android.gms.common.util.concurrent.NumberedThreadFactory;
import com.google.android.gms.internal.base.zap;

import java.util.concurrent.ExecutorService;

public final class ExecutorProvider {
	private static final ExecutorService executorService = zap.zaa().zac(2, new NumberedThreadFactory("GAC_Executor"), 2);

	public static ExecutorService getExecutor() {
		return executorService;
	}
}
