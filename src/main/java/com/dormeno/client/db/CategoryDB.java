/*
 * Reads and writes rows of the category table in the shared SQLite database, through a DBHelper
 * that each instance creates for itself. getCategory, getAllEffectiveCategory and deleteCategory
 * open the writable database themselves and close the helper in finally. insertCategory and
 * deleteAllCategory instead use whatever database the last open() call stored, so the caller must
 * open before them and close after. In the self-opening methods, exceptions are printed and come
 * back as null, an empty list or false.
 */
package com.dormeno.client.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.dormeno.client.types.Category;

import java.util.ArrayList;
import java.util.List;

public class CategoryDB {
	private Context mContext = null;
	private SQLiteDatabase mSQLiteDatabase = null;
	private DBHelper mDatabaseHelper = null;

	public CategoryDB(Context context) {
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
	 * Requires an earlier open(). The row gets parentId 0, isEnable 1 and lastTime 0, so it will
	 * show up in getAllEffectiveCategory. SQLiteDatabase.insert returns -1 on failure and the new
	 * row id otherwise, so only a positive id gives true.
	 */
	public boolean insertCategory(Category c) {
		boolean flag = false;
		ContentValues initialValues = new ContentValues();
		initialValues.put("catId", c.catId);
		initialValues.put("catName", c.catName);
		initialValues.put("parentId", 0);
		initialValues.put("isEnable", 1);
		initialValues.put("lastTime", 0);
		long n = mSQLiteDatabase.insert("category", "_id", initialValues);

		if (n > 0)
			flag = true;
		else
			flag = false;

		return flag;
	}

	/*------------------------------
	 * 查找
	 ------------------------------*/
	public Category getCategory(int id) {
		Category c = null;
		Cursor mCursor = null;
		try {
			// The lookup matches the autoincrement _id row key, not catId. Only the first matching
			// row is read, and null is returned when there is none.
			open();
			mCursor = mSQLiteDatabase.query(true, "category", new String[] {
					"catId", "catName" }, "_id=" + id, null, null, null,
					null, null);
			if (mCursor != null) {
				if (mCursor.moveToNext()) {
					c = new Category();
					c.catId = mCursor.getInt(mCursor.getColumnIndex("catId"));
					c.catName = mCursor.getString(mCursor
							.getColumnIndex("catName"));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (mCursor != null)
				mCursor.close();
			close();
		}
		return c;
	}

	public List<Category> getAllEffectiveCategory() {
		List<Category> categorys = new ArrayList<Category>();
		Cursor mCursor = null;
		try {
			open();
			mCursor = mSQLiteDatabase.query(true, "category", new String[] {
					"catId", "catName" }, "isEnable=1", null, null, null,
					null, null);
			// Only rows with isEnable 1 are kept, in whatever order SQLite returns them because no
			// sort is given. When no row matches, the list stays empty rather than null.
			if (mCursor != null && mCursor.getCount() > 0) {
				while (mCursor.moveToNext()) {
					Category info = new Category();
					info.catId = mCursor.getInt(mCursor.getColumnIndex("catId"));
					info.catName = mCursor.getString(mCursor
							.getColumnIndex("catName"));
					categorys.add(info);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (mCursor != null)
				mCursor.close();
			close();
		}
		return categorys;
	}

	/**
	 * Like insertCategory, this needs an earlier open() and does not close. It returns true only
	 * if at least one row was removed, so an already empty table gives false.
	 */
	public boolean deleteAllCategory() {
		boolean flag = mSQLiteDatabase.delete("category", null, null) > 0 ? true
				: false;
		return flag;
	}

	public boolean deleteCategory(int catId) {
		boolean flag = false;

		try {
			open();
			flag = mSQLiteDatabase.delete("category", "catId=" + catId, null) > 0 ? true
					: false;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			close();
		}
		return flag;
	}
}
