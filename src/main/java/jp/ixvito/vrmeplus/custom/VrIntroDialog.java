/*
 * Builds a full-screen, frameless Dialog from the popup_vr_intro layout, filling three intro texts
 * and two button labels from App.getLang(). Views are inflated before the Dialog is built, because
 * initDlg sets mLayout as the content view. Click handling is left to callers, who get the buttons
 * through getBtnVr and getBtnClose and then use show() and dismiss().
 */
package jp.ixvito.vrmeplus.custom;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.ixvito.vrmeplus.R;
import jp.ixvito.vrmeplus.common.App;
import jp.ixvito.vrmeplus.common.LanguageManager;

public class VrIntroDialog {
	private Dialog mDlg;
	private LinearLayout mLayout;

	private Button btn_vr;
	private Button btn_close;

	public VrIntroDialog(Activity a) {
		initView(a);
		initDlg(a);
	}

	private void initView(Activity a) {
		// A throwaway LinearLayout parent with attachToRoot false lets the layout's root params
		// apply without attaching it.
		mLayout = (LinearLayout)LayoutInflater.from(a).inflate(R.layout.popup_vr_intro, new LinearLayout(a), false);

		btn_vr = (Button)mLayout.findViewById(R.id.btn_vr);
		btn_close = (Button)mLayout.findViewById(R.id.btn_close);
		LanguageManager lang = App.getLang();
		((TextView)mLayout.findViewById(R.id.tv_vr_intro_1)).setText(lang.get(164));
		((TextView)mLayout.findViewById(R.id.tv_vr_intro_2)).setText(lang.get(165));
		((TextView)mLayout.findViewById(R.id.tv_vr_intro_3)).setText(lang.get(166));
		btn_vr.setText(lang.get(91));
		btn_close.setText(lang.get(92));
	}

	@SuppressLint("NewApi")
	private void initDlg(Activity a) {
		mDlg = new Dialog(a, android.R.style.Theme_Translucent_NoTitleBar);
		mDlg.setContentView(mLayout);
		mDlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// Cancelable, so the back key closes the dialog without either button.
		mDlg.setCancelable(true);
	}

	public void show() {
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		// Only width and height are changed on a copy of the current attributes, and they are
		// applied after show() so the dialog fills the screen.
		lp.copyFrom(mDlg.getWindow().getAttributes());
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.MATCH_PARENT;
		mDlg.show();
		mDlg.getWindow().setAttributes(lp);
	}

	public void dismiss() {
		mDlg.dismiss();
	}

	public Button getBtnVr() {
		return btn_vr;
	}

	public Button getBtnClose() {
		return btn_close;
	}

	public Dialog getDlg() {
		return mDlg;
	}
}
