/*
 * Wraps one writable taxi.db handle, opened in the constructor and kept until closeDB. Orders are
 * stored per driver mobile; insert skips an order already present for that mobile. Reads return
 * either OrderInfo lists or a raw cursor over one mobile's rows.
 */
package com.gallano.taxi.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.gallano.taxi.entity.OrderInfo;

import java.util.ArrayList;
import java.util.List;

public class DBManager {
	private DBHelper helper;
	private SQLiteDatabase db;

	public DBManager(Context context) {
		helper = new DBHelper(context);
		db = helper.getWritableDatabase();
	}

	public void insert(String mobile, OrderInfo oi) {

		// The duplicate check scans only this mobile's rows. The same order_id under another
		// mobile hits the primary key, and the resulting SQLiteException is only logged.
		if (query(mobile, oi.order_id) == false) {
			try {
				// The eight values are positional and must match the column order in DBHelper's
				// table definition.
				db.execSQL(
						"insert into taxi_order values(?,?,?,?,?,?,?,?)",
						new Object[] { oi.order_id, mobile, oi.create_time,
								oi.user_pos, oi.user_mobile, oi.audio_name,
								oi.user_msg, oi.price_plus });
			} catch (SQLiteException e) {
				Log.d("addRecord", "Operation Failed");
			}
		}
	}

	public void delete(String mobile, int order_id) {
		try {
			// The WHERE clause uses order_id alone, so a match is removed whatever its mobile.
			db.execSQL("delete from taxi_order where order_id = ? ",
					new Object[] { order_id });
		} catch (SQLiteException e) {
			Log.d("delete", "Operation Failed");
		}
	}

	public void delete(String mobile) {
		try {
			db.execSQL("delete from taxi_order where mobile = ?",
					new Object[] { mobile });
		} catch (SQLiteException e) {
			Log.d("delete", "Operation Failed");
		}
	}


	/**
	 * Linear scan of the mobile's rows; the cursor is closed on both the found and not-found
	 * paths.
	 */
	public boolean query(String mobile, int order_id) {
		Cursor c = queryTheCursor(mobile);
		while (c.moveToNext()) {
			int _order_id = c
					.getInt(c.getColumnIndex("order_id"));

			if (_order_id == order_id) {
				c.close();
				return true;
			}
		}
		
		c.close();
		return false;
	}

	/**
	 * Returns an empty list when the mobile has no rows.
	 */
	public List<OrderInfo> query(String mobile) {
		List<OrderInfo> list = new ArrayList<OrderInfo>();

		Cursor c = queryTheCursor(mobile);
		while (c.moveToNext()) {
			OrderInfo oi = new OrderInfo();
			
			oi.order_id = c
					.getInt(c.getColumnIndex("order_id"));
			oi.create_time = c
					.getString(c.getColumnIndex("create_time"));
			oi.user_pos = c.getString(c.getColumnIndex("user_pos"));
			oi.user_mobile = c.getString(c.getColumnIndex("user_mobile"));
			oi.audio_name = c.getString(c.getColumnIndex("audio_name"));
			oi.user_msg = c.getString(c.getColumnIndex("user_msg"));
			oi.price_plus = c.getInt(c.getColumnIndex("price_plus"));

			list.add(oi);
		}
		
		c.close();
		return list;
	}

	
	/**
	 * The cursor is returned open, and the caller must close it.
	 */
	public Cursor queryTheCursor(String mobile) {
		Cursor c = db.rawQuery(
				"select * from taxi_order where mobile = ?",
				new String[] { mobile });
		return c;
	}
	
	/**
	 * After this, every other method fails because they all share the same closed handle.
	 */
	public void closeDB() {
		db.close();
	}
}
