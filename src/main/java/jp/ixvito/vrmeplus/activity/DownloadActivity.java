/*
 * Shows the download queue in a RecyclerView and keeps it in step with download work driven by
 * broadcasts. On resume, if the device is connected, it registers DlActivityReceiver and
 * broadcasts a get_download_list request. The list comes back as an insert_list broadcast, which
 * builds a fresh DownloadAdapter and, on the first build, may start the first paused or idle item
 * after memory, network and Wi-Fi checks. A download is started through BuyActionApi, and its
 * response in getNetworkData becomes a download_start broadcast. Progress reaches the static
 * downloadActHandler as ProgressObj messages and is applied through the static
 * tempDownloadAdapter, which is set only while a list is shown.
 */
package jp.ixvito.vrmeplus.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import jp.ixvito.vrmeplus.R;
import jp.ixvito.vrmeplus.adapter.DownloadAdapter;
import jp.ixvito.vrmeplus.common.App;
import jp.ixvito.vrmeplus.common.Const;
import jp.ixvito.vrmeplus.common.MLog;
import jp.ixvito.vrmeplus.common.Util;
import jp.ixvito.vrmeplus.custom.VrIntroDialog;
import jp.ixvito.vrmeplus.download.DownloadData;
import jp.ixvito.vrmeplus.download.ProgressObj;
import jp.ixvito.vrmeplus.network.BaseObj;
import jp.ixvito.vrmeplus.network.NetworkCommonData;
import jp.ixvito.vrmeplus.network.api.BuyActionApi;
import jp.zenbevio.UnityCommon;

import org.json.JSONObject;

public class DownloadActivity extends BaseActivity implements NetworkCommonData.NetworkInterface {

    private RecyclerView rv_download;
    private DownloadAdapter mDownloadAdapter;
    private LinearLayoutManager mLayoutManager;

    private BuyActionApi mBuyActionApi;
    private DlActivityReceiver mDlActivityReceiver;
    /**
     * Stays false until initListView has run once on this instance, so downloadStartCheck
     * auto-starts a download only on the first list build and not on later insert_list refreshes.
     */
    private boolean mDownloadListCreate = false;
    private LinearLayout layout_no_list;

    /**
     * Static so progress messages can be posted to it without a reference to the activity; it
     * writes to the list only through tempDownloadAdapter, and drops the message when no list is
     * currently shown.
     */
    public static Handler downloadActHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if(tempDownloadAdapter == null) return;

            ProgressObj progressObj = (ProgressObj) msg.obj;
            if(progressObj == null) return;

            int set_progress = progressObj.set_progress;
            long temp_dl_size = progressObj.temp_dl_size;
            String vf_idx = progressObj.vf_idx;

            DownloadData holderData = null;
            int holderPosi = 0;

            // Finds the first row whose vf_idx matches the message; a message for an item not in
            // the list is ignored.
            ArrayList<DownloadData> dlDataList = tempDownloadAdapter.getDlDataList();
            if(dlDataList == null) return;

            int listSize = dlDataList.size();

            for (int i = 0; i < listSize; i++) {
                DownloadData tempData = dlDataList.get(i);
                if (tempData.vf_idx.equals(vf_idx)) {
                    holderData = tempData;
                    holderPosi = i;
                    break;
                }
            }

            if(holderData == null) return;

