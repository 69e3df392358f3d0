/*
 * Content provider over a SQLite file index that stores each path as a name and parent pair with a
 * version value. bulkIndexInsert, bulkIndexDelete, deleteOld and clearIndex are called directly on
 * the instance, not through a URI. Through the provider URI, only search suggestions are answered:
 * prefix matches on the name, returned as a cursor with icons. Insert, update and delete by URI do
 * nothing. Each write method is synchronized and closes the database it opened.
 */
package pl.lorratec.explorer.search;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQuery;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.provider.BaseColumns;

import java.io.File;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import pl.lorratec.explorer.IconFactory;
import pl.lorratec.explorer.thumbs.ThumbnailManager;
import pl.lorratec.explorer.util.Utils;

public class Provider extends ContentProvider {

	public static final String AUTHORITY = "pl.lorratec.explorer.provider";
	public static final String CONTENT_URI = "content://" + AUTHORITY
			+ "/indexes";
	public static final String INDEXES_MIME_TYPE = "vnd.android.cursor.dir/vnd."
			+ AUTHORITY + ".indexes";
	public static final String INDEX_MIME_TYPE = "vnd.android.cursor.item/vnd."
			+ AUTHORITY + ".indexes";
	public static final String INDEX_TABLE = "indexes";
	public static final String INDEX_TABLE_NAME_COL = "name";
	public static final String INDEX_TABLE_PARENT_COL = "parent";

	/**
	 * Second table, created by OpenHelper with an id key, a version and a space column; in this
	 * file it is only created, dropped and cleared.
	 */
	public static final String VER_TABLE = INDEX_TABLE + "_version";
	public static final String VER_TABLE_ID = "id";
	public static final String VERSION = "version";
	public static final String VER_TABLE_SPACE = "space";

	private static final String DBNAME = INDEX_TABLE + ".db";
	private static final String TABLE = INDEX_TABLE;
	/**
	 * UriMatcher codes: the whole index, one row by number, and search suggestions with or without
	 * a trailing query segment.
	 */
	private static final int INDEXES = 1;
	private static final int INDEX_ID = 2;
	private static final int INDEX_SUGGEST = 3;

	private static final UriMatcher sUriMatcher;
	/**
	 * Projection map for SQLiteQueryBuilder. The table column names and the suggestion column
	 * names resolve to the same aliased expression, and the table's implicit rowid supplies both
	 * _id and the suggestion intent data id.
	 */
	private static HashMap<String, String> sColumnMap;

