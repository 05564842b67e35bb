/*
 * Wraps a full-screen, frameless Dialog around the popup_event layout, which holds a WebView, two
 * buttons and a no-wifi panel whose texts come from App.getLang(). The constructor inflates the
 * views before building the Dialog, because initDlg sets mLayout as the content view. No listeners
 * or page loading happen here; callers reach the views through the getters, then call show() and
 * dismiss().
 */
package jp.ixvito.vrmeplus.custom;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jp.ixvito.vrmeplus.R;
import jp.ixvito.vrmeplus.common.App;
import jp.ixvito.vrmeplus.common.LanguageManager;

public class EventDialog {
	private Dialog mDlg;
	private RelativeLayout mLayout;

	private WebView			wv_event;
	private Button			btn_today_no_show;
	private Button			btn_close;
	private RelativeLayout	layout_no_wifi;

	public EventDialog(Activity a) {
		initView(a);
		initDlg(a);
	}

	private void initView(Activity a) {
		// The throwaway parent with attachToRoot false lets the inflater apply the layout's root
		// params without attaching the view anywhere.
		mLayout = (RelativeLayout)LayoutInflater.from(a).inflate(R.layout.popup_event, new RelativeLayout(a), false);

		wv_event = (WebView) mLayout.findViewById(R.id.wv_event);
		btn_today_no_show = (Button)mLayout.findViewById(R.id.btn_today_no_show);
		btn_close = (Button)mLayout.findViewById(R.id.btn_close);
		LanguageManager lang = App.getLang();
		btn_today_no_show.setText(lang.get(140));
		btn_close.setText(lang.get(146));

		layout_no_wifi = (RelativeLayout) mLayout.findViewById(R.id.layout_no_wifi);
		TextView tv_no_wifi = (TextView) mLayout.findViewById(R.id.tv_no_wifi);
		tv_no_wifi.setText(lang.get(105));
	}

	@SuppressLint("NewApi")
	private void initDlg(Activity a) {
		// The translucent no-title theme plus a transparent window background drops the dialog
		// frame, so only the popup layout shows.
		mDlg = new Dialog(a, android.R.style.Theme_Translucent_NoTitleBar);
		mDlg.setContentView(mLayout);
		mDlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		mDlg.setCancelable(true);
	}

	public void show() {
		// Copies the window's current attributes so only width and height change; they are applied
		// after show() so the dialog fills the screen once displayed.
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(mDlg.getWindow().getAttributes());
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.MATCH_PARENT;
		mDlg.show();
		mDlg.getWindow().setAttributes(lp);
	}

	public void dismiss() {
		mDlg.dismiss();
	}

	public WebView getWvEvent() {
		return wv_event;
	}

	public Button getBtnTodayNoShow() {
		return btn_today_no_show;
	}

	public Button getBtnClose() {
		return btn_close;
	}

	public Dialog getDlg() {
		return mDlg;
	}

	public RelativeLayout getLayoutNoWifi() {
		return layout_no_wifi;
	}
}
