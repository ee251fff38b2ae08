package app.api;

import java.util.Map;
import java.util.Set;

public final class ResultTracker {
	private d.a_2<ApiKey<?>, t0.a_2> results;
    private k1.e_2<Map<ApiKey<?>, String>> source;
    private d.a_2<ApiKey<?>, String> messages;
    private int pendingCount;
    private boolean hasError;

    public final Set<ApiKey<?>> getKeys() {
        return this.results.keySet();
    }

    /**
     * Each call decrements pendingCount; the source is completed once, when it reaches zero. A
     * single failed result turns the whole outcome into an exception over all results.
     */
    public final void storeResult (ApiKey<?> key, t0.a_2 result, String message) {
        this.results.put(key, result);
        this.messages.put(key, message);
        this.pendingCount--;
        if (!result.s()) {
            this.hasError = true;
        }
        if (this.pendingCount == 0) {
            if (this.hasError) {
                u0.c_2 exception = new u0.c_2(this.results);
                this.source.b(exception);
                return;
            }
            this.source.c(this.messages);
        }
    }
}
