package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.core.UnitConverter;

@RunWith(RobolectricTestRunner.class)
public class SettingsStoreTest {

	@Test
	public void defaultsThenStoredValuesSurviveANewInit() {
		Context context = RuntimeEnvironment.getApplication();
		// The product check reads the device id, built from ANDROID_ID, which a phone always has.
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "1234567890abcdef");
		// A singleton, so the second init below runs on the same instance.
		SettingsStore store = SettingsStore.getInstance();
		store.init(context);
		// Defaults come from the resources.
		assertEquals(3.6f, store.getOwnShipWidth(), 0f);
		assertEquals(2000, store.getTrackInterval());
		assertTrue(store.isUnitsNautical());
		assertEquals(UnitConverter.Unit.NMILE, store.getDistanceUnitLarge());
		// Without an accepted product code the licensed layers stay off.
		assertFalse(store.isShowAisTargets());

		// Stored before re-initialising. After the second init they must read back as set rather
		// than reverting to the resource defaults.
		store.setZoomLevel(15);
		store.setOwnShipShippingClass(true);
		store.init(context.getApplicationContext());
		assertEquals(15, store.getZoomLevel());
		assertTrue(store.isOwnShipShippingClass());
	}
}
