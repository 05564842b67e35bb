/*
 * Records rows in the MEDIA_FILE table and reads them back for listing, paging, counting and
 * removal. getInstance shares one lazily opened connection, but the constructor is public, so new
 * MediaFileDB opens a separate one. insert writes a row with media_id set to "" and cate_code left
 * unset. get_list_cnt and selectByCondition use the same cate_code filter, so a count and its
 * pages agree. DeleteDownloadContent deletes the file on disk before the row, and close drops both
 * the connection and the shared instance.
 */
package jp.ixvito.vrmeplus;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.calveren.videoplugin.PLog;

import java.io.File;
import java.util.ArrayList;

/**
 * Holds finished downloads in media_file.db. It uses DownloadDB's columns plus duration, media_id,
 * isDRM, milli_dur and cate_code, all TEXT and keyed by vf_idx.
 */
public class MediaFileDB {
    private static final String TABLE_NAME = "MEDIA_FILE";
    private static final String TAG = "MediaFileDB";

    /**
     * Set by the constructor and nulled by close, which also clears _instance.
     */
    private SQLiteDatabase mDB = null;

    /**
     * Shared instance built by getInstance; close resets it so the next call reconnects.
     */
    private static MediaFileDB _instance;

    private class MediaFileDBHelper extends SQLiteOpenHelper {
        public MediaFileDBHelper(Context context) {
            // Version 3: DownloadDB's upgrade step from version 1, then cate_code from version 2.
            super(context, "media_file.db", null, 3);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // New installs need vf_cnt, vf_name and cate_code here, because onUpgrade adds them
            // only to older databases.
            db.execSQL("CREATE TABLE MEDIA_FILE ( "
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "vv_idx        TEXT,"
                    + "vv_title      TEXT,"
                    + "vm_idx        TEXT,"
                    + "vf_idx        TEXT,"
                    + "vf_url        TEXT,"
                    + "vf_thumb      TEXT,"
                    + "vf_size       TEXT,"
                    + "vf_title      TEXT,"
                    + "file_path     TEXT,"
                    + "duration      TEXT," //duration
                    + "media_id      TEXT," //media_id
                    + "isDRM         TEXT," //isDRM
                    + "vf_ext        TEXT,"
                    + "milli_dur     TEXT," //milli_dur
                    + "vf_cnt        TEXT,"
                    + "vf_name       TEXT,"
                    + "cate_code     TEXT"

                    + ");"
            );
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            PLog.w(TAG, "Upgrading from version " + oldVersion + " to " + newVersion);
                    // Version 1 gains vf_cnt and vf_name; versions 1 and 2 gain cate_code, which
                    // get_list_cnt and selectByCondition filter on.
                    if (oldVersion == 1) {
                        try{
                            db.beginTransaction();
                            db.execSQL("ALTER TABLE MEDIA_FILE ADD COLUMN vf_cnt TEXT");
                            db.execSQL("ALTER TABLE MEDIA_FILE ADD COLUMN vf_name TEXT");
                            db.setTransactionSuccessful();
                        }
                        catch(IllegalStateException e){
                            PLog.e(TAG, e.toString());
                        }
                        finally{
                            db.endTransaction();
                        }
                    }
                    if (oldVersion <= 2) {
                        // Runs outside the vf_cnt/vf_name transaction and after it, so a version-1
                        // file receives all three columns in order.
                        db.execSQL("ALTER TABLE MEDIA_FILE ADD COLUMN cate_code TEXT");
                    }
        }
    }

    /**
     * Pairs a vf_idx with the name that getMediaFileNameList builds as vf_title + "." + vf_ext.
     */
    public class MediaFileName {
        public String vf_idx;
        public String fileName;
    }

    // コンストラクタ
    public MediaFileDB(Context context) {
        // getWritableDatabase runs onCreate or onUpgrade before the first query.
        MediaFileDBHelper helper = new MediaFileDBHelper(context);
        mDB = helper.getWritableDatabase();
    }

    public static MediaFileDB getInstance(Context context) {
        // Only the first call builds the instance, so the context passed on later calls is
        // ignored.
        if (_instance == null) _instance = new MediaFileDB(context);

        return _instance;
    }

