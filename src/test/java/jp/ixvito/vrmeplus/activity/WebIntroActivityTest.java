/*
 * Feeds WebIntroActivity the deep link a browser would send and checks where a cold start ends.
 * follow builds the VIEW intent, adding a vSt and matching vMd key unless the query brings its
 * own; each test then reads toasts, the top activity, DownloadDB and Unity messages. A bad key,
 * missing SSO data or an unknown video gives the error toast and no screen. Type 1 hands over to
 * LoadingActivity, and type 2 logs in and shows the VR popup. Type 3 queues the video's files and
 * opens the downloads, or opens InboxActivity when the video is already downloaded.
 */
package jp.ixvito.vrmeplus.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;

import jp.ixvito.vrmeplus.DownloadDB;
import jp.ixvito.vrmeplus.MediaFileDB;
import jp.ixvito.vrmeplus.R;
import jp.ixvito.vrmeplus.common.App;
import jp.ixvito.vrmeplus.common.Util;
import jp.ixvito.vrmeplus.download.DownloadService;
import jp.ixvito.vrmeplus.testing.Host;
import jp.zenbevio.UnityActivity;

/** The web deep link (vrmeplus://...?vSt&vMd&type...) from a cold start, as the browser hands it over. */
@RunWith(RobolectricTestRunner.class)
public class WebIntroActivityTest {

    /**
     * The toast that every rejected link shows.
     */
    private static final String ERROR = "Failed to load. Please try again.";
    /**
     * SSO part of the query, with vm_idx, the URL-encoded login and ecVal; the last test shows a
     * link failing without sso=Y or without ecVal.
     */
    private static final String SSO = "&sso=Y&vm_idx=5001&saveIdValue2=tester%40example.com&ecVal=pw-5001";
    /**
     * Type 2 link for video 101 with two files, starting at vf_idx 1001; the title is URL-encoded
     * and reaches Unity decoded.
     */
    private static final String VR_LINK = "type=2" + SSO + "&vf_cnt=2&vv_title2=Mountain%20Sunrise&vv_idx=101&vf_idx=1001";

    @Before
    public void setUp() {
        Host.reset();
    }

    /** The link as the system delivers it; keyed with md5("vrme2017" + vSt) unless the query brings its own. */
    /** The VR popup, not the progress dialog of the calls before it. */
    private static boolean vrPopupShows() {
        // Checks for btn_vr rather than just any showing dialog, so it stays false while another
        // dialog is up.
        return Host.dialog() != null && Host.dialog().isShowing() && Host.dialog().findViewById(R.id.btn_vr) != null;
    }

    private static void follow(String query) {
        // A fixed vSt is enough, because the key is computed from it here, so the pair matches
        // whenever the query carries no vMd.
        String vSt = "1700000000";
        // Any vMd= in the query, even an empty one, suppresses the generated key; the first test
        // relies on this to send a mismatched key and an empty one.
        String key = query.contains("vMd=") ? "" : "vSt=" + vSt + "&vMd=" + Util.getMD5("vrme2017" + vSt) + "&";
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vrmeplus://intro?" + key + query));
        // The explicit class name sends the intent straight to WebIntroActivity without intent
        // resolution.
        intent.setClassName(Host.app(), WebIntroActivity.class.getName());
        Host.start(intent);
    }

    @Test
    public void linkWithoutAValidKeyShowsTheErrorAndGoesNoFurther() {
        // The vMd is the digest for vSt 1700000001 while the link says 1700000000, so the pair
        // does not match and the activity ends with the error toast.
        follow("vSt=1700000000&vMd=" + Util.getMD5("vrme2017" + "1700000001") + "&type=1");
        assertEquals(ERROR, Host.toast());
        assertNull(Host.top());

        follow("vMd=&type=1");
        // An empty vMd fails as well; a count of two shows that a second toast was shown, not the
        // first one read again.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(ERROR, Host.toast());
        assertNull(Host.top());
    }

    @Test
    public void typeOneOpensLoadingForTheWebIntro() {
        follow("type=1");

        // Type 1 only hands over: WebIntroActivity is gone and LoadingActivity has the web_intro
        // extra set to true.
        assertNull(Host.find(WebIntroActivity.class));
        LoadingActivity loading = Host.top(LoadingActivity.class);
        assertNotNull(loading);
        assertTrue(loading.getIntent().getBooleanExtra("web_intro", false));
    }

    @Test
    public void typeTwoLogsInFromTheLinkAndItsVrButtonOpensUnityWithTheVideo() {
        follow(VR_LINK);
        // Logging in takes server requests first, so the test polls until the popup is up.
        assertTrue(Host.until(WebIntroActivityTest::vrPopupShows));

        Host.click(Host.dialog().findViewById(R.id.btn_vr));
        assertTrue(Host.until(() -> !Host.unityMessages().isEmpty()));

        // login_check accepted the link's login: a refused one would have left vm_idx "" ("0" to Unity).
        assertEquals(Collections.singletonList("Control.NativeVRBig(VR,5001;tester@example.com,en,1,101,1001,Mountain Sunrise,N)"),
                Host.unityMessages());
        assertNotNull(Host.top(UnityActivity.class));
        assertNull(Host.find(WebIntroActivity.class));
    }

