package jp.ixvito.vrmeplus;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.ixvito.vrmeplus.activity.MyStorageActivity;
import jp.ixvito.vrmeplus.testing.Host;

/**
 * Starts the app in Robolectric, its host here (README: the start command; not part of the test
 * run): the stand-in API server with the server setting pointing at it, LoadingActivity as the
 * launcher starts it, the permissions granted as a user would, then prints My storage's screen.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        Host.reset();
        System.out.println("API server: " + Host.server().baseUrl());
        Host.launch();
        Activity screen = Host.untilTop(MyStorageActivity.class);
        if (screen == null) {
            throw new IllegalStateException("My storage did not open; on top: " + Host.top());
        }
        Host.pass(1000);
        System.out.println("Screen: " + screen.getClass().getName());
        for (String text : Host.texts(screen)) {
            System.out.println("  " + text);
        }
    }
}
