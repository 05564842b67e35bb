/*
 * Robolectric tests that a launch reaches My storage, and check which language texts it shows. One
 * test copies the app's assets to a temporary folder, changes the text with vr_idx 10, and points
 * the vrmeplus.assets property at the copy; the launch must then show the changed text. The others
 * stop the server and expect the assets' texts. The last one also leaves an empty saved language
 * file, and the launch must still reach My storage. tearDown clears the property so later tests
 * use the normal assets.
 */
package jp.ixvito.vrmeplus.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import jp.ixvito.vrmeplus.R;
import jp.ixvito.vrmeplus.testing.Host;

/** The launch: LoadingActivity reaches My storage with the language texts of the server or of the assets. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() {
        Host.reset();
    }

    @After
    public void tearDown() {
        System.clearProperty("vrmeplus.assets");
    }

    @Test
    public void launchShowsTheServersLanguageTexts() throws Exception {
        File assets = folder.newFolder("assets");
        for (File f : new File("src/main/assets").listFiles()) {
            String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
            if (f.getName().equals("lan_english.txt")) {
                // Only lan_english.txt is changed, and only its entry with vr_idx 10. Every other
                // asset is copied unchanged.
                text = text.replace("{\"vr_idx\": \"10\", \"en\": \"My Storage\"}", "{\"vr_idx\": \"10\", \"en\": \"Served storage\"}");
            }
            Files.write(new File(assets, f.getName()).toPath(), text.getBytes(StandardCharsets.UTF_8));
        }
        System.setProperty("vrmeplus.assets", assets.getPath());

        Host.launch();
        MyStorageActivity screen = Host.untilTop(MyStorageActivity.class);

        assertNotNull(screen);
        assertEquals("Served storage", ((TextView) screen.findViewById(R.id.tv_my_storage)).getText().toString());
    }

    @Test
    public void launchWithoutServerShowsTheAssetsTexts() {
        // The server is restarted in finally, so a failed assertion does not leave it stopped for
        // the tests that follow.
        Host.stopServer();
        try {
            Host.launch();
            MyStorageActivity screen = Host.untilTop(MyStorageActivity.class);

            assertNotNull(screen);
            assertEquals("My Storage", ((TextView) screen.findViewById(R.id.tv_my_storage)).getText().toString());
            // The empty-list text also comes from the assets when the server gives no answer.
            assertEquals("There are no videos.", ((TextView) screen.findViewById(R.id.tv_no_list)).getText().toString());
        } finally {
            Host.restartServer();
        }
    }

    @Test
    public void launchWithoutServerAndWithAnEmptySavedLanguageFileGoesOn() throws Exception {
        File saved = new File(Host.app().getFilesDir(), "vrmeplus_global_lang/lan_english.txt");
        saved.getParentFile().mkdirs();
        saved.createNewFile(); // as a write cut short leaves it
        Host.stopServer();
        try {
            Host.launch();
            // An empty saved language file must not stop the launch on its way to My storage.
            assertNotNull(Host.untilTop(MyStorageActivity.class));
        } finally {
            Host.restartServer();
        }
    }
}
