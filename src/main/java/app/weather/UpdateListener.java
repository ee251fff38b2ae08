package app.weather;

/**
 * Each callback receives the dialog whose data was loaded or cleared.
 */
public abstract class UpdateListener {
   public abstract void onDataLoaded(UpdateDialog dialog);

   public abstract void onDataCleared(UpdateDialog dialog);
}
