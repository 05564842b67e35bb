/*
 * Drives LoginWebActivity under Robolectric. Each test opens the login screen, either from the
 * drawer of My storage or by starting it directly. It then calls the JsConnect object registered
 * on the WebView as the page would, and checks the title, the close icon, the stored preferences,
 * toasts and the activity's result. page() is the shared way in: it runs one bridge call on its
 * own HandlerThread, waits for it, then lets the main thread run what the call posted. Because of
 * that, the assertions that follow see the finished screen.
 */
package jp.ixvito.vrmeplus.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import jp.ixvito.vrmeplus.R;
import jp.ixvito.vrmeplus.common.App;
import jp.ixvito.vrmeplus.common.PreferenceManager;
import jp.ixvito.vrmeplus.testing.Host;
import jp.ixvito.vrmeplus.web.JsConnect;

/** The login page: its URL, JsConnect.loginComplete as the page calls it, a wrong signature, the inner pages. */
@RunWith(RobolectricTestRunner.class)
public class LoginWebActivityTest {

    @Before
    public void setUp() {
        // Runs before every test; the empty preference strings asserted after a wrong signature
        // depend on each test starting from this state.
        Host.reset();
    }

    /**
     * Calls the page's bridge as the page does: on the WebView's JavaBridge thread (a thread with
     * its own Looper), while the main looper runs.
     */
    static void page(LoginWebActivity login, Consumer<JsConnect> call) {
        // Takes the very object the activity registered under the name "JsConnect", so the call
        // reaches the activity's own bridge instance.
        JsConnect js = (JsConnect) shadowOf(login.getWebView()).getJavascriptInterface("JsConnect");
        // Holds "done" or the Throwable the call threw; null means the call has not finished,
        // which is what the wait below checks.
        AtomicReference<Object> end = new AtomicReference<>();
        // Calls arrive off the main thread, as WebView delivers JavaScript interface calls, so any
        // hand-off inside JsConnect to the main thread is exercised.
        HandlerThread bridge = new HandlerThread("JavaBridge");
        bridge.start();
        new Handler(bridge.getLooper()).post(() -> {
            try {
                call.accept(js);
                end.set("done");
            } catch (Throwable t) {
                // Catching Throwable rather than Exception lets a failed assertion inside the call
                // end the wait as well, instead of leaving end null until the wait gives up.
                end.set(t);
            }
        });
        Host.until(() -> end.get() != null);
        // quitSafely lets anything already queued on the bridge looper finish, then ends the
        // thread, so repeated page() calls do not pile up threads.
        bridge.quitSafely();
        // An exception on the HandlerThread would not fail the test by itself, so it is rethrown
        // here on the test thread as the cause.
        if (end.get() instanceof Throwable) {
            throw new AssertionError("bridge call failed", (Throwable) end.get());
        }
        // Runs what the call posted to the main thread after the wait ended, so callers assert on
        // the finished UI.
        Host.pump();
    }

    /** The member logs in on the page: loginComplete signed md5("vrme2017" + vSt), as the page signs it. */
    static void pageLogsIn(LoginWebActivity login) throws Exception {
        String vSt = "1700000001";
        byte[] md5 = MessageDigest.getInstance("MD5").digest(("vrme2017" + vSt).getBytes("UTF-8"));
        // Signum 1 reads the 16 digest bytes as a non-negative number; toString(16) writes it in
        // lowercase hex with no leading zeros.
        String vMd = new BigInteger(1, md5).toString(16);
        // In the drawer test, the "5001", "pw-5001", the address and "Y" come back under vm_idx,
        // login_pw, saveIdValue and autoLoginYN.
        page(login, js -> js.loginComplete("N", "tester@example.com", "Y", "5001", "pw-5001", vMd, vSt));
    }

    private static LoginWebActivity openLogin() {
        LoginWebActivity login = (LoginWebActivity) Host.start(new Intent(Host.app(), LoginWebActivity.class));
        // Tests start only once the WebView exists and has loaded a URL.
        Host.until(() -> url(login) != null);
        return login;
    }

    private static String url(LoginWebActivity login) {
        // Gives null both before the WebView is created and before it loads anything; openLogin
        // waits on that.
        return login.getWebView() == null ? null : shadowOf(login.getWebView()).getLastLoadedUrl();
    }

    private static int closeIcon(Activity login) {
        // The drawable's source resource tells the back arrow from the close cross.
        return shadowOf(login.findViewById(R.id.btn_close).getBackground()).getCreatedFromResId();
    }

    private static String title(Activity a) {
        return ((TextView) a.findViewById(R.id.tv_title)).getText().toString();
    }

