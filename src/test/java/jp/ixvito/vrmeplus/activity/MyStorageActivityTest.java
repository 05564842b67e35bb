/*
 * Exercises MyStorageActivity against a content provider registered under the "media" authority,
 * which keeps file rows and thumbnail rows in an in-memory SQLite database. video() writes a real
 * file and an empty thumbnail file on external storage plus the matching rows, so the screen's
 * scan finds both. Tests open the screen and wait until its RecyclerView adapter holds the
 * expected rows. They then drive sort, refresh, play and VR, deletion, DRM login and drmcheck
 * replies, and the double Back. Outcomes are read from the adapter's list, dialogs, toasts and the
 * messages sent to Unity. The provider's latch lets a test pause the scan at one video's thumbnail
 * look-up, catching the screen mid-load.
 */
package jp.ixvito.vrmeplus.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.calveren.videoplugin.dto.VideoInfoDto;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import jp.ixvito.vrmeplus.R;
import jp.ixvito.vrmeplus.adapter.MyStorageAdapter;
import jp.ixvito.vrmeplus.common.App;
import jp.ixvito.vrmeplus.common.Util;
import jp.ixvito.vrmeplus.download.DownloadService;
import jp.ixvito.vrmeplus.testing.Host;
import jp.ixvito.vrmeplus.web.JsConnect;
import jp.zenbevio.UnityActivity;

/** My storage: the device's videos through StorageService, sort, play, delete, local VR, DRM files, Back. */
@RunWith(RobolectricTestRunner.class)
public class MyStorageActivityTest {

