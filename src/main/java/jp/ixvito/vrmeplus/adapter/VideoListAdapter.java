/*
 * Binds a list of MyVideoData rows to item_video_list views in the RecyclerView of
 * VideoListActivity and turns taps on those rows into actions. onBindViewHolder fills each holder
 * and tags every clickable view with its row object. The adapter is itself the click listener for
 * all of them, so onClick reads the view id and tag to open the detail screen, play, download or
 * toggle the heart. Play and download taps pass a network check and an optional mobile-data
 * confirm before startPlayer routes them. Server requests are built from the activity's API
 * objects and sent through its start methods.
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
import jp.ixvito.vrmeplus.activity.VideoListActivity;
import jp.ixvito.vrmeplus.common.App;
import jp.ixvito.vrmeplus.common.Const;
import jp.ixvito.vrmeplus.common.LangIdx;
import jp.ixvito.vrmeplus.common.Util;
import jp.ixvito.vrmeplus.custom.VrIntroDialog;
import jp.ixvito.vrmeplus.network.api.AddHeartApi;
import jp.ixvito.vrmeplus.network.api.BuyActionApi;
import jp.ixvito.vrmeplus.network.api.MyDownloadApi;
import jp.zenbevio.UnityCommon;

public class VideoListAdapter extends RecyclerView.Adapter<VideoListAdapter.ViewHolder> implements View.OnClickListener
{
    /**
     * The owning activity serves as the Context and also supplies the language table mLang, the
     * API request objects, the start methods that send them, and the file list menu.
     */
    private VideoListActivity mAct;
    private LayoutInflater mInflater;

    /**
     * Backing list for every row. getArray hands out this same list, so changes made through it
     * show up here without a copy.
     */
    private ArrayList<MyVideoData> mMyVideoDataArray;
    /**
     * Receives the launch calls made from the two intro dialogs.
     */
    private UnityCommon mUnityCommon;

    public VideoListAdapter(VideoListActivity act, UnityCommon unityCommon)
    {
        this.mMyVideoDataArray = new ArrayList<>();
        this.mAct = act;
        this.mInflater = LayoutInflater.from(mAct);
        this.mUnityCommon = unityCommon;
    }

    @Override
    public VideoListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // 레이아웃을 inflate 해서 ViewHolder 객체를 생성한다. ViewHolder는 각각의 item view를 표현하는 클래스이다.
        View view = mInflater.inflate(R.layout.item_video_list, parent, false);
        // Passing the adapter lets the holder register it as the click listener on its views once,
        // at creation.
        ViewHolder holder = new ViewHolder(view, this);
        return holder;
    }

    @Override
    public void onBindViewHolder(VideoListAdapter.ViewHolder holder, int position)
    {
        // position을 이용해서 데이터 리스트로부터 현재 위치에 해당하는 데이터 객체를 조회한다.
        // 조회한 데이터 객체의 값들을 뷰홀더 객체에 설정한다.
        final MyVideoData data = mMyVideoDataArray.get(position);

        // video 썸네일 설정
        if (data.vv_thumb != null && !data.vv_thumb.equals(""))
        {
	        // Glide loads asynchronously, showing s_no_image while loading and again if the load
	        // fails.
	        GlideApp.with(mAct).load(data.vv_thumb).placeholder(R.drawable.s_no_image).error(R.drawable.s_no_image).into(holder.iv_vr_img);
        }
        else
        {
            // Holders are recycled, so the image is set explicitly here; without it a row with no
            // thumbnail could keep the previous row's picture.
            holder.iv_vr_img.setImageResource(R.drawable.s_no_image);
        }

        // 타이틀 설정
        holder.tv_title.setText(data.vv_title);
        // 날짜 설정
        holder.tv_release_day.setText(data.cl_regdate);
        // 파일 사이즈
        holder.tv_size.setText(data.stringSize);

        // 다운로드 아이콘 설정
        boolean btnDown = true;
        int resBtnDown = R.drawable.btn_list_download;

        // DL_Disabled and DL_Delete both get the greyed icon and a non-clickable button. Any other
        // state keeps the normal icon, although startDownload still acts only on DL_Activation.
        if (data.downState == MyVideoData.DL_Disabled)
        {
            resBtnDown = R.drawable.btn_list_download_none;
            btnDown = false;
        }
        else if (data.downState == MyVideoData.DL_Delete)
        {
            resBtnDown = R.drawable.btn_list_download_none;
            btnDown = false;
        }

        holder.ib_download.setImageResource(resBtnDown);
        // Clickability is set again on every bind so that a recycled holder does not carry over
        // the previous row's state.
        holder.ib_download.setClickable(btnDown);

        // 타입에 따른 버튼 보여주기 / 감추기
        if ("1".equals(data.cl_type))
        {
            holder.btn_play.setVisibility(View.VISIBLE);
            holder.btn_vr.setVisibility(View.VISIBLE);

            // 스트리밍만 가능한 경우는 다운로드 버튼 숨김 처리
            holder.ib_download.setVisibility(View.GONE);
        }
        else if ("2".equals(data.cl_type))
        {
            // 다운로드만 가능한 경우
            holder.btn_play.setVisibility(View.GONE);
            holder.btn_vr.setVisibility(View.GONE);

            holder.ib_download.setVisibility(View.VISIBLE);
        }
        else
        {
            // 스트리밍, 다운로드 둘다 가능한 경우
            holder.btn_play.setVisibility(View.VISIBLE);
            holder.btn_vr.setVisibility(View.VISIBLE);

            holder.ib_download.setVisibility(View.VISIBLE);
        }

        // 재생 버튼 설정
        if (Integer.parseInt(data.vf_cnt) > 1)
        {
            holder.btn_play.setBackgroundResource(R.drawable.btn_list_go);
        }
        else
        {
            holder.btn_play.setBackgroundResource(R.drawable.btn_list_play);
        }

        // 찜 설정
        int resFavorite = R.drawable.icn_minus;

        // Only the exact string "1" counts as hearted; null or any other value shows icn_minus.
        if ("1".equals(data.heart)) resFavorite = R.drawable.icn_plus;
        holder.btn_favorite.setBackgroundResource(resFavorite);

        int moreVisible = View.GONE;
        if (data.more) moreVisible = View.VISIBLE;

        holder.layout_more.setVisibility(moreVisible);

        // onClick reads these tags to find its row. Each clickable view must therefore be retagged
        // on every bind, or a recycled view would act on an old row.
        holder.rl_vr_img.setTag(data);
        holder.tv_title.setTag(data);
        holder.btn_play.setTag(data);
        holder.btn_vr.setTag(data);
        holder.ib_download.setTag(data);
        holder.btn_favorite.setTag(data);
    }

    @Override
    public int getItemViewType(int position)
    {
        // Every row uses the same layout, so one view type is enough.
        return 0;
    }

    @Override
    public int getItemCount()
    {
        // getItemCount() 메소드는 전체 아이템 개수를 리턴해야 한다. 데이터 리스트의 전체 개수를 리턴한다.
        return mMyVideoDataArray.size();
    }

    public ArrayList<MyVideoData> getArray()
    {
        return mMyVideoDataArray;
    }

    // 비디오 리스트 초기화
    public void initItemList(ArrayList<MyVideoData> result)
    {
        // A null argument leaves the list untouched, while an empty one clears it. Neither this
        // method nor addItemList calls a notify method, so the caller must tell the RecyclerView
        // to redraw.
        if (result != null)
        {
            mMyVideoDataArray.clear();
            mMyVideoDataArray.addAll(result);
        }
    }

    // 비디오 리스트 추가
    public void addItemList(ArrayList<MyVideoData> result)
    {
        // Appends after the current rows and ignores null in the same way.
        if (result != null)
        {
            mMyVideoDataArray.addAll(result);
        }
    }

    @Override
    public void onClick(View v)
    {
        final int id = v.getId();
        // Every view registered with this listener was tagged in onBindViewHolder, so the cast
        // yields that row's data.
        final MyVideoData data = (MyVideoData) v.getTag();

        switch (id)
        {
            case R.id.rl_vr_img :
            case R.id.tv_title :
                // Tapping the thumbnail area or the title opens the detail screen for the row's
                // vv_idx.
                startContentsDetailActivity(data.vv_idx);
                break;

            case R.id.btn_play :
            case R.id.btn_vr :
                // Play and VR stop here when the gyro check fails; download and favorite skip this
                // check.
                if (!Util.gyroSensorCheck(mAct)) break;

                // The tap continues to the mobile-data prompt only when Util.networkCheck returns
                // true. The view id is carried along so that startPlayer can route it later.
                if (Util.networkCheck(mAct))
                {
                    networkCheckPopUp(data, id);
                }
                break;

            case R.id.ib_download:
                if (Util.networkCheck(mAct))
                {
                    networkCheckPopUp(data, id);
                }
                break;

            case R.id.btn_favorite:
                if (Util.networkCheck(mAct))
                {
                    // Favorite taps go straight to the request without the mobile-data prompt.
                    setFavorite(data);
                }
                break;
        }
    }

    public void startContentsDetailActivity(String vvIdx)
    {
        Intent intent = new Intent(mAct, ContentsDetailActivity.class);
        intent.putExtra("mListType", Const.VIDEO_LIST);
        intent.putExtra("vv_idx", vvIdx);
        mAct.startActivity(intent);
    }

    private void networkCheckPopUp(final MyVideoData data, final int id)
    {
        // The confirm dialog appears only when the network_use_noti preference is on and the
        // device is not on Wi-Fi. OK runs startPlayer with the original id; Cancel just closes the
        // dialog, so nothing starts. In every other case startPlayer runs at once.
        if (App.getPref().getBoolean(Const.pref_network_use_noti) && !Util.isWiFi(mAct))
        {
            AlertDialog.Builder confirm = new AlertDialog.Builder(mAct)
                    .setTitle(mAct.mLang.get(LangIdx.alert))
                    .setMessage(mAct.mLang.get(LangIdx.data_network_use_1) + " " + mAct.mLang.get(LangIdx.data_network_use_2))
                    .setPositiveButton(mAct.mLang.get(LangIdx.ok), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            startPlayer(data, id);
                        }
                    })
                    .setNegativeButton(mAct.mLang.get(LangIdx.cancel), new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                        }
                    });

            confirm.create().show();
        }
        else
        {
            startPlayer(data, id);
        }
    }

    /**
     * Any id other than the three cases below is ignored; onClick only sends these three here.
     */
    private void startPlayer(MyVideoData data, int id)
    {
        switch (id)
        {
            case R.id.btn_play :
                start2D(data);
                break;

            case R.id.btn_vr :
                startStreamPlayer(data, BuyActionApi.VR_PLAY);
                break;

            case R.id.ib_download :
                startDownload(data);
                break;
        }
    }

    /**
     * Uses the same vf_cnt rule as onBindViewHolder, so the button's icon matches its action. More
     * than one file opens the activity's file list for vv_idx; otherwise a NORMAL_PLAY buy action
     * is sent.
     */
    private void start2D(MyVideoData data)
    {
        // 파일이 여러 개면 파일 리스트 출력하고 아니면 바로 플레이어 시작
        if (Integer.parseInt(data.vf_cnt) > 1)
        {
            mAct.setFileListMenu(data.vv_idx);
        }
        else
        {
            startStreamPlayer(data, BuyActionApi.NORMAL_PLAY);
        }
    }

	/**
	 * Fills the activity's buy action request with the row's file index, type "1" and the play
	 * mode, then lets the activity send it. The mode is NORMAL_PLAY from start2D or VR_PLAY from
	 * the VR button.
	 */
	private void startStreamPlayer(MyVideoData data, int mode)
	{
		BuyActionApi buyActionApi = mAct.getBuyActionApi();
		BuyActionApi.ReqBuyAction req = buyActionApi.getReqBuyAction();
		req.vf_idx = data.vf_idx;
		req.type = "1";
		req.state = mode;

		mAct.startBuyActionApi(req);
	}

    /**
     * Shows the intro dialog for a buy action response. Its close button only dismisses it.
     */
    public void showVrPopUp(final BuyActionApi.RespBuyAction data)
    {
        final VrIntroDialog dlg = new VrIntroDialog(mAct);
        dlg.getBtnVr().setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dlg.dismiss();
	            // The dialog closes first, then the file count picks the VR type: one file gives 0
	            // and more give 1, so "2" gives 1. Integer.valueOf throws NumberFormatException on
	            // a non-numeric count.
	            int num = Integer.valueOf(data.vf_cnt);
	            int vrType = 0;
	            if (num > 1) vrType = 1;
                mUnityCommon.nativeVRBig(vrType, data.vv_title, data.vv_idx, data.vf_idx, Const.VIDEO_LIST);
            }
        });

        dlg.getBtnClose().setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dlg.dismiss();
            }
        });

        dlg.show();
    }

	/**
	 * Uses the same dialog class as showVrPopUp, but its VR button starts 2D playback of the
	 * response's 2D url.
	 */
	public void show2dModePopUp(final BuyActionApi.RespBuyAction resp)
	{
		final VrIntroDialog dlg = new VrIntroDialog(mAct);
		dlg.getBtnVr().setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dlg.dismiss();
				// The path returned by VideoPluginManager.getPath is preferred. When it is null or
				// empty, the raw vf_url_2d from the response is used instead.
				String url = VideoPluginManager.getPath(resp.vf_url_2d);
				if (url == null || url.equals(""))
				{
					url = resp.vf_url_2d;
				}
				mUnityCommon.nativeIntent2D(url, resp.vv_title, resp.vf_title_2d, Const.VIDEO_LIST);
			}
		});

		dlg.getBtnClose().setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dlg.dismiss();
			}
		});

		dlg.show();
	}

    private void startDownload(final MyVideoData data)
    {
        // Only DL_Activation rows start a download. The state switches to DL_Disabled and the list
        // is redrawn before the request is sent, so the button turns grey and unclickable and a
        // second tap cannot send another request.
        if (data.downState == MyVideoData.DL_Activation)
        {
            // 다운로드 아이콘 변경
	        data.downState = MyVideoData.DL_Disabled;
            notifyDataSetChanged();

            MyDownloadApi myDownloadApi = mAct.getMyDownloadApi();
            MyDownloadApi.ReqMyDownload req = myDownloadApi.getReqMyDownload();
            req.vv_idx = data.vv_idx;

            mAct.startMyDownloadApi(req);
        }
    }

    /**
     * The request carries the current heart state, not the target one, plus the row object itself:
     * heartState is true when heart is "1".
     */
    private void setFavorite(MyVideoData myVideoData)
    {
        AddHeartApi addHeartApi = mAct.getAddHeartApi();
        AddHeartApi.ReqAddHeart req = addHeartApi.getReqAddHeart();
        req.vv_idx = myVideoData.vv_idx;

        if ("1".equals(myVideoData.heart))
        {
            req.heartState = true;
        }
        else
        {
            req.heartState = false;
        }

        req.myVideoData = myVideoData;
        mAct.startAddHeartApi(req);
    }

    /**
     * Looks up the item views once per holder and registers the adapter as the click listener on
     * six of them: image area, title, play, VR, download and favorite.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder
    {
        public final RelativeLayout rl_vr_img;
        public final Button btn_play;
        public final Button btn_vr;
		public final ImageButton ib_download;
        public final Button btn_favorite;
        public final ImageView iv_vr_img;
        public final ImageView iv_drm_icon;
        public final TextView tv_title;
        public final TextView tv_release_day;
        public final TextView tv_size;
        public final RelativeLayout layout_more;

		public ViewHolder(View itemView, VideoListAdapter adapter)
		{
			super(itemView);

			rl_vr_img = itemView.findViewById(R.id.rl_vr_img);
            iv_vr_img = itemView.findViewById(R.id.iv_vr_img);
            btn_play = itemView.findViewById(R.id.btn_play);
            btn_vr = itemView.findViewById(R.id.btn_vr);
            ib_download = itemView.findViewById(R.id.ib_download);
            btn_favorite = itemView.findViewById(R.id.btn_favorite);
            tv_title = itemView.findViewById(R.id.tv_title);
            tv_release_day = itemView.findViewById(R.id.tv_release_day);
            tv_size = itemView.findViewById(R.id.tv_size);
            iv_drm_icon = itemView.findViewById(R.id.iv_drm_icon);
            layout_more = itemView.findViewById(R.id.layout_more);

			rl_vr_img.setOnClickListener(adapter);
			tv_title.setOnClickListener(adapter);
			btn_play.setOnClickListener(adapter);
			btn_vr.setOnClickListener(adapter);
			ib_download.setOnClickListener(adapter);
			btn_favorite.setOnClickListener(adapter);
		}
	}
}
