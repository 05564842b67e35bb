/*
 * Shows the service's login page in a WebView and returns the login outcome to the caller through
 * setResult. init builds the login URL from the stored ID and auto-login settings, an encoded
 * device id, a timestamp with an MD5 digest, and the language. The page type in mType, set through
 * loadLoginPage, decides whether back and close step back a page or close the screen. The public
 * methods (loadLoginPage, setTvTitle, loadPage, loginFinish, memberJoinComplete) are the entry
 * points for callers outside the activity, and a JsConnect object is exposed to page scripts.
 */
package jp.ixvito.vrmeplus.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import jp.ixvito.vrmeplus.R;
import jp.ixvito.vrmeplus.common.App;
import jp.ixvito.vrmeplus.common.Const;
import jp.ixvito.vrmeplus.common.MLog;
import jp.ixvito.vrmeplus.common.Util;
import jp.ixvito.vrmeplus.network.BaseObj;
import jp.ixvito.vrmeplus.network.NetworkCommonData;
import jp.ixvito.vrmeplus.web.CustomWebChromeClient;
import jp.ixvito.vrmeplus.web.CustomWebViewClient;
import jp.ixvito.vrmeplus.web.JsConnect;
import jp.zenbevio.UnityActivity;
import jp.zenbevio.UnityCommon;

import org.json.JSONObject;

public class LoginWebActivity extends BaseActivity implements NetworkCommonData.NetworkInterface {
	/**
	 * Page type codes, compared with the type string passed to loadLoginPage.
	 */
	private static final String JOIN = "2";
	private static final String SEARCH = "1";
	private static final String END = "3";
	private static final String RE_JOIN = "4";

	private Button btn_close;
	private WebView wv_login;

	private TextView tv_title;

	/**
	 * When true, closing from the initial page calls back into the current Unity activity through
	 * unityCheck.
	 */
	private boolean mUnityLogin;

	// 現在のページタイプ("-1":初期画面, SEARCH, JOIN, END, RE_JOIN)
	private String mType = "-1";
	// 移動先URL
	private String mMoveUrl;
	//　最初のURL
	private String mLoginUrl;
	//　再送画面へもどるための保持用URL
	private String mJoinUrl;

