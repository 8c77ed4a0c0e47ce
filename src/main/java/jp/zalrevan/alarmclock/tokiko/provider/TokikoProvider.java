/*
 * Serves three SQLite tables (t_group, t_unit, t_mylist) to other components through content URIs
 * under AUTHORITY. Each call first maps the URI to a match code, which picks the table. A
 * collection URI targets the whole table, and a "/#" URI is narrowed to one row by its _id. The
 * work then runs on a database from mOpenHelper. Writes notify observers of the URI, and query
 * registers its cursor for those notifications. onCreate must run before any other method, because
 * it builds both mOpenHelper and mUriMatcher.
 */
package jp.zalrevan.alarmclock.tokiko.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

public class TokikoProvider extends ContentProvider {
	/**
	 * Every URI pattern in createUriMatcher is registered under this authority, so URIs with any
	 * other authority match none of the codes below.
	 */
	public static String AUTHORITY = "jp.zalrevan.alarmclock.tokiko.provider";

	private TokikoDBOpenHelper mOpenHelper;

	/**
	 * Match codes returned by mUriMatcher; each table has a collection code and a single-row code.
	 */
	private static final int GROUPS = 1;
	private static final int GROUP_ID = 2;

	private static final int UNITS = 3;
	private static final int UNIT_ID = 4;

	private static final int MYLISTS = 5;
	private static final int MYLIST_ID = 6;

	private UriMatcher mUriMatcher;

	/**
	 * "#" matches only a numeric segment, so "unit/5" gives UNIT_ID while "unit/abc" gives
	 * NO_MATCH, which reaches the default branch of each method and throws
	 * IllegalArgumentException.
	 */
	private void createUriMatcher() {
		mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		mUriMatcher.addURI(AUTHORITY, "group", GROUPS);
		mUriMatcher.addURI(AUTHORITY, "group/#", GROUP_ID);
		mUriMatcher.addURI(AUTHORITY, "unit", UNITS);
		mUriMatcher.addURI(AUTHORITY, "unit/#", UNIT_ID);
		mUriMatcher.addURI(AUTHORITY, "mylist", MYLISTS);
		mUriMatcher.addURI(AUTHORITY, "mylist/#", MYLIST_ID);
	}

	@Override
	public boolean onCreate() {
		mOpenHelper = new TokikoDBOpenHelper(getContext());
		createUriMatcher();
		// Returning true reports a successful load; the helper and matcher set up here are used by
		// every other method.
		return true;
	}

