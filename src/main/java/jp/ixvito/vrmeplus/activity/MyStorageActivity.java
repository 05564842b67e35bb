/*
 * Shows the locally stored videos as a paged RecyclerView list, and exchanges broadcasts with
 * StorageService so that VideoPluginManager's cached list reaches the adapter. Once language data
 * is available, createData runs init: it starts DownloadService, registers
 * StorageActivityReceiver, and either shows a complete cached list or asks StorageService to build
 * one. Each insert_list broadcast appends a slice, then setPage asks for the next ten until the
 * adapter holds the manager's total. Sorting and pull-to-refresh restart StorageService with a
 * MediaStore column. Push and DRM-check API results come back through getNetworkData and drive an
 * event WebView popup, a tutorial, or the VR/2D play popups.
 */
package jp.ixvito.vrmeplus.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calveren.videoplugin.VideoPluginManager;
import com.calveren.videoplugin.dto.VideoInfoDto;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Calendar;

import jp.ixvito.vrmeplus.R;
import jp.ixvito.vrmeplus.adapter.MyStorageAdapter;
import jp.ixvito.vrmeplus.common.App;
import jp.ixvito.vrmeplus.common.Const;
import jp.ixvito.vrmeplus.common.MLog;
import jp.ixvito.vrmeplus.common.StorageService;
import jp.ixvito.vrmeplus.common.Util;
import jp.ixvito.vrmeplus.custom.EventDialog;
import jp.ixvito.vrmeplus.custom.MyProgressDialog;
import jp.ixvito.vrmeplus.custom.VrIntroDialog;
import jp.ixvito.vrmeplus.download.DownloadService;
import jp.ixvito.vrmeplus.network.BaseObj;
import jp.ixvito.vrmeplus.network.NetworkCommonData;
import jp.ixvito.vrmeplus.network.api.DrmCheckApi;
import jp.ixvito.vrmeplus.network.api.PushApi;
import jp.ixvito.vrmeplus.web.CustomWebChromeClient;
import jp.ixvito.vrmeplus.web.CustomWebViewClient;
import jp.ixvito.vrmeplus.web.JsConnect;
import jp.zenbevio.UnityCommon;

import org.json.JSONObject;

/**
 * Implements NetworkInterface so that PushApi, DrmCheckApi and the language API deliver their
 * results to getNetworkData.
 */
public class MyStorageActivity extends BaseActivity implements NetworkCommonData.NetworkInterface {

    private PushApi mPushApi;
    private DrmCheckApi mDrmCheckApi;

    private RecyclerView rv_my_storage;
    private LinearLayout layout_no_list;

    private MyStorageAdapter mMyStorageAdapter;
    private ArrayList<VideoInfoDto> mMyStorageDataList;

    private LinearLayoutManager mLayoutManager;

    /**
     * Sort codes held in mOrderBy and compared with equals; getDBSortOrder maps each one to a
     * MediaStore.Video.Media column.
     */
    private final String NAME_SORT = "1";
    private final String TIME_SORT = "2";
    private final String SIZE_SORT = "3";

    /**
     * Current sort code. initData starts it at TIME_SORT, and setSortLayout returns early when the
     * chosen code equals it.
     */
    private String mOrderBy;

    private StorageActivityReceiver mStorageActivityReceiver;

    /**
     * True right after init, so the first onResume skips setListView, because initRecyclerView has
     * already loaded or requested the list.
     */
    private boolean mInitState;

    private SwipeRefreshLayout layout_swipe_refresh;

    /**
     * Read from the "mLoadingIntro" intent extra. setPushApi also needs it before it starts the
     * tutorial.
     */
    private boolean mLoadingIntro;

    /**
     * Set by storageFinish just before finish(), so that onDestroy skips serviceFinishCheck for
     * that exit.
     */
    private boolean mNotServiceFinishCheck;

    private MyProgressDialog mStorageProgress;

    private UnityCommon mUnityCommon;