    /** The device's media store in SQLite: the files (videos) and the video thumbnails. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Tests insert rows straight into this database through media.db, because insert() and
         * update() below do nothing.
         */
        SQLiteDatabase db;
        /** When set, the scan's thumbnail look-up for this video waits until it opens. */
        volatile CountDownLatch hold;
        /**
         * Matched against the exact selection text "video_id = " + holdId, so only a thumbnail
         * query phrased that way for this id blocks.
         */
        volatile long holdId;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            // duration is in milliseconds, date_modified sets the default order, and _size feeds
            // the size shown on a row and the size sort.
            db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, title TEXT, _data TEXT, duration INTEGER,"
                    + " date_added INTEGER, date_modified INTEGER, _size INTEGER, mime_type TEXT)");
            db.execSQL("CREATE TABLE thumbnails (_id INTEGER PRIMARY KEY, _data TEXT, video_id INTEGER)");
            return true;
        }

        private static String table(Uri uri) {
            // Any URI whose last segment is not "thumbnails" goes to files, so every video query
            // lands in one table.
            return "thumbnails".equals(uri.getLastPathSegment()) ? "thumbnails" : "files";
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            if (hold != null && ("video_id = " + holdId).equals(selection)) {
                try {
                    // Blocks the thread running the scan until the test counts the latch down; if
                    // it is interrupted, the interrupt flag is restored.
                    hold.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            // The sort order passes straight through, so the order the screen asks for is applied
            // by SQLite.
            return db.query(table(uri), projection, selection, args, null, null, order);
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Rows are really removed, which the delete test checks by counting what is left in
            // files.
            return db.delete(table(uri), selection, args);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }

    private MediaProvider media;

    @Before
    public void setUp() {
        Host.reset();
        // Registers the provider under authority "media", where the screen's media-store queries
        // resolve.
        media = Robolectric.setupContentProvider(MediaProvider.class, "media");
    }

    /** A video of the given bytes on the device, with its media-store row and its thumbnail. */
    private File video(int id, String title, long modified, int bytes) throws IOException {
        File dir = new File(Environment.getExternalStorageDirectory(), "Movies");
        dir.mkdirs();
        File file = new File(dir, title + ".mp4");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[bytes]);
        }
        File thumb = new File(dir, title + ".jpg");
        // The empty thumbnail file exists so the delete test can check that it is removed with the
        // video.
        thumb.createNewFile();
        ContentValues v = new ContentValues();
        v.put("_id", id);
        v.put("title", title);
        v.put("_data", file.getPath());
        // 3725000 ms is 1 h 2 min 5 s, which a row shows as "01:02:05".
        v.put("duration", 3725000);
        v.put("date_added", modified);
        v.put("date_modified", modified);
        // For example, 1200 bytes shows as "1.2 KB" on the row for v12.
        v.put("_size", bytes);
        v.put("mime_type", "video/mp4");
        media.db.insert("files", null, v);
        ContentValues t = new ContentValues();
        t.put("_data", thumb.getPath());
        t.put("video_id", id);
        media.db.insert("thumbnails", null, t);
        return file;
    }

    private static MyStorageActivity open(int rows) {
        MyStorageActivity screen = (MyStorageActivity) Host.start(new Intent(Host.app(), MyStorageActivity.class));
        // Waits for the adapter to exist and for the exact row count, not just any rows.
        assertTrue(Host.until(() -> ((RecyclerView) screen.findViewById(R.id.rv_my_storage)).getAdapter() != null
                && titles(screen).size() == rows));
        return screen;
    }

    /** The rows the screen holds (none before the language texts let it make its list). */
    private static List<VideoInfoDto> shown(MyStorageActivity screen) {
        RecyclerView rv = screen.findViewById(R.id.rv_my_storage);
        // Gives an empty list, not null, while there is no adapter, so callers can check sizes
        // while they wait.
        return rv.getAdapter() == null ? new ArrayList<>() : ((MyStorageAdapter) rv.getAdapter()).getMyStorageDataArray();
    }

    private static List<String> titles(MyStorageActivity screen) {
        List<String> out = new ArrayList<>();
        for (VideoInfoDto d : shown(screen)) {
            out.add(d.title);
        }
        return out;
    }

    /** The row at the position as the screen lays it out. */
    private static View row(MyStorageActivity screen, int position) {
        RecyclerView rv = screen.findViewById(R.id.rv_my_storage);
        // The RecyclerView makes row views only during layout, so it is measured and laid out at
        // 1080×1920 before asking for a view holder.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void clickInRow(MyStorageActivity screen, int position, int id) {
        Host.click(row(screen, position).findViewById(id));
    }

    /** The device has a gyroscope. */
    private static void gyro() {
        SensorManager sm = (SensorManager) Host.app().getSystemService(Context.SENSOR_SERVICE);
        // The VR paths check for this sensor; without it they show a notice instead of the intro
        // popup.
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
    }

    private static String dialogMessage() {
        Dialog dialog = Host.dialog();
        // Null when no dialog is shown, or when its layout has no standard message view.
        TextView message = dialog == null ? null : (TextView) dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    private static void ok() {
        Host.click(((AlertDialog) Host.dialog()).getButton(AlertDialog.BUTTON_POSITIVE));
    }

    private static String lang(int index) {
        return App.getLang().get(index);
    }

    @Test
    public void listComesTenAtATimeAndRefreshScansAgain() throws Exception {
        // date_modified runs from 1001 to 1012, so v12 is newest, and the default order is newest
        // first.
        for (int i = 1; i <= 12; i++) {
            video(i, "v" + i, 1000 + i, 100 * i);
        }
        MyStorageActivity screen = open(12);

        assertEquals(Arrays.asList("v12", "v11", "v10", "v9", "v8", "v7", "v6", "v5", "v4", "v3", "v2", "v1"), titles(screen));
        // A row shows the title, the duration, the size (1200 bytes as "1.2 KB") and its three
        // buttons.
        assertEquals(Arrays.asList("v12", "01:02:05", "1.2 KB", "PLAY", "VR", "DELETE"), Host.texts(row(screen, 0)));

        // With date_modified 2000, v13 is the newest, so after the refresh it comes first.
        video(13, "v13", 2000, 100);
        // Calling the layout's private listener directly does what the layout does at the end of a
        // pull gesture, without a touch sequence.
        SwipeRefreshLayout.OnRefreshListener pull = ReflectionHelpers.getField(
                screen.findViewById(R.id.layout_swipe_refresh), "mListener");
        pull.onRefresh();
        Host.pump();
        assertTrue(Host.until(() -> titles(screen).size() == 13));
        assertEquals("v13", titles(screen).get(0));
    }

    @Test
    public void filesInTheDrmDownloadFolderAreNotListed() throws Exception {
        video(1, "v1", 1000, 100);
        ContentValues v = new ContentValues();
        v.put("_id", 2);
        v.put("title", "d1");
        // A row whose path is inside the app's DRM_contents folder; there is no file or thumbnail
        // for it, and the screen must still leave it out.
        v.put("_data", Host.app().getExternalFilesDir(null) + "/DRM_contents/d1.mp4");
        v.put("date_modified", 1001);
        v.put("mime_type", "application/octet-stream");
        media.db.insert("files", null, v);

        assertEquals(Arrays.asList("v1"), titles(open(1)));
    }

    @Test
    public void emptyStoreShowsTheNoListView() {
        MyStorageActivity screen = (MyStorageActivity) Host.start(new Intent(Host.app(), MyStorageActivity.class));

        assertTrue(Host.until(() -> screen.findViewById(R.id.layout_no_list).getVisibility() == View.VISIBLE));
    }

    @Test
    public void sortByNameAndSize() throws Exception {
        // The default date order gives b (1003), a (1002), c (1001); names descending give c, b,
        // a; sizes ascending give c (100), a (200), b (300).
        video(1, "b", 1003, 300);
        video(2, "c", 1001, 100);
        video(3, "a", 1002, 200);
        MyStorageActivity screen = open(3);
        assertEquals(Arrays.asList("b", "a", "c"), titles(screen));

        Host.click(screen.findViewById(R.id.layout_title_click));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layout_sort).getVisibility());
        Host.click(screen.findViewById(R.id.layout_name_sort));
        assertTrue(Host.until(() -> titles(screen).equals(Arrays.asList("c", "b", "a"))));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.iv_name_check).getVisibility());

        Host.click(screen.findViewById(R.id.layout_title_click));
        Host.click(screen.findViewById(R.id.layout_size_sort));
        assertTrue(Host.until(() -> titles(screen).equals(Arrays.asList("c", "a", "b"))));
    }

    @Test
    public void sortWhileTheListLoadsAsksToWait() throws Exception {
        for (int i = 1; i <= 12; i++) {
            video(i, "v" + i, 1000 + i, 100);
        }
        // The scan stops at v2's thumbnail look-up; in newest-first order v12 to v3 come before
        // it, so ten rows appear and open(10) returns.
        media.holdId = 2;
        media.hold = new CountDownLatch(1);
        MyStorageActivity screen = open(10);

        // A sort request during loading gets toast 104 and the sort panel stays hidden.
        Host.click(screen.findViewById(R.id.layout_title_click));

        assertEquals(lang(104), Host.toast());
        assertEquals(View.GONE, screen.findViewById(R.id.layout_sort).getVisibility());
        Host.pass(1000); // the rest of the scan takes its time
        // Releasing the latch lets the scan go on, and the two remaining rows, v2 and v1, arrive.
        media.hold.countDown();
        assertTrue(Host.until(() -> titles(screen).size() == 12));
    }

    @Test
    public void playHandsTheFileToThePlayerAndVrToUnity() throws Exception {
        File file = video(1, "v1", 1000, 100);
        gyro();
        MyStorageActivity screen = open(1);

        clickInRow(screen, 0, R.id.btn_play);
        Intent view = Host.external.get(0);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("video/*", view.getType());
        // The file is handed over as a content URI from the app's provider, with a read grant, not
        // as a file path.
        assertEquals("content://jp.ixvito.vrmeplus.provider/external/Movies/v1.mp4", view.getData().toString());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        clickInRow(screen, 0, R.id.btn_vr);
        Host.click(Host.dialog().findViewById(R.id.btn_vr));
        assertTrue(Host.until(() -> !Host.unityMessages().isEmpty()));
        // With nobody logged in, the member part is "0;"; after that come the language, the file
        // URI and the title twice.
        assertEquals(Arrays.asList("Control.NativeIntent(VR,0;,en,file://" + file.getPath() + ",v1,v1)"),
                Host.unityMessages());
        assertTrue(Host.top() instanceof UnityActivity);
    }

    @Test
    public void deleteRemovesTheFileItsThumbnailAndItsRow() throws Exception {
        File file = video(1, "v1", 1000, 100);
        video(2, "v2", 1001, 100);
        MyStorageActivity screen = open(2);

        // Row 1 is v1, because v2 is newer; confirming the dialog removes the file, its thumbnail
        // and its row.
        clickInRow(screen, 1, R.id.btn_delete);
        assertEquals(lang(59), dialogMessage());
        ok();

        assertEquals(Arrays.asList("v2"), titles(screen));
        assertFalse(file.exists());
        assertFalse(new File(file.getParent(), "v1.jpg").exists());
        try (Cursor c = media.db.rawQuery("SELECT _id FROM files", null)) {
            assertEquals(1, c.getCount());
        }
        assertEquals(lang(145), Host.toast());
        // The no-list view stays hidden because v2 remains.
        assertEquals(View.GONE, screen.findViewById(R.id.layout_no_list).getVisibility());
    }

    @Test
    public void localVrButtonOpensUnityIntro() {
        gyro();
        MyStorageActivity screen = open(0);

        Host.click(R.id.btn_local_vr);
        Host.click(Host.dialog().findViewById(R.id.btn_vr));

        assertTrue(Host.until(() -> !Host.unityMessages().isEmpty()));
        // The local VR button needs no video and opens Unity with activity type 1.
        assertEquals(Arrays.asList("Control.NativeVRIn(0;,en,2,0001)"), Host.unityMessages());
        assertEquals(1, ((UnityActivity) Host.top()).getActivityType());
    }

    @Test
    public void withoutGyroVrShowsTheNotice() throws Exception {
        video(1, "v1", 1000, 100);
        MyStorageActivity screen = open(1);

        Host.click(R.id.btn_local_vr);
        assertEquals(lang(106), dialogMessage());
        Dialog first = Host.dialog();
        // The row's VR button opens a fresh notice rather than reusing the first dialog.
        clickInRow(screen, 0, R.id.btn_vr);
        assertTrue(Host.dialog() != first);
        assertEquals(lang(106), dialogMessage());

        Host.pass(1000);
        // Even after a second passes, Unity has received nothing.
        assertTrue(Host.unityMessages().isEmpty());
    }

    @Test
    public void drmFileAsksForLoginThenDrmcheckRefusesOrFails() throws Exception {
        File file = video(1, "v1", 1000, 100);
        gyro();
        MyStorageActivity screen = open(1);
        // The flag is set on the adapter's own row object, so no DRM file is needed.
        shown(screen).get(0).isDRM = 1;

        clickInRow(screen, 0, R.id.btn_play);
        assertEquals(lang(110), dialogMessage());
        ok();
        LoginWebActivity login = Host.top(LoginWebActivity.class);
        Bundle extras = login.getIntent().getExtras();
        assertTrue(extras.getBoolean("drm_check"));
        // vr_player is false because the play button, not VR, started the check; vf_size carries
        // the byte count as a string.
        assertFalse(extras.getBoolean("vr_player"));
        assertEquals(file.getPath(), extras.getString("path"));
        assertEquals("v1", extras.getString("vf_title"));
        assertEquals("100", extras.getString("vf_size"));

        // The member logs in on the page; the screen comes back and drmcheck refuses.
        String vSt = "1700000000";
        // The bridge is made directly on the login activity and called on the test thread;
        // Util.getMD5 signs as the page does.
        new JsConnect(login).loginComplete("N", "tester@example.com", "N", "5001", "pw", Util.getMD5("vrme2017" + vSt), vSt);
        Host.pump();
        assertTrue(Host.until(() -> Host.dialog() != null && Host.dialog().isShowing()
                && lang(64).equals(dialogMessage())));
        assertEquals(screen, Host.top());

        // Logged in, without an answer from the server.
        Host.stopServer();
        try {
            clickInRow(screen, 0, R.id.btn_vr);
            assertTrue(Host.until(() -> lang(105).equals(dialogMessage())));
        } finally {
            Host.restartServer();
        }
        assertTrue(Host.unityMessages().isEmpty());
    }

    @Test
    public void drmFileBehindTheCheckPlaysThroughUnityIn2dAndVr() throws Exception {
        File file = video(1, "v1", 1000, 100);
        gyro();
        // The login is put straight into the preferences, as a completed login leaves it.
        App.getPref().setString("vm_idx", "5001");
        App.getPref().setString("saveIdValue", "tester@example.com");
        MyStorageActivity screen = open(1);
        VideoInfoDto drm = shown(screen).get(0);
        drm.isDRM = 1;

        // A success reply with vr false leads to the 2D intro popup; finishing Unity returns to
        // this same screen.
        Screens.passDrmcheck(screen, drm.path, drm.title, drm.title, false);
        Host.click(Host.dialog().findViewById(R.id.btn_vr));
        assertTrue(Host.until(() -> Host.unityMessages().size() == 1));
        Host.top().finish();
        Host.pump();
        assertEquals(screen, Host.top());

        Screens.passDrmcheck(screen, drm.path, drm.title, drm.title, true);
        Host.click(Host.dialog().findViewById(R.id.btn_vr));
        assertTrue(Host.until(() -> Host.unityMessages().size() == 2));

        // Logged in, the member part is vm_idx;email in place of "0;".
        String who = "5001;tester@example.com,en,";
        assertEquals(Arrays.asList(
                "Control.NativeIntent(2D," + who + file.getPath() + ",v1,v1)",
                "Control.NativeIntent(VR," + who + file.getPath() + ",v1,v1)"), Host.unityMessages());
    }

    @Test
    public void doubleBackWithinTwoSecondsLeaves() {
        MyStorageActivity screen = open(0);

        // The first Back only shows toast 117.
        Host.back();
        assertEquals(lang(117), Host.toast());
        assertFalse(screen.isFinishing());

        // 2100 ms is past the two-second window, so this Back shows the toast again instead of
        // leaving.
        Host.pass(2100);
        Host.back();
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(screen.isFinishing());

        // A second Back within the window destroys the screen, leaves no activity on top and stops
        // DownloadService.
        Host.back();
        assertTrue(screen.isDestroyed());
        assertEquals(null, Host.top());
        assertEquals(null, Host.service(DownloadService.class));
    }
}
