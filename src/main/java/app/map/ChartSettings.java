/*
 * Keeps app-wide chart storage settings in a single shared instance backed by private
 * SharedPreferences. These cover the tile cache fraction, two map source flags, a list of chart
 * column names, permission-denied flags and whether charts live on the SD card. getOrCreate builds
 * the instance once and afterwards only swaps in the latest Context, which the dialog and copy
 * code casts to Activity. A storage switch runs setUseSdCard, then copyThenRun, startCopy and
 * CopyTask, which copies the old charts folder on a worker thread; the new choice is saved
 * afterwards. The SD picker flow runs showSdCardPickerDialog, then the activity result in
 * onSdCardPicked, saveSdCardUri and applySdCardChoice. currentDir and previousDir are the state
 * these flows share.
 */
package app.map;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;

import androidx.documentfile.provider.DocumentFile;

import app.core.GeoUtils;
import app.core.StorageFile;
import app.core.StringDefaults;
import app.core.StructureRegistry;
import app.settings.SettingsStore;

/**
 * Manages chart storage settings including SD card access, tile cache percentage,
 * and OSM/NOAA map sources.
 */
public class ChartSettings {
	/**
	 * Set by the first getOrCreate; getInstance returns null until then.
	 */
	private static ChartSettings instance;

	/**
	 * Copies previousDir into the parent of currentDir in the background and reports file names to
	 * the progress dialog. Back on the UI thread it runs onDone on success, or otherwise shows the
	 * permission dialog, which runs onDone when dismissed. It reads previousDir, currentDir and
	 * context from the outer instance when it runs, not when it is created.
	 */
	public class CopyTask extends AsyncTask<Void,String,Void>
	{
		ProgressDialog dialog;
		/**
		 * Becomes true only after the whole tree has copied; onPostExecute uses it to choose
		 * between onDone and the permission dialog.
		 */
		boolean copied = false;
		final Runnable onDone;

		CopyTask(ProgressDialog d, Runnable r)
		{
			dialog = d;
			onDone = r;
		}

		@Override
		protected Void doInBackground(Void... arg0)
		{
			// previousDir: user's chart directory before the storage change
			// currentDir: the new chart directory after selection (internal or SD)
			StorageFile srcDir = previousDir;
			// The target is the parent because copyRecursive recreates the source folder by name
			// under it. Both folders end in chartFolderName, so the copy lands where the new
			// charts folder is.
			StorageFile parentDir = currentDir.getParent();
			// The source is deleted only after every entry has copied. On any failure it stays in
			// place and copied remains false.
			if (copyRecursive(srcDir, parentDir)) {
				copied = true;
				publishProgress(context.getResources().getString(StringDefaults.z));
				srcDir.delete();
			}
			try {
				currentDir.refreshChildren(true);
			}
			catch (NullPointerException e) {
				// ignored, the charts dir is refreshed again when it is used
			}
			return null;
		}

		/**
		 * Copies depth-first. A file goes to dst through copyContentTo; a directory gets a
		 * same-named child created under dst, and each of its entries is copied into that child.
		 * Returns false at the first failure and leaves earlier copies in place. An entry that is
		 * neither a file nor a directory counts as success.
		 */
		private boolean copyRecursive(StorageFile src, StorageFile dst)
		{
			if (src.isFile()) {
				reportFileName(src.getName());
				if (!src.copyContentTo(context, dst, this)) {
					// Clears the progress message when a file fails to copy.
					publishProgress("");
					return false;
				}
			}
			else if (src.isDirectory()) {
				StorageFile srcName = new StorageFile(dst, src.getName());
				boolean success = srcName.createFile();
				if (success) {
					StorageFile[] srcList = src.listFiles2();
					for (StorageFile sub : srcList) {
						boolean subSuccess = copyRecursive(sub, srcName);
						if (!subSuccess)
							return false;
					}
				}
				else
					return false;
			}
			return true;
		}

		public void reportFileName(String s)
		{
			// Progress is skipped when no dialog was shown.
			if (dialog != null)
				publishProgress(s);
		}

