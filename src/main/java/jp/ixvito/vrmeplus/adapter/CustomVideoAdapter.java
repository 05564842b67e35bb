/*
 * Backs a RecyclerView list of MyVideoData rows. Binding picks the thumbnail, button visibility
 * and icons for each row from cl_type, vf_cnt, downState, heart and more, and tags each tappable
 * view with its row object. The adapter is the click listener for every row: onClick reads the
 * view id and tag, runs the gyro and network checks, and may ask for mobile-data confirmation
 * before startPlayer routes to 2D play, VR play or download. None of these start anything
 * directly; they fill request objects borrowed from CustomVideoActivity and pass them to its
 * start…Api methods. show2dModePopUp and showVrPopUp take a buy-action response and launch
 * playback through mUnityCommon once the dialog's VR button is tapped.
 */
package jp.ixvito.vrmeplus.adapter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calveren.videoplugin.VideoPluginManager;

import java.util.ArrayList;

import jp.ixvito.vrmeplus.GlideApp;
import jp.ixvito.vrmeplus.R;
import jp.ixvito.vrmeplus.activity.ContentsDetailActivity;
import jp.ixvito.vrmeplus.activity.CustomVideoActivity;
import jp.ixvito.vrmeplus.common.App;
import jp.ixvito.vrmeplus.common.Const;
import jp.ixvito.vrmeplus.common.Util;
import jp.ixvito.vrmeplus.custom.VrIntroDialog;
import jp.ixvito.vrmeplus.network.api.AddHeartApi;
import jp.ixvito.vrmeplus.network.api.BuyActionApi;
import jp.ixvito.vrmeplus.network.api.MyDownloadApi;
import jp.zenbevio.UnityCommon;

/**
 * One instance listens to clicks from every row, and the row's data comes from the view's tag
 * rather than from an adapter position.
 */
public class CustomVideoAdapter extends RecyclerView.Adapter<CustomVideoAdapter.ViewHolder> implements View.OnClickListener {

    private LayoutInflater mInflater;
    /**
     * Owned by the adapter: initItemList and addItemList copy elements into this list instead of
     * keeping the caller's list, but getArray hands out this same instance.
     */
    private ArrayList<MyVideoData> mMyVideoDataArray = new ArrayList<MyVideoData>();
    /**
     * Used only by the two dialog popups to start native playback.
     */
    private UnityCommon mUnityCommon;
    private CustomVideoActivity mAct;

    public CustomVideoAdapter(CustomVideoActivity act, UnityCommon unityCommon) {
        this.mAct = act;
        this.mInflater = LayoutInflater.from(mAct);
        this.mUnityCommon = unityCommon;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.item_video_list, parent, false);
        final ViewHolder viewHolder = new ViewHolder(view, this);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        MyVideoData data = mMyVideoDataArray.get(position);
        // A null or empty thumbnail URL skips Glide and sets the placeholder directly, which also
        // replaces any image a recycled holder still shows. Otherwise Glide shows s_no_image while
        // loading and on error.
        if (data.vv_thumb != null && !data.vv_thumb.equals("")) {
            GlideApp.with(mAct).
                    load(data.vv_thumb).
                    placeholder(R.drawable.s_no_image).
                    error(R.drawable.s_no_image).
                    into(holder.iv_vr_img);
        } else {
            holder.iv_vr_img.setImageResource(R.drawable.s_no_image);
        }
        holder.tv_title.setText(data.vv_title);
        holder.tv_release_day.setText(data.cl_regdate);
        holder.tv_size.setText(data.stringSize);

        int icon;
        boolean btnEnable;
        // DL_Disabled and DL_Delete rows get the greyed icon and stop taking clicks. startDownload
        // sets DL_Disabled before it sends its request, so a tapped row greys out on the redraw
        // that follows.
        if (data.downState == MyVideoData.DL_Disabled || data.downState == MyVideoData.DL_Delete) {
            icon = R.drawable.btn_list_download_none;
            btnEnable = false;
        } else {
            icon = R.drawable.btn_list_download;
            btnEnable = true;
        }
        holder.ib_download.setImageResource(icon);
        holder.ib_download.setClickable(btnEnable);

