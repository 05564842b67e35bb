/*
 * Shows the member's favorite ("heart_list") videos as a paged, sortable list, with
 * pull-to-refresh, a side drawer listing a video's files for download, and a button into VR mode.
 * Setup runs createData either from onCreate or, once the "language" response arrives, from
 * setLanguageApi. setList then reads the downloaded vv_idx list on a worker thread and posts to
 * mDBDataHandler, which either builds everything through init() or restarts the list request.
 * Every API object reports back through getNetworkData, which dispatches on apiName. The adapter's
 * array is shared state: pages, heart deletions, new intents and broadcasts all change it in
 * place.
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
import jp.ixvito.vrmeplus.adapter.FavoriteAdapter;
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
 * Each API object in initApi is built with this activity, so their responses arrive here through
 * getNetworkData.
 */
public class FavoriteActivity extends BaseActivity implements NetworkCommonData.NetworkInterface {

    private MyVideoListApi mMyVideoListApi;
    private BuyActionApi mBuyActionApi;
    private AddHeartApi mAddHeartApi;
    private MyFileListApi mMyFileListApi;
    private MyDownloadApi mMyDownloadApi;

    private UnityCommon mUnityCommon;

    /**
     * One request object is reused across pages. initVrContentsApiStart resets it, setPage grows
     * its limit, swipe refresh reads its orderby and setSortLayout compares against it. It stays
     * null until the first list request.
     */
    private MyVideoListApi.ReqMyVideoList mReqMyVideoList;
    private MyFileListApi.ReqMyFileList mReqMyFileList;
    private LinearLayoutManager mLayoutManager;
    private LinearLayoutManager mFileListLayoutManager;
    private FavoriteAdapter mFavoriteAdapter;
    private MyFileListAdapter mMyFileListAdapter;

    private RecyclerView rv_favorite;
    private SwipeRefreshLayout layout_swipe_refresh;
    private LinearLayout layout_file_list_menu;
    private TextView tv_vv_title;
    private Button btn_close;
    private RelativeLayout layout_no_wifi;
    private TextView tv_no_wifi;
    private LinearLayout layout_no_list;
    private RecyclerView rv_file_list;


    /**
     * mCurrentPage is the next page to load, and mPageMax is the page count, -1 until the first
     * response. mOldPage is the last page whose request was sent, so repeated scroll events cannot
     * request the same page twice.
     */
    private int mCurrentPage, mPageMax, mOldPage;
    /**
     * The vv_idx values found in the download DB. They are refilled before each list request and
     * handed to MyVideoListApi.getData.
     */
    private ArrayList<String> mDownloadIdxList;

