package jp.ixvito.vrmeplus.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;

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

    /** The APIs the server was asked, in order (path names only). */
    private static List<String> apis() {
        List<String> out = new ArrayList<>();
        synchronized (Host.server().requestLog) {
            for (String line : Host.server().requestLog) {
                String path = line.split(" ")[1].split("\\?")[0];
                out.add(path.substring(path.lastIndexOf('/') + 1));
            }
        }
        return out;
    }

    /** Waits for the alert showing the language text (0-based index). */
    private static AlertDialog untilAlert(int text) {
        Host.until(() -> Host.dialog() instanceof AlertDialog && Host.dialog().isShowing());
        AlertDialog dialog = (AlertDialog) Host.dialog();
        assertEquals(App.getLang().get(text), shadowOf(dialog).getMessage().toString());
        return dialog;
    }

    /** The intent for the market app the app started, or null. */
    private static Intent market() {
        for (Intent i : Host.external) {
            if (i.getData() != null && "market".equals(i.getData().getScheme())) {
                return i;
            }
        }
        return null;
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        Host.pump();
    }

    @Test
    public void firstLaunchChecksTheSavedLoginAndOpensMyStorage() {
        PreferenceManager pref = App.getPref();
        pref.setString("saveIdValue", "tester@example.com");
        pref.setString("vm_idx", "5001");
        pref.setString("login_pw", "pw-5001");

        Host.launch();
        MyStorageActivity storage = Host.untilTop(MyStorageActivity.class);

        assertNotNull(storage);
        List<String> apis = apis();
        int login = apis.indexOf("login_check");
        assertEquals(0, apis.indexOf("language"));
        assertEquals(1, apis.indexOf("appver"));
        assertTrue(login > 1);
        String check = Host.server().requestLog.get(login);
        assertTrue(check, check.contains("vm_idx=5001") && check.contains("e_password=pw-5001"));
        PackageManager pm = Host.app().getPackageManager();
        for (String p : new String[] {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE}) {
            assertEquals(p, PackageManager.PERMISSION_GRANTED, pm.checkPermission(p, Host.app().getPackageName()));
        }
        assertEquals("5001", pref.getString("vm_idx"));
        assertTrue(pref.getBoolean("info_start"));
        assertTrue(pref.getBoolean("network_use_noti"));
        Intent intent = storage.getIntent();
        assertTrue(intent.getBooleanExtra("loading_intro", false));
        assertTrue(intent.getBooleanExtra("mLoadingIntro", false));
    }

    @Test
    public void newerServerVersionPromptsAnUpdate() {
        Host.server().appVersion = "1.0.1";

        Host.launch();
        press(untilAlert(114), AlertDialog.BUTTON_NEGATIVE);
        assertNotNull("Cancel goes on", Host.untilTop(MyStorageActivity.class));
        assertNull(market());

        Host.reset();
        Host.server().appVersion = "1.0.1";
        Host.launch();
        press(untilAlert(114), AlertDialog.BUTTON_POSITIVE);

        Intent market = market();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=jp.ixvito.vrmeplus", market.getDataString());
        assertNull(Host.top());
    }

    @Test
    public void refusedLoginCheckClearsTheLogin() {
        PreferenceManager pref = App.getPref();
        pref.setString("saveIdValue", "tester@example.com");
        pref.setString("vm_idx", "5001");
        pref.setString("login_pw", "old-password");
        pref.setString("autoLoginYN", "Y");
        pref.setBoolean("login_maintain", true);

        Host.launch();
        press(untilAlert(112), AlertDialog.BUTTON_POSITIVE);

        assertNotNull(Host.untilTop(MyStorageActivity.class));
        assertEquals("", pref.getString("vm_idx"));
        assertEquals("", pref.getString("login_pw"));
        assertEquals("N", pref.getString("autoLoginYN"));
        assertTrue(!pref.getBoolean("login_maintain"));
    }
}
