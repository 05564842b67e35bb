/*
 * Runs the download queue as a started, unbound Android service that keeps an in-memory list of
 * DownloadData in step with DownloadDB. Screens and Unity send it broadcasts with flag extras,
 * which the receiver registered in init turns into adding entries, starting, pausing or deleting
 * one, or reporting the list. Replies from BuyActionApi, MyDownloadApi and PushApi come back
 * through getNetworkData. A purchase reply supplies a file URL and starts that entry, and when an
 * entry ends it is removed so the new head of the list is bought next. setMediaFileDBInsert
 * registers a local file in MediaFileDB on a background thread, with a thumbnail and a duration.
 */
package jp.ixvito.vrmeplus.download;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.widget.Toast;

import com.calveren.videoplugin.VideoPluginManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import jp.ixvito.vrmeplus.DownloadDB;
import jp.ixvito.vrmeplus.MediaFileDB;
import jp.ixvito.vrmeplus.common.App;
import jp.ixvito.vrmeplus.common.MLog;
import jp.ixvito.vrmeplus.common.PreferenceManager;
import jp.ixvito.vrmeplus.common.StorageService;
import jp.ixvito.vrmeplus.common.Util;
import jp.ixvito.vrmeplus.network.BaseObj;
import jp.ixvito.vrmeplus.network.NetworkCommonData;
import jp.ixvito.vrmeplus.network.api.BuyActionApi;
import jp.ixvito.vrmeplus.network.api.MyDownloadApi;
import jp.ixvito.vrmeplus.network.api.PushApi;

import org.json.JSONObject;

public class DownloadService extends Service implements NetworkCommonData.NetworkInterface {
	
	private final static String TAG = "DownloadService";
	
	/**
	 * Set by init so that later onStartCommand calls neither register a second receiver nor reload
	 * the queue.
	 */
	private boolean mInit = false;
	private BuyActionApi mBuyActionApi;
	private PushApi mPushApi;
	private MyDownloadApi mMyDownloadApi;
	
	private DlServiceReceiver mDlServiceReceiver;
	
	/**
	 * In-memory download queue, loaded from DownloadDB and kept in step with it by insertList,
	 * progressDelete and nextDownload. Index 0 is the entry nextDownload starts next. dbClose sets
	 * it to null.
	 */
	private ArrayList<DownloadData> mDlDataList;
	
	/**
	 * True from a get_download_list request until dl_act_destroy. While it is true, nextDlStart
	 * tells the download activity that an entry ended instead of starting the next entry itself.
	 */
	private boolean mDlActStart = false;

	/**
	 * Plain holder passed to setMediaFileDBInsert. Every field defaults to "". path is the local
	 * media file that ListThread reads.
	 */
	public class SubMediaData {
		public String vv_idx = "";
		public String vv_title = "";
		public String vm_idx = "";
		public String vf_idx = "";
		public String vf_url = "";
		public String vf_size = "";
		public String vf_title = "";
		public String vf_ext = "";
		public String path = "";
		public String vf_thumb = "";
		public String vf_cnt = "";
		public String vf_name = "";
	}
	
	private void init() {
		
		MLog.d(TAG, "init()");
		
		// The receiver is registered before onStartCommand sends its first insert broadcast, so
		// that broadcast has a listener.
		mInit = true;
		
		// BroadcastReceiver 등록
		mDlServiceReceiver = new DlServiceReceiver();
		IntentFilter filter = new IntentFilter("jp.ixvito.vrmeplus.DownloadService");
		// API 33 and later require an explicit exported flag for runtime receivers. Older releases
		// instead restrict senders through a permission named after the package.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(mDlServiceReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mDlServiceReceiver, filter, getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
		}
		
		// Loads the saved queue before any network object exists, so a purchase reply always finds
		// its entries in mDlDataList.
		initDlDataList();
		
		mBuyActionApi = new BuyActionApi(this);
		
		mPushApi = new PushApi(this);
		// Its reply is handled in setPushApi, which may start it again when the push status comes
		// back as "Y".
		mPushApi.start(false, false, false);
		