    @Test
    public void drawerLoginStoresTheLoginAndReturnsToTheCaller() throws Exception {
        Host.launch();
        MyStorageActivity storage = Host.untilTop(MyStorageActivity.class);
        BaseActivityTest.drawer(storage, R.id.ib_login);
        LoginWebActivity login = Host.untilTop(LoginWebActivity.class);
        assertNotNull(login);
        // The URL must carry the Android agent, a device id, a 32-digit lowercase hex vMd with a
        // numeric vSt, and lang=en.
        assertTrue(url(login), url(login).matches("https://www\\.service\\.example/new_unity/login\\?vrAgent=AND"
                + "&device_id=[^&]+&vMd=[0-9a-f]{32}&vSt=\\d+&lang=en"));

        pageLogsIn(login);

        // The same MyStorageActivity instance returning to the top shows the login finished and
        // went back to its caller.
        assertTrue(Host.until(() -> Host.top() == storage));
        PreferenceManager pref = App.getPref();
        assertEquals("5001", pref.getString("vm_idx"));
        assertEquals("pw-5001", pref.getString("login_pw"));
        assertEquals("tester@example.com", pref.getString("saveIdValue"));
        assertEquals("Y", pref.getString("autoLoginYN"));
        // login_maintain is set although no bridge argument carries it.
        assertTrue(pref.getBoolean("login_maintain"));
        assertEquals(App.getLang().get(111), Host.toast());
        // After a login the drawer's login button shows the logout image.
        assertEquals(R.drawable.btn_setting_logout, BaseActivityTest.image(storage, R.id.ib_login));
    }

    @Test
    public void wrongSignatureShowsLoginFailedAndStoresNothing() {
        LoginWebActivity login = openLogin();

        // "0123abcd" is not the MD5 of the salt plus vSt, so the activity has to reject it.
        page(login, js -> js.loginComplete("N", "tester@example.com", "Y", "5001", "pw-5001", "0123abcd", "1700000001"));

        assertEquals(App.getLang().get(112), Host.toast());
        assertEquals(login, Host.top());
        PreferenceManager pref = App.getPref();
        assertEquals("", pref.getString("vm_idx"));
        assertEquals("", pref.getString("login_pw"));
        assertEquals("", pref.getString("saveIdValue"));
    }

    @Test
    public void innerPagesChangeTitleAndCloseButtonAndBackStepsOut() {
        LoginWebActivity login = openLogin();
        String loginUrl = url(login);

        // A type "1" page takes the page's title and swaps the close cross for a back arrow.
        page(login, js -> js.loadLoginPage("1", "Find ID", "https://www.service.example/new_unity/search"));
        assertEquals("Find ID", title(login));
        assertEquals(R.drawable.btn_top_back, closeIcon(login));
        // On a type "1" page the close button steps back to the original login URL, with language
        // text 109 as the title and the cross again.
        Host.click(R.id.btn_close);
        assertEquals(loginUrl, url(login));
        assertEquals(App.getLang().get(109), title(login));
        assertEquals(R.drawable.btn_top_close, closeIcon(login));

        page(login, js -> js.loadLoginPage("2", "Join", "https://www.service.example/new_unity/terms"));
        // After Back on a type "2" page, the last loaded URL is still that page's.
        Host.back();
        assertEquals("https://www.service.example/new_unity/terms", url(login));

        page(login, js -> js.loadLoginPage("3", "Welcome", "https://www.service.example/new_unity/end"));
        assertEquals("Welcome", title(login));
        assertEquals(R.drawable.btn_top_close, closeIcon(login));
        // On a type "3" page the cross stays, and tapping it ends the screen with RESULT_OK and
        // my_storage set to true.
        Host.click(R.id.btn_close);
        assertTrue(login.isFinishing() || login.isDestroyed());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertTrue(shadowOf(login).getResultIntent().getBooleanExtra("my_storage", false));
    }

    @Test
    public void backBeforeTheLanguageArrivesClosesTheScreen() {
        // The language request is on its way: its answer waits for the main looper, not run here.
        LoginWebActivity login = Robolectric.buildActivity(LoginWebActivity.class).create().start().resume().get();
        login.onBackPressed();
        assertTrue(login.isFinishing());
    }

    @Test
    public void pageConfirmLeftWithBackIsCancelledAfterAnEarlierOk() {
        LoginWebActivity login = openLogin();
        WebChromeClient chrome = shadowOf(login.getWebView()).getWebChromeClient();
        List<String> confirmed = new ArrayList<>();

        // The receiver records a name when that result completes; the assertions use the names to
        // tell which confirms went through.
        chrome.onJsConfirm(login.getWebView(), url(login), "First?", new JsResult(r -> confirmed.add("first")));
        ((AlertDialog) Host.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.pump();
        JsResult second = new JsResult(r -> confirmed.add("second"));
        chrome.onJsConfirm(login.getWebView(), url(login), "Second?", second);
        // Cancelling the second dialog must cancel its own JsResult, and the OK given to the
        // earlier dialog must not carry over to it.
        Host.dialog().cancel();
        Host.pump();

        assertTrue(confirmed.contains("first"));
        assertFalse(confirmed.contains("second"));
        assertTrue(shadowOf(second).wasCancelled());
    }
}
