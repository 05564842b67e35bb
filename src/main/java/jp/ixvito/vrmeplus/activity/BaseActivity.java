/*
 * Base class for the app's screens. onCreate takes the shared preferences and language table from
 * App, and subclasses then call initDrawerLayout, initSortLayout and initActivityFinishReceiver as
 * their layouts need. Drawer clicks go through onLeftMenuClick to loginCheck and startMenu, which
 * start the target screen with CLEAR_TOP and finish this one. Login runs in LoginWebActivity,
 * started for a result; onActivityResult reads the boolean extras that loginPopUp put in to pick
 * the next screen. Each finishing path here sets mNormalFinish, and serviceFinishCheck stops
 * DownloadService only while it is still false.
 */
package jp.ixvito.vrmeplus.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import jp.ixvito.vrmeplus.R;
import jp.ixvito.vrmeplus.common.App;
import jp.ixvito.vrmeplus.common.Const;
import jp.ixvito.vrmeplus.common.LanguageManager;
import jp.ixvito.vrmeplus.common.MLog;
import jp.ixvito.vrmeplus.common.PreferenceManager;
import jp.ixvito.vrmeplus.common.Util;
import jp.ixvito.vrmeplus.custom.MyProgressDialog;
import jp.ixvito.vrmeplus.download.DownloadService;
import jp.ixvito.vrmeplus.network.api.LanguageApi;

public class BaseActivity extends AppCompatActivity {

    public static final int MY_PERMISSION_REQUEST_STORAGE = 100; //Read/Write外部ストレージ
    public static final int MY_PERMISSION_READ_PHONE_STATE = 101; //アプリ情報
    /**
     * Set in onCreate from the runtime class, so log lines name the concrete subclass rather than
     * BaseActivity.
     */
    public String										TAG;

    /**
     * Checkmark images beside each drawer row. They stay null until initDrawerLayout runs, and
     * setMenuCheck shows at most one of them.
     */
    protected ImageView									iv_menu_my_storage, iv_menu_video_list, iv_menu_custom_video,
            iv_menu_favorite,
            iv_menu_download, iv_menu_locker, iv_menu_preferences, iv_menu_information_use;
    protected Button									btn_slide_open;
    protected DrawerLayout								drawer_layout;
    protected LinearLayout								layout_left_contents;
    protected ImageButton								ib_login;

    /**
     * Sort panel views. They stay null until initSortLayout runs.
     */
    protected LinearLayout								mSortLayout;
    protected ImageView									iv_day_check, iv_name_check, iv_size_check;

    /**
     * Created only when checkLanguageApi finds the language list empty. onDestroy stops its
     * network thread if it was ever set.
     */
    protected LanguageApi                               mBaseLangApi;
    protected PreferenceManager                         mPref;
    public LanguageManager                              mLang;

