package app.actcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.SharedPreferences;
import android.os.Environment;

import app.check.ServerRequest;
import app.core.CryptoException;
import app.core.R;

@RunWith(RobolectricTestRunner.class)
public class ActivationTest {
    /**
     * Robolectric gives each test a fresh application, with its own settings and preferences.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    private void setAndroidId(String id) {
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, id);
    }

    /** The device id is "XXXX-XXXX" and stays the same after a restart, even if ANDROID_ID changes. */
    @Test
    public void deviceIdSurvivesRestart() {
        // deviceUuid is a static cache. Clearing it makes DeviceId rebuild the id the way a fresh
        // process would.
        DeviceId.deviceUuid = null;
        setAndroidId("1234567890abcdef");
        String id = new DeviceId(context).buildShortId();
        // The id is passed as the message, so a failure shows the id that was built.
        assertTrue(id, id.matches("[0-9A-Z]{4}-[0-9A-Z]{4}"));

        DeviceId.deviceUuid = null; // a new process
        setAndroidId("fedcba0987654321");
        assertEquals(id, new DeviceId(context).buildShortId());
    }

    /** A device whose settings hold no ANDROID_ID gets its device id from the other sources. */
    @Test
    public void deviceIdWithoutAndroidId() {
        DeviceId.deviceUuid = null;
        // A null value stands for a device without ANDROID_ID.
        setAndroidId(null);
        String id = new DeviceId(context).buildShortId();
        assertTrue(id, id.matches("[0-9A-Z]{4}-[0-9A-Z]{4}"));
    }

    /** The Google Play licence check, as ChartUpdateActivity starts it, answers "not licensed". */
    @Test
    public void licenceCheckRefuses() {
        setAndroidId("1234567890abcdef");
        final List<Message> messages = new ArrayList<>();
        // Message.obtain(m) copies the message, because the looper recycles the original after
        // dispatch.
        Handler handler = new Handler(Looper.getMainLooper(), m -> messages.add(Message.obtain(m)));
        SyncClient client = new SyncClient(context, new DeviceId(context), handler);
        // The client posts its result; idle runs that message so the handler sees it.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, messages.size());
        assertEquals(1234, messages.get(0).what);
        assertEquals(2112, client.getResultCode());
    }

    /** The store as the app finds it after a start: a new instance, set up from the stored data. */
    private ActCodeStore startStore() throws Exception {
        // Clearing the singleton through reflection makes getInstance build a new store. init then
        // reads only what is persisted, as after a restart.
        Field instance = ActCodeStore.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        ActCodeStore store = ActCodeStore.getInstance();
        store.init(context);
        return store;
    }

    private static ActCodeStore.ActCode code(int categoryId, int typeId, String code, String extra) {
        ActCodeStore.ActCode ac = new ActCodeStore.ActCode();
        ac.categoryId = categoryId;
        ac.typeId = typeId;
        ac.code = code;
        ac.extra = extra;
        ac.active = true;
        return ac;
    }

    /**
     * Activation codes and credentials are stored, listed, found and removed; they persist across a
     * start, obfuscated in "ActDB" and bound to their key. No stamp means the default product code.
     */
    @Test
    public void actCodesPersistObfuscated() throws Exception {
        setAndroidId("1234567890abcdef");
        ActCodeStore store = startStore();
        String pkg = context.getPackageName(), device = DeviceId.getDeviceId2(context);
        // settings_pass is the product code used when no stamp is stored.
        int defaultCode = context.getResources().getInteger(R.integer.settings_pass);
        assertEquals(0, store.getActCodeCount());
        assertEquals(defaultCode, store.getActCodeNumber(pkg, device, defaultCode));
        assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath() + "/seltefen/", store.getStoragePath(context, false));

        store.addActCode(code(3, 7, "AB12", ""));
        store.addActCode(code(4, 1, "CD34", "x_y"));
        store.saveCredentials("skipper@example.org", "secret1");

        store = startStore();
        assertEquals(2, store.getActCodeCount());
        // Codes keep insertion order: (3,7) sits at index 0 and (4,1) at index 1.
        assertEquals(1, store.indexOfActCode(4, 1));
        ActCodeStore.ActCode loaded = new ActCodeStore.ActCode();
        store.loadActCode(1, loaded);
        assertEquals("CD34", loaded.code);
        assertEquals("x_y", loaded.extra);
        assertEquals("skipper@example.org", store.getEmail());
        // Adding codes stores no stamp, so the number is still the default.
        assertEquals(defaultCode, store.getActCodeNumber(pkg, device, defaultCode));

        SharedPreferences raw = context.getSharedPreferences("ActDB", Context.MODE_PRIVATE);
        for (Map.Entry<String, ?> e : raw.getAll().entrySet()) {
            // Every stored value must be a String, or the cast fails. None may contain the plain
            // code or email.
            assertFalse(e.getKey(), ((String) e.getValue()).contains("AB12") || ((String) e.getValue()).contains("skipper"));
        }
        // A value that is valid under ActCode_0 must not read back as an email under another key,
        // so getEmail yields "".
        raw.edit().putString("Email", raw.getString("ActCode_0", null)).commit();
        assertEquals("", store.getEmail());

        store.removeActCodes(3, 7);
        assertEquals(1, store.getActCodeCount());
        // Removing (3,7) shifts the remaining code down to index 0.
        assertEquals(0, store.indexOfActCode(4, 1));
        assertEquals(-1, store.indexOfActCode(3, 7));
        store.clearCredentials();
        assertFalse(store.hasCredentials());
    }

    /** The chart, activation and vendor server clients keep their addresses hidden: building one fails. */
    @Test
    public void serverClientsCannotBeBuilt() throws Exception {
        Handler handler = new Handler(Looper.getMainLooper());
        try {
            // Construction itself must throw CryptoException; reaching fail() means the client was
            // built.
            new ServerClient(context, true, handler);
            fail();
        } catch (CryptoException expected) {
        }
        try {
            new ServerRequest(context, handler);
            fail();
        } catch (CryptoException expected) {
        }
    }
}