		mMyDownloadApi = new MyDownloadApi(this);
	}
	
	// mDlDataList 초기화
	public void initDlDataList() {
		// Replaces any earlier list with a fresh one built from every DownloadDB row, in cursor
		// order. That order becomes the queue order.
		mDlDataList = new ArrayList<DownloadData>();
		
		DownloadDB dlDb = getDownloadDB();
		Cursor c = dlDb.select();

		// Each column is read by name, so the values copied into DownloadData do not depend on
		// column position.
		while (c.moveToNext()) {
			String vv_idx = c.getString(c.getColumnIndex("vv_idx"));
			String vv_title = c.getString(c.getColumnIndex("vv_title"));
			String vm_idx = c.getString(c.getColumnIndex("vm_idx"));
			String vf_idx = c.getString(c.getColumnIndex("vf_idx"));
			String vf_url = c.getString(c.getColumnIndex("vf_url"));
			String vf_thumb = c.getString(c.getColumnIndex("vf_thumb"));
			String vf_size = c.getString(c.getColumnIndex("vf_size"));
			String vf_title = c.getString(c.getColumnIndex("vf_title"));
			String file_path = c.getString(c.getColumnIndex("file_path"));
			String dl_state = c.getString(c.getColumnIndex("dl_state"));
			String dl_file_size = c.getString(c.getColumnIndex("dl_file_size"));
			String vf_ext = c.getString(c.getColumnIndex("vf_ext"));
			String vf_cnt = c.getString(c.getColumnIndex("vf_cnt"));
			String vf_name = c.getString(c.getColumnIndex("vf_name"));

			DownloadData dlData = new DownloadData();
			
			dlData.vv_idx = vv_idx;
			dlData.vv_title = vv_title;
			dlData.vm_idx = vm_idx;
			dlData.vf_idx = vf_idx;
			dlData.vf_url = vf_url;
			dlData.vf_thumb = vf_thumb;
			dlData.vf_size = vf_size;
			dlData.vf_title = vf_title;
			dlData.file_path = file_path;
			dlData.dl_state = dl_state;
			dlData.dl_file_size = dl_file_size;
			dlData.vf_ext = vf_ext;
			dlData.vf_cnt = vf_cnt;
			dlData.vf_name = vf_name;
			mDlDataList.add(dlData);
		}
		
		// The cursor is closed once every row has been copied, because nothing keeps a reference
		// to it.
		c.close();		
	}
	
	private DownloadDB getDownloadDB() {
		return DownloadDB.getInstance(getApplicationContext());
	}
	
	/**
	 * Handles broadcasts for the action "jp.ixvito.vrmeplus.DownloadService". Each intent carries
	 * one flag extra, and the flags are checked in a fixed order, so if several flags are true
	 * only the first one in that order runs.
	 */
	public class DlServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			DownloadDB dlDb = getDownloadDB();
			
			boolean insert_list = intent.getBooleanExtra("insert_list", false);
			boolean get_download_list = intent.getBooleanExtra("get_download_list", false);
			boolean progress_update = intent.getBooleanExtra("progress_update", false);
			boolean dl_act_destroy = intent.getBooleanExtra("dl_act_destroy", false);
			boolean next_download = intent.getBooleanExtra("next_download", false);
			boolean download_start = intent.getBooleanExtra("download_start", false);
			boolean progress_pause = intent.getBooleanExtra("progress_pause", false);
			boolean progress_delete = intent.getBooleanExtra("progress_delete", false);
			String vv_idx = intent.getStringExtra("vv_idx");
			String vf_idx = intent.getStringExtra("vf_idx");
			String vf_url = intent.getStringExtra("vf_url");
			boolean unity_download = intent.getBooleanExtra("unity_download", false);
			boolean unity_download_list = intent.getBooleanExtra("unity_download_list", false);
			
			if (insert_list) {
				insertList(dlDb, intent);
			} else if (get_download_list) {
				getDownloadList();
			} else if (progress_update) {
				progressUpdate();
			} else if (dl_act_destroy) {
				dlActDestroy();
			} else if (next_download) {
				nextDownload(vf_idx);
			} else if (download_start) {
				downloadStart(vf_idx, vf_url);
			} else if (progress_pause) {
				progressPause(vf_idx);
			} else if (progress_delete) {
				progressDelete(vf_idx, dlDb);
			} else if (unity_download) {
				unityDownload(vf_idx);
			} else if (unity_download_list) {
				unityDownloadList(vv_idx);
			}
		}
		
		/**
		 * Appends the entries carried in the intent to the queue and to DownloadDB, then decides
		 * whether to start one. delete_data_add means the newest entry is started. start_activity
		 * asks for the download screen when memory is full or when another download is running.
		 */
		private void insertList(DownloadDB dlDb, Intent intent) {
			ArrayList<DownloadData> dlDataList = intent.getParcelableArrayListExtra("dlDataList");
			boolean delete_data_add = intent.getBooleanExtra("delete_data_add", false);
			boolean start_activity = intent.getBooleanExtra("start_activity", false);
			
			if (dlDataList != null) {
				
				boolean firstData = false;
				
				// Records whether the queue was empty before this call. In that case nothing can
				// be running, and the first new entry is the one to start.
				if (mDlDataList.size() == 0) {
					firstData = true;
				}
				
				// The entries go into the list before their DB rows are written, so the choice
				// below sees the appended items.
				mDlDataList.addAll(dlDataList);
				
				int listSize = dlDataList.size();
				for (int i = 0; i < listSize; i++) {
					DownloadData dlData = dlDataList.get(i);
					
					dlDb.insert(dlData.vv_idx, dlData.vv_title, dlData.vm_idx,
							dlData.vf_idx, dlData.vf_url, dlData.vf_thumb,
							dlData.vf_size, dlData.vf_title, dlData.file_path,
							dlData.dl_state, dlData.dl_file_size,
							dlData.vf_ext, dlData.vf_cnt, dlData.vf_name);
				}
				
				if (firstData) {
					// 목록이 비어 있었을 때 첫 데이터 바로 다운로드(구매)
					DownloadData dlData = mDlDataList.get(0);
					
					// Three cases. Memory full with start_activity set opens the download screen.
					// Memory free sends the purchase request. Memory full without start_activity
					// does nothing, and the entry stays queued.
					if (Util.checkMemoryFull(dlData.vf_size) && start_activity) {
						startDownloadActivity();
					} else if (!Util.checkMemoryFull(dlData.vf_size)) {
						startBuyActionApi(dlData, start_activity);
					}
				} else {

					int dlProgressCnt = 0;
					
					int dlListSize = mDlDataList.size();
					// Stops at the first entry in state dl_progress, so dlProgressCnt is only ever
					// 0 or 1.
					for(int i = 0; i < dlListSize; i++) {
						if (mDlDataList.get(i).dl_state.equals("dl_progress")) {
							dlProgressCnt++;
							break;
						}
					}
					
					// No entry is downloading, so one entry can start now.
					if (dlProgressCnt == 0) {
						// 다운로드가 진행중이지 않을 때
						if (delete_data_add) {
							// 마지막에 추가된 데이터 다운로드
							DownloadData dlData = mDlDataList.get(mDlDataList.size() - 1);
							
							if (Util.checkMemoryFull(dlData.vf_size) && start_activity) {
								startDownloadActivity();
							} else if (!Util.checkMemoryFull(dlData.vf_size)) {
								// Entries added this way start directly with startDownload and
								// skip the purchase request.
								dlData.startDownload(DownloadService.this, start_activity);
							}
						} else {
							
							// Picks the first entry in list order whose state is dl_idle or
							// dl_pause. For example, with states [done, dl_pause, dl_idle], the
							// entry at index 1 is bought.
							for(int i = 0; i < dlListSize; i++) {
								DownloadData dlData = mDlDataList.get(i);

								if (dlData.dl_state.equals("dl_idle") || dlData.dl_state.equals("dl_pause")) {
									if (Util.checkMemoryFull(dlData.vf_size) && start_activity) {
										startDownloadActivity();
									} else if (!Util.checkMemoryFull(dlData.vf_size)) {
										startBuyActionApi(dlData, start_activity);
									}
									
									break;
								}
							}
						}						
					} else {
						// 다른 다운로드가 진행중일 때
						if (start_activity) {
							// A download is already running, so the new entries wait in the queue.
							// At most the screen is opened.
							startDownloadActivity();
						}
					}
				}				
			}
		}
		
		// intro activity에 다운로드 activity 시작하라고 알림
		private void startDownloadActivity() {
			Intent startIntent = new Intent("jp.ixvito.vrmeplus.WebIntroActivity");
			startIntent.putExtra("dl_act_start", true);
			sendBroadcast(startIntent);			
		}
		
		// 다운로드 목록 전달(다운로드 activity로)
		private void getDownloadList() {
			// From here until dlActDestroy, finished downloads are reported to the screen instead
			// of advancing the queue automatically.
			mDlActStart = true;
			Intent intent = new Intent("jp.ixvito.vrmeplus.DownloadActivity");
			// The whole list travels as an extra, so DownloadData must be Parcelable.
			intent.putExtra("mDlDataList", mDlDataList);
			intent.putExtra("insert_list", true);
			sendBroadcast(intent);

		}
		
		// 다운로드 activity 실행 중 표시 true
		private void progressUpdate() {
			// Sets mRunningDownloadActivity on each queued entry. dlActDestroy clears it on each
			// entry.
			int listSize = mDlDataList.size();
			for (int i = 0; i < listSize; i++) {
				mDlDataList.get(i).mRunningDownloadActivity = true;
			}
		}
		
		// 다운로드 activity 실행 중 표시 false
		private void dlActDestroy() {
			// Resets mDlActStart, so nextDlStart again moves on to the next download by itself.
			mDlActStart = false;
			int listSize = mDlDataList.size();
			for (int i = 0; i < listSize; i++) {
				mDlDataList.get(i).mRunningDownloadActivity = false;
			}
		}
		
		// 다운로드 시작
		private void downloadStart(String vf_idx, String vf_url) {
			int listSize = mDlDataList.size();
			for(int i = 0; i < listSize; i++) {
				DownloadData dlData = mDlDataList.get(i);
				
				// Entries are matched by vf_idx. The URL from the broadcast overwrites the stored
				// one before the download starts, and nothing starts when memory is full.
				if (dlData.vf_idx.equals(vf_idx)) {
					dlData.vf_url = vf_url;
					
					if (!Util.checkMemoryFull(dlData.vf_size)) {
						dlData.startDownload(DownloadService.this, false);	
					}
					
					break;
				}
			}
		}
		
		// 다운로드 중지
		private void progressPause(String vf_idx) {
			int listSize = mDlDataList.size();
			for(int i = 0; i < listSize; i++) {
				DownloadData dlData = mDlDataList.get(i);
				
				// Only the first entry with this vf_idx is stopped.
				if (dlData.vf_idx.equals(vf_idx)) {
					dlData.stopThread();
					break;
				}
			}
		}
		
		// 다운로드 삭제
		private void progressDelete(String vf_idx, DownloadDB dlDb) {
			int listSize = mDlDataList.size();

			for(int i = 0; i < listSize; i++) {
				DownloadData dlData = mDlDataList.get(i);
				
				if (dlData.vf_idx.equals(vf_idx)) {
					boolean progressFlag = false;

					// Remembers whether the deleted entry was the one running, because only then
					// does another entry need to start.
					if (dlData.dl_state.equals("dl_progress")) {
						dlData.stopThread();
						progressFlag = true;
					}
					
					String file_path = dlData.file_path;
					// The path is read before the entry is removed, and the file and DB row are
					// then deleted with it.
					mDlDataList.remove(i);
					
					// 파일 삭제
					File deleteFile = new File(file_path);
					deleteFile.delete();

					dlDb.delete(vf_idx);
					
					// 현재 다운로드 받던 데이터일 경우 다음 데이터 다운로드 시작
					boolean dlActEnableCheckFlag = true;

					 // The remaining list is scanned for the first dl_idle or dl_pause entry,
					 // which is sent to the purchase API. Its reply starts that entry's download.
					 if (progressFlag) {
						int remainingSize = mDlDataList.size();
						for(int j = 0; j < remainingSize; j++) {
							DownloadData nextData = mDlDataList.get(j);
							
							if (nextData.dl_state.equals("dl_idle") || nextData.dl_state.equals("dl_pause")) {
								dlActEnableCheckFlag = false;
								
								DownloadService.this.startBuyActionApi(nextData, false);
								break;
							}
						}
					 }
					 
					 // The download activity is told to check its buttons when no replacement was
					 // started. That covers both deleting an idle entry and deleting the running
					 // entry when nothing else was waiting.
					 if (dlActEnableCheckFlag) {
						 Intent intent = new Intent("jp.ixvito.vrmeplus.DownloadActivity");
						 intent.putExtra("dl_btn_enable_check", true);
						 sendBroadcast(intent);
					 }			
					 
					 if (App.getLang() != null) {
							Toast.makeText(DownloadService.this, App.getLang().get(145), Toast.LENGTH_SHORT).show();
						}
					// The loop must stop here because the list shrank inside it. Continuing would
					// skip an element and read past the new size.
					break;
				}
			}
		}
		
		// unity에서 다운로드 시작(구매시작 필요)
		private void unityDownload(String vf_idx) {
			PreferenceManager pref = App.getPref();
			
			// 로그인 되어있는 vm_idx가 없을 때 다운로드 불가능
			String vm_idx = pref.getString("vm_idx");
			
			// A request goes out only when both vf_idx and the logged-in vm_idx from preferences
			// are non-null and non-empty. Otherwise the broadcast is ignored.
			if (vf_idx != null && !vf_idx.equals("") && vm_idx != null && !vm_idx.equals("")) {
				BuyActionApi.ReqBuyAction reqBuyAction = mBuyActionApi.getReqBuyAction();
				reqBuyAction.vf_idx = vf_idx;
				reqBuyAction.type = "2";
				reqBuyAction.state = 3;
				// With unityState set, setBuyActionApi builds a new queue entry from the reply
				// instead of looking one up in mDlDataList.
				reqBuyAction.unityState = true;
				
				mBuyActionApi.start(reqBuyAction, false);
			}
		}
		
		// unity에서 vv_idx의 다운로드 목록 요청
		private void unityDownloadList(String vv_idx) {
			PreferenceManager pref = App.getPref();
			
			// 로그인 되어있는 vm_idx가 없을 때 다운로드 불가능
			String vm_idx = pref.getString("vm_idx");
			
			if (vv_idx != null && !vv_idx.equals("") && vm_idx != null && !vm_idx.equals("")) {
				MyDownloadApi.ReqMyDownload reqMyDownload = mMyDownloadApi.getReqMyDownload();
				reqMyDownload.vv_idx = vv_idx;
				
				// The reply arrives in setMyDownloadApi through getNetworkData, and
				// setMyDownloadApi queues the returned files.
				mMyDownloadApi.start(reqMyDownload, true);
			}
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		MLog.d(TAG, "onCreate");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		MLog.d(TAG, "onStartCommand");
		
		// Only the first start initialises the service and acts on the intent's extras. Later
		// start commands just return START_STICKY.
		if (!mInit) {
			init();

			if (intent != null) {
				boolean webIntroInsert = intent.getBooleanExtra("web_intro_insert", false);
				
				// The list is sent back to this service's own receiver with start_activity set, so
				// it goes through the same insertList path as every other insert.
				if (webIntroInsert) {
					ArrayList<DownloadData> dlDataList = intent.getParcelableArrayListExtra("dlDataList");
					
					Intent insertIntent = new Intent("jp.ixvito.vrmeplus.DownloadService");
					insertIntent.putExtra("dlDataList", dlDataList);
					insertIntent.putExtra("insert_list", true);
					insertIntent.putExtra("start_activity", true);
					sendBroadcast(insertIntent);
				} else {
					// When nothing is inserted, the intro screen is asked to open the download
					// screen if dlExist is set. Otherwise it is asked to open the media screen if
					// mediaExist is set.
					boolean dlExist = intent.getBooleanExtra("dlExist", false);
					boolean mediaExist = intent.getBooleanExtra("mediaExist", false);
					
					if (dlExist) {
						Intent startIntent = new Intent("jp.ixvito.vrmeplus.WebIntroActivity");
						startIntent.putExtra("dl_act_start", true);
						sendBroadcast(startIntent);
					} else if (mediaExist){
						Intent startIntent = new Intent("jp.ixvito.vrmeplus.WebIntroActivity");
						startIntent.putExtra("media_act_start", true);
						sendBroadcast(startIntent);
					}
				}
			}
		}
		
		// START_STICKY lets the system restart the service with a null intent, which is why the
		// intent is checked before its extras are read.
		return Service.START_STICKY;
	}
	
	@Override
	public void onDestroy() {
		
		MLog.d(TAG, "onDestroy()");
		
		end();		
		super.onDestroy();
	}
	
	private void end() {
		
		MLog.d(TAG, "end()");
		
		// At most one entry is paused. Its state and byte count are saved so that initDlDataList
		// can restore it as dl_pause on the next start.
		if (mDlDataList != null) {
			int listSize = mDlDataList.size();
			
			for (int i = 0; i < listSize; i++) {
				DownloadData dlData = mDlDataList.get(i);
				
				if (dlData.dl_state.equals("dl_progress")) {
					dlData.dl_state = "dl_pause";
					getDlDB().update_dl_state(dlData.dl_state, dlData.vf_idx);
					getDlDB().update_dl_file_size(dlData.dl_file_size, dlData.vf_idx);
					
					// dbClose sets mDlDataList to null, so the break below is what prevents the
					// loop from touching the list again.
					dbClose();
					
					dlData.stopThread();
					break;
				}
			}
		}
		
		stopService(new Intent(this, StorageService.class));
		MediaFileDB.getInstance(getApplicationContext()).close();
		
		PreferenceManager pref = App.getPref();
		// Unless login_maintain is set, the stored vm_idx is blanked on shutdown. The Unity
		// handlers then refuse to download until it is set again.
		if (!pref.getBoolean("login_maintain")) {
			pref.setString("vm_idx", "");
		}
		
		if (mBuyActionApi != null) {
			mBuyActionApi.stopNetworkThread();
		}
		
		if (mPushApi != null) {
			mPushApi.stopNetworkThread();
		}
		
		if (mMyDownloadApi != null) {
			mMyDownloadApi.stopNetworkThread();
		}
		
		// The field is nulled after unregistering, so a second end call does not unregister twice.
		if(mDlServiceReceiver != null){
			unregisterReceiver(mDlServiceReceiver);
			mDlServiceReceiver = null;
		}
	}
	
	public void dbClose() {
		// After this call mDlDataList is null until initDlDataList rebuilds it from the database.
		DownloadDB dlDb = getDownloadDB();
		if (dlDb != null) {
			dlDb.close();
		}
		
		if (mDlDataList != null) {
			mDlDataList.clear();
			mDlDataList = null;
		}
	}

	/////////////////////////////////////////
	// Network (start user method)
	/////////////////////////////////////////
	public void startBuyActionApi(DownloadData dlData, boolean start_activity) {

		// Sends a purchase request for one entry. start_activity rides along in the request and is
		// read back in setBuyActionApi, which starts the download once the reply supplies its URL.
		BuyActionApi.ReqBuyAction reqBuyAction = mBuyActionApi.getReqBuyAction();
		reqBuyAction.vf_idx = dlData.vf_idx;
		reqBuyAction.type = "2";
		reqBuyAction.state = 3;
		reqBuyAction.start_activity = start_activity;

		mBuyActionApi.start(reqBuyAction, false);
	}
	/////////////////////////////////////////
	// Network (end user method)
	/////////////////////////////////////////
	

	/////////////////////////////////////////
	// Control (start user method)
	/////////////////////////////////////////
	// 다운로드 종료 처리(다운로드 activity에 알리거나 다음 다운로드 시작)
	public void nextDlStart(DownloadData dlData) {

		MLog.d(TAG, "mDlActStart : " + mDlActStart);

		// While the download screen is open, it receives download_end with the vf_idx. The
		// receiver's next_download flag later leads to the same nextDownload call used on the else
		// branch.
		if (mDlActStart) {
			Intent intent = new Intent("jp.ixvito.vrmeplus.DownloadActivity");
			intent.putExtra("download_end", true);
			intent.putExtra("vf_idx", dlData.vf_idx);
			sendBroadcast(intent);
		} else {
			nextDownload(dlData.vf_idx);
		}
	}

	// 다음 다운로드 시작
	private void nextDownload(String vf_idx) {
		DownloadDB dlDb = getDownloadDB();

		DownloadData dlData = null;

		// Removes the first entry whose vf_idx matches. The DB row is deleted by vf_idx whether or
		// not a list entry matched.
		int listSize = mDlDataList.size();
		for (int i = 0; i < listSize; i++) {
			dlData = mDlDataList.get(i);

			if (dlData.vf_idx.equals(vf_idx)) {
				mDlDataList.remove(dlData);
				break;
			}
		}

		dlDb.delete(vf_idx);

		// The next download is always the head of the list, whatever its state. Its purchase reply
		// starts it through setBuyActionApi.
		if (mDlDataList.size() > 0) {
			// 다음 다운로드
			DownloadData nextData = mDlDataList.get(0);

			BuyActionApi.ReqBuyAction reqBuyAction = mBuyActionApi.getReqBuyAction();
			reqBuyAction.vf_idx = nextData.vf_idx;
			reqBuyAction.type = "2";
			reqBuyAction.state = 3;

			mBuyActionApi.start(reqBuyAction, false);
		}
	}

	public void setMediaFileDBInsert(SubMediaData smData) {

		// Thumbnail creation, metadata reads and the DB insert all run on this new thread, so the
		// caller is not blocked.
		Thread listThread =  new Thread(new ListThread(smData));
		listThread.start();		
	}
	
	public DownloadDB getDlDB() {
		return getDownloadDB();
	}
	
	public ArrayList<DownloadData> getDlDataList() {
		return mDlDataList;
	}
	
	public SubMediaData getSubMediaData() {
		// Returns a new, all-empty holder for the caller to fill before calling
		// setMediaFileDBInsert.
		return new SubMediaData();
	}
	/////////////////////////////////////////
	// Control (end user method)
	/////////////////////////////////////////
	
	public class ListThread implements Runnable {
		
		/**
		 * Builds one MediaFileDB row for a local file. Each run stores the thumbnail under
		 * files/thumbs, and the duration is stored both as hh:mm:ss text and as raw milliseconds.
		 */
		private String mFilePath = "";
		private SubMediaData mSmData = null;
		
		public ListThread(final SubMediaData smData) {
			mFilePath = smData.path;
			mSmData = smData;
		}

		public void run() {
			
			/////////////////////////////////
			// thumbnail (start)
			/////////////////////////////////
			String filesdir = DownloadService.this.getFilesDir().getPath() + "/thumbs";
			File saveFolder = new File(filesdir);
			if (!saveFolder.exists()) {
				saveFolder.mkdirs();
			}
			String thumbnail_result = "";
			// The current millisecond time is used as the file name, giving each thumbnail its own
			// name unless two runs land in the same millisecond.
			thumbnail_result = filesdir + "/" + System.currentTimeMillis() + ".jpg";
			int drm_exist = 0;
			
			// A non-empty path from VideoPluginManager selects the first branch. There the
			// thumbnail is downloaded from vf_thumb, drm_exist is 1, and metadata is read from the
			// returned path rather than from the file.
			String drmThumbPath = VideoPluginManager.getThumbPath(mFilePath);
			if (drmThumbPath != null && !drmThumbPath.equals("")) {
				drm_exist = 1;
				
				try {
					Bitmap bitmap = downloadImage(mSmData.vf_thumb);
					if (bitmap == null) throw new IOException("no thumbnail image");
					FileOutputStream fos = new FileOutputStream(thumbnail_result);
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
					fos.close();
				} catch (Exception e) {
					MLog.d(TAG, "ListThread Exception 1 : " + e);
					// On any failure the stored thumbnail path is left empty, so the row never
					// points at a file that was not written.
					thumbnail_result = "";
				}

				MediaMetadataRetriever mmr = new MediaMetadataRetriever();
				mmr.setDataSource(Uri.parse(drmThumbPath).toString(), new HashMap<String, String>());

				String duration = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
				try { mmr.release(); } catch (IOException e) { }
				// If no duration can be read, it becomes 0, which is formatted as "00:00:00".
				int mediaDuration = duration == null ? 0 : Integer.valueOf(duration);
				
				VideoPluginManager.drmThumbClose();
				
				// Each part is zero-padded to two digits. For example, 3723000 ms gives hour 1,
				// min 2, sec 3, and therefore "01:02:03". Hours of 100 or more print as three
				// digits.
				long hour = mediaDuration / 3600000; //시간
		        long min = (mediaDuration / 60000) % 60;
		        long sec = (mediaDuration / 1000) % 60;  
		        String strDuration = "";

		        if (hour >= 10) {
		            strDuration = strDuration + hour;
		        } else {
		            strDuration = strDuration + "0" + hour;
		        }

		        if (min >= 10) {
		        	strDuration = strDuration + ":" + min;
		        } else {
		        	strDuration = strDuration + ":0" + min;
		        }

		        if (sec >= 10) {
		        	strDuration = strDuration + ":" + sec;
		        } else {
		        	strDuration = strDuration + ":0" + sec;
		        }
		        
		        MediaFileDB mfDb = MediaFileDB.getInstance(getApplicationContext());
				mfDb.insert(mSmData.vv_idx, mSmData.vv_title, mSmData.vm_idx, mSmData.vf_idx,
						mSmData.vf_url, thumbnail_result, mSmData.vf_size, mSmData.vf_title,
						mSmData.path, strDuration, String.valueOf(drm_exist), mSmData.vf_ext,
						String.valueOf(mediaDuration), mSmData.vf_cnt, mSmData.vf_name);
			} else {
				// Second branch: the thumbnail is a frame taken from the file itself, and
				// drm_exist stays 0.
				MediaMetadataRetriever retriever = new MediaMetadataRetriever();
				retriever.setDataSource(mFilePath);
				// The time argument is in microseconds, so this asks for a frame near the
				// 30-second mark.
				Bitmap bitmap = retriever.getFrameAtTime(30000000L);
				try { retriever.release(); } catch (IOException e) { }
					
				// A null frame, for example from a file with no video track, leaves the thumbnail
				// path empty.
				if (bitmap != null) {
					// The frame is stretched to exactly 320 by 185 pixels without filtering,
					// whatever its aspect ratio.
					Bitmap resizeImg = Bitmap.createScaledBitmap(bitmap, 320, 185, false);
					try {
						FileOutputStream fos = new FileOutputStream(thumbnail_result);
						resizeImg.compress(Bitmap.CompressFormat.JPEG, 100, fos);
						fos.close();
					} catch(Exception e) {
						MLog.d(TAG, "ListThread Exception 2 : " + e);
						thumbnail_result = "";
					}
				} else {
					// 프레임을 얻지 못하면 썸네일 없음
					thumbnail_result = "";
				}
				
				MediaMetadataRetriever mmr = new MediaMetadataRetriever();
				mmr.setDataSource(mFilePath);

				String duration = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
				try { mmr.release(); } catch (IOException e) { }
				int mediaDuration = duration == null ? 0 : Integer.valueOf(duration);
				
				long hour = mediaDuration / 3600000; //시간
		        long min = (mediaDuration / 60000) % 60;
		        long sec = (mediaDuration / 1000) % 60;  
		        String strDuration = "";

		        if (hour >= 10) {
		            strDuration = strDuration + hour;
		        } else {
		            strDuration = strDuration + "0" + hour;
		        }

		        if (min >= 10) {
		        	strDuration = strDuration + ":" + min;
		        } else {
		        	strDuration = strDuration + ":0" + min;
		        }

		        if (sec >= 10) {
		        	strDuration = strDuration + ":" + sec;
		        } else {
		        	strDuration = strDuration + ":0" + sec;
		        }

		        MediaFileDB mfDb = MediaFileDB.getInstance(getApplicationContext());
				mfDb.insert(mSmData.vv_idx, mSmData.vv_title, mSmData.vm_idx, mSmData.vf_idx,
						mSmData.vf_url, thumbnail_result, mSmData.vf_size, mSmData.vf_title,
						mSmData.path, strDuration, String.valueOf(drm_exist), mSmData.vf_ext,
						String.valueOf(mediaDuration), mSmData.vf_cnt, mSmData.vf_name);
			}
		}
	}
	
	// 이미지 다운로드
	public Bitmap downloadImage(String imgurl) throws Exception{
		
		// A null or empty URL returns null without opening a connection.
		if(imgurl == null || imgurl.length() == 0) return null;
		
		HttpURLConnection conn = null;					// 데이터를 받을 커넥션
		BufferedInputStream bufferin = null;			// 커넥션과 연결된 BufferedInputStream
		ByteArrayOutputStream baos = null;				// 이미지가 들어갈 ByteArrayOutputStream
		BufferedOutputStream bufferout = null;			// 이미지가 들어갈 ByteArrayOutputStream과 연결된 BufferedOutputStream
		Bitmap bitmap = null;							// 얻고자하는 이미지
		
		try{
			
			conn = (HttpURLConnection)new URL(imgurl).openConnection();				// 커넥션 연결한다.
			bufferin = new BufferedInputStream(conn.getInputStream(), 8192);		// 이미지를 읽어올 버퍼
			baos = new ByteArrayOutputStream();										// 이미지를 저장할 공간
			bufferout = new BufferedOutputStream(baos, 8192);						// ByteArrayOutputStream에 접근할 버퍼
			
			imageCopy(bufferin, bufferout);								// InputStream으로 읽어서 OutputStream으로 내보낸다.
			bufferout.flush();																// 버퍼 비우기
			byte[] imgbt = baos.toByteArray();												// ByteArrayOutputStream에서 byte[]을 얻어낸다.
			bitmap = BitmapFactory.decodeByteArray(imgbt, 0, imgbt.length);					// 저장한 공간에서 Bitmap을 얻는다.
		}catch(Exception e){
			
			// Connection and decode errors are only logged, and the method then returns null.
			// ListThread turns a null into an empty thumbnail path.
			MLog.d(TAG, "downloadImage exception : " + e);
			
		} finally{
			
			// Exceptions thrown while closing are not caught here and propagate to the caller.
			if(bufferin != null) bufferin.close();
			if(baos != null) baos.close();
			if(bufferout != null) bufferout.close();
			if(conn != null) conn.disconnect();
		}
		
		return bitmap;
	}
	
	// 이미지 복사
	private static void imageCopy(InputStream bufferin, OutputStream bufferout) throws IOException{
		
		// Copies in 8192-byte chunks until read returns -1. Each write uses len, so a short last
		// chunk writes only its real bytes.
		byte[] buffer = new byte[8192];
		while (true) {
			int len = bufferin.read(buffer);
			
			if (len == -1) {
				break;
			}
			
			bufferout.write(buffer, 0, len);
		}
	}

	@Override
	public void getNetworkData(JSONObject jobj, String apiName, BaseObj objReq, String errorCode, String errorMsg) {

		// Replies are routed by API name. Names that match no branch are ignored.
		if ("buy_action".equals(apiName)) {
			setBuyActionApi(jobj, objReq, errorMsg);
		} else if ("comm".equals(apiName)) {
			setPushApi(jobj, objReq, errorMsg);
		} else if ("my_filelist;download".equals(apiName)) {
			setMyDownloadApi(jobj, errorCode, errorMsg);
		}
	}
	
	private void setMyDownloadApi(JSONObject jobj, String errorCode, String errorMsg) {
		ArrayList<DownloadData> dlDataList = mMyDownloadApi.getData(jobj);
		
		// The returned files go to this service's own receiver as an insert_list broadcast,
		// without start_activity. The listed screens are then told that downloading began for the
		// first file's vv_idx.
		if (dlDataList.size() > 0) {
			Intent insertIntent = new Intent("jp.ixvito.vrmeplus.DownloadService");
			insertIntent.putExtra("dlDataList", dlDataList);
			insertIntent.putExtra("insert_list", true);
			sendBroadcast(insertIntent);
			
			String vv_idx = dlDataList.get(0).vv_idx;

			dlStartBroadcast("jp.ixvito.vrmeplus.VideoListActivity", vv_idx);
			dlStartBroadcast("jp.ixvito.vrmeplus.CustomVideoActivity", vv_idx);
			dlStartBroadcast("jp.ixvito.vrmeplus.FavoriteActivity", vv_idx);
			dlStartBroadcast("jp.ixvito.vrmeplus.ContentsDetailActivity", vv_idx);
		}
		
		// An error is shown only when the reply is null.
		if (jobj == null) {
			Context ctx = getApplicationContext();
			
			if (errorMsg != null && !errorMsg.equals("") && App.getLang() != null) {
				// errorMsg is parsed as a base-10 number, and the language entry one below it is
				// shown. For example, "12" shows entry 11.
				String msg = App.getLang().get(Integer.parseInt(errorMsg, 10) - 1);
				if (msg != null && !msg.equals("")) {
					Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show();
				}				
			}
		}
	}
	
	private void setBuyActionApi(JSONObject jobj, BaseObj reqObj, String errorMsg) {

		BuyActionApi.RespBuyAction data = mBuyActionApi.getData(jobj);
		BuyActionApi.ReqBuyAction reqData = (BuyActionApi.ReqBuyAction) reqObj;
		
		// A null reply falls through to the error toast. A non-null reply is acted on only when
		// the request's state equals BuyActionApi.DOWNLOAD.
		if (data != null) {
			if (reqData.state == BuyActionApi.DOWNLOAD) {
				// 구매시작
				if (!reqData.unityState) {
					// 다운로드 리스트에 있을 때의 다운로드(unity 제외)
					
					int listSize = mDlDataList.size();
					
					for(int i = 0; i < listSize; i++) {
						DownloadData dlData = mDlDataList.get(i);
						
						if (dlData.vf_idx.equals(reqData.vf_idx)) {
							// The purchase reply supplies the URL and extension that startDownload
							// needs, so they are copied in before starting.
							dlData.vf_url = data.vf_url;
							dlData.vf_ext = data.vf_ext;
							
							if (!Util.checkMemoryFull(dlData.vf_size)) {
								dlData.startDownload(DownloadService.this, reqData.start_activity);	
							}
							
							break;
						}
					}
				} else {
					// unity에서의 다운로드
					
					MLog.d(TAG, "setBuyActionApi");
					
					// No list entry exists for a Unity download, so one is built from the reply.
					// file_path, dl_state and dl_file_size are left at their DownloadData
					// defaults.
					DownloadData dlData = new DownloadData();
					dlData.vv_idx = data.vv_idx;
					dlData.vv_title = data.vv_title;
					dlData.vm_idx = data.vm_idx;
					dlData.vf_idx = data.vf_idx;
					dlData.vf_url = data.vf_url;
					dlData.vf_size = data.vf_size;
					dlData.vf_title = data.vf_title;
					dlData.vf_ext = data.vf_ext;
					dlData.vf_thumb = data.vf_thumb;
					dlData.vf_cnt = data.vf_cnt;
					dlData.vf_name = data.vf_name;
					
					ArrayList<DownloadData> dlDataList = new ArrayList<DownloadData>();
					dlDataList.add(dlData);
					
					// The new entry goes through the receiver's insertList, which decides whether
					// it starts now or waits behind a running download.
					Intent insertIntent = new Intent("jp.ixvito.vrmeplus.DownloadService");
					insertIntent.putExtra("dlDataList", dlDataList);
					insertIntent.putExtra("insert_list", true);
					sendBroadcast(insertIntent);
					
					dlStartBroadcast("jp.ixvito.vrmeplus.VideoListActivity", dlData.vv_idx);
					dlStartBroadcast("jp.ixvito.vrmeplus.CustomVideoActivity", dlData.vv_idx);
					dlStartBroadcast("jp.ixvito.vrmeplus.FavoriteActivity", dlData.vv_idx);
					dlStartBroadcast("jp.ixvito.vrmeplus.ContentsDetailActivity", dlData.vv_idx);
				}
			}
		} else {
			Context ctx = getApplicationContext();
			
			if (errorMsg != null && !errorMsg.equals("") && App.getLang() != null) {
				String msg = App.getLang().get(Integer.parseInt(errorMsg, 10) - 1);
				if (msg != null && !msg.equals("")) {
					Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show();
				}				
			}
		}
	}
	
	/**
	 * Tells one screen, named by its action, that downloading began for vv_idx.
	 */
	private void dlStartBroadcast(String action, String vv_idx) {
		Intent intent = new Intent(action);
		intent.putExtra("download_start", true);
		intent.putExtra("vv_idx", vv_idx);
		sendBroadcast(intent);
	}
	
	private void setPushApi(JSONObject jobj, BaseObj reqObj, String errorMsg) {

		if (jobj != null) {

			PushApi.ReqPush reqPush = (PushApi.ReqPush) reqObj;
			// The flag set on the original request decides how the reply is read. Only
			// "getPushStatus" replies are acted on.
			String strFlag = reqPush.flag;

			// 상태 정보 가져오기
			if (strFlag.equals("getPushStatus")) {
				mPushApi.getData(jobj, false);

				String sPushStatus = mPushApi.getPushStatus();
				// When the status is "Y", a second push request is sent, and its reply comes back
				// through this same method.
				if ("Y".equals(sPushStatus)) {
					mPushApi.start(true, true, false);
				}
			}
		} else {
			Context ctx = getApplicationContext();
			// Unlike the other handlers, this one shows errorMsg itself rather than looking it up
			// in the language table.
			if (errorMsg != null && !errorMsg.equals("")) {
				Toast.makeText(ctx, errorMsg, Toast.LENGTH_LONG).show();
			}
		}
	}
	
}