    /**
     * Message 0 arrives 2000 ms after the first back press and clears mBackPressedOnce, so a
     * second press only exits within that window.
     */
    @SuppressLint("HandlerLeak")
    private Handler closeAppHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                mBackPressedOnce = false;
            }
        }
    };


    private boolean mBackPressedOnce = false;


    private WebView wv_event;

    /**
     * Shows or hides the storage progress for the two Const message codes. showStorageProgress
     * also uses it to post its delayed auto-dismiss.
     */
    @SuppressLint("HandlerLeak")
    private Handler mStorageProgressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case Const.SEND_SHOW_PROGRESS:
                    showStorageProgress();
                    break;
                case Const.SEND_HIDE_PROGRESS:
                    hideStorageProgress();
                    break;
            }
        }
    };

    // ############################################################## //
    // void
    // ############################################################## //

    // ********************************************************************************
//  1) onCreate
//	2) onResume
//	3) onPause
//	4) init
    // ********************************************************************************

    /**
     * 1) onCreate
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_storage);
        MLog.d(TAG, "onCreate");

        // When checkLanguageApi returns false, createData is deferred: setLanguageApi later runs
        // createData and resumeData once the language result arrives.
        if (checkLanguageApi()) {
            createData();
        }
    }

    private void createData() {
        // init must run first: it creates the views, the adapter and mUnityCommon, which the VR
        // button and later callbacks use. The PushApi result comes back through getNetworkData as
        // "comm".
        init();
        mLoadingIntro = getIntent().getBooleanExtra("mLoadingIntro", false);

        initBtnLocalVr();

        mPushApi = new PushApi(this);
        mPushApi.start(false, false, false);
    }

    private void resumeData() {
        setListView();
        setLoginStateLayout();
    }

    /**
     * 2) onResume
     */
    @Override
    protected void onResume() {
        App.mMenuIndex = Const.MY_STORAGE;
        super.onResume();
        MLog.d(TAG, "onResume");

        // Guarded because, until language data has loaded, createData has not run and
        // mMyStorageDataList and the views are still null.
        if (mLang.getList().size() > 0) {
            resumeData();
        }

        setMenuCheck(Const.MY_STORAGE);
        finish_FLAG_ACTIVITY_REORDER_TO_FRONT();
    }

    /**
     * 3) onPause
     */
    @Override
    protected void onPause() {
        // Broadcasts mystorage_finish on the StorageService action each time this screen pauses.
        Intent intent = new Intent("jp.ixvito.vrmeplus.StorageService");
        intent.putExtra("mystorage_finish", true);
        sendBroadcast(intent);
        super.onPause();
    }

    /**
     * 4) init
     */
    private void init() {
        // Order matters: initView assigns the views that initRecyclerView, initSortLayout and
        // initSwipeRefresh use, and initData creates the mUnityCommon that the adapter receives.
        initData();
        initView();
        initDrawerLayout();
        startDownloadService();
        initRecyclerView();
        initSortLayout();
        initSwipeRefresh();
    }

    private void initData() {
        mUnityCommon = new UnityCommon(this);
        mOrderBy = TIME_SORT;
        mInitState = true;
        mNotServiceFinishCheck = false;
    }

    private void initView() {
        rv_my_storage = (RecyclerView) findViewById(R.id.rv_my_storage);
        layout_no_list = (LinearLayout) findViewById(R.id.layout_no_list);
        layout_swipe_refresh = (SwipeRefreshLayout) findViewById(R.id.layout_swipe_refresh);
        ((TextView) findViewById(R.id.tv_my_storage)).setText(mLang.get(9));

        ((TextView) findViewById(R.id.tv_no_list)).setText(mLang.get(14));
    }

    private void initSwipeRefresh() {
        layout_swipe_refresh.setColorSchemeColors(Color.parseColor("#ee3143"));
        layout_swipe_refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The swipe spinner is cleared at once; the storage progress dialog shown by
                // restartStorageService is the only loading indicator.
                layout_swipe_refresh.setRefreshing(false);
                restartStorageService();
            }
        });
    }

    private void restartStorageService() {
        VideoPluginManager vpm = VideoPluginManager.getInstance(getApplicationContext());
        int totalSize = vpm.getTotalSize();
        int listSize = vpm.getList().size();
        // Refuses while there is nothing to list or the manager's list is still incomplete. For
        // example, a total of 25 with 15 loaded returns without touching the service.
        if (totalSize == 0 || totalSize > listSize) {
            return;
        }

        // Stops StorageService and then starts it again with refresh_list and the MediaStore
        // column for the current sort. The rebuilt list comes back through insert_list or no_list
        // broadcasts.
        stopService(new Intent(MyStorageActivity.this, StorageService.class));
        showStorageProgress();

        Intent intent = new Intent(MyStorageActivity.this, StorageService.class);
        intent.putExtra("refresh_list", true);
        intent.putExtra("sort_order", getDBSortOrder(mOrderBy));
        startService(intent);
    }

    private void initBtnLocalVr() {
        Button btn_local_vr = (Button) this.findViewById(R.id.btn_local_vr);
        btn_local_vr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Util.gyroSensorCheck decides whether VR can start; when it returns false, no
                // popup is shown.
                if (!Util.gyroSensorCheck(MyStorageActivity.this)) {
                    return;
                }
                showVrPopUp();
            }
        });
    }

    private void showVrPopUp() {
        final VrIntroDialog dlg = new VrIntroDialog(this);
        dlg.getBtnVr().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.dismiss();
                // Dismisses the dialog and then hands control to UnityCommon.nativeVRIn with
                // Const.MY_STORAGE.
                mUnityCommon.nativeVRIn(Const.MY_STORAGE);
            }
        });
        dlg.getBtnClose().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.dismiss();
            }
        });
        dlg.show();
    }

    private void initRecyclerView() {
        setRecyclerViewLayoutManager();

        mMyStorageAdapter = new MyStorageAdapter(this, mUnityCommon);
        rv_my_storage.setAdapter(mMyStorageAdapter);
        // This is the adapter's own backing list, not a copy, so addAll in setListData changes
        // what the adapter displays.
        mMyStorageDataList = mMyStorageAdapter.getMyStorageDataArray();

        mStorageActivityReceiver = new StorageActivityReceiver();
        // Registered here and unregistered in onDestroy. It only hears intents sent with the
        // MyStorageActivity action.
        registerReceiver(mStorageActivityReceiver, new IntentFilter("jp.ixvito.vrmeplus.MyStorageActivity"));

        VideoPluginManager vpm = VideoPluginManager.getInstance(getApplicationContext());
        int totalSize = vpm.getTotalSize();

        // Fast path: when the manager already holds every item, the whole list is shown at once.
        // Otherwise progress is shown and StorageService is started with init_list, and results
        // come back to StorageActivityReceiver.
        if (totalSize > 0 && vpm.getList().size() == totalSize) {
            mMyStorageAdapter.initItemList(vpm.getList());
            mMyStorageAdapter.notifyDataSetChanged();
        } else {
            showStorageProgress();

            Intent intent = new Intent(MyStorageActivity.this, StorageService.class);
            intent.putExtra("init_list", true);
            startService(intent);
        }
    }

    /**
     * On later resumes, asks for another page when the manager's total exceeds the rows already
     * shown. The first call after init only clears mInitState.
     */
    private void setListView() {
        if (mInitState) {
            mInitState = false;
            return;
        }

        VideoPluginManager vpm = VideoPluginManager.getInstance(getApplicationContext());
        int total = vpm.getTotalSize();
        int size = mMyStorageDataList.size();

        if (total > size) {
            setPage();
        }
    }

    /**
     * Handles only the first true flag, in this order: insert_list, no_list, mystorage_finish,
     * notice_new. Intents with none of them are ignored.
     */
    public class StorageActivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean insert_list = intent.getBooleanExtra("insert_list", false);
            boolean no_list = intent.getBooleanExtra("no_list", false);
            boolean mystorage_finish = intent.getBooleanExtra("mystorage_finish", false);

            boolean notice_new = intent.getBooleanExtra("notice_new", false);

            if (insert_list) {
                insertList(intent);
            } else if (no_list) {
                noList();
            } else if (mystorage_finish) {
                storageFinish();
            } else if (notice_new) {
                setMenuNotice();
            }
        }

        /**
         * Copies manager items [start_idx, max) after clamping both bounds. For example, start_idx
         * 10, max 30 and a list size of 25 give max 25 and indices 10 to 24, which is 15 items.
         * When max is not above start_idx, nothing is copied.
         */
        private void insertList(Intent intent) {
            hideStorageProgress();

            int start_idx = intent.getIntExtra("start_idx", 0);
            int max = intent.getIntExtra("max", 0);

            VideoPluginManager vpm = VideoPluginManager.getInstance(getApplicationContext());

            int listSize = vpm.getList().size();
            // An empty manager list leaves the adapter untouched, but only after the progress has
            // been hidden.
            if (listSize == 0) {
                return;
            }
            if (start_idx < 0) {
                start_idx = 0;
            }
            if (max > listSize) {
                max = listSize;
            }

            ArrayList<VideoInfoDto> dataList = new ArrayList<>();
            for (int i = start_idx; i < max; i++) {
                dataList.add(vpm.getList().get(i));
            }

            // start_idx 0 marks a fresh list, so existing rows are cleared before appending. The
            // empty-state layout is hidden only when the first slice has rows.
            if (start_idx == 0) {
                if (dataList.size() > 0) {
                    layout_no_list.setVisibility(View.GONE);
                }
                mMyStorageAdapter.getMyStorageDataArray().clear();
            }
            setListData(dataList);
        }

        /**
         * Replaces the adapter items with an empty list and shows the empty-state layout.
         */
        private void noList() {
            hideStorageProgress();

            ArrayList<VideoInfoDto> dataList = new ArrayList<>();
            mMyStorageAdapter.initItemList(dataList);
            mMyStorageAdapter.notifyDataSetChanged();

            layout_no_list.setVisibility(View.VISIBLE);
        }

        private void storageFinish() {
            mNotServiceFinishCheck = true;
            finish();
        }
    }

    /**
     * Appends a slice and, while the total still exceeds the rows shown, requests the next page.
     * Each insert_list therefore chains into another setPage until the adapter catches up.
     */
    private void setListData(ArrayList<VideoInfoDto> listDtoArray) {
        MLog.d(TAG, "setListData");
        mMyStorageDataList.addAll(listDtoArray);
        mMyStorageAdapter.notifyDataSetChanged();

        VideoPluginManager vpm = VideoPluginManager.getInstance(getApplicationContext());
        int total = vpm.getTotalSize();
        int size = mMyStorageDataList.size();

        if (total > size) {
            setPage();
        }
    }

    /**
     * Requests rows from the current count up to ten more, capped at the total. For example, 23
     * shown with a total of 28 sends start_idx 23 and max 28. The request goes out as a get_list
     * broadcast on the StorageService action.
     */
    private void setPage() {
        VideoPluginManager vpm = VideoPluginManager.getInstance(getApplicationContext());
        int total = vpm.getTotalSize();
        int startIdx = mMyStorageDataList.size();
        int max = startIdx + 10;
        if (max > total) max = total;
        Intent intent = new Intent("jp.ixvito.vrmeplus.StorageService");
        intent.putExtra("get_list", true);
        intent.putExtra("start_idx", startIdx);
        intent.putExtra("max", max);
        sendBroadcast(intent);
    }

    /**
     * 레이아웃 매니저 재설정 (현재 스크롤 위치 유지)
     */
    public void setRecyclerViewLayoutManager() {
        // Keeps the first fully visible row of the previous manager; on the first call there is no
        // manager, so position 0 is used.
        int scrollPosition = 0;
        if (rv_my_storage.getLayoutManager() != null) {
            scrollPosition = ((LinearLayoutManager) rv_my_storage.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        }

        mLayoutManager = new LinearLayoutManager(this);

        rv_my_storage.setLayoutManager(mLayoutManager);
        rv_my_storage.scrollToPosition(scrollPosition);
    }


    // ********************************************************************************
//  1) 기타
// ********************************************************************************

    /**
     * 1) 기타
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            // Acts only when the drawer exists and is closed. The first press shows a toast, arms
            // the 2-second reset and returns false without calling super.
            if (drawer_layout != null && !drawer_layout.isDrawerOpen(layout_left_contents)) {
                if (!mBackPressedOnce) {
                    if (!isFinishing()) {
                        showToast(mLang.get(117));
                    }
                    mBackPressedOnce = true;
                    closeAppHandler.sendEmptyMessageDelayed(0, 2000);
                    return false;
                } else if (mBackPressedOnce) {
                    // A second press inside the window stops DownloadService, then finishes both
                    // this activity and Unity's current activity before falling through to super.
                    stopDownloadService();
                    finish();
                    if (UnityPlayer.currentActivity != null) {
                        UnityPlayer.currentActivity.finish();
                    }
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 1) 다운로드서비스 시작
     */
    private void startDownloadService() {
        // Started once from init; the only stop is the double-back exit in onKeyDown.
        MLog.d(TAG, "startDownloadService()");
        Intent intent = new Intent(this, DownloadService.class);
        startService(intent);
    }

    /**
     * 1) 다운로드서비스 종료
     */
    private void stopDownloadService() {
        MLog.d(TAG, "stopDownloadService()");
        Intent intent = new Intent(this, DownloadService.class);
        stopService(intent);
    }

    /**
     * 1) 리스트 없을때 텍스트 show/hide control
     */
    public void setLayoutNoList(int visible) {
        layout_no_list.setVisibility(visible);
    }

    /**
     * 1) SORTING
     */
    public void onClickSort(final View view) {
        // Sorting is blocked while the manager list is incomplete. The toast appears only when a
        // total exists, so an empty storage fails silently.
        VideoPluginManager vpm = VideoPluginManager.getInstance(getApplicationContext());
        int totalSize = vpm.getTotalSize();
        int listSize = vpm.getList().size();
        if (totalSize == 0 || totalSize > listSize) {
            if (totalSize > 0) {
                showToast(mLang.get(104));
            }
            return;
        }

        switch (view.getId()) {
            // sort
            case R.id.layout_title_click:
                // The title toggles the sort panel: it opens when the panel is GONE and closes
                // otherwise.
                setSortLayoutAnimation(mSortLayout.getVisibility() == View.GONE);

                break;
            case R.id.layout_day_sort:
                setSortLayout(R.id.layout_day_sort);
                break;
            case R.id.layout_name_sort:
                setSortLayout(R.id.layout_name_sort);
                break;

            case R.id.layout_size_sort:
                setSortLayout(R.id.layout_size_sort);
                break;
        }
    }

    private void setSortLayout(int id) {

        // The panel closes after 200 ms even when the same sort is chosen again and the method
        // returns early.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                setSortLayoutAnimation(false);
            }
        }, 200);

        String orderBy = "";
        if (id == R.id.layout_day_sort) {
            orderBy = TIME_SORT;
        } else if (id == R.id.layout_name_sort) {
            orderBy = NAME_SORT;
        } else if (id == R.id.layout_size_sort) {
            orderBy = SIZE_SORT;
        }

        if (orderBy.equals(mOrderBy)) {
            return;
        }
        mOrderBy = orderBy;

        // All three check marks are cleared and only the chosen one is shown, so exactly one stays
        // visible.
        iv_day_check.setVisibility(View.INVISIBLE);
        iv_name_check.setVisibility(View.INVISIBLE);
        iv_size_check.setVisibility(View.INVISIBLE);

        if (id == R.id.layout_day_sort) {
            iv_day_check.setVisibility(View.VISIBLE);
        } else if (id == R.id.layout_name_sort) {
            iv_name_check.setVisibility(View.VISIBLE);
        } else if (id == R.id.layout_size_sort) {
            iv_size_check.setVisibility(View.VISIBLE);
        }

        restartStorageService();
    }

    @Override
    protected void onDestroy() {

        MLog.d(TAG, "onDestroy");
        // serviceFinishCheck runs unless the activity finished because of a mystorage_finish
        // broadcast.
        if (!mNotServiceFinishCheck) {
            serviceFinishCheck();
        }

        if (mStorageActivityReceiver != null) {
            // The field is nulled after unregistering so that a repeated onDestroy path does not
            // unregister it twice.
            unregisterReceiver(mStorageActivityReceiver);
            mStorageActivityReceiver = null;
        }
        if (mPushApi != null) {
            // Both network threads are stopped. Only the most recent DrmCheckApi is reachable,
            // because each startDrmCheckApi replaces it.
            mPushApi.stopNetworkThread();
        }
        if (mDrmCheckApi != null) {
            mDrmCheckApi.stopNetworkThread();
        }

        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK with RESULT_LOGIN and drm_check true continues; the DTO is rebuilt from
        // the returned extras, with vf_size parsed as a long.
        if (resultCode != RESULT_OK) return;

        if (requestCode == Const.RESULT_LOGIN) {
            if (data.getBooleanExtra("drm_check", false)) {
                boolean vr_player = data.getBooleanExtra("vr_player", false);
                String path = data.getStringExtra("path");
                String vf_title = data.getStringExtra("vf_title");
                String vf_size = data.getStringExtra("vf_size");

                VideoInfoDto dto = new VideoInfoDto();
                dto.title = vf_title;
                dto.fileSize = Long.parseLong(vf_size);
                dto.path = path;

                startDrmCheckApi(this, dto, vr_player);
            }
        }
    }


    // ********************************************************************************
    // API CALL
    // ********************************************************************************
    public void startDrmCheckApi(MyStorageActivity instance, VideoInfoDto dto, boolean vr_player) {
        // Both vv_title and vf_title are filled from dto.title, and vm_idx comes from preferences.
        // The answer arrives in getNetworkData as "drmcheck".
        mDrmCheckApi = new DrmCheckApi(instance);
        DrmCheckApi.ReqDrmCheck reqDrmCheck = mDrmCheckApi.getReqDrmCheck();
        reqDrmCheck.vm_idx = mPref.getString("vm_idx");
        reqDrmCheck.vv_title = dto.title;
        reqDrmCheck.vf_title = dto.title;
        reqDrmCheck.vf_size = String.valueOf(dto.fileSize);
        reqDrmCheck.vr_player = vr_player;
        reqDrmCheck.path = dto.path;

        mDrmCheckApi.start(reqDrmCheck);
    }

    // ********************************************************************************
    // 6) 네트워크리턴 - 공통사항
    // ********************************************************************************
    @Override
    public void getNetworkData(JSONObject json, String apiName, BaseObj obj, String code, String message) {
        // Dispatches on the API name; any other name is ignored.
        if (apiName.equals("drmcheck")) {
            setDrmCheck(json, obj, code, message);
        } else if ("comm".equals(apiName)) {
            setPushApi(json, code, message);
        } else if ("language".equals(apiName)) {
            setLanguageApi(json, obj);
        }
    }

    private void setLanguageApi(JSONObject json, BaseObj obj) {
        // Stores the language data and then runs the deferred createData and resumeData.
        // resumeData's setListView then only clears mInitState, which initData has just set.
        mBaseLangApi.getData(json, obj);
        createData();
        resumeData();

        setMenuCheck(Const.MY_STORAGE);
    }

    /**
     * 6) drmcheck
     */
    private void setDrmCheck(JSONObject json, BaseObj obj, String code, String message) {
        if (json == null) {
            // A null or empty message falls back to String.valueOf(106) before the network popup
            // is shown.
            if (message == null || message.equals("")) {
                message = String.valueOf(106);
            }
            showNetworkPopup(code, message);
            return;
        }

        // The echoed request decides the player: VR resolves the path through
        // VideoPluginManager.getPath, while 2D passes the raw path. The two popups take the titles
        // in opposite order.
        DrmCheckApi.ReqDrmCheck reqDrmCheck = (DrmCheckApi.ReqDrmCheck) obj;
        if (reqDrmCheck.vr_player) {
            // VR
            String path = VideoPluginManager.getPath(reqDrmCheck.path);
            mMyStorageAdapter.showVrPopUp(true, path, reqDrmCheck.title_vv_title, reqDrmCheck.title_vf_title);
        } else {
            // 2D
            mMyStorageAdapter.show2dModePopUp(reqDrmCheck.path, reqDrmCheck.title_vf_title, reqDrmCheck.title_vv_title);
        }
    }

    private void setPushApi(JSONObject json, String code, String message) {
        if (json != null) {

            int day = mPref.getInt("event_day");
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(System.currentTimeMillis());
            int todayNoShow = cal.get(Calendar.DAY_OF_MONTH);
            // The value is 2 when the stored event_day equals today's day of month, which
            // suppresses the popup. For example, stored 14 and today 14 give 2, while the 15th
            // gives 1. Only the day of month is compared, so the 14th of another month also
            // matches.
            int checkToDay = (day == todayNoShow) ? 2 : 1;

            mPushApi.getData(json, false);

            // The event popup and the tutorial are considered only when the activity was launched
            // with the loading_intro extra; the tutorial also needs mLoadingIntro.
            if (getIntent().getBooleanExtra("loading_intro", false)) {
                if ("Y".equals(mPushApi.event_yn) && checkToDay == 1) {
                    showEventPopup(todayNoShow);
                }
                if ("Y".equals(mPushApi.guide_yn) && mLoadingIntro) {
                    startTutorialActivity();
                }
            }
        } else {
            showNetworkPopup(code, message);
        }
    }

    private void showEventPopup(final int todayNoShow) {
        final EventDialog eventDialog = new EventDialog(this);

        eventDialog.getBtnClose().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                eventDialog.getDlg().dismiss();
            }
        });
        eventDialog.getBtnTodayNoShow().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stores today's day of month, which setPushApi compares on later launches to skip
                // the popup for the rest of that day.
                mPref.setInt("event_day", todayNoShow);
                eventDialog.getDlg().dismiss();
            }
        });

        wv_event = eventDialog.getWvEvent();
        WebSettings webSettings = wv_event.getSettings();
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        // JavaScript is enabled and JsConnect is exposed under the name "JsConnect" to the event
        // page.
        JsConnect jsConnect = new JsConnect(this);
        wv_event.addJavascriptInterface(jsConnect, "JsConnect");
        webSettings.setBuiltInZoomControls(false);
        webSettings.setSupportZoom(false);
        wv_event.setHorizontalScrollBarEnabled(true);
        wv_event.setVerticalScrollBarEnabled(true);
        wv_event.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        wv_event.setWebViewClient(new CustomWebViewClient(this, true));
        wv_event.setWebChromeClient(new CustomWebChromeClient(this));

        // Without a network connection, the no-wifi layout is shown and the event URL is never
        // loaded.
        if (!Util.getNetworkConnect(this)) {
            eventDialog.getLayoutNoWifi().setVisibility(View.VISIBLE);
        } else {
            eventDialog.getWvEvent().loadUrl(mPushApi.event_url);
        }

        eventDialog.show();
    }

    /**
     * Returns the last event WebView, or null until showEventPopup has run.
     */
    public WebView getWvEvent() {
        return wv_event;
    }

    // ********************************************************************************
    // 2) 프로그래스
    // ********************************************************************************
    private void showStorageProgress() {
        if (!isFinishing()) {
            // Shows a cancelable progress with no message and no auto-dismiss.
            showStorageProgress(this, null, 0, true);
        }
    }

    private void showStorageProgress(Activity activity, String msg, int autoKillMillis,
                                     boolean cancelable) {

        if (activity.isFinishing()) {
            return;
        }

        // A showing dialog is dismissed before it is replaced; a dialog that is no longer showing
        // is simply overwritten in the field.
        if (mStorageProgress != null) {
            if (mStorageProgress.isShowing()) {
                try {
                    mStorageProgress.dismiss();
                    mStorageProgress = null;
                } catch (Exception e) {
                }
            }
        }

        // Checked again because dismissing may take time while the activity begins finishing.
        if (activity.isFinishing()) {
            return;
        }
        mStorageProgress = MyProgressDialog.show(activity, "", msg, true, cancelable, null);

        // Callers in this class pass 0, so the delayed dismissal through mStorageProgressHandler
        // is not posted by them.
        if (autoKillMillis > 0) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    if (mStorageProgress != null) {
                        try {
                            mStorageProgress.dismiss();
                            mStorageProgress = null;
                        } catch (Exception e) {
                        }
                    }
                }
            };
            mStorageProgressHandler.postDelayed(runnable, autoKillMillis);
        }
    }


    private void hideStorageProgress() {
        // Does nothing while the activity is finishing; otherwise it dismisses only a showing
        // dialog and ignores exceptions from dismiss.
        if (isFinishing()) {
            return;
        }

        if (mStorageProgress != null) {
            if (mStorageProgress.isShowing()) {
                try {
                    mStorageProgress.dismiss();
                    mStorageProgress = null;
                } catch (Exception e) {
                }
            }
        }
    }

    // ############################################################## //
    // String
    // ############################################################## //
    private String getDBSortOrder(String sortOrder) {
        // Maps a sort code to a MediaStore column, for example "1" to TITLE. Any unrecognised
        // code, including "", falls back to DATE_MODIFIED.
        String dbSortOrder = MediaStore.Video.Media.DATE_MODIFIED;
        if (sortOrder.equals(TIME_SORT)) {
            dbSortOrder = MediaStore.Video.Media.DATE_MODIFIED;
        } else if (sortOrder.equals(NAME_SORT)) {
            dbSortOrder = MediaStore.Video.Media.TITLE;
        } else if (sortOrder.equals(SIZE_SORT)) {
            dbSortOrder = MediaStore.Video.Media.SIZE;
        }
        return dbSortOrder;
    }
}
