/*
 * Gives a WebView's page native handling for new-window requests, alert and confirm, using the
 * host BaseActivity. A new-window request is answered with a fresh WebView that reuses this client
 * and is passed back through the WebViewTransport carried in the Message. Alert and confirm calls
 * are shown as AlertDialogs whose title and button texts come from mAct.mLang by index. Each
 * dialog's dismiss listener resolves the page's JsResult. The mDlgOk field carries the confirm
 * choice from the button handlers to that listener, so every confirm dialog this client opens
 * shares it.
 */
package jp.ixvito.vrmeplus.web;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Message;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import jp.ixvito.vrmeplus.activity.BaseActivity;

public class CustomWebChromeClient extends WebChromeClient {
    private BaseActivity mAct;
    /**
     * Written by the confirm buttons and read by the confirm dismiss listener; onJsConfirm resets
     * it each time it starts.
     */
    private boolean mDlgOk = false;
	public CustomWebChromeClient(BaseActivity hostAct) {
		mAct = hostAct;
	}
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
	    WebView newWebView = new WebView(mAct);
        WebSettings webSettings = newWebView.getSettings();

        // Enable Javascript
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setSupportMultipleWindows(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);

        // Reusing this client means popups opened from the child window also come back to
        // onCreateWindow, and their alerts and confirms get the same dialogs.
        newWebView.setWebChromeClient(this);
        newWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // Set the WebView's transport (the thing that links the parent and the
        // child Webview together)
        WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
        // The child is linked only after setWebView and sendToTarget; returning true tells WebView
        // that the window request was handled.
        transport.setWebView(newWebView);
        // ...and send the Message on its way, notifying the WebView that it
        // needs to Display the content of the new WebView
        resultMsg.sendToTarget();
        return true;
    }
	
	@Override
	public void onCloseWindow(WebView view) {
	    super.onCloseWindow(view);
    }
	
	// 대화상자창 띄우기, 이벤트 처리 작업을 고지
	// alert 콜 백 함수
	@Override
	public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
		// The back key cannot close this dialog, so it closes only through its button or another
		// dismissal; the dismiss listener confirms in every case, so the page's script resumes.
		AlertDialog dialog = new AlertDialog.Builder(mAct)
		.setTitle(mAct.mLang.get(85))
		.setMessage(message)
		.setPositiveButton(
				mAct.mLang.get(50),
				new AlertDialog.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						result.confirm();

					}
				})
	    .setCancelable(false)
		.create();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				result.confirm();
			}
		});
		dialog.show();
		
		// Returning true tells WebView that the dialog is handled here and that it must wait for
		// the JsResult.
		return true;
	}
	// confirm 콜 백 함수
	@Override
	public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
		// Cleared first so that a confirm dismissed without either button, such as by the back key
		// since this dialog stays cancelable, reaches the page as a cancel.
		mDlgOk = false;
		AlertDialog dialog = new AlertDialog.Builder(mAct)
		.setTitle(mAct.mLang.get(85))
		.setMessage(message)
		.setPositiveButton(
				mAct.mLang.get(50),
				new AlertDialog.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						mDlgOk = true;
						result.confirm();

					}
				})
		.setNegativeButton(
				mAct.mLang.get(101),
				new AlertDialog.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						mDlgOk = false;
						result.cancel();
					}
				})
		.create();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Positive button sets mDlgOk true and the dismiss confirms; the negative button
				// or the back key leaves it false and the dismiss cancels.
				if (mDlgOk) {
					result.confirm();
				} else {
					result.cancel();
				}
			}
		});
		dialog.show();
		return true;
	}

}
