/*
 * Hosts the UnityPlayer view full screen and passes lifecycle, focus, configuration, key, touch
 * and motion events to it. While resumed it keeps the screen on and forces manual brightness,
 * remembering in mAutoBright whether onPause must restore automatic mode. mActivityType records
 * which native screen launched Unity. It comes from the launch intent, can be changed through
 * setActivityType, and drives NativeInterface.CloseUnity and the relaunch after login. On destroy,
 * a download still in progress is saved as paused.
 */
package jp.zenbevio;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayer;

import jp.ixvito.vrmeplus.DownloadDB;
import jp.ixvito.vrmeplus.MediaFileDB;
import jp.ixvito.vrmeplus.common.App;
import jp.ixvito.vrmeplus.common.Const;
import jp.ixvito.vrmeplus.common.MLog;
import jp.ixvito.vrmeplus.common.PreferenceManager;

public class UnityActivity extends Activity {

	private static final String TAG = "UnityActivity";

    /**
     * Activity type that NativeInterface.CloseUnity handles by broadcasting a finish and opening
     * MyStorageActivity.
     */
    public static final int WEB_INTRO_UNITY_FINISH = -2; // 웹인트로 -> unity -> web 인트로 처리
    
	public UnityPlayer mUnityPlayer;
	/**
	 * Set by onNewIntent when the new intent carries FLAG_ACTIVITY_REORDER_TO_FRONT; onResume
	 * reads it below API 24.
	 */
	private boolean mIsRestoredToTop = false;

	/**
	 * Unity GameObject that receives the volume message from onKeyDown.
	 */
	private static final String objectName = "__VIDEO_PLUGIN_MANAGER";

	// for intro
	public boolean mInit = false;
    /**
     * Stays -1 until onCreate reads the launch intent, which falls back to Const.MY_STORAGE when
     * there is no activityType extra.
     */
    private int mActivityType = -1;

    private boolean mAutoBright = false;

    // for background state
    private String vf_idx = "";
    private String dl_file_size = "";

    @Override protected void onCreate(Bundle bundle)
	{
		// Window features must be requested before content is set, so this comes before
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(bundle);
		MLog.d(TAG, "onCreate");
		
		mActivityType = getIntent().getIntExtra("activityType", Const.MY_STORAGE);
		
		getWindow().setFormat(PixelFormat.RGBX_8888);

		mUnityPlayer = new UnityPlayer(this);
		setContentView(mUnityPlayer);
		mUnityPlayer.requestFocus();
	
	}
	
	@Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        MLog.d(TAG, "onNewIntent");
		setIntent(intent);
		// Reset on each new intent, so only a reorder-to-front launch triggers the task move.
		mIsRestoredToTop = false;
		int flags = intent.getFlags();

