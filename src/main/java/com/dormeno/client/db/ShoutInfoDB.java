/*
 * Persists shout_info rows, one per request identified by requestId, holding service details,
 * response counters and a creation time, and reads them back as ShoutInfo objects. Every method
 * opens the writable database itself and closes the helper in finally, so calls are independent
 * and need no earlier open(). getAllEffectiveShoutInfo returns only rows from the last day for one
 * mobile number. updateShoutInfoNewResponseCount rewrites the two counters for a request.
 * Exceptions are printed and come back as false, null or an empty list.
 */
package com.dormeno.client.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.dormeno.client.types.ShoutInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ShoutInfoDB {
	private Context mContext = null;
	private SQLiteDatabase mSQLiteDatabase = null;
	private DBHelper mDatabaseHelper = null;

	
	
	public ShoutInfoDB(Context context) {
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
	 * True means insert ran without an exception; the row id it returns is not examined.
	 */
	public boolean insertShoutInfo(ShoutInfo shoutInfo){
		boolean flag = false;
		try{
			open();
			ContentValues initialValues = new ContentValues();
			initialValues.put("requestId", shoutInfo.requestId);
			initialValues.put("serviceType", shoutInfo.serviceType);
			initialValues.put("serviceTime", shoutInfo.serviceTime);
			initialValues.put("serviceAddr", shoutInfo.serviceAddr);
			// otherRequired is NOT NULL in the schema, so a missing value is written as the string
			// "0".
			if(shoutInfo.otherRequired == null){
				initialValues.put("otherRequired","0");
			}else{
				initialValues.put("otherRequired",shoutInfo.otherRequired);
			}
			initialValues.put("responseCount", shoutInfo.responseCount);
			initialValues.put("newResponseCount", shoutInfo.newResponseCount);
			// A null logdate throws here, the exception is caught, and the method returns false
			// without inserting.
			initialValues.put("logdate", shoutInfo.logdate.getTime());

			// 这三个字段暂用占位值
			initialValues.put("userMobile","0");
			initialValues.put("latitude", 0);
			initialValues.put("longitude", 0);
			
			mSQLiteDatabase.insert("shout_info", "_id", initialValues);
			flag = true;

		}catch(Exception e){
			e.printStackTrace();
		}finally{
			close();
		}

		return flag;
	}
	
	/*------------------------------
	 * 查找
	 ------------------------------*/
	public ShoutInfo getShoutInfoByRequestId(String requestId){
		ShoutInfo info = null;
		Cursor mCursor = null;
		try{
			open();
			// requestId is passed as a bound argument. Only the first matching row is read, and
			// null is returned when nothing matches.
			mCursor = mSQLiteDatabase.query(
					true,
					"shout_info",
					new String[] { "_id", "requestId", "serviceType", "serviceTime","serviceAddr","otherRequired","responseCount", "newResponseCount", "logdate" },
					"requestId=?", new String[]{requestId}, null, null, null, null);
			if (mCursor != null) {
				if (mCursor.moveToNext()) {
					info = new ShoutInfo();
					info.id = mCursor.getInt(mCursor.getColumnIndex("_id"));
					info.requestId = mCursor.getString(mCursor
							.getColumnIndex("requestId"));
					info.serviceType = mCursor.getInt(mCursor
							.getColumnIndex("serviceType"));
					info.serviceTime = mCursor.getLong(mCursor
							.getColumnIndex("serviceTime"));
					info.serviceAddr = mCursor.getString(mCursor
							.getColumnIndex("serviceAddr"));
					info.otherRequired = mCursor.getString(mCursor
							.getColumnIndex("otherRequired"));
					info.responseCount = mCursor.getInt(mCursor
							.getColumnIndex("responseCount"));
					info.newResponseCount = mCursor.getInt(mCursor
							.getColumnIndex("newResponseCount"));
					info.logdate = new Date(mCursor.getLong(mCursor
							.getColumnIndex("logdate")));
				}
			}
		}catch(Exception e){
			e.printStackTrace();	
		}finally{
			if (mCursor != null)
				mCursor.close();
			close();
		}

		return info;
	}
	
	/**
	 * Overwrites both counters on every row with this requestId. It returns true whenever update
	 * ran without an exception, even when no row matched.
	 */
	public boolean updateShoutInfoNewResponseCount(int responseCount, int newresponseCount, String requestId){
		boolean flag = false;
		try{
			open();

			ContentValues initialValues = new ContentValues();
            initialValues.put("responseCount", responseCount);
            initialValues.put("newResponseCount", newresponseCount);
            
           
			mSQLiteDatabase.update("shout_info",initialValues, "requestId=?", new String[] { requestId });
			flag = true;
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			close();
		}

		return flag;
	}

	public List<ShoutInfo> getAllEffectiveShoutInfo(String userMobile){
		List<ShoutInfo> shoutInfos = new ArrayList<ShoutInfo>();
		Cursor mCursor = null;
		try{
			// The cutoff is one day before now: 24*60*60*1000 = 86,400,000 ms, which fits in an
			// int. At a clock of 1,000,000,000 ms, only rows with logdate above 913,600,000 are
			// kept.
			long effectiveTime = System.currentTimeMillis() - 24*60*60*1000;
			open();
			// Both conditions must hold. The cutoff is bound as a decimal string, and userMobile
			// must equal the argument exactly.
			mCursor = mSQLiteDatabase.query(
					true,
					"shout_info",
					new String[] {"_id", "requestId", "userMobile", "serviceType", "serviceTime","serviceAddr", "otherRequired"
							,"latitude","longitude","responseCount", "newResponseCount","logdate"},
					"logdate>? and userMobile=?", new String[]{ effectiveTime+"",userMobile }, null, null, null, null);
			if (mCursor != null && mCursor.getCount() > 0) {
				while (mCursor.moveToNext()) {
					ShoutInfo info = new ShoutInfo();
					info.id = mCursor.getInt(mCursor.getColumnIndex("_id"));
					info.requestId = mCursor.getString(mCursor.getColumnIndex("requestId"));
					info.serviceType =mCursor.getInt(mCursor.getColumnIndex("serviceType"));
					info.serviceTime= mCursor.getLong(mCursor.getColumnIndex("serviceTime"));
					info.serviceAddr = mCursor.getString(mCursor.getColumnIndex("serviceAddr"));
					info.otherRequired = mCursor.getString(mCursor.getColumnIndex("otherRequired"));
					info.responseCount = mCursor.getInt(mCursor.getColumnIndex("responseCount"));
					info.newResponseCount  =mCursor.getInt(mCursor.getColumnIndex("newResponseCount"));
					info.logdate = new Date(mCursor.getLong(mCursor.getColumnIndex("logdate")));
					
					shoutInfos.add(info);
				}
			}
		}catch(Exception e){
			e.printStackTrace();	
		}finally{
			if (mCursor != null)
				mCursor.close();
			close();
		}

		return shoutInfos;
	}

	/**
	 * The condition is built by concatenating the int, so 42 gives requestId=42. Returns true only
	 * if at least one row was removed.
	 */
	public boolean deleteShoutInfo(int requestId) {
		boolean flag = false;

		try {
			open();
			flag = mSQLiteDatabase.delete("shout_info", "requestId="
					+ requestId, null) > 0 ? true : false;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			close();
		}
		return flag;
	}
}
