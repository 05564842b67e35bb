/*
 * Bridges a Unity scene to Android services: static entry points called from Unity read media and
 * download data, device settings and DRM paths, and send results back through
 * UnityPlayer.UnitySendMessage to the object named by objectName, usually one message per item
 * followed by an "...End" message that carries a total. A process-wide singleton holds the video
 * list, a total size, and the activity and list types that GetMenuID maps to a menu number. It is
 * created lazily from the current activity's application context and dropped by close. Download
 * state is read from two databases, while favourites, deletions and download requests are
 * broadcast to receivers in the host package. A nested Encryption class turns device identifiers
 * into a Base64 token and also offers SHA-512 hex hashing.
 */
package com.calveren.videoplugin;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.google.gson.Gson;
import com.markany.drm.VideoPlayer;
import com.markany.drm.VideoThumbPlayer;
import com.calveren.videoplugin.dto.VideoInfoDto;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

import jp.ixvito.vrmeplus.DownloadDB;
import jp.ixvito.vrmeplus.MediaFileDB;
import jp.ixvito.vrmeplus.common.Const;

public class VideoPluginManager
{
	/**
	 * Shared by every static entry point through getInstance, and kept until close sets it back to
	 * null.
	 */
	private static VideoPluginManager _instance = null;
		
	/**
	 * Every UnitySendMessage call in this class targets this object name, so the Unity scene must
	 * hold a game object with exactly this name to receive any reply.
	 */
	public static final String objectName = "__VIDEO_PLUGIN_MANAGER";

	public static final String[] videoProjection = new String[]
	{ 
		MediaStore.Video.Media._ID, 
		MediaStore.Video.Media.TITLE,
		MediaStore.Video.Media.DATA, 
		MediaStore.Video.Media.DURATION,
		MediaStore.Video.Media.DATE_ADDED,
		MediaStore.Video.Media.DATE_MODIFIED
	};
	
	public static final String[] thumbColumns = new String[] 
	{
		MediaStore.Video.Thumbnails.DATA
	};
	
	static String mRootPath = "";

	/**
	 * Static so that getPath and drmClose work on the same player; getPath destroys any earlier
	 * one first, so at most one is held at a time.
	 */
	private static VideoPlayer videoPlayer = null;
	/**
	 * The thumbnail counterpart of videoPlayer, shared in the same way by getThumbPath and
	 * drmThumbClose.
	 */
	private static VideoThumbPlayer videoThumbPlayer = null;
	
	private Context mAppContext = null;
	/**
	 * LoadFromMedia pages through this list, and getList hands out this same instance, so whatever
	 * a caller adds to it is what LoadFromMedia sends.
	 */
	private ArrayList<VideoInfoDto> mVideoInfoDtos = null;
	
	
	/**
	 * Stays -1 until setActivityType is called; GetMenuID maps it to a menu number.
	 */
	private int mActivityType = -1;
	private int mListType = -1;
	
	/**
	 * Sent as the closing total by LoadFromMedia; it is set separately and is not derived from the
	 * list size.
	 */
	private int mTotalSize;
	
	/**
	 * Reassigned on every deletePreferences call rather than cached across calls.
	 */
	private static SharedPreferences mPref = null;	
	
	private static final String PACKAGE_NAME = "jp.ixvito.vrmeplus";

	/// @name Broadcast receiver list
	/// @{
	/// 미디어 비디오 목록
	private static final String VIDEO_LIST_ACTIVITY_RECEIVER = PACKAGE_NAME + ".VideoListActivity";
	
	/// 무료 샘플 및 다운로드 목록
	private static final String CUSTOM_VIDEO_ACTIVITY_RECEIVER = PACKAGE_NAME + ".CustomVideoActivity";

	/// 받은 비디오 목록
	private static final String INBOX_ACTIVITY_RECEIVER = PACKAGE_NAME + ".InboxActivity";

	/// 즐겨찾기 비디오 목록
	private static final String FAVORITE_ACTIVITY_RECEIVER = PACKAGE_NAME + ".FavoriteActivity";

	/// 다운로드 서비스
	private static final String DOWNLOAD_SERVICE_RECEIVER = PACKAGE_NAME + ".DownloadService";

	/// 컨텐츠 상세보기
	private static final String CONTENTS_DETAIL_ACTIVITY_RECEIVER = PACKAGE_NAME + ".ContentsDetailActivity"; 
	
	/// @}
	
	
	
	
	