	// 該当メニューから来た場合にTrue
	private boolean mVideoList;
	/**
	 * Only the first true flag, in the order checked by setLoginFinish, is written into the
	 * result.
	 */
	private boolean mCustomVideo;
	private boolean mFavorite;
	private boolean mDownload;
	private boolean mInbox;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login_web);

		// If this check fails, init runs later from setLanguageApi when the language response
		// arrives.
		if (checkLanguageApi()) {
			init();
		}

		initActivityFinishReceiver();
	}

	/**
	 * 初期化処理
	 */
	private void init() {

		mType = "-1";
		mMoveUrl = "";

		// データの受け取り
		Intent intent = getIntent();
		mVideoList = intent.getBooleanExtra("video_list", false);
		mCustomVideo = intent.getBooleanExtra("custom_video", false);
		mFavorite = intent.getBooleanExtra("favorite", false);
		mDownload = intent.getBooleanExtra("download", false);
		mInbox = intent.getBooleanExtra("inbox", false);
		mUnityLogin = intent.getBooleanExtra("UnityLogin", false);

		btn_close = findViewById(R.id.btn_close);
		btn_close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// goBack returns true only on the initial page; on any other page it navigates and
				// the screen stays open.
				if (goBack()) {
					finish();
				}
			}
		});
		initWebView();


		// With no connection, the WebView is hidden, a message is shown, and no URL is loaded.
		if (!Util.getNetworkConnect(this)) {
			wv_login.setVisibility(View.GONE);
			findViewById(R.id.layout_no_wifi).setVisibility(View.VISIBLE);
			TextView tv_no_wifi = findViewById(R.id.tv_no_wifi);
			tv_no_wifi.setText(mLang.get(105));
		} else {
			// ログインURLにID保存・自動ログインの設定、デバイスIDを付与する
			// saveIdYN：ID保存有無
			// saveIdValue ：保存するID
			// autoLoginYN：自動ログイン有無
			String saveIdYN = mPref.getString("saveIdYN");
			String saveIdValue = mPref.getString("saveIdValue");
			String autoLoginYN = mPref.getString("autoLoginYN");
			mLoginUrl = "https://www.service.example/new_unity/login?vrAgent=AND";
			// Each setting is appended only when non-empty. The saved ID is URI-encoded because it
			// is free user text.
			if (saveIdYN != null && !saveIdYN.equals("")) {
				mLoginUrl += "&saveIdYN=" + saveIdYN;
			}
			if (saveIdValue != null && !saveIdValue.equals("")) {
				mLoginUrl += "&saveIdValue=" + Uri.encode(saveIdValue);
			}
			if (autoLoginYN != null && !autoLoginYN.equals("")) {
				mLoginUrl += "&autoLoginYN=" + autoLoginYN;
			}

			String id = Util.getMobileKey(this);

			String encodeId = "";
			try {
				encodeId = URLEncoder.encode(id, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				MLog.d(TAG, "UnsupportedEncodingException : " + e.toString());
			}
			// Removes a trailing encoded newline. For example, an id "abc" followed by a newline
			// encodes to "abc%0A", which becomes "abc".
			int encodeIdLength = encodeId.length();
			// 末尾の%0Aを削除する
			if ("%0A".equals(encodeId.substring((encodeIdLength - 3), encodeIdLength))) {
				encodeId = encodeId.substring(0, encodeIdLength - 3);
			}
			mLoginUrl += "&device_id=" + encodeId;

			// Seconds since the epoch in UTC. The same value is sent as vSt, beside the digest of
			// the salted string sent as vMd.
			Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			long calTime = TimeUnit.MILLISECONDS.toSeconds(cal.getTimeInMillis());
			String pass = "MD5_SALT_PLACEHOLDER" + String.valueOf(calTime);
			String MD5Result = Util.getMD5(pass);
			// 32桁になるよう先頭を0で埋める
			if (MD5Result.length() == 31) {
				MD5Result = "0" + MD5Result;
			}else if (MD5Result.length() == 30) {
				MD5Result = "00" + MD5Result;
			}
			mLoginUrl += "&vMd=" + MD5Result; // 暗号化メッセージ
			mLoginUrl += "&vSt=" + String.valueOf(calTime);  // UTC時間
			mLoginUrl += "&lang=" + Util.getLanguageType(this);

			MLog.d(TAG, "mLoginUrl : " + mLoginUrl);
			loadPage(mLoginUrl);
		}
	}

	@Override
	public void getNetworkData(JSONObject json, String apiName, BaseObj obj, String code, String message) {
		// Only the language response is handled; it completes the init that was deferred in
		// onCreate.
		if ("language".equals(apiName)) {
			setLanguageApi(json, obj);
		}
	}

	private void setLanguageApi(JSONObject json, BaseObj obj) {
		mBaseLangApi.getData(json, obj);

		init();
	}

	/**
	 * 現在のページタイプに応じて戻る。画面を閉じる場合はtrue
	 */
	private boolean goBack() {
		// END finishes with the my_storage result. JOIN reloads the last URL from loadLoginPage,
		// and RE_JOIN reloads the saved rejoin URL. SEARCH returns to the login page and resets
		// the title, icon and type. For example, after type "1", one back press shows the login
		// page and the next closes the screen.
		if (mType.equals(END)) {
			memberJoinComplete();
		} else if (mType.equals(JOIN)) {
			loadPage(mMoveUrl);
		} else if (mType.equals(SEARCH)) {
			loadPage(mLoginUrl);
			setTvTitle(mLang.get(109));
			btn_close.setBackgroundResource(R.drawable.btn_top_close);
			mType = "-1";
		} else if (mType.equals(RE_JOIN)) {
			loadPage(mJoinUrl);
		} else {
			unityCheck();
			return true;
		}
		return false;
	}


	@SuppressLint({"JavascriptInterface", "SetJavaScriptEnabled"})
	private void initWebView() {
		tv_title = findViewById(R.id.tv_title);
		tv_title.setText(mLang.get(109));
		wv_login = findViewById(R.id.wv_login);
		WebSettings ws_login = wv_login.getSettings();
		ws_login.setLoadWithOverviewMode(true);
		ws_login.setUseWideViewPort(true);
		// JavaScript is enabled so the page can use the interface registered under the name
		// "JsConnect".
		ws_login.setJavaScriptEnabled(true);
		ws_login.setJavaScriptCanOpenWindowsAutomatically(true);

		JsConnect jc = new JsConnect(this);
		wv_login.addJavascriptInterface(jc, "JsConnect");

		ws_login.setBuiltInZoomControls(false);
		ws_login.setSupportZoom(false);
		ws_login.setUserAgentString("Mozilla/5.0 (Linux; Android 6.0.1; SAMSUNG SM-G920S Build/MMB29K) AppleWebKit/537.36 (KHTML, like Gecko) SamsungBrowser/4.0 Chrome/44.0.2403.133 Mobile Safari/537.36");
		wv_login.setHorizontalScrollBarEnabled(true);
		wv_login.setVerticalScrollBarEnabled(true);
		wv_login.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

		CustomWebViewClient myWebViewClient = new CustomWebViewClient(this, true);
		wv_login.setWebViewClient(myWebViewClient);
		CustomWebChromeClient customWebChrome = new CustomWebChromeClient(this);
		wv_login.setWebChromeClient(customWebChrome);
	}

	/**
	 * WEB画面からactivityのタイトルの変更に使用
	 */
	public void setTvTitle(String title) {
		tv_title.setText(title);
	}

	/**
	 * 引数のURLを読み込む
	 */
	public void loadPage(String url) {
		MLog.d(TAG, "URL : " + url);
		wv_login.loadUrl(url);
	}

	@Override
	protected void onResume() {
		App.mMenuIndex = Const.LOGIN; // WEBの場合にはメニューに何も該当しない
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Disables the transition animation when this screen leaves.
		overridePendingTransition(0, 0);
	}

	/**
	 * 自動ログイン後
	 */
	public void loginFinish(boolean isSuccess, boolean isSkipLogin) {
		// Success without skip returns the result; success with skip does nothing; failure shows a
		// toast.
		if (isSuccess) {
			if (!isSkipLogin) {
				setLoginFinish();
			}
		} else {
			showToast(mLang.get(112));
		}
	}

	private void setLoginFinish() {
		// Reuses the launching intent as the result, so its original extras go back along with the
		// menu flag.
		Intent intent = getIntent();
		if (mVideoList) {
			intent.putExtra("video_list", true);
		} else if (mCustomVideo) {
			intent.putExtra("custom_video", true);
		} else if (mFavorite) {
			intent.putExtra("favorite", true);
		} else if (mDownload) {
			intent.putExtra("download", true);
		} else if (mInbox) {
			intent.putExtra("inbox", true);
		}
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	private void unityCheck() {
		// Runs only for a Unity-initiated login, and casts the current Unity activity to read its
		// activity type.
		if (mUnityLogin && UnityPlayer.currentActivity != null) {
			UnityCommon unity = new UnityCommon(this);
			unity.nativeVRIn(((UnityActivity) UnityPlayer.currentActivity).getActivityType());
		}
	}

	@Override
	public void onBackPressed() {
		// Default back handling, which closes the screen, runs only from the initial page.
		if (goBack()) {
			super.onBackPressed();
		}
	}

	@Override
	protected void onDestroy() {
		destroyActivityFinishReceiver();
		super.onDestroy();
	}

	public WebView getWebView() {
		return wv_login;
	}

	/**
	 * WEB画面からページタイプ・タイトル・移動先URLを設定する
	 */
	public void loadLoginPage(String type, String title, String url) {
		// mMoveUrl is replaced on every call, so JOIN's back target is the URL from the latest
		// call. A RE_JOIN page also keeps its URL in mJoinUrl as a later back target.
		mType = type;
		mMoveUrl = url;
		if (mType.equals(RE_JOIN)){
			mJoinUrl = url;
		}
		setTvTitle(title);
		// Only the END page shows the close icon; every other type shows the back icon.
		int id = mType.equals(END) ? R.drawable.btn_top_close : R.drawable.btn_top_back;
		btn_close.setBackgroundResource(id);
	}

	/**
	 * メール認証完了場合
	 */
	public void memberJoinComplete() {
		// Unlike setLoginFinish, this result is a new intent carrying only the my_storage flag.
		Intent intent = new Intent();
		intent.putExtra("my_storage", true);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}
}
