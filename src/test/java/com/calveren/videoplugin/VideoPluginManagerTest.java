/*
 * Robolectric tests that call VideoPluginManager's static entry points the way Unity does, then
 * check what the plug-in sends back through Host.unityMessages. They also check the state those
 * calls touch: preferences, the API server Host runs, MediaFileDB rows and the emulated device.
 * setUp gives each test the phone-state permission, 2.5 GiB of free external storage and a device
 * id. tearDown stops DownloadService so that a download started in one test does not run on into
 * the next. Most tests first bring up a screen that hands control to Unity, through UnityCommon or
 * UnityActivity, before making calls.
 */
package com.calveren.videoplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Environment;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.calveren.videoplugin.dto.VideoInfoDto;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.ixvito.vrmeplus.MediaFileDB;
import jp.ixvito.vrmeplus.R;
import jp.ixvito.vrmeplus.activity.ContentsDetailActivity;
import jp.ixvito.vrmeplus.activity.MyStorageActivity;
import jp.ixvito.vrmeplus.activity.VideoListActivity;
import jp.ixvito.vrmeplus.adapter.VideoListAdapter;
import jp.ixvito.vrmeplus.common.App;
import jp.ixvito.vrmeplus.download.DownloadService;
import jp.ixvito.vrmeplus.testing.Host;
import jp.zenbevio.UnityActivity;
import jp.zenbevio.UnityCommon;

/** Unity's calls into the plug-in: the lists it pages, the device, downloads, hearts, menu and log. */
@RunWith(RobolectricTestRunner.class)
public class VideoPluginManagerTest {

