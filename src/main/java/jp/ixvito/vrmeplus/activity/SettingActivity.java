/*
 * Settings screen for login info, the keep-login switch, the network-use notice switch, the push
 * switch and free storage. When checkLanguageApi() returns false, init is deferred until the
 * "language" reply arrives through getNetworkData. The switches are saved through mPref keys, and
 * the same keys drive the images. The push state is held only in mPushState, which changes solely
 * when a "comm" reply reaches setPushApi. Taps on the push switch send a request and wait for that
 * reply before the image flips. onDestroy stops the push request thread and unregisters the finish
 * receiver.
 */
package jp.ixvito.vrmeplus.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import jp.ixvito.vrmeplus.R;
import jp.ixvito.vrmeplus.common.App;
import jp.ixvito.vrmeplus.common.Const;
import jp.ixvito.vrmeplus.common.Util;
import jp.ixvito.vrmeplus.network.BaseObj;
import jp.ixvito.vrmeplus.network.NetworkCommonData;
import jp.ixvito.vrmeplus.network.api.PushApi;

import org.json.JSONObject;

public class SettingActivity extends BaseActivity implements NetworkCommonData.NetworkInterface {
	
	private ImageButton ib_sub_login;
	
	private ImageButton ib_login_maintain;
	
	private ImageButton ib_network_use_noti;
	
	private ImageButton ib_push;
	
	private TextView tv_login_info_content;
	
	private TextView tv_storage;
	
	private ImageView iv_notice;
	
	/** Current push on/off state */
	private boolean mPushState;
	