		@Override
		protected void onPostExecute(Void result)
		{
			if (dialog != null && dialog.isShowing())
				dialog.dismiss();
			if (copied) {
				if (onDone != null)
					onDone.run();
			}
			else {
				// On failure the callback still runs, but only after the user dismisses the
				// permission dialog.
				showPermissionDialog(onDone);
			}
			// Releases the orientation lock taken in startCopy.
			if (context instanceof Activity)
				GeoUtils.unlockOrientation((Activity)context);
		}

		@Override
		protected void onProgressUpdate(String... values)
		{
			super.onProgressUpdate(values);
			if (dialog != null)
				dialog.setMessage(values[0]);
		}
	}

	public Fragment fragment = null;

	public Context context;

	/**
	 * When true, hasPersistedSdPermission answers true without reading the persisted grants.
	 */
	static public boolean sdAccessGranted = false;

	/**
	 * Ordered list without duplicates, mirrored in prefs as chartcolcount plus chartcolname0 to
	 * chartcolname(count-1).
	 */
	private ArrayList<String> chartColumns;
	private SharedPreferences prefs = null;

	private ChartSettings(Context c)
	{
		context = c;
		// prefs must be assigned before refreshSdCardDir and createDefaultDir, which both read it.
		prefs = c.getSharedPreferences("com.seltefen.dkw2.settings", Context.MODE_PRIVATE);

		// move charts left in the old dkw2 folders
		refreshSdCardDir();

		// get tile cache percentage value (must be between 0.3-0.6)
		tileCachePercent = prefs.getFloat("tileCachePercentage",0.3f);
		// get use osm
		useOsm = prefs.getBoolean("useOSM",false);
		// A missing key gives false for both map source flags, whatever the field initializers
		// say.
		useNoaa = prefs.getBoolean("useNOAA",false);
		// chart column names
		int count = prefs.getInt("chartcolcount",0);
		// Rebuilt from the saved count and indexed names; a missing name becomes "".
		chartColumns = new ArrayList<String>(count);
		for (int i=0; i<count; i++)
			chartColumns.add(prefs.getString("chartcolname"+i,""));
		useSdCard = prefs.getBoolean("SP_OPTION_USE_SDCARD", false);
		// current charts dir
		currentDir = createDefaultDir();
		// The card folder is used only when the saved option is on and a card root is found at
		// startup. Otherwise the internal default stays, and the saved option is not changed.
		if (useSdCard && isSdCardAvailable()) {
			StorageFile dir = new StorageFile(GeoUtils.getSdCardRoot());
			currentDir = wrapInChartsDir(dir);
		}
	}

	/**
	 * Builds the chartFolderName folder under a picked document tree. With a non-empty file path
	 * the tree is paired with that File; otherwise the tree document alone is the base.
	 */
	private StorageFile buildSdChartDir(Uri uri, String filePath)
	{
		DocumentFile docDir = DocumentFile.fromTreeUri(context, uri);
		StorageFile base;
		if (filePath != null && filePath.length() > 0) {
			File fileRef = new File(filePath);
			base = new StorageFile(docDir, fileRef);
		} else {
			base = new StorageFile(docDir);
		}
		StorageFile dir = new StorageFile(base, chartFolderName);
		dir.createFile();
		return dir;
	}

	/**
	 * Copies only when previousDir is an existing directory with a non-empty child; otherwise the
	 * callback runs at once. After a copy, the wrapper releases the orientation lock before
	 * running the callback.
	 */
	private void copyThenRun(boolean sdConfirm, Runnable runnable)
	{
		Runnable rcopyComplete = new Runnable(){
			public void run()
			{
				if (context instanceof Activity)
					GeoUtils.unlockOrientation((Activity)context);
				if (runnable != null)
					runnable.run();
			}
		};
		if (previousDir != null && previousDir.exists2() && previousDir.isDirectory() &&
			previousDir.hasNonEmptyChild())
				startCopy(previousDir, currentDir, rcopyComplete);
		else {
			if (runnable != null)
				runnable.run();
		}
	}

