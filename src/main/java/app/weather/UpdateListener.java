package app.weather;

/**
 * Told how a download ended; each callback receives the download's progress dialog.
 */
public abstract class UpdateListener {
   public abstract void onSuccess(UpdateDialog dialog);

   public abstract void onFailure(UpdateDialog dialog);
}
