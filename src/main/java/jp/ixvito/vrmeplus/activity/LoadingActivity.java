/*
 * Runs the app's startup sequence as a chain of network callbacks that all arrive through
 * getNetworkData and are dispatched by API name. The language request starts first, and its
 * response starts the app-version check. That result either offers an update or moves on to
 * permission checks (API 23 and up, otherwise straight to startActivity). startActivity runs a
 * login check when a member index is stored, and every path then ends in startMyStorage.
 * mSettingState carries the flow across the trip to the system write-settings screen, where
 * onResume picks it up again.
 */
package jp.ixvito.vrmeplus.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.WindowManager;

import jp.ixvito.vrmeplus.R;
import jp.ixvito.vrmeplus.common.App;
import jp.ixvito.vrmeplus.common.MLog;
import jp.ixvito.vrmeplus.common.Util;
import jp.ixvito.vrmeplus.network.BaseObj;
import jp.ixvito.vrmeplus.network.NetworkCommonData;
import jp.ixvito.vrmeplus.network.api.AppVerApi;
import jp.ixvito.vrmeplus.network.api.LanguageApi;
import jp.ixvito.vrmeplus.network.api.LoginCheckApi;

import org.json.JSONObject;

public class LoadingActivity extends BaseActivity implements NetworkCommonData.NetworkInterface {

	/**
	 * Created one after another as the chain advances (language, then appver, then login_check),
	 * so any of them may still be null when onDestroy stops their threads.
	 */
	private LoginCheckApi mLoginCheckApi;
	private LanguageApi mLanguageApi;
	private AppVerApi mAppVerApi;

