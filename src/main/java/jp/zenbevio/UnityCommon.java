/*
 * Builds comma-separated messages for the Unity scene and delivers them through CallUnity, which
 * first brings UnityActivity to the front. Most messages hold the stored vm_idx, replaced by "0"
 * when empty, joined by a semicolon to the stored saveIdValue, then the language type from
 * Util.getLanguageType. The remaining fields depend on the entry point. Delivery waits on a
 * background thread until UnityPlayer.currentActivity exists, then sends to the "Control" object
 * on the main thread.
 */
package jp.zenbevio;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;

import com.calveren.videoplugin.VideoPluginManager;
import com.unity3d.player.UnityPlayer;

import jp.ixvito.vrmeplus.common.App;
import jp.ixvito.vrmeplus.common.MLog;
import jp.ixvito.vrmeplus.common.PreferenceManager;
import jp.ixvito.vrmeplus.common.Util;

public class UnityCommon {
	
	private static final String TAG = "UnityCommon";
	
	private Activity mAct;
	public static final String NativeVRIn = "NativeVRIn";
	public static final String NativeLocalPlay = "NativeLocalPlay";
	public static final String NativeVRBig = "NativeVRBig";
	public static final String NativeOnlinePlay = "NativeOnlinePlay";
	public static final String NativeIntent = "NativeIntent";
	
	/**
	 * type and listType go to VideoPluginManager in both branches; a running UnityActivity also
	 * gets type through setActivityType, while a new one reads it in onCreate.
	 */
	public void CallUnity(final String funcName, final String msg, int type, int listType) {
		MLog.d(TAG, "CallUnity:" + funcName + "," + msg);
   	
		UnityActivity activity = (UnityActivity) UnityPlayer.currentActivity;
        if( null != activity ){ // When callunity function is called after intro activity is excuted
        	activity.setActivityType(type);
       		VideoPluginManager.getInstance(mAct).setActivityType(type);
       		VideoPluginManager.getInstance(mAct).setListType(listType);
        }
        else {
       		VideoPluginManager.getInstance(mAct).setActivityType(type);
       		VideoPluginManager.getInstance(mAct).setListType(listType);
        }
        Intent intent = new Intent(mAct, UnityActivity.class);
        // A running UnityActivity receives this intent in onNewIntent and never reads the extra,
        // which is why setActivityType is called above.
        if (activity == null) intent.putExtra("activityType", type);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		mAct.startActivity(intent);
		new AsyncTask<Void, Void, Void>()
		{
			@Override protected Void doInBackground(Void... p) {
				// Polls every 500 ms with no limit; an interrupt is logged and polling goes on.
				while (UnityPlayer.currentActivity == null) {
					try {
						Thread.sleep(500);
						MLog.d(TAG, "CallUnity: Thread.sleep(500)");
					}
					catch (InterruptedException e) {
						MLog.d(TAG, "InterruptedException:" + e);
					}
				}
				return null;
			}
			
			@Override protected void onPostExecute(Void v) {
				MLog.d(TAG, "CallUnity: onPostExecute");
				// onPostExecute runs on the main thread, once currentActivity is non-null.
				UnityPlayer.UnitySendMessage("Control", funcName, msg);
			}
		}.execute();	
    }

	public UnityCommon(Activity act) {
		mAct = act;
	}
    
    /*
     * Function Name: nativeVRIn
     * Description: 인트로(Unity) => 인트로(Native)
     */
	public void nativeVRIn(int type) {
		// Every overload here that takes no list type passes -1.
		CallUnity(NativeVRIn, getNativeVRInMsg(), type, -1);
	}

	public void nativeVRIn(int type, int listType) {
    	CallUnity(NativeVRIn, getNativeVRInMsg(), type, listType);
	}

	private String getNativeVRInMsg() {
		PreferenceManager pref = App.getPref();
		String vm_idx = pref.getString("vm_idx");
		if(vm_idx.equals("")){
			vm_idx = "0";
		}
		
		String idValue = ";"+pref.getString("saveIdValue"); // id 아이디값
		String languageType = Util.getLanguageType(mAct);
		
		// Example: empty vm_idx, saveIdValue "abc" and language type L give "0;abc,L,2,0001".
		final String msg = vm_idx + idValue + "," + languageType + ",2,0001";
		
		return msg;
	}

