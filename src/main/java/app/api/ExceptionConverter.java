/*
 * Maps a Status to an Exception by delegating to ApiExceptionUtil.fromStatus, for use wherever a
 * StatusExceptionMapper is required.
 */
package app.api;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.StatusExceptionMapper;
import com.google.android.gms.common.internal.ApiExceptionUtil;

public class ExceptionConverter implements StatusExceptionMapper {
    @Override
    public final Exception getException(Status status) {
        return ApiExceptionUtil.fromStatus(status);
    }
}