    public void insert(String vv_idx, String vv_title, String vm_idx, String vf_idx, String vf_url,
                       String vf_thumb, String vf_size, String vf_title, String file_path,
                       String duration, String isDRM, String vf_ext, String milli_dur,
                       String vf_cnt, String vf_name) {
        final ContentValues values = new ContentValues();
        values.put("vv_idx",    vv_idx);
        values.put("vv_title",  vv_title);
        values.put("vm_idx",    vm_idx);
        values.put("vf_idx",    vf_idx);
        values.put("vf_url",    vf_url);
        values.put("vf_thumb",  vf_thumb);
        values.put("vf_size",   vf_size);
        values.put("vf_title",  vf_title);
        values.put("file_path", file_path);
        values.put("duration",  duration);
        // media_id is not a parameter; every inserted row gets "".
        values.put("media_id",  "");
        values.put("isDRM",     isDRM);
        values.put("vf_ext",    vf_ext);
        values.put("milli_dur", milli_dur);
        values.put("vf_cnt",    vf_cnt);
        values.put("vf_name",   vf_name);


        // No uniqueness check on vf_idx is made, so a repeated insert adds a second row.
        mDB.insert(TABLE_NAME, null, values);
    }

    public void delete(String vf_idx) {
        String[] where = new String[] { vf_idx };
        mDB.delete(TABLE_NAME, "vf_idx = ?", where);
    }

    public void deleteAll() {
            // Removes every row but leaves the files on disk. SQLite AUTOINCREMENT does not reuse
            // ids, so new _id values keep rising and newest-first ordering still holds.
            mDB.delete(TABLE_NAME, null, null);
    }

    public void update_file_path(String file_path, String update_vf_idx) {
        final ContentValues values = new ContentValues();
        values.put("file_path", file_path);

        String[] where = new String[] {update_vf_idx};
        mDB.update(TABLE_NAME, values, "vf_idx = ?", where);
    }

    // vf_idx とファイル名(vf_title.vf_ext)の一覧を取得
    public ArrayList<MediaFileName> getMediaFileNameList(){
        ArrayList<MediaFileName> fileNameList = new ArrayList<MediaFileName>();

        String query = "SELECT vf_idx, vf_title, vf_ext FROM MEDIA_FILE";
        Cursor cursor = mDB.rawQuery(query, null);

        while(cursor.moveToNext()){
            String vf_idx    = cursor.getString(0);
            String vf_title  = cursor.getString(1);
            String vf_ext    = cursor.getString(2);
            MediaFileName mediaFileName = new MediaFileName();
            mediaFileName.vf_idx = vf_idx;
            // String concatenation turns a null column into "null", so title "clip" with a null
            // vf_ext gives "clip.null".
            mediaFileName.fileName = vf_title + "." + vf_ext;
            fileNameList.add(mediaFileName);
        }
        cursor.close();
        return fileNameList;
    }

    public Cursor select_all() {
        // _id grows with each insert, so DESC lists the newest rows first. The caller must close
        // the returned cursor.
        String query = "SELECT * FROM MEDIA_FILE ORDER BY _id DESC";
        final Cursor cursor = mDB.rawQuery(query, null);
        return cursor;
    }

    public int get_list_cnt(String cate_code) {
        String query = "";
        int count = 0;
        Cursor cursor;
        // A null, empty or "0" cate_code means no filter: every row is counted. insert files no
        // row under a category, so any other code counts none.
        if (cate_code == null || cate_code.equals("") || cate_code.equals("0")) {
            query = "SELECT vv_idx FROM MEDIA_FILE";
            cursor = mDB.rawQuery(query, null);
        } else {
            query = "SELECT vv_idx FROM MEDIA_FILE WHERE cate_code=?";
            cursor = mDB.rawQuery(query, new String[] { cate_code });
        }

        // Counts rows, not distinct vv_idx values.
        if (cursor != null) count = cursor.getCount();

        cursor.close();
        return count;
    }

    public ArrayList<String> select_vv_idx_list() {
        String query = "";
        Cursor cursor;
        ArrayList<String> vv_idx_list = new ArrayList<String>();
        query = "SELECT vv_idx FROM MEDIA_FILE";
        cursor = mDB.rawQuery(query, null);
        while (cursor.moveToNext()) {
            vv_idx_list.add(cursor.getString(0));
        }
        cursor.close();

        return vv_idx_list;
    }

    public void delete_vf_idx(String vf_idx) {
        String[] where = new String[] { vf_idx };
        // Same as delete: removes every row with this vf_idx.
        mDB.delete(TABLE_NAME, "vf_idx = ?", where);
    }

