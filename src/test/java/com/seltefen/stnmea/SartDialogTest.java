/*
 * A Robolectric test of the SART alarm dialog. It starts the dialog with an MMSI and a text, then
 * checks the title and the message. It signals that the alarm sound has loaded, checks that the
 * sound played, and clicks OK to check that the activity finishes.
 */
package com.seltefen.stnmea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.SoundPool;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

import app.core.RawIds;

@RunWith(RobolectricTestRunner.class)
public class SartDialogTest {

    /** The alarm of an AIS SART shows its MMSI and text, sounds once its sample has loaded, and OK closes it. */
    @Test
    public void showsAlarmAndSoundsIt() {
        Intent intent = new Intent().putExtra("MMSI", 970123456).putExtra("TEXT", "SART ACTIVE");
        ActivityController<SartDialog> controller = Robolectric.buildActivity(SartDialog.class, intent).setup();
        SartDialog activity = controller.get();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("SART ACTIVE", shadowOf(dialog).getTitle().toString());
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        // Only the start is checked, because the time that follows changes from run to run.
        assertTrue(message, message.startsWith("MMSI: 970123456\n\nTime: "));

        // The SoundPool is a private field, so it is read by reflection.
        ShadowSoundPool sounds = shadowOf((SoundPool) ReflectionHelpers.getField(activity, "soundPool"));
        // The sample plays only after loading is reported, so this call is what triggers the
        // sound.
        sounds.notifyResourceLoaded(RawIds.sartAlarm, true);
        assertTrue(sounds.wasResourcePlayed(RawIds.sartAlarm));

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dismissal is queued on the main looper; idling runs it before isFinishing is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