    /**
     * False from onCreate until a deliberate exit path sets it. serviceFinishCheck reads it to
     * decide whether to stop the download service.
     */
    private boolean                                     mNormalFinish;
    /**
     * True only while the latest new intent carried FLAG_ACTIVITY_REORDER_TO_FRONT. Read by
     * finish_FLAG_ACTIVITY_REORDER_TO_FRONT.
     */
    private boolean mIsRestoredToTop = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		// getClass() returns the subclass, so a SettingActivity instance logs under
		// "SettingActivity".
		TAG = getClassName(getClass());
		mPref = App.getPref();
		mLang = App.getLang();
        mNormalFinish = false;
		MLog.d(TAG, "onCreate()");
	}

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Reset on every new intent so that a later plain intent clears a reorder seen earlier.
        mIsRestoredToTop = false;
     // SINGLE_TOP の状態で既にprevActivityが起動している状態でstartActivity()が呼ばれた場合
     // false
     // (Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
     // 通常起動の場合(根タスクの場合)
     // false
     // (Intent.FLAG_ACTIVITY_SINGLE_TOP)
     // android:launchMode="singleTop"のActivityで既にprevActivityが起動している状態でstartActivity()が呼ばれた場合
     // false
     // SingleTopActivity
     // android:launchMode="singleTop|task"のActivityで既にprevActivityが起動している状態でstartActivity()が呼ばれた場合
     // false
     // その他
     // true

        // run when FLAG_ACTIVITY_REORDER_TO_FRONT !
        if (( intent.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) > 0) {
            mIsRestoredToTop = true;
        }
    }

    /**
     * Acts only on API 19 to 23: if this activity was brought forward by reorder and is not the
     * task root, it moves its task to the front with home behind it. On API 24 and above, or below
     * 19, it does nothing.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    protected void finish_FLAG_ACTIVITY_REORDER_TO_FRONT() {
        //****************************************
        // 現ActivityがFLAG_ACTIVITY_REORDER_TO_FRONT指定されていた場合の処理
        //****************************************
        if (Build.VERSION.SDK_INT >= 24) {
            return;
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT &&
                    !this.isTaskRoot() && mIsRestoredToTop) {
                // 現在のタスクをFrontに移動する

                ActivityManager am = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
                am.moveTaskToFront(getTaskId(), ActivityManager.MOVE_TASK_WITH_HOME);
                return;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any result other than RESULT_OK, such as a cancelled login, returns here and leaves the
        // screen as it is.
        switch (resultCode) {
        case Activity.RESULT_OK:
            break;
            default:
                return;
        }

        switch (requestCode) {
            case Const.RESULT_LOGIN : {
                // The my_storage extra is checked first and skips the toast. The remaining keys
                // are tested in order and the first true one wins. These keys match the ones
                // loginPopUp writes.
                if(data.getBooleanExtra("my_storage", false)){
                    setMenuCheck(Const.MY_STORAGE);
                    startMenu(MyStorageActivity.class, false);
                    return;
                }

                showToast(mLang.get(111));

                if(data.getBooleanExtra("video_list", false)){
                    setMenuCheck(Const.VIDEO_LIST);
                    startMenu(VideoListActivity.class, false);
                } else if(data.getBooleanExtra("custom_video", false)){
                    setMenuCheck(Const.CUSTOM_VIDEO);
                    startMenu(CustomVideoActivity.class, false);
                } else if(data.getBooleanExtra("favorite", false)){
                    setMenuCheck(Const.FAVORITE);
                    startMenu(FavoriteActivity.class, false);
				} else if(data.getBooleanExtra("download", false)){
					setMenuCheck(Const.DOWNLOAD);
					startMenu(DownloadActivity.class, false);
                } else if(data.getBooleanExtra("inbox", false)){
                    setMenuCheck(Const.INBOX);
                    startMenu(InboxActivity.class, false);
                } else if(data.getBooleanExtra("setting", false) || (this instanceof SettingActivity)){
                    ((SettingActivity)this).loginCompleteRefresh();
				} else {
					// Login finished without a target menu, so only the drawer button changes to
					// its logout image. This needs ib_login, which initDrawerLayout sets.
					ib_login.setImageResource(R.drawable.btn_setting_logout);
				}
            }
        }
    }

    @Override
    public void onBackPressed() {

        // Marks the exit as normal before the platform finishes the activity, so a later
        // serviceFinishCheck leaves DownloadService running.
        mNormalFinish = true; // 正常にfinish()
        super.onBackPressed();
        MLog.i(TAG,"onBackPressed()");

    }

	public String getClassName(Class<?> cls){
		return cls.getSimpleName();
	}

    /**
     * Static, so one dialog slot serves every BaseActivity instance. Showing a dialog from one
     * screen dismisses a dialog shown by another.
     */
    private static MyProgressDialog							mProgress;
    @SuppressLint("HandlerLeak")
    public Handler mProgressHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch(msg.what){
                case Const.SEND_SHOW_PROGRESS :
                    showProgress();
                    break;
                case Const.SEND_HIDE_PROGRESS :
                    hideProgress();
                    break;
            }
        }
    };
    /**
     * Shows a cancelable dialog with no message and no auto-dismiss timer.
     */
    public void showProgress(){
        if(!this.isFinishing()){
            showProgress(this, null, 0, true);
        }
    }
    /**
     * Dismisses any dialog already showing before it shows a new one. A runningDialogTimer above 0
     * is taken as milliseconds: 3000 hides the dialog three seconds later, while 0 or less keeps
     * it until hideProgress. The timed runnable dismisses whatever mProgress refers to when it
     * runs.
     */
    public void showProgress(Activity activity, String msg, int runningDialogTimer, boolean isDialogCancelable){

        if(activity.isFinishing()){
            return;
        }

        if(mProgress != null && mProgress.isShowing()){
            // Exceptions from dismiss are swallowed, and mProgress is cleared only when dismiss
            // succeeds.
            try{
                mProgress.dismiss();
                mProgress = null;
            }catch(Exception e){
            }
        }
        
        if(activity.isFinishing()){
            return;	
        }

        mProgress = MyProgressDialog.show(activity, "", msg, true, isDialogCancelable, null);

        if(runningDialogTimer > 0){
            Runnable dismissRunnable = new Runnable() {
                @Override
                public void run() {	//指定時間後に消すとき
                    if(mProgress != null){
                        try{
                            mProgress.dismiss();
                            mProgress = null;
                        }catch(Exception e){
                        }
                    }
                }
            };
            mProgressHandler.postDelayed(dismissRunnable, runningDialogTimer);
        }
    }
	public void hideProgress(){

        if(this.isFinishing()){
            return;
        }
		//hide mProgress
		if(mProgress != null && mProgress.isShowing()){
			try{
				mProgress.dismiss();
				mProgress = null;
			}catch(Exception e){
			}
		}
	}
	public void showToast(String msg){
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Call after setContentView with a layout that holds every id used here. The TextView lookups
	 * are dereferenced at once, so a missing id fails with a NullPointerException.
	 */
	protected void initDrawerLayout(){

		iv_menu_my_storage = (ImageView)findViewById(R.id.iv_menu_my_storage);
		iv_menu_video_list = (ImageView)findViewById(R.id.iv_menu_video_list);
        iv_menu_custom_video = (ImageView)findViewById(R.id.iv_menu_custom_video);
        iv_menu_favorite = (ImageView)findViewById(R.id.iv_menu_favorites);
		iv_menu_download = (ImageView)findViewById(R.id.iv_menu_download);
		iv_menu_locker = (ImageView)findViewById(R.id.iv_menu_locker);
		iv_menu_preferences = (ImageView)findViewById(R.id.iv_menu_preferences);
		iv_menu_information_use = (ImageView)findViewById(R.id.iv_menu_information_use);

        // drawer menu text setting
        ((TextView)findViewById(R.id.tv_phone_video)).setText(mLang.get(4));
        ((TextView)findViewById(R.id.tv_menu_my_storage)).setText(mLang.get(9));
        ((TextView)findViewById(R.id.tv_my_video)).setText(mLang.get(6));
        ((TextView)findViewById(R.id.tv_menu_video_list)).setText(mLang.get(151));
        ((TextView)findViewById(R.id.tv_menu_custom_video)).setText(mLang.get(152));
        ((TextView)findViewById(R.id.tv_menu_favorites)).setText(mLang.get(153));
        ((TextView)findViewById(R.id.tv_download)).setText(mLang.get(134));
        ((TextView)findViewById(R.id.tv_menu_download)).setText(mLang.get(134));
        ((TextView)findViewById(R.id.tv_menu_locker)).setText(mLang.get(13));
        ((TextView)findViewById(R.id.tv_etc)).setText(mLang.get(79));
        ((TextView)findViewById(R.id.tv_menu_preferences)).setText(mLang.get(80));
        ((TextView)findViewById(R.id.tv_information_use)).setText(mLang.get(82));
        ((TextView)findViewById(R.id.tv_version_title)).setText(mLang.get(83));

		btn_slide_open = (Button)findViewById(R.id.btn_slide_open);
		drawer_layout = (DrawerLayout)findViewById(R.id.drawer_layout);
		layout_left_contents = (LinearLayout)findViewById(R.id.layout_left_contents);

		ib_login = (ImageButton)findViewById(R.id.ib_login);
        ((TextView)findViewById(R.id.tv_version)).setText(Util.getVersionName(this));

		//로그인 상태 체크
		setLoginStateLayout();

		btn_slide_open = (Button)findViewById(R.id.btn_slide_open);
		// Tapping opens the left panel. Closing is handled in onKeyDown and onLeftMenuClick.
		btn_slide_open.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v){

				drawer_layout.openDrawer(layout_left_contents);
			}
		});

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		if (keyCode == KeyEvent.KEYCODE_BACK) { //BACK KEY

			// drawer_layout is null if initDrawerLayout never ran, and back then falls through to
			// the default handling. With the panel open, back only closes it and the activity
			// stays.
			if(drawer_layout != null){
				if (drawer_layout.isDrawerOpen(layout_left_contents)) {	//네비게이션 드로어가 열려있으면  BACK클릭시 닫아준다

					drawer_layout.closeDrawer(layout_left_contents);
					return false;
				}
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Handles clicks on the drawer rows and the login button, dispatching on the view id. The
	 * drawer is closed first in every case. My Storage and Preferences open without a login check,
	 * the other content menus go through loginCheck, and choosing the menu App.mMenuIndex already
	 * marks only closes the drawer.
	 */
	public void onLeftMenuClick(View view) {

		drawer_layout.closeDrawer(layout_left_contents);

		switch(view.getId()){
			case R.id.layout_my_storage	:
                if(App.mMenuIndex != Const.MY_STORAGE){
                    setMenuCheck(Const.MY_STORAGE);
                    startMenu(MyStorageActivity.class, true);
                }
                break;
			case R.id.layout_video_list :
                loginCheck(Const.VIDEO_LIST, VideoListActivity.class);
                break;
			case R.id.layout_custom_video  :
                loginCheck(Const.CUSTOM_VIDEO, CustomVideoActivity.class);
                break;
			case R.id.layout_favorites :
                loginCheck(Const.FAVORITE, FavoriteActivity.class);
                break;
			case R.id.layout_download :
                loginCheck(Const.DOWNLOAD, DownloadActivity.class);
                break;
			case R.id.layout_inbox	  :
                loginCheck(Const.INBOX, InboxActivity.class);
                break;
			case R.id.layout_preferences :
                if(App.mMenuIndex != Const.PREFERENCES){
					setMenuCheck(Const.PREFERENCES);
                    startMenu(SettingActivity.class, true);
				}
				break;
			case R.id.layout_information_use :

				// Starts the tutorial after 300 ms, the same delay startMenu uses for drawer
				// clicks.
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {

						startTutorialActivity();
					}

				}, 300);
				break;
			case R.id.ib_login :
				// An empty or missing vm_idx means logged out, so the button starts login.
				// Otherwise it logs out: the icon is reset, the saved ID is cleared unless
				// saveIdYN is "Y", and logoutMyStorage clears the credentials, opens My Storage
				// and finishes this screen.
				String vm_idx = mPref.getString("vm_idx");

				if(vm_idx == null || vm_idx.equals("")){
                    startLoginActivity();

				}else{
					ib_login.setImageResource(R.drawable.btn_menu_login);

					if(!"Y".equals(mPref.getString("saveIdYN"))){
						mPref.setString("saveIdValue", "");
					}

					if(App.mMenuIndex == Const.PREFERENCES){
						((SettingActivity)this).settingMenuLogout();
					}

					logoutMyStorage();
					showToast(mLang.get(113));
				}
				break;
		}
	}

    /**
     * Returns with no change if any checkmark is null, meaning initDrawerLayout has not run.
     * Otherwise it hides all eight and shows the one for menuIndex; an index outside the cases
     * leaves all eight hidden. INBOX is shown with the locker image.
     */
    protected void setMenuCheck(int menuIndex){
        if(iv_menu_my_storage == null ||
                iv_menu_video_list == null ||
                iv_menu_custom_video == null ||
                iv_menu_favorite == null ||
                iv_menu_download == null ||
                iv_menu_locker == null ||
                iv_menu_preferences == null ||
                iv_menu_information_use == null){
            return;
        }
        iv_menu_my_storage.setVisibility(View.GONE);
        iv_menu_video_list.setVisibility(View.GONE);
        iv_menu_custom_video.setVisibility(View.GONE);
        iv_menu_favorite.setVisibility(View.GONE);
        iv_menu_download.setVisibility(View.GONE);
        iv_menu_locker.setVisibility(View.GONE);
        iv_menu_preferences.setVisibility(View.GONE);
        iv_menu_information_use.setVisibility(View.GONE);

        switch(menuIndex) {
            case Const.MY_STORAGE :
                iv_menu_my_storage.setVisibility(View.VISIBLE);
                break;
            case Const.VIDEO_LIST :
                iv_menu_video_list.setVisibility(View.VISIBLE);
                break;
            case Const.CUSTOM_VIDEO :
                iv_menu_custom_video.setVisibility(View.VISIBLE);
                break;
            case Const.FAVORITE :
                iv_menu_favorite.setVisibility(View.VISIBLE);
                break;
            case Const.DOWNLOAD :
                iv_menu_download.setVisibility(View.VISIBLE);
                break;
            case Const.INBOX :
                iv_menu_locker.setVisibility(View.VISIBLE);
                break;
            case Const.PREFERENCES :
                iv_menu_preferences.setVisibility(View.VISIBLE);
                break;
            case Const.INFORMATION_USE :
                iv_menu_information_use.setVisibility(View.VISIBLE);
                break;
        }
    }

	/**
	 * Must run before setSortLayoutAnimation, which dereferences mSortLayout.
	 */
	protected void initSortLayout(){

		mSortLayout = (LinearLayout)findViewById(R.id.layout_sort);
		iv_day_check = (ImageView)findViewById(R.id.iv_day_check);
		iv_name_check = (ImageView)findViewById(R.id.iv_name_check);
		iv_size_check = (ImageView)findViewById(R.id.iv_size_check);

		((TextView)findViewById(R.id.tv_day_sort)).setText(mLang.get(86));
		((TextView)findViewById(R.id.tv_name_sort)).setText(mLang.get(87));
		((TextView)findViewById(R.id.tv_size_sort)).setText(mLang.get(88));
	}
	protected void setSortLayoutAnimation(boolean isFadeIn){
		// Made visible in both cases so the fade-out can play. The view becomes GONE only in
		// onAnimationEnd, while after a fade-in it stays visible.
		mSortLayout.setVisibility(View.VISIBLE);
		if(isFadeIn){
			mSortLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));	//Fade In
		}else{
			Animation anim = AnimationUtils.loadAnimation(this, R.anim.fade_out);
			anim.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					mSortLayout.setVisibility(View.GONE);
				}
			});
			mSortLayout.startAnimation(anim);
		}
	}

	/**
	 * Asks the user to log in. OK opens LoginWebActivity for a RESULT_LOGIN result with one
	 * boolean extra naming the target menu, which onActivityResult reads back. A menu index
	 * without a matching branch adds no extra. Cancel only closes the dialog.
	 */
	private void loginPopUp(final int menu_index){
		new AlertDialog.Builder(this)
		.setTitle(mLang.get(85))
		.setMessage(mLang.get(110))
		.setPositiveButton(mLang.get(50),
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,
					int whichButton) {

				dialog.dismiss();

				Intent intent = new Intent(BaseActivity.this, LoginWebActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

				// FLAG_ACTIVITY_REORDER_TO_FRONTを設定しない。

				if(menu_index == Const.VIDEO_LIST){
					intent.putExtra("video_list", true);
				}else if(menu_index == Const.CUSTOM_VIDEO){
					intent.putExtra("custom_video", true);
				}  else if(menu_index == Const.FAVORITE){
					intent.putExtra("favorite", true);
				}  else if(menu_index == Const.DOWNLOAD){
                    intent.putExtra("download", true);
                }  else if(menu_index == Const.INBOX){
					intent.putExtra("inbox", true);
				}

				startActivityForResult(intent, Const.RESULT_LOGIN);
				overridePendingTransition(0, 0);
			}
		})
		.setNegativeButton(mLang.get(101),
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,
					int whichButton) {

				dialog.dismiss();
			}
		})
		.create().show();
	}
	/**
	 * Posts to a handler on the calling thread. isSleep true waits 300 ms; false uses 0 ms, which
	 * still runs after the current message. The target starts with CLEAR_TOP and no transition,
	 * and this activity is marked as a normal finish and closed, so each menu switch replaces the
	 * current screen.
	 */
	private void startMenu(final Class<?> cls, boolean isSleep){
		Handler handler = new Handler();
		long millis = isSleep ? 300 : 0;
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(BaseActivity.this, cls);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				overridePendingTransition(0, 0);
				mNormalFinish = true; // 正常にfinish()
				finish();
			}
		}, millis);
	}
	/**
	 * Same as the OK path in loginPopUp but with no menu extra and a 300 ms delay. On RESULT_OK,
	 * onActivityResult shows the toast and then refreshes settings or swaps the login icon.
	 */
	private void startLoginActivity(){
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(BaseActivity.this, LoginWebActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                // FLAG_ACTIVITY_REORDER_TO_FRONTを設定しない。
                startActivityForResult(intent, Const.RESULT_LOGIN);
                overridePendingTransition(0, 0);
            }
        }, 300);
    }
	/**
	 * Logged-out users get the login prompt for menu_index. Logged-in users switch screens unless
	 * App.mMenuIndex already equals menu_index.
	 */
	private void loginCheck(int menu_index, Class<?> cls){
        String vm_idx = mPref.getString("vm_idx");

        if(vm_idx == null || vm_idx.equals("")){
            loginPopUp(menu_index);
        } else {
            if(App.mMenuIndex != menu_index){
                setMenuCheck(menu_index);
                startMenu(cls, true);
            }
        }
    }
	/**
	 * Does not finish this activity. Callers that need to leave call finish themselves, as
	 * logoutMyStorage does.
	 */
	protected void startMyStorageActivity(){
		Intent intent = new Intent(this, MyStorageActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		overridePendingTransition(0, 0);
	}
	/**
	 * Needs ib_login to be set. An empty or missing vm_idx shows the login image; any other value
	 * shows the logout image.
	 */
	protected void setLoginStateLayout(){
		String vm_idx = mPref.getString("vm_idx");

        if(vm_idx == null || vm_idx.equals("")){
            ib_login.setImageResource(R.drawable.btn_menu_login);

        }else{
            ib_login.setImageResource(R.drawable.btn_setting_logout);
        }

        setMenuNotice();
	}

    protected void setMenuNotice(){
        // The notice mark shows only when App.getNotice() returns exactly "Y"; a null value gives
        // false, so the mark is hidden.
        boolean isNotice = "Y".equals(App.getNotice());
        ImageView iv_menu_notice = (ImageView)findViewById(R.id.iv_menu_notice);
        iv_menu_notice.setVisibility(isNotice ? View.VISIBLE : View.GONE);
    }

    /**
     * Stops DownloadService when called while mNormalFinish is still false. That is the case when
     * none of back, a menu switch, logout, vmIdxCheck or the finish broadcast ended this screen.
     */
    protected void serviceFinishCheck(){
        MLog.d("BaseActivity", TAG + " serviceFinishCheck CALL");
        if(!mNormalFinish){
            MLog.d("BaseActivity", TAG + " DownloadService STOP");
            stopService(new Intent(this, DownloadService.class));
        }
    }

    private ActivityFinishReceiver mActivityFinishReceiver;
    /**
     * On the ActivityFinish broadcast with finish_state true, every registered screen finishes as
     * normal. The exception is a WebIntroActivity when download_intro is also true: it relays a
     * broadcast with web_intro_download instead. A missing or false finish_state is ignored.
     */
    private class ActivityFinishReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean finish_state = intent.getBooleanExtra("finish_state", false);
            if(finish_state){
                if(BaseActivity.this instanceof WebIntroActivity && intent.getBooleanExtra("download_intro", false) ){
                    Intent webIntent = new Intent("jp.ixvito.vrmeplus.WebIntroActivity"); //finish broadCast (-> WebIntroActivity)
                    webIntent.putExtra("web_intro_download", true);
                    sendBroadcast(webIntent);
                }else{
                    mNormalFinish = true; // 正常にfinish()
                    finish();
                }
            }
        }
    }
    /**
     * Pair this with destroyActivityFinishReceiver before the activity goes away. The destroy call
     * does nothing if the receiver is not set, so calling it a second time has no effect.
     */
    protected void initActivityFinishReceiver(){
        mActivityFinishReceiver = new ActivityFinishReceiver();
        registerReceiver(mActivityFinishReceiver, new IntentFilter("jp.ixvito.vrmeplus.ActivityFinish"));
    }
    protected void destroyActivityFinishReceiver(){
        if(mActivityFinishReceiver != null){
            unregisterReceiver(mActivityFinishReceiver);
            mActivityFinishReceiver = null;
        }
    }

	protected void showNetworkPopup(String code, String position){
		
		// A null or empty position shows nothing.
		if(position == null || position.equals("")){
			return;
		}

		// position is 1-based; for example, "5" reads mLang index 4. Both position and code must
		// be decimal integer strings, or parseInt throws NumberFormatException; an empty code (no
		// answer from the server) counts as 0.
		int lang_position = Integer.parseInt(position, 10) - 1;
		String msg = mLang.get(lang_position);

		int errorCode = code.equals("") ? 0 : Integer.parseInt(code, 10);

		// Code 3 is the only code that logs the user out. For example, code "3" with position "12"
		// shows mLang.get(11) and logs out on OK; code "" or "7" with the same position shows a
		// plain popup.
		if(errorCode == 3){
			errorLogoutPopup(msg);
		}else{
			Util.defaultPopup(this, msg);
		}
	}

	/**
	 * The dialog cannot be cancelled, so the user can only close it with OK, and OK always logs
	 * out.
	 */
	private void errorLogoutPopup(String message){
		new AlertDialog.Builder(this)
		.setTitle(mLang.get(85))
		.setMessage(message)
		.setCancelable(false)
		.setPositiveButton(mLang.get(50),
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,
					int whichButton) {

				dialog.dismiss();
				logoutMyStorage();
			}
		}).create().show();
	}
	private void logoutMyStorage(){
        // An empty vm_idx is the logged-out state that loginCheck, setLoginStateLayout, vmIdxCheck
        // and the login button test.
        mPref.setBoolean("login_maintain", false);
        mPref.setString("autoLoginYN", "N");
		mPref.setString("login_pw", "");
		mPref.setString("vm_idx", "");
		startMyStorageActivity();
		mNormalFinish = true; // 正常にfinish()
		finish();
	}

	/**
	 * When logged out, brings MyStorageActivity forward with REORDER_TO_FRONT rather than
	 * CLEAR_TOP, so the screens above it are kept, and then finishes this one. MyStorageActivity's
	 * onNewIntent then sets mIsRestoredToTop.
	 */
	protected void vmIdxCheck(){
		String vm_idx = mPref.getString("vm_idx");
		if(vm_idx.equals("")){
			Intent intent = new Intent(this, MyStorageActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(intent);
			overridePendingTransition(0, 0);
			mNormalFinish = true; // 正常にfinish()
			finish();
		}
	}
	protected void startTutorialActivity(){

		Intent intent = new Intent(this, TutorialActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		overridePendingTransition(0, 0);
	}


    /**
     * Returns true at once if the language list already holds entries. Otherwise it starts a
     * request for the device's language type and returns false, so labels read from mLang right
     * after may be absent. Each call with an empty list replaces mBaseLangApi with a new instance.
     */
    protected boolean checkLanguageApi(){

        if(mLang.getList().size() > 0){
            return true;
        }

        mBaseLangApi = new LanguageApi(this);
        LanguageApi.ReqLanguage req = mBaseLangApi.getReqLanguage();
        req.lang = Util.getLanguageType(this);
        mBaseLangApi.start(req);

        return false;
    }
    @Override
    protected void onDestroy() {

        // Stops only the thread of the most recent request that checkLanguageApi created.
        if(mBaseLangApi != null){
            mBaseLangApi.stopNetworkThread();
        }
        super.onDestroy();
    }
}
