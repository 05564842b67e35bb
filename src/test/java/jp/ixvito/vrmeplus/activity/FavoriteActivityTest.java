/*
 * Robolectric tests of the favourites screen, each run after Screens.loggedIn. One test runs the
 * shared list check with the heart_list API and the server's favourite set. The other follows a
 * single unbought favourite: play is refused, download sends nothing, and after the server records
 * the purchase a pull to refresh makes it playable in 2D. Its heart then removes it on the server
 * and from the list.
 */
package jp.ixvito.vrmeplus.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import jp.ixvito.vrmeplus.R;
import jp.ixvito.vrmeplus.adapter.FavoriteAdapter;
import jp.ixvito.vrmeplus.testing.Host;

/** Favorites (heart_list): the member's favourites, bought or not. */
@RunWith(RobolectricTestRunner.class)
public class FavoriteActivityTest {

    @Before
    public void setUp() {
        Screens.loggedIn();
    }

    @Test
    public void listsFavouritesSortedPagedAndRefreshed() throws Exception {
        // The third title list is the second one in alphabetical order.
        Screens.checkList(FavoriteActivity.class, R.id.rv_favorite, "heart_list", Host.server().favourites,
                List.of("101", "103", "105"), List.of("Night Market Walk", "Bamboo Forest", "Mountain Sunrise"),
                List.of("Bamboo Forest", "Mountain Sunrise", "Night Market Walk"));
    }

    @Test
    public void anUnboughtFavouriteAsksToBuyOnceBoughtPlaysAndItsHeartRemovesTheRow() throws Exception {
        FavoriteActivity screen = Screens.open(FavoriteActivity.class, R.id.rv_favorite, 1);
        RecyclerView list = screen.findViewById(R.id.rv_favorite);
        // Back from a detail screen whose heart never loaded: the row stays.
        Host.start(new Intent(Host.app(), FavoriteActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                .putExtra("vv_idx", "104").putExtra("download_btn_disable", true));
        assertEquals(1, Screens.count(list));

        // Play on an unbought row shows the purchase toast instead of starting anything.
        Host.click(Screens.row(list, 0).findViewById(R.id.btn_play));
        assertEquals("Please purchase this content.", Host.toast());
        // Download on an unbought row sends neither buy_action nor my_filelist within 300 ms.
        Host.click(Screens.row(list, 0).findViewById(R.id.ib_download));
        Host.pass(300);
        assertEquals(0, Screens.requests("buy_action") + Screens.requests("my_filelist"));

        // Buying on the server alone changes nothing on screen. Only the refresh fetches the row
        // again with buyok set to "1".
        Host.server().purchases.add("104");
        Screens.pullToRefresh(screen);
        // The row was there before the refresh too: wait for the refreshed one, now bought.
        Screens.until(() -> Screens.requests("my_video") == 2 && Screens.count(list) == 1
                && ((FavoriteAdapter) list.getAdapter()).getArray().get(0).buyok.equals("1"));
        Host.click(Screens.row(list, 0).findViewById(R.id.btn_play));
        Screens.startInPopup();
        // It sends the same 2D message as the custom video screen sends for this file.
        assertEquals(List.of("Control.NativeIntent(2D,5001;tester@example.com,en," + Screens.fileUrl("1007")
                + ",Alpine Train Ride,Alpine Train Ride (2D))"), Host.unityMessages());
        Host.back();

        // The heart on a listed favourite removes it on the server and drops the row. The
        // empty-list layout then shows.
        Host.click(Screens.row(list, 0).findViewById(R.id.btn_favorite));
        Screens.until(() -> Screens.count(list) == 0);
        assertEquals("Removed from favorites.", Host.toast());
        assertTrue(Host.server().favourites.isEmpty());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layout_no_list).getVisibility());
    }
}