	static {
		sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		sUriMatcher.addURI(AUTHORITY, INDEX_TABLE, INDEXES);
		sUriMatcher.addURI(AUTHORITY, INDEX_TABLE + "/#", INDEX_ID);
		sUriMatcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY,
				INDEX_SUGGEST);
		sUriMatcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY
				+ "/*", INDEX_SUGGEST);

		sColumnMap = new HashMap<String, String>();
		sColumnMap.put(BaseColumns._ID, "rowid AS " + "_id");
		sColumnMap.put(INDEX_TABLE_NAME_COL, INDEX_TABLE_NAME_COL
				+ " AS suggest_text_1");
		sColumnMap.put(INDEX_TABLE_PARENT_COL, INDEX_TABLE_PARENT_COL
				+ " AS suggest_text_2");
		sColumnMap.put("suggest_text_1", INDEX_TABLE_NAME_COL
				+ " AS suggest_text_1");
		sColumnMap.put("suggest_text_2", INDEX_TABLE_PARENT_COL
				+ " AS suggest_text_2");
		sColumnMap.put("suggest_intent_data_id", "rowid AS "
				+ "suggest_intent_data_id");
	}

	private OpenHelper mOpenHelper;

	/**
	 * Stores each path with the given version inside one transaction. For example,
	 * "/sdcard/Music/a.mp3" gives name "a.mp3" and parent "/sdcard/Music/" with the slash kept, so
	 * parent + name rebuilds the path. A path with no slash gives an empty parent. Returns the
	 * number of paths processed, and the list is emptied only when the transaction succeeds.
	 */
	public synchronized int bulkIndexInsert(List<String> index, long version) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		db.beginTransaction();
		int rows;
		try {
			rows = 0;
			String indexSQL = "insert or ignore into " + TABLE + " values (?, ?, ?)";
			String updateSQL = "insert or replace into " + TABLE + " values (?, ?, ?)";
			SQLiteStatement indexSTMT = db.compileStatement(indexSQL);
			SQLiteStatement updateSTMT = db.compileStatement(updateSQL);
			String name, parent;
			long _id;
			for(String path : index) {
				name = path.substring(path.lastIndexOf("/") + 1);
				parent = path.substring(0, path.length() - name.length());
				indexSTMT.bindString(1, name);
				indexSTMT.bindString(2, parent);
				indexSTMT.bindLong(3, version);
				// Insert or ignore returns a negative id when a row with the same name and parent
				// already exists; the replace statement then overwrites that row so it carries the
				// new version.
				_id = indexSTMT.executeInsert();
				if(_id < 0) {
					updateSTMT.bindString(1, name);
					updateSTMT.bindString(2, parent);
					updateSTMT.bindLong(3, version);
					updateSTMT.executeInsert();
				}
				rows++;
			}
			db.setTransactionSuccessful();
			index.clear();
		} finally {
			db.endTransaction();
			db.close();
		}
		return rows;
	}

	/**
	 * Removes the rows for the given paths in one transaction, splitting each path as
	 * bulkIndexInsert does. The count includes paths that had no matching row, and the list is
	 * emptied only after success.
	 */
	public synchronized int bulkIndexDelete(List<String> index) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		db.beginTransaction();
		int rows;
		try {
			rows = 0;
			String name, parent;
			String where = INDEX_TABLE_NAME_COL + "=? and " + INDEX_TABLE_PARENT_COL
					+ "=?";
			for(String path : index) {
				name = path.substring(path.lastIndexOf("/") + 1);
				parent = path.substring(0, path.length() - name.length());
				db.delete(TABLE, where, new String[] { name, parent });
				rows++;
			}
			db.setTransactionSuccessful();
			index.clear();
		} finally {
			db.endTransaction();
			db.close();
		}
		return rows;
	}

	/**
	 * Deleting through a URI changes nothing and reports zero rows; removal goes through
	 * bulkIndexDelete, deleteOld or clearIndex.
	 */
	public int delete(Uri uri, String where, String[] whereArgs) {
		return 0;
	}

	/**
	 * Maps each matcher code to its MIME type; an unmatched URI throws IllegalArgumentException.
	 */
	public String getType(Uri uri) {
		String s;
		switch(sUriMatcher.match(uri)) {
		case INDEXES:
			s = INDEXES_MIME_TYPE;
			break;
		case INDEX_ID:
			s = INDEX_MIME_TYPE;
			break;
		case INDEX_SUGGEST:
			s = SearchManager.SUGGEST_MIME_TYPE;
			break;
		default:
			throw new IllegalArgumentException("Unknown URL " + uri);
		}
		return s;
	}

	/**
	 * Writes one row into the named table, replacing any row that conflicts on its key, and
	 * returns the new row id, or -1 on failure.
	 */
	public synchronized long insert(String table, ContentValues v) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		long row = db.insertWithOnConflict(table, null, v,
				SQLiteDatabase.CONFLICT_REPLACE);
		db.close();
		return row;
	}

	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	public boolean onCreate() {
		mOpenHelper = new OpenHelper(getContext());
		return (true);
	}

	/**
	 * Only suggestion URIs produce a cursor, built from the first selection argument as the typed
	 * text; the index and single-row URIs return null.
	 */
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		Cursor c = null;
		switch(sUriMatcher.match(uri)) {
		case INDEXES:
			break;
		case INDEX_ID:
			break;
		case INDEX_SUGGEST:
			c = query(selectionArgs[0]);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return (c);
	}
	
	/**
	 * Prefix search on the name: the text "rep" becomes LIKE "rep%". Matches are copied, at most
	 * 20 of them, into a MatrixCursor with an extra icon column, and the database cursor is
	 * closed. Returns null when nothing matches.
	 */
	private synchronized Cursor query(String query) {
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		queryBuilder.setTables(TABLE);
		queryBuilder.setProjectionMap(sColumnMap);
		String selection = INDEX_TABLE_NAME_COL + " LIKE ?";
		String[] selectionArgs = new String[] { query + "%" };
		String[] columns = new String[] { "_id", "suggest_text_1", "suggest_text_2",
				"suggest_intent_data_id" };
		Cursor c = queryBuilder.query(mOpenHelper.getReadableDatabase(),
				columns, selection, selectionArgs, null, null, null);
		c.getCount();
		if(c.moveToFirst()) {
			columns = new String[] { "_id", "suggest_text_1", "suggest_text_2",
					"suggest_intent_data_id", SearchManager.SUGGEST_COLUMN_ICON_1 };
			MatrixCursor mc = new MatrixCursor(columns);
			int limit = 20;
			do {
				String name = c.getString(1);
				String parent = c.getString(2);
				int id = c.getInt(0);
				String path = parent + name;
				File file = new File(path);

				IconFactory icf = IconFactory.getInstance();
				Object icon;
				// Images use a cached thumbnail file named by Utils.md5String of the full path,
				// passed as a file URI string. When that file is missing, or for non-images, the
				// icon is a drawable id chosen by extension.
				if(ThumbnailManager.isImage(name)) {
					String thumb = ThumbnailManager.THUMB_DIR + "/"
							+ Utils.md5String(path.getBytes());
					if(new File(thumb).exists())
						icon = "file://" + thumb;
					else
						icon = icf.getDrawableId(Utils.getExtension(file));
				} else
					icon = icf.getDrawableId(Utils.getExtension(file));
				mc.addRow(new Object[] { id, name, parent, id, icon });
				// limit starts at 20 and drops after each added row, so the loop stops after the
				// 20th row even if more rows match.
				if(--limit <= 0)
					break;
			} while(c.moveToNext());
			c.close();
			return mc;
		} else {
			c.close();
		}

		return null;
	}

	/**
	 * Deletes rows whose version is below now minus the given days, treating version as
	 * milliseconds. For example, 7 days gives 7 * 24 * 3600 * 1000 = 604,800,000 ms. The 24L keeps
	 * the product in long arithmetic so large day counts do not overflow int.
	 */
	public synchronized void deleteOld(int days) {
		long milis = days * 24L * 3600 * 1000;
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		long time = Calendar.getInstance().getTimeInMillis() - milis;
		String sql = "delete from " + TABLE + " where " + VERSION + "<" + time;
		db.execSQL(sql);
		db.close();
	}

	/**
	 * Deletes every index row and every version row, so each device's index counts as stale.
	 */
	public synchronized void clearIndex() {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		db.delete(TABLE, null, null);
		db.delete(VER_TABLE, null, null);
		db.close();
	}

	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		return 0;
	}

	/**
	 * Cursor that also closes its database when closed, so a caller holding only the cursor
	 * releases both.
	 */
	public static class LeaklessCursor extends SQLiteCursor {
		public LeaklessCursor(SQLiteDatabase db, SQLiteCursorDriver driver,
				String editTable, SQLiteQuery query) {
			super(db, driver, editTable, query);
		}

		@Override
		public void close() {
			super.close();
			if(getDatabase() != null)
				getDatabase().close();
		}
	}

	public static class LeaklessCursorFactory implements SQLiteDatabase.CursorFactory {
		public Cursor newCursor(SQLiteDatabase db,
				SQLiteCursorDriver masterQuery, String editTable,
				SQLiteQuery query) {
			return new LeaklessCursor(db, masterQuery, editTable, query);
		}

	}

	/**
	 * Creates both tables on first open. The index table's primary key is the (name, parent) pair,
	 * which lets the insert or ignore in bulkIndexInsert detect a path that is already stored.
	 */
	public static class OpenHelper extends SQLiteOpenHelper {

		public static final int DB_VESRION = 2;

		public OpenHelper(Context context) {
			super(context, DBNAME, null, DB_VESRION);
		}
 
		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("create table if not exists " + INDEX_TABLE + " ("
					+ INDEX_TABLE_NAME_COL + ", " + INDEX_TABLE_PARENT_COL + ", "
					+ VERSION + ", PRIMARY KEY(" + INDEX_TABLE_NAME_COL + ", "
					+ INDEX_TABLE_PARENT_COL + "))");
			db.execSQL("create table if not exists " + VER_TABLE + " ("
					+ VER_TABLE_ID + " PRIMARY KEY, " + VERSION + ", "
					+ VER_TABLE_SPACE + ")");
		}

		/**
		 * Any version change drops both tables and recreates them empty, so every stored index is
		 * lost and must be rebuilt.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("DROP TABLE IF EXISTS " + INDEX_TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + VER_TABLE);
			onCreate(db);
		}
	}
}
