/*
 * Static helpers for device and version identity, locale mapping, network and sensor checks,
 * storage queries, media launching and size formatting. The check helpers show a localized alert,
 * with text from App.getLang(), only when the check fails, and still return the result. The other
 * helpers return plain values and share no state.
 */
package jp.ixvito.vrmeplus.common;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;

public class Util {
	private static final String TAG = "VRMEPlus_Util";
	
	/**
	 * Builds an identifier from the telephony device id followed by the Android ID, then encrypts
	 * and Base64-encodes it through Encryption. String concatenation turns a null part into the
	 * text "null". A failed encryption or an empty result falls back to getRandom, so the key then
	 * differs from call to call.
	 */
	public static String getMobileKey(Context context) {
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        
        final String tmDevice, androidId;
        tmDevice = telephonyManager.getDeviceId();
        androidId = "" + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID); 
        
        String m_szLongID = tmDevice + androidId;
        Encryption encryption = new Encryption();
        
        try {
			m_szLongID = encryption.base64Encrypt(m_szLongID);
			MLog.d(TAG, "m_szLongID : "+ m_szLongID);
		} catch (GeneralSecurityException e) {
			m_szLongID = getRandom();
		} 
        
        if(m_szLongID == null || m_szLongID.equals("")){
        	m_szLongID = getRandom();
        }
        
