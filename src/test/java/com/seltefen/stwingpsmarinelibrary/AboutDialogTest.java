package com.seltefen.stwingpsmarinelibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.actcode.ActCodeStore;
import app.actcode.DeviceId;
import app.chartupdate.IntegerIds;
import app.chartupdate.ResourceIds;
import app.chartupdate.ViewIds;
import com.seltefen.dkwregio_fm14.R;

@RunWith(RobolectricTestRunner.class)
public class AboutDialogTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** The codes added here do not stay for the next test: it finds the store as the app does at its start. */
    @After
    public void forgetCodes() throws Exception {
        // Clears the singleton by reflection; the field must keep the name "instance".
        java.lang.reflect.Field instance = ActCodeStore.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Before
    public void setUp() {
        // A fixed device id, so the store and the shown id see the same value in every run.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        ActCodeStore.getInstance().init(context);
    }

    private static String text(AboutDialog about, int id) {
        return ((TextView) about.findViewById(id)).getText().toString();
    }

    /** The view showing this text, searched through the layout. */
    private static View withText(View view, String text) {
        // Depth first, exact text, first match wins; null when no view shows it.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Without an activation code the screen is the free edition's: version with build, the device
     * id, no account and no validity; Help then opens the FAQ page, as that edition has no help file.
     */
    @Test
    public void showsVersionDeviceAndNoLicence() {
        AboutDialog about = Robolectric.buildActivity(AboutDialog.class).setup().get();
        View content = about.findViewById(android.R.id.content);
        assertNotNull(withText(content, about.getString(R.string.about_title_default)));
        // The version is shown as "1.0" followed by the build name in brackets.
        assertEquals("1.0 (" + about.getString(ResourceIds.buildName) + ")", text(about, ViewIds.version));
        assertEquals(DeviceId.getDeviceId2(about), text(about, ViewIds.deviceId));
        assertEquals(View.GONE, about.findViewById(ViewIds.userAccountRow).getVisibility());
        assertEquals(View.GONE, about.findViewById(ViewIds.validUntilRow).getVisibility());

        withText(content, about.getString(R.string.about_help)).performClick();
        Intent viewer = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals(about.getString(ResourceIds.faqUrl), viewer.getDataString());
    }

    /** A code valid for 30 days from its start (in seconds) shows the date 30 days later. */
    @Test
    public void validityCountsDays() {
        ActCodeStore.ActCode code = new ActCodeStore.ActCode();
        // Uses the category number the app reads from its own resources, so the screen takes this
        // code as its licence.
        code.categoryId = context.getResources().getInteger(IntegerIds.defaultActCodeNumber);
        code.code = "code";
        // Start in epoch seconds, then the number of days, joined by "_".
        code.extra = "1700000000_30";
        ActCodeStore.getInstance().addActCode(code);
        AboutDialog about = Robolectric.buildActivity(AboutDialog.class).setup().get();
        // 30 days are 2,592,000 s, so the end is 1,702,592,000 s; long arithmetic keeps the
        // milliseconds, about 1.7e12, from overflowing an int.
        Date until = new Date((1700000000L + 30 * 86400L) * 1000L);
        // Date and time are formatted with the device's own long date and time formats, so the
        // check holds in any locale.
        assertEquals(about.getString(ResourceIds.validUntilLabel) + " " + DateFormat.getLongDateFormat(about).format(until)
                + " " + DateFormat.getTimeFormat(about).format(until), text(about, ViewIds.validUntil));
    }
}
