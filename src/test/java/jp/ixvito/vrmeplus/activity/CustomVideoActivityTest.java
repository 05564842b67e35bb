/*
 * Robolectric tests of the custom video screen, each run after Screens.loggedIn. One test hands
 * the shared list check the screen, its list view, the freepass API name and the server's purchase
 * set. The other buys a single video, then plays its one file from the row's buttons in 2D and in
 * VR, and checks the exact message each press sends to Unity.
 */
package jp.ixvito.vrmeplus.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import jp.ixvito.vrmeplus.R;
import jp.ixvito.vrmeplus.testing.Host;

/** Custom video (freepass): the free-pass videos and streaming a one-file video. */
@RunWith(RobolectricTestRunner.class)
public class CustomVideoActivityTest {

    @Before
    public void setUp() {
        Screens.loggedIn();
    }

    @Test
    public void listsFreePassVideosSortedPagedAndRefreshed() throws Exception {
        // The third title list holds the same titles as the second, in alphabetical order.
        Screens.checkList(CustomVideoActivity.class, R.id.rv_buying_list, "freepass", Host.server().purchases,
                List.of("104", "105"), List.of("Bamboo Forest", "Alpine Train Ride"),
                List.of("Alpine Train Ride", "Bamboo Forest"));
    }

    @Test
    public void aOneFileVideoStreamsIn2dByItsUrlAndInVr() {
        // Video 104 is bought on the server before the screen opens, so its row is listed and
        // playable.
        Host.server().purchases.add("104");
        CustomVideoActivity screen = Screens.open(CustomVideoActivity.class, R.id.rv_buying_list, 1);
        RecyclerView list = screen.findViewById(R.id.rv_buying_list);

        Host.click(Screens.row(list, 0).findViewById(R.id.btn_play));
        Screens.startInPopup();
        // The play press must ask buy_action for file 1007 with type=1. The download queue tests
        // expect type=2 for the same request.
        assertTrue(Screens.lastRequest("buy_action").contains("vf_idx=1007&type=1"));
        // The 2D message carries member 5001 with the tester's email, language en, the file's
        // streaming URL, the title, and the title with " (2D)" added.
        assertEquals(List.of("Control.NativeIntent(2D,5001;tester@example.com,en," + Screens.fileUrl("1007")
                + ",Alpine Train Ride,Alpine Train Ride (2D))"), Host.unityMessages());
        Host.back();

        // Clearing the sent messages leaves only the VR press's message for the exact one-element
        // comparison below.
        UnityPlayer.sentMessages.clear();
        Host.click(Screens.row(list, 0).findViewById(R.id.btn_vr));
        Screens.startInPopup();
        // Unlike the 2D message, the VR message names video 104 and file 1007 instead of a URL.
        assertEquals(List.of("Control.NativeVRBig(VR,5001;tester@example.com,en,0,104,1007,Alpine Train Ride,N)"),
                Host.unityMessages());
    }
}