	/**
	 * True only while the user has been sent to the system write-settings screen. settingPage
	 * clears it before continuing, so a later resume cannot start the next step twice.
	 */
	private boolean mSettingState = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_loading);

		init();
	}

	/** 初期化処理 */
	private void init() {
		initData();

		// Only the first request is started here; each later step is started from getNetworkData
		// when the previous response arrives.
		startLanguageApi(); // 言語情報取得
	}

	/** Push・Intro起動かチェックする */
	private void initData() {
		Intent intent = getIntent();
		boolean isPush = intent.getBooleanExtra("push_start", false);
		boolean isIntro = intent.getBooleanExtra("web_intro", false);
		// Sends the finish broadcast with finish_state true for either launch source, but only a
		// push launch also clears the notification with id 1.
		if (isPush || isIntro) {
			Intent finishIntent = new Intent("jp.ixvito.vrmeplus.ActivityFinish");
			finishIntent.putExtra("finish_state", true);
			sendBroadcast(finishIntent);

			if (isPush) {
				NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				if (notificationManager != null) {
					notificationManager.cancel(1); // Push通知の表示をクリアする
				}
			}
		}
	}

	/** ストレージ・端末情報・設定書き込みの権限を確認する */
	@TargetApi(Build.VERSION_CODES.M)
	public void checkPermission() {
		// Checks run in a fixed order: both storage permissions, then phone state, then system
		// write-settings. startActivity runs only when all three pass. Each runtime grant returns
		// through onRequestPermissionsResult and permissionPopup back into this method, so
		// checking restarts from the top.
		boolean resultWrite = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
		boolean resultRead = checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
		if (resultWrite && resultRead) {
			boolean resultPhoneState = checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
			if (!resultPhoneState) {
				String[] permissions = {Manifest.permission.READ_PHONE_STATE};
				requestPermissions(permissions, MY_PERMISSION_READ_PHONE_STATE);
			} else {
				boolean canWrite = Settings.System.canWrite(LoadingActivity.this);
				if (!canWrite) {
					MLog.d(TAG, "Settings.System.canWrite(this)");

					// Must be set before leaving for the settings screen, because settingPage acts
					// on the return only when this flag is true.
					mSettingState = true;

					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:" + getPackageName()));
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				} else {
					startActivity();
				}
			}
		} else {
			String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
			requestPermissions(permissions, MY_PERMISSION_REQUEST_STORAGE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// canWrite exists only from API 23, so the settings re-check is skipped on older devices.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			settingPage();
		}
	}

	/** 3. 権限を与えた後 */
	@TargetApi(Build.VERSION_CODES.M)
	public void settingPage() {

		if (mSettingState) {
			boolean canWrite = Settings.System.canWrite(LoadingActivity.this);
			if (canWrite) {
				mSettingState = false;
				startActivity();
			}
		}
	}

	/** 2. 権限を与えるかポップアップ */
	public void permissionPopup(int[] grantResults, String msg) {
		// grantResults 該当権限-1:未付与 0:許可
		boolean isPermission = true;
		// Any single denied entry shows the dialog. For example, {0, -1} stops at the second
		// entry. An empty array leaves isPermission true and checks again.
		for (int isGrant : grantResults) {
			if (isGrant != PackageManager.PERMISSION_GRANTED) {
				isPermission = false;
				break;
			}
		}

		if (isPermission) {
			checkPermission();
		} else {
			AlertDialog dialog = new AlertDialog.Builder(this)
					.setTitle(mLang.get(85))
					.setMessage(msg)
					.setPositiveButton(mLang.get(50), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Both buttons and the dismiss listener finish the activity, so
							// declining always ends the startup. The positive button also opens
							// this app's system details screen.
							finish();
							Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
							intent.setData(Uri.parse("package:jp.ixvito.vrmeplus"));
							startActivity(intent);
						}
					})
					.setNegativeButton(mLang.get(101), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							finish();
						}
					}).create();

			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					finish();
				}
			});

			dialog.show();
		}
	}

	/** 1. 権限をを与えるか設定する */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request codes other than the two used in checkPermission are ignored.
		switch (requestCode) {
			case MY_PERMISSION_REQUEST_STORAGE:
				permissionPopup(grantResults, mLang.get(115));
				break;
			case MY_PERMISSION_READ_PHONE_STATE:
				permissionPopup(grantResults, mLang.get(116));
				break;
			default:
				break;
		}
	}

	/** 権限取得後、ActivityがMyStorage画面へ進む為に呼ばれる */
	private void startActivity() {
		// A non-empty stored vm_idx means a saved login, whose check answers as "login_check". A
		// null or empty value goes straight to MyStorage. This private no-argument overload is
		// separate from Activity.startActivity(Intent).
		String vmIdx = App.getPref().getString("vm_idx");
		if (vmIdx != null && !vmIdx.equals("")) {
			mLoginCheckApi = new LoginCheckApi(this);
			mLoginCheckApi.start();
		} else {
			startMyStorage();
		}
	}

	/** MyStorage画面へ進む */
	private void startMyStorage() {
		Handler handler = new Handler();
		// The move happens after a 500 ms delay on a Handler bound to the calling thread's looper.
		handler.postDelayed(new Runnable() {
			public void run() {
				Intent intent = new Intent(LoadingActivity.this, MyStorageActivity.class);
				// On first launch only, the intro extra is added and both flags are stored, so
				// later launches skip this block.
				if (!mPref.getBoolean("info_start")) {
					intent.putExtra("mLoadingIntro", true);
					mPref.setBoolean("info_start", true);
					mPref.setBoolean("network_use_noti", true);
				}
				Intent myIntent = getIntent();
				// Pushから起動か
				boolean isPush = myIntent.getBooleanExtra("push_start", false);
				// Intro経由から起動か
				boolean isIntro = myIntent.getBooleanExtra("web_intro", false);
				if (isPush || isIntro) {
					intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				}
				intent.putExtra("loading_intro", true);
				startActivity(intent);
				// The loading screen finishes right after starting MyStorage, so it is not left in
				// the back stack.
				finish();
			}
		}, 500L);
	}

	@Override
	public void getNetworkData(JSONObject json, String apiName, BaseObj obj, String code, String message) {
		if ("language".equals(apiName)) {
			// Unknown API names are ignored.
			setLanguageApi(json, obj);
		} else if ("appver".equals(apiName)) {
			setAppVerApi(json);
		} else if ("login_check".equals(apiName)) {
			setLoginCheckApi(json, message);
		}
	}

	/** 言語情報取得処理 */
	private void setLanguageApi(JSONObject json, BaseObj obj) {
		// The version check is started only after the language response has been stored.
		mLanguageApi.getData(json, obj);
		mAppVerApi = new AppVerApi(this);
		mAppVerApi.start();
	}

	/** Appバージョン取得処理 */
	private void setAppVerApi(JSONObject json) {
		String msg = mAppVerApi.getData(json);

		// The update popup is shown only for a non-empty version string that Util.isNewVersion
		// accepts; otherwise startup continues as if no update exists.
		if (msg != null && !msg.equals("") && Util.isNewVersion(this, msg)) {
			newVersionPopup();
		} else {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				checkPermission();
			} else {
				startActivity();
			}
		}
	}

	/** ログインチェック処理 */
	private void setLoginCheckApi(JSONObject json, String msg) {
		// A null response clears the stored login state (the keep-login flag, auto-login, password
		// and member index). On the next launch startActivity then skips the login check.
		if (json == null) {
			mPref.setBoolean("login_maintain", false);
			mPref.setString("autoLoginYN", "N");
			mPref.setString("login_pw", "");
			mPref.setString("vm_idx", "");
		}
		if (msg != null && !msg.equals("") && App.getLang() != null) {
			// The message is a one-based index into the language table. For example, "12" reads
			// entry 11.
			int langIndex = Integer.parseInt(msg, 10) - 1;

			String str = App.getLang().get(langIndex);
			if (str != null && !str.equals("")) {
				// The dialog cannot be cancelled, so only OK continues. Every branch of this
				// method ends in startMyStorage.
				AlertDialog dialog = new AlertDialog.Builder(this)
						.setTitle(mLang.get(85))
						.setMessage(str)
						.setCancelable(false)
						.setPositiveButton(mLang.get(50), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								dialog.dismiss();
								startMyStorage();
							}
						}).create();

				dialog.show();
			} else {
				startMyStorage();
			}
		} else {
			startMyStorage();
		}
	}

	/** 新アプリが見つかった際に表示 */
	private void newVersionPopup() {
		AlertDialog dialog = new AlertDialog.Builder(this)
				.setTitle(mLang.get(85))
				.setMessage(mLang.get(114))
				.setCancelable(false)
				.setPositiveButton(mLang.get(50), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Accepting closes the app and opens the store page. Declining continues
						// the same path as when no update is found.
						finish();
						goMarket();
					}
				})
				.setNegativeButton(mLang.get(101), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
							checkPermission();
						} else {
							startActivity();
						}
					}
				}).create();
		dialog.show();
	}

	/** Appをマーケットに転送させる */
	private void goMarket() {
		Intent intent = new Intent(Intent.ACTION_VIEW);

		// Uses the market: scheme with this app's own package name.
		intent.setData(Uri.parse("market://details?id=" + getPackageName()));
		startActivity(intent);
	}

	/** 言語取得API */
	private void startLanguageApi() {
		mLanguageApi = new LanguageApi(this);
		LanguageApi.ReqLanguage req = mLanguageApi.getReqLanguage();
		req.lang = Util.getLanguageType(this);
		mLanguageApi.start(req);
	}

	@Override
	protected void onDestroy() {
		// Api処理等を停止させる
		if (mAppVerApi != null) {
			mAppVerApi.stopNetworkThread();
		}
		if (mLoginCheckApi != null) {
			mLoginCheckApi.stopNetworkThread();
		}
		if (mLanguageApi != null) {
			mLanguageApi.stopNetworkThread();
		}

		super.onDestroy();
	}
}