        return m_szLongID;
	}
	
	public static String getRandom() {
		Random rand = new Random();
		// Yields a number from 0 to 999999998 as unpadded decimal text, so its length varies.
		String random = "" + rand.nextInt(999999999);
		return random;
	}
	
	public static boolean isNewVersion(Activity act, String current) {
		try {
			PackageInfo pi = act.getPackageManager().getPackageInfo(act.getPackageName(), 0);
			
			// True only when current is strictly higher than the installed versionName. Equal
			// versions or a missing package give false.
			if (versionParseInt(current) > versionParseInt(pi.versionName))
				return true;
		} catch (PackageManager.NameNotFoundException e) {
		}
		
		return false;
	}
	
	/**
	 * Expects at least three numeric dot-separated parts, each below 1000: "1.2.3" gives 1002003
	 * and "1.10.0" gives 1010000. Fewer parts or non-numeric text throw, and isNewVersion does not
	 * catch that.
	 */
	private static int versionParseInt(String version) {
		String[] arrVersion = version.split("\\.");
		return (Integer.parseInt(arrVersion[0])*1000000) + (Integer.parseInt(arrVersion[1])*1000) + (Integer.parseInt(arrVersion[2]));
	}
	
	@SuppressWarnings("deprecation")
	public static String getLanguageType(Context context) {
		String lang = "en";
		
		Locale locale;
		
		// From Android N on, the first entry of the locale list is used.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
		    locale = context.getResources().getConfiguration().getLocales().get(0);
		} else{
		    locale = context.getResources().getConfiguration().locale;
		}
		
		MLog.d(TAG, "locale : " + locale);
		
		String langStr = locale.toString();
		
		// "ko_KR" and "ja_JP" must match exactly, while the Chinese codes only need to appear, so
		// "zh_CN_#Hans" gives "cn". Anything else, including "ko" without a region, stays "en".
		if(langStr != null && !langStr.equals("")) {
			if("ko_KR".equals(langStr)) {
				lang = "kr";
			} else if (langStr.contains("zh_CN")) {
				lang = "cn";
			} else if (langStr.contains("zh_TW")) {
				lang = "tw";
			} else if ("ja_JP".equals(langStr)) {
				lang = "jp";
			}
		}
		
		return lang;
	}
	
	public static boolean getNetworkConnect(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = manager.getActiveNetworkInfo();
		
		// Any active network counts, whatever its connection state.
		return activeNetwork != null;
	}
	
	/**
	 * Shows an alert and returns false when there is no active network; the dialog needs an
	 * Activity context.
	 */
	public static boolean networkCheck(Activity act) {
		LanguageManager lang = App.getLang();
		boolean networkConnected = true;
		
		if(!Util.getNetworkConnect(act)) {
			networkConnected = false;
			AlertDialog.Builder alert = new AlertDialog.Builder(act);
			// LanguageManager string ids
        	alert.setTitle(lang.get(LangIdx.alert))
        			.setMessage(lang.get(LangIdx.network_not_connect_msg))
        			.setPositiveButton(lang.get(LangIdx.ok), new DialogInterface.OnClickListener() {
        				public void onClick(DialogInterface dialog, int whichButton) {
        					dialog.dismiss();
        				}	
        			});
        	
    		AlertDialog dialog = alert.create();
    		dialog.show();
		}
		
		return networkConnected;
	}
	
	public static DisplayMetrics getDisplayMetrics(Activity act) {
		Display display = act.getWindowManager().getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		
		return metrics;
	} 
	
	/**
	 * Divides by 1024 per unit and prints one decimal: 1536 gives "1.5 KB" and 500 gives "500.0
	 * bytes". Sizes of 1024 GB or more return an empty string. The format uses the default locale,
	 * so the decimal mark can be a comma.
	 */
	public static String getByteSizeToString(float size) {
		if(size < 1024) {
			return String.format("%.1f", size) + " bytes";
		}
		
		size = size / 1024;
		
		if(size < 1024) {
			return String.format("%.1f", size) + " KB";
		}

		size = size / 1024;

		if(size < 1024) {
			return String.format("%.1f", size) + " MB";
		}

		size = size / 1024;

		if(size < 1024) {
			return String.format("%.1f", size) + " GB";
		}
		
		return "";
	}
	
	public static String getVersionName(Context context) {
		String versionName = "";
		// A null context returns "" rather than throwing.
		if(context == null) return versionName;
		
		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			versionName = pi.versionName;

		} catch (PackageManager.NameNotFoundException e) {}
		
		return versionName;
	}
	
	public static void mediaPlay(Activity act, String path) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
    	
		Uri uri;
		
		if(path.contains("file://")) {
			String arr[] = path.split("file://");
			File file = new File(arr[1]);
			uri = FileProvider.getUriForFile(act, act.getPackageName() + ".provider", file);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		} else {
			// Any other path, such as a content or http URI, is parsed as is.
			uri = Uri.parse(path);
		}

    	intent.setDataAndType(uri, "video/*");
    	
    	act.startActivity(intent);
	}
	
	/**
	 * Returns the MD5 of the string's bytes, in the platform default charset, as lowercase hex.
	 * BigInteger drops leading zeros, so a digest that starts with zero bits gives fewer than 32
	 * characters. Returns null if MD5 is unavailable.
	 */
	public static String getMD5(String queryString) {
		MessageDigest md;
		
		String resultString = null;
		try {
			md = MessageDigest.getInstance("MD5");
			md.update(queryString.getBytes());
			BigInteger bi = new BigInteger(1, md.digest());
			resultString = bi.toString(16);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		
		return resultString;
	}
	
	public static boolean isWiFi(Context context) {
        boolean isWifi = false;
        
        try {
        	ConnectivityManager conMan = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = conMan.getActiveNetworkInfo();
            
            // Only the active network is checked, so a connected Wi-Fi that is not the active
            // network gives false.
            if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI)
            	isWifi = true;
        } catch (Exception e) {
        	isWifi = false;
        }
        
        return isWifi;
    }
	
	public static String getAvailableMemorySize() {
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        // Bytes available on external storage, returned as decimal text for checkMemoryFull.
        long bytesAvailable = stat.getBlockSizeLong() * stat.getAvailableBlocksLong();
		return String.valueOf(bytesAvailable);
    }
	
	public static boolean gyroSensorCheck(Context context) {
		LanguageManager lang = App.getLang();
		// True when a gyroscope exists; otherwise an alert is shown and false is returned.
		boolean gyroSensor = ((SensorManager) context.getSystemService(Context.SENSOR_SERVICE)).getDefaultSensor(Sensor.TYPE_GYROSCOPE) != null;
		
		if(!gyroSensor) {
			AlertDialog.Builder alert = new AlertDialog.Builder(context);
        	
        	alert.setTitle(lang.get(LangIdx.alert))
        			.setMessage(lang.get(LangIdx.gyro_check))
        			.setPositiveButton(lang.get(LangIdx.ok), new DialogInterface.OnClickListener() {
        				public void onClick(DialogInterface dialog, int whichButton) {
        					dialog.dismiss();
        				}	
        			});
        	
    		AlertDialog dialog = alert.create();
    		dialog.show();
		}
		
		return gyroSensor;
	}
	
	public static void defaultPopup(Context context, String message) {
		LanguageManager lang = App.getLang();
		AlertDialog.Builder alert = new AlertDialog.Builder(context);
    	
    	alert.setTitle(lang.get(LangIdx.alert))
    			.setMessage(message)
    			.setPositiveButton(lang.get(LangIdx.ok), new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int whichButton) {
    					dialog.dismiss();
    				}	
    			});
    	
		AlertDialog dialog = alert.create();
		dialog.show();
	}
	
	public static Point getContentsResolution(String contentPath) {
		MediaMetadataRetriever media = new MediaMetadataRetriever();
		// Reads width and height from the media metadata. A source without a video track gives
		// null values, and Integer.parseInt then throws NumberFormatException.
		media.setDataSource(Uri.parse(contentPath).toString(), new HashMap<String, String>());
		String width = media.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
		String height = media.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
		try {
			media.release();
		} catch (IOException e) {}
		Point point = new Point();
		point.x = Integer.parseInt(width);
		point.y = Integer.parseInt(height);
		
		return point;
	}
	
	public static boolean isServiceRunningCheck(Context context, String serviceName) {
	    ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE); 
	    // Compares fully qualified class names. Integer.MAX_VALUE asks for every running service
	    // the platform reports.
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) { 
	        if (serviceName.equals(service.service.getClassName())) { 
	            return true; 
	        } 
	    }
	    
	    return false; 
	}
	
	public static boolean isInstalledApplication(Context context, String packageName) {
		PackageManager packageManager = context.getPackageManager();
		boolean ret = false;
		
		// GET_UNINSTALLED_PACKAGES also lists packages that were removed but kept their data, so
		// those count as installed.
		for(ApplicationInfo app : packageManager.getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES)) {
			if(app.packageName.equals(packageName)) {
				ret = true;
				break;
			}
		}
		
		return ret;
	}
	
	public static void startUninstallActivity(Context context, String packageName) {
		Uri packageUri = Uri.parse("package:" + packageName);
		Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageUri);
		
		// Starting an activity from a context that is not an Activity requires this flag.
		uninstallIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		context.startActivity(uninstallIntent);
	}
	
	public static boolean checkMemoryFull(String size) {
		long requiredSize = Long.parseLong(size);
		long memorySize = Long.parseLong(Util.getAvailableMemorySize());
		
		// Equal sizes count as full. Both strings must be decimal numbers, or Long.parseLong
		// throws.
		if(requiredSize >= memorySize) {
			return true;
		}
		
		return false;
	}
}
