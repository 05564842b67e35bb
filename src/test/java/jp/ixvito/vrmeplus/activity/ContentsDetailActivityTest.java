/*
 * Robolectric tests of ContentsDetailActivity opened from a row of a list screen, with
 * Screens.loggedIn supplying the user and Host's API server the purchases and details. They check
 * the my_detail fields and which sample images and action buttons show for each purchase. They
 * also cover the heart's round trip to the server and back to the list, VR and 2D streaming
 * through Unity messages, and a download queued into DownloadDB. Finally they cover the prompts
 * for an unbought video and a logged-out start that leaves for My storage.
 */
package jp.ixvito.vrmeplus.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import jp.ixvito.vrmeplus.DownloadDB;
import jp.ixvito.vrmeplus.R;
import jp.ixvito.vrmeplus.common.App;
import jp.ixvito.vrmeplus.testing.Host;

/** The detail screen, opened from a list row: my_detail, the heart, streaming, download and Back. */
@RunWith(RobolectricTestRunner.class)
public class ContentsDetailActivityTest {

    /**
     * The ten sample image slots in order. The first test expects the first four shown and the
     * rest gone.
     */
    private static final int[] SAMPLES = {R.id.sample0, R.id.sample1, R.id.sample2, R.id.sample3, R.id.sample4,
            R.id.sample5, R.id.sample6, R.id.sample7, R.id.sample8, R.id.sample9};

    @Before
    public void setUp() {
        Screens.loggedIn();
    }

    /** Taps the row's view (image or title) and waits for the filled detail screen. */
    private static ContentsDetailActivity detail(RecyclerView list, int position, int view) {
        // Taps the given view of the row. layout_scroll turning visible marks the detail data as
        // filled in.
        Host.click(Screens.row(list, position).findViewById(view));
        ContentsDetailActivity detail = Host.untilTop(ContentsDetailActivity.class);
        Screens.until(() -> detail.findViewById(R.id.layout_scroll).getVisibility() == View.VISIBLE);
        return detail;
    }

    private static String text(ContentsDetailActivity detail, int id) {
        return ((TextView) detail.findViewById(id)).getText().toString();
    }

    /**
     * Collects each id's getVisibility in order, so expected lists use 0 for VISIBLE and 8 for
     * GONE.
     */
    private static List<Integer> visibility(ContentsDetailActivity detail, int... ids) {
        List<Integer> out = new ArrayList<>();
        for (int id : ids) {
            out.add(detail.findViewById(id).getVisibility());
        }
        return out;
    }

    @Test
    public void showsTheVideoAndTakesItsNewHeartBackToTheList() {
        Host.server().purchases.add("101");
        VideoListActivity screen = Screens.open(VideoListActivity.class, R.id.rv_buying_list, 1);
        RecyclerView list = screen.findViewById(R.id.rv_buying_list);
        ContentsDetailActivity detail = detail(list, 0, R.id.tv_title);

        // The detail request names vv_idx 101, the row that was tapped.
        assertTrue(Screens.lastRequest("my_detail").contains("vv_idx=101"));
        assertEquals(List.of("Mountain Sunrise", "Dawn over a mountain ridge, filmed in 360 degrees.", "VRM-0101",
                "2023-12-01", "Aoi Sato", "00:12:30", "Nature"), List.of(text(detail, R.id.jtv_contents_title),
                text(detail, R.id.jtv_contents_desc), text(detail, R.id.tv_number_contents),
                text(detail, R.id.tv_release_day_contents), text(detail, R.id.tv_actor_contents),
                text(detail, R.id.tv_play_time_contents), text(detail, R.id.tv_genre_contents)));
        assertEquals(List.of(0, 0, 0, 0, 8, 8, 8, 8, 8, 8), visibility(detail, SAMPLES));
        // Purchase 101 shows both streaming buttons and the download button.
        assertEquals(List.of(0, 0, 0), visibility(detail, R.id.bt_2d_streaming, R.id.bt_3d_streaming, R.id.bt_download));
        assertEquals(R.drawable.icn_heart_off, Screens.background(detail.findViewById(R.id.iv_favorite)));

        // Tapping the heart adds 101 to the server's favourites, shows the toast and switches the
        // icon to on.
        Host.click(detail.findViewById(R.id.rl_favorite));
        Screens.until(() -> "Added to favorites.".equals(Host.toast()));
        assertTrue(Host.server().favourites.contains("101"));
        assertEquals(R.drawable.icn_heart_on, Screens.background(detail.findViewById(R.id.iv_favorite)));

        Host.back();
        assertEquals(screen, Host.top());
        // After Back, the same list instance shows icn_plus on the row's btn_favorite, reflecting
        // the heart set in the detail.
        assertEquals(R.drawable.icn_plus, Screens.background(Screens.row(list, 0).findViewById(R.id.btn_favorite)));
    }

