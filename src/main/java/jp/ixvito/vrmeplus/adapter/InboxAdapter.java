/*
 * Lists video files stored on the device for the inbox screen and turns row taps into detail,
 * playback and delete actions. Rows are bound from the adapter's own InboxData list, and the
 * thumbnails and media paths in it are local files. Play and VR taps must first pass a gyro sensor
 * check; they then either go to the activity's DRM check or open a 2D dialog directly. showVrPopUp
 * and show2dModePopUp build the URL handed to UnityCommon. Deleting removes the entry from the
 * media database, from this list and from the activity's total inbox, and then deletes its files.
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
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calveren.videoplugin.VideoPluginManager;

import java.io.File;
import java.util.ArrayList;

import jp.ixvito.vrmeplus.GlideApp;
import jp.ixvito.vrmeplus.MediaFileDB;
import jp.ixvito.vrmeplus.R;
import jp.ixvito.vrmeplus.activity.ContentsDetailActivity;
import jp.ixvito.vrmeplus.activity.InboxActivity;
import jp.ixvito.vrmeplus.common.Const;
import jp.ixvito.vrmeplus.common.Util;
import jp.ixvito.vrmeplus.custom.VrIntroDialog;
import jp.zenbevio.UnityCommon;

/**
 * Adapter for the inbox list of local files. onClick acts on the image and title (the detail),
 * play, VR and delete. The row item comes from the tag set in onBindViewHolder.
 */
public class InboxAdapter extends RecyclerView.Adapter<InboxAdapter.ViewHolder> implements View.OnClickListener {

    private static final String TAG = InboxAdapter.class.getSimpleName();
    private InboxActivity mAct;
    private UnityCommon mUnityCommon;
    private LayoutInflater mInflater;
    /**
     * Owned by the adapter and returned as-is by getInboxArray. deleteData removes entries from it
     * directly.
     */
    private ArrayList<InboxData> mInboxDataArray = new ArrayList<>();

    public InboxAdapter(InboxActivity act, UnityCommon unityCommon) {
        mAct = act;
        mInflater = LayoutInflater.from(mAct);
        mUnityCommon = unityCommon;
    }

    // Provide a reference to the type of views that you are using.
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final RelativeLayout rl_vr_img;
        public final ImageView iv_vr_img;
        public final Button btn_play;
        public final Button btn_vr;
        public final Button btn_delete;
        public final TextView tv_title;
        public final TextView tv_time;
        public final TextView tv_size;
        public final ImageView iv_drm_icon;
        public final RelativeLayout layout_more;

