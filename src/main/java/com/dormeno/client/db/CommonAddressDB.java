/*
 * Stores addresses with their coordinates and a save time in the common_address table, and reads
 * them back as CommonAddress objects. Each public method that touches the table opens the helper's
 * writable database and closes it in finally. The exception is hasCommonAddressByCoordinate, which
 * relies on the database already being open; insertCommonAddress uses it to refuse an exact
 * duplicate of address and coordinates. Errors are printed and come back as false, null or an
 * empty list.
 */
package com.dormeno.client.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.dormeno.client.types.CommonAddress;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CommonAddressDB {
	private Context mContext = null;
	private SQLiteDatabase mSQLiteDatabase = null;
	private DBHelper mDatabaseHelper = null;

	public CommonAddressDB(Context context) {
		this.mContext = context;
		mDatabaseHelper = new DBHelper(mContext);
	}

	public void open() throws SQLException {
		mSQLiteDatabase = mDatabaseHelper.getWritableDatabase();
	}

	public void close() {
		mDatabaseHelper.close();
	}

	/**
	 * Returns false both when an identical row already exists and when any exception occurs. True
	 * means insert was called without throwing; the row id it returns is not examined.
	 */
	public boolean insertCommonAddress(CommonAddress addressInfo) {
		// 插入之前查找是否已经存在相同的经纬度
		boolean result = false;
		try {
			open();
			// The duplicate check must come after open() because it uses mSQLiteDatabase without
			// opening it. The early return still passes through finally, so the helper is closed.
			if (hasCommonAddressByCoordinate(addressInfo.latitude,
					addressInfo.longitude, addressInfo.address)) {
				return false;
			}

			ContentValues initialValues = new ContentValues();
			initialValues.put("address", addressInfo.address);
			initialValues.put("latitude", addressInfo.latitude);
			initialValues.put("longitude", addressInfo.longitude);
			// logdate is stored as epoch milliseconds. A null logdate throws here, the exception
			// is caught, and the method returns false without inserting.
			initialValues.put("logdate", addressInfo.logdate.getTime());
			mSQLiteDatabase.insert("common_address", "_id", initialValues);
			result = true;

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			close();
		}

		return result;
	}

	/*------------------------------
	 * 查找
	 ------------------------------*/
	public CommonAddress getCommonAddressById(int id) {
		CommonAddress addressInfo = null;
		Cursor mCursor = null;
		try {
			open();
			mCursor = mSQLiteDatabase.query(true, "common_address",
					new String[] { "_id", "address", "latitude", "longitude",
							"logdate" }, "_id=" + id, null, null, null, null,
					null);
			if (mCursor != null) {
				if (mCursor.moveToNext()) {
					addressInfo = new CommonAddress();
					addressInfo.id = mCursor.getInt(mCursor
							.getColumnIndex("_id"));
					addressInfo.address = mCursor.getString(mCursor
							.getColumnIndex("address"));
					addressInfo.latitude = mCursor.getDouble(mCursor
							.getColumnIndex("latitude"));
					addressInfo.longitude = mCursor.getDouble(mCursor
							.getColumnIndex("longitude"));

					// The stored milliseconds are turned back into a Date; for example, 0 gives
					// the epoch.
					addressInfo.logdate = new Date(mCursor.getLong(mCursor
							.getColumnIndex("logdate")));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (mCursor != null)
				mCursor.close();
			close();
		}
		return addressInfo;
	}

	/**
	 * Precondition: open() has already run, and this method does not close the database. All three
	 * values must match. The doubles are bound as strings built by concatenation, so 31.2 is sent
	 * as "31.2". No match or an exception gives false.
	 */
	public boolean hasCommonAddressByCoordinate(double latitude,
			double longitude, String address) {
		Cursor mCursor = null;
		try {
			mCursor = mSQLiteDatabase.query(
					true,
					"common_address",
					new String[] { "_id", "address", "latitude", "longitude",
							"logdate" },
					"latitude =? and longitude=? and address =?",
					new String[] { "" + latitude, "" + longitude, address },
					null, null, null, null);
			if (mCursor != null) {
				if (mCursor.getCount() > 0) {
					return true;
				} else {
					return false;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (mCursor != null)
				mCursor.close();
		}
		return false;
	}

	public List<CommonAddress> getAllCommonAddress() {
		List<CommonAddress> addressInfos = new ArrayList<CommonAddress>();
		Cursor mCursor = null;
		try {
			open();
			mCursor = mSQLiteDatabase.query(true, "common_address",
					new String[] { "_id", "address", "latitude", "longitude",
							"logdate" }, null, null, null, null, null, null);
			// The getCount check skips the loop for an empty table, leaving the list empty. No
			// selection and no sort are given, so every row comes back in SQLite's order.
			if (mCursor != null && mCursor.getCount() > 0) {
				while (mCursor.moveToNext()) {
					CommonAddress info = new CommonAddress();
					info.id = mCursor.getInt(mCursor.getColumnIndex("_id"));
					info.address = mCursor.getString(mCursor
							.getColumnIndex("address"));
					info.latitude = mCursor.getDouble(mCursor
							.getColumnIndex("latitude"));
					info.longitude = mCursor.getDouble(mCursor
							.getColumnIndex("longitude"));

					info.logdate = new Date(mCursor.getLong(mCursor
							.getColumnIndex("logdate")));

					addressInfos.add(info);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (mCursor != null)
				mCursor.close();
			close();
		}
		return addressInfos;
	}

	public boolean deleteCommonAddress(int id) {
		boolean flag = false;

		try {
			open();
			// Deletes by the _id row key and returns true only when a row was actually removed.
			flag = mSQLiteDatabase.delete("common_address", "_id=" + id, null) > 0 ? true
					: false;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			close();
		}
		return flag;
	}
}
