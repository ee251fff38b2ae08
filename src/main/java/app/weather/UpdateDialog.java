/*
 * Shows a retained, non-cancelable horizontal progress dialog for a download and ties its lifetime
 * to downloadTask: the fragment dismisses itself on resume once the task has finished, and
 * dismissing it cancels the task.
 */
package app.weather;

import androidx.fragment.app.DialogFragment;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;

public class UpdateDialog extends DialogFragment {

    /**
     * Static, so it is replaced each time onCreateDialog runs.
     */
    public static ProgressDialog progressDialog;

    public AsyncTask<String, Integer, Void> downloadTask = null;

    @Override
    public void onResume() {
        super.onResume();
        // Catches a task that finished while the fragment was paused.
        if(downloadTask != null
                && downloadTask.getStatus() == AsyncTask.Status.FINISHED)
            dismiss();
    }

    @SuppressLint("NewApi")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        setRetainInstance(true);
        setCancelable(false);
                progressDialog = new ProgressDialog(getActivity());
        progressDialog.setTitle("Update");
        progressDialog.setIndeterminate(false);
        progressDialog.setMax(100);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCanceledOnTouchOutside(false);

        // The listener is empty because the button dismisses the dialog anyway, and onDismiss then
        // cancels the task.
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
                // An empty format hides the numeric progress count.
                progressDialog.setProgressNumberFormat("");
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        return progressDialog;
    }

    @Override
    public void onDestroyView()
    {
        // Clearing the dismiss message keeps a retained dialog from dismissing the fragment when
        // its view is destroyed on a configuration change.
        if (getDialog() != null && getRetainInstance())
        {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // cancel(false) does not interrupt a running download; it only marks the task cancelled.
        if(downloadTask != null)
            downloadTask.cancel(false);
    }

}
