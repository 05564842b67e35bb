/*
 * Checks the information-use screen under Robolectric. When started online, TutorialActivity loads
 * a guide URL carrying the language and an AND agent into its WebView and keeps the no-network
 * layout hidden. Once the shadow ConnectivityManager reports no active network, a second instance
 * shows that layout with a language string and loads nothing.
 */
package jp.ixvito.vrmeplus.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.ixvito.vrmeplus.R;
import jp.ixvito.vrmeplus.common.App;
import jp.ixvito.vrmeplus.testing.Host;

/** Information use: the guide page, or the no-network view offline. */
@RunWith(RobolectricTestRunner.class)
public class TutorialActivityTest {

    @Before
    public void setUp() {
        Host.reset();
    }

    @Test
    public void informationUseLoadsTheGuideAndOfflineShowsNoNetwork() {
        TutorialActivity guide = (TutorialActivity) Host.start(new Intent(Host.app(), TutorialActivity.class));
        WebView page = guide.findViewById(R.id.wv_tutorial);
        // The URL is loaded after the activity starts rather than during start, so the test polls
        // until the shadow WebView has recorded one.
        assertTrue(Host.until(() -> shadowOf(page).getLastLoadedUrl() != null));
        assertEquals("https://www.app-service.example/new_unity/guide?lang=en&vrAgent=AND", shadowOf(page).getLastLoadedUrl());
        assertEquals(App.getLang().get(82), ((TextView) guide.findViewById(R.id.tv_title)).getText().toString());
        assertEquals(View.GONE, guide.findViewById(R.id.layout_no_wifi).getVisibility());
        // The close button finishes the activity; the same test then starts a fresh instance for
        // the offline case.
        Host.click(R.id.btn_close);
        assertTrue(guide.isFinishing() || guide.isDestroyed());

        ConnectivityManager cm = (ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how the screen detects being offline; it then never loads a
        // page, so the WebView's last URL stays null.
        shadowOf(cm).setActiveNetworkInfo(null);
        TutorialActivity offline = (TutorialActivity) Host.start(new Intent(Host.app(), TutorialActivity.class));
        assertTrue(Host.until(() -> offline.findViewById(R.id.layout_no_wifi).getVisibility() == View.VISIBLE));
        assertEquals(App.getLang().get(105), ((TextView) offline.findViewById(R.id.tv_no_wifi)).getText().toString());
        assertNull(shadowOf((WebView) offline.findViewById(R.id.wv_tutorial)).getLastLoadedUrl());
    }
}