            // A failed download unlocks every row's button, marks the failed item paused and
            // redraws the whole list, so the user can retry any item.
            if (progressObj.isException) {
                // 다운로드 중 익셉션
                for (int i = 0; i < listSize; i++) {
                    DownloadData tempData = dlDataList.get(i);
                    tempData.mBtnEnable = true;
                }

                holderData.dl_state = "dl_pause";
                tempDownloadAdapter.notifyDataSetChanged();
            } else {
                // 다운로드 실행 중

                holderData.progress = set_progress;
                holderData.dl_current_size = Util.getByteSizeToString(temp_dl_size);
                // The adapter's single ProgressData object is refilled with this item and passed
                // as the payload of notifyItemChanged, so only that row's progress views are
                // rebound instead of the whole row.
                DownloadAdapter.ProgressData progressData = tempDownloadAdapter.getProgressData();
                progressData.downloadData = holderData;
                tempDownloadAdapter.notifyItemChanged(holderPosi, progressData);
            }
        }
    };
    /**
     * Points at mDownloadAdapter only between initListView and the next onPause, onDestroy or
     * createData; downloadActHandler treats null as "no screen to update".
     */
    private static DownloadAdapter tempDownloadAdapter;

    private RelativeLayout layout_no_wifi;
    private TextView tv_no_wifi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download);

        // When checkLanguageApi returns false, setup is left to setLanguageApi, which runs
        // createData and resumeData once the language response arrives.
        if (checkLanguageApi()) createData();

        MLog.d(TAG, "onCreate");
    }

    private void createData() {
        // Cleared so that progress messages are ignored until the new list has been built.
        tempDownloadAdapter = null;
        initDrawerLayout();
        initApi();
        initActivityFinishReceiver();
        initBtnLocalVr();

        initLangText();
    }

    private void resumeData() {
        layout_no_wifi = (RelativeLayout) findViewById(R.id.layout_no_wifi);
        tv_no_wifi = (TextView) findViewById(R.id.tv_no_wifi);
        tv_no_wifi.setText(mLang.get(105));

        // 네트워크 연결 체크
        if(Util.getNetworkConnect(this)) {
            layout_no_wifi.setVisibility(View.GONE);

            // A language answer that came while paused has registered it already.
            if(mDlActivityReceiver == null) {
                mDlActivityReceiver = new DlActivityReceiver();
                registerReceiver(mDlActivityReceiver, new IntentFilter("jp.ixvito.vrmeplus.DownloadActivity"));
            }

            // The intent is limited to this app's package; the list it asks for is handled by
            // DlActivityReceiver.insertList.
            Intent intent = new Intent("jp.ixvito.vrmeplus.DownloadService");
            intent.setPackage(getPackageName());
            intent.putExtra("get_download_list", true);
            sendBroadcast(intent);
        } else {
            layout_no_wifi.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onResume() {
        App.mMenuIndex = Const.DOWNLOAD;
        // resumeData reads localized strings, so it runs here only when they are loaded; otherwise
        // the language response runs it later.
        if(mLang.getList().size() > 0) resumeData();

        super.onResume();
        MLog.d(TAG, "onResume");

        setMenuCheck(Const.DOWNLOAD);
        finish_FLAG_ACTIVITY_REORDER_TO_FRONT();
        vmIdxCheck();
    }

    private void init(ArrayList<DownloadData> dlDataList) {

        initView(dlDataList);
    }

    private void initView(ArrayList<DownloadData> dlDataList) {
        rv_download = (RecyclerView)findViewById(R.id.rv_download);

        // If any item is downloading, only the downloading rows get an active button, which keeps
        // a second download from being started. Otherwise every row is enabled.
        boolean isProgress = false;
        for(int i = 0, size = dlDataList.size(); i < size; i++) {
            DownloadData tempDlData = dlDataList.get(i);
            if (tempDlData.dl_state.equals("dl_progress")) {
                isProgress = true;
                break;
            }
        }

        if(isProgress) {
            for (int i = 0, size = dlDataList.size(); i < size; i++) {
                DownloadData tempDlData = dlDataList.get(i);
                if (tempDlData.dl_state.equals("dl_progress")) {
                    tempDlData.mBtnEnable = true;
                } else {
                    tempDlData.mBtnEnable = false;
                }

                // Fills the progress and size fields from the partial file size each item already
                // carries.
                progressCheck(tempDlData);
            }
        } else {
            for (int i = 0, size = dlDataList.size(); i < size; i++) {
                DownloadData tempDlData = dlDataList.get(i);
                tempDlData.mBtnEnable = true;
                progressCheck(tempDlData);
            }
        }
        initListView(dlDataList);
    }

    private void initBtnLocalVr() {
        Button btn_local_vr = (Button) findViewById(R.id.btn_local_vr);
        btn_local_vr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(Util.gyroSensorCheck(DownloadActivity.this)) showVrPopUp();
            }
        });
    }

    private void showVrPopUp() {
        final VrIntroDialog dlg = new VrIntroDialog(this);
        dlg.getBtnVr().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.dismiss();

                new UnityCommon(DownloadActivity.this).nativeVRIn(Const.DOWNLOAD);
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

    private void progressCheck(final DownloadData tempDlData) {
        // Items with no partial file size keep their progress fields untouched.
        if(tempDlData.dl_file_size == null || tempDlData.dl_file_size.equals("")) return;

        long dlFileSize = Long.parseLong(tempDlData.dl_file_size);
        long vfSize = Long.parseLong(tempDlData.vf_size);
        // Percentage of bytes already downloaded, truncated, e.g. 250 of 1000 bytes gives
        // (250/1000)*100 = 25.
        int set_progress = (int) (((float) dlFileSize / (float) vfSize) * 100);
        tempDlData.progress = set_progress;

        tempDlData.dl_total_size = Util.getByteSizeToString(vfSize);
        tempDlData.dl_current_size = Util.getByteSizeToString(dlFileSize);
    }

    private void initApi() {
        mBuyActionApi = new BuyActionApi(this);
    }

    private void initLangText() {
        ((TextView)findViewById(R.id.tv_title_download)).setText(mLang.get(134));
        ((TextView)findViewById(R.id.tv_no_download_list)).setText(mLang.get(99));
    }

    private void initListView(ArrayList<DownloadData> dlDataList) {
        // Called before the adapter is replaced so that a rebuilt list keeps its scroll position.
        setRecyclerViewLayoutManager();

        // A new adapter is created on every list build, so the old one is dropped and
        // tempDownloadAdapter is pointed at this one below.
        mDownloadAdapter = new DownloadAdapter(this);
        rv_download.setAdapter(mDownloadAdapter);

        MLog.d(TAG, "dlDataList : "+ dlDataList);
        mDownloadAdapter.initItemList(dlDataList);
        mDownloadAdapter.notifyDataSetChanged();

        // Must run before mDownloadListCreate is set, otherwise its own guard would return at
        // once.
        downloadStartCheck();

        mDownloadListCreate = true;
        tempDownloadAdapter = mDownloadAdapter;
    }

    private void downloadStartCheck() {
        ArrayList<DownloadData> dlDataList = mDownloadAdapter.getDlDataList();
        if(dlDataList == null) return;
        if(dlDataList.size() == 0) return;
        // Later rebuilds of the list skip the auto-start.
        if(mDownloadListCreate) return;

        boolean isProgress = false;
        for(int i = 0, size = dlDataList.size(); i < size; i++) {
            if(dlDataList.get(i).dl_state.equals("dl_progress")) {
                isProgress = true;
                break;
            }
        }

        // Auto-start happens only when nothing is downloading, and only the first paused or idle
        // item is considered.
        if(!isProgress) {
            for (int i = 0, size = dlDataList.size(); i < size; i++) {
                final DownloadData tempDlData = dlDataList.get(i);
                if (tempDlData.dl_state.equals("dl_pause") || tempDlData.dl_state.equals("dl_idle")) {
                    // When Util.checkMemoryFull reports true for this item's size, nothing is
                    // started.
                    if (Util.checkMemoryFull(tempDlData.vf_size)) return;

                    if (Util.networkCheck(DownloadActivity.this)) {
                        // Wi-Fi 아닐 때 다운로드 가능 Flag 처리 && Wi-Fi 체크
                        if (App.getPref().getBoolean("network_use_noti")) {
                            if (!Util.isWiFi(DownloadActivity.this)) {
                                new AlertDialog.Builder(DownloadActivity.this)
                                        .setTitle(mLang.get(85))
                                        .setMessage(mLang.get(57) + " " + mLang.get(58))
                                        .setPositiveButton(mLang.get(50), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                mDownloadAdapter.setBuyActionApi(tempDlData, BuyActionApi.DOWNLOAD);
                                            }
                                        }).setNegativeButton(mLang.get(101), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                        .create()
                                        .show();
                            } else {
                                mDownloadAdapter.setBuyActionApi(tempDlData, BuyActionApi.DOWNLOAD);
                            }
                        } else {
                            mDownloadAdapter.setBuyActionApi(tempDlData, BuyActionApi.DOWNLOAD);
                        }
                    }
                    // Stops after the first paused or idle item whether or not a download was
                    // started for it.
                    break;
                }
            }
        }
    }

    /**
     * layout_no_list is looked up in insertList, so this works only after an insert_list broadcast
     * has been handled.
     */
    public void setLayoutNoList(int visibility){
        layout_no_list.setVisibility(visibility);
    }

    public void setRecyclerViewLayoutManager() {
        int scrollPosition = 0;

        // The first fully visible row of the old layout manager is carried over to the new one; on
        // the first build there is no manager and the list starts at row 0.
        if (rv_download.getLayoutManager() != null) {
            scrollPosition = ((LinearLayoutManager) rv_download.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        }

        mLayoutManager = new LinearLayoutManager(this);
        rv_download.setLayoutManager(mLayoutManager);
        rv_download.scrollToPosition(scrollPosition);
    }

    @Override
    public void getNetworkData(JSONObject result, String apiName, BaseObj baseObj, String code, String message) {
        // Responses for any other API name are ignored.
        if ("buy_action".equals(apiName)) {
            setBuyActionApi(result, baseObj, code, message);
        } else if ("language".equals(apiName)) {
            setLanguageApi(result, baseObj);
        }
    }

    private void setLanguageApi(JSONObject result, BaseObj baseObj) {
        mBaseLangApi.getData(result, baseObj);

        // The language response finishes the setup that onCreate and onResume skipped while no
        // strings were loaded.
        createData();
        resumeData();
        setMenuCheck(Const.DOWNLOAD);
    }

    private void setBuyActionApi(JSONObject result, BaseObj baseObj, String code, String message) {
        BuyActionApi.RespBuyAction respBuyAction = mBuyActionApi.getData(result);
        // The request object is read back to learn whether the call was meant for playback or for
        // download.
        BuyActionApi.ReqBuyAction reqBody = (BuyActionApi.ReqBuyAction) baseObj;

        if (respBuyAction != null) {
            if (reqBody.state == BuyActionApi.NORMAL_PLAY) {
                // 비디오 재생
                Util.mediaPlay(this, respBuyAction.vf_url);
            } else if (reqBody.state == BuyActionApi.DOWNLOAD) {

                setDownloadStart(respBuyAction, reqBody);
            }
        } else {
            // A null parsed response shows the server's code and message instead.
            showNetworkPopup(code, message);
        }
    }

    private void setDownloadStart(BuyActionApi.RespBuyAction respBuyAction, BuyActionApi.ReqBuyAction reqBody) {
        boolean isMemoryFull = false;

        ArrayList<DownloadData> dlDataList = mDownloadAdapter.getDlDataList();
        int listSize = dlDataList.size();

        // Only the requested item's size is checked against free memory.
        for (int i = 0; i < listSize; i++) {
            DownloadData tempData = dlDataList.get(i);
            if (tempData.vf_idx.equals(reqBody.vf_idx)) {
                if (Util.checkMemoryFull(tempData.vf_size)) {
                    isMemoryFull = true;
                    break;
                }
            }
        }

        if (isMemoryFull) {
            Util.defaultPopup(this, mLang.get(150));
        } else {
            String dl_vf_idx = "";
            for (int i = 0; i < listSize; i++) {
                DownloadData tempData = dlDataList.get(i);
                // Every button is disabled except the requested item's, which becomes dl_progress
                // with the URL from the response, so only one download can be controlled at a
                // time.
                tempData.mBtnEnable = false;

                if (tempData.vf_idx.equals(reqBody.vf_idx)) {
                    dl_vf_idx = reqBody.vf_idx;
                    tempData.mBtnEnable = true;
                    tempData.dl_state = "dl_progress";
                    tempData.vf_url = respBuyAction.vf_url;
                }
            }

            // The download work is started by broadcast with the item's vf_idx and the URL
            // returned by the buy action.
            Intent intent = new Intent("jp.ixvito.vrmeplus.DownloadService");
            intent.setPackage(getPackageName());
            intent.putExtra("download_start", true);
            intent.putExtra("vf_idx", dl_vf_idx);
            intent.putExtra("vf_url", respBuyAction.vf_url);
            sendBroadcast(intent);

            mDownloadAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        overridePendingTransition(0, 0);

        MLog.d(TAG, "onPause");
        // Cleared first so downloadActHandler stops touching the list while the screen is not in
        // the foreground.
        tempDownloadAdapter = null;

        // Tells the download side that this screen is going away.
        Intent intent = new Intent("jp.ixvito.vrmeplus.DownloadService");
        intent.setPackage(getPackageName());
        intent.putExtra("dl_act_destroy", true);
        sendBroadcast(intent);

        // Unregistered here because resumeData registers it again on every resume; the null check
        // covers pauses where no receiver was registered, such as when the device was offline.
        if(mDlActivityReceiver != null) {
            unregisterReceiver(mDlActivityReceiver);
            mDlActivityReceiver = null;
        }
    }

    @Override
    protected void onDestroy() {
        MLog.d(TAG, "onDestroy()");

        tempDownloadAdapter = null;
        serviceFinishCheck();
        destroyActivityFinishReceiver();

        // Stops any BuyActionApi request still in flight before the activity is torn down.
        if(mBuyActionApi != null) mBuyActionApi.stopNetworkThread();
        super.onDestroy();
    }

    public BuyActionApi getBuyActionApi() {
        return mBuyActionApi;
    }

    public void startBuyActionApi(BuyActionApi.ReqBuyAction reqBuyAction) {

        mBuyActionApi.start(reqBuyAction, true);
    }

    @Override
    public void onBackPressed() {
        startMyStorageActivity();
        super.onBackPressed();
    }

    /**
     * Handles the broadcasts sent to the "jp.ixvito.vrmeplus.DownloadActivity" action while the
     * screen is resumed. The flags are checked in a fixed order, and only the first one that is
     * true is acted on.
     */
    public class DlActivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean insert_list = intent.getBooleanExtra("insert_list", false);
            boolean download_end = intent.getBooleanExtra("download_end", false);
            boolean dl_state_update = intent.getBooleanExtra("dl_state_update", false);
            boolean dl_btn_enable_check = intent.getBooleanExtra("dl_btn_enable_check", false);
            String vf_idx = intent.getStringExtra("vf_idx");

            if(insert_list) {
                insertList(intent);
            } else if(download_end) {
                downloadEnd(vf_idx);
            } else if(dl_state_update) {
                dlStateUpdate(intent, vf_idx);
            } else if(dl_btn_enable_check) {
                dlBtnEnableCheck();
            }
        }

        private void insertList(Intent intent) {
            MLog.d(TAG, "insertList");

            // Sets layout_no_list for setLayoutNoList and downloadEnd, which depend on this
            // lookup.
            layout_no_list = (LinearLayout)findViewById(R.id.layout_no_list);

            ArrayList<DownloadData> dlDataList = intent.getParcelableArrayListExtra("mDlDataList");
            int listSize = dlDataList.size();
            if(listSize > 0) {
                for (int i = 0; i < listSize; i++) {
                    DownloadData tempDlData = dlDataList.get(i);
                    // The total size text is derived from vf_size, which must be a numeric string.
                    tempDlData.dl_total_size = Util.getByteSizeToString(Float.parseFloat(tempDlData.vf_size));
                }
                layout_no_list.setVisibility(View.GONE);
                // A non-empty list goes through init, initView and initListView, which replace the
                // adapter.
                DownloadActivity.this.init(dlDataList);
            } else {
                layout_no_list.setVisibility(View.VISIBLE);

                // An empty list clears the rows of any adapter already shown instead of building a
                // new one.
                if(mDownloadAdapter != null) {
                    ArrayList<DownloadData> emptyList = new ArrayList<>();
                    mDownloadAdapter.initItemList(emptyList);
                    mDownloadAdapter.notifyDataSetChanged();
                }
            }
        }

        private void downloadEnd(String vf_idx) {
            TempData tempData = getTempData(vf_idx);
            if(tempData == null) return;

            // The row at the found position is removed from both the view and the data list, and
            // the empty view is shown once the last row is gone.
            mDownloadAdapter.notifyItemRemoved(tempData.idx);
            mDownloadAdapter.getDlDataList().remove(tempData.idx);

            if(mDownloadAdapter.getDlDataList().size() == 0)
                layout_no_list.setVisibility(View.VISIBLE);

            // Reports the finished vf_idx back with next_download.
            Intent intent = new Intent("jp.ixvito.vrmeplus.DownloadService");
            intent.setPackage(DownloadActivity.this.getPackageName());
            intent.putExtra("next_download", true);
            intent.putExtra("vf_idx", vf_idx);
            DownloadActivity.this.sendBroadcast(intent);
        }

        private void dlStateUpdate(Intent intent, String vf_idx) {
            String dl_state = intent.getStringExtra("dl_state");
            TempData tempData = getTempData(vf_idx);

            if(tempData == null) return;

            // Applies the state sent in the dl_state extra and re-enables that row's button,
            // redrawing only that row.
            tempData.dlData.dl_state = dl_state;
            tempData.dlData.mBtnEnable = true;
            mDownloadAdapter.notifyItemChanged(tempData.idx);
        }

        private void dlBtnEnableCheck() {
            ArrayList<DownloadData> dlDataList = mDownloadAdapter.getDlDataList();
            int listSize = dlDataList.size();

            boolean dl_btn_enable = false;
            for(int i = 0; i < listSize; i++) {
                DownloadData tempData = dlDataList.get(i);
                if(tempData.mBtnEnable) {
                    dl_btn_enable = true;
                    break;
                }
            }

            // When every button is disabled, all of them are enabled again so the list cannot be
            // left with no usable row; for example, three rows all false become all true. If any
            // button is already enabled, nothing changes.
            if(!dl_btn_enable) {
                for(int i = 0; i < listSize; i++) {
                    DownloadData tempData = dlDataList.get(i);
                    tempData.mBtnEnable = true;
                }

                mDownloadAdapter.notifyDataSetChanged();
            }
        }

        /**
         * Linear search for the first row with this vf_idx. Returns null when there is no adapter,
         * no list or no match, which the callers treat as "nothing to update".
         */
        private TempData getTempData(String vf_idx) {
            if(DownloadActivity.this.mDownloadAdapter == null) return null;
            if(DownloadActivity.this.mDownloadAdapter.getDlDataList() == null) return null;

            TempData tempData = null;
            ArrayList<DownloadData> dlDataList = DownloadActivity.this.mDownloadAdapter.getDlDataList();
            int listSize = dlDataList.size();

            for(int i = 0; i < listSize; i++) {
                DownloadData data = dlDataList.get(i);
                if(data.vf_idx.equals(vf_idx)) {
                    tempData = new TempData();
                    tempData.dlData = data;
                    tempData.idx = i;
                    break;
                }
            }

            return tempData;
        }

        /**
         * Pairs a matched item with its position in the adapter's list, so callers can change the
         * data and notify the right row.
         */
        public class TempData {
            public DownloadData dlData;
            public int idx;
        }
    }
}