		if ((flags & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0) {
			mIsRestoredToTop = true;
		}
		
    }
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	private void finish_FLAG_ACTIVITY_REORDER_TO_FRONT() {
		// for OS_Version 4.4 above
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && !isTaskRoot()) {
			if (mIsRestoredToTop)	{
				ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
				am.moveTaskToFront(getTaskId(), ActivityManager.MOVE_TASK_NO_USER_ACTION);
			}
		}
	}
	
   	@Override protected void onResume()
   	{
		super.onResume();
        MLog.d(TAG, "onResume");
       	mUnityPlayer.resume();
        
        // Switch screen brightness to manual mode
        ContentResolver contentResolver = this.getContentResolver();
        try {
            // getInt throws SettingNotFoundException when the mode is absent; the catch leaves
            // mAutoBright as it was.
            if(Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
            	setAutoBright(true);
                Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
            } else {
    			setAutoBright(false);
            }
        } catch (Settings.SettingNotFoundException snfe) {
        }
        
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
        	finish_FLAG_ACTIVITY_REORDER_TO_FRONT();
        }
        
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
   
   	@Override protected void onPause()
   	{
		super.onPause();
        MLog.d(TAG, "onPause");
		mUnityPlayer.pause();
		
		// Restore automatic brightness mode
        ContentResolver contentResolver = this.getContentResolver();
       	// Only a mode this activity switched off is restored; a user who chose manual brightness
       	// keeps it.
       	if (mAutoBright) {
            Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
       	}
       	
       	getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
   	
	@Override protected void onDestroy()
	{
        MLog.d(TAG, "onDestroy");
		
		appDataFinishCheck();
		
		super.onDestroy();

		mUnityPlayer.quit();

	}
    
	public int getActivityType() { return mActivityType; }
    public void setActivityType(int activityType) { mActivityType = activityType; }
    public boolean getAutoBright() { return mAutoBright; }
    public void setAutoBright(boolean autoBright) { mAutoBright = autoBright; }
    public void set_vf_idx(String vf_idx) { this.vf_idx = vf_idx; }
    public void set_dl_file_size(String dl_file_size) { this.dl_file_size = dl_file_size; }
	
	private void appDataFinishCheck() {
		
		// Both fields start empty, so nothing is written unless both setters ran with non-empty
		// values and DownloadDB reports vf_idx as in progress.
		if (vf_idx != null && !vf_idx.equals("") && dl_file_size != null && !dl_file_size.equals("")) {
			DownloadDB dbmanager = DownloadDB.getInstance(getApplicationContext());
			
			if (dbmanager.get_progress_state(vf_idx)) {
				dbmanager.update_dl_state("dl_pause", vf_idx);
				dbmanager.update_dl_file_size(dl_file_size, vf_idx);
				
				dbmanager.close();

                MediaFileDB mediaFileDB = MediaFileDB.getInstance(getApplicationContext());
                mediaFileDB.close();

                PreferenceManager pref = App.getPref();

                // Without login_maintain the stored member id is cleared, so later UnityCommon
                // messages fall back to "0".
                if (!pref.getBoolean("login_maintain")) {
                    pref.setString("vm_idx", "");
                }
			}
			
		}
		
	}

	// Pass any events not handled by (unfocused) views straight to UnityPlayer
    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
    	mUnityPlayer.injectEvent(event);
    	// For volume keys, the music-stream volume is sent to Unity as a decimal string after the
    	// event itself is injected.
    	if (KeyEvent.KEYCODE_VOLUME_UP == event.getKeyCode() || KeyEvent.KEYCODE_VOLUME_DOWN == event.getKeyCode()) {
    		UnityPlayer.UnitySendMessage(objectName, "OnGetVolumeSucceed", String.valueOf(((AudioManager)UnityPlayer.currentActivity.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC)));
    	}
    	return super.onKeyDown(keyCode, event);
    }

    @Override public boolean dispatchKeyEvent(KeyEvent event) { 
    	// ACTION_MULTIPLE events go straight to Unity; all others take the default path.
    	if (event.getAction() == KeyEvent.ACTION_MULTIPLE)
    		return mUnityPlayer.injectEvent(event);
    	return super.dispatchKeyEvent(event); 
   	}
    @Override public boolean onKeyUp(int keyCode, KeyEvent event) { return mUnityPlayer.injectEvent(event); }
    @Override public boolean onTouchEvent(MotionEvent event) { return mUnityPlayer.injectEvent(event); }
    @Override public boolean onGenericMotionEvent(MotionEvent event) { return mUnityPlayer.injectEvent(event); }
    @Override public void onConfigurationChanged(Configuration newConfig) { super.onConfigurationChanged(newConfig); mUnityPlayer.configurationChanged(newConfig); }
    @Override public void onWindowFocusChanged(boolean hasFocus) { super.onWindowFocusChanged(hasFocus); mUnityPlayer.windowFocusChanged(hasFocus); }
    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
             // Only an OK result for the login request relaunches Unity.
             if (resultCode != RESULT_OK) {
                 return;
             }
             if (requestCode == Const.RESULT_LOGIN) {
                    // Re-enters Unity with a NativeVRIn message built from the preferences the
                    // login just wrote.
                    new UnityCommon(this).nativeVRIn(mActivityType);
             }
    }
}