	@Override
	public String getType(Uri uri) {
		// Collection codes return a "dir" type and single-row codes an "item" type for the same
		// table.
		switch (mUriMatcher.match(uri)) {
		case GROUPS:
			return "vnd.android.cursor.dir/vnd.jp.favorite.alarmclock.tokiko.groupcolumns";
		case GROUP_ID:
			return "vnd.android.cursor.item/vnd.jp.favorite.alarmclock.tokiko.groupcolumns";
		case UNITS:
			return "vnd.android.cursor.dir/vnd.jp.favorite.alarmclock.tokiko.unitcolumns";
		case UNIT_ID:
			return "vnd.android.cursor.item/vnd.jp.favorite.alarmclock.tokiko.unitcolumns";
		case MYLISTS:
			return "vnd.android.cursor.dir/vnd.jp.favorite.alarmclock.tokiko.mylistcolumns";
		case MYLIST_ID:
			return "vnd.android.cursor.item/vnd.jp.favorite.alarmclock.tokiko.mylistcolumns";
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qBuilder = new SQLiteQueryBuilder();
		// The ID cases have no break and fall through into their table case. For example, "unit/7"
		// appends "_id=7" (segment 1 is the number) and then sets t_unit. The builder combines
		// that condition with the caller's selection using AND.
		switch (mUriMatcher.match(uri)) {
		case GROUP_ID:
			qBuilder.appendWhere("_id="
					+ uri.getPathSegments().get(1));
		case GROUPS:
			qBuilder.setTables("t_group");
			break;
		case UNIT_ID:
			qBuilder.appendWhere("_id="
					+ uri.getPathSegments().get(1));
		case UNITS:
			qBuilder.setTables("t_unit");
			break;
		case MYLIST_ID:
			qBuilder.appendWhere("_id="
					+ uri.getPathSegments().get(1));
		case MYLISTS:
			qBuilder.setTables("t_mylist");
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		SQLiteDatabase db = null;
		// If opening throws SQLiteException, the code waits 100 ms and tries once more; a second
		// SQLiteException is not caught and reaches the caller.
		try {
		    db = mOpenHelper.getReadableDatabase();
		} catch (SQLiteException e) {
		    try {
                Thread.sleep(100);
                db = mOpenHelper.getReadableDatabase();
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
		}
		Cursor ret = qBuilder.query(db, projection, selection, selectionArgs,
				null, null, sortOrder);
		// insert, update and delete call notifyChange, so observers of this cursor are told when
		// those methods touch this URI.
		ret.setNotificationUri(getContext().getContentResolver(), uri);
		return ret;
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		String cTableName;
		Uri ret;
		// Only collection URIs are accepted here; a single-row URI such as "group/3" falls to
		// default and throws.
		switch (mUriMatcher.match(uri)) {
		case GROUPS:
			cTableName = "t_group";
			ret = TokikoDB.GroupColumns.CONTENT_URI;
			break;
		case UNITS:
			cTableName = "t_unit";
			ret = TokikoDB.UnitColumns.CONTENT_URI;
			break;
		case MYLISTS:
			cTableName = "t_mylist";
			ret = TokikoDB.MyListColumns.CONTENT_URI;
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		ContentValues values;
		// A null argument becomes an empty ContentValues, so insertOrThrow always receives a
		// non-null map.
		if (initialValues != null) {
			values = new ContentValues(initialValues);
		} else {
			values = new ContentValues();
		}
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		// 同じIDを追加しようとするとエラーが発生するので、防止する
		long id;
		// A constraint violation makes this method return null rather than throw, so callers must
		// check for null.
		try {
			id = db.insertOrThrow(cTableName, null, values);
		} catch (SQLiteConstraintException e) {
			return null;
		}
		// A positive row id, e.g. 12, gives the unit CONTENT_URI with "/12" appended, and
		// observers of that new-row URI are notified. Any other result throws SQLException.
		if (id > 0) {
			ret = ContentUris.withAppendedId(ret, id);
			getContext().getContentResolver().notifyChange(ret, null);
			return ret;
		}
		throw new SQLException("Failed to insert row into " + uri);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		String cTableName;
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		int cnt = 0;
		// For a single-row URI, the id is written into the selection. For example, "group/3" with
		// selection "name=?" becomes "_id=3 AND (name=?)", and an empty selection becomes just
		// "_id=3". selectionArgs are passed on unchanged because the id is inlined.
		switch (mUriMatcher.match(uri)) {
		case GROUPS:
			cTableName = "t_group";
			break;
		case GROUP_ID:
			cTableName = "t_group";
			String gid = uri.getPathSegments().get(1);
			selection = "_id="
					+ gid
					+ (!TextUtils.isEmpty(selection) ? " AND (" + selection
							+ ')' : "");
			break;
		case UNITS:
			cTableName = "t_unit";
			break;
		case UNIT_ID:
			cTableName = "t_unit";
			String uid = uri.getPathSegments().get(1);
			selection = "_id="
					+ uid
					+ (!TextUtils.isEmpty(selection) ? " AND (" + selection
							+ ')' : "");
			break;
		case MYLISTS:
			cTableName = "t_mylist";
			break;
		case MYLIST_ID:
			cTableName = "t_mylist";
			String mid = uri.getPathSegments().get(1);
			selection = "_id="
					+ mid
					+ (!TextUtils.isEmpty(selection) ? " AND (" + selection
							+ ')' : "");
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		cnt = db.update(cTableName, values, selection, selectionArgs);

		// Observers are notified even when cnt is zero.
		getContext().getContentResolver().notifyChange(uri, null);
		return cnt;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		String cTableName;
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		int cnt = 0;
		// Tables and selections are resolved the same way as in update. On a collection URI, a
		// null selection reaches db.delete as no WHERE clause, which removes every row.
		switch (mUriMatcher.match(uri)) {
		case GROUPS:
			cTableName = "t_group";
			break;
		case GROUP_ID:
			cTableName = "t_group";
			String gid = uri.getPathSegments().get(1);
			selection = "_id="
					+ gid
					+ (!TextUtils.isEmpty(selection) ? " AND (" + selection
							+ ')' : "");
			break;
		case UNITS:
			cTableName = "t_unit";
			break;
		case UNIT_ID:
			cTableName = "t_unit";
			String uid = uri.getPathSegments().get(1);
			selection = "_id="
					+ uid
					+ (!TextUtils.isEmpty(selection) ? " AND (" + selection
							+ ')' : "");
			break;
		case MYLISTS:
			cTableName = "t_mylist";
			break;
		case MYLIST_ID:
			cTableName = "t_mylist";
			String mid = uri.getPathSegments().get(1);
			selection = "_id="
					+ mid
					+ (!TextUtils.isEmpty(selection) ? " AND (" + selection
							+ ')' : "");
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		cnt = db.delete(cTableName, selection, selectionArgs);

		// The notification goes to the URI as requested, not to each deleted row's URI.
		getContext().getContentResolver().notifyChange(uri, null);
		return cnt;
	}

}
