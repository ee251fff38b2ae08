/*
 * Robolectric tests of three account forms: log-in, create-account and connect-to-account. Each
 * test fills EditText fields through type and presses OK. It then checks whether the screen
 * finished, which result it set, or which title and message latestDialog reports. The button
 * helper from the ads test is called with a button's label text. setUp writes a fixed device id
 * before every test.
 */
package com.seltefen.stwingpsmarinelibrary;

import static com.seltefen.stads.AdvertisementsTest.button;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import app.chartupdate.ResourceIds;
import app.chartupdate.ViewIds;

@RunWith(RobolectricTestRunner.class)
public class UserAccountTest {

    @Before
    public void setUp() {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "1234567890abcdef");
    }

    /**
     * The view with that id must be an EditText, or the cast throws.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** The title and message of the dialog the screen shows last. */
    private static String[] latestDialog() {
        // Drains the main looper first so that a dialog the click posted is shown before it is
        // read. The array is ordered as title then message to match the expected arrays.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return new String[] {shadowOf(dialog).getTitle().toString(), shadowOf(dialog).getMessage().toString()};
    }

    /** The log-in form returns the name and password; OK does nothing while a field is empty. */
    @Test
    public void loginFormReturnsCredentials() {
        // Built with UACancelable false, so the Cancel button is hidden and the description is the
        // account-required text.
        UserAccountActivity activity = Robolectric.buildActivity(UserAccountActivity.class,
                new Intent().putExtra("UACancelable", false)).setup().get();
        assertEquals(View.GONE, activity.findViewById(ViewIds.buttonCancel).getVisibility());
        assertEquals(activity.getString(ResourceIds.userAccountRequiredDescription),
                ((TextView) activity.findViewById(ViewIds.textDescription)).getText().toString());

        // With only the e-mail filled, OK leaves the screen open.
        type(activity, ViewIds.editEmail, "skipper@example.org");
        button(activity, "OK").performClick();
        assertFalse(activity.isFinishing());

        // With both fields filled, OK finishes with RESULT_OK and puts the name and password into
        // UAResult, in that order.
        type(activity, ViewIds.editPassword, "secret1");
        button(activity, "OK").performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertArrayEquals(new String[] {"skipper@example.org", "secret1"},
                shadowOf(activity).getResultIntent().getStringArrayExtra("UAResult"));
    }

    /**
     * The create-account form refuses an empty e-mail address and then a password confirmation
     * that differs, and stays open.
     */
    @Test
    public void createAccountChecksFields() {
        // Every field starts empty, so the first OK is refused with the empty e-mail error.
        UserAccountCreateActivity activity = Robolectric.setupActivity(UserAccountCreateActivity.class);
        activity.findViewById(ViewIds.buttonOk).performClick();
        assertArrayEquals(new String[] {activity.getString(ResourceIds.registerFailedTitle),
                activity.getString(ResourceIds.errorEmailEmpty)}, latestDialog());

        // The e-mail and its confirmation match, but the two passwords differ, so the failure
        // shown next is the password mismatch.
        type(activity, ViewIds.editEmail, "skipper@example.org");
        type(activity, ViewIds.editEmailConfirm, "skipper@example.org");
        type(activity, ViewIds.editPassword, "secret1");
        type(activity, ViewIds.editPasswordConfirm, "secret2");
        activity.findViewById(ViewIds.buttonOk).performClick();
        assertArrayEquals(new String[] {activity.getString(ResourceIds.registerFailedTitle),
                activity.getString(ResourceIds.errorPasswordMismatch)}, latestDialog());
        // OK stays enabled after a refusal, so the form can be corrected and sent again.
        assertTrue(activity.findViewById(ViewIds.buttonOk).isEnabled());
        assertFalse(activity.isFinishing());
    }

    /** Connecting the activation to an account needs both fields: without a password nothing is sent. */
    @Test
    public void connectAccountChecksFields() {
        // Only the user name is filled; the password is left empty.
        ConnectUserAccountActivity activity = Robolectric.setupActivity(ConnectUserAccountActivity.class);
        type(activity, ViewIds.userNameField, "skipper@example.org");
        activity.findViewById(ViewIds.okButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // No dialog of any kind is shown after the click.
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(activity.findViewById(ViewIds.okButton).isEnabled());
        assertFalse(activity.isFinishing());
    }
}
