/*
 * Exercises the purchased-video screen through the Screens helpers and Host's fake server. Each
 * test starts logged in, seeds the server's purchases, opens VideoListActivity and waits for its
 * rows. It then taps row or drawer buttons and checks toasts, alerts, the requests sent, the
 * messages sent to Unity and the rows added to DownloadDB. Streaming passes a mobile-data warning
 * or stops on the gyroscope and purchase checks. The download tests queue one file or every file
 * of a video and expect the download buttons to stop being clickable.
 */
package jp.ixvito.vrmeplus.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import jp.ixvito.vrmeplus.DownloadDB;
import jp.ixvito.vrmeplus.R;
import jp.ixvito.vrmeplus.testing.Host;
import jp.zenbevio.UnityActivity;

/** Video list (buy_list): the bought videos, their hearts, streaming, the file drawer and downloads. */
@RunWith(RobolectricTestRunner.class)
public class VideoListActivityTest {

    /**
     * Prefix that every expected Unity message carries after its mode; the video fields follow
     * straight after its trailing comma.
     */
    private static final String MEMBER = "5001;tester@example.com,en,";

    @Before
    public void setUp() {
        // Every test here starts from the logged-in state Screens provides rather than a bare
        // Host.reset.
        Screens.loggedIn();
    }

    /**
     * Adds the given video ids to the server's purchases, opens the screen and waits for as many
     * rows as ids were given, then returns the list; with no ids it waits for zero rows.
     */
    private RecyclerView open(String... bought) {
        Host.server().purchases.addAll(List.of(bought));
        VideoListActivity screen = Screens.open(VideoListActivity.class, R.id.rv_buying_list, bought.length);
        return screen.findViewById(R.id.rv_buying_list);
    }

    @Test
    public void listsBoughtVideosSortedPagedAndRefreshed() throws Exception {
        // checkList covers sorting, paging and refresh of the buy_list request; its last list is
        // the titles of the list before it in alphabetical order.
        Screens.checkList(VideoListActivity.class, R.id.rv_buying_list, "buy_list", Host.server().purchases,
                List.of("101", "102", "103"), List.of("Night Market Walk", "Mountain Sunrise", "Coral Reef Dive"),
                List.of("Coral Reef Dive", "Mountain Sunrise", "Night Market Walk"));
    }

    @Test
    public void rowHeartGoesOnAndOffWithItsToasts() {
        RecyclerView list = open("101");

        // The first tap adds video 101 to the server's favourites, and the button background
        // becomes icn_plus once the toast has shown.
        Host.click(Screens.row(list, 0).findViewById(R.id.btn_favorite));
        Screens.until(() -> "Added to favorites.".equals(Host.toast()));
        assertTrue(Host.server().favourites.contains("101"));
        assertEquals(R.drawable.icn_plus, Screens.background(Screens.row(list, 0).findViewById(R.id.btn_favorite)));

        // A second tap reverses it, removing the favourite and showing icn_minus.
        Host.click(Screens.row(list, 0).findViewById(R.id.btn_favorite));
        Screens.until(() -> "Removed from favorites.".equals(Host.toast()));
        assertFalse(Host.server().favourites.contains("101"));
        assertEquals(R.drawable.icn_minus, Screens.background(Screens.row(list, 0).findViewById(R.id.btn_favorite)));
    }

    @Test
    public void vrStreamsAVideoOfSeveralFilesAfterTheMobileDataWarning() {
        RecyclerView list = open("101");
        // On mobile data the charge warning comes before anything is requested, so buy_action has
        // not yet been sent when the alert is read.
        Screens.network(ConnectivityManager.TYPE_MOBILE);

        Host.click(Screens.row(list, 0).findViewById(R.id.btn_vr));
        assertEquals("Playing or downloading over mobile data may incur data charges. Do you want to continue?",
                Screens.alert());
        assertEquals(0, Screens.requests("buy_action"));
        Screens.answer(DialogInterface.BUTTON_POSITIVE);
        Screens.startInPopup();

        // After confirming, buy_action goes out for the first file, vf_idx 1001, with type 1.
        assertTrue(Screens.lastRequest("buy_action").contains("vf_idx=1001&type=1"));
        // The message carries vv_idx 101, vf_idx 1001 and the title, and a UnityActivity is then
        // on top.
        assertEquals(List.of("Control.NativeVRBig(VR," + MEMBER + "1,101,1001,Mountain Sunrise,N)"), Host.unityMessages());
        assertNotNull(Host.top(UnityActivity.class));
    }

