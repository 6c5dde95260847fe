/*
 * Stores a list of apps (package, label, icon blob, activity name) in one SQLite table, SYSTEMAPP,
 * and exposes it through a content provider. The URI matcher is consulted only by delete, where
 * the collection URI deletes rows matching the caller's where clause. Insert, query and update use
 * the table directly, whatever the URI path. Each write notifies observers of the given URI so
 * that cursors and listeners can refresh.
 */
package com.syvovio.powersaving;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

public class SystemAppProvider extends ContentProvider {
	/**
	 * This is the authority of the provider. Paths "SYSTEMAPP" and "SYSTEMAPP/<number>" are
	 * registered under it.
	 */
	public static final String SYSAPP_URI = "com.syvovio.powersaving.SystemAppProvider";

	private SQLiteOpenHelper mOpenHelper;

	private static final int SYSTEM_APPS = 1;
	private static final int SYSTEM_APP = 2;
	private static final UriMatcher matcher;
	private int raw;

	// 对外的URI
	static {
		matcher = new UriMatcher(UriMatcher.NO_MATCH);
		matcher.addURI(SYSAPP_URI, "SYSTEMAPP", SYSTEM_APPS);
		matcher.addURI(SYSAPP_URI, "SYSTEMAPP/#", SYSTEM_APP);
	}

	/**
	 * The columns other than APPICON and _id are declared with no type, so SQLite stores whatever
	 * values callers insert there.
	 */
	public class SystemAppOpenHelper extends SQLiteOpenHelper {

		private Context mContext;

		public static final String DATABASE_NAME = "sysapp.db";

		public static final int DATABASE_VERSION = 2;

		public SystemAppOpenHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
			mContext = context;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE  SYSTEMAPP(_id integer primary key autoincrement, PKGNAME, APPLABLE, APPICON blob,ACTIVITYNAME )");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// When the version changes, the table is dropped and rebuilt, so every stored row is
			// lost. Callers must be able to fill it again.
			db.execSQL("DROP TABLE IF EXISTS SYSTEMAPP");
			db.execSQL("CREATE TABLE  SYSTEMAPP(_id integer primary key autoincrement, PKGNAME, APPLABLE, APPICON blob,ACTIVITYNAME )");
		}

	}

	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		int num = 0;
		int flag = matcher.match(uri);
		// 取得可用的SQLiteDatabase
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		switch (flag) {
		case SYSTEM_APPS:
			num = db.delete("SYSTEMAPP", where, whereArgs);
			break;
		case SYSTEM_APP:
			ContentUris.parseId(uri);
			break;
		default:
			// Any URI outside the two registered patterns fails here, before observers are
			// notified.
			throw new IllegalArgumentException("unknown Uri:" + uri);
		}
		getContext().getContentResolver().notifyChange(uri, null);
		return num;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	// 插入
	@Override
	public Uri insert(Uri uri, ContentValues values) {

		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		// 插入表中
		long rowID = db.insert("SYSTEMAPP", null, values);
		// Observers of the collection URI are told about the change even when the insert fails.
		// db.insert returns -1 on failure, so rowID > 0 selects the success path, which also
		// notifies the new item's URI, for example ".../SYSTEMAPP/7".
		getContext().getContentResolver().notifyChange(uri, null);
		// 判断是否插入成功
		if (rowID > 0) {
			Uri insertuir = ContentUris.withAppendedId(uri, rowID);
			getContext().getContentResolver().notifyChange(insertuir, null);
			return insertuir;
		}
		return null;
	}

	@Override
	public boolean onCreate() {
		mOpenHelper = new SystemAppOpenHelper(getContext());
		return false;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		// The URI is not matched here, so every query runs against the whole SYSTEMAPP table using
		// only the caller's selection and sort order.
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables("SYSTEMAPP");

		SQLiteDatabase sysSql = mOpenHelper.getReadableDatabase();

		Cursor c = qb.query(sysSql, projection, selection, selectionArgs, null,
				null, sortOrder);

		return c;
	}

	// 更新操作
	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		// The affected row count is kept in the raw field and returned. A null selection updates
		// every row.
		raw = mOpenHelper.getReadableDatabase().update("SYSTEMAPP", values,
				selection, selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return raw;

	}
}
