/*
 * Lists video entries for the favorites screen and turns row taps into requests carried out by the
 * hosting FavoriteActivity. The adapter keeps its own list of MyVideoData, binds each row from it,
 * and tags every tappable view with that row's item so the single onClick can read it back. Play,
 * VR and download taps pass device and network checks, then networkCheckPopUp and startPlayer, and
 * end as buy-action or download requests sent by the activity. Favorite taps send an add-heart
 * request. showVrPopUp and show2dModePopUp take a buy-action response and hand the chosen video to
 * UnityCommon.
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
import android.widget.Toast;

import com.calveren.videoplugin.VideoPluginManager;

import java.util.ArrayList;

import jp.ixvito.vrmeplus.GlideApp;
import jp.ixvito.vrmeplus.R;
import jp.ixvito.vrmeplus.activity.ContentsDetailActivity;
import jp.ixvito.vrmeplus.activity.FavoriteActivity;
import jp.ixvito.vrmeplus.common.App;
import jp.ixvito.vrmeplus.common.Const;
import jp.ixvito.vrmeplus.common.Util;
import jp.ixvito.vrmeplus.custom.VrIntroDialog;
import jp.ixvito.vrmeplus.network.api.AddHeartApi;
import jp.ixvito.vrmeplus.network.api.BuyActionApi;
import jp.ixvito.vrmeplus.network.api.MyDownloadApi;
import jp.zenbevio.UnityCommon;

public class FavoriteAdapter extends RecyclerView.Adapter<FavoriteAdapter.ViewHolder> implements View.OnClickListener {

    private FavoriteActivity mAct;
    private UnityCommon mUnityCommon;
    private LayoutInflater mInflater;
    /**
     * Owned by the adapter. initItemList and addItemList copy into it, and getArray hands out this
     * same list, so changes made through that reference change what the adapter shows.
     */
    private ArrayList<MyVideoData> mFavoriteDataArray = new ArrayList<>();

    public FavoriteAdapter(FavoriteActivity act, UnityCommon unityCommon) {
        mAct = act;
        mInflater = LayoutInflater.from(mAct);
        mUnityCommon = unityCommon;
    }

    // Provide a reference to the type of views that you are using (custom ViewHolder).
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final RelativeLayout rl_vr_img;
        public final ImageView iv_vr_img;
        public final Button btn_play;
        public final Button btn_vr;
        public final ImageButton ib_download;
        public final Button btn_favorite;
        public final TextView tv_title;
        public final TextView tv_release_day;
        public final TextView tv_size;
        public final ImageView iv_drm_icon;
        public final RelativeLayout layout_more;

        /**
         * Every view that reacts to taps gets the adapter itself as its listener, so all row
         * clicks reach FavoriteAdapter.onClick, which tells them apart by view id.
         */
        public ViewHolder(View view, FavoriteAdapter adapter) {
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

    // Create new views (invoked by the layout manager)
    @Override
    public FavoriteAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                         int viewType) {
        // create a new view
        View v = mInflater.inflate(R.layout.item_favorite, parent, false);

        ViewHolder vh = new ViewHolder(v, FavoriteAdapter.this);
        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element

        MyVideoData item = mFavoriteDataArray.get(position);

        // Only a non-null, non-empty thumbnail URL is loaded through Glide. Otherwise the no-image
        // drawable is set directly, so a recycled row does not keep an earlier row's picture.
        if (item.vv_thumb != null && !item.vv_thumb.equals("")) {
            GlideApp.with(mAct)
                    .load(item.vv_thumb)
                    .placeholder(R.drawable.s_no_image)
                    .error(R.drawable.s_no_image)
                    .into(holder.iv_vr_img);
        } else {
            holder.iv_vr_img.setImageResource(R.drawable.s_no_image);
        }

        holder.tv_title.setText(item.vv_title);
        holder.tv_release_day.setText(item.cl_regdate);
        holder.tv_size.setText(item.stringSize);

        // Rows in DL_Disabled or DL_Delete get the greyed download icon and a button that cannot
        // be clicked. startDownload moves a row into DL_Disabled, so a started download shows this
        // state once the list is redrawn.
        boolean isDown = item.downState == MyVideoData.DL_Disabled || item.downState == MyVideoData.DL_Delete;

        int downResId = R.drawable.btn_list_download;

        if (isDown) {
            downResId = R.drawable.btn_list_download_none;
        }

        holder.ib_download.setImageResource(downResId);
        holder.ib_download.setClickable(!isDown);


        // cl_type picks the buttons: "1" shows play and VR and hides download, "2" shows only
        // download, and any other value, including null, shows all three.
        if ("1".equals(item.cl_type)) {
            holder.btn_play.setVisibility(View.VISIBLE);
            holder.btn_vr.setVisibility(View.VISIBLE);
            holder.ib_download.setVisibility(View.GONE);
        } else if ("2".equals(item.cl_type)) {
            holder.btn_play.setVisibility(View.GONE);
            holder.btn_vr.setVisibility(View.GONE);
            holder.ib_download.setVisibility(View.VISIBLE);
        } else {
            holder.btn_play.setVisibility(View.VISIBLE);
            holder.btn_vr.setVisibility(View.VISIBLE);
            holder.ib_download.setVisibility(View.VISIBLE);
        }

        // When vf_cnt is above 1 the play button gets the go background, which matches start2D
        // opening a file list instead of playing. For example, vf_cnt "3" shows go and "1" shows
        // play.
        if (Integer.parseInt(item.vf_cnt) > 1) {
            holder.btn_play.setBackgroundResource(R.drawable.btn_list_go);
        } else {
            holder.btn_play.setBackgroundResource(R.drawable.btn_list_play);
        }

        int visibility = item.more ? View.VISIBLE : View.GONE;
        holder.layout_more.setVisibility(visibility);

        // Tags are reset on every bind, so a recycled holder always carries the item now at its
        // position, and onClick reads that item back with getTag.
        holder.rl_vr_img.setTag(item);
        holder.tv_title.setTag(item);
        holder.btn_play.setTag(item);
        holder.btn_vr.setTag(item);
        holder.ib_download.setTag(item);
        holder.btn_favorite.setTag(item);
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return mFavoriteDataArray.size();
    }

    /**
     * Returns the live list, not a copy.
     */
    public ArrayList<MyVideoData> getArray() {
        return mFavoriteDataArray;
    }

    /**
     * A null array leaves the current list untouched. Neither this method nor addItemList calls a
     * notify method, so the caller must refresh the view after changing the data.
     */
    public void initItemList(ArrayList<MyVideoData> array) {
        if (array != null) {
            mFavoriteDataArray.clear();
            mFavoriteDataArray.addAll(array);
        }
    }

    /**
     * Appends after the existing rows and keeps earlier items in place.
     */
    public void addItemList(ArrayList<MyVideoData> array) {
        if (array != null) {
            mFavoriteDataArray.addAll(array);
        }
    }

    @Override
    public void onClick(View v) {

        int id = v.getId();
        // The tag set in onBindViewHolder is the row's MyVideoData, so this cast holds for every
        // view wired in ViewHolder.
        MyVideoData data = (MyVideoData) v.getTag();

        switch (id) {
            case R.id.rl_vr_img:
            case R.id.tv_title:
                startContentsDetailActivity(data.vv_idx);
                break;
            case R.id.btn_play:
            case R.id.btn_vr:
                // Play and VR need the gyro sensor check to pass before the network check; because
                // && short-circuits, the network check runs only after the gyro check passes.
                // Download and favorite need only the network.
                if (Util.gyroSensorCheck(mAct) && Util.networkCheck(mAct)) {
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

    /**
     * Opens the detail screen for one video, passing Const.FAVORITE as mListType along with
     * vv_idx.
     */
    public void startContentsDetailActivity(String vv_idx) {
        Intent intent = new Intent(mAct, ContentsDetailActivity.class);
        intent.putExtra("mListType", Const.FAVORITE);
        intent.putExtra("vv_idx", vv_idx);
        mAct.startActivity(intent);
    }


    private void networkCheckPopUp(MyVideoData data, int type) {
        // An item whose buyok is "0" only gets a toast and starts nothing. When the
        // network_use_noti preference is on and the device is not on Wi-Fi, startPlayer runs only
        // from the dialog's positive button. In every other case it runs at once.
        if (data.buyok.equals("0")) {
            Toast.makeText(mAct, mAct.mLang.get(64), Toast.LENGTH_SHORT).show();
        } else if (App.getPref().getBoolean("network_use_noti") && !Util.isWiFi(mAct)) {
            new AlertDialog.Builder(mAct)
                    .setTitle(mAct.mLang.get(85))
                    .setMessage(mAct.mLang.get(57) + " " + mAct.mLang.get(58))
                    .setPositiveButton(mAct.mLang.get(50), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            startPlayer(data, type);
                        }
                    })
                    .setNegativeButton(mAct.mLang.get(101), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    })
                    .create().show();
        } else {
            startPlayer(data, type);
        }
    }

    /**
     * type is the id of the tapped view. The same ids that routed the click in onClick choose 2D
     * play, VR streaming or download here, and any other id does nothing.
     */
    private void startPlayer(MyVideoData data, int type) {

        switch (type) {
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

    private void start2D(MyVideoData data) {

        // When vf_cnt is above 1, the activity shows a file list for vv_idx instead of starting
        // playback.
        if (Integer.parseInt(data.vf_cnt) > 1) {
            mAct.setFileListMenu(data.vv_idx);
        } else {
            startStreamPlayer(data, BuyActionApi.NORMAL_PLAY);
        }
    }

    private void startStreamPlayer(MyVideoData data, int state) {

        // Reuses the request object held by the activity's BuyActionApi and fills in vf_idx, type
        // "1" and the play state (NORMAL_PLAY or VR_PLAY) before the activity sends it.
        BuyActionApi.ReqBuyAction req = mAct.getBuyActionApi().getReqBuyAction();
        req.vf_idx = data.vf_idx;
        req.type = "1";
        req.state = state;

        mAct.startBuyActionApi(req);
    }

    /**
     * The dialog's VR button closes it and opens UnityCommon's VR view for the response's video,
     * and its close button only dismisses.
     */
    public void showVrPopUp(final BuyActionApi.RespBuyAction data) {

        final VrIntroDialog dlg = new VrIntroDialog(mAct);

        dlg.getBtnVr().setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dlg.dismiss();
                // Multi-file videos pass 1 and single-file videos pass 0. For example, vf_cnt "2"
                // gives 1 and "1" gives 0.
                int type = Integer.valueOf(data.vf_cnt) > 1 ? 1 : 0;
                mUnityCommon.nativeVRBig(type, data.vv_title, data.vv_idx, data.vf_idx, Const.FAVORITE);
            }
        });

        dlg.getBtnClose().setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dlg.dismiss();
            }
        });

        dlg.show();
    }

    public void show2dModePopUp(final BuyActionApi.RespBuyAction resp) {

        final VrIntroDialog dlg = new VrIntroDialog(mAct);

        dlg.getBtnVr().setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dlg.dismiss();
                // Asks VideoPluginManager for a path for the 2D URL, and falls back to the raw
                // vf_url_2d when the result is null or an empty string.
                String url = VideoPluginManager.getPath(resp.vf_url_2d);
                if (url == null || url.equals("")) {
                    url = resp.vf_url_2d;
                }
                mUnityCommon.nativeIntent2D(url, resp.vv_title, resp.vf_title_2d, Const.FAVORITE);
            }
        });

        dlg.getBtnClose().setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dlg.dismiss();
            }
        });

        dlg.show();
    }

    private void startDownload(MyVideoData data) {

        // Only start a download when none is pending or done
        if (data.downState != MyVideoData.DL_Activation) {
            return;
        }

        // The row is marked disabled and redrawn before the request is built. The icon turns
        // greyed and unclickable at once, and a repeated call returns at the DL_Activation check
        // above.
        data.downState = MyVideoData.DL_Disabled;
        notifyDataSetChanged();

        // The activity owns the MyDownloadApi request object. Only vv_idx is set here before the
        // activity starts the call.
        MyDownloadApi.ReqMyDownload req = mAct.getMyDownloadApi().getReqMyDownload();
        req.vv_idx = data.vv_idx;
        mAct.startMyDownloadApi(req);
    }

    /**
     * Sends an add-heart request for vv_idx through the activity. The adapter does not change the
     * row itself.
     */
    private void setFavorite(MyVideoData data) {
        AddHeartApi.ReqAddHeart req = mAct.getAddHeartApi().getReqAddHeart();
        req.vv_idx = data.vv_idx;
        mAct.startAddHeartApi(req);
    }

    @Override
    public int getItemViewType(int position) {
        // A single view type means every row is inflated from item_favorite.
        return 0;
    }

}
