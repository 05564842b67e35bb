// Stand-in for the Unity engine's player (the engine can't be had here): a plain view that keeps the messages sent to Unity.
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.view.InputEvent;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Made by UnityActivity with itself as the context. currentActivity is set when the player is made
 * and cleared by quit(); UnitySendMessage only records and prints. Unity's own side (its calls into
 * NativeInterface and VideoPluginManager) is played by whoever drives the app.
 */
public class UnityPlayer extends FrameLayout {

    /** The activity of the live player, or null when there is none. */
    public static volatile Activity currentActivity;

    /** Every message sent to Unity, in the order sent. Synchronize on it to iterate. */
    public static final List<SentMessage> sentMessages =
            Collections.synchronizedList(new ArrayList<SentMessage>());

    private final Activity mActivity;

    public UnityPlayer(Context context) {
        super(context);
        mActivity = (Activity) context;
        currentActivity = mActivity;
    }

    public static void UnitySendMessage(String gameObject, String method, String message) {
        SentMessage sent = new SentMessage(gameObject, method, message);
        sentMessages.add(sent);
        System.out.println("UnitySendMessage " + sent);
    }

    public void resume() {
    }

    public void pause() {
    }

    /** Clears currentActivity if it is still this player's activity. */
    public void quit() {
        if (currentActivity == mActivity) {
            currentActivity = null;
        }
    }

    public boolean injectEvent(InputEvent event) {
        return false;
    }

    public void configurationChanged(Configuration newConfig) {
    }

    public void windowFocusChanged(boolean hasFocus) {
    }

    /** One UnitySendMessage call. */
    public static final class SentMessage {
        public final String object;
        public final String method;
        public final String message;

        public SentMessage(String object, String method, String message) {
            this.object = object;
            this.method = method;
            this.message = message;
        }

        @Override
        public String toString() {
            return object + "." + method + "(" + message + ")";
        }
    }
}
