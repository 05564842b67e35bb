package jp.ixvito.vrmeplus.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import jp.ixvito.vrmeplus.R;
import jp.ixvito.vrmeplus.common.App;
import jp.ixvito.vrmeplus.download.DownloadService;
import jp.ixvito.vrmeplus.network.NetworkCommonData;
import jp.ixvito.vrmeplus.network.api.DrmCheckApi;
import jp.ixvito.vrmeplus.testing.Host;

/** The member's side of the catalogue screens (lists and detail): logged in, a phone with a gyroscope. */
final class Screens {

    private Screens() {
    }

    /**
     * A fresh process with the stand-in's member logged in, as LoginWebActivity leaves it, the
     * mobile-data warning on (as the first launch sets it) and the phone on Wi-Fi.
     */
    static void loggedIn() {
        Host.reset();
        App.getPref().setString("vm_idx", Host.server().memberVmIdx);
        App.getPref().setString("saveIdValue", Host.server().memberId);
        App.getPref().setBoolean("network_use_noti", true);
        gyroscope(true);
        network(ConnectivityManager.TYPE_WIFI);
    }

    static void gyroscope(boolean present) {
        SensorManager sensors = (SensorManager) Host.app().getSystemService(Context.SENSOR_SERVICE);
        if (present) {
            shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
        } else {
            shadowOf(sensors).removeSensor(sensors.getDefaultSensor(Sensor.TYPE_GYROSCOPE));
        }
    }

    static void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** DownloadService runs, as My storage starts it; transfers are slow, so queued rows stay in view. */
    static void downloadService() {
        Host.server().bytesPerSecond = 10000;
        Host.app().startService(new Intent(Host.app(), DownloadService.class));
        Host.pump();
    }

    /**
     * Hands the screen drmcheck's success for the file, as the app's request would carry it:
     * the answer it would get if the licence check let the file play.
     */
    static <T extends BaseActivity & NetworkCommonData.NetworkInterface> void passDrmcheck(
            T screen, String path, String vvTitle, String vfTitle, boolean vr) throws Exception {
        DrmCheckApi api = new DrmCheckApi(screen);
        api.stopNetworkThread();
        DrmCheckApi.ReqDrmCheck request = api.getReqDrmCheck();
        request.vr_player = vr;
        request.path = path;
        request.title_vv_title = vvTitle;
        request.title_vf_title = vfTitle;
        screen.getNetworkData(new JSONObject("{\"code\":\"000\",\"msg\":\"\"}"), "drmcheck", request, "000", "");
        Host.pump();
    }