	/** API Manager */
	private PushApi mPushApi;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_setting);
		
		// When this returns false, init() runs later from setLanguageApi once the language reply
		// comes in.
		if (checkLanguageApi()) {
			init();
		}
		
		initActivityFinishReceiver();
	}
	
	private void init() {
		// initData must run first, because initView calls mPushApi.start and would hit a null
		// field otherwise.
		initData();
		initView();
		initDrawerLayout();
	}
	
	private void initData() {
		mPushApi = new PushApi(SettingActivity.this);
		// Off until the push status reply sets the real value.
		mPushState = false;
	}
	
	private void initView() {
		tv_login_info_content = (TextView) findViewById(R.id.tv_login_info_content);
		ib_sub_login = (ImageButton) findViewById(R.id.ib_sub_login);
		ib_login_maintain = (ImageButton) findViewById(R.id.ib_login_maintain);
		ib_network_use_noti = (ImageButton) findViewById(R.id.ib_network_use_noti);
		ib_push = (ImageButton) findViewById(R.id.ib_push);
		iv_notice = (ImageView) findViewById(R.id.iv_notice);
		
		// Available storage
		tv_storage = (TextView) findViewById(R.id.tv_storage);
		String availableMemory = Util.getAvailableMemorySize();
		// Long.parseLong throws NumberFormatException on non-numeric text, so
		// getAvailableMemorySize has to return a plain byte count.
		long availableBytes = Long.parseLong(availableMemory);
		tv_storage.setText(Util.getByteSizeToString(availableBytes));
		
		// Language<- Setting
		TextView tv_setting = (TextView) findViewById(R.id.tv_setting);
		tv_setting.setText(mLang.get(41));
		// Language<- Login
		TextView tv_login = (TextView) findViewById(R.id.tv_login);
		tv_login.setText(mLang.get(109));
		// Language<- Login Info
		TextView tv_login_info = (TextView) findViewById(R.id.tv_login_info);
		tv_login_info.setText(mLang.get(42));
		// Language<- Login Maintain
		TextView tv_login_maintain = (TextView) findViewById(R.id.tv_login_maintain);
		tv_login_maintain.setText(mLang.get(108));
		// Language<- Notice
		TextView tv_notice = (TextView) findViewById(R.id.tv_notice);
		tv_notice.setText(mLang.get(84));
		// Language<- Preferences
		TextView tv_preferences = (TextView) findViewById(R.id.tv_preferences);
		tv_preferences.setText(mLang.get(80));
		// Language<- Preferences - Network using notification
		TextView tv_network_use_noti = (TextView) findViewById(R.id.tv_network_use_noti);
		tv_network_use_noti.setText(mLang.get(93));
		// Language<- Preferences - Network using notification - detail
		TextView tv_network_use_noti_detail = (TextView) findViewById(R.id.tv_network_use_noti_detail);
		tv_network_use_noti_detail.setText(mLang.get(94));
		// Language<- Preferences - Push
		TextView tv_push_setting = (TextView) findViewById(R.id.tv_push_setting);
		tv_push_setting.setText(mLang.get(95));
		// Language<- Preferences - Push - detail
		TextView tv_push_setting_detail = (TextView) findViewById(R.id.tv_push_setting_detail);
		tv_push_setting_detail.setText(mLang.get(96));
		// Language<- Preferences - Use Storage
		TextView tv_use_storage = (TextView) findViewById(R.id.tv_use_storage);
		tv_use_storage.setText(mLang.get(97));
		
		// Login
		String vm_idx = mPref.getString("vm_idx");
		// A non-empty vm_idx means logged in. Empty or null shows the login button and a blank ID.
		if (vm_idx != null && ! vm_idx.equals("")) {
			// login_maintain
			boolean login_maintain = mPref.getBoolean("login_maintain");
			setOnOff(ib_login_maintain, login_maintain);
			
			// ID
			String vm_id = mPref.getString("saveIdValue");
			tv_login_info_content.setText(vm_id);
			
			// btn
			ib_sub_login.setImageResource(R.drawable.btn_setting_logout);
		}
		else {
			tv_login_info_content.setText("");
			ib_sub_login.setImageResource(R.drawable.btn_setting_login);
		}
		
		// network_use_noti
		boolean network_use_noti = mPref.getBoolean("network_use_noti");
		setOnOff(ib_network_use_noti, network_use_noti);
		
		// Push setting
		mPushApi.start(false, false, true);
	}
	
	/**
	 * Resets only the views; the stored preferences are changed by the caller before this runs.
	 */
	public void settingMenuLogout() {
		// login_maintain False
		setOnOff(ib_login_maintain, false);
		// ID
		tv_login_info_content.setText("");
		// btn
		ib_sub_login.setImageResource(R.drawable.btn_setting_login);
	}
	
	public void onClickSetting(View v) {
		switch (v.getId()) {
			case R.id.ib_login_maintain:
				// Login check
				String vm_idx = mPref.getString("vm_idx");
				if (vm_idx == null || vm_idx.equals("")) {
					// Keep-login can't be toggled while logged out, so the tap is ignored.
					return;
				}
				
				// login_maintain
				boolean login_maintain = mPref.getBoolean("login_maintain");
				// Flips the stored value and the image together, for example from stored true to
				// false with the off image shown.
				mPref.setBoolean("login_maintain", ! login_maintain);
				setOnOff(ib_login_maintain, ! login_maintain);
			break;
			
			case R.id.ib_network_use_noti:
				// On
				if (mPref.getBoolean("network_use_noti")) {
					// AlertDialog
					AlertDialog.Builder alert = new AlertDialog.Builder(this);
					alert.setTitle(mLang.get(85));
					alert.setMessage(mLang.get(57) + " " + mLang.get(58));
					alert.setPositiveButton(mLang.get(50), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							mPref.setBoolean("network_use_noti", false);
							setOnOff(ib_network_use_noti, false);
							dialog.dismiss();
						}
					});
					alert.setNegativeButton(mLang.get(101), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Cancelling leaves the preference true and redraws the on image.
							setOnOff(ib_network_use_noti, true);
							dialog.dismiss();
						}
					});
					alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
						public void onDismiss(DialogInterface dialog) {
							// Runs after either button or the back key; the image is redrawn as on
							// only if the preference is still true, so after a confirmed off
							// nothing changes.
							if (mPref.getBoolean("network_use_noti")) {
								setOnOff(ib_network_use_noti, true);
							}
						}
					});
					alert.create().show();
				}
				// Off
				else {
					mPref.setBoolean("network_use_noti", true);
					setOnOff(ib_network_use_noti, true);
				}
			break;
			
			case R.id.ib_push:
				// Push
				if (! mPushState) {
					mPushApi.start(true, true, true);
				}
				else {
					mPushApi.start(true, false, true);
				}
			break;
			
			case R.id.ib_sub_login:
				// Login check
				vm_idx = mPref.getString("vm_idx");
				if (vm_idx == null || vm_idx.equals("")) {
					// Web Login
					Intent setting_intent = new Intent(this, LoginWebActivity.class);
					// CLEAR_TOP drops any activities above an existing LoginWebActivity instance
					// instead of stacking a new one on top of them.
					setting_intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					setting_intent.putExtra("setting", true);
					// The request code Const.RESULT_LOGIN identifies this launch when the login
					// result returns.
					startActivityForResult(setting_intent, Const.RESULT_LOGIN);
					// Zero resources turn off the transition animation.
					overridePendingTransition(0, 0);
				}
				// Logout
				else {
					// main btn
					ib_login.setImageResource(R.drawable.btn_menu_login);
					
					// Clear the saved ID unless ID saving is on
					String saveIdYN = mPref.getString("saveIdYN");
					// Only "Y" keeps the saved ID. Null or any other value clears it.
					if (!"Y".equals(saveIdYN)) {
						mPref.setString("saveIdValue", "");
					}
					
					// An empty vm_idx marks the user as logged out, matching the empty-string
					// checks elsewhere in this class. Keep-login is reset along with it.
					mPref.setString("vm_idx", "");
					mPref.setBoolean("login_maintain", false);
					settingMenuLogout();
					showToast(mLang.get(113));
				}
			break;
		}
	}
	
	public void loginCompleteRefresh() {
		String vm_id = mPref.getString("saveIdValue");
		// main btn
		ib_login.setImageResource(R.drawable.btn_setting_logout);
		// sub login info
		tv_login_info_content.setText(vm_id);
		// sub tab
		ib_sub_login.setImageResource(R.drawable.btn_setting_logout);
		// login_maintain
		boolean login_maintain = mPref.getBoolean("login_maintain");
		setOnOff(ib_login_maintain, login_maintain);
	}
	
	@Override
	protected void onResume() {
		// The same index is used for App.mMenuIndex and setMenuCheck; it is set before
		// super.onResume().
		App.mMenuIndex = Const.PREFERENCES;
		super.onResume();
		setMenuCheck(Const.PREFERENCES);
		
		// Only once language data is loaded
		if(mLang.getList().size() > 0){
			setLoginStateLayout();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		// Zero resources turn off the exit animation when leaving this screen.
		overridePendingTransition(0, 0);
	}

	@Override
	public void getNetworkData(JSONObject result, String apiName, BaseObj obj, String code, String message) {
		if ("comm".equals(apiName)) {
			setPushApi(result, obj, code, message);
		}
		else if ("language".equals(apiName)) {
			setLanguageApi(result, obj);
		}
	}
	
	private void setLanguageApi(JSONObject result, BaseObj obj) {
		mBaseLangApi.getData(result, obj);
		// The deferred init runs here, then the drawer's login state and menu check are refreshed,
		// since onResume skipped them while the language list was empty.
		init();
		setLoginStateLayout(); // Drawer Menu Login 정보
		setMenuCheck(Const.PREFERENCES);
	}
	
	private void setPushApi(JSONObject result, BaseObj obj, String code, String message) {
		// A null result means the request failed, so the switch stays unchanged and the code and
		// message are shown in a popup.
		if (result != null) {
			PushApi.ReqPush req = (PushApi.ReqPush) obj;
			// For a status query the state is read from the response. For other requests it comes
			// from req.pushStatus, the value that was sent; for example, sending "Y" turns the
			// switch on.
			if (req.flag.equals("getPushStatus")) {
				mPushApi.getData(result, false);
				if ("Y".equals(mPushApi.getPushStatus())) {
					setOnOff(ib_push, true);
					mPushState = true;
				}
				else {
					setOnOff(ib_push, false);
					mPushState = false;
				}
			}
			else if ("Y".equals(req.pushStatus)) {
				setOnOff(ib_push, true);
				mPushState = true;
			}
			else {
				setOnOff(ib_push, false);
				mPushState = false;
			}
		}
		else {
			showNetworkPopup(code, message);
		}
		
		// The notice icon is refreshed on every "comm" reply, failed ones included, and is visible
		// only when App.getNotice() is "Y".
		int visible = View.GONE;
		if ("Y".equals(App.getNotice())) {
			visible = View.VISIBLE;
		}
		iv_notice.setVisibility(visible);
	}
	
	/** Sets the on/off image */
	private void setOnOff(ImageView iv, boolean state) {
		if (state) {
			iv.setImageResource(R.drawable.btn_setting_on);
		}
		else {
			iv.setImageResource(R.drawable.btn_setting_off);
		}
	}
	
	@Override
	public void onBackPressed() {
		// Starts the storage screen before the default back handling finishes this one.
		startMyStorageActivity();
		super.onBackPressed();
	}
	
	@Override
	protected void onDestroy() {
		serviceFinishCheck();
		
		destroyActivityFinishReceiver();
		
		if (mPushApi != null) {
			mPushApi.stopNetworkThread();
		}
		
		super.onDestroy();
	}
}