    @Test
    public void noGyroscopeOrAPurchaseNoLongerHeldStopsStreaming() {
        RecyclerView list = open("101");
        // Without a gyroscope the screen stops before any request; with a gyroscope but no
        // purchase left on the server, buy_action is sent once and its refusal shows the purchase
        // alert.
        Screens.gyroscope(false);
        Host.click(Screens.row(list, 0).findViewById(R.id.btn_vr));
        assertEquals("This device has no gyro sensor, so VR is not available.", Screens.alert());
        assertEquals(0, Screens.requests("buy_action"));

        Screens.gyroscope(true);
        Host.server().purchases.clear();
        Host.click(Screens.row(list, 0).findViewById(R.id.btn_vr));
        Screens.until(() -> Screens.requests("buy_action") == 1 && "Please purchase this content.".equals(Screens.alert()));
        // Waiting a further 300 ms after the alert shows that nothing starts Unity late.
        Host.pass(300);
        assertTrue(Host.unityMessages().isEmpty());
        assertNull(Host.find(UnityActivity.class));
    }

    @Test
    public void fileDrawerRowsPlayIn2dAndVrAndQueueTheirFile() {
        Screens.downloadService();
        RecyclerView list = open("101");
        VideoListActivity screen = Host.find(VideoListActivity.class);
        DrawerLayout drawer = screen.findViewById(R.id.drawer_layout);
        View menu = screen.findViewById(R.id.layout_file_list_menu);
        RecyclerView files = screen.findViewById(R.id.rv_file_list);

        // The row play button opens the file drawer and requests my_filelist for vv_idx 101; the
        // fake server answers with two parts.
        Host.click(Screens.row(list, 0).findViewById(R.id.btn_play));
        Screens.drawer(drawer, menu, true);
        assertTrue(Screens.lastRequest("my_filelist").contains("vv_idx=101"));
        assertEquals(List.of("Part 1", "Part 2"), Screens.titles(files));
        // Playing the second part in 2D sends NativeIntent with that file's URL, the video title
        // and the file's own title.
        Host.click(Screens.row(files, 1).findViewById(R.id.btn_play));
        Screens.startInPopup();
        assertEquals(List.of("Control.NativeIntent(2D," + MEMBER + Screens.fileUrl("1002")
                + ",Mountain Sunrise,Mountain Sunrise 2 (2D))"), Host.unityMessages());
        Screens.drawer(drawer, menu, false);
        Host.back();

        // Cleared by hand so the next play's message is not compared together with the 2D one.
        com.unity3d.player.UnityPlayer.sentMessages.clear();
        Host.click(Screens.row(list, 0).findViewById(R.id.btn_play));
        Screens.drawer(drawer, menu, true);
        // VR from the drawer's first part sends 0 in the field after the member prefix, where the
        // row's VR button sends 1 for the same video.
        Host.click(Screens.row(files, 0).findViewById(R.id.btn_vr));
        Screens.startInPopup();
        assertEquals(List.of("Control.NativeVRBig(VR," + MEMBER + "0,101,1001,Mountain Sunrise,N)"), Host.unityMessages());
        Host.back();

        Host.click(Screens.row(list, 0).findViewById(R.id.btn_play));
        Screens.drawer(drawer, menu, true);
        // Downloading only the second part queues just vf_idx 1002, and both that file's button
        // and the row's whole-video button become unclickable.
        Host.click(Screens.row(files, 1).findViewById(R.id.ib_download));
        Screens.until(() -> "Added to the download list.".equals(Host.toast()));
        Screens.until(() -> !DownloadDB.getInstance(screen).select_vf_idx_list("101").isEmpty());
        assertEquals(List.of("1002"), DownloadDB.getInstance(screen).select_vf_idx_list("101"));
        assertFalse(Screens.row(files, 1).findViewById(R.id.ib_download).isClickable());
        assertFalse(Screens.row(list, 0).findViewById(R.id.ib_download).isClickable());
    }

    @Test
    public void rowDownloadQueuesEveryFileOfTheVideo() {
        // The row's download button requests my_filelist for video 101 and then queues both of its
        // files, 1001 and 1002, in that order.
        Screens.downloadService();
        RecyclerView list = open("101");
        View download = Screens.row(list, 0).findViewById(R.id.ib_download);

        Host.click(download);
        Screens.until(() -> "Added to the download list.".equals(Host.toast()));
        // Waits for both rows, because the toast alone does not show that the inserts have
        // finished.
        Screens.until(() -> DownloadDB.getInstance(Host.app()).select_vf_idx_list("101").size() == 2);

        assertTrue(Screens.lastRequest("my_filelist").contains("vv_idx=101"));
        assertEquals(List.of("1001", "1002"), DownloadDB.getInstance(Host.app()).select_vf_idx_list("101"));
        assertFalse(Screens.row(list, 0).findViewById(R.id.ib_download).isClickable());
    }
}
