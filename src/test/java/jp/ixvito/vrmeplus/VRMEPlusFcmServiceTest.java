/*
 * Robolectric test of VRMEPlusFcmService. A data message posts notification 1 with its title and
 * text and brings up PushActivity's popup. The push helper runs onMessageReceived on a separate
 * thread, as FCM does, and returns the live dialog once it shows that message. View (btn_ok)
 * starts LoadingActivity marked push_start, clears the notification and ends on My storage. Close
 * (btn_cancel) clears the notification and leaves My storage on top.
 */
package jp.ixvito.vrmeplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

import jp.ixvito.vrmeplus.activity.LoadingActivity;
import jp.ixvito.vrmeplus.activity.MyStorageActivity;
import jp.ixvito.vrmeplus.activity.PushActivity;
import jp.ixvito.vrmeplus.testing.Host;

/** A push message: the notification and PushActivity's popup; View opens the app, Close clears the notification. */
@RunWith(RobolectricTestRunner.class)
public class VRMEPlusFcmServiceTest {

    @Before
    public void setUp() {
        Host.reset();
    }

    /** FCM delivers the message on its own worker thread; then the popup shows. */
    private static Dialog push(VRMEPlusFcmService service, String text) throws Exception {
        Map<String, String> data = new HashMap<>();
        data.put("title", "VR ME news");
        data.put("text", text);
        // join waits only for onMessageReceived itself. PushActivity and its dialog are awaited
        // afterwards, since they may appear after the call returns.
        Thread fcm = new Thread(() -> service.onMessageReceived(new RemoteMessage(data)));
        fcm.start();
        fcm.join();
        assertNotNull(Host.untilTop(PushActivity.class));
        // Requiring tv_msg to hold this push's text keeps a popup from an earlier push from being
        // taken for this one.
        Host.until(() -> Host.dialog() != null && Host.dialog().isShowing() && Host.dialog().findViewById(R.id.tv_msg) != null
                && text.equals(((TextView) Host.dialog().findViewById(R.id.tv_msg)).getText().toString()));
        return Host.dialog();
    }

    @Test
    public void pushShowsTheNotificationAndThePopup() throws Exception {
        VRMEPlusFcmService service = Robolectric.buildService(VRMEPlusFcmService.class).create().get();
        NotificationManager nm = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);

        Dialog popup = push(service, "New videos are in.");
        Notification n = shadowOf(nm).getNotification(1);
        assertNotNull(n);
        assertEquals("VR ME news", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("New videos are in.", n.extras.getString(Notification.EXTRA_TEXT));

        // The View button launches LoadingActivity with push_start, and that launch removes
        // notification 1.
        Host.click(popup.findViewById(R.id.btn_ok));
        LoadingActivity loading = Host.top(LoadingActivity.class);
        assertNotNull(loading);
        assertTrue(loading.getIntent().getBooleanExtra("push_start", false));
        assertNull("the launch clears the notification", shadowOf(nm).getNotification(1));
        assertNotNull(Host.untilTop(MyStorageActivity.class));

        // A second push, with the app already on My storage, posts notification 1 again.
        popup = push(service, "Second message");
        assertNotNull(shadowOf(nm).getNotification(1));
        Host.click(popup.findViewById(R.id.btn_cancel));
        assertNull(shadowOf(nm).getNotification(1));
        assertTrue(Host.until(() -> Host.top() instanceof MyStorageActivity));
    }
}
