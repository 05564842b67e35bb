/*
 * Lists a set of video files as rows, each with play, VR and download buttons, and turns taps into
 * purchase-action requests or a download broadcast. onBindViewHolder stores each row's
 * MyFileListData as the tag of all three buttons, and the single onClick reads it back by view id.
 * Work on the host screen goes through instanceof checks over four activity classes, which supply
 * the BuyActionApi, toast, drawer and refresh methods. Call initItemList and then notify the
 * adapter before rows show.
 */
package jp.ixvito.vrmeplus.adapter;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;

import jp.ixvito.vrmeplus.R;
import jp.ixvito.vrmeplus.activity.ContentsDetailActivity;
import jp.ixvito.vrmeplus.activity.CustomVideoActivity;
import jp.ixvito.vrmeplus.activity.FavoriteActivity;
import jp.ixvito.vrmeplus.activity.VideoListActivity;
import jp.ixvito.vrmeplus.common.Util;
import jp.ixvito.vrmeplus.download.DownloadData;
import jp.ixvito.vrmeplus.network.api.BuyActionApi;

public class MyFileListAdapter extends RecyclerView.Adapter<MyFileListAdapter.ViewHolder> implements View.OnClickListener
{
    /**
     * Host activity; its concrete class decides which toast, refresh, drawer and BuyActionApi
     * calls run, and for any other class the download and drawer calls do nothing.
     */
    private Activity mAct;
    private LayoutInflater mInflater;
    /**
     * The adapter's own list: initItemList copies the references into it, so the items are shared
     * with the caller and startDownload setting downloading changes the caller's objects too.
     */
    private ArrayList<MyFileListData> mMyFileListDataArray = new ArrayList<>();

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final TextView tv_title;
        public final Button btn_play;
        public final Button btn_vr;
        public final ImageButton ib_download;

