/*
 * Stores channel categories and their per-day programme lists in a SQLite database named
 * tvback.db, version 1. Table tv_back holds each category's label and list_src under an
 * autoincrement _id. Table tv_back_list holds entries keyed by list_id, which is the category's
 * _id, and by a date string. Each public method opens the writable database, does one operation
 * and closes it, so no handle is kept between calls. deleteCurrent and queryListAll select by the
 * same list_id and date pair that insertList writes.
 */
package com.fenlavan.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.fenlavan.entity.TVEntity;
import com.fenlavan.entity.TVEntityList;

import java.util.ArrayList;

public class TvBackDb extends SQLiteOpenHelper {


	public TvBackDb(Context context) {
		super(context, "tvback.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Category table; the _id assigned here is what rows in tv_back_list refer to through
		// list_id.
		String tvcls = "CREATE TABLE IF NOT EXISTS tv_back (_id INTEGER PRIMARY KEY autoincrement,label varchar(100),list_src varchar(100));";
		db.execSQL(tvcls);
		String tvlist = "CREATE TABLE IF NOT EXISTS tv_back_list (_id INTEGER PRIMARY KEY autoincrement,list_id INTEGER,label varchar(100),src varchar(100),date varchar(100));";
		db.execSQL(tvlist);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	public void insert(TVEntity tvEntity) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("label", tvEntity.getLabel());
		values.put("list_src", tvEntity.getList_src());
		db.insert("tv_back", null, values);
		db.close();
	}

	public ArrayList<TVEntity> queryAll() {
		SQLiteDatabase db = getWritableDatabase();
		ArrayList<TVEntity> tvEntities = null;
		Cursor cursor = db.query("tv_back", null, null, null, null, null, null);
		// Returns null only if the query yields no cursor; an empty table gives an empty list.
		if (cursor != null) {
			tvEntities = new ArrayList<TVEntity>();
			while (cursor.moveToNext()) {
				TVEntity entity = new TVEntity();
				entity.setId(cursor.getString(cursor.getColumnIndex("_id")));
				entity.setLabel(cursor.getString(cursor.getColumnIndex("label")));
				entity.setList_src(cursor.getString(cursor.getColumnIndex("list_src")));
				tvEntities.add(entity);
			}
			cursor.close();
		}
		db.close();
		return tvEntities;
	}

	/**
	 * Looks up one category's list_src by its _id. Returns "" when no row matches, so callers test
	 * for empty rather than null.
	 */
	public String queryUrl(String cls_id) {
		SQLiteDatabase db = getWritableDatabase();
		String url = "";
		Cursor cursor = db.query("tv_back", null, "_id=?", new String[] { cls_id }, null, null, null);
		if (cursor != null) {
			if (cursor.moveToNext()) {
				url = cursor.getString(cursor.getColumnIndex("list_src"));
			}
			cursor.close();
		}
		db.close();
		return url;
	}

	/**
	 * 清除当前tab表数据
	 * 
	 * @param tab
	 *            当前table名称
	 */
	public void clearFeedTable(String tab) {
		// 表名无法绑定参数，按标识符加引号转义
		String sql = "DELETE FROM \"" + tab.replace("\"", "\"\"") + "\";";
		SQLiteDatabase db = getWritableDatabase();// 获取数据库对象
		db.execSQL(sql);
		// Runs after the DELETE so autoincrement numbering restarts; with the sequence at 0, the
		// next insert gets _id 1.
		revertSeq(tab);
		db.close();
	}

	/**
	 * 重置_id字段
	 * 
	 * @param tab
	 *            当前table名称
	 */
	private void revertSeq(String tab) {
		// sqlite_sequence has a row only for AUTOINCREMENT tables that have received an insert;
		// otherwise this updates nothing. The name can be bound here because it is a value,
		// whereas the table name in the DELETE is an identifier and cannot be.
		String sql = "update sqlite_sequence set seq=0 where name=?";
		SQLiteDatabase db = getWritableDatabase();// 获取数据库对象
		db.execSQL(sql, new Object[] { tab });
		db.close();
	}

	/**
	 * 插入数据
	 * 
	 * @param list
	 */
	public void insertList(TVEntityList list) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		// list_id takes the entity's id, which is the owning category's _id, not this row's own
		// _id.
		values.put("list_id", list.getId());
		values.put("date", list.getDate());
		values.put("label", list.getLabel());
		values.put("src", list.getSrc());

		db.insert("tv_back_list", null, values);
		db.close();
	}
	
	/**
	 * 清除节目单某一天的数据
	 * @param id
	 * @param date
	 */
	public void deleteCurrent(String id, String date){
		SQLiteDatabase db = getWritableDatabase();
		// Removes only rows matching both the category id and the exact date string, so other days
		// and categories are kept.
		db.delete("tv_back_list", "list_id=? and date=?", new String[]{id, date});
		db.close();
	}

	public ArrayList<TVEntityList> queryListAll(String id, String date) {
		SQLiteDatabase db = getWritableDatabase();
		ArrayList<TVEntityList> list = null;
		Cursor cursor = db.query("tv_back_list", null, "list_id=? and date=?", new String[] { id, date }, null, null, null);
		if (cursor != null) {
			list = new ArrayList<TVEntityList>();
			while (cursor.moveToNext()) {
				TVEntityList entity = new TVEntityList();
				// The entity id comes from list_id, matching what insertList stored; the row's own
				// _id is not read.
				entity.setId(cursor.getString(cursor.getColumnIndex("list_id")));
				entity.setLabel(cursor.getString(cursor.getColumnIndex("label")));
				entity.setSrc(cursor.getString(cursor.getColumnIndex("src")));
				entity.setDate(cursor.getString(cursor.getColumnIndex("date")));
				list.add(entity);
			}
			cursor.close();
		}
		db.close();
		return list;
	}

}
