/*
 * Creates and versions the SQLite database that holds one waypoints table, keyed by an
 * autoincrement id, with a guid, timestamps, coordinates, names, a navigation flag and a remark.
 */
package app.waypoint;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class WaypointDbHelper extends SQLiteOpenHelper {
	  public WaypointDbHelper(Context context) {
		// Version 2 schema; raising this number makes SQLiteOpenHelper call onUpgrade on existing
		// databases.
		super(context, "WptDBUserDB", null, 2);
	}

	@Override
	  public void onCreate(SQLiteDatabase db) {  
		db.execSQL("create table waypoints" +  
		    " (_id integer primary key autoincrement, guid text not null" +  
		    ", timecreated integer not null, timemodified integer not null, latitude real not null" +
		    ", longitude real not null, name text not null, subname text null" +   
		    ", isnavwpt integer not null default 0" +
		    ", remark text null" +
		    ");");  
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only the 1-to-2 step keeps rows; any other version pair drops the table and recreates it
		// empty.
		if (newVersion == 2 && oldVersion == 1) {
			db.execSQL("alter table waypoints add column isnavwpt integer not null default 0;");
			db.execSQL("alter table waypoints add column remark text null;");
		} else {
			db.execSQL("DROP TABLE IF EXISTS waypoints");
			onCreate(db);
		}		
	}
	
}
