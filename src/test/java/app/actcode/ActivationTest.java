package app.actcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ActivationTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private void setAndroidId(String id) {
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, id);
    }

    /** The device id is "XXXX-XXXX" and stays the same after a restart, even if ANDROID_ID changes. */
    @Test
    public void deviceIdSurvivesRestart() {
        DeviceId.deviceUuid = null;
        setAndroidId("1234567890abcdef");
        String id = new DeviceId(context).buildShortId();
        assertTrue(id, id.matches("[0-9A-Z]{4}-[0-9A-Z]{4}"));

        DeviceId.deviceUuid = null; // a new process
        setAndroidId("fedcba0987654321");
        assertEquals(id, new DeviceId(context).buildShortId());
    }

    /** The Google Play licence check, as ChartUpdateActivity starts it, answers "not licensed". */
    @Test
    public void licenceCheckRefuses() {
        setAndroidId("1234567890abcdef");
        final List<Message> messages = new ArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper(), m -> messages.add(Message.obtain(m)));
        SyncClient client = new SyncClient(context, new DeviceId(context), handler);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, messages.size());
        assertEquals(1234, messages.get(0).what);
        assertEquals(2112, client.getResultCode());
    }
}
