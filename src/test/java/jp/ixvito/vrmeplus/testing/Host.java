package jp.ixvito.vrmeplus.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowPausedMessageQueue;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import apiserver.ApiServer;
import jp.ixvito.vrmeplus.common.App;

/**
 * Plays the host's part around the app under Robolectric, as the system and the user would:
 * the stand-in API server with the app's server setting pointing at it, the task stack (started
 * activities are opened, finished ones destroyed and their results handed back, started services
 * run), the user's answer to permission requests, and the main looper.
 */
public final class Host {

    private static ApiServer server;

    /** Activities in the task, bottom first. */
    private static final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private static final Map<Activity, Request> requests = new HashMap<>();
    private static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private static final Map<Activity, Object> answeredPermissions = new HashMap<>();
    /** Intents for other apps or the system (market, settings, the video player...), in order. */
    public static final List<Intent> external = new ArrayList<>();
    /** The order of the app's startService (true) and stopService (false) calls, which Robolectric keeps apart. */
    private static final List<Boolean> serviceCalls = Collections.synchronizedList(new ArrayList<>());
    /** Whether the user grants what the app asks for. */
    public static boolean grantPermissions = true;

    private static final class Request {
        final Activity caller;
        final int requestCode;

        Request(Activity caller, int requestCode) {
            this.caller = caller;
            this.requestCode = requestCode;
        }
    }

    private Host() {
    }

