/*
 * Shows the host activity's progress indicator while a page loads when built with progress true,
 * and logs each start and finish URL; with false it only logs and defers to WebViewClient.
 */
package jp.ixvito.vrmeplus.web;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import jp.ixvito.vrmeplus.activity.BaseActivity;
import jp.ixvito.vrmeplus.common.MLog;

public class CustomWebViewClient extends WebViewClient {
    final static private String TAG = "CustomWebViewClient";
	private BaseActivity mAct;
	private boolean mProgress;
	public CustomWebViewClient(BaseActivity hostAct, boolean progress) {
		mAct = hostAct;
		mProgress = progress;
	}
	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
	    MLog.d(TAG, "onPageStarted url : " + url);
		super.onPageStarted(view, url, favicon);
		// mProgress is fixed at construction, so every show here is paired with a hide in
		// onPageFinished.
		if (mProgress) {
			mAct.showProgress();
		}
	}
	
	@Override
	public void onPageFinished(WebView view, String url) {
	    MLog.d(TAG, "onPageFinished url : " + url);
		if (mProgress) {
			mAct.hideProgress();
		}
		super.onPageFinished(view, url);
	}
}