    /*
     * Function Name: nativeIntent
     * Description: 인트로(Unity) => 로컬플레이어(3D or 2D)
     */
	public void nativeIntent(boolean isVR, String param, int type) {
        PreferenceManager pref = App.getPref();
		String vmIdx = pref.getString("vm_idx");

		String idValue = ";"+pref.getString("saveIdValue"); // id 아이디값
	
		if(vmIdx.equals(""))
			vmIdx = "0";
		String languageType = Util.getLanguageType(mAct);
		
		// Example: isVR true, vm_idx "12", saveIdValue "abc", language L and param "p" give
		// "VR,12;abc,L,p"; param is appended unchanged.
		final String msg = (isVR ? "VR," : "2D,") + vmIdx + idValue + "," + languageType + "," + param;

		CallUnity(NativeIntent, msg, type, -1);
	}
	
	public void nativeIntent2D(String url, String vv_title, String vf_title, int type) {
	    PreferenceManager pref = App.getPref();
        String vmIdx = pref.getString("vm_idx");
        
        String idValue = ";"+pref.getString("saveIdValue"); // id 아이디값
        
        if(vmIdx.equals(""))
            vmIdx = "0";
        String languageType = Util.getLanguageType(mAct);
        
        final String msg = "2D," + vmIdx + idValue + "," + languageType + "," + url + "," + vv_title + "," + vf_title;
        
        CallUnity(NativeIntent, msg, type, -1);
	}

    /*
     * Function Name: nativeVRBig
     * Description: 인트로(Unity) => 풀v (Video Info Download)
     */
    public void nativeVRBig(int vrOpt, String vv_title, String vv_idx, String vf_idx, int type) {
    	// The first two overloads send sampleyn "N"; the third passes its own value but no list
    	// type.
    	CallUnity(NativeVRBig, commonNativeVRBig(vrOpt, vv_title, vv_idx, vf_idx, "N"), type, -1);
    }
    
    public void nativeVRBig(int vrOpt, String vv_title, String vv_idx, String vf_idx, int type, int listType) {
    	CallUnity(NativeVRBig, commonNativeVRBig(vrOpt, vv_title, vv_idx, vf_idx, "N"), type, listType);
    }
    
    public void nativeVRBig(int vrOpt, String vv_title, String vv_idx, String vf_idx, int type, String sampleyn) {
    	CallUnity(NativeVRBig, commonNativeVRBig(vrOpt, vv_title, vv_idx, vf_idx, sampleyn), type, -1);
    }

	public String commonNativeVRBig(int vrOpt, String vv_title, String vv_idx, String vf_idx, String sampleyn) {
		PreferenceManager pref = App.getPref();
		String vmIdx = pref.getString("vm_idx");
			
		String idValue = ";"+pref.getString("saveIdValue"); // id 아이디값
			
		if(vmIdx.equals(""))
			vmIdx = "0";
			
		String languageType = Util.getLanguageType(mAct);
			
		// Example: vrOpt 1, empty vm_idx and saveIdValue "abc" give a message beginning
		// "VR,0;abc,L,1," followed by vv_idx, vf_idx, the title and sampleyn.
		final String msg = "VR," + vmIdx + idValue + "," + languageType + "," + vrOpt + "," + vv_idx + "," + vf_idx + "," + vv_title + "," + sampleyn;
		MLog.d(TAG,"MSG : " + msg);
		
		return msg;
	}

    /*
     * Function Name: nativeOnlinePlay
     * Description: 인트로(Unity) => 온라인 플레이, 플레이어
     * param: 언어Type, 타이틀, mp4_hls_file, mp4_file 
     */
	public void nativeOnlinePlay(String vh_idx, String title, String hls, String sd, int type) {
    	String languageType = Util.getLanguageType(mAct);
    	final PreferenceManager pref = App.getPref();

    	String idValue = ";"+pref.getString("saveIdValue"); // id 아이디값
		
    	// This message starts with vh_idx and holds no vm_idx, so no "0" substitution applies.
    	final String msg = vh_idx + idValue + "," + languageType + "," + title + "," + hls + "," + sd;
    	
		CallUnity(NativeOnlinePlay, msg, type, -1);
    }
    
}