    @Test
    public void vrPopupCloseStopsTheDownloadServiceAndClosesTheApp() {
        // Unlike the cold starts in the other tests, the app is already running on the storage
        // screen here, and the download service is expected to exist once the popup shows.
        Host.launch();
        assertNotNull(Host.untilTop(MyStorageActivity.class));

        follow(VR_LINK);
        assertTrue(Host.until(WebIntroActivityTest::vrPopupShows));
        assertNotNull(Host.service(DownloadService.class));

        // Closing the popup stops that service and leaves no activity, and Unity is never
        // messaged.
        Host.click(Host.dialog().findViewById(R.id.btn_close));

        assertNull(Host.service(DownloadService.class));
        assertNull(Host.top());
        assertTrue(Host.unityMessages().isEmpty());
    }

    @Test
    public void typeThreeQueuesTheVideosFilesAndOpensDownloads() {
        // The member has bought the video on the web (the host's device has room for the files);
        // a slow line keeps the files queued while the test looks.
        Host.server().purchases.add("101");
        Host.server().bytesPerSecond = 1000;

        // Type 3 needs only the SSO part and the video id; the server's file list for 101 has two
        // files, which land in DownloadDB in order.
        follow("type=3" + SSO + "&vv_idx=101");

        assertNotNull(Host.untilTop(DownloadActivity.class));
        assertNull(Host.find(WebIntroActivity.class));
        assertEquals(Arrays.asList("1001", "1002"), DownloadDB.getInstance(Host.app()).select_vf_idx_list("101"));

        Host.app().stopService(new Intent(Host.app(), DownloadService.class)); // pauses the transfer
        // Pumping runs the pending work of the stop before the test returns.
        Host.pump();
    }

    @Test
    public void typeThreeForAVideoAlreadyQueuedOrDownloadedOpensItsScreen() {
        // Video 102 already has a queued DownloadDB row in state dl_idle, and 103 has a finished
        // file in MediaFileDB, so neither should be fetched again.
        DownloadDB.getInstance(Host.app()).insert("102", "Coral Reef Dive", "5001", "1003", "", "", "204817",
                "coral_reef_dive_1", "", "dl_idle", "", "mp4", "3", "Part 1");
        MediaFileDB.getInstance(Host.app()).insert("103", "Night Market Walk", "5001", "1006", "", "", "409611",
                "night_market_walk_1", "/sdcard/night_market_walk_1.mp4", "00:08:45", "0", "mp4", "525000", "1", "Full");

        // A queued video opens DownloadActivity without adding rows, so 1003 stays its only file.
        follow("type=3" + SSO + "&vv_idx=102");
        assertNotNull(Host.untilTop(DownloadActivity.class));
        assertEquals(Collections.singletonList("1003"), DownloadDB.getInstance(Host.app()).select_vf_idx_list("102"));

        // A video that is already downloaded opens InboxActivity and queues nothing.
        follow("type=3" + SSO + "&vv_idx=103");
        assertNotNull(Host.untilTop(InboxActivity.class));
        assertNull(Host.find(WebIntroActivity.class));
        assertTrue(DownloadDB.getInstance(Host.app()).select_vf_idx_list("103").isEmpty());
    }

    @Test
    public void typeTwoOrThreeWithoutSsoOrForAnUnknownVideoShowsTheError() {
        // Set beforehand so the test can see that a rejected SSO link clears it.
        App.getPref().setString("vm_idx", "5001");

        // Without sso=Y the link is refused, and vm_idx ends up empty.
        follow("type=3&vm_idx=5001&saveIdValue2=tester%40example.com&ecVal=pw-5001&vv_idx=101");
        assertEquals(ERROR, Host.toast());
        assertNull(Host.top());
        assertEquals("", App.getPref().getString("vm_idx"));

        // With sso=Y but no ecVal the link is refused too; the count shows that a new toast was
        // shown.
        follow("type=2&sso=Y&vm_idx=5001&saveIdValue2=tester%40example.com&vf_cnt=1&vv_title2=x&vv_idx=101&vf_idx=1001");
        assertEquals(2, ShadowToast.shownToastCount());
        assertNull(Host.top());

        // An unknown video gets past the login and only fails later, so the third toast is polled
        // for.
        follow("type=3" + SSO + "&vv_idx=999");
        assertTrue(Host.until(() -> ShadowToast.shownToastCount() == 3));
        assertEquals(ERROR, Host.toast());
        assertNull(Host.top());
        assertTrue(Host.unityMessages().isEmpty());
    }
}
