package app.weather;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;

/**
 * Progress dialog for a data update; closing it cancels the running download task.
 */
public class UpdateDialog extends s.c_2 {

    public static ProgressDialog progressDialog;

    public AsyncTask<String, Integer, Void> downloadTask = null;

    @Override
    public void A0() {
        super.A0();
        // If the download finished while the dialog was away, it is closed on return.
        if(downloadTask != null
                && downloadTask.getStatus() == AsyncTask.Status.FINISHED)
            x1();
    }

    @SuppressLint("NewApi")
    @Override
    public Dialog A1(Bundle savedInstanceState) {
        p1(true);
        B1(false);
                progressDialog = new ProgressDialog(k());
        progressDialog.setTitle("Update");
        progressDialog.setIndeterminate(false);
        progressDialog.setMax(100);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCanceledOnTouchOutside(false);

        // The click handler is empty, so Cancel only closes the dialog, and onDismiss then cancels
        // the task.
        progressDialog.setButton(
                DialogInterface.BUTTON_NEGATIVE,
                "Cancel",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }
        );

        progressDialog.setMessage("Preparing...");
            try {
                // Blank format hides the "n/m" counter; the catch keeps a NullPointerException
                // here from breaking dialog creation.
                progressDialog.setProgressNumberFormat("");
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        return progressDialog;
    }

    @Override
    public void n0()
    {
        if (z1() != null && D())
        {
            // Clears the dismiss message before the parent teardown so the dialog does not send it
            // when the view is destroyed.
            z1().setDismissMessage(null);
        }
        super.n0();
    }
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Cancels without interrupting, so the task ends at its next cancellation check.
        if(downloadTask != null)
            downloadTask.cancel(false);
    }

}
