/*
 * Keeps a single SQLite table, DOWNLOAD, in download.db, with one row per vf_idx entry that
 * carries its vv_idx group, URLs, sizes and a dl_state text. getInstance opens the writable
 * database once and shares it. insert adds rows, the update_ methods change one column on every
 * row that matches a vf_idx, and the queries read back pending states (dl_progress, dl_pause,
 * dl_idle) and id lists. Every column is TEXT, so int ids passed in are compared as quoted
 * strings. close closes the connection and clears the shared instance, so the next getInstance
 * opens a new one.
 */
package jp.ixvito.vrmeplus;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.calveren.videoplugin.PLog;

import java.util.ArrayList;

public class DownloadDB {
	private static final String TAG = "DownloadDB";
	/**
	 * Opened writable in the constructor and used by every method. close sets it to null together
	 * with _instance, so callers must go through getInstance again afterwards.
	 */
	private SQLiteDatabase mDB;
	/**
	 * Shared instance, created lazily by getInstance and cleared by close.
	 */
	private static DownloadDB _instance;

	private class DownloadDBHelper extends SQLiteOpenHelper {
		public DownloadDBHelper(Context context) {
			// Schema version 2: a file created at version 1 is passed to onUpgrade, which adds
			// vf_cnt and vf_name.
			super(context, "download.db", null, 2);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// New installs get the full version-2 table here, including vf_cnt and vf_name,
			// because onUpgrade only runs on existing older files.
			db.execSQL("CREATE TABLE DOWNLOAD ( "
					+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "vv_idx       TEXT,"
					+ "vv_title     TEXT,"
					+ "vm_idx       TEXT,"
					+ "vf_idx       TEXT,"
					+ "vf_url       TEXT,"
					+ "vf_thumb     TEXT,"
					+ "vf_size      TEXT,"
					+ "vf_title     TEXT,"
					+ "file_path    TEXT,"
					+ "dl_state     TEXT,"
					+ "dl_file_size TEXT,"
					+ "vf_ext       TEXT,"
					+ "vf_cnt       TEXT,"
                    + "vf_name      TEXT"

					+ ");");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			PLog.w(TAG, "Upgrading from version "
					+ oldVersion + " to " + newVersion
					);
                    // Only the step from version 1 exists. Both ALTERs share one transaction, so
                    // if setTransactionSuccessful is not reached, endTransaction rolls back and
                    // neither column is kept.
                    if (oldVersion == 1) {
                        try{
                            db.beginTransaction();
                            db.execSQL("ALTER TABLE DOWNLOAD ADD COLUMN vf_cnt TEXT");
                            db.execSQL("ALTER TABLE DOWNLOAD ADD COLUMN vf_name TEXT");
                            db.setTransactionSuccessful();
                        }
                        catch(IllegalStateException e){
                            PLog.e(TAG, e.toString());
                        }
                        finally{
                            db.endTransaction();
                        }
                    }
		}
	}

	/**
	 * Plain row holder whose fields all default to "", so a column left unset reads as an empty
	 * string, not null. It is an inner class, so instances are tied to a DownloadDB;
	 * downloading_data fills only three of its fields.
	 */
	public class SubDlData {
		public String vv_idx = "";
		public String vv_title = "";
		public String vm_idx = "";
		public String vf_idx = "";
		public String vf_url = "";
		public String vf_thumb = "";
		public String vf_size = "";
		public String vf_title = "";
		public String file_path = "";
		public String dl_state = "";
		public String dl_file_size = "";
		public String vf_ext = "";
        public String vf_cnt = "";
        public String vf_name = "";
    }

	// コンストラクタ
    private DownloadDB(Context context) {
        // getWritableDatabase runs the helper's onCreate or onUpgrade as needed before any query
        // is made.
        DownloadDBHelper helper = new DownloadDBHelper(context);
        mDB = helper.getWritableDatabase();
    }

