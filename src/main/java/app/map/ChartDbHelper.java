/*
 * Opens the StChartsDB SQLite database and creates a dkw2charts table keyed by chart GUID, with
 * viewer and module-in-viewer integers. Any version change drops and recreates that table, so
 * stored rows are lost.
 */
package app.map;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The SQLite helper for the chart database.
 */
public class ChartDbHelper extends SQLiteOpenHelper {

	private boolean created = false;

	public ChartDbHelper(Context context) {
		super(context, "StChartsDB", null, 2);
	}

	public void onCreate(SQLiteDatabase db) {
		db.execSQL(
			"CREATE TABLE dkw2charts (" +
			"chartguid text primary key, " +
			"inviewer integer not null, " +
			"moduleinviewer integer not null" +
			");");
		this.created = true;
	}

	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS dkw2charts");
		onCreate(db);
	}

}
