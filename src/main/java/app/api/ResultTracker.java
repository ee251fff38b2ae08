/*
 * Collects one ConnectionResult per ApiKey and completes a task once all have arrived: with the
 * key-to-message map if every result succeeded, otherwise with an AvailabilityException over all
 * results. storeResult drives the countdown.
 */
package app.api;

import androidx.collection.ArrayMap;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.AvailabilityException;
import com.google.android.gms.common.api.internal.ApiKey;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.Map;
import java.util.Set;

public final class ResultTracker {
	private ArrayMap<ApiKey<?>, ConnectionResult> results;
    private TaskCompletionSource<Map<ApiKey<?>, String>> source;
    private ArrayMap<ApiKey<?>, String> messages;
    private int pendingCount;
    private boolean hasError;

    /** Waits for one result for each of the keys. */
    public ResultTracker(Iterable<ApiKey<?>> keys) {
        this.results = new ArrayMap<>();
        this.messages = new ArrayMap<>();
        this.source = new TaskCompletionSource<>();
        for (ApiKey<?> key : keys) {
            // Null placeholders fix the key set up front; duplicate keys collapse, so the count
            // below is of distinct keys.
            this.results.put(key, null);
        }
        // With no keys this is 0, and the constructor does not complete the task.
        this.pendingCount = this.results.size();
    }

    public final Set<ApiKey<?>> getKeys() {
        return this.results.keySet();
    }

    public final void storeResult (ApiKey<?> key, ConnectionResult result, String message) {
        this.results.put(key, result);
        this.messages.put(key, message);
        // Every call decrements, so the countdown relies on one call per key.
        this.pendingCount--;
        if (!result.isSuccess()) {
            this.hasError = true;
        }
        // For three keys with one failure, the third call sets an exception holding all three
        // results; messages are never returned then.
        if (this.pendingCount == 0) {
            if (this.hasError) {
                AvailabilityException exception = new AvailabilityException(this.results);
                this.source.setException(exception);
                return;
            }
            this.source.setResult(this.messages);
        }
    }
}
