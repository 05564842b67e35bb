/*
 * Bridges page JavaScript to the login and storage screens. Its @JavascriptInterface methods run
 * off the main thread, so work that touches views or activities is posted to a WebView's queue.
 * The login callbacks check a hash sent by the page, write the login fields to the app preferences
 * and report the outcome to LoginWebActivity. progressStart sends the device key back into the
 * page as a javascript: call. Only loadWebPage branches on mStorage; the other bridge methods use
 * mAct, which only the LoginWebActivity constructor sets.
 */
package jp.ixvito.vrmeplus.web;

import android.content.Intent;
import android.net.Uri;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import jp.ixvito.vrmeplus.activity.LoginWebActivity;
import jp.ixvito.vrmeplus.activity.MyStorageActivity;
import jp.ixvito.vrmeplus.common.App;
import jp.ixvito.vrmeplus.common.MLog;
import jp.ixvito.vrmeplus.common.PreferenceManager;
import jp.ixvito.vrmeplus.common.Util;

public class JsConnect {
	private final String TAG = "JsConnect";
	private LoginWebActivity mAct;
	private MyStorageActivity mStorageAct;
	private boolean mStorage;

	public JsConnect(LoginWebActivity act) {
		mAct = act;
		mStorage = false;
	}

	public JsConnect(MyStorageActivity act) {
		mStorageAct = act;
		mStorage = true;
	}

	@JavascriptInterface
	public void loginComplete(String saveIdYN, String saveIdValue, String autoLoginYN, String vm_idx, String e_password, String vMd, String vSt) {
		boolean loginState = loginCommon(saveIdYN, saveIdValue, autoLoginYN, vm_idx, e_password, vMd, vSt);
		mAct.loginFinish(loginState, false);
	}

	/**
	 * Same as loginComplete, except that loginFinish receives true as its second argument.
	 */
	@JavascriptInterface
	public void  loginCompleteNotMove(String saveIdYN, String saveIdValue, String autoLoginYN, String vm_idx, String e_password, String vMd, String vSt) {
		boolean loginState = loginCommon(saveIdYN, saveIdValue, autoLoginYN, vm_idx, e_password, vMd, vSt);
		mAct.loginFinish(loginState, true);
	}

	/**
	 * Returns true only when the digest matches and vm_idx is non-empty. vm_idx is written in
	 * every case, so a failed check stores an empty id over any previous one.
	 */
	public boolean loginCommon(String saveIdYN, String saveIdValue, String autoLoginYN, String vm_idx, String e_password, String vMd, String vSt){
		boolean result = true;
		MLog.d(TAG, "saveIdYN : " + saveIdYN);
		MLog.d(TAG, "saveIdValue : " + saveIdValue);
		MLog.d(TAG, "autoLoginYN : " + autoLoginYN);
		MLog.d(TAG, "vm_idx : " + vm_idx);
		MLog.d(TAG, "e_password : ****");
		MLog.d(TAG, "vMd : " + vMd);
		MLog.d(TAG, "vSt : " + vSt);

		PreferenceManager pref = App.getPref();

		// Util.getMD5 of the fixed prefix plus vSt must equal vMd exactly; only then are the login
		// fields saved.
		String key = Util.getMD5("vrme2017" + vSt);
		if (key.equals(vMd)) {
			MLog.d(TAG, "##### key.equals(vMd) #####");
			// The check is case-sensitive: autoLoginYN "Y" gives true, while "y", "N" or null give
			// false.
			pref.setBoolean("login_maintain", "Y".equals(autoLoginYN));
			pref.setString("autoLoginYN", autoLoginYN);
			pref.setString("saveIdValue", saveIdValue); // id 아이디값
			pref.setString("saveIdYN", saveIdYN);
			pref.setString("login_pw", e_password); // 비밀번호 암호화된 값
			if (vm_idx == null || vm_idx.equals("")) {
				result = false;
				vm_idx = "";
			}
		} else {
			result = false;
			vm_idx = "";
		}
		pref.setString("vm_idx", vm_idx);
		return result;
	}

	@JavascriptInterface
	public void progressStart() {
		MLog.d(TAG, "progressStart");
		String device_id = "";
		try {
			device_id = Util.getMobileKey(mAct);
			device_id = URLEncoder.encode(device_id, "UTF-8"); // 디바이스 id
		} catch (UnsupportedEncodingException e) {
			MLog.d(TAG, "UnsupportedEncodingException : " + e.toString());
			device_id = "";
		}
		MLog.d(TAG, "device_id : " + device_id);

		// drop a trailing encoded line feed
		int length = device_id.length();
		// Example: "ab%0A" has length 5, so temp is "%0A" and the id becomes "ab"; ids shorter
		// than three characters are left as they are.
		String temp = length >= 3 ? device_id.substring(length - 3, length) : "";

		if(temp.equals("%0A") ) {
			device_id = device_id.substring(0, length-3);
		}

		final String finalId = device_id;

		// The page call is posted so that it runs on the WebView's thread rather than on this
		// bridge thread.
		mAct.getWebView().post(new Runnable() {
			@Override
			public void run() {
				MLog.d(TAG, "javascript:loginResult");
				mAct.loadPage("javascript:loginResult('" + finalId + "')"); // 서버측에 디바이스 ID 전송
			}
		});
	}

	@JavascriptInterface
	public void loadWebPage(final String url) {
		if (mStorage) {
			WebView view = mStorageAct.getWvEvent();
			// If the storage activity has no event WebView, the URL is dropped and nothing opens.
			if (view != null) {
				view.post(new Runnable() {
					@Override
					public void run() {
						// ACTION_VIEW hands the URL to whichever app handles it.
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(url));
						mStorageAct.startActivity(intent);
					}
				});
			}
		} else {
			mAct.getWebView().post(new Runnable() {
				@Override
				public void run() {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(url));
					mAct.startActivity(intent);
				}
			});
		}
	}
	
	@JavascriptInterface
	public void loadLoginPage(final String type, final String title, final String url) {
		mAct.getWebView().post(new Runnable() {
			@Override
			public void run() {
				mAct.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						mAct.loadLoginPage(type, title, url);
					}
				});
			}
		});
	}
	
	@JavascriptInterface
	public void memberJoinComplete() {
		mAct.getWebView().post(new Runnable() {
			@Override
			public void run() {
				mAct.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mAct.memberJoinComplete();
					}
				});
			}
		});
	}
}
