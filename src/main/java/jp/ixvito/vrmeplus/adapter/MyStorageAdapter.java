/*
 * Lists videos stored on the device, each row with thumbnail, title, duration, size, a DRM mark
 * and play, VR and delete buttons, passing the row's VideoInfoDto to onClick through the button
 * tag. Files not marked DRM play at once, in the system player or after a VR intro dialog through
 * UnityCommon. DRM files need a network check and a stored vm_idx, and otherwise offer a login
 * screen opened for a result. Deleting removes the files, the MediaStore row, the adapter entry
 * and the VideoPluginManager entry, and updates the empty-list layout on MyStorageActivity.
 */
package jp.ixvito.vrmeplus.adapter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.calveren.videoplugin.VideoPluginManager;
import com.calveren.videoplugin.dto.VideoInfoDto;

import java.io.File;
import java.util.ArrayList;

import jp.ixvito.vrmeplus.GlideApp;
import jp.ixvito.vrmeplus.R;
import jp.ixvito.vrmeplus.activity.LoginWebActivity;
import jp.ixvito.vrmeplus.activity.MyStorageActivity;
import jp.ixvito.vrmeplus.common.App;
import jp.ixvito.vrmeplus.common.Const;
import jp.ixvito.vrmeplus.common.Util;
import jp.ixvito.vrmeplus.custom.VrIntroDialog;
import jp.zenbevio.UnityCommon;

public class MyStorageAdapter extends RecyclerView.Adapter<MyStorageAdapter.ViewHolder> implements View.OnClickListener
{
    /**
     * Typed as MyStorageActivity because the adapter calls its startDrmCheckApi, setLayoutNoList,
     * showToast and mLang directly.
     */
    private MyStorageActivity mAct;
    private LayoutInflater mInflater;
    private ArrayList<VideoInfoDto> mMyStorageDataArray = new ArrayList<VideoInfoDto>();
    /**
     * Starts the Unity players; both popups hand their final path to it.
     */
    private UnityCommon mUnityCommon;

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final ImageView iv_vr_img;
        public final TextView tv_title;
        public final TextView tv_time;
        public final TextView tv_size;
        public final Button btn_play;
        public final Button btn_vr;
        public final Button btn_delete;
        public final ImageView iv_drm_icon;