	// インスタンス取得
	public static DownloadDB getInstance(Context context) {
		// Only the first call builds the instance, so later calls ignore their context argument.
		if (_instance == null)
			_instance = new DownloadDB(context);

		return _instance;
	}

	// 追加
	public void insert(String vv_idx, String vv_title, String vm_idx,
            String vf_idx, String vf_url, String vf_thumb, String vf_size,
            String vf_title, String file_path, String dl_state,
            String dl_file_size, String vf_ext, String vf_cnt, String vf_name) {
		final ContentValues values = new ContentValues();
		values.put("vv_idx", vv_idx);
		values.put("vv_title", vv_title);
		values.put("vm_idx", vm_idx);
		values.put("vf_idx", vf_idx);
		values.put("vf_url", vf_url);
		values.put("vf_thumb", vf_thumb);
		values.put("vf_size", vf_size);
		values.put("vf_title", vf_title);
		values.put("file_path", file_path);
		values.put("dl_state", dl_state);
		values.put("dl_file_size", dl_file_size);
		values.put("vf_ext", vf_ext);
		values.put("vf_cnt", vf_cnt);
        values.put("vf_name", vf_name);
		// No check for an existing vf_idx is made. Inserting the same vf_idx twice gives two rows,
		// which the vf_idx-keyed update and delete methods then act on together.
		mDB.insert("DOWNLOAD", null, values);
	}

	// 削除
	public void delete(String vf_idx) {
		String[] where = new String[] { vf_idx };
		// Removes every row whose vf_idx matches; nothing happens when none match.
		mDB.delete("DOWNLOAD", "vf_idx = ?", where);
	}

	// 更新
	public void update_dl_state(String dl_state, String update_vf_idx) {
		final ContentValues values = new ContentValues();
		values.put("dl_state", dl_state);

		String[] where = new String[] { update_vf_idx };
		// Changes dl_state on all rows with this vf_idx; the states read elsewhere are
		// dl_progress, dl_pause and dl_idle.
		mDB.update("DOWNLOAD", values, "vf_idx = ?", where);
	}

	public void update_file_path(String file_path, String update_vf_idx) {
		final ContentValues values = new ContentValues();
		values.put("file_path", file_path);

		String[] where = new String[] { update_vf_idx };
		mDB.update("DOWNLOAD", values, "vf_idx = ?", where);
	}

	// ダウンロード済みサイズ更新
	public void update_dl_file_size(String dl_file_size, String update_vf_idx) {
		final ContentValues values = new ContentValues();
		values.put("dl_file_size", dl_file_size);

		String[] where = new String[] { update_vf_idx };
		mDB.update("DOWNLOAD", values, "vf_idx = ?", where);
	}

	// 検索
	public Cursor select() {
		// Returns an open cursor over every row; the caller must close it.
		String query = "SELECT * FROM DOWNLOAD";

		final Cursor cursor = mDB.rawQuery(query, null);

		return cursor;
	}

	// ダウンロード状態を取得
	public int get_download_state(int vf_idx) {
		boolean isExist = false;

		// Returns 1 when a row with this vf_idx is in dl_progress, dl_pause or dl_idle, else 0.
		// For example, vf_idx 42 is matched as '42', so a row with dl_state 'dl_progress' gives 1,
		// while any other dl_state, or no row at all, gives 0.
		String query = "SELECT vv_idx FROM DOWNLOAD WHERE (vf_idx='" + vf_idx
				+ "') AND (dl_state='dl_progress' OR dl_state='dl_pause' OR dl_state='dl_idle');";
		Cursor result = mDB.rawQuery(query, null);
		if (result != null) {
			if (result.getCount() > 0) {
				isExist = true;
			}
		}
		result.close();
		int ret = 0;
		if (isExist) {
			ret = 1;
		}
		return ret;
	}

