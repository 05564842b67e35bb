/*
 * Robolectric tests of the left drawer shared by the app's screens, driven by tapping
 * btn_slide_open and then an item. One test walks each menu in turn. Each new screen must show its
 * own marker image and the screen left behind must be destroyed, and a final item opens the
 * tutorial over the last screen and closes back to it. Another starts logged out: a gated menu
 * asks for login in a dialog, the web login page completes it, and the menu opens. The last logs
 * out from the drawer, logs in again, then logs out from Preferences, checking that the stored
 * login is cleared and the login buttons switch images.
 */
package jp.ixvito.vrmeplus.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.ixvito.vrmeplus.R;
import jp.ixvito.vrmeplus.common.App;
import jp.ixvito.vrmeplus.common.PreferenceManager;
import jp.ixvito.vrmeplus.testing.Host;

/** The left drawer: switching menus, the login gate of menus 2-6, and logging out (drawer and Preferences). */
@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

    @Before
    public void setUp() {
        Host.reset();
    }

    /** A login saved by an earlier session, as the login page stores it. */
    static void savedLogin() {
        // The tests treat a non-empty vm_idx as logged in. Logging out empties it together with
        // login_pw and saveIdValue.
        PreferenceManager pref = App.getPref();
        pref.setString("saveIdYN", "N");
        pref.setString("saveIdValue", "tester@example.com");
        pref.setString("vm_idx", "5001");
        pref.setString("login_pw", "pw-5001");
    }

    /** The user opens the drawer and taps the item (bound by android:onClick="onLeftMenuClick"). */
    static void drawer(Activity screen, int item) {
        Host.click(screen.findViewById(R.id.btn_slide_open));
        Host.click(screen.findViewById(item));
    }

    /**
     * Returns the resource id that the ImageView's current drawable was created from, read through
     * Robolectric's shadow. It tells the login and logout button images apart.
     */
    static int image(Activity screen, int id) {
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void drawerSwitchesBetweenTheMenus() {
        savedLogin();
        Host.launch();
        Activity screen = Host.untilTop(MyStorageActivity.class);
        // Each row pairs a drawer item with the marker image that must turn visible on the screen
        // it opens. screens lists the expected activity in the same order, ending back at My
        // storage.
        int[][] items = {
            {R.id.layout_video_list, R.id.iv_menu_video_list}, {R.id.layout_custom_video, R.id.iv_menu_custom_video},
            {R.id.layout_favorites, R.id.iv_menu_favorites}, {R.id.layout_download, R.id.iv_menu_download},
            {R.id.layout_inbox, R.id.iv_menu_locker}, {R.id.layout_preferences, R.id.iv_menu_preferences},
            {R.id.layout_my_storage, R.id.iv_menu_my_storage}};
        Class<?>[] screens = {VideoListActivity.class, CustomVideoActivity.class, FavoriteActivity.class,
            DownloadActivity.class, InboxActivity.class, SettingActivity.class, MyStorageActivity.class};
        for (int i = 0; i < items.length; i++) {
            // from keeps the screen the tap came from, so the test can check that it was destroyed
            // and not just covered.
            Activity from = screen;
            Class<?> cls = screens[i];
            drawer(from, items[i][0]);
            assertTrue(cls.getSimpleName(), Host.until(() -> cls.isInstance(Host.top())));
            // Host.top is read only after the wait, because the switch does not happen at once.
            screen = Host.top();
            int mark = items[i][1];
            assertTrue(Host.until(() -> Host.top().findViewById(mark).getVisibility() == View.VISIBLE));
            assertTrue("the menu it left is closed", from.isDestroyed());
        }

        // The usage-info item opens TutorialActivity over the current screen without closing it.
        // btn_close returns to that same instance.
        drawer(screen, R.id.layout_information_use);
        assertNotNull(Host.untilTop(TutorialActivity.class));
        Host.click(R.id.btn_close);
        assertEquals(screen, Host.top());
    }

    @Test
    public void loggedOutMenuAsksForTheLoginThenOpensTheMenu() throws Exception {
        Host.launch();
        MyStorageActivity storage = Host.untilTop(MyStorageActivity.class);

        drawer(storage, R.id.layout_video_list);
        // The video-list menu, tapped while logged out, shows a dialog with language string 110.
        // Its positive button opens the web login page.
        AlertDialog popup = (AlertDialog) Host.dialog();
        assertEquals(App.getLang().get(110), shadowOf(popup).getMessage().toString());
        popup.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        LoginWebActivity login = Host.untilTop(LoginWebActivity.class);
        assertNotNull(login);

        // After pageLogsIn the app goes on to the menu first asked for, toasts string 111 and
        // keeps vm_idx 5001.
        LoginWebActivityTest.pageLogsIn(login);

        assertNotNull(Host.untilTop(VideoListActivity.class));
        assertEquals(App.getLang().get(111), Host.toast());
        assertEquals("5001", App.getPref().getString("vm_idx"));
    }

    @Test
    public void logoutFromTheDrawerAndFromPreferences() throws Exception {
        savedLogin();
        PreferenceManager pref = App.getPref();
        Host.launch();
        MyStorageActivity storage = Host.untilTop(MyStorageActivity.class);

        // ib_login logs out when a login is saved. My storage opens again as a new instance, held
        // in reopened, with the button showing btn_menu_login.
        drawer(storage, R.id.ib_login);
        MyStorageActivity reopened = Host.untilTop(MyStorageActivity.class);
        assertEquals("", pref.getString("vm_idx"));
        assertEquals("", pref.getString("login_pw"));
        assertEquals("", pref.getString("saveIdValue"));
        assertEquals(App.getLang().get(113), Host.toast());
        assertEquals(R.drawable.btn_menu_login, image(reopened, R.id.ib_login));

        // Logged out, the same button leads to the login page. The wait covers both the login
        // being stored and the return to reopened.
        drawer(reopened, R.id.ib_login);
        LoginWebActivityTest.pageLogsIn(Host.untilTop(LoginWebActivity.class));
        Host.until(() -> "5001".equals(pref.getString("vm_idx")) && Host.top() == reopened);
        drawer(reopened, R.id.layout_preferences);
        SettingActivity setting = Host.untilTop(SettingActivity.class);
        TextView id = setting.findViewById(R.id.tv_login_info_content);
        assertEquals("tester@example.com", id.getText().toString());

        // Preferences' own login button logs out in place: the screen stays, the id text empties,
        // and both its button and the drawer's button switch to their login images.
        Host.click(setting.findViewById(R.id.ib_sub_login));

        assertEquals("", pref.getString("vm_idx"));
        assertEquals("", id.getText().toString());
        assertEquals(App.getLang().get(113), Host.toast());
        assertEquals(R.drawable.btn_setting_login, image(setting, R.id.ib_sub_login));
        assertEquals(R.drawable.btn_menu_login, image(setting, R.id.ib_login));
    }
}