	public VideoPluginManager(Context context)
	{
		mAppContext = context;

		mVideoInfoDtos = new ArrayList<VideoInfoDto>();
		
		mTotalSize = 0;
	}
	
	/**
	 * Lazy creation: the context is used only when no instance exists yet, and later calls ignore
	 * their argument.
	 */
	public static VideoPluginManager getInstance(Context context)
	{
		if(_instance == null)
		{
			_instance = new VideoPluginManager(context);
		}
		
		return _instance;
	}
	
	/// Application Context
	public Context getAppContext()
	{
		return mAppContext;
	}
	
	/// VideoInfoDto List
	public ArrayList<VideoInfoDto> getList()
	{
		return mVideoInfoDtos;
	}
	
	public int getTotalSize()
	{
		return mTotalSize;
	}
	
	public void setTotalSize(int totalSize)
	{
		mTotalSize = totalSize;
	}
	
	public int getActivityType()
	{
		return mActivityType;
	}
	
	public void setActivityType(int activityType)
	{
		mActivityType = activityType;
	}
	
	public int getListType()
	{
		return mListType;
	}
	
	public void setListType(int listType)
	{
		mListType = listType;
	}
	
	
	
	/**
	 * After this call, the next getInstance builds a fresh object with an empty list and a total
	 * of 0; references obtained earlier still point to the old object.
	 */
	public void close()
	{
		_instance = null;
	}
	
	
	
	/**
	 * Sends one OnLoadFromMedia JSON message per list entry in [start, start+length), clamped to
	 * the list size, then OnLoadFromMediaEnd with the stored total rather than the number actually
	 * sent.
	 */
	public static void LoadFromMedia(int start, int length)
	{
		VideoPluginManager manager = VideoPluginManager.getInstance(UnityPlayer.currentActivity.getApplicationContext());
		ArrayList<VideoInfoDto> videoInfoDtos = manager.getList();
		
		PLog.d("CHI", "LoadFromMedia Call");
		PLog.d("CHI", "startIndex : " + start);
		PLog.d("CHI", "listCount : " + length);
		PLog.d("CHI", "VideoInfoDto list size : " + videoInfoDtos.size());
		
		if(videoInfoDtos != null && videoInfoDtos.size() > 0)
		{
			int originSize = videoInfoDtos.size();
			// For example, start 10, length 20 and a list of 25 give destSize 30, which is clamped
			// to 25, so items 10 to 24 are sent.
			int destSize = start + length;
			
			if(originSize <= destSize)
				destSize = originSize;
			
			for(int i = start ; i < destSize ; ++i)
			{
				VideoInfoDto videoInfoDto = videoInfoDtos.get(i);
				
				String jsonString = new Gson().toJson(videoInfoDto);
				PLog.d("CHI", "OnLoadFromMedia Call");
				PLog.d("CHI", "json1 : " + jsonString);
				UnityPlayer.UnitySendMessage(objectName, "OnLoadFromMedia", jsonString);
			}

			UnityPlayer.UnitySendMessage(objectName, "OnLoadFromMediaEnd", String.valueOf(manager.getTotalSize()));
		}
		else
		{
			// An empty list still sends the end message, with a total of 0, so Unity can finish
			// its paging.
			UnityPlayer.UnitySendMessage(objectName, "OnLoadFromMediaEnd", String.valueOf(0));
		}
	}
	
	
	/**
	 * Queries one page of download rows for a category key, sends each row as OnLoadFromDownload
	 * JSON, then sends OnLoadFromDownloadEnd with the category's full row count from get_list_cnt.
	 */
	public static void LoadFromDownload(int start, int length, String key)
	{
		PLog.d("CHI", "LoadFromDownload startIndex:" + start + " listCount:" + length);
		PLog.d("CHI", "LoadFromDownload categoryKey:" + key);
		MediaFileDB db = MediaFileDB.getInstance(UnityPlayer.currentActivity.getApplicationContext());
        Cursor cursor = db.selectByCondition(start, length, key);
        
        while(cursor.moveToNext())
        {
        	VideoInfoDto videoInfoDto = new VideoInfoDto();
        	videoInfoDto.title = cursor.getString(cursor.getColumnIndex("vv_title"));
        	videoInfoDto.path = cursor.getString(cursor.getColumnIndex("file_path"));
        	videoInfoDto.thumbPath = cursor.getString(cursor.getColumnIndex("vf_thumb"));
        	// The numeric columns are read as text and parsed, so a row whose text is not a number
        	// throws NumberFormatException here.
        	videoInfoDto.vv_idx = Integer.parseInt(cursor.getString(cursor.getColumnIndex("vv_idx")));
        	videoInfoDto.vf_idx = Integer.parseInt(cursor.getString(cursor.getColumnIndex("vf_idx")));
        	videoInfoDto.isDRM = Integer.parseInt(cursor.getString(cursor.getColumnIndex("isDRM")));
        	videoInfoDto.fileSize = Long.parseLong(cursor.getString(cursor.getColumnIndex("vf_size")));
        	videoInfoDto.vf_title = cursor.getString(cursor.getColumnIndex("vf_title"));
        	videoInfoDto.duration = Integer.parseInt(cursor.getString(cursor.getColumnIndex("milli_dur")));
        	
        	String jsonString = new Gson().toJson(videoInfoDto);
        	PLog.d("CHI", jsonString);
        	
        	UnityPlayer.UnitySendMessage(objectName, "OnLoadFromDownload", jsonString);
        }
        
        // The cursor is closed before the count query runs on the same database object.
        cursor.close();
        
        int size =db.get_list_cnt(key);
        PLog.d("CHI", "LoadFromDownload total size : " + size);
        UnityPlayer.UnitySendMessage(objectName, "OnLoadFromDownloadEnd", String.valueOf(size));
	}
	
	
	/**
	 * Deletes the row from the media database, then broadcasts the vf_idx to the inbox receiver so
	 * that list can drop the item.
	 */
	public static void DeleteDownloadContent(int vv_idx, int vf_idx)
	{
		PLog.d("CHI", "DeleteDownloadContent count:" + vv_idx + "," + vf_idx);
		Context context = UnityPlayer.currentActivity.getApplicationContext();
		MediaFileDB db = MediaFileDB.getInstance(context);
		db.DeleteDownloadContent(vv_idx, vf_idx);
		
		{
			Intent broadCastIntent = new Intent(INBOX_ACTIVITY_RECEIVER);
			// 삭제된 항목을 받은 비디오 목록에 알림
			broadCastIntent.putExtra("delete_item", true);
			broadCastIntent.putExtra("vf_idx", vf_idx);
			context.sendBroadcast(broadCastIntent);
		}
	}
	
	
	
	

