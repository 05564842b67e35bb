/*
 * Shows the user's purchased videos ("buy_list") as a paged RecyclerView, with pull-to-refresh,
 * sort choices, a side drawer that lists one video's files, and handlers for buy, heart, file-list
 * and download responses. Setup starts in createData, which runs at once when checkLanguageApi
 * returns true, or from setLanguageApi once the "language" response arrives. setList loads the
 * downloaded video ids off the main thread and then hands control to mDBDataHandler, which either
 * builds the screen through init() or reloads the list. Every network reply comes back through
 * getNetworkData and is routed by API name. Paging state lives in mCurrentPage, mPageMax, mOldPage
 * and mReqMyVideoList.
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
import jp.ixvito.vrmeplus.adapter.MyFileListAdapter;
import jp.ixvito.vrmeplus.adapter.MyFileListData;
import jp.ixvito.vrmeplus.adapter.MyVideoData;
import jp.ixvito.vrmeplus.adapter.VideoListAdapter;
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
 * 视频列表
 */
public class VideoListActivity extends BaseActivity implements NetworkCommonData.NetworkInterface {
    /**
     * 名称排序
     */
    private final String NAME_SORT = "1";
    /**
     * 时间排序
     */
    private final String TIME_SORT = "2";
    /**
     * 大小排序
     */
    private final String SIZE_SORT = "3";
    /**
     * 排序
     **/
    private String mOrderBy = "";
    /**
     * 列表数量
     */
    private final String LIST_OFFSET = "20";
    /**
     * 现在页数
     */
    private int mCurrentPage;
    /**
     * 最大页数
     */
    private int mPageMax;
    /**
     * 上一页
     */
    private int mOldPage;

    /**
     * Registered in initData and unregistered in onDestroy. It applies heart and download-start
     * changes that arrive by broadcast.
     */
    private VideoListActivityReceiver mVideoListActivityReceiver;

    private MyVideoListApi mMyVideoListApi;
    /**
     * The live list request. setPage raises its limit page by page, and swipe refresh reads its
     * orderby back.
     */
    private MyVideoListApi.ReqMyVideoList mReqMyVideoList;
    private BuyActionApi mBuyActionApi;
    private AddHeartApi mAddHeartApi;
    private MyFileListApi mMyFileListApi;
    private MyFileListApi.ReqMyFileList mReqMyFileList;
    private MyDownloadApi mMyDownloadApi;

    private UnityCommon mUnityCommon;

    /**
     * Purchased-video list. Its scroll listener is swapped by setRvScroll to turn paging on and
     * off.
     */
    private RecyclerView rv_buying_list;
    private LinearLayoutManager mLayoutManager;
    private VideoListAdapter mVideoListAdapter;
    private SwipeRefreshLayout layout_swipe_refresh;
    private LinearLayout layout_no_list;
    private RelativeLayout layout_no_wifi;

