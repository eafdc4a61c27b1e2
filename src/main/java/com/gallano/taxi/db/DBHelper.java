/*
 * Opens taxi.db at version 1 and creates the taxi_order table, keyed by order_id, when the
 * database is first created. onUpgrade does nothing, so raising the version leaves the existing
 * schema as it is.
 */
package com.gallano.taxi.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DBHelper extends SQLiteOpenHelper {
	public static final String DATABASE_NAME = "taxi.db";
	public static final int DATABASE_VERSION = 1;

	public DBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	public void onCreate(SQLiteDatabase db) {

		// mobile 司机手机
		// taxi_order 订单内容
		try {
			// "if not exists" makes a repeated run harmless, and any SQLite failure is only
			// logged.
			String ddl = "create table if not exists taxi_order ";
			ddl += "(";
			ddl += "order_id INTEGER PRIMARY KEY AUTOINCREMENT,";
			ddl += "mobile TEXT,";
			ddl += "create_time TEXT,";
			ddl += "user_pos TEXT,";
			ddl += "user_mobile TEXT,";
			ddl += "audio_name TEXT,";
			ddl += "user_msg TEXT,";
			ddl += "price_plus INTEGER";
			ddl += ")";

			db.execSQL(ddl);
		} catch (SQLiteException e) {
			Log.d("onCreate", "Operation Failed");
		}

	}

	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

}