        // cl_type "1" shows only play and VR, and "2" shows only download. Any other value, null
        // included, shows all three, because "1".equals(null) is false.
        if ("1".equals(data.cl_type)) {
            holder.btn_play.setVisibility(View.VISIBLE);
            holder.btn_vr.setVisibility(View.VISIBLE);
            holder.ib_download.setVisibility(View.GONE);
        } else if ("2".equals(data.cl_type)) {
            holder.btn_play.setVisibility(View.GONE);
            holder.btn_vr.setVisibility(View.GONE);
            holder.ib_download.setVisibility(View.VISIBLE);
        } else {
            holder.btn_play.setVisibility(View.VISIBLE);
            holder.btn_vr.setVisibility(View.VISIBLE);
            holder.ib_download.setVisibility(View.VISIBLE);
        }

        // The same vf_cnt test as start2D: more than one file gives the "go" background and opens
        // a file list when tapped. For example, "3" gives btn_list_go and "1" gives btn_list_play.
        if (Integer.parseInt(data.vf_cnt) > 1) {

            holder.btn_play.setBackgroundResource(R.drawable.btn_list_go);
        } else {
            holder.btn_play.setBackgroundResource(R.drawable.btn_list_play);
        }

        // heart "1" shows icn_plus and any other value shows icn_minus. setFavorite reads the same
        // field to build its request.
        if ("1".equals(data.heart)) {
            icon = R.drawable.icn_plus;
        } else {
            icon = R.drawable.icn_minus;
        }
        holder.btn_favorite.setBackgroundResource(icon);

        int visibility;
        if (data.more) {
            visibility = View.VISIBLE;
        } else {
            visibility = View.GONE;
        }
        holder.layout_more.setVisibility(visibility);