	public int get_download_state_from_vvidx(int vv_idx) {
		boolean isExist = false;

		// Same test keyed on vv_idx, so it gives 1 when any file of that video is still pending.
		String query = "SELECT vv_idx FROM DOWNLOAD WHERE (vv_idx='" + vv_idx
				+ "') AND (dl_state='dl_progress' OR dl_state='dl_pause' OR dl_state='dl_idle');";
		Cursor result = mDB.rawQuery(query, null);
		if (result != null) {
			if (result.getCount() > 0) {
				isExist = true;
			}
		}
		result.close();
		int ret = 0;
		if (isExist) {
			ret = 1;
		}
		return ret;
	}

	// 選択りセットのダウンロード状態を取得
	public boolean get_progress_state(String vf_idx) {
		boolean ret = false;

		// Only dl_progress counts here; a paused or idle row gives false.
		String query = "SELECT vf_idx FROM DOWNLOAD WHERE (vf_idx=?)"
				+ " AND (dl_state='dl_progress');";
		Cursor result = mDB.rawQuery(query, new String[] { String.valueOf(vf_idx) });
		if (result != null) {
			if (result.getCount() > 0) {
				ret = true;
			}
		}
		result.close();

		return ret;
	}

	// 選択した動画の vf_idx リストを取得
	public ArrayList<String> select_vf_idx_list(String vv_idx) {
		String query = "";
		Cursor cursor;
		ArrayList<String> ret = new ArrayList<String>();

		// Returns the vf_idx of every row for this vv_idx whatever its dl_state; the list is empty
		// when there are none.
		query = "SELECT vf_idx FROM DOWNLOAD WHERE (vv_idx=?);";
		cursor = mDB.rawQuery(query, new String[] { String.valueOf(vv_idx) });
		while (cursor.moveToNext()) {
			ret.add(cursor.getString(0));
		}
		cursor.close();

		return ret;
	}

    // 現在ダウンロード中(待機中を含む)の数を取得
    public int get_downloading_count() {
        // Counts dl_progress and dl_idle rows but not dl_pause, which differs from the three-state
        // test in get_download_state.
        String query = "SELECT vv_idx FROM DOWNLOAD WHERE dl_state='dl_progress' OR dl_state='dl_idle';";

        Cursor cursor = mDB.rawQuery(query, null);

        int count = 0;
        if (cursor != null) {
            count = cursor.getCount();
        }

        cursor.close();
        return count;
    }

	// 現在ダウンロード中のデータを取得
	public SubDlData downloading_data() {
		String query = "";
		SubDlData data = new SubDlData();
		Cursor cursor;

		query = "SELECT vf_size, vf_title, dl_file_size FROM DOWNLOAD WHERE dl_state='dl_progress';";
		cursor = mDB.rawQuery(query, null);

		// Each row overwrites the same object, so with several dl_progress rows the last one read
		// wins. With none, all fields keep their "" defaults.
		while (cursor.moveToNext()) {
			String vf_size = cursor.getString(0);
			String vf_title = cursor.getString(1);
			String dl_file_size = cursor.getString(2);
			data.vf_size = vf_size;
			data.vf_title = vf_title;
			data.dl_file_size = dl_file_size;
		}
		cursor.close();
		return data;
	}

	// 全ての vv_idx リストを取得
	public ArrayList<String> select_vv_idx_list() {
		String query = "";
		Cursor cursor;
		ArrayList<String> vv_idx_list = new ArrayList<String>();

		// One entry per row, so a vv_idx appears once for each of its file rows.
		query = "SELECT vv_idx FROM DOWNLOAD";
		cursor = mDB.rawQuery(query, null);
		while (cursor.moveToNext()) {
			vv_idx_list.add(cursor.getString(0));
		}
		cursor.close();

		return vv_idx_list;
	}

	public void close() {
        // Closes only an open connection, then drops the shared instance so the next getInstance
        // reconnects.
        if (mDB != null) {
            if (mDB.isOpen()) {
                mDB.close();
                mDB = null;
            }
        }

        if (_instance != null) _instance = null;
	}
}
