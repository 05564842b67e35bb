/*
 * Drives UnityActivity's exits through NativeInterface.CloseUnity under the Host harness. Each
 * test opens an InboxActivity, enters Unity with UnityCommon.nativeVRIn and waits for a Unity
 * message, then checks what each CloseUnity argument does. The first CloseUnity after entering is
 * only the handshake and leaves Unity on top. Later calls return to the opener, open a login
 * screen whose completion re-enters Unity with the new id, or clear the stored id.
 */
package jp.zenbevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.calveren.videoplugin.VideoPluginManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import jp.ixvito.vrmeplus.MediaFileDB;
import jp.ixvito.vrmeplus.R;
import jp.ixvito.vrmeplus.activity.InboxActivity;
import jp.ixvito.vrmeplus.activity.LoginWebActivity;
import jp.ixvito.vrmeplus.common.App;
import jp.ixvito.vrmeplus.common.Util;
import jp.ixvito.vrmeplus.testing.Host;
import jp.ixvito.vrmeplus.web.JsConnect;

/** Out of Unity: the handshake, back to the opener, the login round trip and the logout. */
@RunWith(RobolectricTestRunner.class)
public class NativeInterfaceTest {

    @Before
    public void setUp() {
        Host.reset();
    }

    private static UnityActivity enterUnityFrom(InboxActivity inbox) {
        // Counting first makes the wait below need a message sent after this point, so messages
        // from earlier steps can't satisfy it.
        int sent = Host.unityMessages().size();
        new UnityCommon(inbox).nativeVRIn(6);
        assertTrue(Host.until(() -> Host.unityMessages().size() > sent));
        return Host.top(UnityActivity.class);
    }

    @Test
    public void closeBringsBackTheInboxWhichHeardOfTheDelete() throws Exception {
        // The file's 1024 bytes and path match the size and path in the database row inserted
        // below, which links content 101 to file 1001.
        File video = new File(Host.app().getExternalFilesDir(null), "DRM_contents/mountain_sunrise_1.mp4");
        video.getParentFile().mkdirs();
        Files.write(video.toPath(), new byte[1024]);
        MediaFileDB.getInstance(Host.app()).insert("101", "Mountain Sunrise", "5001", "1001", "", "", "1024",
                "mountain_sunrise_1", video.getPath(), "00:01:00", "0", "mp4", "60000", "2", "Part 1");
        InboxActivity inbox = (InboxActivity) Host.start(new Intent(Host.app(), InboxActivity.class));
        // The inbox list arrives only while the host runs, so wait for its one row rather than
        // reading it at once.
        assertTrue(Host.until(() -> inbox.getTotalInbox() != null && inbox.getTotalInbox().size() == 1));
        UnityActivity unity = enterUnityFrom(inbox);

        NativeInterface.CloseUnity("BACK"); // the first call is the handshake
        Host.pump();
        assertSame(unity, Host.top());

        // These ids are the ones in the inserted row, so the file and the row should both go.
        VideoPluginManager.DeleteDownloadContent(101, 1001);
        Host.pump();
        assertFalse(video.exists());
        assertEquals(0, MediaFileDB.getInstance(Host.app()).get_list_cnt(""));

        NativeInterface.CloseUnity("BACK");
        // assertSame proves the very inbox that opened Unity came back, not a new one, and the
        // next lines show it heard the delete while in the background.
        assertSame(inbox, Host.untilTop(InboxActivity.class));
        assertTrue(inbox.getTotalInbox().isEmpty());
        assertEquals(View.VISIBLE, inbox.findViewById(R.id.layout_no_list).getVisibility());
    }

    @Test
    public void loginFromUnityReturnsIntoUnityAndLogoutClearsIt() {
        UnityActivity unity = enterUnityFrom((InboxActivity) Host.start(new Intent(Host.app(), InboxActivity.class)));
        NativeInterface.CloseUnity("");

        NativeInterface.CloseUnity("LOGIN");
        LoginWebActivity login = Host.untilTop(LoginWebActivity.class);
        String vSt = "1700000000";
        // The check value is derived from the same timestamp string passed as the last argument.
        new JsConnect(login).loginComplete("Y", "tester@example.com", "N", "5001", "e-pw", Util.getMD5("vrme2017" + vSt), vSt);
        // The first message was sent on entry with no login; the second, after login, carries the
        // id 5001 given to loginComplete.
        assertTrue(Host.until(() -> Host.unityMessages().size() == 2));
        List<String> sent = Host.unityMessages();
        assertEquals("Control.NativeVRIn(0;,en,2,0001)", sent.get(0));
        assertEquals("Control.NativeVRIn(5001;tester@example.com,en,2,0001)", sent.get(1));
        assertSame(unity, Host.top());

        NativeInterface.CloseUnity("LOGOUT");
        Host.pump();
        // LOGOUT empties the stored id but leaves Unity on top.
        assertEquals("", App.getPref().getString("vm_idx"));
        assertSame(unity, Host.top());
    }
}
