/*
 * Worker thread that runs name searches against the index table, for the latest text only.
 * updateQuery puts the text into a Fresh slot and wakes the thread. run takes the newest text,
 * queries under the current root directory, and hands the cursor to the listener. If newer text
 * arrived in the meantime, it closes the cursor instead. Interrupting the thread ends the loop.
 */
package pl.lorratec.explorer.search;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import pl.lorratec.explorer.FileExplorer.CBFile;

public class QueryPerformer extends Thread {

	/**
	 * The ?s and ?p markers are replaced as text, not bound: ?s by the search text and ?p by the
	 * root path. For example, text "ab" under "/sdcard" gives name LIKE 'ab%' and parent LIKE
	 * '/sdcard%'; MATCH_ANY gives '%ab%' instead.
	 */
	private static final String MATCH_START = "select  * from "
			+ Provider.INDEX_TABLE + " where "
			+ Provider.INDEX_TABLE_NAME_COL + " LIKE '?s%' and "
			+ Provider.INDEX_TABLE_PARENT_COL + " LIKE '?p%'";
	private static final String MATCH_ANY = "select  * from "
			+ Provider.INDEX_TABLE + " where "
			+ Provider.INDEX_TABLE_NAME_COL + " LIKE '%?s%' and "
			+ Provider.INDEX_TABLE_PARENT_COL + " LIKE '?p%'";

	private Fresh<String> fresh;
	private Object lock = new Object();
	private boolean wait = false;

	private SQLiteDatabase db;
	private String sql;
	private ResultListener l;
	private CBFile dir;

	public QueryPerformer(CBFile dir, SQLiteDatabase db, ResultListener l) {
		this.db = db;
		this.fresh = new Fresh<String>();
		this.l = l;
		this.sql = MATCH_START;
		this.dir = dir;
	}

	@Override
	public void run() {
		try {
			while(true) {
				synchronized(lock) {
					// Waits while the slot is empty; the wait flag tells updateQuery that a notify
					// is needed.
					while(fresh.isEmpty()) {
						wait = true;
						lock.wait();
					}
				}
				String query = fresh.pop();
				long time = System.currentTimeMillis();
				Cursor c = query(query);
				time = System.currentTimeMillis() - time;
				Log.d("Explorer", "Query in: " + time);
				// A result for stale text is dropped and its cursor closed, so the listener only
				// receives results for the latest text.
				if(fresh.isEmpty())
					l.queryResult(c, query);
				else
					c.close();
			}
		} catch(InterruptedException e) {}
	}

	public Cursor getRow(int rowid) {
		return this.db.rawQuery("select * from " + Provider.INDEX_TABLE
				+ " where rowid=" + rowid, null);
	}

	public void setRoot(CBFile root) {
		this.dir = root;
	}

	public void updateQuery(String query) {
		this.fresh.put(query);
		synchronized(lock) {
			if(wait) {
				lock.notify();
				wait = false;
			}
		}
	}

	public void matchAnyOccurence(boolean match) {
		if(match)
			sql = MATCH_ANY;
		else
			sql = MATCH_START;
	}

	private Cursor query(String query) {
		// quotes are doubled so the values stay inside the SQL string literals
		String q = sql.replace("?s", query.replace("'", "''")).replace("?p",
				dir.getAbsolutePath().replace("'", "''"));
		return this.db.rawQuery(q, null);
	}

	public interface ResultListener {
		public void queryResult(Cursor result, String query);
	}
}