    @Before
    public void setUp() {
        // The permission and device shadows are set after Host.reset. READ_PHONE_STATE is granted
        // because Android requires it before TelephonyManager reports a device id.
        Host.reset();
        shadowOf(Host.app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // The device: 2.5 GiB free (655360 blocks of 4096 bytes), an IMEI.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 655360, 655360);
        // The downloads test compares GetNativeDeviceID with the device_id sent in buy_action
        // requests, not with this literal.
        shadowOf((TelephonyManager) Host.app().getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
    }

    @After
    public void tearDown() {
        // Stops the downloads still running (DownloadService.end pauses them).
        Host.app().stopService(new Intent(Host.app(), DownloadService.class));
        // pump lets the stop take effect before the test ends.
        Host.pump();
    }

    /** From My storage (which starts DownloadService, as the app does) into Unity. */
    private static void enterUnityFromMyStorage() {
        Activity screen = Host.start(new Intent(Host.app(), MyStorageActivity.class));
        // nativeVRIn(1) hands over to Unity. The helper returns only once Unity has received a
        // message, so callers start after the hand-over.
        new UnityCommon(screen).nativeVRIn(1);
        Host.until(() -> !Host.unityMessages().isEmpty());
    }

    /**
     * Walks Host.unityMessages from the end and returns the newest message sent to
     * objectName.method(...), or null if none was sent. Matching up to the opening parenthesis
     * keeps a method name from also matching a longer name that starts with it.
     */
    private static String last(String method) {
        List<String> messages = Host.unityMessages();
        for (int i = messages.size() - 1; i >= 0; i--) {
            if (messages.get(i).startsWith(VideoPluginManager.objectName + "." + method + "(")) {
                return messages.get(i);
            }
        }
        return null;
    }

    /**
     * The file a running download grows under the app's external files dir,
     * DRM_contents/<vf_title>.dl_vrmeplus. Its length shows bytes are arriving.
     */
    private static File partFile(String vfTitle) {
        return new File(Host.app().getExternalFilesDir(null), "DRM_contents/" + vfTitle + ".dl_vrmeplus");
    }

    @Test
    public void downloadsFromUnityQueueAndReportTheirState() {
        // A login (vm_idx) and the purchases 101 and 102 are what Downloading needs, as the next
        // test shows. 40000 bytes per second keeps the transfer slow enough to observe mid-way.
        App.getPref().setString("vm_idx", "5001");
        Host.server().purchases.add("101");
        Host.server().purchases.add("102");
        Host.server().bytesPerSecond = 40000;
        enterUnityFromMyStorage();
        // With nothing downloading, DownloadingDataFirst answers 1. While a download runs it
        // answers 0 and also sends OnDownloadingDataFirst.
        assertEquals(1, VideoPluginManager.DownloadingDataFirst());

        VideoPluginManager.Downloading(1001, "");
        assertTrue(Host.until(() -> partFile("mountain_sunrise_1").length() > 100000));

        // The running download, never paused, reports its fraction.
        assertEquals(0, VideoPluginManager.DownloadingDataFirst());
        // The message carries vf_title, two underscores, then the fraction with two decimals.
        Matcher m = Pattern.compile("OnDownloadingDataFirst\\(mountain_sunrise_1__(0\\.\\d\\d)\\)$").matcher(last("OnDownloadingDataFirst"));
        assertTrue(m.find());
        // 100000 / 524301 ≈ 0.1907, so a file past 100000 bytes reports at least 0.19 when the
        // fraction is taken over the 524301-byte size.
        assertTrue(Float.parseFloat(m.group(1)) >= 0.19f); // more than 100000 of 524301 bytes
        // 1002 is another file of purchase 101 that was never requested, so it reads 0.
        assertEquals(1, VideoPluginManager.GetDownloadState(1001));
        assertEquals(0, VideoPluginManager.GetDownloadState(1002));

        // The device id Unity reads is the one the API calls send.
        String deviceId = null;
        // If the log holds several buy_action requests, the last one's device_id is the one kept.
        for (String line : Host.server().requestLog) {
            Matcher d = Pattern.compile("/buy_action\\?.*\\bdevice_id=([^&]*)").matcher(line);
            if (d.find()) {
                deviceId = d.group(1);
            }
        }
        assertEquals(deviceId, VideoPluginManager.GetNativeDeviceID());

        // DownloadingFiles queues each file of purchase 102, which has three parts (1003 to 1005).
        // Together with 1001 that makes a count of 4.
        VideoPluginManager.DownloadingFiles(102);
        assertTrue(Host.until(() -> VideoPluginManager.GetDownloadingCount() == 4));
        // GetDownloadStateFiles asks by vv_idx: 102 now has queued files, while 103 has none.
        assertEquals(1, VideoPluginManager.GetDownloadStateFiles(102));
        assertEquals(0, VideoPluginManager.GetDownloadStateFiles(103));

        // A finished download (a MediaFileDB row, as DownloadService writes it) counts as well.
        MediaFileDB.getInstance(Host.app()).insert("103", "Night Market Walk", "5001", "1006", "", "", "409611",
                "night_market_walk_1", "/x/night_market_walk_1.mp4", "00:08:45", "0", "mp4", "525000", "1", "Full");
        // A MediaFileDB row alone for vv_idx 103 / vf_idx 1006 makes both lookups answer 1, with
        // nothing queued.
        assertEquals(1, VideoPluginManager.GetDownloadState(1006));
        assertEquals(1, VideoPluginManager.GetDownloadStateFiles(103));
    }

    @Test
    public void downloadFromUnityNeedsALoginAndAPurchase() {
        enterUnityFromMyStorage();

        // With no vm_idx saved, Downloading sends no buy_action. Host.pass(300) gives any request
        // time to reach the log before it is checked.
        VideoPluginManager.Downloading(1001, "");
        Host.pass(300);
        for (String line : Host.server().requestLog) {
            assertFalse(line, line.contains("buy_action"));
        }

        App.getPref().setString("vm_idx", "5001");
        // Logged in but without purchase 101, the call ends in the purchase toast and queues
        // nothing.
        VideoPluginManager.Downloading(1001, "");
        assertTrue(Host.until(() -> "Please purchase this content.".equals(Host.toast())));
        assertEquals(0, VideoPluginManager.GetDownloadState(1001));
        assertEquals(0, VideoPluginManager.GetDownloadingCount());
    }

    @Test
    public void unityPagesTheMediaListAndTheDownloads() {
        Host.start(new Intent(Host.app(), UnityActivity.class));
        // With an empty list, LoadFromMedia sends only the end message, carrying total 0.
        VideoPluginManager.LoadFromMedia(0, 10);
        assertEquals(Arrays.asList(VideoPluginManager.objectName + ".OnLoadFromMediaEnd(0)"), Host.unityMessages());

        // The device's videos, as StorageService keeps them: three of a total of three.
        VideoPluginManager manager = VideoPluginManager.getInstance(Host.app());
        for (int i = 0; i < 3; i++) {
            VideoInfoDto video = new VideoInfoDto();
            video.id = i + 1;
            video.title = "clip" + i;
            manager.getList().add(video);
        }
        manager.setTotalSize(3);
        // Clearing before each call leaves Host.unityMessages holding only that call's answers.
        UnityPlayer.sentMessages.clear();
        // Start 1 with count 5 sends the remaining two items (ids 2 and 3), then the end message
        // carrying the total, 3.
        VideoPluginManager.LoadFromMedia(1, 5);
        List<String> sent = Host.unityMessages();
        assertEquals(3, sent.size());
        assertTrue(sent.get(0), sent.get(0).startsWith(VideoPluginManager.objectName + ".OnLoadFromMedia({\"id\":2,\"title\":\"clip1\""));
        assertTrue(sent.get(1), sent.get(1).startsWith(VideoPluginManager.objectName + ".OnLoadFromMedia({\"id\":3,\"title\":\"clip2\""));
        assertEquals(VideoPluginManager.objectName + ".OnLoadFromMediaEnd(3)", sent.get(2));

        // The downloads, newest first, as DownloadService writes them.
        MediaFileDB db = MediaFileDB.getInstance(Host.app());
        db.insert("101", "Mountain Sunrise", "5001", "1001", "", "/t/1.jpg", "524301", "mountain_sunrise_1",
                "/d/mountain_sunrise_1.mp4", "00:01:00", "0", "mp4", "60000", "2", "Part 1");
        db.insert("101", "Mountain Sunrise", "5001", "1002", "", "/t/2.jpg", "311296", "mountain_sunrise_2",
                "/d/mountain_sunrise_2.mp4", "00:00:30", "1", "mp4", "30000", "2", "Part 2");
        db.insert("103", "Night Market Walk", "5001", "1006", "", "/t/3.jpg", "409611", "night_market_walk_1",
                "/d/night_market_walk_1.mp4", "00:08:45", "0", "mp4", "525000", "1", "Full");
        UnityPlayer.sentMessages.clear();
        // Newest first the rows are 1006, 1002, 1001. Start 1 with count 1 picks 1002 alone, while
        // the end message still carries 3. The JSON sets id and both dates to 0 and isDRM to 1,
        // and takes duration, fileSize, paths and ids from the row.
        VideoPluginManager.LoadFromDownload(1, 1, "0");
        assertEquals(Arrays.asList(VideoPluginManager.objectName + ".OnLoadFromDownload({\"id\":0,\"title\":\"Mountain Sunrise\","
                + "\"addedDate\":0,\"modifiedDate\":0,\"duration\":30000,\"fileSize\":311296,"
                + "\"path\":\"/d/mountain_sunrise_2.mp4\",\"thumbPath\":\"/t/2.jpg\",\"vf_idx\":1002,"
                + "\"vf_title\":\"mountain_sunrise_2\",\"vv_idx\":101,\"isDRM\":1})",
                VideoPluginManager.objectName + ".OnLoadFromDownloadEnd(3)"), Host.unityMessages());

        // A category key: no download is filed under one.
        UnityPlayer.sentMessages.clear();
        // Key "0" listed all three downloads; key "1" lists none and reports total 0.
        VideoPluginManager.LoadFromDownload(0, 10, "1");
        assertEquals(Arrays.asList(VideoPluginManager.objectName + ".OnLoadFromDownloadEnd(0)"), Host.unityMessages());
    }

    @Test
    public void deviceCallsAnswerUnity() {
        Activity unity = Host.start(new Intent(Host.app(), UnityActivity.class));
        ContentResolver settings = unity.getContentResolver();
        shadowOf((AudioManager) unity.getSystemService(Context.AUDIO_SERVICE)).setStreamMaxVolume(30);

        // With a stream maximum of 30, SetVolume(20) reads back as 15. The test pins only this
        // pair.
        VideoPluginManager.SetVolume(20);
        VideoPluginManager.GetVolume();
        assertEquals(VideoPluginManager.objectName + ".OnGetVolumeSucceed(15)", last("OnGetVolumeSucceed"));

        Settings.System.putInt(settings, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        // SetBright(300) must turn automatic brightness to manual. It reads back 255, the top of
        // the system brightness range.
        VideoPluginManager.SetBright(300);
        VideoPluginManager.GetBright();
        assertEquals(VideoPluginManager.objectName + ".OnGetBrightSucceed(255)", last("OnGetBrightSucceed"));
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL, Settings.System.getInt(settings, Settings.System.SCREEN_BRIGHTNESS_MODE, -1));

        // 2.5 comes from the storage registered in setUp. GetNetworkType answers 0 until the
        // network_use_noti preference is true, then 1.
        assertEquals(2.5f, VideoPluginManager.GetLocalSizeGB(), 0f);
        assertEquals(0, VideoPluginManager.GetNetworkType());
        App.getPref().setBoolean("network_use_noti", true);
        assertEquals(1, VideoPluginManager.GetNetworkType());
    }

    @Test
    public void theFreeSpaceReadsUnderADecimalComma() {
        Locale locale = Locale.getDefault();
        // German formatting writes 2,5, which Float.parseFloat rejects. The test holds
        // GetLocalSizeGB to 2.5 under that locale.
        Locale.setDefault(Locale.GERMANY);
        try {
            assertEquals(2.5f, VideoPluginManager.GetLocalSizeGB(), 0f);
        } finally {
            // Restoring the default locale keeps the change from reaching the tests that follow.
            Locale.setDefault(locale);
        }
    }

    @Test
    public void heartsReachTheOpenScreensAndTheMenuFollowsTheOpener() {
        App.getPref().setString("vm_idx", "5001");
        Host.server().purchases.add("101");
        Activity list = Host.start(new Intent(Host.app(), VideoListActivity.class));
        RecyclerView rowsView = list.findViewById(R.id.rv_buying_list);
        // Waits until the list has loaded its one purchased row before opening that row's detail.
        assertTrue(Host.until(() -> rowsView.getAdapter() != null && rowsView.getAdapter().getItemCount() == 1));
        VideoListAdapter rows = (VideoListAdapter) rowsView.getAdapter();
        // Once the title shows, the detail data for vv_idx 101 has loaded.
        Activity detail = Host.start(new Intent(list, ContentsDetailActivity.class).putExtra("mListType", 2).putExtra("vv_idx", "101"));
        TextView title = detail.findViewById(R.id.jtv_contents_title);
        assertTrue(Host.until(() -> "Mountain Sunrise".equals(title.getText().toString())));
        new UnityCommon(detail).nativeVRIn(9, 2);
        assertTrue(Host.until(() -> !Host.unityMessages().isEmpty()));

        // SetHeartList(101, 1) marks 101 as a favourite. Once Host.pump runs the pending UI work,
        // both the list row's heart field and the detail screen's icon show it, so the call
        // reaches screens left open under Unity.
        VideoPluginManager.SetHeartList(101, 1);
        Host.pump();
        assertEquals("1", rows.getArray().get(0).heart);
        assertEquals(R.drawable.icn_heart_on, shadowOf(detail.findViewById(R.id.iv_favorite).getBackground()).getCreatedFromResId());

        // GetMenuID answers 3 after the detail screen opened Unity with nativeVRIn(9, 2).
        assertEquals(3, VideoPluginManager.GetMenuID());
        // Log and LogError reach Unity as the last two messages, in call order, with the text
        // inside the parentheses.
        VideoPluginManager.Log("loaded");
        VideoPluginManager.LogError("no file");
        List<String> sent = Host.unityMessages();
        assertEquals(Arrays.asList(VideoPluginManager.objectName + ".Log(loaded)", VideoPluginManager.objectName + ".LogError(no file)"),
                sent.subList(sent.size() - 2, sent.size()));
    }
}
