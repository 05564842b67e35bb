/*
 * Backs the download list of DownloadData rows. It draws the thumbnail, title, sizes and progress,
 * and sets the download button to download, greyed or pause from dl_state and mBtnEnable. Progress
 * can be redrawn without a full bind: a ProgressData payload passed to the three-argument
 * onBindViewHolder reruns only setControlUI. The adapter talks to the download service through
 * broadcasts with the "jp.ixvito.vrmeplus.DownloadService" action and the flags progress_update,
 * progress_pause or progress_delete. Starting or resuming a download goes through the activity's
 * buy-action request in DOWNLOAD state instead.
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
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.ixvito.vrmeplus.GlideApp;
import jp.ixvito.vrmeplus.R;
import jp.ixvito.vrmeplus.activity.DownloadActivity;
import jp.ixvito.vrmeplus.common.Util;
import jp.ixvito.vrmeplus.download.DownloadData;
import jp.ixvito.vrmeplus.network.api.BuyActionApi;

/**
 * Like the video list, one instance listens to clicks from every row and takes the row object from
 * the clicked view's tag.
 */
public class DownloadAdapter extends RecyclerView.Adapter<DownloadAdapter.ViewHolder> implements View.OnClickListener {
    private LayoutInflater mInflater;
    private DownloadActivity mAct;
    private ArrayList<DownloadData> mDlDataList = new ArrayList<DownloadData>();
    /**
     * Per adapter instance: it starts false and is set true after the first progress_update
     * broadcast, and nothing sets it back.
     */
    private boolean mDlUpdateMsg;

    public DownloadAdapter(DownloadActivity act) {
        mAct = act;
        mInflater = LayoutInflater.from(mAct);
        mDlUpdateMsg = false;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final ImageView iv_vr_img;
        public final TextView tv_title;
        public final TextView tv_size;
        public final ImageButton ib_download;
        public final Button btn_delete;
        public final TextView tv_dl_size;
        public final ProgressBar pb_download;

        public ViewHolder(View view, DownloadAdapter adapter) {
            super(view);
            iv_vr_img = (ImageView) view.findViewById(R.id.iv_vr_img);
            tv_title = (TextView) view.findViewById(R.id.tv_title);
            tv_size = (TextView) view.findViewById(R.id.tv_size);
            ib_download = (ImageButton) view.findViewById(R.id.ib_download);
            btn_delete = (Button) view.findViewById(R.id.btn_delete);
            tv_dl_size = (TextView) view.findViewById(R.id.tv_dl_size);
            pb_download = (ProgressBar) view.findViewById(R.id.pb_download);

            ib_download.setOnClickListener(adapter);
            btn_delete.setOnClickListener(adapter);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.item_download, parent, false);
        final ViewHolder viewHolder = new ViewHolder(view, this);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        DownloadData data = mDlDataList.get(position);
        if (data.vf_thumb != null && !data.vf_thumb.equals("")) {
            GlideApp.with(mAct).
                    load(data.vf_thumb).
                    placeholder(R.drawable.s_no_image).
                    error(R.drawable.s_no_image).
                    into(holder.iv_vr_img);
        } else {
            holder.iv_vr_img.setImageResource(R.drawable.s_no_image);
        }
        // The title gets a [vf_name] prefix only when vf_cnt is above 1; null or 1 shows the plain
        // title. For example, vf_cnt "2", vf_name "A" and vv_title "B" give "[A] B".
        if (data.vf_cnt == null || Integer.parseInt(data.vf_cnt) <= 1) {
            holder.tv_title.setText(data.vv_title);
        } else {
            holder.tv_title.setText("[" + data.vf_name +"] " + data.vv_title);
        }
        holder.tv_size.setText(data.dl_total_size);
        setControlUI(data, holder);
        // Only the delete button is tagged here. The download button is tagged in setControlUI, so
        // payload rebinds refresh its tag too.
        holder.btn_delete.setTag(data);
    }

    /**
     * Payload type for progress-only rebinds. As an inner class it needs an adapter instance,
     * which getProgressData supplies.
     */
    public class ProgressData {
        public DownloadData downloadData;
    }

    private void setControlUI(DownloadData data, ViewHolder holder) {
        // dl_idle shows "0.0 KB" downloaded, and progress or pause show dl_current_size. Any other
        // state leaves tv_dl_size as it was, though setDownloadBtn still gives it the pause icon.
        if (data.dl_state.equals("dl_idle")) {
            holder.ib_download.setImageResource(R.drawable.btn_list_download);
            holder.tv_dl_size.setText("0.0 KB" + "/" + data.dl_total_size);
        } else if (data.dl_state.equals("dl_progress")) {
            holder.ib_download.setImageResource(R.drawable.btn_list_pause);
            holder.tv_dl_size.setText(data.dl_current_size + "/" + data.dl_total_size);
        } else if (data.dl_state.equals("dl_pause")) {
            holder.ib_download.setImageResource(R.drawable.btn_list_download);
            holder.tv_dl_size.setText(data.dl_current_size + "/" + data.dl_total_size);
        }

        if (!data.mBtnEnable) {
            setDownloadBtn(holder.ib_download, false, data.dl_state);
        } else {
            setDownloadBtn(holder.ib_download, true, data.dl_state);
        }

        // ask the download service for progress updates once
        if (!mDlUpdateMsg) {
            mDlUpdateMsg = true;
            Intent intent = new Intent("jp.ixvito.vrmeplus.DownloadService");
            intent.putExtra("progress_update", true);
            mAct.sendBroadcast(intent);
        }

        holder.pb_download.setProgress(data.progress);
        // Set on both full and payload binds, so onClick gets the object used for the latest
        // redraw.
        holder.ib_download.setTag(data);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position, List<Object> payloads) {
        // Only the first payload is checked. A ProgressData there redraws the controls from its
        // own downloadData instead of mDlDataList.get(position) and leaves the thumbnail and title
        // alone. Anything else goes to super, which for RecyclerView.Adapter runs the two-argument
        // full bind.
        if (!payloads.isEmpty() && payloads.get(0) instanceof ProgressData) {
            ProgressData pg = (ProgressData) payloads.get(0);
            DownloadData data = pg.downloadData;
            setControlUI(data, holder);
        } else {
            super.onBindViewHolder(holder, position, payloads);
        }
    }

