package app.api;

import java.util.concurrent.ExecutorService;

public final class ExecutorProvider {
	/**
	 * Shared executor built with thread-count arguments of 2.
	 */
	private static final ExecutorService executorService = f1.i_2.a().b(2, new c1.b_2("GAC_Executor"), 2);

	public static ExecutorService getExecutor() {
		return executorService;
	}
}
