package com.seltefen.dkwregio_fm14;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import com.seltefen.services.StService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start (not a test: the test command leaves it out). It does the host's part under Robolectric:
 * opens the launcher, SplashActivity, taps its start button as a user would, then opens each Activity
 * that the previous one starts, and saves a screenshot of every screen (and of a dialog it shows) into
 * target/screens/. The service that a screen starts is created and bound as the system would.
 * -Dstart=CLASS opens that Activity directly, -Dextras=key=value,... hands it extras (a value is taken
 * as an int, a double or a boolean where it reads as one, else as a string).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartRun {
    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The device: its id and its mounted shared storage.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "5a3c9e21b4d07f68");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // One service instance is created up front and registered as the binder for StService.
        // Every bindService from a screen then connects to it, as it would on a device.
        StService service = Robolectric.buildService(StService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context, StService.class), service.onBind(null));
        // Without -Dstart the run begins at SplashActivity.
        Intent intent = new Intent(context, Class.forName(System.getProperty("start", SplashActivity.class.getName())));
        for (String extra : System.getProperty("extras", "").split(",")) {
            // The limit of 2 keeps any further '=' in the value. An empty -Dextras gives one empty
            // entry with no '=', which is skipped.
            String[] pair = extra.split("=", 2);
            if (pair.length == 2) {
                putExtra(intent, pair[0], pair[1]);
            }
        }
        // At most six screens, so a chain of screens that start each other still ends.
        for (int screen = 1; intent != null && screen <= 6; screen++) {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            settle();
            String name = screen + "-" + type.getSimpleName();
            save(activity.getWindow().getDecorView(), name);
            // Only the splash waits for a tap; every other screen runs on its own.
            if (activity instanceof SplashActivity) {
                activity.findViewById(R.id.splashStartButton).performClick();
                settle();
            }
            // A dialog is answered with its positive button, as a user who goes on; a permission
            // that the screen then asks for is granted, as the system does when the user allows it.
            ShadowActivity.PermissionsRequest answered = null;
            // At most three dialogs per screen, answered in turn.
            for (int round = 1; round <= 3; round++) {
                Dialog dialog = ShadowDialog.getLatestDialog();
                // The latest dialog is still returned after it is dismissed, so one that is no
                // longer showing means nothing is left to answer.
                if (dialog == null || !dialog.isShowing()) {
                    break;
                }
                save(dialog.getWindow().getDecorView(), name + "-dialog" + round);
                // Without a positive button there is no going-on answer to give.
                if (!(dialog instanceof AlertDialog) || ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE) == null) {
                    break;
                }
                ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                settle();
                ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
                // The last request stays the same object until the screen asks again. Comparing it
                // with the answered one keeps a request from being granted twice.
                if (request != null && request != answered) {
                    answered = request;
                    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
                    // A new int array is all zeros, and 0 is PERMISSION_GRANTED, so every
                    // permission reads as granted.
                    int[] results = new int[request.requestedPermissions.length];
                    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
                    settle();
                }
            }
            if (answered != null || ShadowDialog.getLatestDialog() != null) {
                save(activity.getWindow().getDecorView(), name + "-after");
            }
            // A toast is not in the screen's window, so its text goes to the output instead of
            // into a screenshot.
            if (ShadowToast.getLatestToast() != null) {
                System.out.println(name + " says: " + ShadowToast.getTextOfLatestToast());
            }
            intent = shadowOf(activity).getNextStartedActivity();
            // An intent without a component cannot be built as an Activity here, so it is passed
            // over.
            while (intent != null && intent.getComponent() == null) {
                intent = shadowOf(activity).getNextStartedActivity();
            }
        }
    }

    private static void putExtra(Intent intent, String key, String value) {
        // For example, "42" becomes an int, "-0.5" and ".5" doubles, and "true" a boolean, while
        // "1." and "True" stay strings. Digits beyond the int range make parseInt throw.
        if (value.matches("-?\\d+")) {
            intent.putExtra(key, Integer.parseInt(value));
        } else if (value.matches("-?\\d*\\.\\d+")) {
            intent.putExtra(key, Double.parseDouble(value));
        } else if (value.equals("true") || value.equals("false")) {
            intent.putExtra(key, Boolean.parseBoolean(value));
        } else {
            intent.putExtra(key, value);
        }
    }

    /** Lets the main thread and the screens' background work run for a while. */
    private static void settle() throws InterruptedException {
        // Twenty rounds of 50 ms give background threads about a second of real time to post their
        // results. The last idle runs what they posted during the final sleep.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void save(View view, String name) throws Exception {
        // A view that has not been laid out measures 0, and createBitmap rejects a zero size, so
        // the bitmap is at least 1 by 1.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The path is relative to the working directory; mkdirs leaves an existing folder as it
        // is.
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
