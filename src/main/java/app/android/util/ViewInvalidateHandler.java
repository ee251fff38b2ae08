/*
 * Handler that redraws its view when a message with what 0 arrives, ignoring every other message.
 */
package app.android.util;

import android.os.Handler;
import android.os.Message;
import android.view.View;

public class ViewInvalidateHandler extends Handler {

    private final View view;

    public ViewInvalidateHandler(View view) {
        this.view = view;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == 0) view.invalidate();
    }
}
