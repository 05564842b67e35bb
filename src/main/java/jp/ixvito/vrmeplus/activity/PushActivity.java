/*
 * Wakes the device to show a push message popup over the lock screen. onCreate sets the window
 * flags, vibrates, registers the finish receiver and starts a language request; the popup is built
 * only when getNetworkData receives the "language" reply, because its labels are read from mLang.
 * The popup shows the intent's "text" extra. The OK button opens LoadingActivity, the cancel
 * button cancels notification id 1, and every dismissal finishes the activity. onDestroy stops the
 * request thread, unregisters the receiver and dismisses the dialog if one was built.
 */
package jp.ixvito.vrmeplus.activity;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.ixvito.vrmeplus.R;
import jp.ixvito.vrmeplus.common.Util;
import jp.ixvito.vrmeplus.network.BaseObj;
import jp.ixvito.vrmeplus.network.NetworkCommonData;
import jp.ixvito.vrmeplus.network.api.LanguageApi;

import org.json.JSONObject;

public class PushActivity extends BaseActivity implements NetworkCommonData.NetworkInterface {
	
	private Dialog mDlg;
	
	private LinearLayout mLayout;
	
	private Button btn_ok;
	
	private Button btn_cancel;
	
	private TextView tv_msg;
	
	private LanguageApi mLanguageApi;
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Show over the lock screen and turn the screen on
		getWindow().addFlags(
			WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
			WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
			WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		
		// Vibrate
		Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		// The argument is in milliseconds, so this is a two-second buzz, fired right away and not
		// waiting for the popup.
		v.vibrate(2000);
		
		// Broadcast Receiver
		initActivityFinishReceiver();
		
		// Api
		startLanguageApi();
	}
	
	/**
	 * Shows the push message popup
	 */
	private void showPushPopup() {
		// Extras <- Intent
		Intent intent = getIntent();
		// May be null if the push intent carried no "text" extra; the message view is then left
		// empty.
		String text = intent.getStringExtra("text");
		
		// Inflate layout
		LayoutInflater inflater = LayoutInflater.from(PushActivity.this);
		// A throwaway parent with attachToRoot false lets the root's layout params resolve without
		// attaching the view, since the dialog takes ownership of it.
		mLayout = (LinearLayout) inflater.inflate(R.layout.push_popup, new LinearLayout(PushActivity.this), false);
		
		// View<- ButtonOK
		btn_ok = (Button) mLayout.findViewById(R.id.btn_ok);
		// Text<- ButtonOK
		String str_btn_ok = mLang.get(147);
		// A null or empty lookup falls back to a built-in English label, so the button is never
		// blank; the cancel button below does the same.
		str_btn_ok = (str_btn_ok==null || str_btn_ok.equals("") ? "VIEW" : str_btn_ok);
		btn_ok.setText(str_btn_ok);
		
		// View<- ButtonCancel
		btn_cancel = (Button) mLayout.findViewById(R.id.btn_cancel);
		// Text<- ButtonCancel
		String str_btn_cancel = mLang.get(146);
		str_btn_cancel = (str_btn_cancel==null || str_btn_cancel.equals("") ? "CLOSE" : str_btn_cancel);
		btn_cancel.setText(str_btn_cancel);
		
		// Title<- TextView
		TextView tv_title = (TextView) mLayout.findViewById(R.id.tv_popup_title);
		String str_title = getString(R.string.app_name) + " " + mLang.get(85);
		tv_title.setText(str_title);
		
		// Text<- TextView
		tv_msg = (TextView) mLayout.findViewById(R.id.tv_msg);
		tv_msg.setText(text);
		
		// Dialog
		mDlg = new Dialog(PushActivity.this);
		mDlg.setContentView(mLayout);
		// A transparent window background means only the inflated layout's own shape is drawn, not
		// the default dialog frame.
		mDlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// Being cancelable lets the back key close the popup, which also goes through the dismiss
		// listener below.
		mDlg.setCancelable(true);
		
		btn_ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(PushActivity.this, LoadingActivity.class);
				// The push_start extra marks this launch as coming from the push popup.
				intent.putExtra("push_start", true);
				startActivity(intent);
				
				// Dismissing fires the dismiss listener, which finishes this activity once
				// LoadingActivity has been started.
				mDlg.dismiss();
			}
		});
		
		btn_cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mDlg.dismiss();
				
				NotificationManager noti = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
				if (noti != null) {
					// Removes the notification with id 1 so it doesn't stay in the shade after the
					// user closes the popup.
					noti.cancel(1);
				}
			}
		});
		
		mDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Every way the dialog closes ends the activity, so the wake screen never stays
				// behind with no popup on it.
				finish();
			}
		});
		
		// mDlg layout
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		// Width and height are applied after show(), because the dialog window only takes on these
		// attributes once it exists on screen.
		lp.copyFrom(mDlg.getWindow().getAttributes());
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		
		mDlg.show();
		mDlg.getWindow().setAttributes(lp);
	}
	
	@Override
	protected void onDestroy() {
		if (mLanguageApi != null) {
			mLanguageApi.stopNetworkThread();
		}
		
		destroyActivityFinishReceiver();
		
		if (mDlg != null) {
			// mDlg is still null if the language reply never arrived, so no popup was built.
			mDlg.dismiss();
		}
		
		super.onDestroy();
	}
	
	@Override
	public void getNetworkData(JSONObject result, String apiName, BaseObj obj, String code, String message) {
		if ("language".equals(apiName)) {
			setLanguageApi(result, obj);
		}
	}
	
	private void setLanguageApi(JSONObject result, BaseObj obj) {
		mLanguageApi.getData(result, obj);
		// The popup is built here only after the language data is parsed, so mLang can supply the
		// button and title texts.
		showPushPopup();
	}
	
	// start API
	private void startLanguageApi() {
		mLanguageApi = new LanguageApi(PushActivity.this);
		LanguageApi.ReqLanguage req_lang = mLanguageApi.getReqLanguage();
		// The request asks for the language that Util reports for this device.
		req_lang.lang = Util.getLanguageType(PushActivity.this);
		mLanguageApi.start(req_lang);
	}
}
