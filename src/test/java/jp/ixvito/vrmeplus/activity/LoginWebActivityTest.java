package jp.ixvito.vrmeplus.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import jp.ixvito.vrmeplus.R;
import jp.ixvito.vrmeplus.common.App;
import jp.ixvito.vrmeplus.common.PreferenceManager;
import jp.ixvito.vrmeplus.testing.Host;
import jp.ixvito.vrmeplus.web.JsConnect;

/** The login page: its URL, JsConnect.loginComplete as the page calls it, a wrong signature, the join/search pages. */
@RunWith(RobolectricTestRunner.class)
public class LoginWebActivityTest {

    /** The page's signature time; its md5 has no leading zero. */
    static final String V_ST = "1700000001";

    @Before
    public void setUp() {
        Host.reset();
    }

    /** md5("vrme2017" + vSt) in hex, as the login page signs its call. */
    static String pageSignature(String vSt) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(("vrme2017" + vSt).getBytes("UTF-8"));
        return String.format("%032x", new BigInteger(1, digest));
    }

    /** Calls the page's bridge as the page does: on the WebView's JavaBridge thread, which has its own Looper. */
    static void page(LoginWebActivity login, Consumer<JsConnect> call) {
        JsConnect js = (JsConnect) shadowOf(login.getWebView()).getJavascriptInterface("JsConnect");
        AtomicBoolean done = new AtomicBoolean();
        AtomicReference<Throwable> failure = new AtomicReference<>();
        HandlerThread bridge = new HandlerThread("JavaBridge");
        bridge.start();
        new Handler(bridge.getLooper()).post(() -> {
            try {
                call.accept(js);
            } catch (Throwable t) {
                failure.set(t);
            } finally {
                done.set(true);
            }
        });
        Host.until(done::get);
        bridge.quitSafely();
        if (failure.get() != null) {
            throw new AssertionError("bridge call failed", failure.get());
        }
        Host.pump();
    }

    /** The member logs in on the page (the page's loginComplete with the server's member). */
    static void pageLogsIn(LoginWebActivity login) throws Exception {
        String vMd = pageSignature(V_ST);
        page(login, js -> js.loginComplete("N", "tester@example.com", "Y", "5001", "pw-5001", vMd, V_ST));
    }

    private static LoginWebActivity openLogin() {
        Host.start(new Intent(Host.app(), LoginWebActivity.class));
        LoginWebActivity login = Host.top(LoginWebActivity.class);
        Host.until(() -> login.getWebView() != null && shadowOf(login.getWebView()).getLastLoadedUrl() != null);
        return login;
    }

    private static int closeIcon(LoginWebActivity login) {
        return shadowOf(login.findViewById(R.id.btn_close).getBackground()).getCreatedFromResId();
    }

    private static String title(Activity a) {
        return ((TextView) a.findViewById(R.id.tv_title)).getText().toString();
    }

    @Test
    public void drawerLoginStoresTheLoginAndReturnsToTheCaller() throws Exception {
        Host.launch();
        MyStorageActivity storage = Host.untilTop(MyStorageActivity.class);
        storage.onLeftMenuClick(storage.findViewById(R.id.ib_login));
        LoginWebActivity login = Host.untilTop(LoginWebActivity.class);
        assertNotNull(login);
        String url = shadowOf(login.getWebView()).getLastLoadedUrl();
        assertTrue(url, url.startsWith("https://www.service.example/new_unity/login?vrAgent=AND&device_id="));
        assertTrue(url, url.matches(".*&vMd=[0-9a-f]{32}&vSt=\\d+&lang=en"));

        pageLogsIn(login);

        assertTrue(Host.until(() -> Host.top() == storage));
        PreferenceManager pref = App.getPref();
        assertEquals("5001", pref.getString("vm_idx"));
        assertEquals("pw-5001", pref.getString("login_pw"));
        assertEquals("tester@example.com", pref.getString("saveIdValue"));
        assertEquals("Y", pref.getString("autoLoginYN"));
        assertTrue(pref.getBoolean("login_maintain"));
        assertEquals(App.getLang().get(111), Host.toast());
        assertEquals(R.drawable.btn_setting_logout,
                shadowOf(((android.widget.ImageButton) storage.findViewById(R.id.ib_login)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void wrongSignatureShowsLoginFailedAndStoresNothing() throws Exception {
        LoginWebActivity login = openLogin();

        page(login, js -> js.loginComplete("N", "tester@example.com", "Y", "5001", "pw-5001", "0123abcd", V_ST));

        assertEquals(App.getLang().get(112), Host.toast());
        assertEquals(login, Host.top());
        PreferenceManager pref = App.getPref();
        assertEquals("", pref.getString("vm_idx"));
        assertEquals("", pref.getString("login_pw"));
        assertEquals("", pref.getString("saveIdValue"));
    }

    @Test
    public void innerPagesChangeTitleAndCloseButtonAndBackStepsOut() throws Exception {
        LoginWebActivity login = openLogin();
        String loginUrl = shadowOf(login.getWebView()).getLastLoadedUrl();
        View close = login.findViewById(R.id.btn_close);

        page(login, js -> js.loadLoginPage("1", "Find ID", "https://www.service.example/new_unity/search"));
        assertEquals("Find ID", title(login));
        assertEquals(R.drawable.btn_top_back, closeIcon(login));
        Host.click(close);
        assertEquals(loginUrl, shadowOf(login.getWebView()).getLastLoadedUrl());
        assertEquals(App.getLang().get(109), title(login));
        assertEquals(R.drawable.btn_top_close, closeIcon(login));

        page(login, js -> js.loadLoginPage("2", "Join", "https://www.service.example/new_unity/terms"));
        Host.back();
        assertEquals("https://www.service.example/new_unity/terms", shadowOf(login.getWebView()).getLastLoadedUrl());

        page(login, js -> js.loadLoginPage("3", "Welcome", "https://www.service.example/new_unity/end"));
        assertEquals("Welcome", title(login));
        assertEquals(R.drawable.btn_top_close, closeIcon(login));
        Host.click(close);
        assertTrue(login.isFinishing() || login.isDestroyed());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertTrue(shadowOf(login).getResultIntent().getBooleanExtra("my_storage", false));
    }
}
