/*
 * Shows one video title's detail screen and drives its playback, download and favorite actions.
 * The title is fetched by the vv_idx intent extra, and setMyDetailData fills the views. Purchase
 * status and cl_type then decide which buttons show and whether they work. A play or download tap
 * passes the mIsBuyOk gate and an optional mobile-data confirmation, then starts BuyActionApi,
 * MyFileListApi or MyDownloadApi, and getNetworkData routes each response by API name to its
 * handler. vv_idx, vf_idx, vf_cnt, mHeart and mDownloadDisable are shared across handlers, and
 * goList hands the last three of these back to the list screen; a broadcast receiver keeps
 * favorite and download state in step with other screens.
 */
package jp.ixvito.vrmeplus.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calveren.videoplugin.VideoPluginManager;

import java.util.ArrayList;

import jp.ixvito.vrmeplus.DownloadDB;
import jp.ixvito.vrmeplus.GlideApp;
import jp.ixvito.vrmeplus.MediaFileDB;
import jp.ixvito.vrmeplus.R;
import jp.ixvito.vrmeplus.adapter.MyFileListAdapter;
import jp.ixvito.vrmeplus.adapter.MyFileListData;
import jp.ixvito.vrmeplus.common.App;
import jp.ixvito.vrmeplus.common.Const;
import jp.ixvito.vrmeplus.common.Util;
import jp.ixvito.vrmeplus.custom.VrIntroDialog;
import jp.ixvito.vrmeplus.download.DownloadData;
import jp.ixvito.vrmeplus.network.BaseObj;
import jp.ixvito.vrmeplus.network.NetworkCommonData;
import jp.ixvito.vrmeplus.network.api.AddHeartApi;
import jp.ixvito.vrmeplus.network.api.BuyActionApi;
import jp.ixvito.vrmeplus.network.api.MyDetailApi;
import jp.ixvito.vrmeplus.network.api.MyDownloadApi;
import jp.ixvito.vrmeplus.network.api.MyFileListApi;
import jp.zenbevio.UnityCommon;

import org.json.JSONObject;

/**
 * 概要画面
 */
public class ContentsDetailActivity extends BaseActivity implements NetworkCommonData.NetworkInterface {

    /**
     * Each label view here pairs with a *_contents value view in the next group: setMyDetailData
     * fills the labels from mLang and the values from the detail response.
     */
    private TextView tv_number, tv_release_day, tv_actor, tv_play_time, tv_genre;

    private ImageView iv_main;
    private ImageView iv_favorite;

    private TextView jtv_contents_title, jtv_contents_desc, tv_number_contents, tv_release_day_contents, tv_actor_contents, tv_play_time_contents, tv_genre_contents;

    private Button bt_download, bt_2d_streaming, bt_3d_streaming;

    private UnityCommon mUnityCommon;

    /**
     * vv_idx starts as the intent extra and is replaced by the server value in setMyDetailData;
     * vf_idx and vf_cnt stay null until that method runs.
     */
    private String vv_idx, vf_idx, vf_cnt;
    /**
     * "1" means the title is a favorite and any other value shows the off icon; goList passes it
     * back as the "heart" extra.
     */
    private String mHeart;
    private int mListType;
    /**
     * True while the download button is in its disabled look; goList forwards this as
     * "download_btn_disable".
     */
    private boolean mDownloadDisable;
    /**
     * Gates every play and download action in networkCheckPopUp; only setDownBtnUI sets it true,
     * after a buyok of "1".
     */
    private boolean mIsBuyOk = false;
    private MyDetailApi mMyDetailApi;
    private BuyActionApi mBuyActionApi;
    private AddHeartApi mAddHeartApi;
    private MyFileListApi mMyFileListApi;
    private MyDownloadApi mMyDownloadApi;
    private ContentsDetailActivityReceiver mContentsDetailActivityReceiver;

    // ファイルリスト
    private DrawerLayout dl_filelist;
    private LinearLayout layout_file_list_menu;
    private LinearLayoutManager mFileListLayoutManager;
    private MyFileListAdapter mMyFileListAdapter;
    /**
     * Rebuilt on each setFileListMenu call from the API's request factory.
     */
    private MyFileListApi.ReqMyFileList mReqMyFileList;