    // 総ダウンロード数を取得
    public int GetDownloadTotalCount() {
        // Counts every row regardless of cate_code, the same number get_list_cnt returns for a
        // null, "" or "0" code.
        String query = "SELECT * FROM MEDIA_FILE";
        Cursor cursor = mDB.rawQuery(query, null);
        int ret_total = cursor.getCount();
        cursor.close();
        Log.d("CHISQL", "GetDownloadTotalCount:" + ret_total);
        return ret_total;
    }

    // 条件ごとの DB を取得
    public Cursor selectByCondition(int offset, int listLength, String cate_code) {
        String query = "";
        String[] selectionArgs = {};

        if (cate_code == null || cate_code.equals("") || cate_code.equals("0")) {
            // LIMIT offset,count skips offset rows, then returns up to listLength rows; for
            // example, offset 20 and listLength 10 gives the 21st to 30th newest rows. The filter
            // rule matches get_list_cnt, and the caller must close the cursor.
            query = "SELECT * FROM MEDIA_FILE ORDER BY _id DESC" + " LIMIT " + offset + "," + listLength;
        } else {
            query = "SELECT * FROM MEDIA_FILE WHERE cate_code=? ORDER BY _id DESC" + " LIMIT " + offset + "," + listLength;
            selectionArgs = new String[] { cate_code };
        }
        Log.d("CHISQL", "selectByCondition:" + query);
        Cursor cursor = mDB.rawQuery(query, selectionArgs);
        return cursor;
    }

    // 選択した動画の vf_idx リストを取得
    public ArrayList<String> select_vf_idx_list(String vv_idx) {
        String query = "";
        Cursor cursor;
        ArrayList<String> ret = new ArrayList<String>();

        query = "SELECT vf_idx FROM MEDIA_FILE WHERE vv_idx=?";
        // Returns the vf_idx of each row for this video, or an empty list when there are none.
        cursor = mDB.rawQuery(query, new String[] { String.valueOf(vv_idx) });
        while (cursor.moveToNext()) {
            ret.add(cursor.getString(0));
        }
        cursor.close();

        return ret;
    }

    // ダウンロードデータを完全に削除
    public void DeleteDownloadContent(int vv_idx, int vf_idx) {
        Log.d("CHISQL", "DeleteDownloadContent");
        String file_path = "";
        // If several rows match, the last file_path read is used.
        String query = "SELECT file_path FROM MEDIA_FILE WHERE vf_idx='" + vf_idx + "' AND vv_idx='" + vv_idx + "'";
        Cursor cursor = mDB.rawQuery(query, null);
        while (cursor.moveToNext()) {
            file_path = cursor.getString(0);
        }
        cursor.close();

        // ファイルを削除
        File file = new File(file_path);
        // The boolean result is ignored, so the row below is deleted even when the file could not
        // be removed.
        file.delete();

        // Both ints are passed as strings to match the TEXT columns.
        String[] where = new String[] { String.valueOf(vv_idx), String.valueOf(vf_idx) };
        mDB.delete(TABLE_NAME, "vv_idx = ? AND vf_idx = ?", where);
    }

    // ダウンロードが終了しているかどうかを取得
    public int get_download_finish_state(int vf_idx) {
        boolean isExist = false;

        // Returns 1 when any row with this vf_idx exists, else 0. For example, vf_idx 7 is
        // compared as '7'.
        String query = "SELECT vv_idx FROM MEDIA_FILE WHERE vf_idx='" + vf_idx + "'";
        Cursor result = mDB.rawQuery(query, null);
        if (result != null) {
            if (result.getCount() > 0) {
                isExist = true;
            }
        }
        result.close();
        int ret = 0;
        if (isExist) ret = 1;
        return ret;
    }

    // ダウンロードが終了しているかどうかを取得( vv_idx 指定)
    public int get_download_finish_state_from_vvidx(int vv_idx) {
        boolean isExist = false;

        // Returns 1 as soon as any file of this vv_idx has a row, else 0.
        String query = "SELECT vv_idx FROM MEDIA_FILE WHERE vv_idx='" + vv_idx + "'";
        Cursor result = mDB.rawQuery(query, null);
        if (result != null) {
            if (result.getCount() > 0) {
                isExist = true;
            }
        }
        result.close();
        int ret = 0;
        if (isExist) ret = 1;
        return ret;
    }

    public void close() {
        // Closes only an open connection, then drops the shared instance.
        if (mDB != null) {
            if (mDB.isOpen()) {
                mDB.close();
                mDB = null;
            }
        }

        if (_instance != null) _instance = null;
    }
}