    private LinearLayout layout_file_list_menu;
    private TextView tv_vv_title;
    private Button btn_close;
    private TextView tv_no_wifi;
    private RecyclerView rv_file_list;
    private LinearLayoutManager mFileListLayoutManager;
    private MyFileListAdapter mMyFileListAdapter;
    /**
     * Ids of videos found in DownloadDB. setList reloads it before each list request, and it is
     * passed to MyVideoListApi.getData with every response.
     */
    private ArrayList<String> mDownloadIdxList;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_video_list);
        MLog.d(TAG, "onCreate");
        // If the check fails, nothing is built here. setLanguageApi calls createData once the
        // language data has been parsed.
        if (checkLanguageApi()) createData();
    }


    /**
     * Order matters: initData creates mUnityCommon before setList, because init() later passes it
     * to VideoListAdapter. Views and adapters only exist once the handler has run init(), so
     * initBtnLocalVr is the only step here that touches a view.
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
        App.mMenuIndex = Const.VIDEO_LIST;
        super.onResume();
        MLog.d(TAG, "onResume");
        setMenuCheck(Const.VIDEO_LIST);
        finish_FLAG_ACTIVITY_REORDER_TO_FRONT();
        vmIdxCheck();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Passing 0 for both animations turns off the transition animation when leaving this
        // screen.
        this.overridePendingTransition(0, 0);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Each extra is acted on independently. The heart update runs on every intent, with
        // whatever vv_idx and heart values are present.
        if (intent != null) {
            // 更新列表
            if (intent.getBooleanExtra("unity_intro", false)) setRefreshList();
            // 下载按钮禁用
            if (intent.getBooleanExtra("download_btn_disable", false)) {
                setRefreshBtn(intent.getStringExtra("vv_idx"));
            }
            // 喜欢
            setRefreshFavorite(intent.getStringExtra("vv_idx"), intent.getStringExtra("heart"));
        }
    }

    /**
     * 设置喜欢显示
     */
    private void setRefreshFavorite(String vv_idx, String heart) {
        // Only the first row whose vv_idx matches is updated, and only that row is redrawn.
        ArrayList<MyVideoData> array = mVideoListAdapter.getArray();
        for (int i = 0, ii = array.size(); i < ii; i++) {
            MyVideoData data = array.get(i);
            if (data.vv_idx.equals(vv_idx)) {
                data.heart = heart;
                mVideoListAdapter.notifyItemChanged(i);
                break;
            }
        }
    }


    /**
     * 更新下载按钮状态
     */
    public void setRefreshBtn(String vv_idx) {
        // Marks the first matching row's download as disabled and redraws just that row.
        // VideoListActivityReceiver.downloadStart does the same for broadcasts.
        ArrayList<MyVideoData> array = mVideoListAdapter.getArray();
        for (int i = 0, ii = array.size(); i < ii; i++) {
            MyVideoData data = array.get(i);
            if (data.vv_idx.equals(vv_idx)) {
                data.downState = MyVideoData.DL_Disabled;
                mVideoListAdapter.notifyItemChanged(i);
                break;
            }
        }
    }

    private void setRefreshList() {
        // Shows the empty-list view when the adapter holds no rows and hides it otherwise. The
        // whole list is then redrawn.
        int listCount = mVideoListAdapter.getArray().size();
        int listVisibility = (listCount > 0) ? View.GONE : View.VISIBLE;
        layout_no_list.setVisibility(listVisibility);
        mVideoListAdapter.notifyDataSetChanged();
    }

    /**
     * Runs once, from mDBDataHandler after the first download-id load. initRecyclerView fires the
     * first list request, so initApi must come first, and initView must come before the calls that
     * use its views.
     */
    private void init() {
        initApi();
        initView();
        initRecyclerView();
        initSwipeRefresh();
        initFileListMenu();
    }

    private void initData() {
        // UnityCommon is created here rather than in init() so it exists before the adapter that
        // receives it.
        mUnityCommon = new UnityCommon(this);

        mVideoListActivityReceiver = new VideoListActivityReceiver();
        // Listens only for the "jp.ixvito.vrmeplus.VideoListActivity" action; onReceive then
        // checks its boolean extras.
        registerReceiver(mVideoListActivityReceiver, new IntentFilter("jp.ixvito.vrmeplus.VideoListActivity"));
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
        tv_no_wifi.setText(mLang.get(105));

        TextView tv_video_list = (TextView) findViewById(R.id.tv_video_list);
        tv_video_list.setText(mLang.get(151));
        TextView tv_no_list = (TextView) findViewById(R.id.tv_no_list);
        tv_no_list.setText(mLang.get(14));

        initSortLayout();
    }

    /**
     * 本地VR按钮设置
     */
    private void initBtnLocalVr() {
        Button btn_local_vr = (Button) findViewById(R.id.btn_local_vr);
        btn_local_vr.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The VR intro dialog opens only when the gyro sensor check returns true.
                // Otherwise the tap does nothing here.
                boolean gyroCheck = Util.gyroSensorCheck(VideoListActivity.this);
                if (gyroCheck) showVrPopUp();
            }
        });
    }

    /**
     * VR弹窗
     */
    private void showVrPopUp() {
        final VrIntroDialog dlg = new VrIntroDialog(this);
        Button btnVr = dlg.getBtnVr();
        // The VR button closes the dialog and then enters native VR with VIDEO_LIST as the source
        // screen. The close button only dismisses.
        btnVr.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dlg.dismiss();
                mUnityCommon.nativeVRIn(Const.VIDEO_LIST);
            }
        });
        Button btnClose = dlg.getBtnClose();
        btnClose.setOnClickListener(new View.OnClickListener() {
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
        mVideoListAdapter = new VideoListAdapter(this, mUnityCommon);
        rv_buying_list.setAdapter(mVideoListAdapter);

        // The first load always sorts by time, whatever mOrderBy held before.
        mOrderBy = TIME_SORT;
        initVrContentsApiStart(mOrderBy);
    }

    /**
     * SwipeRefresh
     */
    private void initSwipeRefresh() {
        layout_swipe_refresh.setColorSchemeColors(Color.parseColor("#ee3143"));
        layout_swipe_refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner is hidden at once; showProgress in setList covers the reload
                // instead. The current sort is kept across the refresh.
                layout_swipe_refresh.setRefreshing(false);
                // This falls back to TIME_SORT when no list request has been made yet.
                String orderby = (mReqMyVideoList == null) ? TIME_SORT : mReqMyVideoList.orderby;
                setList(false, orderby);
            }
        });
    }

    /**
     * Starts a fresh list from page 1. mPageMax and mOldPage are set to -1 so the setPage guard
     * mOldPage < mCurrentPage holds for the first page. Scroll paging stays off until setListData
     * confirms that another page exists.
     */
    private void initVrContentsApiStart(String orderby) {
        mCurrentPage = 1;
        mPageMax = -1;
        mOldPage = -1;
        setRvScroll(false);


        mReqMyVideoList = mMyVideoListApi.getReqMyVideoList();
        mReqMyVideoList.vm_idx = mPref.getString("vm_idx");
        mReqMyVideoList.orderby = orderby;
        // limit starts at "0" and setPage adds LIST_OFFSET to it for each page, so for later pages
        // it moves through "20", "40" and so on. The "0" value is how setMyVideoListApi recognises
        // a first-page response.
        mReqMyVideoList.limit = "0";
        mReqMyVideoList.offset = LIST_OFFSET;
        mReqMyVideoList.cate_code = "buy_list";
        mMyVideoListApi.start(mReqMyVideoList, true);
    }

    private void setListData(ArrayList<MyVideoData> arrayList) {
        // Paging is switched off while rows are merged, so scrolling cannot request another page
        // mid-update.
        setRvScroll(false);

        ArrayList<MyVideoData> array = mVideoListAdapter.getArray();

        int pageSize = Integer.parseInt(LIST_OFFSET);

        // 页数设定
        if (mMyVideoListApi.mTotalCnt < pageSize) {
            mPageMax = 0;
        } else {
            int value = mMyVideoListApi.mTotalCnt / pageSize;
            mPageMax = (mMyVideoListApi.mTotalCnt % pageSize != 0) ? value + 1 : value;
        }
        // 取消页脚
        if (array.size() > 0) array.get(array.size() - 1).more = false;

        // 添加列表
        // Page 1 replaces the list and later pages append to it. The footer on the old last row
        // was cleared just above, so only the new last row can carry one. arrayList is never empty
        // here, because setMyVideoListApi calls this only when cnt > 0.
        if (mCurrentPage == 1) {
            mVideoListAdapter.initItemList(arrayList);
        } else {
            mVideoListAdapter.addItemList(arrayList);
        }

        // 还有下一页时在列表末尾显示页脚
        if (mCurrentPage < mPageMax) array.get(array.size() - 1).more = true;
        mVideoListAdapter.notifyDataSetChanged();

        // With 45 items, page 1 leaves mCurrentPage at 2 with paging on, and page 2 leaves it at
        // 3. On page 3 the check 3 < 3 fails, so paging stays off from the setRvScroll(false)
        // above.
        if (mCurrentPage < mPageMax) {
            mCurrentPage++;
            setRvScroll(true);
        }
    }

    /**
     * 设置列表滚动监听
     */
    private void setRvScroll(final boolean enable) {
        // The enable flag is fixed when the listener is added, and it replaces the earlier one.
        // Only a listener added with true calls setPage.
        rv_buying_list.clearOnScrollListeners();
        rv_buying_list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (enable) setPage(recyclerView);
            }
        });
    }

    /**
     * 最底部设置分页
     */
    private void setPage(RecyclerView recyclerView) {
        // Fires only when the last adapter item is on screen. For example, 8 children with first
        // visible 12 against 20 items gives 12 + 8 = 20.
        int visibleItemCount = recyclerView.getChildCount();
        int totalItemCount = mLayoutManager.getItemCount();
        int firstVisibleItem = mLayoutManager.findFirstVisibleItemPosition();

        // mOldPage records the page already requested. Further scroll events cannot send a
        // duplicate request until setListData advances mCurrentPage.
        if (totalItemCount > 0 && (firstVisibleItem + visibleItemCount == totalItemCount) && mOldPage < mCurrentPage) {
            mOldPage = mCurrentPage;
            int limit = Integer.parseInt(mReqMyVideoList.limit);
            int offset = Integer.parseInt(LIST_OFFSET);
            // Moves the start of the next request forward by one page, e.g. "0" to "20". The same
            // request object is reused, so orderby and vm_idx carry over.
            mReqMyVideoList.limit = String.valueOf(limit + offset);
            mMyVideoListApi.start(mReqMyVideoList, false);
        }
    }

    // 刷新列表布局
    public void setRecyclerViewLayoutManager() {
        // Keeps the first fully visible row when a new layout manager replaces the old one. On the
        // first call no manager exists yet, so the list starts at position 0.
        int scrollPosition = 0;
        if (rv_buying_list.getLayoutManager() != null) {
            scrollPosition = ((LinearLayoutManager) rv_buying_list.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        }

        // setPage reads counts and positions from mLayoutManager, so it must be the manager that
        // is actually attached to rv_buying_list.
        mLayoutManager = new LinearLayoutManager(this);
        rv_buying_list.setLayoutManager(mLayoutManager);
        rv_buying_list.scrollToPosition(scrollPosition);
    }

    @Override
    public void getNetworkData(JSONObject jsonObj, String apiName, BaseObj obj, String code, String message) {
        // Each reply is routed by the API name string. Names not listed here are ignored.
        if ("my_video".equals(apiName)) {
            setMyVideoListApi(jsonObj, code, message);
        } else if ("buy_action".equals(apiName)) {
            setBuyActionApi(jsonObj, obj, code, message);
        } else if ("add_heart".equals(apiName)) {
            setAddHeartApi(jsonObj, obj, code, message);
        } else if ("language".equals(apiName)) {
            setLanguageApi(jsonObj, obj);
        } else if ("my_filelist".equals(apiName)) {
            setMyFileListApi(jsonObj, obj, code, message);
        } else if ("my_filelist;download".equals(apiName)) {
            setMyDownloadApi(jsonObj, code, message);
        }
    }

    private void setMyFileListApi(JSONObject jsonObj, BaseObj obj, String code, String message) {
        ArrayList<MyFileListData> fileListArray = mMyFileListApi.getData(jsonObj, obj);
        // Only a non-empty file list fills the drawer. Its title comes from the first entry.
        if (fileListArray.size() > 0) {
            tv_vv_title.setText(fileListArray.get(0).vv_title);

            mMyFileListAdapter.initItemList(fileListArray);
            mMyFileListAdapter.notifyDataSetChanged();

            // The drawer is normally locked closed. It is unlocked just long enough to open it
            // here, and the listener in initFileListMenu locks it again on close.
            drawer_layout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, layout_file_list_menu);
            drawer_layout.openDrawer(layout_file_list_menu);
        }
        // A null JSON object is treated as a failed call, and the error popup is shown with the
        // code and message from the network layer.
        if (jsonObj == null) showNetworkPopup(code, message);
    }

    private void setLanguageApi(JSONObject jsonObj, BaseObj obj) {
        mBaseLangApi.getData(jsonObj, obj);
        // This is the second entry into setup when checkLanguageApi returned false in onCreate.
        // The menu check is set again here because onResume has already run.
        createData();
        setMenuCheck(Const.VIDEO_LIST);
    }

    private void setMyVideoListApi(JSONObject jsonObj, String code, String message) {
        ArrayList<MyVideoData> arrayList = mMyVideoListApi.getData(jsonObj, mDownloadIdxList);
        int cnt = arrayList.size();
        if (cnt > 0) {
            layout_no_wifi.setVisibility(View.GONE);
            layout_no_list.setVisibility(View.GONE);
            // Any non-empty page hides both placeholder views before the rows are merged.
            setListData(arrayList);
        } else {
            // An empty reply to a later page (limit not "0") leaves the existing rows untouched.
            // Only an empty first page clears the list and picks a placeholder. The no-wifi view
            // is used when Util reports no network connection, and the no-list view otherwise.
            if (mReqMyVideoList.limit.equals("0")) {
                if (!Util.getNetworkConnect(this)) {
                    layout_no_wifi.setVisibility(View.VISIBLE);
                    layout_no_list.setVisibility(View.GONE);
                } else {
                    layout_no_wifi.setVisibility(View.GONE);
                    layout_no_list.setVisibility(View.VISIBLE);
                }

                mVideoListAdapter.getArray().clear();
                mVideoListAdapter.notifyDataSetChanged();
            }
        }
        if (jsonObj == null) showNetworkPopup(code, message);
    }

    /**
     * 购买设置 Api
     */
    private void setBuyActionApi(JSONObject jsonObj, BaseObj obj, String code, String message) {
        BuyActionApi.RespBuyAction data = mBuyActionApi.getData(jsonObj);
        BuyActionApi.ReqBuyAction req = (BuyActionApi.ReqBuyAction) obj;
        if (data != null) {
            // The state sent in the request decides the popup: NORMAL_PLAY opens the 2D popup, and
            // both VR states open the VR popup. Any other state does nothing.
            if (req.state == BuyActionApi.NORMAL_PLAY) {
                mVideoListAdapter.show2dModePopUp(data);
            } else if (req.state == BuyActionApi.VR_PLAY || req.state == BuyActionApi.VR_PLAY_SERIES) {
                if (req.state == BuyActionApi.VR_PLAY_SERIES) {
                    // For a series, vf_cnt is overwritten with "1" before the VR popup reads the
                    // response.
                    data.vf_cnt = "1";
                }
                mVideoListAdapter.showVrPopUp(data);
            }
        } else {
            // A null parsed response shows the network error popup instead of a play popup.
            showNetworkPopup(code, message);
        }
    }

    private void setAddHeartApi(JSONObject jsonObj, BaseObj obj, String code, String message) {
        if (jsonObj != null) {
            AddHeartApi.ReqAddHeart req = (AddHeartApi.ReqAddHeart) obj;
            MyVideoData myVideoData = req.myVideoData;

            String toastText;
            // heartState holds the heart state before the call. true means the heart was on, so
            // the row is cleared to "0" with message 143. false sets "1" with message 142.
            if (req.heartState) {
                myVideoData.heart = "0";
                toastText = mLang.get(143);
            } else {
                myVideoData.heart = "1";
                toastText = mLang.get(142);
            }

            // The row object comes from the request itself, so the whole list is redrawn rather
            // than a single position.
            mVideoListAdapter.notifyDataSetChanged();
            showToast(toastText);
        } else {
            showNetworkPopup(code, message);
        }
    }

    public void startAddHeartApi(AddHeartApi.ReqAddHeart req) {
        mAddHeartApi.start(req);
    }

    public AddHeartApi getAddHeartApi() {
        return mAddHeartApi;
    }

    @Override
    protected void onDestroy() {
        // Each API exists only if init() ran. If setup never completed, the null checks skip them.
        serviceFinishCheck();
        destroyActivityFinishReceiver();

        if (mMyVideoListApi != null) mMyVideoListApi.stopNetworkThread();
        if (mBuyActionApi != null) mBuyActionApi.stopNetworkThread();
        if (mAddHeartApi != null) mAddHeartApi.stopNetworkThread();
        if (mMyFileListApi != null) mMyFileListApi.stopNetworkThread();
        if (mMyDownloadApi != null) mMyDownloadApi.stopNetworkThread();
        if (mVideoListActivityReceiver != null) {
            // Nulling the field after unregistering keeps a second pass from unregistering the
            // same receiver again.
            unregisterReceiver(mVideoListActivityReceiver);
            mVideoListActivityReceiver = null;
        }

        super.onDestroy();
    }

    public void startBuyActionApi(BuyActionApi.ReqBuyAction req) {
        mBuyActionApi.start(req, true);
    }

    public BuyActionApi getBuyActionApi() {
        return mBuyActionApi;
    }


    /**
     * sort拉取事件
     */
    public void onClickSort(View v) {
        int id = v.getId();
        // Day, name and size rows go to setSortLayout. The title row only toggles the sort panel
        // open or closed, and any other id is ignored.
        int viewId = -1;
        if (id == R.id.layout_day_sort) {
            viewId = R.id.layout_day_sort;
        } else if (id == R.id.layout_name_sort) {
            viewId = R.id.layout_name_sort;
        } else if (id == R.id.layout_size_sort) {
            viewId = R.id.layout_size_sort;
        } else if (id == R.id.layout_title_click) {
            setSortLayoutAnimation(mSortLayout.getVisibility() == View.GONE);
            return;
        } else {
            return;
        }
        setSortLayout(viewId);
    }

    private void setSortLayout(int id) {
        // The sort panel closes 200 ms after the tap, on the main thread's Handler.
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
        // Picking the sort already used by the current request changes nothing on screen and sends
        // no request.
        if (orderBy.equals(mReqMyVideoList.orderby)) {
            return;
        }

        // All three check marks are hidden first so that only the chosen sort shows one.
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
     * 设置下载列表数据
     */
    private void setDownloadDBDataList() {
        // A new list is built on each call and filled with a copy of the database result, so an
        // empty result leaves an empty, non-null list.
        ArrayList<String> dbList = DownloadDB.getInstance(this).select_vv_idx_list();
        mDownloadIdxList = new ArrayList<String>();
        if (dbList.size() > 0) mDownloadIdxList.addAll(dbList);
    }

    private void setList(final boolean mainLoading, final String orderby) {
        showProgress();

        // tempObj stays null on the first load, because the handler's what == 1 branch never reads
        // it.
        TempMsgData data = null;
        // 如果不是创建状态的排序
        if (!mainLoading) {
            data = new TempMsgData();
            data.orderby = orderby;
        }
        final TempMsgData tempObj = data;

        // The database is read on a worker thread. The result only reaches the UI through
        // mDBDataHandler, so the list request always starts after the download ids are loaded.
        new Thread(new Runnable() {
            @Override
            public void run() {
                setDownloadDBDataList();

                int what = (mainLoading) ? 1 : 0;
                Message msg = Message.obtain(mDBDataHandler, what, 0, 0, tempObj);
                mDBDataHandler.sendMessage(msg);
            }
        }).start();
    }

    @SuppressLint("HandlerLeak")
    public Handler mDBDataHandler = new Handler() {
        public void handleMessage(Message msg) {
            hideProgress();
            if (msg.what == 1) { // 是否首次启动
                // what == 1 comes only from setList(true, ""), which createData calls once.
                init();
            } else {
                TempMsgData tempObj = (TempMsgData) msg.obj;
                initVrContentsApiStart(tempObj.orderby);
            }
        }
    };

    /**
     * Carries the chosen sort code from setList, through the worker thread, to the handler.
     */
    public class TempMsgData {
        public String orderby;
    }

    @Override
    public void onBackPressed() {
        // The storage screen is started before super.onBackPressed finishes this activity.
        startMyStorageActivity();
        super.onBackPressed();
    }

    /**
     * Asks for the file list of one video. The reply reaches setMyFileListApi, which fills and
     * opens the drawer when the list is not empty.
     */
    public void setFileListMenu(String vv_idx) {
        mReqMyFileList = mMyFileListApi.getReqMyFileList();
        mReqMyFileList.vm_idx = mPref.getString("vm_idx");
        mReqMyFileList.vv_idx = vv_idx;
        mMyFileListApi.start(mReqMyFileList, true);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back with the file drawer open closes the drawer and returns without calling super.
        // Every other key, or back with the drawer shut, goes to super.onKeyDown.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && drawer_layout != null) {
            if (drawer_layout.isDrawerOpen(layout_file_list_menu)) {
                drawer_layout.closeDrawer(layout_file_list_menu);
                return false;
            } else {
                return super.onKeyDown(keyCode, event);
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    private void initFileListMenu() {
        btn_close = (Button) findViewById(R.id.btn_close);
        btn_close.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (drawer_layout.isDrawerOpen(layout_file_list_menu)) {
                    drawer_layout.closeDrawer(layout_file_list_menu);
                }
            }
        });

        // Locked closed so the drawer cannot be swiped open by hand. Only setMyFileListApi opens
        // it.
        drawer_layout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, layout_file_list_menu);
        drawer_layout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerClosed(View drawerView) {
                // Re-locks after each close, however the drawer was closed.
                drawer_layout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, layout_file_list_menu);
                super.onDrawerClosed(drawerView);
            }
        });

        // init RecycleView
        int scrollPosition = 0;
        // On the first call no layout manager is attached yet, so the file list starts at position
        // 0.
        if (rv_file_list.getLayoutManager() != null) {
            scrollPosition = ((LinearLayoutManager) rv_file_list.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        }
        mFileListLayoutManager = new LinearLayoutManager(this);
        rv_file_list.setLayoutManager(mFileListLayoutManager);
        rv_file_list.scrollToPosition(scrollPosition);

        mMyFileListAdapter = new MyFileListAdapter(this);
        rv_file_list.setAdapter(mMyFileListAdapter);
    }

    private void setMyDownloadApi(JSONObject jsonObj, String code, String message) {
        ArrayList<DownloadData> dlData = mMyDownloadApi.getData(jsonObj);
        // A non-empty download list is handed to the download service by broadcast, limited to
        // this app's package, with insert_list set to true. A toast then confirms it.
        if (dlData.size() > 0) {
            Intent intent = new Intent("jp.ixvito.vrmeplus.DownloadService");
            intent.setPackage(getPackageName());
            intent.putExtra("dlDataList", dlData);
            intent.putExtra("insert_list", true);
            sendBroadcast(intent);

            showToast(mLang.get(144));
        }
        if (jsonObj == null) showNetworkPopup(code, message);
    }

    public void startMyDownloadApi(MyDownloadApi.ReqMyDownload reqMyDownload) {
        mMyDownloadApi.start(reqMyDownload, true);
    }

    public MyDownloadApi getMyDownloadApi() {
        return mMyDownloadApi;
    }

    public class VideoListActivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // set_favorite_data is checked first. An intent that sets both flags only updates the
            // heart.
            boolean setFavoriteData = intent.getBooleanExtra("set_favorite_data", false);
            boolean downloadStart = intent.getBooleanExtra("download_start", false);
            if (setFavoriteData) {
                setFavorite(intent);
            } else if (downloadStart) {
                downloadStart(intent);
            }
        }

        /**
         * 设置喜欢
         */
        private void setFavorite(Intent intent) {
            String vv_idx = intent.getStringExtra("vv_idx");
            boolean state = intent.getBooleanExtra("state", false);
            ArrayList<MyVideoData> array = mVideoListAdapter.getArray();
            for (int i = 0, ii = array.size(); i < ii; i++) {
                MyVideoData data = array.get(i);
                if (data.vv_idx.equals(vv_idx)) {
                    // The boolean state extra becomes "1" or "0". A missing extra counts as false
                    // and clears the heart.
                    if (state) {
                        data.heart = "1";
                    } else {
                        data.heart = "0";
                    }
                    mVideoListAdapter.notifyItemChanged(i);
                    break;
                }
            }
        }

        /**
         * 开始下载
         */
        private void downloadStart(Intent intent) {
            String vv_idx = intent.getStringExtra("vv_idx");
            ArrayList<MyVideoData> array = mVideoListAdapter.getArray();
            for (int i = 0, ii = array.size(); i < ii; i++) {
                MyVideoData data = array.get(i);
                // 正在下载
                if (data.vv_idx.equals(vv_idx)) {
                    // The first matching row is marked download-disabled, the same change
                    // setRefreshBtn makes from an intent.
                    data.downState = MyVideoData.DL_Disabled;
                    mVideoListAdapter.notifyItemChanged(i);
                    break;
                }
            }
        }
    }

    /**
     * Closes the file drawer, and its close listener then locks it again.
     */
    public void closeDrawer() {
        drawer_layout.closeDrawer(layout_file_list_menu);
    }
}