    private TextView tv_vv_title;
    private Button btn_close;
    private RecyclerView rv_file_list;

    // サンプル画面
    private TextView tv_sample_image;
    private ImageView sample0, sample1, sample2, sample3, sample4, sample5, sample6, sample7, sample8, sample9;
    /**
     * The ten sample views in display order; setPreviewImg fills slot i with thumbnail i.
     */
    ImageView[] mSampleImage;
    private LinearLayout ll_sample;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contents_detail);

        // 言語設定を読み込む処理
        if (checkLanguageApi()) {
            // Runs here only when checkLanguageApi returns true; the one other caller in this
            // class is setLanguageApi, which runs once the "language" response reaches
            // getNetworkData.
            createData();
        }
    }

    private void createData() {
        init();
        // Runs after init, so the finish receiver is registered only once the screen's views and
        // APIs exist.
        initActivityFinishReceiver();
    }

    /**
     * Order matters: views must be bound before initApi starts the detail request whose response
     * fills them, and initFileListMenu needs dl_filelist and rv_file_list from initView.
     */
    private void init() {
        initData();
        initView();
        initApi();
        initFileListMenu();
    }

    private void initData() {
        Intent intent = getIntent();
        // Falls back to VIDEO_LIST when the extra is missing; this decides which list screen
        // goList returns to.
        mListType = intent.getIntExtra("mListType", Const.VIDEO_LIST);
        vv_idx = intent.getStringExtra("vv_idx");
        mDownloadDisable = false;
        mUnityCommon = new UnityCommon(this);
        mContentsDetailActivityReceiver = new ContentsDetailActivityReceiver();
        // Receives favorite and download-start broadcasts for this screen; onDestroy unregisters
        // it.
        registerReceiver(mContentsDetailActivityReceiver, new IntentFilter("jp.ixvito.vrmeplus.ContentsDetailActivity"));
    }

    private void initView() {
        iv_main = (ImageView) findViewById(R.id.iv_main);

        jtv_contents_title = (TextView) findViewById(R.id.jtv_contents_title);
        jtv_contents_desc = (TextView) findViewById(R.id.jtv_contents_desc);
        tv_number = (TextView) findViewById(R.id.tv_number);
        tv_number_contents = (TextView) findViewById(R.id.tv_number_contents);
        tv_release_day = (TextView) findViewById(R.id.tv_release_day);
        tv_release_day_contents = (TextView) findViewById(R.id.tv_release_day_contents);
        tv_actor = (TextView) findViewById(R.id.tv_actor);
        tv_actor_contents = (TextView) findViewById(R.id.tv_actor_contents);
        tv_play_time = (TextView) findViewById(R.id.tv_play_time);
        tv_play_time_contents = (TextView) findViewById(R.id.tv_play_time_contents);
        tv_genre = (TextView) findViewById(R.id.tv_genre);
        tv_genre_contents = (TextView) findViewById(R.id.tv_genre_contents);
        ll_sample = (LinearLayout) findViewById(R.id.ll_sample);

        iv_favorite = (ImageView) findViewById(R.id.iv_favorite);

        bt_download = (Button) findViewById(R.id.bt_download);
        bt_2d_streaming = (Button) findViewById(R.id.bt_2d_streaming);
        bt_3d_streaming = (Button) findViewById(R.id.bt_3d_streaming);

        dl_filelist = (DrawerLayout) findViewById(R.id.drawer_layout);
        layout_file_list_menu = (LinearLayout) findViewById(R.id.layout_file_list_menu);

        tv_vv_title = (TextView) findViewById(R.id.tv_vv_title);
        btn_close = (Button) findViewById(R.id.btn_close);
        rv_file_list = (RecyclerView) findViewById(R.id.rv_file_list);

        tv_sample_image = (TextView) findViewById(R.id.tv_sample_image);
        sample0 = (ImageView) findViewById(R.id.sample0);
        sample1 = (ImageView) findViewById(R.id.sample1);
        sample2 = (ImageView) findViewById(R.id.sample2);
        sample3 = (ImageView) findViewById(R.id.sample3);
        sample4 = (ImageView) findViewById(R.id.sample4);
        sample5 = (ImageView) findViewById(R.id.sample5);
        sample6 = (ImageView) findViewById(R.id.sample6);
        sample7 = (ImageView) findViewById(R.id.sample7);
        sample8 = (ImageView) findViewById(R.id.sample8);
        sample9 = (ImageView) findViewById(R.id.sample9);
        // The array order must match sample0..sample9 because setPreviewImg maps thumbnail index i
        // to mSampleImage[i].
        mSampleImage = new ImageView[]{sample0, sample1, sample2, sample3, sample4, sample5, sample6,
                sample7, sample8, sample9};

        ((TextView) findViewById(R.id.tv_title)).setText(mLang.get(163));
        ((TextView) findViewById(R.id.tv_default_info)).setText(mLang.get(156));
        ((TextView) findViewById(R.id.tv_favorite)).setText(mLang.get(153));
    }

    private void initApi() {
        mMyDetailApi = new MyDetailApi(this);
        mBuyActionApi = new BuyActionApi(this);
        mAddHeartApi = new AddHeartApi(this);
        mMyFileListApi = new MyFileListApi(this);
        mMyDownloadApi = new MyDownloadApi(this);

        // Fires the detail request as soon as the APIs exist; nothing on the screen is filled
        // until its response arrives.
        startMyDetailApi();
    }

    private void startMyDetailApi() {
        MyDetailApi.ReqMyDetail req = mMyDetailApi.getReqMyDetail();
        req.vv_idx = vv_idx;
        mMyDetailApi.start(req);
    }

    @Override
    protected void onResume() {
        super.onResume();

        finish_FLAG_ACTIVITY_REORDER_TO_FRONT();

        // Checked on every resume, not just the first: an empty stored vm_idx sends the user back
        // to the list and closes this screen.
        String vm_idx = mPref.getString("vm_idx");

        if(vm_idx.equals("")){
            goList();
            finish();
        }
    }

    /**
     * Dispatches taps by view id; 2D, 3D and download all end up in networkCheckPopUp, favorites
     * go straight to AddHeartApi.
     */
    public void onClickContentsDetail(View view) {
        final int id = view.getId();

        switch (id) {
            // 戻る
            case R.id.ib_back:
                goList();
                finish();
                break;

            // お気に入りの登録・解除
            case R.id.rl_favorite:
                if (Util.networkCheck(this)) {
                    setFavorite();
                }
                break;

            // 2D
            case R.id.bt_2d_streaming:

                // 3D
            case R.id.bt_3d_streaming:
                // The 2D case has no break and falls through, so both streaming buttons need the
                // gyro sensor check; download does not.
                if (Util.gyroSensorCheck(this)) {
                    networkCheckPopUp(id);
                }
                break;

            // ダウンロード
            case R.id.bt_download:
                networkCheckPopUp(id);
                break;

            // VR
            case R.id.ib_local_vr:
                if (Util.gyroSensorCheck(this)) {
                    showVrPopUp();
                }
                break;
        }

    }

    /**
     * VR画面へ遷移
     */
    private void showVrPopUp() {

        // この画面のVRButtonはDialog上のButton
        final VrIntroDialog dlg = new VrIntroDialog(this);
        dlg.getBtnVr().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.dismiss();

                // Enters VR directly with this screen's constant and the list type, without any
                // purchase or network request.
                mUnityCommon.nativeVRIn(Const.CONTENTS_DETAIL, mListType);
            }
        });

        // 閉じるボタンを押したときにダイアログを閉じる
        dlg.getBtnClose().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.dismiss();
            }
        });

        dlg.show();
    }

    @Override
    public void getNetworkData(JSONObject res, String apiName, BaseObj req, String code, String message) {

        if ("language".equals(apiName)) {
            setLanguageApi(res, req);
        } else if ("my_detail".equals(apiName)) {
            setMyDetailApi(res, code, message);
        } else if ("buy_action".equals(apiName)) {
            setBuyActionApi(res, req, code, message);
        } else if ("add_heart".equals(apiName)) {
            setAddHeartApi(res, code, message);
        } else if ("my_filelist".equals(apiName)) {
            setMyFileListApi(res, req, code, message);
        } else if ("my_filelist;download".equals(apiName)) {
            // The download request answers under its own name, "my_filelist;download", kept apart
            // from the plain file-list response.
            setMyDownloadApi(res, code, message);
        }
    }

    private void setMyDownloadApi(JSONObject res, String code, String message) {
        // A non-empty list is forwarded to the download service; the null-response popup below is
        // checked separately.
        ArrayList<DownloadData> items = mMyDownloadApi.getData(res);

        if (items.size() > 0) {
            // インテント
            Intent intent = new Intent("jp.ixvito.vrmeplus.DownloadService");
            // Sent as a broadcast with insert_list set, so the service adds these items to its
            // queue.
            intent.putExtra("dlDataList", items);
            intent.putExtra("insert_list", true);
            sendBroadcast(intent);

            // ダウンロード不可にする
            setDownloadState(1);

            // 処理完了の文言を表示
            String text = mLang.get(144);
            showToast(text);
        }

        // A null response still shows the server code and message even though no download was
        // queued.
        if (res == null) {
            showNetworkPopup(code, message);
        }
    }

    private void setMyFileListApi(JSONObject res, BaseObj req, String code, String message) {

        // With several items, the drawer header shows the first item's vv_title.
        ArrayList<MyFileListData> items = mMyFileListApi.getData(res, req);

        if (items.size() > 0) {
            tv_vv_title.setText(items.get(0).vv_title);
            mMyFileListAdapter.initItemList(items);
            mMyFileListAdapter.notifyDataSetChanged();

            // initFileListMenu locks the drawer closed, so it is unlocked here before opening, and it
            // stays unlocked afterwards.
            dl_filelist.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, layout_file_list_menu);
            dl_filelist.openDrawer(layout_file_list_menu);

        }

        if (res == null) {
            showNetworkPopup(code, message);
        }
    }

    private void setAddHeartApi(JSONObject res, String code, String message) {
        if (res != null) {

            // The count returned by the server; "1" means the title is now a favorite.
            String heartCnt = mAddHeartApi.getData(res);

            String toastText;
            // For example, "1" picks message 142 and "0" picks message 143.
            if ("1".equals(heartCnt)) {
                toastText = mLang.get(142);
            } else {
                toastText = mLang.get(143);
            }

            //お気に入りをセットする
            setFavoriteHeart(heartCnt);
            // Stored so goList reports the new favorite state back to the list screen.
            mHeart = heartCnt;

            showToast(toastText);
        } else {
            showNetworkPopup(code, message);
        }
    }

    private void setBuyActionApi(JSONObject res, BaseObj req, String code, String message) {
        final BuyActionApi.RespBuyAction item = mBuyActionApi.getData(res);
        if (item != null) {

            // The cast relies on req being the ReqBuyAction built in startBuyActionApi, whose
            // state tells which play mode was asked for.
            BuyActionApi.ReqBuyAction buyReq = (BuyActionApi.ReqBuyAction) req;

            if (buyReq.state == BuyActionApi.NORMAL_PLAY) {
                show2dModePopUp(item);
            } else if (buyReq.state == BuyActionApi.VR_PLAY || buyReq.state == BuyActionApi.VR_PLAY_SERIES) {
                if (buyReq.state == BuyActionApi.VR_PLAY_SERIES) {
                    item.vf_cnt = "1";
                }
                showStreamingVrPopUp(item);
            }
        } else {
            showNetworkPopup(code, message);
        }
    }

    /**
     * 2D再生画面への遷移
     */
    public void show2dModePopUp(final BuyActionApi.RespBuyAction resp) {
        // この画面のVRButtonはDialog上のButton
        final VrIntroDialog dlg = new VrIntroDialog(this);
        dlg.getBtnVr().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.dismiss();

                // Plays the plugin's path for the 2D URL when there is one; a null or empty path
                // falls back to the raw vf_url_2d.
                String path = VideoPluginManager.getPath(resp.vf_url_2d);
                if (path == null || path.equals("")) {
                    path = resp.vf_url_2d;
                }

                mUnityCommon.nativeIntent2D(path, resp.vv_title, resp.vf_title_2d, Const.CONTENTS_DETAIL);
            }
        });

        // 閉じるボタンを押したときにダイアログを閉じる
        dlg.getBtnClose().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.dismiss();
            }
        });

        dlg.show();
    }

    private void setLanguageApi(JSONObject res, BaseObj req) {
        // Once the language strings are stored, createData builds the screen that onCreate put
        // off.
        mBaseLangApi.getData(res, req);
        createData();
    }

    private void setMyDetailApi(JSONObject res, String code, String message) {
        MyDetailApi.RespMyDetail item = mMyDetailApi.getData(res);
        if (item != null) {
            setMyDetailData(item);
        } else {
            showNetworkPopup(code, message);
        }
    }


    /**
     * VR画面へ遷移
     */
    public void showStreamingVrPopUp(final BuyActionApi.RespBuyAction resp) {
        // この画面のVRButtonはDialog上のButton
        final VrIntroDialog dlg = new VrIntroDialog(this);
        dlg.getBtnVr().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.dismiss();

                int vrOpt = 0;
                int listType = mListType;
                // A count above one switches to vrOpt 1, for example "2" gives 1 and "1" gives 0.
                // In that case an INBOX list type is sent as VIDEO_LIST, while other list types
                // pass through as they are.
                if (Integer.valueOf(resp.vf_cnt) > 1) {
                    if (mListType == Const.INBOX) {
                        listType = Const.VIDEO_LIST;
                    }

                    vrOpt = 1;
                }

                mUnityCommon.nativeVRBig(vrOpt, resp.vv_title, resp.vv_idx, resp.vf_idx, Const.CONTENTS_DETAIL, listType);

            }
        });

        // 閉じるボタンを押したときにダイアログを閉じる
        dlg.getBtnClose().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.dismiss();
            }
        });

        dlg.show();
    }


    private void networkCheckPopUp(final int id) {

        // Not purchased, or detail not yet loaded: show message 64 and start nothing.
        if (!mIsBuyOk) {
            Toast.makeText(ContentsDetailActivity.this, mLang.get(64), Toast.LENGTH_SHORT).show();
        } else {

            boolean isNetworkUseNoti = App.getPref().getBoolean("network_use_noti");

            // WiFi接続時か、ネットワーク通知がOFFの場合ポップアップを出さない
            if (!isNetworkUseNoti || Util.isWiFi(this)) {
                startPlayerOrDownload(id);
            } else {
                // On mobile data with the notice on, the user confirms first; the positive button
                // goes on with the same button id, and the negative button only closes the dialog.
                new AlertDialog.Builder(this)
                        .setTitle(mLang.get(85))
                        .setMessage(mLang.get(57) + " " + mLang.get(58))
                        .setPositiveButton(mLang.get(50), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                startPlayerOrDownload(id);
                            }
                        })
                        .setNegativeButton(mLang.get(101), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).create().show();
            }
        }
    }

    private void startPlayerOrDownload(int id) {
        // Network state is checked again here, right before the action, since the user may have
        // spent time in the confirmation dialog.
        if (Util.networkCheck(this)) {

            switch (id) {
                // 2D
                case R.id.bt_2d_streaming:
                    start2D();
                    break;

                // 3D
                case R.id.bt_3d_streaming:
                    // 3D always goes through BuyActionApi with type "1" and VR_PLAY;
                    // setBuyActionApi later reads the state back to open the VR dialog.
                    startBuyActionApi("1", BuyActionApi.VR_PLAY);
                    break;

                // ダウンロード
                case R.id.bt_download:
                    startDownload();
                    break;
            }
        }
    }

    private void start2D() {
        // vf_cnt is set by then, because mIsBuyOk only turns true after setMyDetailData. For
        // example, "3" opens the file list and "1" requests 2D playback directly.
        int count = Integer.parseInt(vf_cnt);
        if (count > 1) {

            // 複数あるのでファイルリスト
            setFileListMenu(vv_idx);

        } else {

            // BuyActionの2D状態
            startBuyActionApi("1", BuyActionApi.NORMAL_PLAY);
        }
    }

    public void setFileListMenu(String vv_idx) {
        mReqMyFileList = mMyFileListApi.getReqMyFileList();
        // The file list is requested for the stored vm_idx together with this title's vv_idx.
        mReqMyFileList.vm_idx = mPref.getString("vm_idx");
        mReqMyFileList.vv_idx = vv_idx;
        mMyFileListApi.start(mReqMyFileList, true);

    }

    /**
     * The state stored in the request is how setBuyActionApi later chooses between the 2D and VR
     * dialogs.
     */
    private void startBuyActionApi(String type, int state) {
        BuyActionApi.ReqBuyAction req = mBuyActionApi.getReqBuyAction();
        req.vf_idx = vf_idx;
        req.type = type;
        req.state = state;
        mBuyActionApi.start(req, true);
    }

    private void startDownload() {
        MyDownloadApi.ReqMyDownload req = mMyDownloadApi.getReqMyDownload();
        req.vv_idx = vv_idx;
        mMyDownloadApi.start(req, true);
    }

    private void setMyDetailData(MyDetailApi.RespMyDetail data) {
        // From here on, vv_idx is the server's value, and favorites, downloads, the receiver
        // checks and goList all use it.
        vv_idx = data.vv_idx;
        vf_idx = data.vf_idx;
        vf_cnt = data.vf_cnt;
        mHeart = data.heart;

        setImg(data.vf_thumb, iv_main);

        jtv_contents_title.setText(data.vv_title);
        // A null or empty description leaves the view at whatever visibility the layout gives it.
        if (data.vv_content != null && !data.vv_content.equals("")) {
            jtv_contents_desc.setVisibility(View.VISIBLE);
            jtv_contents_desc.setText(data.vv_content);
        }

        tv_number.setText(mLang.get(157));
        tv_number_contents.setText(data.vf_code);
        tv_release_day.setText(mLang.get(158));
        tv_release_day_contents.setText(data.vv_releasedate);
        tv_actor.setText(mLang.get(159));
        tv_actor_contents.setText(data.vv_actors);
        tv_play_time.setText(mLang.get(160));
        tv_play_time_contents.setText(data.vf_time);
        tv_genre.setText(mLang.get(161));
        tv_genre_contents.setText(data.vv_genre);

        setFavoriteHeart(mHeart);

        bt_download.setText(mLang.get(134));
        bt_2d_streaming.setText(mLang.get(154));
        bt_3d_streaming.setText(mLang.get(155));

        tv_sample_image.setText(mLang.get(162));
        setPreviewImg(data);
        // Runs after the texts are set; it decides purchase status, button visibility and download
        // state.
        setDownBtnUI(data);

        // The scroll area is shown only after every field above has been filled.
        findViewById(R.id.layout_scroll).setVisibility(View.VISIBLE);
    }

    private void setDownBtnUI(MyDetailApi.RespMyDetail data) {
        // buyok "0" clears the gate and leaves button visibility as the layout has it; any value
        // other than "0" or "1" leaves mIsBuyOk unchanged.
        if (data.buyok.equals("0")) {

            mIsBuyOk = false;

        } else if (data.buyok.equals("1")) {
            // 購入済み

            final String CL_TYPE1 = "1";
            final String CL_TYPE2 = "2";

            // cl_type "1" shows only the streaming buttons, "2" shows only download, and any other
            // value shows all three.
            if (CL_TYPE1.equals(data.cl_type)) {

                bt_2d_streaming.setVisibility(View.VISIBLE);
                bt_3d_streaming.setVisibility(View.VISIBLE);
                bt_download.setVisibility(View.GONE);
            } else if (CL_TYPE2.equals(data.cl_type)) {
                bt_2d_streaming.setVisibility(View.GONE);
                bt_3d_streaming.setVisibility(View.GONE);
                bt_download.setVisibility(View.VISIBLE);
            } else {
                bt_2d_streaming.setVisibility(View.VISIBLE);
                bt_3d_streaming.setVisibility(View.VISIBLE);
                bt_download.setVisibility(View.VISIBLE);
            }

            mIsBuyOk = true;
        }

        // download state
        setDownloadState(getDownloadState(Integer.parseInt(vv_idx)));

    }

    /**
     * A download-queue state of 1 wins; otherwise the media-file table's finished state for the
     * title decides.
     */
    private int getDownloadState(int vvIdx) {
        int state = DownloadDB.getInstance(this).get_download_state_from_vvidx(vvIdx);
        if (state == 1) {
            return state;
        } else {
            return MediaFileDB.getInstance(this).get_download_finish_state_from_vvidx(vvIdx);
        }
    }

    /**
     * Only 1 and 0 change the button, so any other state leaves it as it was.
     */
    public void setDownloadState(int state) {
        if (state == 1) {
            setDownloadDisable();           // ダウンロード不可にする
        } else if (state == 0) {
            setDownloadEnable();            // ダウンロード可能にする
        }
    }

    private void setDownloadDisable() {
        bt_download.setTextColor(Color.parseColor("#232323"));
        bt_download.setBackgroundColor(Color.parseColor("#efefef"));
        bt_download.setEnabled(false);
        // Remembered so goList can tell the list screen that this title's download button is
        // disabled.
        mDownloadDisable = true;
    }

    private void setDownloadEnable() {
        bt_download.setTextColor(Color.parseColor("#ffffff"));
        bt_download.setBackgroundColor(Color.parseColor("#424242"));
        bt_download.setEnabled(true);
        mDownloadDisable = false;
    }

    private void setFavoriteHeart(String heartCnt) {

        // Only the exact string "1" turns the heart on, so null or "0" shows it off.
        if ("1".equals(heartCnt)) {
            iv_favorite.setBackgroundResource(R.drawable.icn_heart_on);
        } else {
            iv_favorite.setBackgroundResource(R.drawable.icn_heart_off);
        }
    }

    private void setFavorite() {
        AddHeartApi.ReqAddHeart req = mAddHeartApi.getReqAddHeart();
        req.vv_idx = vv_idx;
        mAddHeartApi.start(req);
    }

    private void setPreviewImg(MyDetailApi.RespMyDetail data) {
        // mSampleImage has ten slots, so this relies on detailThumbList holding at most ten
        // entries; with none, the section label is hidden.
        int cnt = data.detailThumbList.size();

        if (cnt == 0) {
            tv_sample_image.setVisibility(View.GONE);
        }

        for (int i = 0; i < cnt; i++) {
            MyDetailApi.DetailThumb sampleThumb = data.detailThumbList.get(i);

            mSampleImage[i].setVisibility(View.VISIBLE);

            // マージン設定
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mSampleImage[i].getLayoutParams();
            // Changes the view's existing LayoutParams object in place, setting a 30 px bottom
            // margin.
            params.bottomMargin = 30;

            setImg(sampleThumb.thumb_url, mSampleImage[i]);
        }
    }

    private void setImg(String imgUrl, ImageView imageView) {
        // A null or empty URL loads nothing and leaves the view as it was; otherwise bg_blank is
        // shown until Glide finishes loading.
        if (imgUrl != null && !imgUrl.equals("")) {
            GlideApp.with(this)
                    .load(imgUrl)
                    .placeholder(R.drawable.bg_blank)
                    .into(imageView);
        }
    }

    @Override
    public void onBackPressed() {
        // The list screen is started before the superclass handles the back press.
        goList();
        super.onBackPressed();
    }

    /**
     * 動画一覧画面へ遷移
     * (131072) FLAG_ACTIVITY_REORDER_TO_FRONT
     * この Activity が起動した場合、スタックの先頭に移動する
     */
    private void goList() {
        Class<?> cls;
        // Read from the intent: onResume may come here before initData has set mListType.
        switch (getIntent().getIntExtra("mListType", Const.VIDEO_LIST)) {
            case Const.VIDEO_LIST:
                cls = VideoListActivity.class;
                break;
            case Const.CUSTOM_VIDEO:
                cls = CustomVideoActivity.class;
                break;
            case Const.FAVORITE:
                cls = FavoriteActivity.class;
                break;
            case Const.INBOX:
                cls = InboxActivity.class;
                break;
            default:
                cls = null;
                break;
        }
        Intent intent = new Intent(this, cls);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // The list screen gets the current heart state and vv_idx, so it can update that title's
        // row.
        intent.putExtra("heart", mHeart);
        intent.putExtra("vv_idx", vv_idx);

        // The extra is only added when the button is disabled, so an enabled state shows as its
        // absence.
        if (mDownloadDisable) {
            intent.putExtra("download_btn_disable", true);
        }

        startActivity(intent);
        // Zero animation resources turn off the transition animation for this switch.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onDestroy() {
        // Each field is null-checked because init may never have run, for example when the screen
        // closes while the language request is still pending.
        destroyActivityFinishReceiver();

        if (mContentsDetailActivityReceiver != null) {
            unregisterReceiver(mContentsDetailActivityReceiver);
            mContentsDetailActivityReceiver = null;
        }

        if (mBuyActionApi != null) {
            mBuyActionApi.stopNetworkThread();
        }
        if (mMyDetailApi != null) {
            mMyDetailApi.stopNetworkThread();
        }
        if (mAddHeartApi != null) {
            mAddHeartApi.stopNetworkThread();
        }
        if (mMyDownloadApi != null) {
            mMyDownloadApi.stopNetworkThread();
        }
        if (mMyFileListApi != null) {
            mMyFileListApi.stopNetworkThread();
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;
        // dl_filelist is null until init runs. Back with the drawer open only closes the drawer
        // and returns false without passing the key to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK && dl_filelist != null && dl_filelist.isDrawerOpen(layout_file_list_menu)) {

            closeDrawer();
            ret = false;
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    private void initFileListMenu() {
        btn_close = (Button) findViewById(R.id.btn_close);
        btn_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dl_filelist.isDrawerOpen(layout_file_list_menu)) {
                    closeDrawer();
                }
            }
        });

        // 操作を無効にする
        dl_filelist.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, layout_file_list_menu);
        // If a layout manager is already attached, its first fully visible position is kept and
        // scrolled to on the new one.
        int position = 0;
        if (rv_file_list.getLayoutManager() != null) {
            position = ((LinearLayoutManager) rv_file_list.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        }

        mFileListLayoutManager = new LinearLayoutManager(this);
        rv_file_list.setLayoutManager(mFileListLayoutManager);
        rv_file_list.scrollToPosition(position);

        mMyFileListAdapter = new MyFileListAdapter(this);
        rv_file_list.setAdapter(mMyFileListAdapter);
    }

    /**
     * Returns the instance created in initApi, or null before init has run.
     */
    public BuyActionApi getBuyActionApi() {
        return mBuyActionApi;
    }

    public void closeDrawer() {
        dl_filelist.closeDrawer(layout_file_list_menu);
    }

    /**
     * Handles this screen's broadcasts: favorite changes and download starts for the title shown.
     */
    public class ContentsDetailActivityReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // When both flags are set, the favorite update wins and the download flag is ignored.
            boolean isFavorite = intent.getBooleanExtra("set_favorite_data", false);
            boolean isDownloadStart = intent.getBooleanExtra("download_start", false);

            if (isFavorite) {
                setFavorite(intent);
            } else if (isDownloadStart) {
                downloadStart(intent);
            }

        }

        private void setFavorite(Intent intent) {
            String favoriteVvIdx = intent.getStringExtra("vv_idx");
            boolean favoriteState = intent.getBooleanExtra("state", false);

            // Other titles' broadcasts are ignored; state true becomes "1" and false becomes "0".
            if (vv_idx.equals(favoriteVvIdx)) {
                if (favoriteState) {
                    mHeart = "1";
                } else {
                    mHeart = "0";
                }

                setFavoriteHeart(mHeart);
            }
        }

        private void downloadStart(Intent intent) {
            String vvIdx = intent.getStringExtra("vv_idx");
            // Acts only for this title and only while the button is still enabled, so repeated
            // broadcasts have no further effect.
            if (vv_idx.equals(vvIdx) && bt_download.isEnabled()) {
                setDownloadDisable();
            }
        }
    }
}