    // Broadcast
    private FavoriteActivityReceiver mFavoriteActivityReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_favorite);
        MLog.d(TAG, "onCreate");

        // 언어API 호출
        if (checkLanguageApi()) {
            createData();
        }
    }

    private void createData() {
        // The drawer layout is set up first because initFileListMenu, reached later through
        // mDBDataHandler and init(), uses drawer_layout.
        initDrawerLayout();

        initData();
        setList(true, "");

          //액티비티 종료 리시버
        initActivityFinishReceiver();

        //local VR
        initBtnLocalVr();
    }

    @Override
    protected void onResume() {
        App.mMenuIndex = Const.FAVORITE;
        super.onResume();

        MLog.d(TAG, "onResume");

        setMenuCheck(Const.FAVORITE);

        finish_FLAG_ACTIVITY_REORDER_TO_FRONT();
        vmIdxCheck();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Passing 0 and 0 removes the transition animation when this screen is left.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if(intent != null) {
            boolean unity_intro = intent.getBooleanExtra("unity_intro", false);
            // Returning from Unity only redraws the current items and the empty view; nothing is
            // fetched again.
            if(unity_intro) {
                // unity -> android
                setRefreshList();
            }

            boolean download_btn_disable = intent.getBooleanExtra("download_btn_disable", false);
            if(download_btn_disable) {
                // Only the matching row changes, and its download state becomes disabled.
                setRefreshBtn(intent.getStringExtra("vv_idx"));
            }

            // Runs for every new intent. Without a "heart" extra nothing is removed; a null vv_idx
            // matches nothing.
            setRefreshFavorite(intent.getStringExtra("vv_idx"), intent.getStringExtra("heart"));
        }
    }

    /**
     * Finds the item by a linear scan and removes only the first match. Example: with three items
     * and heart "0" for the second, index 1 is removed and the empty view stays GONE because two
     * items remain. If the only item is removed, the empty view appears.
     */
    private void setRefreshFavorite(String vv_idx, String heart) {
        // "1" means the item is still a favorite, so it stays, and null means the heart is not
        // known. Any other value removes the matching item.
        if(heart == null || "1".equals(heart)) {
            return;
        }

        ArrayList<MyVideoData> array = mFavoriteAdapter.getArray();
        int cnt = array.size();
        for (int i=0; i<cnt; i++) {
            MyVideoData obj = array.get(i);
            if (obj.vv_idx.equals(vv_idx)) {
                array.remove(i);
                mFavoriteAdapter.notifyItemRemoved(i);

                int visible = (array.size() == 0) ? View.VISIBLE : View.GONE;
                layout_no_list.setVisibility(visible);
                // The break is required because cnt was read before the removal; continuing would
                // index past the shortened list.
                break;
            }
        }
    }

    /**
     * Marks the matching item as download-disabled and redraws only that row. A vv_idx with no
     * match changes nothing.
     */
    public void setRefreshBtn(String vv_idx) {
        ArrayList<MyVideoData> array = mFavoriteAdapter.getArray();
        int cnt = array.size();
        for (int i=0; i<cnt; i++) {
            MyVideoData obj = array.get(i);
            if (obj.vv_idx.equals(vv_idx)) {
                obj.downState = MyVideoData.DL_Disabled;
                mFavoriteAdapter.notifyItemChanged(i);
                break;
            }
        }
    }

    /**
     * Redraws every row and shows the empty view when the list has no items.
     */
    private void setRefreshList() {
        int visible = (mFavoriteAdapter.getArray().size() == 0) ? View.VISIBLE : View.GONE;
        layout_no_list.setVisibility(visible);
        mFavoriteAdapter.notifyDataSetChanged();
    }

    /**
     * The order matters. initApi must run before initRecyclerView, which starts the first list
     * request with mMyVideoListApi. initView must run before the recycler and swipe setup, which
     * use its views. initFileListMenu creates the adapter that setMyFileListApi fills.
     */
    private void init() {
        initApi();
        initView();
        initRecyclerView();
        initSwipeRefresh();
        initFileListMenu();
    }

    private void initData() {
        // Created before init(), because initRecyclerView passes it to FavoriteAdapter.
        mUnityCommon = new UnityCommon(this);

        // Broadcast
        mFavoriteActivityReceiver = new FavoriteActivityReceiver();
        IntentFilter filter = new IntentFilter("jp.ixvito.vrmeplus.FavoriteActivity");
        // The receiver listens on this action string and is unregistered in onDestroy.
        registerReceiver(mFavoriteActivityReceiver, filter);
    }

    private void initView() {
        rv_favorite = (RecyclerView) findViewById(R.id.rv_favorite);
        layout_swipe_refresh = (SwipeRefreshLayout) findViewById(R.id.layout_swipe_refresh);
        layout_file_list_menu = (LinearLayout) findViewById(R.id.layout_file_list_menu);
        tv_vv_title = (TextView) findViewById(R.id.tv_vv_title);
        btn_close = (Button) findViewById(R.id.btn_close);
        rv_file_list = (RecyclerView) findViewById(R.id.rv_file_list);
        layout_no_list = (LinearLayout) findViewById(R.id.layout_no_list);
        layout_no_wifi = (RelativeLayout) findViewById(R.id.layout_no_wifi);
        tv_no_wifi = (TextView) findViewById(R.id.tv_no_wifi);
        // The screen texts are looked up in mLang by numeric key.
        tv_no_wifi.setText(mLang.get(105));

        //title
        TextView tv_favorite = (TextView) findViewById(R.id.tv_favorite);
        tv_favorite.setText(mLang.get(153));

        //list 없음
        TextView tv_no_list = (TextView) findViewById(R.id.tv_no_list);
        tv_no_list.setText(mLang.get(14));

        initSortLayout();
    }

    private void initBtnLocalVr() {
        Button btn_local_vr = (Button) findViewById(R.id.btn_local_vr);
        btn_local_vr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The VR popup opens only when Util.gyroSensorCheck returns true.
                if(Util.gyroSensorCheck(FavoriteActivity.this)) {
                    showVrPopUp();
                }
            }
        });
    }

    /**
     * The VR button closes the dialog and then enters native VR, tagged with Const.FAVORITE. The
     * close button only dismisses the dialog.
     */
    private void showVrPopUp() {
        final VrIntroDialog dlg = new VrIntroDialog(FavoriteActivity.this);
        dlg.getBtnVr().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.dismiss();
                mUnityCommon.nativeVRIn(Const.FAVORITE);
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

        // RecyclerView Layout init
        setRecyclerViewLayoutManager();

        // set Adapter
        mFavoriteAdapter = new FavoriteAdapter(this, mUnityCommon);
        rv_favorite.setAdapter(mFavoriteAdapter);

        // The first load is always sorted by time.
        mOrderBy = TIME_SORT;
        initVrContentsApiStart(mOrderBy);
    }

    private void initSwipeRefresh() {

        layout_swipe_refresh.setColorSchemeColors(Color.parseColor("#ee3143"));

        layout_swipe_refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The swipe spinner stops at once; setList shows its own progress indicator while
                // the DB is read.
                layout_swipe_refresh.setRefreshing(false);

                // With no request yet, the reload uses TIME_SORT. Otherwise it reloads from page 1
                // with the current sort order.
                String orderBy = mReqMyVideoList == null ? TIME_SORT : mReqMyVideoList.orderby;
                setList(false, orderBy);
            }
        });
    }

    /**
     * Resets paging to page 1, with the page count unknown and no page sent. Scroll loading stays
     * off until a response arrives.
     */
    private void initVrContentsApiStart(String orderBy) {
        mCurrentPage = 1;
        mPageMax = -1;
        mOldPage = -1;
        setRvScroll(false);

        mReqMyVideoList = mMyVideoListApi.getReqMyVideoList();
        mReqMyVideoList.vm_idx = mPref.getString("vm_idx");
        mReqMyVideoList.orderby = orderBy;
        // limit starts at "0" and grows by LIST_OFFSET with each page in setPage.
        // setMyVideoListApi treats "0" as the first page.
        mReqMyVideoList.limit = "0";
        mReqMyVideoList.offset = LIST_OFFSET;
        mReqMyVideoList.cate_code = "heart_list";

        mMyVideoListApi.start(mReqMyVideoList, true);
    }

    /**
     * Derives the page count from the server total. Example: a total of 45 with an offset of 20
     * gives pageCnt 2 and a remainder of 5, so mPageMax is 3. A total of 40 gives 2. A total below
     * 20 gives 0, so no further page is ever requested.
     */
    private void setListData(ArrayList<MyVideoData> data) {
        setRvScroll(false);

        ArrayList<MyVideoData> array = mFavoriteAdapter.getArray();

        // page
        int offsetInt = Integer.parseInt(LIST_OFFSET);
        int total_cnt = mMyVideoListApi.mTotalCnt;
        if(total_cnt < offsetInt) {
            mPageMax = 0;
        } else {
            int pageCnt = total_cnt/offsetInt;
            int pageModCnt = (total_cnt%offsetInt);
            mPageMax = (pageModCnt != 0) ? pageCnt + 1 : pageCnt;
        }

        // The old last item loses its more flag before new rows are added, so only the new tail
        // can carry it.
        if(array.size() > 0) {
            array.get(array.size() - 1).more = false;
        }
        // Page 1 replaces the list; later pages are appended.
        if(mCurrentPage == 1) {
            mFavoriteAdapter.initItemList(data);
        } else {
            mFavoriteAdapter.addItemList(data);
        }

        // more
        if(mCurrentPage < mPageMax) {
            // The last item is flagged only while more pages remain on the server.
            array.get(array.size() - 1).more = true;
        }
        mFavoriteAdapter.notifyDataSetChanged();

        //more
        if(mCurrentPage < mPageMax) {
            // Scroll loading is turned back on only when another page exists. Example: with
            // mPageMax 3, the responses move mCurrentPage 1→2→3, and after the third the listener
            // stays inactive.
            mCurrentPage++;
            setRvScroll(true);
        }
    }

    /**
     * Any earlier listener is removed first, so exactly one is attached. With false, the listener
     * does nothing, which pauses paging while a request is in flight.
     */
    private void setRvScroll(final boolean bState) {
        rv_favorite.clearOnScrollListeners();
        rv_favorite.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                if(bState) {
                    setPage(recyclerView);
                }
            }
        });
    }

    // offset만큼 페이징
    private void setPage(RecyclerView recyclerView) {
        int visibleItemCount = recyclerView.getChildCount();
        // lastInScreen equals the item count when the last row is attached. Example: 20 items,
        // first visible at 14 and 6 children gives 20, so the next page loads.
        int lastInScreen = visibleItemCount + mLayoutManager.findFirstVisibleItemPosition();
        int totalItemCount = mLayoutManager.getItemCount();
        if(totalItemCount > 0) {
            if(lastInScreen == totalItemCount) {
                if(mOldPage < mCurrentPage) {
                    mOldPage = mCurrentPage;

                    // The limit moves from 0 to 20 to 40, one LIST_OFFSET per page. The same
                    // request object keeps its orderby.
                    int newLimit = Integer.parseInt(mReqMyVideoList.limit) + Integer.parseInt(LIST_OFFSET);

                    // limit 설정
                    mReqMyVideoList.limit = String.valueOf(newLimit);
                    mMyVideoListApi.start(mReqMyVideoList, false);
                }
            }
        }
    }

    /**
     * Keeps the first fully visible position from any existing manager, installs a fresh
     * LinearLayoutManager and scrolls back there. On the first call the position is 0.
     */
    public void setRecyclerViewLayoutManager() {
        int scrollPosition = 0;

        if (rv_favorite.getLayoutManager() != null) {
            mLayoutManager = (LinearLayoutManager) rv_favorite.getLayoutManager();
            scrollPosition = mLayoutManager.findFirstCompletelyVisibleItemPosition();
        }

        mLayoutManager = new LinearLayoutManager(this);
        rv_favorite.setLayoutManager(mLayoutManager);
        rv_favorite.scrollToPosition(scrollPosition);
    }

    @Override
    public void getNetworkData(JSONObject resultObj, String apiName, BaseObj obj, String code, String message) {

        if("my_video".equals(apiName)) {
            setMyVideoListApi(resultObj, code, message);
        } else if ("buy_action".equals(apiName)) {
            setBuyActionApi(resultObj, obj, code, message);
        } else if ("add_heart".equals(apiName)) {
            setDeleteHeartApi(resultObj, obj, code, message);
        } else if ("language".equals(apiName)) {
            setLanguageApi(resultObj, obj);
        } else if ("my_filelist".equals(apiName)) {
            setMyFileListApi(resultObj, obj, code, message);
        } else if ("my_filelist;download".equals(apiName)) {
            setMyDownloadApi(resultObj, code, message);
        }
    }

    /**
     * When entries exist, the title comes from the first one, and the drawer is unlocked and
     * opened. Otherwise it stays locked closed. A null result also shows the network popup.
     */
    private void setMyFileListApi(JSONObject resultObj, BaseObj obj, String code, String message) {
        ArrayList<MyFileListData> data = mMyFileListApi.getData(resultObj, obj);
        if(data.size() > 0) {
            tv_vv_title.setText(data.get(0).vv_title);
            mMyFileListAdapter.initItemList(data);
            mMyFileListAdapter.notifyDataSetChanged();

            // Unlocking is needed because initFileListMenu locks the drawer closed, and its
            // listener locks it again on every close.
            drawer_layout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, layout_file_list_menu);
            drawer_layout.openDrawer(layout_file_list_menu);
        }
        if(resultObj == null) {
            showNetworkPopup(code, message);
        }
    }

    private void setLanguageApi(JSONObject resultObj, BaseObj obj) {
        mBaseLangApi.getData(resultObj, obj);
        // This is the deferred path from onCreate when the language check returned false.
        createData();
        setMenuCheck(Const.FAVORITE);
    }

    /**
     * An empty response changes the screen only on the first page (limit "0"). An empty later page
     * leaves the loaded items untouched.
     */
    private void setMyVideoListApi(JSONObject resultObj, String code, String message) {
        ArrayList<MyVideoData> data = mMyVideoListApi.getData(resultObj, mDownloadIdxList);

        if(data.size() > 0) {
            layout_no_wifi.setVisibility(View.GONE);
            layout_no_list.setVisibility(View.GONE);

            // 리스트 세팅
            setListData(data);
        } else {
            if(mReqMyVideoList.limit.equals("0")) {
                //no list (limit 0일때만 체크)
                if (!Util.getNetworkConnect(this)) {
                    layout_no_wifi.setVisibility(View.VISIBLE);
                    layout_no_list.setVisibility(View.GONE);
                } else {
                    layout_no_wifi.setVisibility(View.GONE);
                    layout_no_list.setVisibility(View.VISIBLE);
                }
                mFavoriteAdapter.getArray().clear();
                mFavoriteAdapter.notifyDataSetChanged();
            }
        }

        // The popup depends only on a null result, whatever happened to the list above.
        if(resultObj == null) {
            // 네트워크 에러 메세지 팝업
            showNetworkPopup(code, message);
        }
    }

    /**
     * The popup is chosen by the state of the request, not the response. VR_PLAY_SERIES forces
     * vf_cnt to "1" before the VR popup. Other states do nothing, and a null response shows the
     * network popup.
     */
    private void setBuyActionApi(JSONObject resultObj, BaseObj obj, String code, String message) {
        BuyActionApi.RespBuyAction data = mBuyActionApi.getData(resultObj);
        // The BaseObj handed back for "buy_action" is cast to the request type to read its state.
        BuyActionApi.ReqBuyAction req = (BuyActionApi.ReqBuyAction) obj;
        if(data != null) {
            if(req.state == BuyActionApi.NORMAL_PLAY) { // 2d
                // 2d popup
                mFavoriteAdapter.show2dModePopUp(data);
            } else if (req.state == BuyActionApi.VR_PLAY || req.state == BuyActionApi.VR_PLAY_SERIES) {
                if(req.state == BuyActionApi.VR_PLAY_SERIES) {
                    data.vf_cnt = "1";
                }
                mFavoriteAdapter.showVrPopUp(data);
            }
        } else {
            showNetworkPopup(code, message);
        }
    }

    /**
     * Removes the item whose vv_idx matches the request, updates the empty view and shows a toast.
     * If nothing matches, there is no change and no toast.
     */
    private void setDeleteHeartApi(JSONObject resultObj, BaseObj obj, String code, String message) {
        if(resultObj != null) {
            AddHeartApi.ReqAddHeart req = (AddHeartApi.ReqAddHeart) obj;
            ArrayList<MyVideoData> array = mFavoriteAdapter.getArray();

            int cnt = array.size();
            for(int i=0; i<cnt; i++) {
                MyVideoData videoData = array.get(i);
                if(videoData.vv_idx.equals(req.vv_idx)) {
                    mFavoriteAdapter.notifyItemRemoved(i);
                    array.remove(i);

                    int visible = (array.size() == 0) ? View.VISIBLE : View.GONE;
                    layout_no_list.setVisibility(visible);

                    showToast(mLang.get(143));
                    break;
                }
            }
        } else {
            // 네트워크 에러 메세지 팝업
            showNetworkPopup(code, message);
        }
    }

    /**
     * Sends a heart or un-heart request. The result returns through getNetworkData as "add_heart".
     */
    public void startAddHeartApi(AddHeartApi.ReqAddHeart obj) {
        // 좋아요 혹은 좋아요 취소
        mAddHeartApi.start(obj);
    }

    public AddHeartApi getAddHeartApi() {
        return  mAddHeartApi;
    }

    /**
     * The null checks cover an activity destroyed before init() ran, for example while the
     * language response or the DB read is still pending. The receiver is unregistered once and
     * then cleared.
     */
    @Override
    protected void onDestroy() {
        serviceFinishCheck();
        destroyActivityFinishReceiver();

        if(mMyVideoListApi != null) {
            mMyVideoListApi.stopNetworkThread();
        }
        if(mBuyActionApi != null) {
            mBuyActionApi.stopNetworkThread();
        }
        if(mAddHeartApi != null) {
            mAddHeartApi.stopNetworkThread();
        }
        if(mMyFileListApi != null) {
            mMyFileListApi.stopNetworkThread();
        }
        if(mMyDownloadApi != null) {
            mMyDownloadApi.stopNetworkThread();
        }

        if (mFavoriteActivityReceiver != null) {
            unregisterReceiver(mFavoriteActivityReceiver);
            mFavoriteActivityReceiver = null;
        }

        super.onDestroy();
    }

    public void startBuyActionApi(BuyActionApi.ReqBuyAction obj) {
        mBuyActionApi.start(obj, true);
    }

    public BuyActionApi getBuyActionApi() {
        return mBuyActionApi;
    }


    // --------------------------- sort body
    private final String NAME_SORT = "1",
            TIME_SORT = "2",
            SIZE_SORT = "3";
    /**
     * The last sort chosen in the panel. It is updated even when the list is not reloaded.
     */
    private String mOrderBy = "";
    /**
     * Page size, kept as a string and parsed with Integer.parseInt wherever it is used in paging
     * math.
     */
    private final String LIST_OFFSET = "20";

    /**
     * The title row toggles the sort panel, opening it when it is hidden. Each sort row goes to
     * setSortLayout.
     */
    public void onClickSort(View v) {
        int viewId = v.getId();

        switch (viewId) {
            case R.id.layout_title_click:
                setSortLayoutAnimation(mSortLayout.getVisibility() == View.GONE);
                break;
            case R.id.layout_day_sort:
                // 날짜순 정렬
                setSortLayout(R.id.layout_day_sort);
                break;
            case R.id.layout_name_sort:
                // 이름순 정렬
                setSortLayout(R.id.layout_name_sort);
                break;
            case R.id.layout_size_sort:
                // 용량순 정렬
                setSortLayout(R.id.layout_size_sort);
                break;
        }
    }

    /**
     * The panel always closes 200 ms later. Choosing the order already used by the current request
     * returns before the check marks change or any reload starts.
     */
    private void setSortLayout(final int sortViewId) {
        //서브 텍스트 보여지고, order by 변경안된상태에서 처리..
        new Handler().postDelayed(new Runnable() {
            public void run() {
                setSortLayoutAnimation(false);
            }
        }, 200);

        String sort = "";

        if(sortViewId == R.id.layout_day_sort) {
            sort = TIME_SORT;
        } else if(sortViewId == R.id.layout_name_sort) {
            sort = NAME_SORT;
        } else if(sortViewId == R.id.layout_size_sort) {
            sort = SIZE_SORT;
        }

        // 1. order by 값 변경
        mOrderBy = sort;

        // A different order reloads from page 1 through setList, so the DB list is refreshed
        // before the new request.
        if(sort.equals(mReqMyVideoList.orderby)) return;

        // 2. VR Contents API 호출
        iv_day_check.setVisibility(View.INVISIBLE);
        iv_name_check.setVisibility(View.INVISIBLE);
        iv_size_check.setVisibility(View.INVISIBLE);

        if(sortViewId == R.id.layout_day_sort) {
            iv_day_check.setVisibility(View.VISIBLE);
        } else if(sortViewId == R.id.layout_name_sort) {
            iv_name_check.setVisibility(View.VISIBLE);
        } else if(sortViewId == R.id.layout_size_sort) {
            iv_size_check.setVisibility(View.VISIBLE);
        }

        setList(false, sort);
    }


    /**
     * A no-argument Handler is tied to the thread that creates it, here the main thread during
     * construction, so the worker's message is handled on the UI thread. what 1 builds the whole
     * screen; any other value reloads with the carried order.
     */
    @SuppressLint("HandlerLeak") public Handler mDBDataHandler = new Handler() {
        public void handleMessage(Message msg) {
            hideProgress();

            if(msg.what == 1) {
                init();
            } else {
                TempMsgData obj = (TempMsgData) msg.obj;
                initVrContentsApiStart(obj.orderby);
            }
        }
    };

    /**
     * Runs on the worker thread started by setList. Each run assigns a new list rather than
     * changing the old one.
     */
    private void setDownloadDBDataList() {
        // 다운로드 DB의 vv_idx 리스트 가져옴
        ArrayList<String> vv_idx_list = DownloadDB.getInstance(this).select_vv_idx_list();
        mDownloadIdxList = new ArrayList<>();
        if(vv_idx_list.size() > 0) {
            mDownloadIdxList.addAll(vv_idx_list);
        }
    }

    public ArrayList<String> getDownloadIdxList() {
        return mDownloadIdxList;
    }

    /**
     * With init true, the message carries what 1 and a null obj. Otherwise it carries what 0 and a
     * TempMsgData. Example: a swipe with orderby "1" leads to initVrContentsApiStart("1").
     */
    private void setList(final boolean init, final String orderBy) {
        showProgress();

        TempMsgData tempObj = null;
        if(!init) {
            tempObj = new TempMsgData();
            tempObj.orderby = orderBy;
        }

        final TempMsgData finalTempObj = tempObj;
        new Thread(new Runnable() {
            public void run() {
                setDownloadDBDataList();
                // The arguments are handler, what, arg1, arg2 and obj; only what and obj are read
                // by mDBDataHandler.
                Message message = Message.obtain(mDBDataHandler, (init) ? 1 : 0, 0, 0, finalTempObj);
                mDBDataHandler.sendMessage(message);
            }
        }).start();
    }

    /**
     * Carries the sort order from the worker thread to the handler in Message.obj.
     */
    public class TempMsgData {
        public String orderby;
    }


    @Override
    public void onBackPressed() {
        // The storage screen is started before super.onBackPressed() finishes this one.
        startMyStorageActivity();
        super.onBackPressed();
    }

    /**
     * Asks for the file list of one video. setMyFileListApi opens the drawer only when entries
     * come back.
     */
    public void setFileListMenu(String vv_idx) {
        mReqMyFileList = mMyFileListApi.getReqMyFileList();
        mReqMyFileList.vm_idx = mPref.getString("vm_idx");
        mReqMyFileList.vv_idx = vv_idx;

        mMyFileListApi.start(mReqMyFileList, true);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && drawer_layout != null) {
            // An open drawer takes the back press: it closes, and the method returns before
            // super.onKeyDown, so the default back handling does not run for this press.
            if (drawer_layout.isDrawerOpen(layout_file_list_menu)) {
                drawer_layout.closeDrawer(layout_file_list_menu);
                return false;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    private void initFileListMenu() {
        // The close button only acts while the drawer is open.
        btn_close = (Button) findViewById(R.id.btn_close);
        btn_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(drawer_layout.isDrawerOpen(layout_file_list_menu)) {
                    drawer_layout.closeDrawer(layout_file_list_menu);
                }
            }
        });


        // The drawer starts locked closed so it cannot be swiped open; only setMyFileListApi
        // unlocks it.
        drawer_layout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, layout_file_list_menu);
        drawer_layout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerClosed(View drawerView) {
                drawer_layout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, layout_file_list_menu);
                super.onDrawerClosed(drawerView);
            }
        });


        // The same keep-position-then-replace pattern as setRecyclerViewLayoutManager, applied to
        // the file list.
        int scrollPosition = 0;
        if (rv_file_list.getLayoutManager() != null) {
            mFileListLayoutManager = (LinearLayoutManager) rv_file_list.getLayoutManager();
            scrollPosition = mFileListLayoutManager.findFirstCompletelyVisibleItemPosition();
        }

        mFileListLayoutManager = new LinearLayoutManager(this);
        rv_file_list.setLayoutManager(mFileListLayoutManager);
        rv_file_list.scrollToPosition(scrollPosition);

        mMyFileListAdapter = new MyFileListAdapter(this);
        rv_file_list.setAdapter(mMyFileListAdapter);
    }

    /**
     * The file list goes to the "DownloadService" action with insert_list set, and a toast
     * confirms it. An empty list sends nothing, and a null result shows the network popup.
     */
    private void setMyDownloadApi(JSONObject resultObj, String code, String message) {
        ArrayList<DownloadData> data = mMyDownloadApi.getData(resultObj);
        if(data.size() > 0) {
            //broadcast send
            final Intent listIntent = new Intent("jp.ixvito.vrmeplus.DownloadService");
            listIntent.putExtra("dlDataList", data);
            listIntent.putExtra("insert_list", true);
            sendBroadcast(listIntent);

            showToast(mLang.get(144));
        }

        if(resultObj == null) {
            showNetworkPopup(code, message);
        }
    }

    public void startMyDownloadApi(MyDownloadApi.ReqMyDownload obj) {
        mMyDownloadApi.start(obj, true);
    }

    public MyDownloadApi getMyDownloadApi() {
        return mMyDownloadApi;
    }

    /**
     * Closes the file drawer when called from outside this class; the drawer listener then locks
     * it again.
     */
    public void closeDrawer() {
        drawer_layout.closeDrawer(layout_file_list_menu);
    }


    // Broadcast
    public class FavoriteActivityReceiver extends BroadcastReceiver {
        /**
         * set_favorite_data takes precedence over download_start. Its boolean state becomes "1" or
         * "0", so false removes the item through setRefreshFavorite.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean setFavoriteData = intent.getBooleanExtra("set_favorite_data", false);
            boolean isDownloadStart = intent.getBooleanExtra("download_start", false);

            if(setFavoriteData) {
                setRefreshFavorite(intent.getStringExtra("vv_idx"), intent.getBooleanExtra("state", false) ? "1" : "0");
            } else if(isDownloadStart) {
                downloadStart(intent);
            }
        }

        /**
         * Uses the same match-and-disable step as setRefreshBtn, redrawing only the first matching
         * row.
         */
        private void downloadStart(Intent intent) {
            String vv_idx = intent.getStringExtra("vv_idx");
            ArrayList<MyVideoData> data = mFavoriteAdapter.getArray();

            int cnt = data.size();
            for(int i=0; i<cnt; i++) {
                MyVideoData obj = data.get(i);
                if(obj.vv_idx.equals(vv_idx)) {
                    obj.downState = MyVideoData.DL_Disabled;
                    mFavoriteAdapter.notifyItemChanged(i);
                    break;
                }
            }
        }
    }
}
