/*
 * Shows the tutorial screen: a title, a close button that finishes the activity, and either a
 * no-network message or a WebView loading the guide page. As in the settings screen, init runs in
 * onCreate only when checkLanguageApi() returns true. Otherwise it runs from setLanguageApi when
 * the "language" reply arrives. The page URL carries the device language from
 * Util.getLanguageType, and the connection is checked once, at init.
 */
package jp.ixvito.vrmeplus.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import jp.ixvito.vrmeplus.R;
import jp.ixvito.vrmeplus.common.MLog;
import jp.ixvito.vrmeplus.common.Util;
import jp.ixvito.vrmeplus.network.BaseObj;
import jp.ixvito.vrmeplus.network.NetworkCommonData;
import jp.ixvito.vrmeplus.web.CustomWebChromeClient;
import jp.ixvito.vrmeplus.web.CustomWebViewClient;

import org.json.JSONObject;

public class TutorialActivity extends BaseActivity implements NetworkCommonData.NetworkInterface {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_tutorial);
		
		if (checkLanguageApi()) {
			init();
		}
		
		initActivityFinishReceiver();
	}
	
	private void init() {
		initView();
		
		// Connectivity is checked only at init. Without a connection the WebView is never set up,
		// and nothing retries later.
		if (! Util.getNetworkConnect(this)) {
			findViewById(R.id.layout_no_wifi).setVisibility(View.VISIBLE);
			// Language<- No WiFi
			TextView tv_no_wifi = (TextView) findViewById(R.id.tv_no_wifi);
			// The no-network text comes from mLang, so this branch depends on language data
			// already being loaded.
			tv_no_wifi.setText(mLang.get(105));
		}
		else {
			initWebView();
		}
	}
	
	private void initView() {
		// Language<- Title
		TextView tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText(mLang.get(82));
		
		// Button close
		findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	/** WebView */
	private void initWebView() {
		// WebView
		WebView wv = (WebView) findViewById(R.id.wv_tutorial);
		
		WebSettings settings = wv.getSettings();
		// Overview mode together with a wide viewport fits the page to the screen width on first
		// load.
		settings.setLoadWithOverviewMode(true);
		settings.setUseWideViewPort(true);
		// JavaScript and script-opened windows are enabled for the guide page, and pinch zoom is
		// allowed by the two settings below.
		settings.setJavaScriptEnabled(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		settings.setBuiltInZoomControls(true);
		settings.setSupportZoom(true);
		
		wv.setHorizontalScrollBarEnabled(true);
		wv.setVerticalScrollBarEnabled(true);
		wv.setWebViewClient(new CustomWebViewClient(this, true));
		wv.setWebChromeClient(new CustomWebChromeClient(this));
		
		// URL
		String url = "https://www.app-service.example/new_unity/guide" + "?lang=" + Util.getLanguageType(this) + "&vrAgent=AND";
		wv.loadUrl(url);
		MLog.d(TAG, "url : " + url);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// Zero resources turn off the exit animation.
		overridePendingTransition(0, 0);
	}
	
	@Override
	protected void onDestroy() {
		destroyActivityFinishReceiver();
		
		super.onDestroy();
	}
	
	@Override
	public void getNetworkData(JSONObject result, String apiName, BaseObj obj, String code, String message) {
		if ("language".equals(apiName)) {
			setLanguageApi(result, obj);
		}
	}
	
	private void setLanguageApi(JSONObject result, BaseObj obj) {
		mBaseLangApi.getData(result, obj);
		
		// The deferred init runs here once the language data is parsed, since onCreate skipped it.
		init();
	}
}