    private void setDownloadBtn(ImageButton btn, boolean enabled, String dl_state) {
        int icon;
        boolean btnEnable;

        // Idle and paused rows show an active or greyed download icon depending on enabled. Any other
        // state always shows pause, with clickability following enabled.
        if (dl_state.equals("dl_idle") || dl_state.equals("dl_pause")) {
            if(enabled){
                icon = R.drawable.btn_list_download;
                btnEnable = true;
            }else {
                icon = R.drawable.btn_list_download_none;
                btnEnable = false;
            }
        } else{
            icon = R.drawable.btn_list_pause;
            btnEnable = enabled;
        }
        btn.setImageResource(icon);
        btn.setClickable(btnEnable);
    }

    @Override
    public int getItemCount() {
        return mDlDataList.size();
    }

    @Override
    public int getItemViewType(final int position) {
        return 0;
    }

    public ProgressData getProgressData() {
        // A new instance each time, with downloadData null until it is set.
        return new ProgressData();
    }

    public ArrayList<DownloadData> getDlDataList() {
        return mDlDataList;
    }

    /**
     * Replaces the contents, and a null list leaves them unchanged. No notify call is made here.
     */
    public void initItemList(final ArrayList<DownloadData> list) {
        if (list != null) {
            mDlDataList.clear();
            mDlDataList.addAll(list);
        }
    }

    @Override
    public void onClick(View view) {
        final int id = view.getId();
        final DownloadData data = (DownloadData) view.getTag();
        switch (id) {
            case R.id.ib_download:
                // Download taps need networkCheck to pass; delete taps don't.
                if (Util.networkCheck(mAct))
                    setDownload(data);
                break;
            case R.id.btn_delete:
                setDelete(data);
                break;
        }
    }

    /**
     * Rows with mBtnEnable false ignore taps. Idle or paused rows request a download through the
     * buy-action API. A running row is paused: the service is told by vf_idx, every row's button
     * is re-enabled, and this row is marked dl_pause locally before a full redraw.
     */
    private void setDownload(final DownloadData data) {
        if (data.mBtnEnable) {
            if (data.dl_state.equals("dl_idle") || data.dl_state.equals("dl_pause")) {
                setBuyActionApi(data, BuyActionApi.DOWNLOAD);
            } else if (data.dl_state.equals("dl_progress")) {
                Intent intent = new Intent("jp.ixvito.vrmeplus.DownloadService");
                intent.putExtra("progress_pause", true);
                intent.putExtra("vf_idx", data.vf_idx);
                mAct.sendBroadcast(intent);

                int size = mDlDataList.size();
                for (int i = 0; i < size; i++) {
                    mDlDataList.get(i).mBtnEnable = true;
                }
                data.dl_state = "dl_pause";
                notifyDataSetChanged();
            }
        }
    }

    private void setDelete(final DownloadData data) {
        // After confirmation, removes the first row whose vf_idx matches, shows the empty-list
        // layout when no rows remain, and broadcasts a delete for that vf_idx. The broadcast is
        // sent even when no row matched.
        new AlertDialog.Builder(mAct)
                .setTitle(mAct.mLang.get(85))
                .setMessage(mAct.mLang.get(59))
                .setPositiveButton(mAct.mLang.get(50), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        int size = mDlDataList.size();
                        for (int i = 0; i < size; i++) {
                            if (mDlDataList.get(i).vf_idx.equals(data.vf_idx)) {
                                notifyItemRemoved(i);
                                mDlDataList.remove(i);
                                break;
                            }
                        }

                        int vis;
                        if (mDlDataList.size() == 0) {
                            vis = View.VISIBLE;
                        } else {
                            vis = View.GONE;
                        }
                        mAct.setLayoutNoList(vis);

                        Intent intent = new Intent("jp.ixvito.vrmeplus.DownloadService");
                        intent.putExtra("progress_delete", true);
                        intent.putExtra("vf_idx", data.vf_idx);
                        mAct.sendBroadcast(intent);
                    }
                })
                .setNegativeButton(mAct.mLang.get(101), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create().show();
    }

    /**
     * Public entry that sets type "2" and the caller's state, for example DOWNLOAD from
     * setDownload, on the activity's shared request object.
     */
    public void setBuyActionApi(final DownloadData data, final int state) {
        BuyActionApi.ReqBuyAction reqBuyAction = mAct.getBuyActionApi().getReqBuyAction();
        reqBuyAction.vf_idx = data.vf_idx;
        reqBuyAction.state = state;
        reqBuyAction.type = "2";
        mAct.startBuyActionApi(reqBuyAction);
    }
}