    @Test
    public void streamsInVrAndIn2dThroughTheFileDrawer() {
        Host.server().purchases.add("102");
        RecyclerView list = Screens.open(VideoListActivity.class, R.id.rv_buying_list, 1).findViewById(R.id.rv_buying_list);
        ContentsDetailActivity detail = detail(list, 0, R.id.rl_vr_img);
        // Purchase 102 offers both kinds of streaming but no download.
        assertEquals(List.of(0, 0, 8), visibility(detail, R.id.bt_2d_streaming, R.id.bt_3d_streaming, R.id.bt_download));

        Host.click(detail.findViewById(R.id.bt_3d_streaming));
        Screens.startInPopup();
        // 3D streaming requests buy_action for the first file, 1003, with type 1. Unity then
        // receives a single NativeVRBig message.
        assertTrue(Screens.lastRequest("buy_action").contains("vf_idx=1003&type=1"));
        assertEquals(List.of("Control.NativeVRBig(VR,5001;tester@example.com,en,1,102,1003,Coral Reef Dive,N)"),
                Host.unityMessages());
        Host.back();

        UnityPlayer.sentMessages.clear();
        Host.click(detail.findViewById(R.id.bt_2d_streaming));
        // 2D streaming opens the file drawer with the purchase's three parts. Playing the third
        // sends NativeIntent with file 1005's URL and a 2D title.
        Screens.drawer(detail.findViewById(R.id.drawer_layout), detail.findViewById(R.id.layout_file_list_menu), true);
        RecyclerView files = detail.findViewById(R.id.rv_file_list);
        assertEquals(List.of("Part 1", "Part 2", "Part 3"), Screens.titles(files));
        Host.click(Screens.row(files, 2).findViewById(R.id.btn_play));
        Screens.startInPopup();
        assertEquals(List.of("Control.NativeIntent(2D,5001;tester@example.com,en," + Screens.fileUrl("1005")
                + ",Coral Reef Dive,Coral Reef Dive 3 (2D))"), Host.unityMessages());
    }

    @Test
    public void queuesTheDownloadAndTheListDisablesItsButton() {
        Screens.downloadService();
        Host.server().purchases.add("103");
        RecyclerView list = Screens.open(VideoListActivity.class, R.id.rv_buying_list, 1).findViewById(R.id.rv_buying_list);
        ContentsDetailActivity detail = detail(list, 0, R.id.rl_vr_img);
        // Purchase 103 offers only the download button.
        assertEquals(List.of(8, 8, 0), visibility(detail, R.id.bt_2d_streaming, R.id.bt_3d_streaming, R.id.bt_download));

        Host.click(detail.findViewById(R.id.bt_download));
        Screens.until(() -> "Added to the download list.".equals(Host.toast()));
        // DownloadDB is awaited separately after the toast. Purchase 103 queues its single file,
        // 1006.
        Screens.until(() -> !DownloadDB.getInstance(detail).select_vf_idx_list("103").isEmpty());
        assertEquals(List.of("1006"), DownloadDB.getInstance(detail).select_vf_idx_list("103"));
        // The download button stays disabled here, and after ib_back the list row's ib_download is
        // no longer clickable either.
        assertFalse(detail.findViewById(R.id.bt_download).isEnabled());

        Host.click(detail.findViewById(R.id.ib_back));
        assertTrue(Host.top() instanceof VideoListActivity);
        assertFalse(Screens.row(list, 0).findViewById(R.id.ib_download).isClickable());
    }

    @Test
    public void unboughtAsksToBuyAndFavoritesDropsTheVideoNoLongerAFavourite() {
        // Opens Favorites with one favourite that was never bought.
        RecyclerView list = Screens.open(FavoriteActivity.class, R.id.rv_favorite, 1).findViewById(R.id.rv_favorite);
        ContentsDetailActivity detail = detail(list, 0, R.id.rl_vr_img);

        Host.click(detail.findViewById(R.id.bt_2d_streaming));
        assertEquals("Please purchase this content.", Host.toast());
        Host.click(detail.findViewById(R.id.bt_download));
        Host.pass(300);
        // An unbought video sends neither buy_action nor my_filelist within the 300 ms.
        assertEquals(0, Screens.requests("buy_action") + Screens.requests("my_filelist"));

        // Removing the heart here and going back drops the row from Favorites, which then shows
        // layout_no_list.
        Host.click(detail.findViewById(R.id.rl_favorite));
        Screens.until(() -> "Removed from favorites.".equals(Host.toast()));
        Host.click(detail.findViewById(R.id.ib_back));

        FavoriteActivity favorites = Host.top(FavoriteActivity.class);
        assertEquals(0, Screens.count(list));
        assertEquals(View.VISIBLE, favorites.findViewById(R.id.layout_no_list).getVisibility());
    }

    @Test
    public void loggedOutBeforeTheLanguageLoadsLeavesForItsList() {
        // Resetting again undoes Screens.loggedIn from setUp, and the empty vm_idx leaves the app
        // logged out.
        Host.reset();
        App.getPref().setString("vm_idx", "");
        Host.start(new Intent(Host.app(), ContentsDetailActivity.class).putExtra("mListType", 4).putExtra("vv_idx", "101"));
        // Right after the start the detail screen is already gone, and My storage comes to the
        // top.
        assertNull(Host.find(ContentsDetailActivity.class));
        assertNotNull(Host.untilTop(MyStorageActivity.class));
    }
}
