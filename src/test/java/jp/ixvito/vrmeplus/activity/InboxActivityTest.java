/*
 * Robolectric tests of the inbox of finished downloads. downloaded builds each download directly,
 * as the file's bytes, a thumbnail and a MediaFileDB row, with a chosen age. openInbox then
 * reaches the screen from My storage. The tests cover listing, sorting, delete, refresh, playback
 * through the popup into Unity, and links to the video's detail. Playing needs a gyroscope added
 * to the shadow SensorManager. DRM files and VR playback first ask the server's drmcheck, which
 * plain 2D playback never does.
 */
package jp.ixvito.vrmeplus.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import apiserver.Catalogue;
import jp.ixvito.vrmeplus.MediaFileDB;
import jp.ixvito.vrmeplus.R;
import jp.ixvito.vrmeplus.common.App;
import jp.ixvito.vrmeplus.testing.Host;
import jp.ixvito.vrmeplus.testing.ParcelledBroadcasts;
import jp.zenbevio.UnityActivity;

/** The locker: InboxActivity over the finished downloads (MediaFileDB rows and DRM_contents files). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ParcelledBroadcasts.class)
public class InboxActivityTest {

    /**
     * The user part of Unity messages here: member 5001, an empty email field and language en.
     * setUp saves only the member id and password.
     */
    private static final String UNITY_USER = "5001;,en,";

    private File folder;
    private InboxActivity screen;
    private RecyclerView list;

    @Before
    public void setUp() {
        Host.reset();
        App.getPref().setString("vm_idx", "5001");
        App.getPref().setString("login_pw", "pw-5001");
        App.getPref().setBoolean("login_maintain", true);
        folder = new File(Host.app().getExternalFilesDir(null), "DRM_contents");
    }

    @Test
    public void listsTheDownloadsWhoseFilesExistAndSortsThem() throws Exception {
        // Ages make 1006 the newest and 1001 the oldest. 1007 is newest of all, but its file is
        // deleted before the inbox opens.
        downloaded("1001", false, 3000);
        downloaded("1006", false, 1000);
        downloaded("1008", false, 2000);
        downloaded("1007", false, 0);
        new File(folder, "alpine_train_ride_1.mp4").delete();
        openInbox();

        // The default order is newest first by file date, and 1007 is missing because its file is
        // gone.
        assertEquals(Arrays.asList("Night Market Walk", "[Part 1] Bamboo Forest", "[Part 1] Mountain Sunrise"), titles());
        // The time column shows the duration stored in the row, 00:10:00.
        assertEquals(Arrays.asList("400.0 KB", "00:10:00"), Arrays.asList(text(0, R.id.tv_size), text(0, R.id.tv_time)));
        // Opening the inbox removed 1007's MediaFileDB row, because that row's file no longer
        // exists.
        assertEquals(Arrays.asList("1001", "1006", "1008"), mediaRows());

        // Each sort choice reorders the same three rows. Date order gives back the default
        // newest-first list.
        sortBy(R.id.layout_name_sort);
        assertEquals(Arrays.asList("[Part 1] Bamboo Forest", "[Part 1] Mountain Sunrise", "Night Market Walk"), titles());
        sortBy(R.id.layout_size_sort);
        assertEquals(Arrays.asList("[Part 1] Bamboo Forest", "Night Market Walk", "[Part 1] Mountain Sunrise"), titles());
        sortBy(R.id.layout_day_sort);
        assertEquals(Arrays.asList("Night Market Walk", "[Part 1] Bamboo Forest", "[Part 1] Mountain Sunrise"), titles());
    }

    @Test
    public void deleteRemovesFileThumbnailAndRowAndRefreshShowsNewDownloads() throws Exception {
        downloaded("1001", false, 2000);
        // The thumbnail is kept to check that delete removes it too.
        File thumb = downloaded("1006", false, 1000);
        openInbox();

        // Row 0 is 1006, the newest file.
        Host.click(row(0).findViewById(R.id.btn_delete));
        AlertDialog confirm = (AlertDialog) Host.dialog();
        assertTrue(Host.texts(confirm.getWindow().getDecorView()).contains("Delete this file?"));
        Host.click(confirm.getButton(DialogInterface.BUTTON_POSITIVE));

        assertEquals("Deleted.", Host.toast());
        assertEquals(Arrays.asList("[Part 1] Mountain Sunrise"), titles());
        assertFalse(new File(folder, "night_market_walk_1.mp4").exists());
        assertFalse(thumb.exists());
        assertEquals(Arrays.asList("1001"), mediaRows());

        // With age 500, 1008's file is newer than 1001's, so after the refresh it comes first.
        downloaded("1008", false, 500);
        SwipeRefreshLayout refresh = screen.findViewById(R.id.layout_swipe_refresh);
        // SwipeRefreshLayout keeps its listener in a private field, so reflection reads it to fire
        // the same refresh a pull does.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh(); // the user pulls the list down
        assertTrue(Host.until(() -> titles().size() == 2));
        assertEquals(Arrays.asList("[Part 1] Bamboo Forest", "[Part 1] Mountain Sunrise"), titles());
    }

    @Test
    public void plainFilePlaysIn2DThroughUnityWhenTheDeviceHasAGyro() throws Exception {
        downloaded("1001", false, 1000);
        openInbox();

        // Without a gyroscope, play shows the no-gyro message and nothing starts.
        Host.click(row(0).findViewById(R.id.btn_play));
        assertTrue(Host.texts(Host.dialog().getWindow().getDecorView())
                .contains("This device has no gyro sensor, so VR is not available."));

        gyro();
        Host.click(row(0).findViewById(R.id.btn_play));
        startInPopup();

        // The 2D message carries the local file path, the video title and the file name without
        // its extension.
        assertEquals(Arrays.asList("Control.NativeIntent(2D," + UNITY_USER + path("mountain_sunrise_1.mp4")
                + ",Mountain Sunrise,mountain_sunrise_1)"), Host.unityMessages());
        // A plain file played in 2D never asks drmcheck.
        assertFalse(Host.server().requestLog.toString().contains("drmcheck"));
    }

    @Test
    public void vrAndDrmFilesGoThroughDrmcheck() throws Exception {
        Host.server().purchases.add("102");
        Host.server().purchases.add("103");
        // Row order follows age: the DRM file 1003 (age 1000) is row 0 and the plain 1006 (age
        // 2000) is row 1.
        downloaded("1003", true, 1000);
        downloaded("1006", false, 2000);
        gyro();
        openInbox();

        // A DRM file in 2D and a plain file in VR each ask drmcheck, which refuses both here with
        // the purchase message.
        Host.click(row(0).findViewById(R.id.btn_play));
        assertRefused("1003");
        Host.click(row(1).findViewById(R.id.btn_vr));
        assertRefused("1006");
        Host.stopServer(); // no answer from the server: the network message shows
        try {
            Host.click(row(0).findViewById(R.id.btn_play));
            assertTrue(Host.until(() -> Host.dialog() instanceof AlertDialog && Host.dialog().isShowing()));
            // Language text 105 is the message shown when the server gives no answer.
            assertTrue(Host.texts(Host.dialog().getWindow().getDecorView()).contains(App.getLang().get(105)));
            Host.dialog().dismiss();
        } finally {
            Host.restartServer();
        }
        // Neither a refusal nor an unanswered check starts the player.
        assertTrue(Host.unityMessages().isEmpty());

        // Beginning behind the check: the screen is handed drmcheck's success.
        passDrmcheck(row(1), true);
        // The VR success goes on through the popup into a VR message for the plain file.
        startInPopup();
        assertEquals("Control.NativeIntent(VR," + UNITY_USER + path("night_market_walk_1.mp4")
                + ",Night Market Walk,night_market_walk_1)", Host.unityMessages().get(0));

        Host.find(UnityActivity.class).finish(); // the player closes
        // The inbox comes back to the front after the player, and screen must point to it again
        // for the next check.
        screen = Host.untilTop(InboxActivity.class);
        // The DRM file in row 0 passes the check for 2D and is sent as the second Unity message.
        passDrmcheck(row(0), false);
        startInPopup();
        assertEquals("Control.NativeIntent(2D," + UNITY_USER + path("coral_reef_dive_1.mp4")
                + ",Coral Reef Dive,coral_reef_dive_1)", Host.unityMessages().get(1));
    }

    @Test
    public void rowImageAndTitleOpenTheVideosDetail() throws Exception {
        downloaded("1006", false, 1000);
        openInbox();

        // The thumbnail opens the detail of video 103, the video that owns file 1006.
        Host.click(row(0).findViewById(R.id.rl_vr_img));
        ContentsDetailActivity detail = Host.untilTop(ContentsDetailActivity.class);
        TextView title = detail.findViewById(R.id.jtv_contents_title);
        assertTrue(Host.until(() -> "Night Market Walk".equals(title.getText().toString())));

        Host.back();
        screen = Host.untilTop(InboxActivity.class);
        Host.click(row(0).findViewById(R.id.tv_title));
        // The title opens the same detail, passing the video's id as vv_idx.
        assertEquals("103", Host.untilTop(ContentsDetailActivity.class).getIntent().getStringExtra("vv_idx"));
    }

    /** A finished download of the file: its bytes in DRM_contents, a thumbnail, a MediaFileDB row. */
    private File downloaded(String vfIdx, boolean drm, long age) throws Exception {
        // The owning video is found by scanning every catalogue video for the file. If several
        // list it, the last one wins.
        Catalogue.VideoFile f = Host.server().file(vfIdx);
        Catalogue.Video v = null;
        for (Catalogue.Video each : Host.server().videos) {
            if (each.files.contains(f)) {
                v = each;
            }
        }
        folder.mkdirs();
        // The file is named vf_title plus extension, such as mountain_sunrise_1.mp4, the name path
        // builds in the message checks.
        File file = new File(folder, f.vf_title + "." + f.vf_ext);
        Files.write(file.toPath(), Host.server().bytesOf(vfIdx));
        // The file date is set one minute plus age milliseconds in the past. For example, age 3000
        // gives now minus 63000 ms, so a larger age means an older file.
        file.setLastModified(System.currentTimeMillis() - 60000 - age);
        // A one-byte thumbnail under files/thumbs, named by the file's id.
        File thumb = new File(Host.app().getFilesDir(), "thumbs/" + vfIdx + ".jpg");
        thumb.getParentFile().mkdirs();
        Files.write(thumb.toPath(), new byte[] {1});
        // The row records the video, member 5001, the file, its thumbnail and path, duration
        // 00:10:00, the drm flag as "1" or "0", and the video's file count.
        MediaFileDB.getInstance(Host.app()).insert(v.vv_idx, v.vv_title, "5001", vfIdx, "", thumb.getPath(),
                String.valueOf(f.vf_size), f.vf_title, file.getPath(), "00:10:00", drm ? "1" : "0", f.vf_ext,
                "600000", String.valueOf(v.files.size()), f.vf_name);
        return thumb;
    }

    /**
     * It waits for at least one laid-out row, so every caller must have made a download whose file
     * exists.
     */
    private void openInbox() {
        Host.launch();
        Host.untilTop(MyStorageActivity.class);
        Host.click(R.id.layout_inbox);
        screen = Host.untilTop(InboxActivity.class);
        list = screen.findViewById(R.id.rv_inbox);
        assertTrue(Host.until(() -> list.getChildCount() > 0));
    }

    /**
     * Clicking the title area opens the sort choices. Clicking id then picks one.
     */
    private void sortBy(int id) {
        Host.click(R.id.layout_title_click);
        Host.click(id);
    }

    /**
     * Adds a gyroscope to the shadow SensorManager, which the play buttons need before they open
     * the popup.
     */
    private void gyro() {
        SensorManager sensors = (SensorManager) Host.app().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
    }

    /**
     * Waits for the showing alert and checks for the purchase message. The request log must also
     * hold a drmcheck for member 5001 naming the file. Dismissing it lets the next wait find a new
     * dialog.
     */
    private void assertRefused(String vfIdx) {
        assertTrue(Host.until(() -> Host.dialog() instanceof AlertDialog && Host.dialog().isShowing()));
        assertTrue(Host.texts(Host.dialog().getWindow().getDecorView()).contains("Please purchase this content."));
        // [^,]* keeps the match within one log entry, because the log's toString separates entries
        // with ", ".
        assertTrue(Host.server().requestLog.toString().matches(".*/drmcheck\\?vm_idx=5001&[^,]*vf_idx=" + vfIdx + ".*"));
        Host.dialog().dismiss();
    }

    /** Hands the screen drmcheck's success for the row's file. */
    private void passDrmcheck(View row, boolean vr) throws Exception {
        TextView title = row.findViewById(R.id.tv_title);
        // Each row's title view carries its InboxData as its tag, which gives the file path and
        // both titles.
        jp.ixvito.vrmeplus.adapter.InboxData data = (jp.ixvito.vrmeplus.adapter.InboxData) title.getTag();
        Screens.passDrmcheck(screen, data.file_path, data.vv_title, data.vf_title, vr);
    }

    /**
     * Presses the popup's VR button and waits for Unity to come to the front. It then waits for
     * one more Unity message without asserting, so callers check the messages themselves.
     */
    private void startInPopup() {
        Host.click(Host.dialog().findViewById(R.id.btn_vr));
        Host.untilTop(UnityActivity.class);
        int before = Host.unityMessages().size();
        Host.until(() -> Host.unityMessages().size() > before);
    }

    private String path(String name) {
        return new File(folder, name).getPath();
    }

    private View row(int i) {
        return list.getChildAt(i);
    }

    private String text(int row, int id) {
        return ((TextView) row(row).findViewById(id)).getText().toString();
    }

    private List<String> titles() {
        // Pumping first lets pending updates reach the list before its laid-out children are read.
        Host.pump();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            out.add(text(i, R.id.tv_title));
        }
        return out;
    }

    /**
     * The sorted vf_idx of every MediaFileDB row.
     */
    private static List<String> mediaRows() {
        List<String> out = new ArrayList<>();
        Cursor c = MediaFileDB.getInstance(Host.app()).select_all();
        while (c.moveToNext()) {
            out.add(c.getString(c.getColumnIndex("vf_idx")));
        }
        c.close();
        Collections.sort(out);
        return out;
    }
}
