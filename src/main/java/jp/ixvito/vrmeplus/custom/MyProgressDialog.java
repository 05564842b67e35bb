/*
 * A Dialog styled with R.style.MyDialog that displays the my_progress_dlg layout. The shorter show
 * overloads fill in defaults (indeterminate false, cancelable false, no cancel listener) and pass
 * them down to the six-argument show, which builds, configures and shows the dialog and returns it
 * so the caller can dismiss it later. showServiceDlg repeats that setup but obtains its inflater
 * differently.
 */
package jp.ixvito.vrmeplus.custom;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;

import jp.ixvito.vrmeplus.R;
import jp.ixvito.vrmeplus.activity.BaseActivity;

public class MyProgressDialog extends Dialog {
         
     public static MyProgressDialog show(Context context, CharSequence title,
             CharSequence message) {
    	 // Defaults indeterminate to false; the overload it calls then defaults cancelable to
    	 // false and the cancel listener to null.
    	 return show(context, title, message, false);
     }
     
     public static MyProgressDialog show(Context context, CharSequence title,
             CharSequence message, boolean indeterminate) {
         return show(context, title, message, indeterminate, false, null);
     }
     
     public static MyProgressDialog show(Context context, CharSequence title,
             CharSequence message, boolean indeterminate,
             boolean cancelable) {
         return show(context, title, message, indeterminate, cancelable, null);
     }
     
     public static MyProgressDialog show(Context context, CharSequence title,
             CharSequence message, boolean indeterminate,
             boolean cancelable, OnCancelListener cancelListener) {
    	 MyProgressDialog dialog = new MyProgressDialog(context);
    	 // The cast requires context to be a BaseActivity; any other Context fails here with a
    	 // ClassCastException before anything is shown.
    	 LayoutInflater li = ((BaseActivity)context).getLayoutInflater();
    	 View v = li.inflate(R.layout.my_progress_dlg, null, false);
         // A null title leaves the dialog without a title.
         if (title != null)
             dialog.setTitle(title);

         // With the default cancelable false, the back key does not close the dialog, so the
         // caller must dismiss it.
         dialog.setCancelable(cancelable);
         dialog.setOnCancelListener(cancelListener);
         dialog.setContentView(v);
         dialog.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
			}
         });
         
         dialog.show();
         
         return dialog;
     } 

     /**
      * Same steps as the six-argument show, but the inflater comes from the
      * LAYOUT_INFLATER_SERVICE system service, so context does not have to be a BaseActivity.
      */
     public static MyProgressDialog showServiceDlg(Context context, CharSequence title, CharSequence message, boolean indeterminate, boolean cancelable, OnCancelListener cancelListener) {
    	 MyProgressDialog dialog = new MyProgressDialog(context);
    	 LayoutInflater li =  (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	 View v = li.inflate(R.layout.my_progress_dlg, null);
         if (title != null)
             dialog.setTitle(title);

         dialog.setCancelable(cancelable);
         dialog.setOnCancelListener(cancelListener);
         dialog.setContentView(v);
         dialog.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {

			}
         });

         dialog.show();

         return dialog;
     }
     
	/**
	 * Every dialog built by the static helpers goes through this constructor and so uses
	 * R.style.MyDialog.
	 */
	public MyProgressDialog(Context context) {
         super(context, R.style.MyDialog);
     }
}
