/*
 * Robolectric tests of the launch sequence. The server's request log shows the language request
 * first, then appver, and later login_check with the saved login. The tests also cover the update
 * prompt on a newer server version, a login_check the server refuses, and a write-settings
 * permission granted on return. calls cuts each logged request to its API name and query. answer
 * waits for an alert, checks its language text and presses a button. market finds any store intent
 * the app sent out.
 */
package jp.ixvito.vrmeplus.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Process;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import jp.ixvito.vrmeplus.common.App;
import jp.ixvito.vrmeplus.common.PreferenceManager;
import jp.ixvito.vrmeplus.testing.Host;

/** The launch: language, appver, permissions, login_check, then My storage; the update prompt; a refused login. */
@RunWith(RobolectricTestRunner.class)
public class LoadingActivityTest {

    @Before
    public void setUp() {
        Host.reset();
    }

    /** The server's request lines, each cut to its API name and query. */
    private static List<String> calls() {
        List<String> out = new ArrayList<>();
        synchronized (Host.server().requestLog) {
            for (String line : Host.server().requestLog) {
                out.add(line.substring(line.indexOf("/new_unity/") + "/new_unity/".length()));
            }
        }
        return out;
    }

    /** Waits for the alert with the language text (0-based index) and presses the button. */
    private static void answer(int text, int button) {
        Host.until(() -> Host.dialog() instanceof AlertDialog && Host.dialog().isShowing());
        AlertDialog dialog = (AlertDialog) Host.dialog();
        assertEquals(App.getLang().get(text), shadowOf(dialog).getMessage().toString());
        // Pumping after the click lets the app act on the answer before the caller checks.
        dialog.getButton(button).performClick();
        Host.pump();
    }

    /**
     * The first recorded outgoing intent with a market: URI, or null when the app sent none.
     */
    private static Intent market() {
        for (Intent i : Host.external) {
            if (i.getData() != null && "market".equals(i.getData().getScheme())) {
                return i;
            }
        }
        return null;
    }

    @Test
    public void firstLaunchChecksTheSavedLoginAndOpensMyStorage() {
        BaseActivityTest.savedLogin();
        PreferenceManager pref = App.getPref();

        Host.launch();
        MyStorageActivity storage = Host.untilTop(MyStorageActivity.class);

        assertNotNull(storage);
        List<String> calls = calls();
        // Language must be the first request and appver the second.
        assertTrue(calls.toString(), calls.get(0).startsWith("language?") && calls.get(1).startsWith("appver?"));
        // get() fails the test if no login_check was sent.
        String check = calls.stream().filter(c -> c.startsWith("login_check?")).findFirst().get();
        assertTrue(check, check.contains("vm_idx=5001") && check.contains("e_password=pw-5001"));
        // Both permissions must end up granted by the time My storage is shown.
        for (String p : new String[] {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE}) {
            assertEquals(p, PackageManager.PERMISSION_GRANTED, Host.app().checkSelfPermission(p));
        }
        assertEquals("5001", pref.getString("vm_idx"));
        assertTrue(pref.getBoolean("info_start") && pref.getBoolean("network_use_noti"));
        // My storage must be opened with both intro extras set.
        assertTrue(storage.getIntent().getBooleanExtra("loading_intro", false));
        assertTrue(storage.getIntent().getBooleanExtra("mLoadingIntro", false));
    }

    @Test
    public void newerServerVersionPromptsAnUpdate() {
        // The server version 1.0.1 is treated as newer than the app's, so the launch prompts with
        // language text 114.
        Host.server().appVersion = "1.0.1";
        Host.launch();
        answer(114, AlertDialog.BUTTON_NEGATIVE);
        assertNotNull("Cancel goes on", Host.untilTop(MyStorageActivity.class));
        assertNull(market());

        // Resetting lets the second half launch from the start and see the prompt again.
        Host.reset();
        Host.server().appVersion = "1.0.1";
        Host.launch();
        answer(114, AlertDialog.BUTTON_POSITIVE);
        assertEquals(Intent.ACTION_VIEW, market().getAction());
        assertEquals("market://details?id=jp.ixvito.vrmeplus", market().getDataString());
        // Accepting sends the store intent for the app's package and leaves no activity in front.
        assertNull(Host.top());
    }

    @Test
    public void olderServerVersionWithATwoDigitPartAsksNoUpdate() {
        // 0.10.1 has a two-digit part and counts as older, so no prompt appears and the launch
        // goes on to My storage.
        Host.server().appVersion = "0.10.1";
        Host.launch();
        assertNotNull(Host.untilTop(MyStorageActivity.class));
        assertNull(market());
    }

    @Test
    public void refusedLoginCheckClearsTheLogin() {
        BaseActivityTest.savedLogin();
        PreferenceManager pref = App.getPref();
        // A stale password with auto-login and login_maintain set. The server refuses it and the
        // app shows language text 112.
        pref.setString("login_pw", "old-password");
        pref.setString("autoLoginYN", "Y");
        pref.setBoolean("login_maintain", true);

        Host.launch();
        answer(112, AlertDialog.BUTTON_POSITIVE);

        assertNotNull(Host.untilTop(MyStorageActivity.class));
        // Confirming the refusal empties the member id and password, sets autoLoginYN to N and
        // clears login_maintain.
        assertEquals("", pref.getString("vm_idx"));
        assertEquals("", pref.getString("login_pw"));
        assertEquals("N", pref.getString("autoLoginYN"));
        assertFalse(pref.getBoolean("login_maintain"));
    }

    @Test
    public void writeSettingsGrantedOnReturnGoesOnOnce() {
        BaseActivityTest.savedLogin();
        AppOpsManager ops = Host.app().getSystemService(AppOpsManager.class);
        String app = Host.app().getPackageName();
        // With write settings refused, the launch sends the system settings screen and waits there
        // before checking the login.
        shadowOf(ops).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app, AppOpsManager.MODE_ERRORED);
        Host.launch();
        Host.until(() -> Host.external.stream().anyMatch(i -> Settings.ACTION_MANAGE_WRITE_SETTINGS.equals(i.getAction())));
        assertTrue(Host.requests("login_check").isEmpty());

        // After the permission is granted, returning twice must still send login_check exactly
        // once.
        shadowOf(ops).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app, AppOpsManager.MODE_ALLOWED);
        Host.awayAndBack();
        Host.awayAndBack();
        assertNotNull(Host.untilTop(MyStorageActivity.class));
        assertEquals(1, Host.requests("login_check").size());
    }
}