        // Tags are set again on every bind so a recycled holder points at its current item.
        // onClick casts these tags back to MyVideoData.
        holder.rl_vr_img.setTag(data);
        holder.tv_title.setTag(data);
        holder.btn_play.setTag(data);
        holder.btn_vr.setTag(data);
        holder.ib_download.setTag(data);
        holder.btn_favorite.setTag(data);
    }

    @Override
    public int getItemCount() {
        return mMyVideoDataArray.size();
    }

    public ArrayList<MyVideoData> getArray() {
        return mMyVideoDataArray;
    }

    /**
     * Replaces the contents, and a null list leaves them as they are. Neither this nor addItemList
     * notifies the RecyclerView, so the caller has to call a notify method for the list to redraw.
     */
    public void initItemList(final ArrayList<MyVideoData> list) {
        if (list != null) {
            mMyVideoDataArray.clear();
            mMyVideoDataArray.addAll(list);
        }
    }

    /**
     * Appends after the existing items; a null list is ignored.
     */
    public void addItemList(final ArrayList<MyVideoData> list) {
        if (list != null) {
            mMyVideoDataArray.addAll(list);
        }
    }

    /**
     * Looks up each child view once and registers the adapter as click listener on the six
     * tappable views, the same ids that onClick switches on.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final RelativeLayout rl_vr_img;
        public final ImageView iv_vr_img;
        public final Button btn_play;
        public final Button btn_vr;
        public final ImageButton ib_download;
        public final TextView tv_title;
        public final TextView tv_release_day;
        public final TextView tv_size;
        public final ImageView iv_drm_icon;
        public final RelativeLayout layout_more;
        public final Button btn_favorite;

        public ViewHolder(View view, CustomVideoAdapter adapter) {
            super(view);
            rl_vr_img = (RelativeLayout) view.findViewById(R.id.rl_vr_img);
            iv_vr_img = (ImageView) view.findViewById(R.id.iv_vr_img);
            btn_play = (Button) view.findViewById(R.id.btn_play);
            btn_vr = (Button) view.findViewById(R.id.btn_vr);
            ib_download = (ImageButton) view.findViewById(R.id.ib_download);
            btn_favorite = (Button) view.findViewById(R.id.btn_favorite);
            tv_title = (TextView) view.findViewById(R.id.tv_title);
            tv_release_day = (TextView) view.findViewById(R.id.tv_release_day);
            tv_size = (TextView) view.findViewById(R.id.tv_size);
            iv_drm_icon = (ImageView) view.findViewById(R.id.iv_drm_icon);
            layout_more = (RelativeLayout) view.findViewById(R.id.layout_more);

            rl_vr_img.setOnClickListener(adapter);
            tv_title.setOnClickListener(adapter);
            btn_play.setOnClickListener(adapter);
            btn_vr.setOnClickListener(adapter);
            ib_download.setOnClickListener(adapter);
            btn_favorite.setOnClickListener(adapter);
        }
    }

    @Override
    public int getItemViewType ( final int position){
        // A single row type, so every holder is inflated from item_video_list.
        return 0;
    }

    @Override
    public void onClick(View view){
        final int id = view.getId();
        final MyVideoData data = (MyVideoData) view.getTag();

        switch (id) {
            case R.id.rl_vr_img:
            case R.id.tv_title:
                startContentsDetailActivity(data.vv_idx);
                break;
            case R.id.btn_play:
            case R.id.btn_vr:
                // Play and VR both need the gyro check to pass; if it fails, the click is dropped
                // before any network check. Download skips the gyro check.
                if (!Util.gyroSensorCheck(mAct)) break;
                if (Util.networkCheck(mAct)) {
                    networkCheckPopUp(data, id);
                }
                break;
            case R.id.ib_download:
                if (Util.networkCheck(mAct)) {
                    networkCheckPopUp(data, id);
                }
                break;
            case R.id.btn_favorite:
                if (Util.networkCheck(mAct)) {
                    setFavorite(data);
                }
                break;
        }
    }

    public void startContentsDetailActivity(final String vv_idx) {
        Intent intent = new Intent(mAct, ContentsDetailActivity.class);
        intent.putExtra("mListType", Const.CUSTOM_VIDEO);
        intent.putExtra("vv_idx", vv_idx);
        mAct.startActivity(intent);
    }

    /**
     * With the network_use_noti preference on and no Wi-Fi, the user is asked first: the positive
     * button goes on to startPlayer with the same view id, and the negative button only dismisses.
     * With the preference off, or on Wi-Fi, it goes straight to startPlayer.
     */
    private void networkCheckPopUp(final MyVideoData data, final int id) {
        boolean use_noti = App.getPref().getBoolean("network_use_noti");
        if (use_noti && !Util.isWiFi(mAct)) {
            new AlertDialog.Builder(mAct)
                    .setTitle(mAct.mLang.get(85))
                    .setMessage(mAct.mLang.get(57) + " " + mAct.mLang.get(58))
                    .setPositiveButton(mAct.mLang.get(50), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            startPlayer(data, id);
                        }
                    })
                    .setNegativeButton(mAct.mLang.get(101), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).create().show();
        } else {
            startPlayer(data, id);
        }
    }

    /**
     * Maps the originating view id to an action. The detail and favorite ids never reach this
     * method, so they match no case.
     */
    private void startPlayer(final MyVideoData data, final int id) {
        switch (id) {
            case R.id.btn_play:
                start2D(data);
                break;
            case R.id.btn_vr:
                startStreamPlayer(data, BuyActionApi.VR_PLAY);
                break;
            case R.id.ib_download:
                startDownload(data);
                break;
        }
    }

    /**
     * Multi-file entries open the activity's file list for vv_idx instead of streaming;
     * single-file entries request NORMAL_PLAY.
     */
    private void start2D(final MyVideoData data) {
        if (Integer.parseInt(data.vf_cnt) > 1){
            mAct.setFileListMenu(data.vv_idx);
        } else {
            startStreamPlayer(data, BuyActionApi.NORMAL_PLAY);
        }
    }

    /**
     * Reuses the activity's request object and overwrites vf_idx, type and state on it. Type "1"
     * is used here, while DownloadAdapter sends "2". Nothing plays here; the activity only sends
     * the request.
     */
    private void startStreamPlayer(final MyVideoData data, final int state) {
        BuyActionApi.ReqBuyAction reqBuyAction = mAct.getBuyActionApi().getReqBuyAction();
        reqBuyAction.vf_idx = data.vf_idx;
        reqBuyAction.type = "1";
        reqBuyAction.state = state;
        mAct.startBuyActionApi(reqBuyAction);
    }

    /**
     * On the VR button, vf_url_2d is resolved through VideoPluginManager.getPath, falling back to
     * the raw URL when that returns null or empty, and the result goes to nativeIntent2D. Close
     * only dismisses.
     */
    public void show2dModePopUp(final BuyActionApi.RespBuyAction data) {
        final VrIntroDialog dlg = new VrIntroDialog(mAct);
        dlg.getBtnVr().setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dlg.dismiss();
                String playPath = VideoPluginManager.getPath(data.vf_url_2d);
                if (playPath == null || playPath.equals("")) {
                    playPath = data.vf_url_2d;
                }
                mUnityCommon.nativeIntent2D(playPath,
                        data.vv_title,
                        data.vf_title_2d,
                        Const.CUSTOM_VIDEO);
            }
        });

        dlg.getBtnClose().setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dlg.dismiss();
            }
        });

        dlg.show();
    }

    public void showVrPopUp(final BuyActionApi.RespBuyAction data) {
        final VrIntroDialog dlg = new VrIntroDialog(mAct);
        dlg.getBtnVr().setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dlg.dismiss();
                int contentType = 0;
                // contentType becomes 1 when the response reports more than one file and stays 0
                // otherwise; for example, vf_cnt "2" gives 1.
                if(Integer.valueOf(data.vf_cnt) > 1){
                    contentType = 1;
                }
                mUnityCommon.nativeVRBig(contentType,
                        data.vv_title,
                        data.vv_idx,
                        data.vf_idx,
                        Const.CUSTOM_VIDEO);
            }
        });

        dlg.getBtnClose().setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dlg.dismiss();
            }
        });

        dlg.show();
    }

    /**
     * Acts only in DL_Activation. The row is marked DL_Disabled and redrawn before the request
     * goes out, so later taps on this row do nothing because its state is no longer DL_Activation.
     */
    private void startDownload(final MyVideoData data) {
        if (data.downState == MyVideoData.DL_Activation) {
            data.downState = MyVideoData.DL_Disabled;
            notifyDataSetChanged();

            MyDownloadApi.ReqMyDownload reqMyDownload = mAct.getMyDownloadApi().getReqMyDownload();
            reqMyDownload.vv_idx = data.vv_idx;
            mAct.startMyDownloadApi(reqMyDownload);
        }
    }

    /**
     * Sends the row's current heart state, where "1" maps to true, and attaches the row object
     * itself to the request.
     */
    private void setFavorite(final MyVideoData myVideoData) {
        AddHeartApi.ReqAddHeart reqAddHeart = mAct.getAddHeartApi().getReqAddHeart();
        reqAddHeart.vv_idx = myVideoData.vv_idx;

        if ("1".equals(myVideoData.heart)) {
            reqAddHeart.heartState = true;
        } else {
            reqAddHeart.heartState = false;
        }

        reqAddHeart.myVideoData = myVideoData;
        mAct.startAddHeartApi(reqAddHeart);
    }
}
