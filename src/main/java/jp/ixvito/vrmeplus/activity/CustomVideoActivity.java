/*
 * Shows the user's "freepass" videos as a paged, sortable list, with favourite toggling, a
 * per-video file drawer, play actions and download queuing. When checkLanguageApi passes, onCreate
 * calls createData; otherwise the "language" response calls it. createData reads downloaded video
 * ids from DownloadDB on a worker thread through setList, then mDBDataHandler runs init() on the
 * main thread to build the APIs, views and adapter and send the first list request. All API
 * responses come back through getNetworkData, which routes on the API name. The broadcast receiver
 * and onNewIntent patch single rows in place. Paging state and the reused mReqMyVideoList are
 * shared by setListData, setPage, the sort and the refresh code.
 */
package jp.ixvito.vrmeplus.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import jp.ixvito.vrmeplus.DownloadDB;
import jp.ixvito.vrmeplus.R;
import jp.ixvito.vrmeplus.adapter.CustomVideoAdapter;
import jp.ixvito.vrmeplus.adapter.MyFileListAdapter;
import jp.ixvito.vrmeplus.adapter.MyFileListData;
import jp.ixvito.vrmeplus.adapter.MyVideoData;
import jp.ixvito.vrmeplus.common.App;
import jp.ixvito.vrmeplus.common.Const;
import jp.ixvito.vrmeplus.common.MLog;
import jp.ixvito.vrmeplus.common.Util;
import jp.ixvito.vrmeplus.custom.VrIntroDialog;
import jp.ixvito.vrmeplus.download.DownloadData;
import jp.ixvito.vrmeplus.network.BaseObj;
import jp.ixvito.vrmeplus.network.NetworkCommonData;
import jp.ixvito.vrmeplus.network.api.AddHeartApi;
import jp.ixvito.vrmeplus.network.api.BuyActionApi;
import jp.ixvito.vrmeplus.network.api.MyDownloadApi;
import jp.ixvito.vrmeplus.network.api.MyFileListApi;
import jp.ixvito.vrmeplus.network.api.MyVideoListApi;
import jp.zenbevio.UnityCommon;

import org.json.JSONObject;

/**
 * getNetworkData is the one callback where responses of the five API objects created in initApi
 * are sorted by API name.
 */
public class CustomVideoActivity extends BaseActivity implements NetworkCommonData.NetworkInterface {
    private MyVideoListApi mMyVideoListApi;
    private BuyActionApi mBuyActionApi;
    private AddHeartApi mAddHeartApi;
    private CustomVideoAdapter mCustomVideoAdapter;
    private LinearLayoutManager mLayoutManager;
    private MyFileListApi mMyFileListApi;
    private MyFileListAdapter mMyFileListAdapter;
    private LinearLayoutManager mFileListLayoutManager;
    private MyDownloadApi mMyDownloadApi;
    private RelativeLayout layout_no_wifi;

    // sort
    private final String NAME_SORT = "1";
    /**
     * Sort codes are sent as the request's orderby string; TIME_SORT is the default set in
     * initRecyclerView and the fallback for pull-to-refresh.
     */
    private final String TIME_SORT = "2";
    private final String SIZE_SORT = "3";
    private String mOrderBy = "";

    // API
    private MyVideoListApi.ReqMyVideoList mReqMyVideoList;
    /**
     * mReqMyVideoList, declared above, is reused by every page request and by the sort and refresh
     * code, so its orderby and limit fields are live state. It stays null until
     * initVrContentsApiStart first runs.
     */
    private MyFileListApi.ReqMyFileList mReqMyFileList;

    private RecyclerView rv_buying_list;
    private TextView tv_vv_title;
    private Button btn_close;
    private LinearLayout layout_no_list;
    private LinearLayout layout_file_list_menu;
    private RecyclerView rv_file_list;
    private TextView tv_no_wifi;
    private SwipeRefreshLayout layout_swipe_refresh;