        /**
         * The adapter itself is the click listener for all three buttons, so one onClick serves
         * every row; the row is found later from the button's tag, not from the holder.
         */
        public ViewHolder(View itemView, MyFileListAdapter listener) {
            super(itemView);
            this.tv_title = (TextView) itemView.findViewById(R.id.tv_title);
            this.btn_play = (Button) itemView.findViewById(R.id.btn_play);
            this.btn_vr = (Button) itemView.findViewById(R.id.btn_vr);
            this.ib_download = (ImageButton) itemView.findViewById(R.id.ib_download);
            this.btn_play.setOnClickListener(listener);
            this.btn_vr.setOnClickListener(listener);
            this.ib_download.setOnClickListener(listener);
        }
    }

    public MyFileListAdapter(Activity act) {
        this.mAct = act;
        this.mInflater = LayoutInflater.from(this.mAct);
    }

    @Override
    public MyFileListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = this.mInflater.inflate(R.layout.item_file_list, parent, false);
        MyFileListAdapter.ViewHolder holder = new MyFileListAdapter.ViewHolder(v, this);
        return holder;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onBindViewHolder(MyFileListAdapter.ViewHolder holder, int position) {
        MyFileListData item = this.mMyFileListDataArray.get(position);
        holder.tv_title.setText(item.vf_name);
        ImageButton btn = holder.ib_download;
        // A hidden button is also made unclickable, so a recycled holder never keeps a clickable
        // state left from an earlier row.
        if (item.dl_btn_visible) {
            btn.setVisibility(View.VISIBLE);
            // A row with a download in progress or marked disable shows a greyed, unclickable
            // button; only visible, idle, enabled rows can start a download.
            if (item.downloading || item.disable) {
                setDlBtnEnable(btn, false);
            } else {
                setDlBtnEnable(btn, true);
            }
        } else {
            btn.setVisibility(View.GONE);
            setDlBtnEnable(btn, false);
        }
        // Tags are reset on every bind because holders are recycled; onClick relies on them to
        // know which row was tapped.
        holder.btn_play.setTag(item);
        holder.btn_vr.setTag(item);
        holder.ib_download.setTag(item);
    }

    /**
     * Loads a fresh download icon on each call, tints it grey with SRC_IN when disabled and clears
     * any filter when enabled.
     */
    private void setDlBtnEnable(ImageButton btn, boolean enable) {
        btn.setClickable(enable);
        Drawable drawable = null;
        Resources res = mAct.getResources();
        // The theme-aware getDrawable exists from API 21; older versions fall back to the
        // one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            drawable = res.getDrawable(R.drawable.btn_list_download, mAct.getTheme());
        } else {
            drawable = res.getDrawable(R.drawable.btn_list_download);
        }
        // mutate gives this icon its own drawable state; without it the color filter would be
        // shared by every icon loaded from the same resource, and one greyed row would grey them
        // all.
        drawable = drawable.mutate();
        if (enable) {
            drawable.setColorFilter(null);  //既存のColorFilterを解除
        } else {
            drawable.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
        }
        btn.setImageDrawable(drawable);
    }

    @Override
    public int getItemCount() {
        return mMyFileListDataArray.size();
    }

    /**
     * A null list leaves the current rows in place; this does not notify the adapter, so the
     * caller must call notifyDataSetChanged afterwards.
     */
    public void initItemList(ArrayList<MyFileListData> itemArray) {
        if (itemArray != null) {
            mMyFileListDataArray.clear();
            mMyFileListDataArray.addAll(itemArray);
        }
    }

    /**
     * All rows share one layout, so every position reports type 0.
     */
    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The tag is the MyFileListData set in onBindViewHolder; only the three buttons given this
        // listener in ViewHolder reach here.
        MyFileListData data = (MyFileListData) v.getTag();
        switch (id) {
            case R.id.btn_play:
                startNormalPlayer(data);
                // The drawer is closed after play and VR taps, even when startVrPlayer stops at
                // the gyro check; download taps leave it open.
                closeDrawer();
                break;

            case R.id.btn_vr:
                startVrPlayer(data);
                closeDrawer();
                break;

            case R.id.ib_download:
                startDownload(data);
                break;
        }
    }

    private void startNormalPlayer(MyFileListData data) {
        commonBuyActionApi(data,BuyActionApi.NORMAL_PLAY);
    }

    private void startVrPlayer(MyFileListData data) {
        // When Util.gyroSensorCheck fails, no purchase-action request is sent at all.
        if (Util.gyroSensorCheck(mAct)) {
            commonBuyActionApi(data,BuyActionApi.VR_PLAY_SERIES);
        }
    }

    private void startDownload(MyFileListData data) {
        // Setting downloading before notifyDataSetChanged makes the next bind grey out and disable
        // this row's button.
        data.downloading = true;
        this.notifyDataSetChanged();
        // Copies the file fields into one DownloadData, sent as a one-element list in the
        // dlDataList extra.
        DownloadData dlData = new DownloadData();
        dlData.vv_idx = data.vv_idx;
        dlData.vv_title = data.vv_title;
        dlData.vf_idx = data.vf_idx;
        dlData.vf_size = data.vf_size;
        dlData.vf_title = data.vf_title;
        dlData.vf_name = data.vf_name;
        dlData.vf_thumb = data.vf_thumb;
        dlData.vf_cnt = data.vf_cnt;
        ArrayList<DownloadData> dlDataList = new ArrayList<DownloadData>();
        dlDataList.add(dlData);
        // Sent as a broadcast with this action string, the list travelling with an insert_list
        // flag set to true.
        Intent intent = new Intent("jp.ixvito.vrmeplus.DownloadService");
        intent.putExtra("dlDataList", dlDataList);
        intent.putExtra("insert_list", true);
        mAct.sendBroadcast(intent);
        // Each list host shows the same message from its mLang table and refreshes by the video's
        // vv_idx.
        if (mAct instanceof VideoListActivity) {
            VideoListActivity act = (VideoListActivity)mAct;
            act.showToast(act.mLang.get(144));
            act.setRefreshBtn(dlData.vv_idx);
        } else if (mAct instanceof CustomVideoActivity) {
            CustomVideoActivity act = (CustomVideoActivity)mAct;
            act.showToast(act.mLang.get(144));
            act.setRefreshBtn(dlData.vv_idx);
        } else if (mAct instanceof FavoriteActivity) {
            FavoriteActivity act = (FavoriteActivity)mAct;
            act.showToast(act.mLang.get(144));
            act.setRefreshBtn(dlData.vv_idx);
        } else if (mAct instanceof ContentsDetailActivity) {
            ContentsDetailActivity act = (ContentsDetailActivity)mAct;
            act.showToast(act.mLang.get(144));
            act.setDownloadState(1);
        }
    }

    /**
     * state is 1 for VR and 2 for normal playback. The adapter must be hosted by one of the four
     * activities below. Otherwise buyActionApi stays null and getReqBuyAction throws
     * NullPointerException.
     */
    private void commonBuyActionApi(MyFileListData data,int state)
    {
        // The four branches differ only in the cast; each host supplies its own BuyActionApi, so
        // the request goes through whichever screen holds the adapter.
        BuyActionApi buyActionApi = null;

        if (mAct instanceof VideoListActivity) {
            VideoListActivity act = (VideoListActivity)mAct;
            buyActionApi = act.getBuyActionApi();

        } else if (mAct instanceof CustomVideoActivity) {
            CustomVideoActivity act = (CustomVideoActivity)mAct;
            buyActionApi = act.getBuyActionApi();

        } else if (mAct instanceof FavoriteActivity) {
            FavoriteActivity act = (FavoriteActivity)mAct;
            buyActionApi = act.getBuyActionApi();

        } else if (mAct instanceof ContentsDetailActivity) {
            ContentsDetailActivity act = (ContentsDetailActivity)mAct;
            buyActionApi = act.getBuyActionApi();
        }

        // The request object comes from the API and is filled with the file index, a fixed type of
        // "1" and the play state before start sends it.
        BuyActionApi.ReqBuyAction params = buyActionApi.getReqBuyAction();
        params.vf_idx = data.vf_idx;
        params.type = "1";
        params.state = state;

        buyActionApi.start(params,true);
    }

    /**
     * Same four-way dispatch as startDownload; any other host is left alone.
     */
    private void closeDrawer() {
        if (mAct instanceof VideoListActivity) {
            VideoListActivity act = (VideoListActivity)mAct;
            act.closeDrawer();
        } else if (mAct instanceof CustomVideoActivity) {
            CustomVideoActivity act = (CustomVideoActivity)mAct;
            act.closeDrawer();
        } else if (mAct instanceof FavoriteActivity) {
            FavoriteActivity act = (FavoriteActivity)mAct;
            act.closeDrawer();
        } else if (mAct instanceof ContentsDetailActivity) {
            ContentsDetailActivity act = (ContentsDetailActivity)mAct;
            act.closeDrawer();
        }
    }
}