    /** The stand-in server, started once; the app's server setting points at it. */
    public static synchronized ApiServer server() {
        if (server == null) {
            try {
                server = ApiServer.start(0);
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
            System.setProperty("vrmeplus.api.url", server.baseUrl());
        }
        return server;
    }

    /** The server's request lines to the API, in order. */
    public static List<String> requests(String api) {
        List<String> out = new ArrayList<>();
        synchronized (server().requestLog) {
            for (String line : server().requestLog) {
                if (line.contains("/new_unity/" + api + "?")) {
                    out.add(line);
                }
            }
        }
        return out;
    }

    /** Takes the server away (no network answer) until {@link #restartServer()}. */
    public static synchronized void stopServer() {
        server().stop();
    }

    public static synchronized void restartServer() {
        int port = server.port();
        try {
            server = ApiServer.start(port);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A new process for each test: the app's singletons go, the application starts again, the
     * server is back at its data, the task is empty.
     */
    public static void reset() {
        dropEarlierAnswers();
        server().reset();
        stack.clear();
        requests.clear();
        services.clear();
        answeredPermissions.clear();
        serviceCalls.clear();
        recordServiceCalls("startedServices", true);
        recordServiceCalls("stoppedServices", false);
        external.clear();
        grantPermissions = true;
        clearStatic("jp.ixvito.vrmeplus.common.PreferenceManager", "_instance");
        clearStatic("jp.ixvito.vrmeplus.common.LanguageManager", "_instance");
        clearStatic("jp.ixvito.vrmeplus.common.App", "mPref");
        clearStatic("jp.ixvito.vrmeplus.common.App", "mLang");
        clearStatic("jp.ixvito.vrmeplus.DownloadDB", "_instance");
        clearStatic("jp.ixvito.vrmeplus.MediaFileDB", "_instance");
        clearStatic("com.calveren.videoplugin.VideoPluginManager", "_instance");
        clearStatic("com.calveren.videoplugin.VideoPluginManager", "videoPlayer");
        clearStatic("com.calveren.videoplugin.VideoPluginManager", "videoThumbPlayer");
        clearStatic("jp.ixvito.vrmeplus.activity.BaseActivity", "mProgress");
        App.setNotice("");
        App.mMenuIndex = -1;
        releaseWaitingUnityCalls();
        UnityPlayer.currentActivity = null;
        UnityPlayer.sentMessages.clear();
        // The device's storage: 2 GB free (Robolectric reports none unless told).
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
        ((App) RuntimeEnvironment.getApplication()).onCreate();
    }

    /**
     * A new process hears no answer to a call of an earlier test: let such calls end, then drop
     * what they handed to the main looper.
     */
    private static void dropEarlierAnswers() {
        waitWhile(Host::networkCallRuns, 200, 25);
        ((ShadowPausedMessageQueue) Shadow.extract(Looper.getMainLooper().getQueue())).reset();
    }

    private static boolean networkCallRuns() {
        return anyThreadIn(e -> e.getClassName().equals("jp.ixvito.vrmeplus.network.NetworkThread")
                && e.getMethodName().equals("getResponseHttp"));
    }

    /** Waits, at most tries times millis, while the condition holds. */
    private static void waitWhile(BooleanSupplier condition, int tries, long millis) {
        for (int i = 0; i < tries && condition.getAsBoolean(); i++) {
            try {
                Thread.sleep(millis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** Whether some thread is now in a frame the test names. */
    private static boolean anyThreadIn(Predicate<StackTraceElement> frame) {
        for (StackTraceElement[] trace : Thread.getAllStackTraces().values()) {
            for (StackTraceElement e : trace) {
                if (frame.test(e)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A new process has no call into Unity of an earlier test still waiting for the player
     * (UnityCommon.CallUnity's task waits for UnityPlayer.currentActivity): let such calls end.
     */
    private static void releaseWaitingUnityCalls() {
        if (!unityCallWaiting()) {
            return;
        }
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).get();
        waitWhile(Host::unityCallWaiting, 100, 50);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean unityCallWaiting() {
        return anyThreadIn(e -> e.getClassName().startsWith("jp.zenbevio.UnityCommon"));
    }

    private static void clearStatic(String className, String field) {
        try {
            Field f = Class.forName(className).getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(className + "." + field, e);
        }
    }

    @SuppressWarnings({"unchecked", "serial"})
    private static void recordServiceCalls(String field, boolean start) {
        try {
            Object shadow = Shadow.extract(ShadowInstrumentation.getInstrumentation());
            Field f = ShadowInstrumentation.class.getDeclaredField(field);
            f.setAccessible(true);
            f.set(shadow, Collections.synchronizedList(new ArrayList<Object>((List<Object>) f.get(shadow)) {
                @Override
                public boolean add(Object call) {
                    serviceCalls.add(start);
                    return super.add(call);
                }
            }));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(field, e);
        }
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the app as the launcher does. */
    public static Activity launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setClassName(app(), "jp.ixvito.vrmeplus.activity.LoadingActivity");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return start(intent);
    }

    /** Opens an activity as the system does for the intent, and runs the host until it settles. */
    public static Activity start(Intent intent) {
        open(intent, null);
        pump();
        return top();
    }

    /** The activity on top of the task, or null. */
    public static Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    @SuppressWarnings("unchecked")
    public static <T extends Activity> T top(Class<T> cls) {
        Activity a = top();
        return cls.isInstance(a) ? (T) a : null;
    }

    /** The live instance of the activity class in the task, or null. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T find(Class<T> cls) {
        for (ActivityController<? extends Activity> c : stack) {
            if (cls.isInstance(c.get())) {
                return (T) c.get();
            }
        }
        return null;
    }

    /** The running service of the class, or null. */
    @SuppressWarnings("unchecked")
    public static <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> c = services.get(cls);
        return c == null ? null : (T) c.get();
    }

    /** Runs the main looper and the host's part until nothing is left to do right now. */
    public static void pump() {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!step()) {
                return;
            }
        }
    }

    /** Runs the host and lets time pass until the condition holds; false when it never did. */
    public static boolean until(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            pump();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    public static boolean until(BooleanSupplier condition) {
        return until(condition, 15000);
    }

    /** Waits for the activity class to be on top. */
    public static <T extends Activity> T untilTop(Class<T> cls) {
        until(() -> top(cls) != null);
        return top(cls);
    }

    /** Lets the given time pass on the main looper's clock, running the host meanwhile. */
    public static void pass(long millis) {
        long end = System.currentTimeMillis() + millis;
        until(() -> System.currentTimeMillis() > end, millis + 1000);
    }

    /** One round of the host's part; true when it did something. */
    private static boolean step() {
        boolean did = false;
        ShadowActivity anyShadow = null;
        for (ActivityController<? extends Activity> c : new ArrayList<>(stack)) {
            anyShadow = shadowOf(c.get());
            did |= answerPermissions(c);
        }
        Intent started;
        while (!serviceCalls.isEmpty()) {
            if (serviceCalls.remove(0)) {
                started = shadowOf(app()).getNextStartedService();
                if (started != null) {
                    startService(started);
                }
            } else {
                Intent stopped = shadowOf(app()).getNextStoppedService();
                if (stopped != null) {
                    stopService(stopped.getComponent());
                }
            }
            did = true;
        }
        while ((started = shadowOf(app()).getNextStartedService()) != null) {
            startService(started);
            did = true;
        }
        while ((started = shadowOf(app()).getNextStoppedService()) != null) {
            stopService(started.getComponent());
            did = true;
        }
        for (Map.Entry<Class<?>, ServiceController<? extends Service>> e : new ArrayList<>(services.entrySet())) {
            if (shadowOf(e.getValue().get()).isStoppedBySelf()) {
                services.remove(e.getKey());
                e.getValue().destroy();
                did = true;
            }
        }
        while ((started = shadowOf(app()).getNextStartedActivity()) != null) {
            Request request = null;
            if (anyShadow != null) {
                ShadowActivity.IntentForResult forResult = anyShadow.peekNextStartedActivityForResult();
                if (forResult != null && forResult.intent.filterEquals(started)) {
                    anyShadow.getNextStartedActivityForResult();
                    request = new Request(top(), forResult.requestCode);
                }
            }
            open(started, request);
            did = true;
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = stack.get(i);
            if (c.get().isFinishing()) {
                close(c);
                did = true;
            }
        }
        return did;
    }

    private static boolean answerPermissions(ActivityController<? extends Activity> c) {
        Activity activity = c.get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null || answeredPermissions.get(activity) == request) {
            return false;
        }
        answeredPermissions.put(activity, request);
        int[] results = new int[request.requestedPermissions.length];
        if (grantPermissions) {
            shadowOf(app()).grantPermissions(request.requestedPermissions);
        } else {
            java.util.Arrays.fill(results, android.content.pm.PackageManager.PERMISSION_DENIED);
        }
        // The system's permission dialog (a translucent activity) pauses the caller until answered.
        boolean paused = false;
        if (activity == top() && !activity.isFinishing()) {
            c.pause();
            paused = true;
        }
        // As the system answers: through the activity's own dispatch, which ends the request.
        Intent answer = new Intent();
        answer.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions);
        answer.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        try {
            java.lang.reflect.Method dispatch = Activity.class.getDeclaredMethod(
                    "dispatchRequestPermissionsResult", int.class, Intent.class);
            dispatch.setAccessible(true);
            dispatch.invoke(activity, request.requestCode, answer);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        if (paused && !activity.isFinishing()) {
            c.resume();
        }
        return true;
    }

    @SuppressWarnings("unchecked")
    private static void startService(Intent intent) {
        Class<? extends Service> cls;
        try {
            cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException | NullPointerException e) {
            external.add(intent);
            return;
        }
        ServiceController<? extends Service> c = services.get(cls);
        if (c == null) {
            c = Robolectric.buildService(cls, intent).create();
            services.put(cls, c);
        }
        c.withIntent(intent).startCommand(0, 1);
    }

    private static void stopService(ComponentName component) {
        for (Map.Entry<Class<?>, ServiceController<? extends Service>> e : new ArrayList<>(services.entrySet())) {
            if (component != null && e.getKey().getName().equals(component.getClassName())) {
                services.remove(e.getKey());
                e.getValue().destroy();
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static void open(Intent intent, Request request) {
        ComponentName component = intent.getComponent();
        Class<? extends Activity> cls = null;
        if (component != null && component.getPackageName().equals(app().getPackageName())) {
            try {
                cls = (Class<? extends Activity>) Class.forName(component.getClassName());
            } catch (ClassNotFoundException e) {
                cls = null;
            }
        }
        if (cls == null) {
            external.add(intent);
            return;
        }
        ActivityController<? extends Activity> existing = null;
        for (ActivityController<? extends Activity> c : stack) {
            if (cls.isInstance(c.get()) && !c.get().isFinishing()) {
                existing = c;
            }
        }
        int flags = intent.getFlags();
        Activity previous = top();
        if (existing != null && (flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            for (int i = stack.size() - 1; i > stack.indexOf(existing); i--) {
                ActivityController<? extends Activity> above = stack.remove(i);
                above.get().finish();
                destroy(above);
            }
            if ((flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
                existing.newIntent(intent).resume();
                return;
            }
            stack.remove(existing);
            existing.get().finish();
            destroy(existing);
            previous = top();
            existing = null;
        }
        if (existing != null && (flags & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0) {
            if (existing.get() == previous) {
                existing.newIntent(intent);
                return;
            }
            background(previous);
            stack.remove(existing);
            stack.add(existing);
            existing.newIntent(intent).restart().start().resume();
            return;
        }
        background(previous);
        ActivityController<? extends Activity> created = Robolectric.buildActivity(cls, intent);
        stack.add(created);
        if (request != null) {
            requests.put(created.get(), request);
        }
        created.setup();
    }

    private static void background(Activity activity) {
        for (ActivityController<? extends Activity> c : stack) {
            if (c.get() == activity && !activity.isFinishing()) {
                c.pause().stop();
            }
        }
    }

    private static void close(ActivityController<? extends Activity> c) {
        boolean wasTop = c.get() == top();
        stack.remove(c);
        destroy(c);
        Request request = requests.remove(c.get());
        if (request != null && !request.caller.isDestroyed()) {
            ShadowActivity shadow = shadowOf(c.get());
            shadowOf(request.caller).callOnActivityResult(request.requestCode, shadow.getResultCode(),
                    shadow.getResultIntent());
        }
        if (wasTop && !stack.isEmpty()) {
            ActivityController<? extends Activity> under = stack.get(stack.size() - 1);
            if (!under.get().isFinishing()) {
                under.restart().start().resume();
            }
        }
    }

    private static void destroy(ActivityController<? extends Activity> c) {
        Activity a = c.get();
        if (a.isDestroyed()) {
            return;
        }
        try {
            c.pause();
        } catch (RuntimeException ignored) {
            // already paused
        }
        c.stop().destroy();
    }

    /** The user leaves the top activity for another app and comes back to it. */
    public static void awayAndBack() {
        ActivityController<? extends Activity> c = stack.get(stack.size() - 1);
        c.pause().stop();
        c.restart().start().resume();
        pump();
    }

    /** The user presses Back on the top activity: the key goes down and up, as the system sends it. */
    public static void back() {
        Activity a = top();
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        pump();
    }

    /** The user taps the view. */
    public static void click(View view) {
        view.performClick();
        pump();
    }

    public static void click(int id) {
        click(top().findViewById(id));
    }

    /** The text of the latest toast, or null. */
    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The latest dialog shown, or null. */
    public static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** The texts a screen shows: every visible TextView (buttons included), top to bottom. */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    public static List<String> texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.length() > 0) {
                out.add(t.toString());
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), out);
            }
        }
    }

    /** The messages the app sent Unity, as "object.method(message)". */
    public static List<String> unityMessages() {
        List<String> out = new ArrayList<>();
        synchronized (UnityPlayer.sentMessages) {
            for (Object m : UnityPlayer.sentMessages) {
                out.add(m.toString());
            }
        }
        return out;
    }
}
