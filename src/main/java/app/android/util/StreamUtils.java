/*
 * Static helpers for streams: close a Closeable while logging instead of throwing, and copy one
 * stream into another and count the bytes.
 */
package app.android.util;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import android.util.Log;

public class StreamUtils {

    private StreamUtils(){}

    public static void close(Closeable closeable) {
        // Null is ignored, and a failing close is logged under tag "IO" rather than passed to the
        // caller.
        if (closeable != null) {
            try
            {
                closeable.close();
            } catch (IOException e) {
                Log.e("IO", "Could not close stream", e);
            }
        }
    }

    public static long copy(InputStream is, OutputStream os) throws IOException {
        byte[] buffer = new byte[8192];
        long total = 0;
        // The count grows only after each chunk is written, so the total is exactly the bytes
        // passed to os; neither stream is flushed or closed.
        for (int retValue = 0; (retValue = is.read(buffer)) != -1; total += retValue) {
            os.write(buffer, 0, retValue);
        }
        return total;
    }
}
