/*
 * Turns a close request from the Unity side into native navigation, chosen by a check string and
 * the current UnityActivity's activity type. The first call after a UnityActivity is created only
 * sets its mInit flag and returns, so routing happens from the second call on. "LOGIN" opens the
 * web login for a result that UnityActivity.onActivityResult consumes. "LOGOUT" clears the stored
 * vm_idx, and any other value reopens the native screen that matches the activity type.
 */
package jp.zenbevio;

import android.content.Intent;

import com.unity3d.player.UnityPlayer;

import jp.ixvito.vrmeplus.activity.ContentsDetailActivity;
import jp.ixvito.vrmeplus.activity.CustomVideoActivity;
import jp.ixvito.vrmeplus.activity.DownloadActivity;
import jp.ixvito.vrmeplus.activity.FavoriteActivity;
import jp.ixvito.vrmeplus.activity.InboxActivity;
import jp.ixvito.vrmeplus.activity.LoginWebActivity;
import jp.ixvito.vrmeplus.activity.MyStorageActivity;
import jp.ixvito.vrmeplus.activity.VideoListActivity;
import jp.ixvito.vrmeplus.common.App;
import jp.ixvito.vrmeplus.common.Const;
import jp.ixvito.vrmeplus.common.PreferenceManager;
import jp.ixvito.vrmeplus.common.Util;

public class NativeInterface {
	static String TAG = "NativeInterface";
	static NativeInterface instace = null;

	/**
	 * Lazily creates one shared instance; CloseUnity is static and needs no instance.
	 */
	public static NativeInterface Get() {
		if (instace == null) {
			instace = new NativeInterface();
		}
		return instace;
	}

	public static void CloseUnity(String check) {

		// currentActivity must be a UnityActivity or the cast throws; it may be null, which only
		// the LOGOUT branch goes on with.
		UnityActivity activity = (UnityActivity) UnityPlayer.currentActivity;

		if (activity != null) {
			if (!activity.mInit) {
				activity.mInit = true;
				return;
			}
		}

		if ("LOGIN".equals(check)) {

			if (activity == null) {
				return;
			}

			// Without a network connection the login request is skipped without notice.
			if (Util.getNetworkConnect(activity)) {
				Intent intent = new Intent(activity, LoginWebActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("UnityLogin", true);
				activity.startActivityForResult(intent, Const.RESULT_LOGIN);
				activity.overridePendingTransition(0, 0);
			}

		} else if ("LOGOUT".equals(check)) {

			PreferenceManager pref = App.getPref();
			// With vm_idx empty, the UnityCommon builders send "0" in its place.
			pref.setString("vm_idx", "");

		} else {

			if (activity == null) {
				return;
			}
			
			// Each known activity type maps to one native screen; a type matching none leaves
			// intentClazz null and falls through to the web-intro check.
			Class intentClazz = null;
			int activityType = activity.getActivityType();
			
			if (activityType == Const.MY_STORAGE) { // 소장하고 있는 영상 인트로
				intentClazz = MyStorageActivity.class;
			} else if (activityType == Const.VIDEO_LIST) { // 바로듣고보기 인트로
				intentClazz = VideoListActivity.class;
			} else if (activityType == Const.CUSTOM_VIDEO) { // VRME 플러스 회원 라이브 인트로
				intentClazz = CustomVideoActivity.class;
			} else if (activityType == Const.FAVORITE) { // 북마크 인트로
				intentClazz = FavoriteActivity.class;
			} else if (activityType == Const.DOWNLOAD) { // 다운로드 인트로
				intentClazz = DownloadActivity.class;
			} else if (activityType == Const.INBOX) { // 인박스 인트로
				intentClazz = InboxActivity.class;
			} else if (activityType == Const.CONTENTS_DETAIL) { // 비디오 목록 인트로
				intentClazz = ContentsDetailActivity.class;
			}

			if (intentClazz != null) {
				Intent intent = new Intent(activity, intentClazz);
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

				// MY_STORAGE and DOWNLOAD are reopened without the unity_intro extra.
				if (activityType == Const.VIDEO_LIST
						|| activityType == Const.CUSTOM_VIDEO
						|| activityType == Const.FAVORITE
						|| activityType == Const.INBOX
						|| activityType == Const.CONTENTS_DETAIL) {
					intent.putExtra("unity_intro", true);
				}

				activity.startActivity(intent);
				activity.overridePendingTransition(0, 0);
			} else if (activityType == UnityActivity.WEB_INTRO_UNITY_FINISH) { // 웹 인트로에서 왔을 경우
				// Receivers of this action get finish_state true before MyStorageActivity is
				// brought forward.
				Intent finishIntent = new Intent("jp.ixvito.vrmeplus.ActivityFinish");
				finishIntent.putExtra("finish_state", true);
				activity.sendBroadcast(finishIntent);

				Intent intent = new Intent(activity, MyStorageActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

				activity.startActivity(intent);
				activity.overridePendingTransition(0, 0);
			}
		}
	}
}