        public ViewHolder(View itemView, MyStorageAdapter listener) {
            super(itemView);
            this.iv_vr_img = (ImageView) itemView.findViewById(R.id.iv_vr_img);
            this.tv_title = (TextView) itemView.findViewById(R.id.tv_title);
            this.tv_time = (TextView) itemView.findViewById(R.id.tv_time);
            this.tv_size = (TextView) itemView.findViewById(R.id.tv_size);
            this.btn_play = (Button) itemView.findViewById(R.id.btn_play);
            this.btn_vr = (Button) itemView.findViewById(R.id.btn_vr);
            this.btn_delete = (Button) itemView.findViewById(R.id.btn_delete);
            this.iv_drm_icon = (ImageView) itemView.findViewById(R.id.iv_drm_icon);
            this.btn_play.setOnClickListener(listener);
            this.btn_vr.setOnClickListener(listener);
            this.btn_delete.setOnClickListener(listener);
        }
    }

    public MyStorageAdapter(MyStorageActivity act, UnityCommon unityCommon) {
        this.mAct = act;
        this.mInflater = LayoutInflater.from(this.mAct);
        this.mUnityCommon = unityCommon;
    }

    @Override
    public MyStorageAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = this.mInflater.inflate(R.layout.item_my_storage, parent, false);
        MyStorageAdapter.ViewHolder holder = new MyStorageAdapter.ViewHolder(v, this);
        return holder;
    }

    @Override
    public void onBindViewHolder(MyStorageAdapter.ViewHolder holder, int position) {
        VideoInfoDto data = this.mMyStorageDataArray.get(position);

        if(!(data.thumbPath == null || data.thumbPath.equals(""))) {
            GlideApp.with(mAct).load("file://" + data.thumbPath).placeholder(R.drawable.no_image).error(R.drawable.no_image).into(holder.iv_vr_img);
        }else{
            holder.iv_vr_img.setImageResource(R.drawable.no_image);
        }

        holder.tv_title.setText(data.title);
        holder.tv_time.setText(data.stringDuration);
        holder.tv_size.setText(data.stringFileSize);
        // DRM
        if(data.isDRM == 1){
            // isDRM is an int flag; only the value 1 shows the icon, any other value hides it.
            holder.iv_drm_icon.setVisibility(View.VISIBLE);
        }else{
            holder.iv_drm_icon.setVisibility(View.GONE);
        }
        // trigger
        holder.btn_play.setTag(data);
        // Tags are rewritten on each bind since holders are recycled; onClick reads them back.
        holder.btn_vr.setTag(data);
        holder.btn_delete.setTag(data);
    }

    @Override
    public int getItemCount() {
        return mMyStorageDataArray.size();
    }

    /**
     * Returns the adapter's own list, not a copy, so callers that change it must notify the
     * adapter themselves.
     */
    public ArrayList<VideoInfoDto> getMyStorageDataArray() {
        return mMyStorageDataArray;
    }

    /**
     * A null argument keeps the current rows; the adapter is not notified here.
     */
    public void initItemList(ArrayList<VideoInfoDto> itemArray) {
        if (itemArray != null) {
            mMyStorageDataArray.clear();
            mMyStorageDataArray.addAll(itemArray);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // All rows share one layout, so every position reports type 0.
        return 0;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        VideoInfoDto data = (VideoInfoDto)v.getTag();
        switch (id) {
            case R.id.btn_play:
                startNormalPlayer(data);
                break;

            case R.id.btn_vr:
                startVrPlayer(data);
                break;

            case R.id.btn_delete:
                deleteMyStorageData(data);
                break;
        }
    }

    /**
     * Opens LoginWebActivity for a result with drm_check set and the playback choice, path and DRM
     * info as extras; the result comes back to MyStorageActivity under Const.RESULT_LOGIN.
     */
    private void loginStart(boolean vrPlayer, String path,String title,String size) {
        Intent intent = new Intent(mAct, LoginWebActivity.class);
        // CLEAR_TOP drops any activities above an existing LoginWebActivity in the task instead of
        // stacking a second one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("drm_check", true);
        intent.putExtra("vr_player", vrPlayer);
        intent.putExtra("path", path);
        // DRM Info
        intent.putExtra("vf_title", title);
        intent.putExtra("vf_size", size);

        mAct.startActivityForResult(intent, Const.RESULT_LOGIN);
        // Zero animations make the switch to the login screen instant.
        mAct.overridePendingTransition(0, 0);
    }

    private void startNormalPlayer(VideoInfoDto data) {
        // DRM playback needs both a gyro sensor and a network connection even for the normal
        // player; if either check fails the tap does nothing more.
        if(data.isDRM == 1) {
            if ( Util.gyroSensorCheck(mAct) && Util.networkCheck(mAct)) {
                // A non-empty vm_idx in preferences goes straight to the DRM check; an empty one
                // brings up the login prompt.
                String vmIdx = App.getPref().getString("vm_idx");
                if (!vmIdx.equals("")) {
                    mAct.startDrmCheckApi(mAct,data,false);
                } else {
                    loginCheck(false, data);
                }
            }
        }else{
            Util.mediaPlay(mAct, "file://" + data.path);
        }
    }

    private void startVrPlayer(VideoInfoDto data) {
        // The VR path checks the gyro sensor first for every file; only DRM files then also need
        // the network.
        if (Util.gyroSensorCheck(mAct)) {
            if (data.isDRM == 1) {
                if (Util.networkCheck(mAct)) {
                    String vmIdx = App.getPref().getString("vm_idx");
                    if (!vmIdx.equals("")) {
                        mAct.startDrmCheckApi(mAct, data, true);
                    } else {
                        loginCheck(true, data);
                    }
                }
            } else {
                showVrPopUp(false, data.path, data.title, data.title);
            }
        }
    }

    /**
     * Shows the VR intro dialog whose VR button starts the Unity 2D player;
     * VideoPluginManager.getPath maps the given path, and when it gives null or an empty string
     * the original path is used unchanged.
     */
    public void show2dModePopUp(final String path,final String vf_title,final String vv_title)
    {
        final VrIntroDialog dlg = new VrIntroDialog(mAct);
        dlg.getBtnVr().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.dismiss();
                // 2Dモードプレイヤー再生
                String playPath = VideoPluginManager.getPath(path);
                if(playPath == null || playPath.equals("")){
                    playPath = path;
                }
                mUnityCommon.nativeIntent2D(playPath,vv_title,vf_title,Const.MY_STORAGE);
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
     * Two-button dialog: the positive button opens LoginWebActivity with the file's path, title
     * and fileSize as a decimal string, the negative one only closes it.
     */
    private void loginCheck(final boolean vr_player, final VideoInfoDto data) {
        new AlertDialog.Builder(mAct)
                .setTitle(mAct.mLang.get(85))
                .setMessage(mAct.mLang.get(110))
                .setPositiveButton(mAct.mLang.get(50), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        loginStart(vr_player,data.path,data.title,String.valueOf(data.fileSize));
                    }
                })
                .setNegativeButton(mAct.mLang.get(101), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create()
                .show();
    }

    public void showVrPopUp(final boolean drm, final String path,final String vv_title,final String vf_title) {
        final VrIntroDialog dlg = new VrIntroDialog(mAct);
        dlg.getBtnVr().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.dismiss();
                // VRプレイヤー再生
                String shareData = "";

                if (!drm) {
                    shareData = "file://" + path;
                } else {
                    shareData = path;
                }
                shareData +=  "," + vv_title + "," + vf_title;
                mUnityCommon.nativeIntent(true,shareData,Const.MY_STORAGE);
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
     * Nothing is removed until the user confirms; the whole removal runs in the positive button's
     * handler.
     */
    private void deleteMyStorageData(final VideoInfoDto data) {
        new AlertDialog.Builder(mAct)
                .setTitle(mAct.mLang.get(85))
                .setMessage(mAct.mLang.get(59))
                .setPositiveButton(mAct.mLang.get(50), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        // The thumbnail is removed only when thumbPath is set; File.delete reports
                        // failure by returning false rather than throwing, so the later steps
                        // still run.
                        if(!(data.thumbPath == null || data.thumbPath.equals(""))) {
                            File fThumb = new File(data.thumbPath);
                            fThumb.delete();
                        }
                        // delete file
                        File f = new File(data.path);
                        f.delete();
                        // delete in MediaStore
                        mAct.getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media._ID + " = " + data.id, null);
                        // delete list
                        int num = mMyStorageDataArray.size();
                        // Only the first row whose id matches is taken out of the adapter list.
                        for (int i = 0; i < num; i++) {
                            VideoInfoDto dto = mMyStorageDataArray.get(i);
                            if (dto.id == data.id) {
                                notifyItemRemoved(i);
                                mMyStorageDataArray.remove(i);
                                break;
                            }
                        }

                        // リストが空なら「リストなし」表示
                        int showNo = View.VISIBLE;
                        // An empty list after removal shows the no-list layout; any remaining row
                        // hides it.
                        if(mMyStorageDataArray.size() != 0){
                            showNo =  View.GONE;
                        }
                        mAct.setLayoutNoList(showNo);

                        // MyStorage Singleton
                        VideoPluginManager manager = VideoPluginManager.getInstance(mAct);
                        // Whatever list getList returns loses its first entry with the same id,
                        // and setTotalSize is given that list's new size so the count follows its
                        // contents.
                        ArrayList<VideoInfoDto> list = manager.getList();
                        int size = list.size();
                        for(int i=0; i<size; i++){
                            VideoInfoDto dto = list.get(i);
                            if(dto.id == data.id){
                                list.remove(i);
                                manager.setTotalSize(list.size());
                                break;
                            }
                        }

                        // The toast is shown whether or not any list held the id.
                        mAct.showToast(mAct.mLang.get(145));
                    }
                })
                .setNegativeButton(mAct.mLang.get(101), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create()
                .show();
    }
}