	/**
	 * Clamps the requested level to 0..15 before setting the music stream, so 20 becomes 15 and -3
	 * becomes 0.
	 */
	public static void SetVolume(int volume)
	{
		Activity activity = UnityPlayer.currentActivity;

		// Volume
		AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		
		// Min ~ Max값에서 벗어나지 않도록 수정
		int max = 15;
		int clamped = Math.min(volume, max);
		clamped = Math.max(clamped, 0);
		
		PLog.d("CHI", "SetVolume : " + volume + "," + clamped);
		
		// 볼륨 값만 Setting하고 UI는 출력되지 않도록 함
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC , clamped, AudioManager.FLAG_PLAY_SOUND);
	}
	
	
	/**
	 * The level is returned asynchronously through OnGetVolumeSucceed, not as a return value.
	 */
	public static void GetVolume()
	{
		Activity activity = UnityPlayer.currentActivity;
		AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

		PLog.d("CHI", "SetVolume : " + volume);

		UnityPlayer.UnitySendMessage(objectName, "OnGetVolumeSucceed", String.valueOf(volume));
	}
	
	
	/**
	 * Brightness written here only governs the screen in manual mode, so automatic mode is
	 * switched off first; writing system settings needs the app's WRITE_SETTINGS permission.
	 */
	public static void SetBright(int light)
	{
		Activity activity = UnityPlayer.currentActivity;
		final ContentResolver resolver = activity.getContentResolver(); 
		
		try 
		{
			int mode = Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE);
			
			if(mode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC)
			{
				Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
			}
		}
		catch (Settings.SettingNotFoundException e)
		{
			// If the mode setting is missing, the stack trace is printed and the brightness is
			// still written below.
			e.printStackTrace();
		}
		
		// Clamps to the 0..255 setting range, so 300 becomes 255 and -5 becomes 0.
		int bright = Math.min(light, 255);
		bright = Math.max(bright, 0);

		Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, bright);
	}
	
	
	/**
	 * Replies through OnGetBrightSucceed; if the setting is missing, no message is sent at all.
	 */
	public static void GetBright()
	{
		Activity activity = UnityPlayer.currentActivity;
		final ContentResolver resolver = activity.getContentResolver();
		
		try
		{
			int bright = Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS);	
			
			UnityPlayer.UnitySendMessage(objectName, "OnGetBrightSucceed", String.valueOf(bright));
		} 
		catch (Settings.SettingNotFoundException e)
		{
			e.printStackTrace();
		}
	}
	
	
	

	public static void Log(String log)
	{
		UnityPlayer.UnitySendMessage(objectName, "Log", log);
	}
	

	public static void LogError(String log)
	{
		UnityPlayer.UnitySendMessage(objectName, "LogError", log);
	}

	/**
	 * Grabs one frame from a possibly remote video and scales it to 320x185 without filtering;
	 * returns null if the source cannot be opened or has no frame.
	 */
	public static Bitmap getStreamingThumbnail(Uri uri)
	{
		Bitmap bitmap = null;
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		
		try 
		{
			retriever.setDataSource(uri.toString(), new HashMap<String, String>());
			// getFrameAtTime takes microseconds, so this asks for the frame near the 30-second
			// mark.
			bitmap = retriever.getFrameAtTime(30000000);
		}
		catch(IllegalArgumentException ex)
		{
			ex.printStackTrace();
		}
		catch(RuntimeException ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			try
			{
				// Release runs on every path; a failure while releasing is ignored so the bitmap
				// already taken is still returned.
				retriever.release();
			}
			catch (Exception e) 
			{
			}
		}
		
		if(bitmap != null)
			bitmap = Bitmap.createScaledBitmap(bitmap, 320, 185, false);
		
		return bitmap;
	}
	
	
	// drm 을 위한 함수 
	public static String getPath(String url)
	{
		// Resolves a playable path through the DRM player and falls back to the input itself when
		// the input is null, the player returns null, or anything throws.
		PLog.d("CHI", "getPath call : " + url);
		String result = url;
		boolean isHTTP = false;
		if(url == null)
		{
			return result;
		}		
		if(videoPlayer != null)
		{
			videoPlayer.destroy();
			videoPlayer = null;
		}				
		try
		{
			if(url.contains("http://") || url.contains("https://"))
			{
				isHTTP = true;
			}
			else
			{
				if(url.contains("file:///"))
				{
					url = url.replace("file:///", "");
				}
				else if(url.contains("file://"))
				{
					url = url.replace("file://", "");
				}
			}
			
			// The new player stays held after this method returns, until drmClose or the next
			// getPath call destroys it.
			videoPlayer = new VideoPlayer();
			
			String tmpUrl = videoPlayer.getPath(url , isHTTP);
			if(tmpUrl != null)
			{
				result = tmpUrl;
			}
			
		}
		catch(Exception e)
		{
			PLog.d("CHI", "Exception :" + e.toString());
		}
		PLog.d("CHI", "getPath call : final url : " + result);
		return result;
	}
	

	/**
	 * Destroys the player held since the last getPath; it is a no-op when none is held.
	 */
	public static void drmClose()
	{
		if(videoPlayer != null)
		{
			videoPlayer.destroy();
			videoPlayer = null;
		}
	}
	
	public static void drmThumbClose()
	{
		if(videoThumbPlayer != null)
		{
			videoThumbPlayer.destroy();
			videoThumbPlayer = null;
		}
	}
	
	/**
	 * Works like getPath, but returns null instead of the input when the input is null, the DRM
	 * call throws, or it yields no path.
	 */
	public static String getThumbPath(String url)
	{
		if(url == null)
			return null;
		
		PLog.d("CHI", "getThumbPath:" + url);
		
		if(videoThumbPlayer != null)
		{
			videoThumbPlayer.destroy();
			videoThumbPlayer = null;
		}		
		
		String tmpUrl = null;		
		boolean isHTTP = false;
		
		try
		{			
			if(url.contains("http://") || url.contains("https://"))
			{
				isHTTP = true;
			}
			else
			{
				if(url.contains("file:///"))
				{
					url = url.replace("file:///", "");
				}
				else if(url.contains("file://"))
				{
					url = url.replace("file://", "");
				}
			}
			
			videoThumbPlayer = new VideoThumbPlayer();			
			tmpUrl = videoThumbPlayer.getPath(url, isHTTP);
		}
		catch(Exception e)
		{
    		PLog.d("CHI", "Exception : " + e);
			return null;
		}
		
		if(tmpUrl == null)
			return null;		
		PLog.d("CHI", "final url : " + tmpUrl);
		return tmpUrl;
	}
	
	/**
	 * Removes one key from the PREF_VRMEPlus preferences; commit writes synchronously before
	 * returning.
	 */
	public static void deletePreferences(String id)
	{
		mPref = UnityPlayer.currentActivity.getApplicationContext().getSharedPreferences("PREF_VRMEPlus", Context.MODE_PRIVATE);
		if(mPref != null)
		{
			SharedPreferences.Editor edit = mPref.edit();
			edit.remove(id);
			edit.commit();
		}
	}
	
	
	/**
	 * Free external storage in GiB, rounded to one decimal by formatting and parsing back.
	 */
	public static float GetLocalSizeGB()
	{
		StatFs fs = new StatFs(Environment.getExternalStorageDirectory().getPath());
        long cBlockSize = fs.getBlockSizeLong();
        long cAvailBlocks = fs.getAvailableBlocksLong();
        
        // The block product is computed as a long before the float divisions, so 5,000,000 blocks
        // of 4096 bytes give 20,480,000,000 / 1024^3 ≈ 19.07, which formats to "19.1".
        float freeGB =  (cAvailBlocks * cBlockSize/1024.f/1024.f/1024.f);
        String freeGBStr =   String.format(Locale.US, "%.1f", freeGB);
        float rtn = Float.parseFloat(freeGBStr);
		return rtn;
	}
	
	/**
	 * An in-progress state from the download queue takes priority; otherwise the finish state
	 * stored in the media database is returned.
	 */
	public static int GetDownloadState(int vf_idx)
	{
		Context context = UnityPlayer.currentActivity.getApplicationContext();
		DownloadDB dlDb = DownloadDB.getInstance(context);
		int result = dlDb.get_download_state(vf_idx);
		
		// 다운로드 진행 중
		if(result == 1)
		{
			return result;
		}
		
		MediaFileDB mfDb = MediaFileDB.getInstance(context);		
		result = mfDb.get_download_finish_state(vf_idx);
		
		PLog.d("CHI", "GetDownloadState");
		PLog.d("CHI", "vf_idx : " + vf_idx);
		PLog.d("CHI", "state : " + result);
		
		return result;
	}
	
	/**
	 * Same two-step lookup as GetDownloadState, keyed by vv_idx instead of a single file's vf_idx.
	 */
	public static int GetDownloadStateFiles(int vv_idx)
	{
		Context context = UnityPlayer.currentActivity.getApplicationContext();
		DownloadDB dlDb = DownloadDB.getInstance(context);
		int result = dlDb.get_download_state_from_vvidx(vv_idx);
		
		// 다운로드 진행 중
		if(result == 1)
		{
			return result;
		}
		
		MediaFileDB mfDb = MediaFileDB.getInstance(context);
		result = mfDb.get_download_finish_state_from_vvidx(vv_idx);
		
		PLog.d("CHI", "GetDownloadStateFiles");
		PLog.d("CHI", "vv_idx : " + vv_idx);
		PLog.d("CHI", "state : " + result);

		return result;
	}
	
	public static int GetDownloadingCount()
	{
		Context context = UnityPlayer.currentActivity.getApplicationContext();
		DownloadDB dlDb = DownloadDB.getInstance(context);
		int result = dlDb.get_downloading_count();

		return result;
	}
	
	/// 0 : 다운로드 중인 데이터 있음, 1 : 없음
	public static int DownloadingDataFirst()
	{
		int result = 0;
		Context context = UnityPlayer.currentActivity.getApplicationContext();
		DownloadDB dlDb = DownloadDB.getInstance(context);
		// An empty or null vf_title on the returned record is treated as meaning nothing is
		// downloading.
		DownloadDB.SubDlData subDlData = dlDb.downloading_data();
		
		if(subDlData.vf_title == null || subDlData.vf_title.equals(""))
		{			
			result = 1;
		}
		else
		{
			result = 0;
			float totalSize =  Float.parseFloat(subDlData.vf_size);
			// dl_file_size is written only on a pause or an error; the running size is the part file's length.
			float currentSize = new File(context.getExternalFilesDir(null) + "/DRM_contents", subDlData.vf_title + ".dl_vrmeplus").length();
			// For example, a vf_size of "1000000" and a part file of 420000 bytes give 0.42, so
			// Unity receives "title__0.42"; a vf_size of 0 makes the float division yield Infinity
			// or NaN instead of throwing.
			float fraction = (currentSize / totalSize);
			String fractionStr =   String.format(Locale.US, "%.2f", fraction);
			String msg =  subDlData.vf_title + "__" + fractionStr;

			UnityPlayer.UnitySendMessage(objectName, "OnDownloadingDataFirst", msg);
		}
		
		return result;
	}
	
	/**
	 * Returns 1 when the "network_use_noti" preference is true and 0 otherwise, including when the
	 * key is absent.
	 */
	public static int GetNetworkType()
	{
		Context context = UnityPlayer.currentActivity.getApplicationContext(); 
		SharedPreferences pref = context.getSharedPreferences("PREF_VRMEPlus", Context.MODE_PRIVATE);
		boolean bMobile =  pref.getBoolean("network_use_noti", false);
		int result = 0;
		if(bMobile)
		{
			result = 1;
		}
		PLog.d("CHI" , "GetNetworkType : " + result);
		return result;
	}
	
	
	/**
	 * Joins the telephony device id with ANDROID_ID, encrypts the result, Base64-encodes it and
	 * URL-encodes that; a random number replaces the token when encryption throws or yields an
	 * empty string.
	 */
	public static String GetNativeDeviceID()
	{
		Context context = UnityPlayer.currentActivity.getApplicationContext();
		TelephonyManager tManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String m_szDevIDShort = tManager.getDeviceId();  
		String m_szAndroidID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		// String concatenation turns a null part into the text "null" instead of failing.
		String m_szLongID = m_szDevIDShort + m_szAndroidID;
		String result = "";
		Encryption encryption = new Encryption(); 
		
		try
		{
			result = encryption.base64Encrypt(m_szLongID);
			PLog.d("CHI", "m_szLongID : " + result);
		} 
		catch (GeneralSecurityException e1)
		{
			result = getRandom();
		}
		
		if(result == null || result.equals(""))
			result = getRandom();
		
		/* URL 인코딩 */
		try
		{
			// URL encoding turns Base64 characters such as '+', '/' and '=' into escapes, and the
			// newline Base64.DEFAULT appends into "%0A".
			result = URLEncoder.encode(result, "UTF-8");
		} 
		catch (UnsupportedEncodingException e)
		{
			PLog.d("CHI", "UnsupportedEncodingException : " + e.toString());
			result = "";
		}
		// Base64 결과 끝의 개행(%0A) 제거
		int resultLength = result.length();
		int subResultLength = resultLength-3;
		if("%0A".equals(result.substring(subResultLength, resultLength)))
		{
			result = result.substring(0, subResultLength);

		}
		return result;
	}	
	
	/**
	 * Returns a decimal string in 0..999999998, because the nextInt bound is exclusive.
	 */
	public static String getRandom()
	{
        Random rand = new Random(); 
        int i = rand.nextInt(999999999);
        
        return ""+i;
	}
	
	/**
	 * Asks the download service receiver to start one file, passing vf_idx as a string; it returns
	 * 0 whether or not any receiver handles the broadcast.
	 */
	public static int Downloading(int vf_idx, String test)
	{
		PLog.d("CHI", "int Downloading(int vf_idx)");
		PLog.d("CHI", "vf_idx : " + vf_idx);
		
		String vf_idx_str = String.valueOf(vf_idx);
		Context context = UnityPlayer.currentActivity.getApplicationContext();
		Intent broadCastIntent = new Intent(DOWNLOAD_SERVICE_RECEIVER);
		broadCastIntent.putExtra("unity_download", true);
		broadCastIntent.putExtra("vf_idx", vf_idx_str);
		context.sendBroadcast(broadCastIntent);
		
		return 0;
	}
	
	/**
	 * List variant of Downloading: sends vv_idx with the "unity_download_list" flag instead.
	 */
	public static int DownloadingFiles(int vv_idx)
	{
		PLog.d("CHI", "int DownloadingFiles(int vv_idx)");
		PLog.d("CHI", "vv_idx : " + vv_idx);
		
		String vv_idx_str = String.valueOf(vv_idx);
		Context context = UnityPlayer.currentActivity.getApplicationContext();
		Intent broadCastIntent = new Intent(DOWNLOAD_SERVICE_RECEIVER);
		broadCastIntent.putExtra("unity_download_list", true);
		broadCastIntent.putExtra("vv_idx", vv_idx_str);
		context.sendBroadcast(broadCastIntent);
		
		return 0;
	}
	
	public static void DeleteReceivedData(int vf_idx)
	{
		
		
	}
	
	/**
	 * A state of 1 means selected and any other value means not selected; the same intent goes to
	 * four receivers so every open list shows the change.
	 */
	public static void SetHeartList(int vv_idx, int state)
	{
		Context context = UnityPlayer.currentActivity.getApplicationContext();
		
		if(context == null)
			return;
		
		boolean isSelected = false;  
		if(state == 1)
		{
			isSelected = true;  
		}
		else
		{
			isSelected = false;  
		}
		
		String vv_idx_str = String.valueOf(vv_idx);
		
		{
			Intent broadCastIntent = new Intent(VIDEO_LIST_ACTIVITY_RECEIVER);
			broadCastIntent.putExtra("set_favorite_data", true);
			broadCastIntent.putExtra("vv_idx", vv_idx_str);
			broadCastIntent.putExtra("state", isSelected);
			context.sendBroadcast(broadCastIntent);
		}
		{
			Intent broadCastIntent = new Intent(CUSTOM_VIDEO_ACTIVITY_RECEIVER);
			broadCastIntent.putExtra("set_favorite_data", true);
			broadCastIntent.putExtra("vv_idx", vv_idx_str);
			broadCastIntent.putExtra("state", isSelected);
			context.sendBroadcast(broadCastIntent);
		}

		{
			Intent broadCastIntent = new Intent(FAVORITE_ACTIVITY_RECEIVER);
			broadCastIntent.putExtra("set_favorite_data", true);
			broadCastIntent.putExtra("vv_idx", vv_idx_str);
			broadCastIntent.putExtra("state", isSelected);
			context.sendBroadcast(broadCastIntent);
		}

		{
			Intent broadCastIntent = new Intent(CONTENTS_DETAIL_ACTIVITY_RECEIVER);
			broadCastIntent.putExtra("set_favorite_data", true);
			broadCastIntent.putExtra("vv_idx", vv_idx_str);
			broadCastIntent.putExtra("state", isSelected);
			context.sendBroadcast(broadCastIntent);
		}
	}
	
	/**
	 * Maps the stored activity type to a menu number: video list 3, custom video 4, favourite 5,
	 * download and inbox 2, anything else 1.
	 */
	public static int GetMenuID()
	{
		VideoPluginManager manager = VideoPluginManager.getInstance(UnityPlayer.currentActivity.getApplicationContext());
		int menuID = 0;
		int activityType = manager.getActivityType();
		
		/// activityType 9 에서는 리스트의 값을 참조한다.
		if(activityType == Const.CONTENTS_DETAIL)
		{
			// For example, a detail screen opened from the favourite list reports menu 5, not the
			// default 1.
			activityType = manager.getListType();
		}
		
		switch(activityType)
		{
		case Const.VIDEO_LIST:
			menuID = 3;
			break;
		case Const.CUSTOM_VIDEO:
			menuID = 4;
			break;
		case Const.FAVORITE:
			menuID = 5;
			break;
		case Const.DOWNLOAD:
		case Const.INBOX:
			menuID = 2;
			break;
		default:
			menuID = 1;
			
		}
		
		PLog.d("CHI", "GetMenuID result : " + menuID);
		
		return menuID;
	}
	
	
	
	
	/**
	 * Triple DES in CBC mode with PKCS5 padding, keyed from KEY, plus SHA-512 and hex helpers.
	 */
	public static class Encryption
	{
		private static final String KEY = "YOUR_DESEDE_KEY_HERE";
		private static final String ALGORITHM = "DESede";
		private static final String ENCRYPTION_ALGORITHM = "DESede/CBC/PKCS5Padding";
		private static final int MAX_KEY_LENGTH = 24;

		private static final String TAG = "Encryption";

		/**
		 * Stays null if key setup throws in the constructor, where the exception is only printed.
		 */
		private SecretKey mSecretKey;

		public Encryption()
		{
			try
			{
				byte[] keyBytes = KEY.getBytes("UTF-8");
				keyBytes = padKeyToLength(keyBytes, MAX_KEY_LENGTH);
				final DESedeKeySpec desKeySpec = new DESedeKeySpec(keyBytes);
				final SecretKeyFactory factory = SecretKeyFactory.getInstance(ALGORITHM);
				mSecretKey = factory.generateSecret(desKeySpec);
			} 
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		/**
		 * Zero-fills a short key and truncates a long one to exactly desiredLength; a 20-byte key
		 * gets four zero bytes appended.
		 */
		private byte[] padKeyToLength(byte[] keyBytes, int desiredLength) {
			byte[] newKey = new byte[desiredLength];
			System.arraycopy(keyBytes, 0, newKey, 0, Math.min(keyBytes.length, desiredLength));
			return newKey;
		}

		public String base64Encrypt(String str) throws GeneralSecurityException
		{
			// getBytes() uses the platform default charset, which is UTF-8 on Android.
			return base64Encrypt(str.getBytes());
		}

		public String base64Encrypt(byte[] bytes) throws GeneralSecurityException
		{
			// Base64.DEFAULT wraps lines and ends the output with a newline, which
			// GetNativeDeviceID strips after URL encoding.
			return Base64.encodeToString(encrypt(bytes), Base64.DEFAULT);
		}

		public byte[] encrypt(byte[] bytes) throws GeneralSecurityException
		{
			return doCipher(bytes, Cipher.ENCRYPT_MODE);
		}

		public String base64Decrypt(String str) throws GeneralSecurityException
		{
			return base64Decrypt(str.getBytes());
		}

		/**
		 * Reverses base64Encrypt: Base64-decodes, decrypts, then builds the string with the
		 * default charset.
		 */
		private String base64Decrypt(byte[] bytes) throws GeneralSecurityException
		{
			byte[] plainTextBytes = decrypt(Base64.decode(bytes, Base64.DEFAULT));
			return new String(plainTextBytes, 0, plainTextBytes.length);
		}

		public byte[] decrypt(byte[] bytes) throws GeneralSecurityException
		{
			return doCipher(bytes, Cipher.DECRYPT_MODE);
		}

		private byte[] doCipher(byte[] bytes, int mode) throws GeneralSecurityException
		{
			final Cipher c = Cipher.getInstance(ENCRYPTION_ALGORITHM);
			// The same eight-byte IV is used for both modes, so decrypt can reverse encrypt
			// without the IV being stored alongside the ciphertext.
			final IvParameterSpec iv = new IvParameterSpec(new byte[8]);
			c.init(mode, mSecretKey, iv);
			return c.doFinal(bytes);
		}

		/**
		 * Returns the SHA-512 hex of str, throwing where hash yields null, which happens on null
		 * input or an unavailable algorithm.
		 */
		public String convert(String str) throws Exception
		{
			String result = null;
			String sha512 = sha512(str);

			if(sha512 == null)
				throw(new Exception("sha512 Encryption Error..."));

			result = sha512;
			return result;
		}

		public String sha512(String str)
		{
			return hash("SHA-512", str);
		}

		private String hash(String algorithm, String str)
		{
			String sha = null;
			try
			{
				// A null input returns null without hashing.
				if(str == null)
					return sha;
				
				MessageDigest hashFunc = MessageDigest.getInstance(algorithm);
				hashFunc.update(str.getBytes());
				sha = byteArrayToHex(hashFunc.digest());
			} 
			catch (NoSuchAlgorithmException e)
			{
				PLog.d(TAG, "NoSuchAlgorithmException : " + e);
				sha = null;
			}

			return sha;
		}

		/**
		 * Reads two hex digits per byte, so "0aff" gives {0x0a, -1}; with an odd length the last
		 * digit is ignored, and a null or empty string gives null.
		 */
		public byte[] hexToByteArray(String hex)
		{
			byte[] ba = null;
			if(hex == null || hex.length() == 0)
			{
				return ba;
			}

			ba = new byte[hex.length() / 2];
			for(int i = 0; i < ba.length; i++)
			{
				ba[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
			}

			return ba;
		}

		public String byteArrayToHex(byte[] ba)
		{
			String rslt = null;
			if(ba == null || ba.length == 0)
			{
				return rslt;
			}

			StringBuffer sb = new StringBuffer(ba.length * 2);
			String hexNumber;
			for(int i = 0; i < ba.length; i++)
			{
				// The 0xff mask keeps a negative byte from sign-extending, so -1 gives "ff" rather
				// than "ffffffff"; the prefixed "0" plus the last two characters yields two
				// digits, so 0x05 gives "05" and 0xab gives "ab".
				hexNumber = "0" + Integer.toHexString(0xff & ba[i]);
				sb.append(hexNumber.substring(hexNumber.length() - 2));
			}
			rslt = sb.toString();

			return rslt;
		}
	}	
}
