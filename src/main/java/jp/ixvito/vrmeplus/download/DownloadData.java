/*
 * Holds one file's download record, passes it between components as a Parcelable, and runs its
 * download on a worker thread. startDownload stores the DownloadService, which every later step
 * uses for the database, broadcasts and the download list, and does nothing while any listed
 * record is in dl_progress. fileDownload resumes a partial .dl_vrmeplus file with an HTTP Range
 * request. It reports whole-percent progress to DownloadActivity's handler and the Unity activity,
 * and stops early when stopThread clears mRunningThread. downloadEnd renames a finished part file
 * to its title and extension, calls the service's nextDlStart and records the media file.
 */
package jp.ixvito.vrmeplus.download;

import android.content.Intent;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import jp.ixvito.vrmeplus.activity.DownloadActivity;
import jp.ixvito.vrmeplus.common.MLog;
import jp.zenbevio.UnityActivity;

public class DownloadData implements Parcelable {
    private final String TAG = "DownloadData";

    public String vv_idx = "";			// 動画のidx
    public String vv_title = "";			// 動画のタイトル
    public String vm_idx = "";			// マルチビュー idx
    public String vf_idx = "";			// ファイル idx
    public String vf_url = "";			// ファイルのdownload url
    public String vf_thumb = "";			// サムネイル url
    public String vf_size = "";			// ファイルサイズ
    public String vf_title = "";			// ファイルのタイトル
    public String vf_name = "";			// ファイルの名前
    public String file_path = "";		// 付与するファイルネーム  ### DB保存
    public String dl_state = "dl_idle";		// [dl_idle, dl_progress, dl_pause]
    public String dl_file_size = "";		// ダウンロードしたファイルサイズ  ### DB保存
    public String vf_ext = "";			// ファイルの拡張子
    public String vf_cnt = "";			// コンテンツ種別

    public String dl_total_size = "";		// ダウンロードのtotal file size
    public String dl_current_size = "";	// ダウンロードのonefile single size
    public int progress = 0;			// ダウンロードのprogress

    /**
     * Written by stopThread from another thread and polled by the download loop after each chunk;
     * volatile makes the cleared value visible to that loop.
     */
    public volatile boolean mRunningThread = false;
    public boolean mRunningDownloadActivity = false;
    public boolean mBtnEnable = false;

    /**
     * Set by startDownload; threadStop, fileDownload and downloadEnd all dereference it, so they
     * only work after startDownload has run.
     */
    private DownloadService mDlService = null;

    public DownloadData() {

    }

    /**
     * Field initializers run before readFromParcel, so the fields the parcel does not carry keep
     * their defaults in the new object: total and current size, progress, the flags and the
     * service.
     */
    public DownloadData(Parcel source) {
        readFromParcel(source);
    }

    /**
     * Reads in exactly the order writeToParcel writes; a field added to one must go at the same
     * position in the other, or every later string lands in the wrong field.
     */
    private void readFromParcel(Parcel source) {
        vv_idx = source.readString();
        vv_title = source.readString();
        vm_idx = source.readString();
        vf_idx = source.readString();
        vf_url = source.readString();
        vf_thumb = source.readString();
        vf_size = source.readString();
        vf_title = source.readString();
        file_path = source.readString();
        dl_state = source.readString();
        dl_file_size = source.readString();
        vf_ext = source.readString();
        vf_cnt = source.readString();
        vf_name = source.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(vv_idx);
        dest.writeString(vv_title);
        dest.writeString(vm_idx);
        dest.writeString(vf_idx);
        dest.writeString(vf_url);
        dest.writeString(vf_thumb);
        dest.writeString(vf_size);
        dest.writeString(vf_title);
        dest.writeString(file_path);
        dest.writeString(dl_state);
        dest.writeString(dl_file_size);
        dest.writeString(vf_ext);
        dest.writeString(vf_cnt);
        dest.writeString(vf_name);
    }

    /**
     * Lets Android rebuild a DownloadData from a parcel and make arrays of it, as the Parcelable
     * contract requires.
     */
    public static final Creator CREATOR = new Creator() {
        @Override
        public DownloadData createFromParcel(Parcel source) {
            return new DownloadData(source);
        }

        @Override
        public DownloadData[] newArray(int size) {
            return new DownloadData[size];
        }
    };

