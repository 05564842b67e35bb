/*
 * Lists downloaded media entries from a local database, lets the user re-sort them, and asks the
 * server for a DRM check before playback. Setup waits until language strings are available. A
 * worker thread then deletes database rows whose files are gone from the DRM_contents directory,
 * reads the remaining rows into InboxData objects and sorts them. It posts the result to
 * mInitListHandler, which fills the adapter on the main thread and shows or hides the empty and
 * no-network layouts. Sort choices re-sort the adapter's list, and delete broadcasts remove the
 * matching entry from both the adapter's list and mTotalInbox.
 */
package jp.ixvito.vrmeplus.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calveren.videoplugin.VideoPluginManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import jp.ixvito.vrmeplus.MediaFileDB;
import jp.ixvito.vrmeplus.R;
import jp.ixvito.vrmeplus.adapter.InboxAdapter;
import jp.ixvito.vrmeplus.adapter.InboxData;
import jp.ixvito.vrmeplus.common.App;
import jp.ixvito.vrmeplus.common.Const;
import jp.ixvito.vrmeplus.common.MLog;
import jp.ixvito.vrmeplus.common.Util;
import jp.ixvito.vrmeplus.custom.VrIntroDialog;
import jp.ixvito.vrmeplus.network.BaseObj;
import jp.ixvito.vrmeplus.network.NetworkCommonData;
import jp.ixvito.vrmeplus.network.api.DrmCheckApi;
import jp.zenbevio.UnityCommon;

import org.json.JSONObject;

/**
 * Implements NetworkInterface so replies from DrmCheckApi and the language API come back through
 * getNetworkData.
 */
public class InboxActivity extends BaseActivity implements NetworkCommonData.NetworkInterface {

    // list
    private ArrayList<InboxData> mTotalInbox;
    private RecyclerView rv_inbox;
    private InboxAdapter mInboxAdapter;
    private LinearLayoutManager mLayoutManager;
    private LinearLayout layout_no_list;

    // cate
    private final String NAME_SORT = "1";
    private final String TIME_SORT = "2";
    private final String SIZE_SORT = "3";
    private String mSort;

    // play
    private UnityCommon mUnityCommon;

    // refresh
    private SwipeRefreshLayout layout_swipe_refresh;

    // network
    private RelativeLayout layout_no_wifi;
    /**
     * Registered in initData and unregistered in onDestroy; the field is set to null after
     * unregistering so it is released only once.
     */
    private InboxActivityReceiver mInboxActivityReceiver;

    /**
     *  life cycle
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MLog.d(TAG, "onCreate");
        setContentView(R.layout.activity_inbox);

        // When this returns false, nothing is built here; setLanguageApi calls createData once a
        // language reply arrives.
        if (checkLanguageApi()) {
            createData();
        }
    }

    private void createData() {
        init();
        initActivityFinishReceiver();
        initBtnLocalVr();
        initSwipeRefresh();
    }

    private void init() {
        initData();
        initView();
        initDrawerLayout();
    }

    /**
     * Must run before initView, because initRecyclerView hands mUnityCommon to the adapter and
     * starts a load whose sort reads mSort.
     */
    private void initData() {
        mSort = TIME_SORT;

        mUnityCommon = new UnityCommon(this);

        mInboxActivityReceiver = new InboxActivityReceiver();
        // Broadcasts sent with this action are handled by InboxActivityReceiver, which only reacts
        // to the delete_item extra.
        registerReceiver(mInboxActivityReceiver, new IntentFilter("jp.ixvito.vrmeplus.InboxActivity"));
    }

    private void initView() {
        rv_inbox = findViewById(R.id.rv_inbox);
        layout_no_list = findViewById(R.id.layout_no_list);
        layout_swipe_refresh = findViewById(R.id.layout_swipe_refresh);
        layout_no_wifi = findViewById(R.id.layout_no_wifi);

        ((TextView) findViewById(R.id.tv_locker)).setText(mLang.get(13));
        ((TextView) findViewById(R.id.tv_no_list)).setText(mLang.get(14));
        ((TextView) findViewById(R.id.tv_no_wifi)).setText(mLang.get(105));

        // initRecyclerView also starts the first database load, so the progress indicator appears
        // during view setup.
        initRecyclerView();
        initSortLayout();
    }