        /**
         * All five tappable views share this adapter as their listener, so onClick tells them
         * apart by id.
         */
        public ViewHolder(View view, InboxAdapter adapter) {
            super(view);

            rl_vr_img = (RelativeLayout) view.findViewById(R.id.rl_vr_img);
            iv_vr_img = (ImageView) view.findViewById(R.id.iv_vr_img);
            btn_play = (Button) view.findViewById(R.id.btn_play);
            btn_vr = (Button) view.findViewById(R.id.btn_vr);
            btn_delete = (Button) view.findViewById(R.id.btn_delete);
            tv_title = (TextView) view.findViewById(R.id.tv_title);
            tv_time = (TextView) view.findViewById(R.id.tv_time);
            tv_size = (TextView) view.findViewById(R.id.tv_size);
            iv_drm_icon = (ImageView) view.findViewById(R.id.iv_drm_icon);
            layout_more = (RelativeLayout) view.findViewById(R.id.layout_more);

            rl_vr_img.setOnClickListener(adapter);
            tv_title.setOnClickListener(adapter);
            btn_play.setOnClickListener(adapter);
            btn_vr.setOnClickListener(adapter);
            btn_delete.setOnClickListener(adapter);
        }
    }

    // Create new views (invoked by the layout manager)
    @Override
    public InboxAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                      int viewType) {
        // create a new view
        View v = mInflater.inflate(R.layout.item_inbox, parent, false);

        ViewHolder vh = new ViewHolder(v, InboxAdapter.this);
        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        InboxData item = mInboxDataArray.get(position);

        if (item.vf_thumb != null && !item.vf_thumb.equals("")) {
            GlideApp.with(mAct)
                    .load("file://" + item.vf_thumb)
                    .placeholder(R.drawable.s_no_image)
                    .error(R.drawable.s_no_image)
                    .into(holder.iv_vr_img);
        } else {
            holder.iv_vr_img.setImageResource(R.drawable.s_no_image);
        }

        // When the video has more than one file, the file name is prefixed in brackets. For
        // example, vf_name "Part 2" with vv_title "Trip" shows "[Part 2] Trip". A null vf_cnt
        // counts as a single file.
        if (item.vf_cnt != null && Integer.parseInt(item.vf_cnt) > 1) {
            holder.tv_title.setText("[" + item.vf_name + "] " + item.vv_title);
        } else {
            holder.tv_title.setText(item.vv_title);
        }
        holder.tv_time.setText(item.duration);
        holder.tv_size.setText(item.stringSize);

        // Each tappable view carries the current item, so onClick can read it back even after the
        // holder is recycled.
        holder.rl_vr_img.setTag(item);
        holder.tv_title.setTag(item);
        holder.btn_play.setTag(item);
        holder.btn_vr.setTag(item);
        holder.btn_delete.setTag(item);

    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return mInboxDataArray.size();
    }

    public ArrayList<InboxData> getInboxArray() {
        return mInboxDataArray;
    }

    /**
     * A null array keeps the current list. No notify call is made here, so the caller must refresh
     * the view.
     */
    public void initItemList(ArrayList<InboxData> array) {
        if (array != null) {
            mInboxDataArray.clear();
            mInboxDataArray.addAll(array);
        }
    }

    @Override
    public void onClick(View v) {

        int id = v.getId();

        InboxData data = (InboxData) v.getTag();

        switch (id) {
            case R.id.rl_vr_img:
            case R.id.tv_title:
                startContentsDetailActivity(data);
                break;
            case R.id.btn_play:
                startNormalPlayer(data);
                break;
            case R.id.btn_vr:
                startVrPlayer(data);
                break;
            case R.id.btn_delete:
                deleteData(data);
                break;
        }
    }

    /**
     * Opens the detail screen with Const.INBOX as mListType and the video's vv_idx.
     */
    public void startContentsDetailActivity(InboxData data) {
        Intent intent = new Intent(mAct, ContentsDetailActivity.class);
        intent.putExtra("mListType", Const.INBOX);
        intent.putExtra("vv_idx", data.vv_idx);
        mAct.startActivity(intent);
    }

    private void startNormalPlayer(InboxData data) {
        if (Util.gyroSensorCheck(mAct)) {
            // Files with drm_yn "Y" go through the activity's DRM check with false as the last
            // argument. Any other value opens the 2D dialog at once with isDrm false.
            if ("Y".equals(data.drm_yn)) {
                mAct.startDrmCheckApi(mAct, data, false);
            } else {
                show2dModePopUp(false, data.file_path, data.vf_title, data.vv_title);
            }
        }
    }

    private void startVrPlayer(InboxData data) {
        if (Util.gyroSensorCheck(mAct)) {
            // VR always goes through the DRM check, whatever drm_yn holds, and passes true where
            // startNormalPlayer passes false.
            mAct.startDrmCheckApi(mAct, data, true);
        }
    }

    public void showVrPopUp(final boolean isDrm, final String path, final String vv_title, final String vf_title) {

        final VrIntroDialog dlg = new VrIntroDialog(mAct);

        dlg.getBtnVr().setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dlg.dismiss();
                String url = path;
                if (!isDrm) {
                    url = "file://" + url;
                }
                url = url + "," + vv_title + "," + vf_title;
                mUnityCommon.nativeIntent(true, url, Const.INBOX);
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
     * The parameters come as vf_title then vv_title, while nativeIntent2D below takes them as
     * vv_title then vf_title.
     */
    public void show2dModePopUp(final boolean isDrm, final String path, final String vf_title, final String vv_title) {

        final VrIntroDialog dlg = new VrIntroDialog(mAct);

        dlg.getBtnVr().setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dlg.dismiss();
                String url = path;
                if (isDrm) {
                    url = VideoPluginManager.getPath(path);
                    if (url == null || url.equals("")) {
                        url = path;
                    }
                }
                mUnityCommon.nativeIntent2D(url, vv_title, vf_title, Const.INBOX);
            }
        });

        dlg.getBtnClose().setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dlg.dismiss();
            }
        });

        dlg.show();
    }

    private void deleteData(final InboxData data) {
        new AlertDialog.Builder(mAct)
                .setTitle(mAct.mLang.get(85))
                .setMessage(mAct.mLang.get(59))
                .setPositiveButton(mAct.mLang.get(50), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The database record, keyed by vf_idx, is deleted first. The in-memory
                        // lists and the files follow.
                        MediaFileDB.getInstance(mAct.getApplicationContext()).delete(data.vf_idx);

                        int i, length = mInboxDataArray.size();

                        // Only the first row with a matching vf_idx is removed. The break also
                        // ends the loop before the shrunken list could be indexed past its end.
                        for (i = 0; i < length; i++) {
                            if (mInboxDataArray.get(i).vf_idx.equals(data.vf_idx)) {
                                notifyItemRemoved(i);
                                mInboxDataArray.remove(i);
                                break;
                            }
                        }

                        // The activity's total inbox is a separate list, so the same entry is
                        // removed there as well.
                        ArrayList<InboxData> totalInbox = mAct.getTotalInbox();

                        length = totalInbox.size();
                        for (i = 0; i < length; i++) {
                            if (totalInbox.get(i).vf_idx.equals(data.vf_idx)) {
                                totalInbox.remove(i);
                                break;
                            }
                        }

                        // The empty-list layout becomes visible once the last row is gone and is
                        // hidden otherwise.
                        int visibility = mInboxDataArray.size() != 0 ? View.GONE : View.VISIBLE;
                        mAct.setLayoutNoList(visibility);


                        // The thumbnail file is deleted only when a path was set, while the media
                        // file at file_path is always deleted.
                        if (data.vf_thumb != null && !data.vf_thumb.equals("")) {
                            new File(data.vf_thumb).delete();
                        }
                        new File(data.file_path).delete();

                        mAct.showToast(mAct.mLang.get(145));
                    }
                })
                .setNegativeButton(mAct.mLang.get(101), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                })
                .create().show();
    }

    @Override
    public int getItemViewType(int position) {
        // A single view type, so every row uses item_inbox.
        return 0;
    }

}