    /**
     * Passed to the list adapter and used by the local VR popup to enter native VR.
     */
    private UnityCommon mUnityCommon;

    // page
    private final String LIST_OFFSET = "20";
    /**
     * Paging state, reset in initVrContentsApiStart. mCurrentPage is the next page to request
     * after a page arrives. mPageMax is derived from the server's total count. mOldPage holds the
     * last page requested, so each page is requested only once.
     */
    private int mOldPage;
    private int mCurrentPage;
    private int mPageMax;

    // local_idx
    private ArrayList<String> mDownloadIdxList;

    /**
     * Registered in initData and unregistered in onDestroy, which also nulls it.
     */
    private CustomVideoActivityReceiver mCustomVideoActivityReceiver;

    /**
     * Listens for the "jp.ixvito.vrmeplus.CustomVideoActivity" action. When an intent sets both
     * extras, set_favorite_data wins and download_start is ignored.
     */
    public class CustomVideoActivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean set_favorite_data = intent.getBooleanExtra("set_favorite_data", false);
            boolean download_start = intent.getBooleanExtra("download_start", false);

            if (set_favorite_data) {
                setFavorite(intent);
            } else if (download_start) {
                downloadStart(intent);
            }
        }

        /**
         * Finds the first row whose vv_idx matches and maps the boolean state to heart "1" or "0".
         * Only that row is redrawn. A missing or unknown vv_idx leaves the list unchanged.
         */
        private void setFavorite(Intent intent) {
            String vv_idx = intent.getStringExtra("vv_idx");
            boolean state = intent.getBooleanExtra("state", false);

            ArrayList<MyVideoData> array = mCustomVideoAdapter.getArray();
            int size = array.size();
            for (int i = 0; i < size; i++) {
                MyVideoData data = array.get(i);
                if (data.vv_idx.equals(vv_idx)) {
                    if (state) {
                        data.heart = "1";
                    } else {
                        data.heart = "0";
                    }
                    mCustomVideoAdapter.notifyItemChanged(i);
                    break;
                }
            }
        }

        /**
         * Sets the matching row's downState to DL_Disabled and redraws that row only, the same as
         * setRefreshBtn.
         */
        private void downloadStart(Intent intent) {
            String vv_idx = intent.getStringExtra("vv_idx");
            ArrayList<MyVideoData> array = mCustomVideoAdapter.getArray();
            int size = array.size();
            for (int i = 0; i < size; i++) {
                MyVideoData data = array.get(i);
                if (data.vv_idx.equals(vv_idx)) {
                    data.downState = MyVideoData.DL_Disabled;
                    mCustomVideoAdapter.notifyItemChanged(i);
                    break;
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_video);
        MLog.d(TAG, "onCreate");
        // If the language check fails here, setLanguageApi later runs createData and setMenuCheck
        // once the "language" response arrives.
        if (checkLanguageApi()) {
            createData();
        }
    }

    /**
     * The order matters. The drawer must exist before initFileListMenu uses drawer_layout, and
     * initData creates mUnityCommon, which the adapter needs. setList(true) postpones init() until
     * the DB read finishes, so the views, APIs and adapter do not exist before then.
     */
    private void createData() {
        initDrawerLayout();
        initData();
        setList(true, "");
        initActivityFinishReceiver();
        initBtnLocalVr();
    }

    @Override
    protected void onResume() {
        App.mMenuIndex = Const.CUSTOM_VIDEO;
        super.onResume();
        MLog.d(TAG, "onResume");
        setMenuCheck(Const.CUSTOM_VIDEO);
        finish_FLAG_ACTIVITY_REORDER_TO_FRONT();
        // Runs on every resume, after the menu index has been set and the menu has been checked.
        vmIdxCheck();
    }

    @Override
    protected void onPause() {
        super.onPause();
        overridePendingTransition(0, 0);
    }

    /**
     * unity->android 화면전환 될 때의 setNewIntent체크
     */
    @Override
    protected void onNewIntent(Intent intent) {
        // The receiver and the refresh helpers below read mCustomVideoAdapter, which exists only
        // after the handler has run init().
        super.onNewIntent(intent);
        if (intent != null) {
            if (intent.getBooleanExtra("unity_intro", false)) {
                setRefreshList();
            }
            if (intent.getBooleanExtra("download_btn_disable", false)) {
                String vv_idx = intent.getStringExtra("vv_idx");
                setRefreshBtn(vv_idx);
            }

            // Runs for every non-null new intent. When vv_idx is absent no row matches, so the
            // list is left as is.
            String vv_idx = intent.getStringExtra("vv_idx");
            String heart = intent.getStringExtra("heart");
            setRefreshFavorite(vv_idx, heart);
        }
    }

    /**
     * Unlike the receiver's setFavorite, this copies the heart string as given instead of mapping
     * a boolean.
     */
    private void setRefreshFavorite(String vv_idx, String heart) {
        ArrayList<MyVideoData> array = mCustomVideoAdapter.getArray();
        int size = array.size();
        for (int i = 0; i < size; i++) {
            MyVideoData data = array.get(i);
            if (data.vv_idx.equals(vv_idx)) {
                data.heart = heart;
                mCustomVideoAdapter.notifyItemChanged(i);
                break;
            }
        }
    }

    public void setRefreshBtn(String vv_idx) {
        ArrayList<MyVideoData> array = mCustomVideoAdapter.getArray();
        int size = array.size();
        for (int i = 0; i < size; i++) {
            MyVideoData data = array.get(i);
            if (data.vv_idx.equals(vv_idx)) {
                data.downState = MyVideoData.DL_Disabled;
                mCustomVideoAdapter.notifyItemChanged(i);
                break;
            }
        }
    }

    /**
     * Redraws from the adapter's current rows without a new request. The empty-list view is shown
     * only when the adapter holds no rows.
     */
    private void setRefreshList() {
        int visibility;
        if (mCustomVideoAdapter.getArray().size() == 0) {
            visibility = View.VISIBLE;
        } else {
            visibility = View.GONE;
        }
        layout_no_list.setVisibility(visibility);
        mCustomVideoAdapter.notifyDataSetChanged();
    }

    /**
     * initApi and initView must run before initRecyclerView, because that starts the first request
     * with mMyVideoListApi and installs a scroll listener on rv_buying_list.
     */
    private void init() {
        initApi();
        initView();
        initRecyclerView();
        initSwipeRefresh();
        initFileListMenu();
    }

    private void initData() {
        // Builds UnityCommon and registers the receiver, both before the deferred init() runs.
        mUnityCommon = new UnityCommon(this);
        mCustomVideoActivityReceiver = new CustomVideoActivityReceiver();
        registerReceiver(mCustomVideoActivityReceiver, new IntentFilter("jp.ixvito.vrmeplus.CustomVideoActivity"));
    }

    private void initView() {
        rv_buying_list = (RecyclerView) findViewById(R.id.rv_buying_list);
        layout_swipe_refresh = (SwipeRefreshLayout) findViewById(R.id.layout_swipe_refresh);
        layout_file_list_menu = (LinearLayout) findViewById(R.id.layout_file_list_menu);
        tv_vv_title = (TextView) findViewById(R.id.tv_vv_title);
        btn_close = (Button) findViewById(R.id.btn_close);
        rv_file_list = (RecyclerView) findViewById(R.id.rv_file_list);
        layout_no_list = (LinearLayout) findViewById(R.id.layout_no_list);
        layout_no_wifi = (RelativeLayout) findViewById(R.id.layout_no_wifi);
        tv_no_wifi = (TextView) findViewById(R.id.tv_no_wifi);
        // Labels are looked up in mLang by numeric key; setLanguageApi fills mLang before
        // createData when the language check fails.
        tv_no_wifi.setText(mLang.get(105));

        TextView tv_custom_video = (TextView) findViewById(R.id.tv_custom_video);
        tv_custom_video.setText(mLang.get(152));

        TextView tv_no_list = (TextView) findViewById(R.id.tv_no_list);
        tv_no_list.setText(mLang.get(14));

        initSortLayout();
    }

    private void initBtnLocalVr() {
        Button btn = (Button) findViewById(R.id.btn_local_vr);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On devices without a gyro sensor the button does nothing.
                boolean hasGyro = Util.gyroSensorCheck(CustomVideoActivity.this);
                if (hasGyro) {
                    showVrPopUp();
                }
            }
        });
    }
    /**
     * Dismisses the dialog before entering native VR, passing Const.CUSTOM_VIDEO; Close only
     * dismisses it.
     */
    private void showVrPopUp(){
        final VrIntroDialog dlg = new VrIntroDialog(CustomVideoActivity.this);
        dlg.getBtnVr().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.dismiss();
                mUnityCommon.nativeVRIn(Const.CUSTOM_VIDEO);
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
    private void initApi() {
        mMyVideoListApi = new MyVideoListApi(this);
        mBuyActionApi = new BuyActionApi(this);
        mAddHeartApi = new AddHeartApi(this);
        mMyFileListApi = new MyFileListApi(this);
        mMyDownloadApi = new MyDownloadApi(this);
    }

    private void initRecyclerView() {
        setRecyclerViewLayoutManager();

        mCustomVideoAdapter = new CustomVideoAdapter(this, mUnityCommon);
        rv_buying_list.setAdapter(mCustomVideoAdapter);
        // The first list load is always sorted by time.
        mOrderBy = TIME_SORT;
        initVrContentsApiStart(mOrderBy);
    }

    private void initSwipeRefresh() {
        layout_swipe_refresh.setColorSchemeColors(Color.parseColor("#ee3143"));
        layout_swipe_refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The swipe spinner stops at once; setList shows its own progress until the
                // download DB has been re-read. The list then reloads from page one in the current
                // sort order.
                layout_swipe_refresh.setRefreshing(false);
                String orderBy = mReqMyVideoList == null ? TIME_SORT : mReqMyVideoList.orderby;
                setList(false, orderBy);
            }
        });
    }

    /**
     * Starts a fresh list request. Paging is reset, and scroll loading stays off until the first
     * page arrives. limit "0" marks the first page, which setMyVideoListApi checks before treating
     * an empty result as an empty list. Each later page adds LIST_OFFSET to limit.
     */
    private void initVrContentsApiStart(String orderby) {
        mCurrentPage = 1;
        mPageMax = -1;
        mOldPage = -1;
        setRvScroll(false);

        mReqMyVideoList = mMyVideoListApi.getReqMyVideoList();
        mReqMyVideoList.vm_idx = mPref.getString("vm_idx");
        mReqMyVideoList.orderby = orderby;
        mReqMyVideoList.limit = "0";
        mReqMyVideoList.offset = LIST_OFFSET;
        mReqMyVideoList.cate_code = "freepass";
        mMyVideoListApi.start(mReqMyVideoList, true);
    }

    /**
     * mPageMax is the total count divided by 20, rounded up. For example, 45 gives 2 remainder 5,
     * so 3 pages; 40 gives 2. A total under 20 gives 0, so no further page is ever requested.
     */
    private void setListData(ArrayList<MyVideoData> newItems) {
        setRvScroll(false);
        ArrayList<MyVideoData> array = mCustomVideoAdapter.getArray();
        int offset = Integer.parseInt(LIST_OFFSET);
        if (mMyVideoListApi.mTotalCnt < offset) {
            mPageMax = 0;
        } else {
            mPageMax = mMyVideoListApi.mTotalCnt / offset;
            if (mMyVideoListApi.mTotalCnt % offset != 0) {
                mPageMax = mPageMax + 1;
            }
        }

        // Clears the "more" flag on the old last row before new rows are added, so only the final
        // row carries it.
        if (array.size() > 0) {
            array.get(array.size() - 1).more = false;
        }

        if (mCurrentPage == 1) {
            mCustomVideoAdapter.initItemList(newItems);
        } else {
            mCustomVideoAdapter.addItemList(newItems);
        }

        // The new last row gets the "more" flag only while pages remain.
        if (mCurrentPage < mPageMax) {
            array.get(array.size() - 1).more = true;
        }

        mCustomVideoAdapter.notifyDataSetChanged();
        // Trace with 45 items: page 1 arrives, mCurrentPage becomes 2 and loading is on. setPage
        // requests limit 20, and mCurrentPage becomes 3. Then setPage requests limit 40; since 3 <
        // 3 fails, loading is not re-enabled.
        if (mCurrentPage < mPageMax) {
            mCurrentPage++;
            setRvScroll(true);
        }
    }

    /**
     * Replaces every scroll listener with one whose enable flag is fixed. Calling it with false
     * therefore turns scroll loading off.
     */
    private void setRvScroll(final boolean enable) {
        rv_buying_list.clearOnScrollListeners();
        rv_buying_list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                if (enable) {
                    setPage(recyclerView);
                }
            }
        });
    }

    /**
     * The end is reached when the first visible position plus the child count equals the item
     * count. mOldPage < mCurrentPage lets the many scroll events that fire before a response
     * trigger only one request per page.
     */
    private void setPage(RecyclerView recyclerView) {
        int visibleItemCount = recyclerView.getChildCount();
        int totalItemCount = mLayoutManager.getItemCount();
        int pastVisibleItems = mLayoutManager.findFirstVisibleItemPosition();
        if (totalItemCount > 0) {
            if ((pastVisibleItems + visibleItemCount) == totalItemCount) {
                if (mOldPage < mCurrentPage) {
                    mOldPage = mCurrentPage;
                    int limit = Integer.parseInt(mReqMyVideoList.limit) + Integer.parseInt(LIST_OFFSET);
                    mReqMyVideoList.limit = String.valueOf(limit);
                    mMyVideoListApi.start(mReqMyVideoList, false);
                }
            }
        }
    }

    /**
     * RecyclerView 초기화
     */
    public void setRecyclerViewLayoutManager() {
        // When a manager is replaced, the first completely visible position is kept so the list
        // does not jump. On the first call there is no manager, and it scrolls to 0.
        int listState = 0;
        if (rv_buying_list.getLayoutManager() != null) {
            listState = ((LinearLayoutManager) rv_buying_list.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        }

        mLayoutManager = new LinearLayoutManager(this);
        rv_buying_list.setLayoutManager(mLayoutManager);
        rv_buying_list.scrollToPosition(listState);
    }

    @Override
    public void getNetworkData(JSONObject json, String apiName, BaseObj reqData, String code, String message) {
        // Responses with any other API name are ignored. "my_filelist;download" is the name the
        // download response arrives under.
        if ("my_video".equals(apiName)) {
            setMyVideoListApi(json, code, message);
        } else if ("buy_action".equals(apiName)) {
            setBuyActionApi(json, reqData, code, message);
        } else if ("add_heart".equals(apiName)){
            setAddHeartApi(json, reqData, code, message);
        } else if ("language".equals(apiName)) {
            setLanguageApi(json, reqData);
        } else if ("my_filelist".equals(apiName)) {
            setMyFileListApi(json, reqData, code, message);
        } else if ("my_filelist;download".equals(apiName)) {
            setMyDownloadApi(json, code, message);
        }
    }

    /**
     * Even a successful request with no files leaves the drawer locked and closed. The drawer is
     * unlocked only to open it; the listener set in initFileListMenu locks it again on close.
     */
    private void setMyFileListApi(JSONObject json, BaseObj reqData, String code, String message) {
        ArrayList<MyFileListData> data = mMyFileListApi.getData(json, reqData);
        if (data.size() > 0) {
            tv_vv_title.setText(data.get(0).vv_title);
            mMyFileListAdapter.initItemList(data);
            mMyFileListAdapter.notifyDataSetChanged();
            drawer_layout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, layout_file_list_menu);
            drawer_layout.openDrawer(layout_file_list_menu);
        }

        // A network popup appears only when no JSON came back, separately from the data check
        // above.
        if (json == null) {
            showNetworkPopup(code, message);
        }
    }

    private void setLanguageApi(JSONObject json, BaseObj reqData) {
        mBaseLangApi.getData(json, reqData);
        createData();
        setMenuCheck(Const.CUSTOM_VIDEO);
    }

    /**
     * getData receives the vv_idx list read from DownloadDB, which is refreshed before each new
     * list request.
     */
    private void setMyVideoListApi(JSONObject json, String code, String message) {
        ArrayList<MyVideoData> data = mMyVideoListApi.getData(json, mDownloadIdxList);
        if (data.size() > 0) {
            layout_no_wifi.setVisibility(View.GONE);
            layout_no_list.setVisibility(View.GONE);
            setListData(data);
        } else {
            // An empty first page shows either the no-network view or the empty-list view,
            // depending on connectivity, and clears the rows. An empty later page changes nothing;
            // mOldPage already equals mCurrentPage, so setPage requests nothing more.
            if (mReqMyVideoList.limit.equals("0")) {
                boolean connectCheck = Util.getNetworkConnect(this);
                if (!connectCheck) {
                    layout_no_wifi.setVisibility(View.VISIBLE);
                    layout_no_list.setVisibility(View.GONE);
                } else {
                    layout_no_wifi.setVisibility(View.GONE);
                    layout_no_list.setVisibility(View.VISIBLE);
                }

                mCustomVideoAdapter.getArray().clear();
                mCustomVideoAdapter.notifyDataSetChanged();
            }
        }

        if (json == null) {
            showNetworkPopup(code, message);
        }
    }

    /**
     * The popup is chosen by the state sent in the request: 2D for NORMAL_PLAY, VR for VR_PLAY and
     * VR_PLAY_SERIES. Other states show nothing. A null response shows the network popup.
     */
    private void setBuyActionApi(JSONObject json, BaseObj reqData, String code, String message) {
        BuyActionApi.RespBuyAction data = mBuyActionApi.getData(json);
        BuyActionApi.ReqBuyAction reqBuyAction = (BuyActionApi.ReqBuyAction) reqData;
        if (data != null) {
            if (reqBuyAction.state == BuyActionApi.NORMAL_PLAY) {
                mCustomVideoAdapter.show2dModePopUp(data);
            } else if (reqBuyAction.state == BuyActionApi.VR_PLAY || reqBuyAction.state == BuyActionApi.VR_PLAY_SERIES) {
                // A file picked from the file list forces vf_cnt to "1" before the popup reads it.
                if (reqBuyAction.state == BuyActionApi.VR_PLAY_SERIES) {
                    data.vf_cnt = "1";
                }
                mCustomVideoAdapter.showVrPopUp(data);
            }
        } else {
            showNetworkPopup(code, message);
        }
    }

    /**
     * 즐겨찾기 데이터 설정
     */
    private void setAddHeartApi(JSONObject json, BaseObj reqData, String code, String message) {
        // heartState is the state before the toggle, so the row flips to the opposite value. The
        // MyVideoData carried in the request is changed in place, and the whole list is redrawn.
        String showToastMsg = "";
        if (json != null) {
            AddHeartApi.ReqAddHeart reqAddHeart = (AddHeartApi.ReqAddHeart)reqData;
            MyVideoData myVideoData = reqAddHeart.myVideoData;
            if (reqAddHeart.heartState){
                // 즐겨찾기 등록 상태일때(빈 하트로 변경)
                myVideoData.heart = "0";
                showToastMsg = mLang.get(143);
            } else {
                // 즐겨찾기 해제 상태일때(붉은 하트로 변경)
                myVideoData.heart = "1";
                showToastMsg = mLang.get(142);
            }
            mCustomVideoAdapter.notifyDataSetChanged();
            showToast(showToastMsg);
        } else {
            showNetworkPopup(code, message);
        }
    }

    /**
     * Requests started through these entry points still answer through getNetworkData.
     */
    public void startAddHeartApi(AddHeartApi.ReqAddHeart reqAddHeart){
        mAddHeartApi.start(reqAddHeart);
    }

    public AddHeartApi getAddHeartApi(){
        return mAddHeartApi;
    }

    @Override
    protected void onDestroy() {
        // The null checks are needed because init() may never have run, for example when the
        // language check failed or the activity closed before the DB read ended.
        serviceFinishCheck();
        destroyActivityFinishReceiver();

        if (mMyVideoListApi != null) {
            mMyVideoListApi.stopNetworkThread();
        }

        if (mBuyActionApi != null) {
            mBuyActionApi.stopNetworkThread();
        }

        if (mAddHeartApi != null) {
            mAddHeartApi.stopNetworkThread();
        }

        if (mMyFileListApi != null) {
            mMyFileListApi.stopNetworkThread();
        }

        if (mMyDownloadApi != null) {
            mMyDownloadApi.stopNetworkThread();
        }

        if (mCustomVideoActivityReceiver != null) {
            unregisterReceiver(mCustomVideoActivityReceiver);
            mCustomVideoActivityReceiver = null;
        }

        super.onDestroy();
    }

    public void startBuyActionApi(BuyActionApi.ReqBuyAction reqBuyAction) {
        mBuyActionApi.start(reqBuyAction, true);
    }

    public BuyActionApi getBuyActionApi() {
        return mBuyActionApi;
    }

    /**
     * The title row toggles the sort panel, opening it when hidden. Each sort row hands its own id
     * to setSortLayout.
     */
    public void onClickSort(View view) {
        switch (view.getId()) {
            case R.id.layout_day_sort:
                setSortLayout(R.id.layout_day_sort);
                break;
            case R.id.layout_name_sort:
                setSortLayout(R.id.layout_name_sort);
                break;
            case R.id.layout_size_sort:
                setSortLayout(R.id.layout_size_sort);
                break;
            case R.id.layout_title_click:
                setSortLayoutAnimation(mSortLayout.getVisibility() == View.GONE);
                break;
        }
    }

    /**
     * The sort panel closes 200 ms later in every case. If the chosen order equals the current
     * request's orderby, nothing reloads and the check marks stay as they are. Otherwise the check
     * mark moves and setList reloads from page one.
     */
    private void setSortLayout(int id) {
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

        mOrderBy = orderBy;

        if (orderBy.equals(mReqMyVideoList.orderby)) {
            return;
        }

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

        setList(false, orderBy);
    }

    /**
     * Runs on the worker thread started by setList. Each call builds a new list, so an empty DB
     * gives an empty, non-null list.
     */
    private void setDownloadDBDataList() {
        DownloadDB db = DownloadDB.getInstance(this);
        ArrayList<String> array = db.select_vv_idx_list();
        mDownloadIdxList = new ArrayList<>();
        if (array.size() > 0) {
            mDownloadIdxList.addAll(array);
        }
    }

    /**
     * Carries the chosen orderby from setList's worker thread to mDBDataHandler.
     */
    public class TempMsgData {
        public String orderby;
    }

    /**
     * init picks message what 1, which runs the full init(), or 0, which only restarts the list
     * request with orderby. That is why tempObj is null when init is true. Progress shown here is
     * hidden in the handler.
     */
    private void setList(final boolean init, final String orderby) {
        showProgress();
        final TempMsgData tempObj = init ? null : new TempMsgData();
        if (tempObj != null) {
            tempObj.orderby = orderby;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                setDownloadDBDataList();
                int what = init ? 1 : 0;
                Message msg = Message.obtain(mDBDataHandler, what, 0, 0, tempObj);
                mDBDataHandler.sendMessage(msg);
            }
        }).start();
    }

    @SuppressLint("HandlerLeak")
    public Handler mDBDataHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            hideProgress();
            if (msg.what == 1) {
                init();
            } else {
                TempMsgData tempObj = (TempMsgData) msg.obj;
                initVrContentsApiStart(tempObj.orderby);
            }
        }
    };

    @Override
    public void onBackPressed() {
        // startMyStorageActivity runs before the default back handling closes this screen.
        startMyStorageActivity();
        super.onBackPressed();
    }

    /**
     * The response is handled by setMyFileListApi, which fills and opens the file drawer.
     */
    public void setFileListMenu(String vv_idx) {
        mReqMyFileList = mMyFileListApi.getReqMyFileList();
        mReqMyFileList.vm_idx = mPref.getString("vm_idx");
        mReqMyFileList.vv_idx = vv_idx;
        mMyFileListApi.start(mReqMyFileList, true);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While the file drawer is open, back closes it and skips super.onKeyDown.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (drawer_layout != null) {
                if (drawer_layout.isDrawerOpen(layout_file_list_menu)) {
                    drawer_layout.closeDrawer(layout_file_list_menu);
                    return false;
                }
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * The drawer starts locked closed, so it cannot be swiped open. setMyFileListApi unlocks it
     * only to open it, and onDrawerClosed locks it again.
     */
    private void initFileListMenu() {
        btn_close = (Button) findViewById(R.id.btn_close);
        btn_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (drawer_layout.isDrawerOpen(layout_file_list_menu)) {
                    drawer_layout.closeDrawer(layout_file_list_menu);
                }
            }
        });

        drawer_layout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, layout_file_list_menu);
        drawer_layout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerClosed(View drawerView) {
                drawer_layout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, layout_file_list_menu);
                super.onDrawerClosed(drawerView);
            }
        });

        // This keeps the scroll position in the same way as setRecyclerViewLayoutManager.
        int listState = 0;
        if (rv_file_list.getLayoutManager() != null) {
            listState = ((LinearLayoutManager) rv_file_list.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        }

        mFileListLayoutManager = new LinearLayoutManager(this);
        rv_file_list.setLayoutManager(mFileListLayoutManager);
        rv_file_list.scrollToPosition(listState);

        mMyFileListAdapter = new MyFileListAdapter(this);
        rv_file_list.setAdapter(mMyFileListAdapter);
    }

    /**
     * Each non-empty result is broadcast to the "jp.ixvito.vrmeplus.DownloadService" action,
     * limited to this package, with insert_list set, and a toast confirms it. A null JSON shows
     * the network popup.
     */
    private void setMyDownloadApi(JSONObject json, String code, String message) {
        ArrayList<DownloadData> data = mMyDownloadApi.getData(json);
        if (data.size() > 0) {
            Intent intent = new Intent("jp.ixvito.vrmeplus.DownloadService");
            intent.setPackage(getPackageName());
            intent.putExtra("dlDataList", data);
            intent.putExtra("insert_list", true);
            sendBroadcast(intent);
            showToast(mLang.get(144));
        }

        if (json == null) {
            showNetworkPopup(code, message);
        }
    }

    /**
     * Responses arrive as "my_filelist;download" in getNetworkData.
     */
    public void startMyDownloadApi(MyDownloadApi.ReqMyDownload reqMyDownload) {
        mMyDownloadApi.start(reqMyDownload, true);
    }

    public MyDownloadApi getMyDownloadApi() {
        return mMyDownloadApi;
    }

    /**
     * Closes only the file list drawer.
     */
    public void closeDrawer() {
        drawer_layout.closeDrawer(layout_file_list_menu);
    }
}