    /**
     * ダウンロードの開始
     * @param service
     * @param start_activity
     */
    public void startDownload(final DownloadService service, final boolean start_activity) {
        // Assigned before the thread starts because threadStop reads the service's download list.
        mDlService = service;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Returns without downloading if any record in the service list, this one
                // included, is already in dl_progress.
                if (threadStop()) {
                    return;
                }

                // The database row is keyed by vf_idx; the broadcast carries the same state and
                // key so the detail screen can update that record's UI.
                dl_state = "dl_progress";
                mDlService.getDlDB().update_dl_state(dl_state, vf_idx);

                // ダウンロード詳細View UIの設定
                Intent intent = new Intent("jp.ixvito.vrmeplus.DownloadActivity");
                intent.putExtra("dl_state_update", true);
                intent.putExtra("dl_state", dl_state);
                intent.putExtra("vf_idx", vf_idx);
                mDlService.sendBroadcast(intent);

                // Only when the caller asks for it, a second broadcast sends the dl_act_start flag
                // to the WebIntroActivity action.
                if (start_activity) {
                    Intent intro_intent = new Intent("jp.ixvito.vrmeplus.WebIntroActivity");
                    intro_intent.putExtra("dl_act_start", true);
                    mDlService.sendBroadcast(intro_intent);
                }

                // Set just before downloading so the loop's pause check starts from running;
                // stopThread clears it again.
                mRunningThread = true;
                fileDownload();
            }
        }).start();
    }

    /**
     * Only requests a pause; the download loop notices it after its next chunk write, then saves
     * dl_pause and the downloaded size.
     */
    public void stopThread() {
        mRunningThread = false;
    }

    private void fileDownload() {
        // vf_size must hold a decimal byte count; it is parsed before the try, so a
        // NumberFormatException here is not turned into a pause by the catch below.
        long oneFile_size = Long.parseLong(vf_size);
        try {
            String download_path = mDlService.getApplicationContext().getExternalFilesDir(null) + "/DRM_contents";
            File saveFolder = new File(download_path);
            if (!saveFolder.exists()) {
                saveFolder.mkdirs();
            }
            // A missing stored path, or one outside the current external files folder, is replaced
            // by <folder>/<vf_title>.dl_vrmeplus and saved, so a later resume reuses the same part
            // file.
            if (file_path == null || !file_path.contains(download_path)) {
                file_path = download_path + "/" + vf_title + ".dl_vrmeplus";
                mDlService.getDlDB().update_file_path(file_path, vf_idx);
            }
            MLog.d(TAG, "file_path : " + file_path);
            final File file = new File(file_path);
            File desFile = new File(download_path + "/", vf_title + "." + vf_ext);
            File tempFile = new File(download_path + "/", vf_title + ".dl_vrmeplus");
            // Canonical paths are compared, so a title or extension containing segments such as
            // ".." that resolve outside DRM_contents raises IOException, which the catch turns
            // into a pause.
            if (!isInsideFolder(saveFolder, file) || !isInsideFolder(saveFolder, desFile)
                    || !isInsideFolder(saveFolder, tempFile)) {
                throw new IOException("invalid file name : " + file_path);
            }
            if (!file.exists()) {
                file.createNewFile();
            }

            RandomAccessFile outputStream = new RandomAccessFile(file.getAbsolutePath(), "rw");

            // 既にダウンロード済みのサイズから再開する
            long downloadFileSize = outputStream.length();

            URL url = new URL(vf_url);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // The part file's length is the resume offset; for example, 4000 bytes already on disk
            // sends Range: bytes=4000-.
            conn.setRequestProperty("Range", "bytes=" + downloadFileSize + "-");
            conn.setConnectTimeout(60000);
            conn.setReadTimeout(60000);
            conn.connect();
            byte[] buffer = new byte[1024];
            int read = -1;

            // A server that ignores the range sends the whole file, written from its start;
            // a file already complete is not read (a server may refuse its range).
            if (downloadFileSize < oneFile_size && conn.getResponseCode() == HttpURLConnection.HTTP_OK) downloadFileSize = 0;
            InputStream in = downloadFileSize < oneFile_size ? conn.getInputStream() : null;

            // Seeks to the resume offset, or to 0 after a 200 reply; with 4000 bytes on disk and a
            // 206 reply, writing continues at byte 4000.
            outputStream.seek(downloadFileSize);

            // Starting at -1 makes the first chunk report even 0 percent; later reports go only
            // when the whole percent rises, so a 10000-byte file reaching 2500 bytes reports 25
            // once, not on every chunk.
            int last_sendPercent = -1;
            int sendPercent = 0;

            if (downloadFileSize < oneFile_size) {
                while ((read = in.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, read);
                    // The size is taken from the file length, not a running sum, so it includes
                    // bytes written in earlier runs.
                    downloadFileSize = outputStream.length();
                    dl_file_size = Long.toString(downloadFileSize);

                    // Progress goes to the static handler only while the download screen flag is
                    // set and its handler exists.
                    if (mRunningDownloadActivity && DownloadActivity.downloadActHandler != null) {
                        // Example: 2500 of 10000 bytes gives (int)(0.25 * 100) = 25.
                        sendPercent = (int) ((downloadFileSize / (float) oneFile_size) * 100);

                        if (last_sendPercent < sendPercent) {
                            ProgressObj progressObj = new ProgressObj();
                            progressObj.vf_idx = vf_idx;
                            progressObj.set_progress = sendPercent;
                            progressObj.temp_dl_size = downloadFileSize;
                            progressObj.isException = false;

                            Message msg = Message.obtain(
                                    DownloadActivity.downloadActHandler,
                                    0, 0, 0, progressObj);
                            DownloadActivity.downloadActHandler.sendMessage(msg);

                            last_sendPercent = sendPercent;
                        }
                    }

                    // Each chunk also pushes vf_idx and the current size to the current Unity
                    // activity, when there is one; the cast expects it to be a UnityActivity.
                    if (UnityPlayer.currentActivity != null) {
                        UnityActivity unityActivity = (UnityActivity) UnityPlayer.currentActivity;
                        unityActivity.set_vf_idx(vf_idx);
                        unityActivity.set_dl_file_size(dl_file_size);
                    }

                    // Checked after each chunk of at most 1024 bytes. If dl_state is already
                    // dl_pause the loop only stops; otherwise it first records the pause and the
                    // size in the database.
                    if (!mRunningThread) {
                        if (dl_state.equals("dl_pause")) break;

                        dl_state = "dl_pause";
                        mDlService.getDlDB().update_dl_state(dl_state, vf_idx);
                        mDlService.getDlDB().update_dl_file_size(dl_file_size, vf_idx);
                        break;
                    }
                }
            }

            // Reached both at end of stream and after a pause; downloadEnd tells the two apart by
            // dl_state.
            outputStream.close();
            if (in != null) in.close(); else conn.disconnect();

            downloadEnd(download_path);
        } catch (Exception e) {
            dl_state = "dl_pause";
            mDlService.getDlDB().update_dl_state(dl_state, vf_idx);
            mDlService.getDlDB().update_dl_file_size(dl_file_size, vf_idx);
            mRunningThread = false;

            // The download screen gets isException true and no progress value.
            if (mRunningDownloadActivity && DownloadActivity.downloadActHandler != null) {
                ProgressObj progressObj = new ProgressObj();
                progressObj.vf_idx = vf_idx;
                progressObj.isException = true;

                Message msg = Message.obtain(
                        DownloadActivity.downloadActHandler,
                        0, 0, 0, progressObj);
                DownloadActivity.downloadActHandler.sendMessage(msg);
            }
        }
    }

    /**
     * The trailing separator stops a sibling such as DRM_contents2/x from matching the
     * DRM_contents prefix.
     */
    private static boolean isInsideFolder(File folder, File file) throws IOException {
        String base = folder.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * A paused record keeps its part file. Otherwise the part file is renamed to
     * <vf_title>.<vf_ext> unless that file already exists. nextDlStart(this) is called in both
     * cases, and the media record is inserted only when the rename happened.
     */
    private void downloadEnd(String download_path) throws IOException {
        boolean isPause = false;
        if (dl_state.equals("dl_pause")) isPause = true;

        if (isPause) return;

        File desFile = new File(download_path + "/", vf_title + "." + vf_ext);

        boolean isExist = desFile.exists();
        if (!isExist) {
            File partFile = new File(file_path);
            // A failed rename throws, so the catch in fileDownload pauses the record and
            // nextDlStart is not reached.
            if (!partFile.renameTo(desFile)) throw new IOException("rename failed : " + file_path);
        }

        mDlService.nextDlStart(this);

        if (isExist) return;

        DownloadService.SubMediaData subData = mDlService.getSubMediaData();
        subData.vv_idx = vv_idx;
        subData.vv_title = vv_title;
        subData.vm_idx = vm_idx;
        subData.vf_idx = vf_idx;
        subData.vf_url = vf_url;
        subData.vf_size = vf_size;
        subData.vf_title = vf_title;
        subData.vf_ext = vf_ext;
        // path points at the renamed file, not at the part file still named in file_path.
        subData.path = download_path + "/" + vf_title + "." + vf_ext;
        subData.vf_thumb = vf_thumb;
        subData.vf_cnt = vf_cnt;
        subData.vf_name = vf_name;

        mDlService.setMediaFileDBInsert(subData);
    }

    /**
     * Scans the service's download list for any record in dl_progress; a null list counts as
     * nothing running.
     */
    private boolean threadStop() {
        boolean result = false;
        ArrayList<DownloadData> dlDataList = mDlService.getDlDataList();
        if (dlDataList != null) {
            int listSize = dlDataList.size();
            for (int i=0; i<listSize; i++) {
                if ("dl_progress".equals(dlDataList.get(i).dl_state)) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }
}