    private void initBtnLocalVr() {
        Button btn_local_vr = findViewById(R.id.btn_local_vr);
        btn_local_vr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The VR intro popup opens only when Util.gyroSensorCheck passes; otherwise the
                // tap does nothing here.
                if(Util.gyroSensorCheck(InboxActivity.this)){
                    showVrPopUp();
                }
            }
        });
    }

    private void showVrPopUp() {
        final VrIntroDialog dlg = new VrIntroDialog(InboxActivity.this);
        dlg.getBtnVr().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.dismiss();
                mUnityCommon.nativeVRIn(Const.INBOX);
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

    /**
     * Runs on the worker thread at the end of initMediaDBList and sorts mTotalInbox in place. Name
     * sort is ascending by vv_title and size sort is ascending by numeric vf_size. Any other code
     * sorts newest file first: if t0 was modified at 100 and t1 at 200, Long.compare(200, 100) is
     * 1, so t1 comes first. File.lastModified gives 0 for a missing file, so such rows go last.
     */
    private void setCateSort() {
        if (mTotalInbox==null){
            return;
        }

        Collections.sort(mTotalInbox, new Comparator<InboxData>() {
            @Override
            public int compare(InboxData t0, InboxData t1) {
                if( mSort.equals(NAME_SORT) ) {
                    return t0.vv_title.compareTo(t1.vv_title);
                } else if( mSort.equals(SIZE_SORT) ) {
                    // vf_size must be an integer string here, since Long.parseLong throws
                    // NumberFormatException on anything else.
                    return Long.compare(Long.parseLong(t0.vf_size), Long.parseLong(t1.vf_size));
                } else {
                    File f0 = new File(t0.file_path);
                    File f1 = new File(t1.file_path);
                    return Long.compare(f1.lastModified(), f0.lastModified());
                }
            }
        });
        // Only obj carries data; what, arg1 and arg2 are not read by handleMessage. Sending
        // through the handler moves the UI update onto the main thread.
        Message message = Message.obtain(mInitListHandler, 1, 0, 0, mTotalInbox);
        mInitListHandler.sendMessage(message);
    }

    private void initSwipeRefresh() {
        layout_swipe_refresh.setColorSchemeColors(Color.parseColor("#ee3143"));
        layout_swipe_refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The swipe spinner is stopped at once; startMediaDBThread shows its own progress
                // indicator, which the handler hides.
                layout_swipe_refresh.setRefreshing(false);
                startMediaDBThread();
            }
        });
    }

    private void initRecyclerView() {
        setRecyclerViewLayoutManager();

        mInboxAdapter = new InboxAdapter(InboxActivity.this, mUnityCommon);
        rv_inbox.setAdapter(mInboxAdapter);
        startMediaDBThread();
    }

    /**
     * showProgress here pairs with hideProgress in mInitListHandler, which runs when the load
     * posts its result.
     */
    private void startMediaDBThread() {
        showProgress();

        // Database and file-system work runs off the main thread; the views are touched only
        // through mInitListHandler.
        Thread mediaDBThread = new Thread(new Runnable() {
            @Override
            public void run() {
                initMediaDBList();
            }
        });
        mediaDBThread.start();
    }

    /**
     * Removes database rows whose files no longer exist. If the DRM_contents directory under the
     * app's external files dir is missing, empty or cannot be listed, every row is deleted.
     * Otherwise each row whose fileName matches no directory entry is deleted by its vf_idx. For
     * example, with rows a.mp4 and b.mp4 and a directory that holds only a.mp4, only b.mp4's
     * vf_idx is deleted.
     */
    private void mediaFileDBCheck(){
        MediaFileDB mediaFileDB = MediaFileDB.getInstance(getApplicationContext());

        ArrayList<MediaFileDB.MediaFileName> selectMediaFileName = mediaFileDB.getMediaFileNameList();
        String path = getExternalFilesDir(null) + "/DRM_contents";
        File directory = new File(path);

        // File.list returns null when the path is not a directory or cannot be read, so that case
        // also clears the table.
        if(!directory.exists() || directory.list() == null || directory.list().length == 0){
            mediaFileDB.deleteAll();
        } else {
            String[] directoryFileList = directory.list();

            int directoryFileListSize = directoryFileList.length;
            int selectMediaFileNameSize = selectMediaFileName.size();
            for(int index=0; index<selectMediaFileNameSize; index++){
                MediaFileDB.MediaFileName mediaFileName = selectMediaFileName.get(index);
                String fileName = mediaFileName.fileName;
                String vf_idx = mediaFileName.vf_idx;

                // delete DB rows whose file is no longer in the directory
                boolean isMissing = false;
                for(int fileIndex=0; fileIndex<directoryFileListSize; fileIndex++){
                    if(fileName.equals(directoryFileList[fileIndex])){
                        isMissing = false;
                        break;
                    } else {
                        isMissing = true;
                    }
                }

                // Here isMissing is true only when no directory entry matched fileName, because a
                // match breaks out with false. The listing is non-empty in this branch, so the
                // inner loop always runs.
                if(isMissing){
                    mediaFileDB.delete_vf_idx(vf_idx);
                }
            }
        }
    }

    /**
     * Worker-thread body: prunes stale rows, copies every remaining row into a fresh mTotalInbox,
     * then sorts and posts it.
     */
    private void initMediaDBList() {

        // Pruning first keeps entries for deleted files out of the list built below.
        mediaFileDBCheck();

        MediaFileDB mediaFileDB = MediaFileDB.getInstance(getApplicationContext());
        Cursor cursor = mediaFileDB.select_all();
        mTotalInbox = new ArrayList<>();
        while (cursor.moveToNext()){
            InboxData inboxData = new InboxData();

            inboxData.vv_idx = cursor.getString( cursor.getColumnIndex("vv_idx") );
            inboxData.vv_title = cursor.getString( cursor.getColumnIndex("vv_title") );

            inboxData.vm_idx = cursor.getString( cursor.getColumnIndex("vm_idx") );
            inboxData.vf_idx = cursor.getString( cursor.getColumnIndex("vf_idx") );

            inboxData.vf_url = cursor.getString( cursor.getColumnIndex("vf_url") );
            inboxData.vf_thumb = cursor.getString( cursor.getColumnIndex("vf_thumb") );
            inboxData.vf_size = cursor.getString( cursor.getColumnIndex("vf_size") );
            // The display size is derived from vf_size through Float.valueOf, so a non-numeric
            // vf_size fails here as well.
            inboxData.stringSize = Util.getByteSizeToString(Float.valueOf(inboxData.vf_size));
            inboxData.vf_title = cursor.getString( cursor.getColumnIndex("vf_title") );
            inboxData.file_path = cursor.getString( cursor.getColumnIndex("file_path") );
            inboxData.duration = cursor.getString( cursor.getColumnIndex("duration") );
            inboxData.media_id = cursor.getString( cursor.getColumnIndex("media_id") );

            String isDRM = cursor.getString(cursor.getColumnIndex("isDRM"));
            // Only the string "1" maps to "Y"; any other value, including null, maps to "N", and
            // the literal-first equals avoids a NullPointerException.
            if("1".equals(isDRM)){
                inboxData.drm_yn = "Y";
            }else{
                inboxData.drm_yn = "N";
            }
            inboxData.vf_ext = cursor.getString( cursor.getColumnIndex("vf_ext") );
            inboxData.vf_cnt = cursor.getString( cursor.getColumnIndex("vf_cnt") );
            inboxData.vf_name = cursor.getString( cursor.getColumnIndex("vf_name") );

            mTotalInbox.add(inboxData);
        }
        cursor.close();

        setCateSort();
    }

    public ArrayList<InboxData> getTotalInbox() {
        return mTotalInbox;
    }

    /**
     * Created during construction on the main thread, so the no-argument Handler binds to the main
     * looper and handleMessage may touch views.
     */
    @SuppressLint("HandlerLeak")
    public Handler mInitListHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            hideProgress();

            ArrayList<InboxData> inboxData= new ArrayList<>();
            // The adapter receives a new list built from the message's contents rather than the
            // list object that was posted.
            inboxData.addAll((ArrayList<InboxData>) msg.obj);

            // When offline, only the no-wifi layout is shown and the empty-list layout keeps its
            // previous state; the adapter is still filled below.
            if (!Util.getNetworkConnect(InboxActivity.this)) {
                // show no wifi
                layout_no_wifi.setVisibility(View.VISIBLE);
            } else {
                // hide wifi
                layout_no_wifi.setVisibility(View.GONE);

                // show no list
                int visibility = (inboxData.size() != 0 ? View.GONE : View.VISIBLE);
                layout_no_list.setVisibility(visibility);
            }

            mInboxAdapter.initItemList(inboxData);
            mInboxAdapter.notifyDataSetChanged();
        }
    };

    public void setLayoutNoList(int visibility) {
        layout_no_list.setVisibility(visibility);
    }

    /**
     * Replacing the layout manager would lose the scroll position, so the first fully visible item
     * is read first and restored; on the first call none is set and the position is 0.
     */
    public void setRecyclerViewLayoutManager() {
        int scrollPosition = 0;

        // If a layout manager has already been set, get current scroll position.
        if (rv_inbox.getLayoutManager() != null) {
            scrollPosition = ((LinearLayoutManager) rv_inbox.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        }

        mLayoutManager = new LinearLayoutManager(this);
        rv_inbox.setLayoutManager(mLayoutManager);
        rv_inbox.scrollToPosition(scrollPosition);
    }

    private void resumeData() {
        setLoginStateLayout();
        setRefreshList();
    }

    @Override
    protected void onResume() {
        App.mMenuIndex = Const.INBOX;
        super.onResume();

        MLog.d(TAG, "onResume");
        // An empty language list means strings are not loaded yet; setLanguageApi later runs both
        // of these steps through resumeData.
        if (mLang.getList().size() > 0){
            setLoginStateLayout();
        }
        setMenuCheck(Const.INBOX);
        finish_FLAG_ACTIVITY_REORDER_TO_FRONT();

        if (mLang.getList().size() > 0){
            setRefreshList();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent == null) {
            return;
        }
        // Only an intent carrying unity_intro set to true triggers a refresh.
        boolean isIntro = intent.getBooleanExtra("unity_intro", false);
        if (isIntro) {
            setRefreshList();
        }
    }

    /**
     * Refreshes the empty-state layout and redraws from the adapter's current list without
     * reloading the database. The null check covers calls made before createData has run.
     */
    private void setRefreshList() {
        if (mInboxAdapter==null){
            return;
        }

        int visibility = (mInboxAdapter.getInboxArray().size() == 0 ? View.VISIBLE : View.GONE);
        setLayoutNoList(visibility);
        mInboxAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Passing 0, 0 suppresses the transition animation when leaving this screen.
        overridePendingTransition(0, 0);
    }

    /**
     *  network
     */
    private DrmCheckApi mDrmCheckApi;
    @Override
    public void getNetworkData(JSONObject json, String apiName, BaseObj baseObj, String code, String message) {
        if (apiName.equals("drmcheck")) {
            setDrmCheck(json, baseObj, code, message);
        } else if ("language".equals(apiName)) {
            setLanguageApi(json, baseObj);
        }
    }

    /**
     * A language reply stores the strings and then runs the setup and resume steps that onCreate
     * and onResume skipped.
     */
    private void setLanguageApi(JSONObject json, BaseObj baseObj) {
        mBaseLangApi.getData(json, baseObj);
        createData();
        resumeData();

        setMenuCheck(Const.INBOX);
    }

    /**
     * A null json means the request failed. A null or blank message is replaced by
     * String.valueOf(106) before showNetworkPopup. On success, a VR request gets its path resolved
     * through VideoPluginManager.getPath and opens the VR popup; otherwise the raw path opens the
     * 2D popup. The two adapter calls take the titles in opposite order.
     */
    private void setDrmCheck(JSONObject json, BaseObj baseObj, String code, String message) {
        if(json == null){
            if ( message == null || message.equals("") ) {
                message = String.valueOf(106);
            }
            showNetworkPopup(code, message);
        } else {
            DrmCheckApi.ReqDrmCheck reqDrmCheck = (DrmCheckApi.ReqDrmCheck) baseObj;

            if (reqDrmCheck.vr_player) {
                String path = VideoPluginManager.getPath(reqDrmCheck.path);
                mInboxAdapter.showVrPopUp(true, path, reqDrmCheck.title_vv_title, reqDrmCheck.title_vf_title);
            } else {
                mInboxAdapter.show2dModePopUp(true, reqDrmCheck.path, reqDrmCheck.title_vf_title, reqDrmCheck.title_vv_title);
            }
        }
    }

    /**
     * Builds the request from the item plus the stored vm_idx; the reply arrives in getNetworkData
     * as "drmcheck". The reference is kept so onDestroy can stop its thread, and each call
     * replaces the previous one.
     */
    public void startDrmCheckApi(InboxActivity inboxActivity, InboxData inboxData, boolean videoType) {
        mDrmCheckApi = new DrmCheckApi(inboxActivity);
        DrmCheckApi.ReqDrmCheck reqDrmCheck = mDrmCheckApi.getReqDrmCheck();
        reqDrmCheck.vm_idx = mPref.getString("vm_idx");
        reqDrmCheck.vv_title = inboxData.vv_title;
        reqDrmCheck.vf_title = inboxData.vf_title;
        reqDrmCheck.vf_size = inboxData.vf_size;
        reqDrmCheck.vf_idx = inboxData.vf_idx;
        reqDrmCheck.vr_player = videoType;
        reqDrmCheck.path = inboxData.file_path;
        mDrmCheckApi.start(reqDrmCheck);
    }

    /**
     *  sort
     */
    public void onClickSort(View v) {
        // The title row opens the sort panel when it is GONE and closes it otherwise; the three
        // sort rows pass their own id on.
        switch (v.getId()) {
            case R.id.layout_title_click:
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

    /**
     * The panel closes after 200 ms even when the choice is unchanged. Picking the current sort
     * returns early with no re-sort. Otherwise the adapter's list is sorted with the same rules as
     * setCateSort and sent through mInitListHandler, so visibility and the adapter refresh are
     * handled in one place.
     */
    private void setSortLayout(final int id) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                setSortLayoutAnimation(false);
            }
        }, 200);

        String sort = "";
        if (id == R.id.layout_day_sort) {
            sort = TIME_SORT;
        } else if (id == R.id.layout_name_sort) {
            sort = NAME_SORT;
        } else if (id == R.id.layout_size_sort) {
            sort = SIZE_SORT;
        }

        if (mSort.equals(sort)) {
            return;
        }
        mSort = sort;

        // All three check marks are cleared first so exactly one is visible after the branch
        // below.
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

        ArrayList<InboxData> arrayList = mInboxAdapter.getInboxArray();
        Collections.sort(arrayList, new Comparator<InboxData>() {
            @Override
            public int compare(InboxData t0, InboxData t1) {
                if (mSort.equals(NAME_SORT)) {
                    return t0.vv_title.compareTo(t1.vv_title);
                } else if (mSort.equals(SIZE_SORT)) {
                    return Long.compare(Long.parseLong(t0.vf_size), Long.parseLong(t1.vf_size));
                } else {
                    File f0 = new File(t0.file_path);
                    File f1 = new File(t1.file_path);
                    return Long.compare(f1.lastModified(), f0.lastModified());
                }
            }
        });

        Message message = Message.obtain(mInitListHandler, 1, 0, 0, arrayList);
        mInitListHandler.sendMessage(message);
    }

    /**
     *  close
     */
    @Override
    protected void onDestroy() {
        MLog.d(TAG, "onDestroy()");
        // Cleanup runs before super.onDestroy; the DRM request thread is stopped only if a check
        // was started.
        serviceFinishCheck();
        destroyActivityFinishReceiver();

        if (mDrmCheckApi != null) {
            mDrmCheckApi.stopNetworkThread();
        }

        if (mInboxActivityReceiver != null) {
            unregisterReceiver(mInboxActivityReceiver);
            mInboxActivityReceiver = null;
        }

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Starts the storage screen before the default back handling finishes this activity.
        startMyStorageActivity();
        super.onBackPressed();
    }

    /**
     *  Receiver
     */
    public class InboxActivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getBooleanExtra("delete_item", false)) {
                deleteItem(intent);
            }
        }

        private void deleteItem(Intent intent) {
            // vf_idx arrives as an int extra and is compared as a string; a missing extra becomes
            // "-1". Each loop removes only the first match, and the break is required because size
            // is cached: with size 3, removing index 1 and continuing would reach get(2) on a
            // two-item list and throw.
            String vf_idx = Integer.toString(intent.getIntExtra("vf_idx", -1));

            ArrayList<InboxData> inboxArray = mInboxAdapter.getInboxArray();
            int size = inboxArray.size();
            for (int i=0; i<size; i++) {
                if (inboxArray.get(i).vf_idx.equals(vf_idx)) {
                    inboxArray.remove(i);
                    break;
                }
            }

            int totalInboxSize = mTotalInbox.size();
            for (int i=0; i<totalInboxSize; i++) {
                if (mTotalInbox.get(i).vf_idx.equals(vf_idx)) {
                    mTotalInbox.remove(i);
                    break;
                }
            }
        }
    }
}
