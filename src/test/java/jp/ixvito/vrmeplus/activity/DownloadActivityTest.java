/*
 * Robolectric tests of the download queue shown by DownloadActivity and run by DownloadService.
 * Each test saves member 5001's login in preferences and registers durations for two files. It
 * then queues every file of a video with the broadcast Unity sends, and watches the rows, the
 * service's list, the DownloadDB queue and the MediaFileDB rows of finished files. The server's
 * bytesPerSecond is set to 20000 so a transfer can be caught part way, then to 0 before the test
 * waits for completion. Helpers turn the request log and both tables into short strings so they
 * can be compared exactly.
 */
package jp.ixvito.vrmeplus.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.ixvito.vrmeplus.DownloadDB;
import jp.ixvito.vrmeplus.MediaFileDB;
import jp.ixvito.vrmeplus.R;
import jp.ixvito.vrmeplus.common.App;
import jp.ixvito.vrmeplus.download.DownloadService;
import jp.ixvito.vrmeplus.testing.Host;
import jp.ixvito.vrmeplus.testing.ParcelledBroadcasts;

/** The download queue: DownloadActivity and DownloadService against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ParcelledBroadcasts.class)
public class DownloadActivityTest {

    /**
     * DRM_contents under the app's external files folder, holding both the .dl_vrmeplus partial
     * files and the finished .mp4 files.
     */
    private File folder;
    /**
     * Set only by openQueueWith. Tests that never open the queue screen leave this and list null.
     */
    private DownloadActivity screen;
    private RecyclerView list;

    @Before
    public void setUp() {
        Host.reset();
        // The saved member id, password and login_maintain flag the app reads as a kept login.
        App.getPref().setString("vm_idx", "5001");
        App.getPref().setString("login_pw", "pw-5001");
        App.getPref().setBoolean("login_maintain", true);
        folder = new File(Host.app().getExternalFilesDir(null), "DRM_contents");
        // Durations are registered by path before the files exist, so the retriever answers once a
        // finished file is probed. 750000 ms appears as 00:12:30 in mediaRows, and 61000 ms as
        // 00:01:01.
        duration("mountain_sunrise_1.mp4", "750000");
        duration("mountain_sunrise_2.mp4", "61000");
    }

    @Test
    public void queuedFilesDownloadInTurnThenTheQueueIsEmpty() throws Exception {
        Host.server().purchases.add("101");
        // At 20000 bytes a second, the 512 KB first part (524288 bytes) takes about 26 seconds,
        // long enough to see progress move.
        Host.server().bytesPerSecond = 20000;
        openQueueWith("101");

        // Video 101 has two files, each shown as a numbered part with its size.
        assertEquals(Arrays.asList("[Part 1] Mountain Sunrise", "512.0 KB", "[Part 2] Mountain Sunrise", "304.0 KB"),
                Arrays.asList(text(0, R.id.tv_title), text(0, R.id.tv_size), text(1, R.id.tv_title), text(1, R.id.tv_size)));
        ProgressBar bar = row(0).findViewById(R.id.pb_download);
        // The bar must advance past its first reading, so bytes are arriving while the row is on
        // screen.
        int before = bar.getProgress();
        assertTrue(Host.until(() -> bar.getProgress() > before));
        assertTrue(text(0, R.id.tv_dl_size).endsWith("/512.0 KB"));

        // From here on the test waits up to 30000 ms for both files to finish.
        Host.server().bytesPerSecond = 0;
        View noList = screen.findViewById(R.id.layout_no_list);
        // The no-list layout shows once the adapter has no queued rows left.
        assertTrue(Host.until(() -> noList.getVisibility() == View.VISIBLE, 30000));
        assertTrue(Host.until(() -> mediaRows().size() == 2));
        // Each finished file must equal the server's bytes exactly.
        assertArrayEquals(Host.server().bytesOf("1001"), bytes("mountain_sunrise_1.mp4"));
        assertArrayEquals(Host.server().bytesOf("1002"), bytes("mountain_sunrise_2.mp4"));
        assertEquals(Arrays.asList("1001 mountain_sunrise_1.mp4 mp4 00:12:30", "1002 mountain_sunrise_2.mp4 mp4 00:01:01"),
                mediaRows());
        // Each file gets a buy_action with type=2 followed by its files request, and file 1002's
        // requests come only after 1001's. So files download one at a time, in queue order.
        assertEquals(Arrays.asList("buy_action 1001 type=2", "files 1001", "buy_action 1002 type=2", "files 1002"), downloadRequests());
        // The queue table empties only after the finished rows are removed.
        assertTrue(Host.until(() -> queuedRows().isEmpty()));
    }

    @Test
    public void pausedDownloadResumesFromItsSize() throws Exception {
        Host.server().purchases.add("101");
        Host.server().bytesPerSecond = 20000;
        openQueueWith("101");
        ProgressBar bar = row(0).findViewById(R.id.pb_download);
        assertTrue(Host.until(() -> bar.getProgress() > 5));

        // On a running row the download button pauses it. The same button at the later press
        // resumes it.
        Host.click(row(0).findViewById(R.id.ib_download));
        DownloadService service = Host.service(DownloadService.class);
        // The service's own row state must become dl_pause, not just the screen's.
        assertTrue(Host.until(() -> service.getDlDataList().get(0).dl_state.equals("dl_pause")));
        File part = new File(folder, "mountain_sunrise_1.dl_vrmeplus");
        long paused = part.length();
        // The partial file keeping its length for 500 ms shows the transfer really stopped.
        Host.pass(500);
        assertEquals(paused, part.length());
        // The paused length lies strictly between empty and the bound, so the part is neither
        // empty nor complete.
        assertTrue(paused > 0 && paused < 524301);
        // The paused row stores the bytes already on disk as dl_file_size. The second file stays
        // dl_idle with no size, which nz shows as an empty string.
        assertEquals(Arrays.asList("1001 dl_pause " + paused, "1002 dl_idle "), queuedRows());

        Host.server().bytesPerSecond = 0;
        Host.click(row(0).findViewById(R.id.ib_download));
        assertTrue(Host.until(() -> new File(folder, "mountain_sunrise_1.mp4").exists()));
        assertArrayEquals(Host.server().bytesOf("1001"), bytes("mountain_sunrise_1.mp4"));
        View noList = screen.findViewById(R.id.layout_no_list);
        assertTrue(Host.until(() -> noList.getVisibility() == View.VISIBLE, 30000));
    }

    @Test
    public void deletingTheRunningRowStartsTheNext() throws Exception {
        Host.server().purchases.add("101");
        Host.server().bytesPerSecond = 20000;
        openQueueWith("101");
        ProgressBar bar = row(0).findViewById(R.id.pb_download);
        assertTrue(Host.until(() -> bar.getProgress() > 5));

        // Deleting the row that is downloading first asks for confirmation. Only the positive
        // button deletes.
        Host.click(row(0).findViewById(R.id.btn_delete));
        AlertDialog confirm = (AlertDialog) Host.dialog();
        assertTrue(Host.texts(confirm.getWindow().getDecorView()).contains("Delete this file?"));
        Host.click(confirm.getButton(DialogInterface.BUTTON_POSITIVE));

        assertEquals("Deleted.", Host.toast());
        // Only the second file's row remains in the adapter.
        assertEquals(1, list.getAdapter().getItemCount());
        // The deleted row's partial file is removed from disk.
        assertFalse(new File(folder, "mountain_sunrise_1.dl_vrmeplus").exists());
        // The next file moves to dl_progress by itself, still with no stored size.
        assertTrue(Host.until(() -> queuedRows().equals(Arrays.asList("1002 dl_progress "))));
        Host.server().bytesPerSecond = 0;
        assertTrue(Host.until(() -> new File(folder, "mountain_sunrise_2.mp4").exists()));
        assertArrayEquals(Host.server().bytesOf("1002"), bytes("mountain_sunrise_2.mp4"));
        // The deleted file never becomes a finished file.
        assertFalse(new File(folder, "mountain_sunrise_1.mp4").exists());
        assertTrue(Host.until(() -> queuedRows().isEmpty()));
    }

    @Test
    public void anUnboughtVideoIsRefused() {
        // The queue screen is never opened here, so screen and list stay unset.
        Host.launch();
        Host.untilTop(MyStorageActivity.class);
        queueVideo("103");

        assertTrue(Host.until(() -> "Please purchase this content.".equals(Host.toast())));
        // The refusal stops after buy_action for the first file, before any files request is made.
        assertEquals(Arrays.asList("buy_action 1006 type=2"), downloadRequests());
        // The refused file stays queued as idle.
        assertEquals(Arrays.asList("1006 dl_idle "), queuedRows());
    }

    @Test
    public void aFileWithoutADurationIsStillListed() {
        // No duration was registered for night_market_walk_1.mp4, so the finished row is still
        // recorded, with 00:00:00.
        Host.server().purchases.add("103");
        Host.launch();
        Host.untilTop(MyStorageActivity.class);
        queueVideo("103");

        assertTrue(Host.until(() -> mediaRows().equals(Arrays.asList("1006 night_market_walk_1.mp4 mp4 00:00:00"))));
    }

    /**
     * Launches to My storage and queues the video's files. It waits until the first partial file
     * has bytes, so the service is running, then opens the queue screen and waits for both rows to
     * be laid out.
     */
    private void openQueueWith(String vvIdx) {
        Host.launch();
        Host.untilTop(MyStorageActivity.class);
        queueVideo(vvIdx);
        assertTrue(Host.until(() -> new File(folder, "mountain_sunrise_1.dl_vrmeplus").length() > 0));
        Host.click(R.id.layout_download);
        screen = Host.untilTop(DownloadActivity.class);
        list = screen.findViewById(R.id.rv_download);
        assertTrue(Host.until(() -> list.getChildCount() == 2));
    }

    /** Unity's DownloadingFiles: queue every file of the video. */
    private static void queueVideo(String vvIdx) {
        // The vv_idx extra names the video, and unity_download_list marks the request as the whole
        // video's file list.
        Intent intent = new Intent("jp.ixvito.vrmeplus.DownloadService");
        intent.putExtra("unity_download_list", true);
        intent.putExtra("vv_idx", vvIdx);
        Host.app().sendBroadcast(intent);
        Host.pump();
    }

    private View row(int i) {
        return list.getChildAt(i);
    }

    private String text(int row, int id) {
        return ((TextView) row(row).findViewById(id)).getText().toString();
    }

    private byte[] bytes(String name) throws Exception {
        return Files.readAllBytes(new File(folder, name).toPath());
    }

    /** The duration the host's media framework knows for a downloaded file. */
    private void duration(String name, String millis) {
        ShadowMediaMetadataRetriever.addMetadata(new File(folder, name).getPath(),
                MediaMetadataRetriever.METADATA_KEY_DURATION, millis);
    }

    /**
     * Reduces the server's request log to "buy_action <vf_idx> type=<n>" and "files <vf_idx>"
     * entries in log order, dropping every other request. For example, a line containing
     * "/buy_action?...vf_idx=1001&type=2" becomes "buy_action 1001 type=2".
     */
    private static List<String> downloadRequests() {
        List<String> out = new ArrayList<>();
        // The log is read while holding its own lock, so appends made meanwhile cannot disturb the
        // loop.
        synchronized (Host.server().requestLog) {
            for (String line : Host.server().requestLog) {
                if (line.contains("/buy_action?")) {
                    out.add("buy_action " + line.replaceAll(".*vf_idx=(\\d+)&(type=\\d).*", "$1 $2"));
                } else if (line.contains("/files/")) {
                    out.add("files " + line.replaceAll(".*/files/(\\d+).*", "$1"));
                }
            }
        }
        return out;
    }

    /**
     * Each DownloadDB row becomes "vf_idx state size" in the table's order, with a missing size
     * shown as empty. For example, "1002 dl_idle ".
     */
    private static List<String> queuedRows() {
        List<String> out = new ArrayList<>();
        Cursor c = DownloadDB.getInstance(Host.app()).select();
        while (c.moveToNext()) {
            out.add(c.getString(c.getColumnIndex("vf_idx")) + " " + c.getString(c.getColumnIndex("dl_state"))
                    + " " + nz(c.getString(c.getColumnIndex("dl_file_size"))));
        }
        c.close();
        return out;
    }

    /**
     * Each MediaFileDB row becomes "vf_idx file-name extension duration", sorted by natural string
     * order so the order of insertion does not matter.
     */
    private static List<String> mediaRows() {
        List<String> out = new ArrayList<>();
        Cursor c = MediaFileDB.getInstance(Host.app()).select_all();
        while (c.moveToNext()) {
            out.add(c.getString(c.getColumnIndex("vf_idx")) + " "
                    + new File(c.getString(c.getColumnIndex("file_path"))).getName() + " "
                    + c.getString(c.getColumnIndex("vf_ext")) + " " + c.getString(c.getColumnIndex("duration")));
        }
        c.close();
        out.sort(null);
        return out;
    }

    /**
     * Turns a null column value into "", so rows without a size still compare as plain strings.
     */
    private static String nz(String s) {
        return s == null ? "" : s;
    }
}