	/**
	 * The base folder comes from a saved preference, falling back to the platform default charts
	 * dir. chartFolderName is appended and the folder is created. Each call builds a new
	 * StorageFile.
	 */
	public StorageFile createDefaultDir()
	{
		String dir = prefs.getString("dkw2ChartsDir", GeoUtils.getDefaultChartsDir(context).getAbsolutePath());
		File fdir = new File(dir);
		StorageFile sdir = new StorageFile(new StorageFile(fdir), chartFolderName);
		sdir.createFile();
		return sdir;
	}

	/**
	 * The positive button does nothing itself. runDismiss runs from the dismiss listener, so it
	 * runs however the dialog closes. context must be an Activity here, as the cast shows.
	 */
	private void showPermissionDialog(Runnable runDismiss)
	{
		Dialog dialog = new AlertDialog.Builder(context, StructureRegistry.a).
			setTitle(StringDefaults.y).
				setMessage(StringDefaults.w).
			setPositiveButton(StringDefaults.p,
				new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which)
					{

					}
				}
			).
			setOnDismissListener(new DialogInterface.OnDismissListener(){
				@Override
				public void onDismiss(DialogInterface dialog)
				{
					if (runDismiss != null)
						runDismiss.run();
				}
			}).
			create();
		if (!((Activity)context).isFinishing())
			dialog.show();
	}

	private StorageFile wrapInChartsDir(StorageFile rootDir)
	{
		StorageFile dir = new StorageFile(rootDir, chartFolderName);
		dir.createFile();
		return dir;
	}

	/**
	 * Handed to CopyTask, which checks it for null before each use.
	 */
	private ProgressDialog progressDialog;

	/**
	 * The active charts folder, always ending in chartFolderName. setUseSdCard and saveSdCardUri
	 * move the old value into previousDir before replacing it.
	 */
	private StorageFile currentDir;

	private final String chartFolderName = "DKW2/";

	/**
	 * Source of the next copy; null until a storage switch or a pick happens.
	 */
	private StorageFile previousDir;

	public static ChartSettings getInstance() { return instance; }

	/**
	 * The first call builds the instance from c. Later calls only replace context, so prefs stays
	 * tied to the Context passed first.
	 */
	public static ChartSettings getOrCreate(Context c)
	{
		if (instance == null) {
			instance = new ChartSettings(c);
		}
		else
			instance.context = c;
		return instance;
	}

	/**
	 * Locks orientation while the copy runs; onPostExecute and copyThenRun's wrapper release it.
	 * CopyTask reads previousDir and currentDir from this instance itself.
	 */
	private void startCopy(StorageFile srcDir, StorageFile dstDir, Runnable runnable)
	{
		if (context instanceof Activity)
			GeoUtils.lockOrientation((Activity)context);
		if (!((Activity)context).isFinishing())
		progressDialog = ProgressDialog.show(
				context,
				context.getResources().getString(StringDefaults.y),
				context.getResources().getString(StringDefaults.E),
				true,
				false);
		CopyTask task = new CopyTask(progressDialog, runnable);
		// The thread pool executor keeps the copy from queuing behind other AsyncTasks on the
		// default serial executor.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,new Void[]{null});
	}

	/**
	 * Rewrites indices 0 to size-1 and the count. For example, removing "scale" from [depth,
	 * scale, date] writes chartcolname0=depth, chartcolname1=date and count 2. The old
	 * chartcolname2 key stays, but it lies beyond the count, so the constructor never reads it.
	 */
	public void removeChartColumn(String s)
	{
		int index = chartColumns.indexOf(s);
		if (index > -1) {
			chartColumns.remove(index);
			SharedPreferences.Editor editor = prefs.edit();
			for (int i=0; i<chartColumns.size(); i++) {
				editor.putString("chartcolname"+i,chartColumns.get(i));
			}
			editor.putInt("chartcolcount",chartColumns.size());
			editor.commit();
		}
	}

	/**
	 * Releases a lock taken by askUseSdCard before switching storage.
	 */
	public void applySdCardChoice(boolean value, Runnable runnable)
	{
		if (context instanceof Activity)
			GeoUtils.unlockOrientation((Activity)context);
		setUseSdCard(value, runnable);
	}

	public boolean isStorageDenied()
	{
		return prefs.getBoolean("SP_PERMISSION_STORAGE_DENIED", false);
	}

	public boolean isSdCardAvailable()
	{
		return GeoUtils.getSdCardRoot() != null;
	}

	//
	// Asks the user to pick the SD card root folder.
	//
	public void showSdCardPickerDialog()
	{
		// The positive button opens the system tree picker with request code 16; onSdCardPicked
		// takes that request's result code and intent. The negative button keeps internal storage
		// and passes pendingAction on.
		Dialog dialog = new AlertDialog.Builder(context, StructureRegistry.a)
			.setMessage(StringDefaults.A)
			.setPositiveButton(StringDefaults.q,
				new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
						((Activity)context).startActivityForResult(intent, 16);
					}
				}
			).
			setNegativeButton(StringDefaults.o,
				new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						applySdCardChoice(false, pendingAction);
					}
				}
			).
			create();
			if (!((Activity)context).isFinishing())
				dialog.show();
	}

	public void setLocationDenied(boolean isDenied)
	{
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("SP_PERMISSION_LOCATION_DENIED", isDenied);
		editor.commit();
	}

	public void setStorageDenied(boolean isDenied)
	{
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("SP_PERMISSION_STORAGE_DENIED", isDenied);
		editor.commit();
	}

	private float tileCachePercent = 0.3f;

	public float getTileCachePercent()
	{
		return tileCachePercent;
	}

	/**
	 * Clamps to the range 0.3 to 0.6. For example, 0.8 becomes 0.6, 0.1 becomes 0.3 and 0.45 is
	 * kept. NaN fails both comparisons and is stored as it is.
	 */
	public void setTileCachePercent(float v)
	{
		if (v > 0.6f) {
			v = 0.6f;
		}
		else
			if (v < 0.3f) {
				v = 0.3f;
			}
		tileCachePercent = v;
		SharedPreferences.Editor editor = prefs.edit();
		editor.putFloat("tileCachePercentage",v);
		editor.commit();
	}

	private boolean useOsm = true;

	public boolean isUseOsm()
	{
		return useOsm;
	}

	public void setUseOsm(boolean value)
	{
		useOsm = value;
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("useOSM",value);
		editor.commit();
	}

	private boolean useNoaa = false;

	public boolean isUseNoaa() { return useNoaa; }

	public void setUseNoaa(boolean value)
	{
		useNoaa = value;
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("useNOAA",value);
		editor.commit();
	}

	private boolean useSdCard = false;

	public boolean isUseSdCard() { return useSdCard; }

	private Runnable pendingAction = null;

	/**
	 * runFall saves the choice and then runs runAfter. Going from internal to SD with a card
	 * present, previousDir becomes the internal folder and currentDir the card folder, and runFall
	 * runs after the copy. Going from internal to SD with no card, runAfter runs but nothing is
	 * saved. Going from SD to internal, the folders swap the other way and the copy also runs
	 * first. When the value matches the current setting, runFall only saves it.
	 */
	public void setUseSdCard(boolean value, final Runnable runAfter)
	{
		final boolean sdConfirm = value;
		final Runnable runFall = new Runnable(){
			@Override
			public void run()
			{
				useSdCard = sdConfirm;
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("SP_OPTION_USE_SDCARD",useSdCard);
				editor.commit();
				if (runAfter != null)
					runAfter.run();
			}
		};
		if (!useSdCard && sdConfirm) {
			if (isSdCardAvailable()) {
				// previousDir is the internal charts dir, since the card is not in use yet; the
				// copy reads both.
				previousDir = createDefaultDir();
				StorageFile dir = new StorageFile(GeoUtils.getSdCardRoot());
				currentDir = wrapInChartsDir(dir);
				// If we change to card from internal charts dir, copy the charts
				copyThenRun(sdConfirm, runFall);
				return;
			}
			if (runAfter != null)
				runAfter.run();
			return;
		}
		if (useSdCard && !sdConfirm) {
			previousDir = currentDir;
			currentDir = createDefaultDir();
			// If we change to internal charts dir, copy the charts
			copyThenRun(sdConfirm, runFall);
			return;
		}
		runFall.run();
	}

	public void confirmSdCard(Runnable runnable)
	{
		confirmSdCardWith(runnable, context);
	}

	/**
	 * Goes straight to applySdCardChoice(true, runnable).
	 */
	public void confirmSdCardWith(Runnable runnable, Object uriOrContext)
	{
		applySdCardChoice(true, runnable);
	}

	/**
	 * Acts only while the first-run folder check flag is set. It moves a non-empty leftover chart
	 * folder to the storage root in use and deletes the folder once the move succeeds. On the SD
	 * path the folder sits under the saved document tree and moves to the card root. Otherwise it
	 * sits under external storage and moves to the default charts dir.
	 */
	public void refreshSdCardDir()
	{
		if (SettingsStore.getInstance().isFirstRunDkwFolderCheck()) {
			if (useSdCard && isSdCardAvailable()) {
				Uri uri = getSdCardUri();
				StorageFile dkw2File = uri != null ? buildSdChartDir(uri, getSdCardPath()) : null;
				if (dkw2File != null && GeoUtils.isUsableDirectory(dkw2File.file) && dkw2File.exists2() &&
						dkw2File.hasNonEmptyChild()) {
					StorageFile dstDir = new StorageFile(GeoUtils.getSdCardRoot());
					if (StorageFile.moveTo(dkw2File, dstDir))
						dkw2File.delete();
				}
			} else {
				if (GeoUtils.isUsableDirectory(Environment.getExternalStorageDirectory())) {
					String path = Environment.getExternalStorageDirectory()+"/dkw2/";
					StorageFile dkw2File = new StorageFile(path);
					if (dkw2File.exists2() && dkw2File.hasNonEmptyChild()) {
						StorageFile dstDir = new StorageFile(GeoUtils.getDefaultChartsDir(context));
						if (StorageFile.moveTo(dkw2File, dstDir))
							dkw2File.delete();
					}
				}
			}
		}
	}

	/**
	 * Compares each persisted grant's URI with the saved one by equality. With no saved URI the
	 * answer is false unless sdAccessGranted is set.
	 */
	public boolean hasPersistedSdPermission(android.content.ContentResolver contentResolver)
	{
		if (sdAccessGranted)
			return true;
		Uri sdCardUri = getSdCardUri();
		if (sdCardUri != null) {
			for (android.content.UriPermission permission
					: contentResolver.getPersistedUriPermissions()) {
				if (permission.getUri().equals(sdCardUri)) {
					return true;
				}
			}
		}
		return false;
	}

	public String getSdCardPath() {
		return prefs.getString("SP_OPTION_SDCARD_FILEPATH", "");
	}

	/**
	 *
	 * @return Previously picked Sd card URI or null, if no pick has been made.
	 */
	public Uri getSdCardUri() {
		// An empty string means no folder has been picked.
		String sdCardUri = prefs.getString("SP_OPTION_SDCARD_URI", "");
		return sdCardUri.length() > 0 ? Uri.parse(sdCardUri) : null;
	}

	/**
	 * Any result other than RESULT_OK, or a folder that is not a volume root, reopens the picker
	 * dialog. For example, a last segment "ABCD-1234:" passes, while "ABCD-1234:Charts" fails
	 * because the colon is not last, and "primary:" fails.
	 */
	public void onSdCardPicked(int resultCode, Intent intent)
	{
		if (resultCode == Activity.RESULT_OK) {
			Uri data = intent.getData();
			DocumentFile doc = DocumentFile.fromTreeUri(context, data);
			String lastPathSegment = new StorageFile(doc).getUri().getLastPathSegment();
			// only the root folder of a non-primary volume is accepted
			boolean isVolumeRoot = !lastPathSegment.toLowerCase().startsWith("primary:")
					&& lastPathSegment.indexOf(":") == lastPathSegment.length() - 1;
			if (!isVolumeRoot) {
				showSdCardPickerDialog();
			}
			else {
				// Only the read and write grant bits from the result intent are kept for
				// takePersistableUriPermission.
				int flags = intent.getFlags()
						& (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
				if (!hasPersistedSdPermission(context.getContentResolver()))
					context.getContentResolver().takePersistableUriPermission(data, flags);
				saveSdCardUri(data);
				applySdCardChoice(true, pendingAction);
			}
		}
		else {
			showSdCardPickerDialog();
		}
	}

	/**
	 * Returns without saving when the tree or its File cannot be resolved. Otherwise it saves the
	 * URI, and the path if non-empty, then makes the card's chart folder current and keeps the old
	 * folder in previousDir.
	 */
	public void saveSdCardUri(Uri uri)
	{
		DocumentFile doc = DocumentFile.fromTreeUri(context, uri);
		if (doc == null)
			return;
		File file = new StorageFile(doc).file;
		if (file == null)
			return;
		String filePath = file.getAbsolutePath();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("SP_OPTION_SDCARD_URI", uri.toString());
		editor.commit();
		if (filePath != null && filePath.length() > 0) {
			editor = prefs.edit();
			editor.putString("SP_OPTION_SDCARD_FILEPATH", filePath);
			editor.commit();
		}
		previousDir = currentDir;
		currentDir = buildSdChartDir(uri, filePath);
	}

	/**
	 * Ignores duplicates; otherwise it appends the name and rewrites every index and the count in
	 * prefs.
	 */
	public void addChartColumn(String s)
	{
		if (!chartColumns.contains(s)) {
			chartColumns.add(s);
			SharedPreferences.Editor editor = prefs.edit();
			for (int i=0; i<chartColumns.size(); i++) {
				editor.putString("chartcolname"+i,chartColumns.get(i));
			}
			editor.putInt("chartcolcount",chartColumns.size());
			editor.commit();
		}
	}

	/**
	 * Asks only once: the asked flag is saved before the dialog shows, so even a dialog that is
	 * cancelled or never shown is not asked again. With no card, or once asked, runnable runs at
	 * once. The orientation lock taken here is released through confirmSdCard and
	 * applySdCardChoice when the user chooses yes.
	 */
	public void askUseSdCard(final Runnable runnable)
	{
		final Context c = context;
		final String message = c.getString(StringDefaults.x);
		if (isSdCardAvailable() && !prefs.getBoolean("SP_ASKED_USE_SDCARD",false)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(c);
			builder.setMessage(message);
			builder.setPositiveButton(c.getString(StringDefaults.q),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, int which)
					{
						confirmSdCard(runnable);
					}
				});
			builder.setNegativeButton(c.getString(StringDefaults.o),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, int which)
					{
						if (runnable != null)
							runnable.run();
					}
				});
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("SP_ASKED_USE_SDCARD",true);
			editor.commit();
			if (context instanceof Activity)
				GeoUtils.lockOrientation((Activity)context);
			if (!((Activity)context).isFinishing())
				builder.show();
		}
		else {
			if (runnable != null)
				runnable.run();
		}
	}

	public boolean hasChartColumn(String s)
	{
		return chartColumns.contains(s);
	}

	/**
	 * Clears the caller's list and fills it, so the caller never holds the internal list.
	 */
	public void copyChartColumns(ArrayList<String> names)
	{
		names.clear();
		for (int i=0; i<chartColumns.size(); i++)
			names.add(chartColumns.get(i));
	}

	/**
	 * Returns the current charts directory (with DKW2/ appended).
	 *
	 * @return the current charts dir as StorageFile
	 */
	public StorageFile getCurrentDir()
	{
		return currentDir;
	}

	public boolean isLocationDenied()
	{
		return prefs.getBoolean("SP_PERMISSION_LOCATION_DENIED", false);
	}
}
