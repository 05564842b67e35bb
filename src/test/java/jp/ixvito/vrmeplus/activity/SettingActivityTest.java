/*
 * Drives the preferences screen through the shared Host harness under Robolectric. Each test
 * resets Host, seeds a saved login or raw preference values, reaches SettingActivity, and checks
 * view text, button drawables and PreferenceManager values. The first test walks the toggles,
 * including the confirmation that only turning the network-use notice off asks for, and checks
 * that a reopened screen reads the push state back. The second seeds vm_idx 4999 and expects the
 * popup's confirm button to clear the stored login and return to the storage screen.
 */
package jp.ixvito.vrmeplus.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static jp.ixvito.vrmeplus.activity.BaseActivityTest.image;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

import jp.ixvito.vrmeplus.R;
import jp.ixvito.vrmeplus.common.App;
import jp.ixvito.vrmeplus.common.PreferenceManager;
import jp.ixvito.vrmeplus.testing.Host;

/** Preferences: the saved ID and free storage, the three toggles; a code 3 answer forces a logout. */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    @Before
    public void setUp() {
        // Runs before every test, so each one starts from Host's reset state rather than whatever
        // the previous test left behind.
        Host.reset();
    }

    /**
     * Taps the preferences entry in the side drawer of an activity already on screen, then waits
     * until SettingActivity is on top and returns it; callers pass the MyStorageActivity they
     * already waited for, so the drawer exists.
     */
    private static SettingActivity openPreferences(BaseActivity from) {
        BaseActivityTest.drawer(from, R.id.layout_preferences);
        return Host.untilTop(SettingActivity.class);
    }

    @Test
    public void preferencesShowTheLoginAndToggleTheSettings() {
        // The device's external storage: 2 GB free in 4 KB blocks.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1048576, 524288, 524288);
        BaseActivityTest.savedLogin();
        PreferenceManager pref = App.getPref();
        // Host.launch starts the app from its launcher entry; with the saved login it ends on
        // MyStorageActivity, which the next line waits for.
        Host.launch();
        SettingActivity setting = openPreferences(Host.untilTop(MyStorageActivity.class));

        assertEquals("tester@example.com", ((TextView) setting.findViewById(R.id.tv_login_info_content)).getText().toString());
        // 524288 available blocks of 4096 bytes are 2147483648 bytes, which the screen shows with
        // one decimal as 2.0 GB.
        assertEquals("2.0 GB", ((TextView) setting.findViewById(R.id.tv_storage)).getText().toString());

        // login_maintain starts off, so one tap turns it on with no dialog and the button switches
        // to the on drawable.
        Host.click(setting.findViewById(R.id.ib_login_maintain));
        assertTrue(pref.getBoolean("login_maintain"));
        assertEquals(R.drawable.btn_setting_on, image(setting, R.id.ib_login_maintain));

        // The network-use notice starts on; turning it off asks first, with a message made of two
        // language strings joined by a space.
        assertEquals(R.drawable.btn_setting_on, image(setting, R.id.ib_network_use_noti));
        Host.click(setting.findViewById(R.id.ib_network_use_noti));
        AlertDialog ask = (AlertDialog) Host.dialog();
        assertEquals(App.getLang().get(57) + " " + App.getLang().get(58), shadowOf(ask).getMessage().toString());
        assertTrue("still on until confirmed", pref.getBoolean("network_use_noti"));
        // Only the positive button commits the change; Host.pump lets the click's work run before
        // the preference is read.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.pump();
        assertTrue(!pref.getBoolean("network_use_noti"));
        assertEquals(R.drawable.btn_setting_off, image(setting, R.id.ib_network_use_noti));
        // Turning it back on needs no confirmation: the preference flips at once, and since no new
        // dialog appears, Host.dialog still returns the earlier one.
        Host.click(setting.findViewById(R.id.ib_network_use_noti));
        assertTrue(pref.getBoolean("network_use_noti"));
        assertEquals(ask, Host.dialog());

        // The push toggle goes through the fake server, so its drawable changes only after the
        // answer, hence the polling; the server then records Y under this device's instance ID
        // token.
        Host.click(setting.findViewById(R.id.ib_push));
        assertTrue(Host.until(() -> image(setting, R.id.ib_push) == R.drawable.btn_setting_on));
        assertEquals("Y", Host.server().pushStatus.get(FirebaseInstanceId.getInstance().getToken()));

        // Reopening builds a new SettingActivity, so the on state has to be loaded again rather
        // than kept from the old screen.
        Host.back();
        SettingActivity again = openPreferences(Host.untilTop(MyStorageActivity.class));
        assertTrue("getPushStatus shows it on", Host.until(() -> image(again, R.id.ib_push) == R.drawable.btn_setting_on));
    }

    @Test
    public void errorCode3ForcesALogout() {
        BaseActivityTest.savedLogin();
        PreferenceManager pref = App.getPref();
        // These three values are the ones the logout must reset: vm_idx to empty, autoLoginYN to N
        // and login_maintain to false.
        pref.setString("vm_idx", "4999");
        pref.setString("autoLoginYN", "Y");
        pref.setBoolean("login_maintain", true);

        SettingActivity setting = (SettingActivity) Host.start(new Intent(Host.app(), SettingActivity.class));
        // The popup appears with no tap at all, so it comes from work the screen does on start;
        // the test waits until it is both set and showing.
        Host.until(() -> Host.dialog() instanceof AlertDialog && Host.dialog().isShowing());
        AlertDialog popup = (AlertDialog) Host.dialog();
        assertEquals(App.getLang().get(112), shadowOf(popup).getMessage().toString());
        popup.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // Confirming lands the app on MyStorageActivity with the settings screen closed.
        assertNotNull(Host.untilTop(MyStorageActivity.class));
        assertTrue(setting.isFinishing() || setting.isDestroyed());
        assertEquals("", pref.getString("vm_idx"));
        // login_pw is expected to read empty as well, so the saved password from savedLogin is
        // gone too.
        assertEquals("", pref.getString("login_pw"));
        assertEquals("N", pref.getString("autoLoginYN"));
        assertTrue(!pref.getBoolean("login_maintain"));
    }
}
