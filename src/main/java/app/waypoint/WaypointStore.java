/*
 * Persists OverlayItem waypoints in the waypoints table, matching rows by the item's UUID string.
 * Each of delete, loadAll and save opens a database from the helper and closes the helper in a
 * finally block, so no connection stays open between calls. save inserts or updates depending on
 * whether the guid is already stored.
 */
package app.waypoint;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

public class WaypointStore {
	private WaypointDbHelper dbHelper;
	private Context context;
	private WaypointManager manager;

	public WaypointStore(WaypointManager manager, Context context) {
		this.context = context;
		this.manager = manager;
		dbHelper = new WaypointDbHelper(this.context);
	}

	/**
	 * Deleting a guid that is not stored removes nothing and raises no error.
	 */
	public void delete(OverlayItem waypoint) {
		SQLiteDatabase database = dbHelper.getWritableDatabase();
		try {
			database.delete("waypoints", "guid=?", new String[] { waypoint.getUuid().toString() });
		} finally {
			dbHelper.close();
		}
	}

	public void loadAll(ArrayList<OverlayItem> waypoints, OverlayIcon marker) {
		Cursor d = null;
		Double latitude, longitude;
		String name, subname, remark, guid;
		Date timeCreated, timeModified;
		// The list is emptied before the query, even if the query later throws.
		waypoints.clear();

		SQLiteDatabase database = dbHelper.getReadableDatabase();

		try {
			d = database.query("waypoints", new String[] { "guid", "timecreated", "timemodified", "latitude", "longitude",
					"name", "subname", "isnavwpt", "remark" }, null, null, null, null, null);

			// On an empty table moveToFirst fails and isAfterLast is already true, so the loop
			// body never runs.
			d.moveToFirst();
			while (!d.isAfterLast()) {
				guid = d.getString(0);
				timeCreated = new Date(d.getLong(1));
				timeModified = new Date(d.getLong(2));
				latitude = d.getDouble(3);
				longitude = d.getDouble(4);
				name = d.getString(5);
				subname = d.getString(6);
				// Any positive isnavwpt value counts as active; setActive is called only in that
				// case.
				boolean active = (d.getInt(7) > 0);
				// the remark column is read but not kept on the waypoint
				remark = d.getString(8);

				OverlayItem wptnew;
				// The remaining constructor arguments are the same for every loaded waypoint; only
				// the stored columns vary.
				waypoints.add(wptnew = new OverlayItem(manager, UUID.fromString(guid), timeCreated, timeModified, latitude, longitude,
						name, subname, null, 5, 0, 0, true, false));
				wptnew.setMarker(marker);
				if (active) wptnew.setActive(true);

				d.moveToNext();
			}

		} finally {
			try {
				if (d != null) d.close();
			} finally {
				dbHelper.close();
			}
		}

	}

	public void save(OverlayItem waypoint) {
		SQLiteDatabase database = dbHelper.getWritableDatabase();

		try {
			Cursor d = database.query("waypoints", new String[] { "guid" }, "guid=?", new String[] { waypoint.getUuid().toString() },
					null, null, null);

			// A count of one or more means the guid is stored; the cursor is closed before any
			// write.
			boolean exists = (d.getCount() >= 1);
			d.close();

			ContentValues values = new ContentValues();

			// guid and timecreated are written only on insert, so an update keeps the original
			// creation time.
			if (!exists) {
				values.put("guid", waypoint.getUuid().toString());
				values.put("timecreated", waypoint.getCreatedAt().getTime());
			}

			values.put("timemodified", waypoint.getUpdatedAt().getTime());
			values.put("latitude", waypoint.getLatitude());
			values.put("longitude", waypoint.getLongitude());
			values.put("name", waypoint.getTitle());
			values.put("subname", waypoint.getInfo());
			// remark is never written here, so inserted rows get null and updates leave the stored
			// remark unchanged.
			values.put("isnavwpt", (waypoint.isActive() ? 1 : 0));

			if (exists) {
				database.update("waypoints", values, "guid=?", new String[] { waypoint.getUuid().toString() });
			} else {
				database.insert("waypoints", null, values);
			}

		} finally {
			dbHelper.close();
		}
	}

}
