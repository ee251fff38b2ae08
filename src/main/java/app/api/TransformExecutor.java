package app.api;

import java.util.concurrent.ExecutorService;

public final class TransformExecutor {
    /**
     * Single-thread pool, so transform tasks run one at a time in submission order.
     */
    private static final ExecutorService executorService = f1.i_2.a().a(new c1.b_2("GAC_Transform"), 1);

    public static ExecutorService getExecutor() {
        return executorService;
    }
}
