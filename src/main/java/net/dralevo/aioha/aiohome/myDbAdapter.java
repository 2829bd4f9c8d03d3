/*
 * Keeps the app's SQLite data in a single file. The nested helper creates six tables on first open
 * and seeds one energy_consumption row. It also turns on foreign key checks whenever a writable
 * connection opens, and on a version change it drops every table and rebuilds them. The adapter
 * opens a writable connection in its constructor and shares it with its insert, query, delete and
 * update methods. Each of those passes the table name, where clause and arguments straight to
 * SQLiteDatabase and returns that call's result.
 */
package net.dralevo.aioha.aiohome;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class myDbAdapter {
	SQLiteDatabase db;
	myDbHelper myhelper;

	static class myDbHelper extends SQLiteOpenHelper {
		private static final String DATABASE_NAME = "aioha_home.db";
		/**
		 * SQLiteOpenHelper compares this with the stored version, and a higher value makes it call
		 * onUpgrade, which discards all stored rows.
		 */
		private static final int DATABASE_Version = 1;
		private static final String DROP_TABLE = "DROP TABLE IF EXISTS ";
		/**
		 * The tables the CREATE statements below make, those that point to another first; a DROP
		 * statement takes one table name.
		 */
		private static final String[] TABLES = {"keypad_setting", "hotspot_coords", "room_images", "rooms",
				"energy_consumption", "users"};

		private Context context;

		public myDbHelper(Context c) {
			super(c, DATABASE_NAME, null, DATABASE_Version);
			this.context = c;
			Log.d("Database", "Database Constructor called");
		}

		@Override
		public void onOpen(SQLiteDatabase db) {
			super.onOpen(db);
			if (!db.isReadOnly()) {
				// Enable foreign key constraints
				db.execSQL("PRAGMA foreign_keys=ON;");
			}
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// One try covers every CREATE, so the first failing statement skips the remaining
			// tables and the seed row, and the failure is only logged.
			try {
				db.execSQL(USER_INFO_TABLE);
				db.execSQL(ENERGY_CONSUMPTION_INFO_TABLE);
				db.execSQL(ROOM_INFO_TABLE);
				db.execSQL(ROOM_IMAGE_INFO_TABLE);
				db.execSQL(HOTSPOT_INFO_TABLE);
				db.execSQL(KEYPAD_INFO);
				// Seeds the single energy row with prev_wh 0 and an empty-string prev_datetime
				// rather than NULL. A failed insert is ignored, so the "created" log line still
				// appears.
				try
				{
					ContentValues values=new ContentValues();
					values.put("prev_wh", 0);
					values.put("prev_datetime", "");
					db.insert("energy_consumption", null, values);
				}
				catch(Exception ex)
				{
				}
				Log.d("Database", "Database Created");
			} catch (Exception ex) {
				Log.w("Database", "onCreate Exception: " + ex);
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			try {
				Log.w("Database", "OnUpgrade");
				// The drops follow the TABLES order, which puts each referencing table before the
				// table it references.
				for (String table : TABLES)
					db.execSQL(DROP_TABLE + table);
				// Rebuilding also re-inserts the seed row, so after an upgrade energy_consumption
				// again holds one row with prev_wh 0.
				onCreate(db);
			} catch (Exception ex) {
				Log.w("Database", "OnUpgrade Exception: " + ex);
			}
		}

		/**
		 * users.room_fk has no FOREIGN KEY clause, so deleting a room leaves user rows untouched.
		 */
		public static final String USER_INFO_TABLE = "CREATE TABLE users ("
				+ "usr_pk INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "room_fk INTEGER DEFAULT NULL, "
				+ "username VARCHAR(25) DEFAULT NULL,"
				+ "usrpassword varchar(15) DEFAULT NULL,"
				+ "server_ip VARCHAR(25) DEFAULT NULL,"
				+ "apptype varchar(15) DEFAULT NULL,"
				+ "createddate DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,"
				+ "logged_in INTEGER NOT NULL DEFAULT '0'" + ");";

		public static final String ROOM_INFO_TABLE = "CREATE TABLE rooms ("
				+ "room_pk INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "roomno varchar(10) DEFAULT '', "
				+ "ipaddress varchar(15) DEFAULT NULL,"
				+ "socketid varchar(250) NOT NULL DEFAULT '',"
				+ "portid INTEGER NOT NULL DEFAULT '50000', "
				+ "floor INTEGER NOT NULL DEFAULT '0',"
				+ "thermostat_type INTEGER NOT NULL DEFAULT '1',"
				+ "temperature_type INTEGER NOT NULL DEFAULT '0',"
				+ "thermostat_id INTEGER NOT NULL DEFAULT '0',"
				+ "cut_off_interval INTEGER NOT NULL DEFAULT '0',"
				+ "mode INTEGER NOT NULL DEFAULT '0',"
				+ "energy_conversion_factor varchar(10) DEFAULT '1',"
				+ "temperature INTEGER DEFAULT '18',"
				+ "fanspeed INTEGER DEFAULT '1'" + ");";

		public static final String ENERGY_CONSUMPTION_INFO_TABLE = "CREATE TABLE energy_consumption ("
				+ "energy_pk INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "prev_wh INTEGER NOT NULL DEFAULT '0', "
				+ "prev_datetime VARCHAR(25) DEFAULT NULL" + ");";

		public static final String ROOM_IMAGE_INFO_TABLE = "CREATE TABLE room_images ("
				+ "room_img_pk INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "room_fk INTEGER NOT NULL DEFAULT '0',"
				+ "slideno INTEGER NOT NULL DEFAULT '0',"
				+ "side varchar(25) NOT NULL,"
				+ "icon_name varchar(50) DEFAULT NULL,"
				+ "FOREIGN KEY (room_fk) REFERENCES rooms (room_pk) ON DELETE CASCADE ON UPDATE CASCADE"
				+ ");";

		/**
		 * Each hotspot depends on two parents, so deleting either its room or its image row
		 * deletes the hotspot.
		 */
		public static final String HOTSPOT_INFO_TABLE = "CREATE TABLE hotspot_coords ("
				+ "hotspot_pk INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "room_fk INTEGER NOT NULL,"
				+ "room_img_fk INTEGER NOT NULL, "
				+ "output_no INTEGER NOT NULL DEFAULT '0',"
				+ "op_name varchar(25) DEFAULT NULL,"
				+ "icon_name varchar(50) DEFAULT NULL,"
				+ "sno INTEGER NOT NULL DEFAULT '0',"
				+ "FOREIGN KEY (room_fk) REFERENCES rooms (room_pk) ON DELETE CASCADE ON UPDATE CASCADE,"
				+ "FOREIGN KEY (room_img_fk) REFERENCES room_images (room_img_pk) ON DELETE CASCADE ON UPDATE CASCADE"
				+ ");";

		public static final String KEYPAD_INFO = "CREATE TABLE keypad_setting("
				+ "keypad_pk INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "room_fk INTEGER NOT NULL DEFAULT '0',"
				+ "output_no_1 INTEGER NOT NULL DEFAULT '40',"
				+ "output_no_2 INTEGER NOT NULL DEFAULT '40',"
				+ "output_no_3 INTEGER NOT NULL DEFAULT '40',"
				+ "output_no_4 INTEGER NOT NULL DEFAULT '40',"
				+ "output_no_5 INTEGER NOT NULL DEFAULT '40',"
				+ "output_no_6 INTEGER NOT NULL DEFAULT '40',"
				+ "output_no_7 INTEGER NOT NULL DEFAULT '40',"
				+ "output_no_8 INTEGER NOT NULL DEFAULT '40',"
				+ "keypad_count INTEGER NOT NULL DEFAULT '0',"
				+ "keypad_type INTEGER NOT NULL DEFAULT '0',"
				+ "comm_type INTEGER NOT NULL DEFAULT '0',"
				+ "keypad_id BIGINT NOT NULL DEFAULT '0',"
				+ "keypad_no INTEGER NOT NULL DEFAULT '0',"
				+ "noofkeys INTEGER NOT NULL DEFAULT '0',"
				+ "FOREIGN KEY (room_fk) REFERENCES rooms (room_pk) ON DELETE CASCADE ON UPDATE CASCADE"
				+ ");";
	}

	public myDbAdapter(Context c) {
		myhelper = new myDbHelper(c);
		// The first call here runs onCreate or onUpgrade when needed, then onOpen, on the calling
		// thread.
		db = myhelper.getWritableDatabase();
		Log.d("ContentValues", "Initialized data");
	}

	public long insertData(String TABLE_NAME, ContentValues cv) {
		// SQLiteDatabase.insert returns the new row id, or -1 when the insert fails.
		long id = db.insert(TABLE_NAME, null, cv);
		return id;
	}

	public Cursor getData(String[] columns, String TABLE_NAME) {

		// No selection, grouping or order is given, so every row comes back in no set order. A
		// null columns array selects all columns, and the caller must close the returned cursor.
		Cursor c = db.query(TABLE_NAME, columns, null, null, null, null, null);
		return c;
	}

	public int deleteData(String WHERE_CLAUSE, String[] ARGS, String TABLE_NAME) {
		// A null WHERE_CLAUSE deletes every row in the table; the count is the number of rows
		// removed.
		int count = db.delete(TABLE_NAME, WHERE_CLAUSE, ARGS);
		return count;
	}

	public int updateData(String WHERE_CLAUSE, String[] ARGS,
			String TABLE_NAME, ContentValues cv) {
		// The ARGS values fill the ? placeholders in WHERE_CLAUSE in order, and the count is the
		// number of rows changed.
		int count = db.update(TABLE_NAME, cv, WHERE_CLAUSE, ARGS);
		return count;
	}
}
