package app.api;

import com.google.android.gms.common.api.Status;

/**
 * Maps a Status to an Exception through a single delegate call.
 */
public class ExceptionConverter implements ExceptionMapper {
    @Override
    public final Exception getException(Status status) {
        return x0.b_2.a(status);
    }
}