    /** The resource a view's background was made from. */
    static int background(View view) {
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    /** The URL the stand-in serves a file at. */
    static String fileUrl(String vfIdx) {
        return Host.server().baseUrl().replace("new_unity/", "files/" + vfIdx + ".mp4");
    }

    /** Opens a menu screen as the drawer does, and waits for its first page. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T open(Class<T> screen, int listId, int rows) {
        Intent intent = new Intent(Host.app(), screen).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        T activity = (T) Host.start(intent);
        until(() -> activity.findViewById(listId) != null && count(activity.findViewById(listId)) == rows);
        return activity;
    }

    /** Runs the host until the condition holds; fails the test when it never does. */
    static void until(java.util.function.BooleanSupplier condition) {
        assertTrue("timed out", Host.until(condition));
    }

    /**
     * Waits for the drawer to be open or closed. The host draws the frames: each draw runs the
     * layout's computeScroll, which moves the drawer (Robolectric draws nothing itself).
     */
    static void drawer(DrawerLayout layout, View drawer, boolean open) {
        until(() -> {
            layout.computeScroll();
            return layout.isDrawerOpen(drawer) == open;
        });
    }

    static int count(RecyclerView list) {
        return list.getAdapter() == null ? -1 : list.getAdapter().getItemCount();
    }

    /** The row view at the position, scrolled into view. */
    static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        until(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static List<String> titles(RecyclerView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < count(list); i++) {
            out.add(((TextView) row(list, i).findViewById(R.id.tv_title)).getText().toString());
        }
        return out;
    }

    /** The query of the latest request to the API, or "". */
    static String lastRequest(String api) {
        List<String> lines = Host.requests(api);
        return lines.isEmpty() ? "" : lines.get(lines.size() - 1);
    }

    static int requests(String api) {
        return Host.requests(api).size();
    }

    /** The user pulls the list down: the layout calls its refresh listener when the gesture ends. */
    static void pullToRefresh(Activity screen) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(screen.findViewById(R.id.layout_swipe_refresh))).onRefresh();
        Host.pump();
    }

    /** The message of the latest AlertDialog, or null. */
    static String alert() {
        return Host.dialog() instanceof AlertDialog
                ? ((TextView) Host.dialog().findViewById(android.R.id.message)).getText().toString() : null;
    }

    /** Taps a button of the latest AlertDialog. */
    static void answer(int which) {
        Host.click(((AlertDialog) Host.dialog()).getButton(which));
    }

    /** Waits for the VR/2D intro popup and taps its Start button. */
    static void startInPopup() {
        until(() -> Host.dialog() != null && Host.dialog().findViewById(R.id.btn_vr) != null && Host.dialog().isShowing());
        Host.click(Host.dialog().findViewById(R.id.btn_vr));
        until(() -> !Host.unityMessages().isEmpty());
    }

    /**
     * The list job of a menu screen: the first page in date order, the name sort, a pull-to-refresh
     * keeping the sort, the next page when the user scrolls to the end of a full page, and the
     * no-list view when the server has nothing. serverList is the server's list for the screen;
     * byDate and byName are the titles of the videos vvIdx in the two orders.
     */
    @SuppressWarnings("unchecked")
    static void checkList(Class<?> screen, int listId, String cate, Set<String> serverList,
                          List<String> vvIdx, List<String> byDate, List<String> byName) throws Exception {
        serverList.clear();
        serverList.addAll(vvIdx);
        Activity activity = open((Class<? extends Activity>) screen, listId, vvIdx.size());
        RecyclerView list = activity.findViewById(listId);
        assertEquals(byDate, titles(list));
        assertTrue(lastRequest("my_video"), lastRequest("my_video").contains("orderby=2&limit=0&offset=20&cate_code=" + cate));

        Host.click(activity.findViewById(R.id.layout_title_click));
        Host.click(activity.findViewById(R.id.layout_name_sort));
        until(() -> lastRequest("my_video").contains("orderby=1") && titles(list).equals(byName));
        assertEquals(byName, titles(list));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_name_check).getVisibility());

        serverList.remove(vvIdx.get(0));
        pullToRefresh(activity);
        until(() -> count(list) == vvIdx.size() - 1);
        List<String> left = new ArrayList<>(byName);
        left.remove(Host.server().video(vvIdx.get(0)).vv_title);
        assertEquals(left, titles(list));
        assertTrue(lastRequest("my_video").contains("orderby=1&limit=0"));

        // A member with 25 videos: the server's first page holds 20 of them.
        JSONArray rows = new JSONArray();
        for (int i = 0; i < 20; i++) {
            rows.put(new JSONObject().put("vv_idx", "9" + i).put("vf_idx", "99" + i).put("cl_regdate", "2024-01-01")
                    .put("heart", "0").put("vf_time", "00:01:00").put("vf_cnt", "1").put("vv_title", "Video " + i)
                    .put("vv_thumb", "").put("vv_size", "1024").put("vf_size", "1024").put("cl_type", "3")
                    .put("drm_yn", "N").put("buyok", "1"));
        }
        ((NetworkCommonData.NetworkInterface) activity).getNetworkData(new JSONObject().put("code", "000")
                .put("total_cnt", "25").put("data", rows), "my_video", null, "000", "");
        Host.pump();
        assertEquals(20, count(list));
        int before = requests("my_video");
        assertEquals(View.VISIBLE, row(list, 19).findViewById(R.id.layout_more).getVisibility());
        until(() -> requests("my_video") > before);
        assertTrue(lastRequest("my_video"), lastRequest("my_video").contains("orderby=1&limit=20&offset=20&cate_code=" + cate));
        Host.pass(300);
        assertEquals(20, count(list));

        // A refresh to a short list ends the paging: the end of the list asks for nothing more.
        int paged = requests("my_video");
        pullToRefresh(activity);
        until(() -> count(list) == vvIdx.size() - 1);
        row(list, vvIdx.size() - 2);
        Host.pass(300);
        assertEquals(paged + 1, requests("my_video"));

        serverList.clear();
        pullToRefresh(activity);
        until(() -> count(list) == 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_no_list).getVisibility());
        assertEquals("There are no videos.", ((TextView) activity.findViewById(R.id.tv_no_list)).getText().toString());
    }
}
