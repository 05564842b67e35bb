/*
 * Launches the app with the fake server's event_yn set to Y and picks out, from every dialog shown
 * so far, those holding the event WebView. The test checks that one popup loads the server's event
 * URL and that its today button closes it and stores today's day of month in event_day. After a
 * reset and a second launch with the same flag, exactly one event popup is still counted.
 */
package jp.ixvito.vrmeplus.custom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.webkit.WebView;
import android.widget.Button;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import jp.ixvito.vrmeplus.R;
import jp.ixvito.vrmeplus.activity.MyStorageActivity;
import jp.ixvito.vrmeplus.common.App;
import jp.ixvito.vrmeplus.testing.Host;

/** The event popup on a launch when comm answers event_yn "Y", and "don't show again today". */
@RunWith(RobolectricTestRunner.class)
public class EventDialogTest {

    @Before
    public void setUp() {
        Host.reset();
    }

    /**
     * Filters on wv_event so that only event popups are counted among all the dialogs shown during
     * launch.
     */
    private static List<Dialog> eventPopups() {
        List<Dialog> out = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.findViewById(R.id.wv_event) != null) {
                out.add(d);
            }
        }
        return out;
    }

    private static void launchWithEvent() {
        Host.server().eventYn = "Y";
        Host.launch();
        assertNotNull(Host.untilTop(MyStorageActivity.class));
        // The popup is checked only after the getPushStatus comm request has gone out and a
        // further second of simulated time has passed.
        Host.until(() -> Host.requests("comm").stream().anyMatch(l -> l.contains("flag=getPushStatus")));
        Host.pass(1000);
    }

    @Test
    public void launchShowsTheEventUntilDontShowToday() {
        launchWithEvent();

        assertEquals(1, eventPopups().size());
        Dialog popup = eventPopups().get(0);
        assertTrue(popup.isShowing());
        assertEquals(Host.server().eventUrl, shadowOf((WebView) popup.findViewById(R.id.wv_event)).getLastLoadedUrl());
        Button today = popup.findViewById(R.id.btn_today_no_show);
        assertEquals(App.getLang().get(140), today.getText().toString());

        Host.click(today);

        assertTrue(!popup.isShowing());
        // Only the day of month is stored, and it is compared with today's.
        assertEquals(Calendar.getInstance().get(Calendar.DAY_OF_MONTH), App.getPref().getInt("event_day"));
        // A fresh launch with the same event flag follows; the event_day set by the tap is
        // expected to keep it from adding a second popup.
        Host.reset();
        launchWithEvent();
        assertEquals("not again today", 1, eventPopups().size());
    }
}
