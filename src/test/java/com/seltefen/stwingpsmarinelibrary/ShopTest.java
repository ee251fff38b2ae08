package com.seltefen.stwingpsmarinelibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.provider.Settings;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import app.actcode.ActCodeStore;
import app.actcode.DeviceId;
import app.chartupdate.ResourceIds;
import app.chartupdate.ViewIds;

/** The shop (IabActivity): Google Play billing is a stand-in that sells nothing. */
@RunWith(RobolectricTestRunner.class)
public class ShopTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActCodeStore store;

    @Before
    public void setUp() throws Exception {
        // The ANDROID_ID is set before the store is initialised, so the store reads this value and
        // not an empty setting.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "1234567890abcdef");
        // A new process: the store reads this test's storage, not the one an earlier test left with act codes.
        MainScreenTest.reset(ActCodeStore.class, "instance", null);
        store = ActCodeStore.getInstance();
        store.init(app);
    }

    /** Without an account the shop asks for one first; giving up closes the shop. */
    @Test
    public void asksForTheAccountFirst() {
        // With no saved name and password, the shop has to start the log-in screen before anything
        // else.
        store.clearCredentials();
        IabActivity shop = Robolectric.buildActivity(IabActivity.class).setup().get();
        ShadowActivity.IntentForResult login = shadowOf(shop).getNextStartedActivityForResult();
        assertEquals(UserAccountActivity.class.getName(), login.intent.getComponent().getClassName());
        // The shop waits for the log-in result under request code 5, so the cancel below must come
        // back with that code.
        assertEquals(5, login.requestCode);
        shadowOf(shop).receiveResult(login.intent, Activity.RESULT_CANCELED, new Intent());
        assertTrue(shop.isFinishing());
    }

    /**
     * With an account, billing is set up, but the product list comes from the vendor's server,
     * whose address is hidden: the user sees the error, no product is listed or bought.
     */
    @Test
    public void vendorServerErrorListsNothing() {
        store.saveCredentials("skipper@example.org", "secret1");
        // The activation value is read before the shop opens, to show that a failed product list
        // leaves it unchanged.
        String stamp = store.getActCodeValue(app.getPackageName(), DeviceId.getDeviceId2(app));
        IabActivity shop = Robolectric.buildActivity(IabActivity.class).setup().get();
        assertEquals(app.getString(ResourceIds.general_error), ShadowToast.getTextOfLatestToast());
        // The list exists but its adapter holds no rows, so there is nothing to buy.
        assertEquals(0, ((ListView) shop.findViewById(ViewIds.product_list)).getAdapter().getCount());
        assertEquals(stamp, store.getActCodeValue(app.getPackageName(), DeviceId.getDeviceId2(app)));
        // No act code is added when the product list fails.
        assertEquals(0, store.getActCodeCount());
    }
}
