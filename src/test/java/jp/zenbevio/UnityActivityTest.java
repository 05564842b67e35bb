package jp.zenbevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.provider.Settings;
import android.view.WindowManager;

import com.calveren.videoplugin.VideoPluginManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import jp.ixvito.vrmeplus.DownloadDB;
import jp.ixvito.vrmeplus.activity.InboxActivity;
import jp.ixvito.vrmeplus.activity.MyStorageActivity;
import jp.ixvito.vrmeplus.common.App;
import jp.ixvito.vrmeplus.download.DownloadService;
import jp.ixvito.vrmeplus.testing.Host;

/** UnityActivity's life: manual brightness and the screen kept on while it shows; a running download paused when it goes. */
@RunWith(RobolectricTestRunner.class)
public class UnityActivityTest {

    @Before
    public void setUp() {
        Host.reset();
    }

    @After
    public void tearDown() {
        // Pumping lets Host see the stop and destroy the service's controller; when the test never
        // started DownloadService, Host finds no match and does nothing.
        Host.app().stopService(new Intent(Host.app(), DownloadService.class));
        Host.pump();
    }

    private static int brightnessMode(ContentResolver settings) {
        // The default -1 tells an unset setting apart from either mode.
        return Settings.System.getInt(settings, Settings.System.SCREEN_BRIGHTNESS_MODE, -1);
    }

    private static boolean keepsScreenOn(Activity activity) {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    @Test
    public void brightnessIsManualAndTheScreenOnOnlyWhileUnityShows() {
        ContentResolver settings = Host.app().getContentResolver();
        Settings.System.putInt(settings, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        Activity inbox = Host.start(new Intent(Host.app(), InboxActivity.class));

        new UnityCommon(inbox).nativeVRIn(6);
        UnityActivity unity = Host.untilTop(UnityActivity.class);
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL, brightnessMode(settings));
        assertTrue(keepsScreenOn(unity));

        // The first call is only the handshake; the second leaves Unity.
        NativeInterface.CloseUnity("");
        NativeInterface.CloseUnity("");
        Host.untilTop(InboxActivity.class);
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC, brightnessMode(settings));
        // Read on the old instance, which has left the screen.
        assertFalse(keepsScreenOn(unity));
    }

    @Test
    public void destroyedWhileDownloadingPausesTheDownloadWithItsSize() {
        App.getPref().setString("vm_idx", "5001");
        Host.server().purchases.add("101");
        // At 40000 bytes per second the transfer is still running once it passes 50000 bytes, so
        // Unity is destroyed mid-download.
        Host.server().bytesPerSecond = 40000;
        Activity storage = Host.start(new Intent(Host.app(), MyStorageActivity.class)); // starts DownloadService
        new UnityCommon(storage).nativeVRIn(1);
        UnityActivity unity = Host.untilTop(UnityActivity.class);
        VideoPluginManager.Downloading(1001, "");
        File part = new File(Host.app().getExternalFilesDir(null), "DRM_contents/mountain_sunrise_1.dl_vrmeplus");
        assertTrue(Host.until(() -> part.length() > 50000));

        // Host's pump sees the finishing activity and destroys it, which is what should pause the
        // download.
        unity.finish();
        Host.pump();

        assertTrue(unity.isDestroyed());
        Cursor row = DownloadDB.getInstance(Host.app()).select();
        assertTrue(row.moveToFirst());
        assertEquals("1001", row.getString(row.getColumnIndex("vf_idx")));
        assertEquals("dl_pause", row.getString(row.getColumnIndex("dl_state")));
        long size = Long.parseLong(row.getString(row.getColumnIndex("dl_file_size")));
        row.close();
        // Above 50000 because the file had passed that before the destroy; the recorded size can't
        // exceed the bytes on disk.
        assertTrue(size > 50000 && size <= part.length());
    }
}
