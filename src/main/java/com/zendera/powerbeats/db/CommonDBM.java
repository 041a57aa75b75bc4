/*
 * Wraps the writable user.db database and scopes most reads and writes to the logged-in user. The
 * constructor reads i_uid from the i_user preferences and builds a static user condition;
 * queryData, querySqlData, update and delete join it to the caller's where clause with and, while
 * querySqlDatas and deletes pass SQL through unchanged. setMonth builds on queryData to turn one
 * month of movement rows into 31 chart bars.
 */
package com.zendera.powerbeats.db;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.util.Log;

import com.echo.holographlibrary.Bar;

import java.util.ArrayList;

/**
 * Common SQLite operations, scoped to the current user
 */

@SuppressLint("DefaultLocale") public class CommonDBM {

	private SQLiteDatabase db;
	/**
	 * Static, so every construction rewrites it for all instances, including ones built earlier.
	 */
	private static String SQLByUser = "";
	private DatabaseHepler dbHelper;

	
	private SharedPreferences sp = null;
	private String UID = "";
	public static final String CONDITIONS = "i_flag = 2 ";
	public static final String CONDITIONS1 = "i_flag = 4 ";

	public CommonDBM(Context context) {
		dbHelper = new DatabaseHepler(context);
		db = dbHelper.getWritableDatabase();

		sp = context.getSharedPreferences("i_user",
				Context.MODE_PRIVATE);
		UID = sp.getString("i_uid", "");

		// An empty UID or the placeholder USER counts as logged out, so the condition is cleared
		// rather than kept from the previous user.
		if (!(UID.equals("") || UID.equals("USER"))) {
			SQLByUser = SqliteCommon.I_UID + " = '" + UID + "'";
		} else {// 没有登录的用户: 不再带上一个用户的条件
			SQLByUser = "";
		}
	}

	/**
	 * Query data
	 * */
	public Cursor queryData(String TABLE_NAME, String where) {
		// Example: where "i_day=3" with UID 42 becomes "i_day=3 and i_uid = '42'"; an empty where
		// becomes the user condition alone.
		if (where.equals("")) {
			where = CommonDBM.SQLByUser;
		} else if (!CommonDBM.SQLByUser.equals("")) {
			where = where + " and " + CommonDBM.SQLByUser;
		}

		Log.e("", "SQL:" + "SELECT * FROM " + TABLE_NAME + " WHERE " + where);
		return db.query(TABLE_NAME, null, where, null, null, null, null);
	}
	
	public Cursor querySqlData(String sql) {
		Log.e("", sql);
		String sqls = sql;
		if (!CommonDBM.SQLByUser.equals("")) {
			// Matches "where " case-insensitively, so "select * from i_data" gets " Where i_uid =
			// '42'" appended, while a query that already has WHERE gets " and i_uid = '42'".
			if (sql.toLowerCase().contains("where ")) {
				sqls += " and " + CommonDBM.SQLByUser;
			}else{
				sqls += " Where " + CommonDBM.SQLByUser;
			}
		}

		return db.rawQuery(sqls, null);
	}
	
	public Cursor querySqlDatas(String sql) {
		return db.rawQuery(sql, null);
	}

	/**
	 * Query data
	 * 
	 * @param orderBy
	 *            ORDER BY clause
	 * */
	public Cursor queryData(String TABLE_NAME, String where,
			String orderBy) {

		// Same merging as the two-argument queryData; orderBy goes to the query untouched.
		if (!CommonDBM.SQLByUser.equals("")) {
			if (where.equals("")) {
				where = CommonDBM.SQLByUser;
			}else{
				where = where + " and " + CommonDBM.SQLByUser;
			}
		}
		Log.e("", "SQL:" + "SELECT * FROM " + TABLE_NAME + " WHERE " + where + " ORDERBY " + orderBy);

		return db.query(TABLE_NAME, null, where, null, null, null, orderBy);
	}

	/**
	 * Update data
	 * */
	public int update(String TABLE_NAME, String where,
			ContentValues value) {

		// update and delete add the same condition, so when a user is set only that user's rows
		// can change.
		if (!CommonDBM.SQLByUser.equals("")) {
			if (where.equals("")) {
				where = CommonDBM.SQLByUser;
			}else{
				where = where + " and " + CommonDBM.SQLByUser;
			}
		}
		return db.update(TABLE_NAME, value, where, null);
	}

	/**
	 * Delete data
	 * */
	public int delete(String TABLE_NAME, String where) {

		if (!CommonDBM.SQLByUser.equals("")) {
			if (where.equals("")) {
				where = CommonDBM.SQLByUser;
			}else{
				where = where + " and " + CommonDBM.SQLByUser;
			}
		}
		return db.delete(TABLE_NAME, where, null);
	}
	
	/**
	 * Delete data without the user condition
	 * */
	public int deletes(String TABLE_NAME, String where) {

		return db.delete(TABLE_NAME, where, null);
	}

	/**
	 * Builds one bar per day for the 31 days of a month
	 */
	public ArrayList<Bar> setMonth(String year, String month, String StrData) {
		String where = "";
		ArrayList<Bar> points = new ArrayList<Bar>();
		// Day numbers run 1 to 31 for every month; a day with no matching row still yields a bar
		// with zero values.
		for (int i = 0; i < 31; i++) {
			int data = 0;
			int timesteps = 0;
			int timerun = 0;
			where = SqliteCommon.I_YEAR + " = " + year + " and "
					+ SqliteCommon.I_MONTH + " = " + month + " and "
					+ SqliteCommon.I_DAY + "=" + (i + 1) + " and "
					+ SqliteCommon.I_Flag + " = 2 ";

			Cursor cu = queryData(SqliteCommon.TABLE_MOVEMENTNAME, where);
			cu.moveToFirst();

			// Each row overwrites the three values, so the day's bar shows the last matching row
			// read, or zeros when none match.
			while (!cu.isAfterLast()) {
				// Columns are read as strings and parsed; a null or non-numeric value throws
				// NumberFormatException instead of counting as zero.
				data = Integer.parseInt(cu.getString(cu.getColumnIndex(StrData)));
				timesteps = Integer.parseInt(cu.getString(cu.getColumnIndex(SqliteCommon.I_WDistance)));
				timerun = Integer.parseInt(cu.getString(cu.getColumnIndex(SqliteCommon.I_RDistance)));

				cu.moveToNext();
			}

			Bar ds = new Bar();
			ds.setColor(Color.parseColor("#FDBA9C"));
			ds.setName((i + 1) + "");
			ds.setValue(data);
			ds.setStep(timesteps);
			ds.setRun(timerun);

			Log.e("", month + "月" + (i + 1) + "日," + StrData + ":" + data
					+ " \n 走步:" + timesteps + " \n 跑步:" + timerun);

			points.add(ds);

			cu.close();
		}

		return points;
	}
}
